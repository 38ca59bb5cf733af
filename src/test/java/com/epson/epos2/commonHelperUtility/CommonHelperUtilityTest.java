/*
 * Tests the helper that reads values from setting JSON by dotted path, adds an admin password with
 * or without encryption, and validates UTF-8 bytes.
 */
package com.epson.epos2.commonHelperUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class CommonHelperUtilityTest {
  private static final String SETTING = "{\"Setting\":{\"WifiCfg\":{\"WpaPsk\":{\"Key\":\"secret\"}}}}";

  /**
   * A missing key and unparsable JSON both give null.
   */
  @Test public void readsValuesByDottedPath() {
    assertEquals("secret", CommonHelperUtility.getJsonValue(SETTING, "Setting.WifiCfg.WpaPsk.Key"));
    assertNull(CommonHelperUtility.getJsonValue(SETTING, "Setting.WifiCfg.Ssid"));
    assertNull(CommonHelperUtility.getJsonValue("{", "Setting"));
  }

  @Test public void addsPasswordWithOrWithoutEncryption() throws Exception {
    String plain = CommonHelperUtility.getSettingExJsonWithPassword(false, SETTING, "admin");
    assertEquals("secret", CommonHelperUtility.getJsonValue(plain, "Setting.WifiCfg.WpaPsk.Key"));
    assertEquals("admin", new JSONObject(plain).getString("Password"));
    // With encryption, both the nested key and the added password must differ from their plain
    // text.
    String encrypted = CommonHelperUtility.getSettingExJsonWithPassword(true, SETTING, "admin");
    assertNotEquals("secret", CommonHelperUtility.getJsonValue(encrypted, "Setting.WifiCfg.WpaPsk.Key"));
    assertNotEquals("admin", new JSONObject(encrypted).getString("Password"));
    // A null password adds no Password field.
    assertFalse(new JSONObject(CommonHelperUtility.getSettingExJsonWithPassword(true, SETTING, null)).has("Password"));
    // Unparsable JSON gives null, with or without encryption.
    assertNull(CommonHelperUtility.getSettingExJsonWithPassword(true, "{", "admin"));
    assertNull(CommonHelperUtility.getSettingExJsonWithPassword(false, "{", null));
  }

  @Test public void checksUtf8() {
    assertTrue(CommonHelperUtility.isValidUtf8("Crème €".getBytes(StandardCharsets.UTF_8)));
    // A lead byte followed by a byte that is not a continuation byte is invalid UTF-8, while empty
    // input counts as valid.
    assertFalse(CommonHelperUtility.isValidUtf8(new byte[]{(byte) 0xC3, 0x28}));
    assertTrue(CommonHelperUtility.isValidUtf8(new byte[0]));
  }
}
