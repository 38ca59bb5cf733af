// Stand-in for the Epson ePOS2 SDK's JSONData: reads a value by its slash path.
package com.epson.epos2.printer.tmutility.data;

import org.json.JSONObject;

public class JSONData {
  private JSONObject json;

  public void setJSONObj(JSONObject json) { this.json = json; }

  /** The value at the slash path as text, or null when a step is missing. */
  public String getJSONValue2(String path) {
    Object value = json;
    for (String step : path.split("/")) {
      if (!(value instanceof JSONObject object) || !object.has(step)) return null;
      value = object.opt(step);
    }
    return String.valueOf(value);
  }
}
