/*
 * Static helpers for JSON settings strings and byte checks. `getJsonValue` parses text and looks
 * up a dotted path through `JSONData`. `getSettingExJsonWithPassword` passes the settings JSON
 * through `EposSdkJson.convertJsonValue` on the Key path, then optionally appends a password. When
 * `encrypt` is true, that password is first passed through `EposSdkJson.ZMKLWTQV`. Every step that
 * returns null makes the whole result null. `isValidUtf8` performs a strict decode.
 */
package com.epson.epos2.commonHelperUtility;

import com.epson.epos2.printer.EposSdkJson;
import com.epson.epos2.printer.tmutility.data.JSONData;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonHelperUtility {
    /**
     * Returns null for a null argument or unparsable JSON; dots in the path become slashes, so
     * "a.b" is looked up as "a/b".
     */
    public static final String getJsonValue(String json, String path) {
        if (json != null && path != null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                return null;
            }
            JSONData jsonData = new JSONData();
            jsonData.setJSONObj(jsonObject);
            return jsonData.getJSONValue2(path.replace('.', '/'));
        }
        return null;
    }

    /**
     * A null password skips the append step in both branches, returning only the converted JSON.
     */
    public static final String getSettingExJsonWithPassword(boolean encrypt, String json, String password) {
        String converted;
        String encodedPassword;
        if (json == null) {
            return null;
        }
        if (encrypt) {
            converted = EposSdkJson.convertJsonValue(json, "Setting/WifiCfg/WpaPsk/Key", true);
            if (converted == null) {
                return null;
            }
            if (password != null) {
                encodedPassword = EposSdkJson.ZMKLWTQV(password);
                // A null result from `ZMKLWTQV` is replaced by an empty string, so the append
                // still runs.
                if (encodedPassword == null) {
                    encodedPassword = "";
                }
                converted = EposSdkJson.appendPasswordToJson(converted, encodedPassword);
                if (converted == null) {
                    return null;
                }
            }
            return converted;
        }
        // In this branch the password is appended unchanged.
        converted = EposSdkJson.convertJsonValue(json, "Setting/WifiCfg/WpaPsk/Key", false);
        if (converted == null) {
            return null;
        }
        if (password != null) {
            converted = EposSdkJson.appendPasswordToJson(converted, password);
            if (converted == null) {
                return null;
            }
        }
        return converted;
    }

    /**
     * REPORT makes malformed or unmappable input throw instead of being replaced; an empty array
     * decodes and returns true, while null returns false.
     */
    public static final boolean isValidUtf8(byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        try {
            Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }
}
