// Stand-in for the Epson ePOS2 SDK's EposSdkJson. Its encoding is the stand-in's own (Base64 of
// the UTF-8 bytes), not Epson's.
package com.epson.epos2.printer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class EposSdkJson {
  /** Null when json does not parse; with encrypt, the string at the slash path is encoded. */
  public static String convertJsonValue(String json, String path, boolean encrypt) {
    try {
      JSONObject root = new JSONObject(json), parent = root;
      String[] steps = path.split("/");
      for (int i = 0; i < steps.length - 1 && parent != null; i++) parent = parent.optJSONObject(steps[i]);
      String last = steps[steps.length - 1];
      if (!encrypt || parent == null || !(parent.opt(last) instanceof String value)) return json;
      parent.put(last, ZMKLWTQV(value));
      return root.toString();
    } catch (JSONException unparsable) {
      return null;
    }
  }

  public static String ZMKLWTQV(String password) {
    return password == null ? null : Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
  }

  public static String appendPasswordToJson(String json, String password) {
    try {
      return new JSONObject(json).put("Password", password).toString();
    } catch (JSONException unparsable) {
      return null;
    }
  }
}
