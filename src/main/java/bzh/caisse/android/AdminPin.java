/*
 * Hashes an admin PIN with PBKDF2-HMAC-SHA256 (120,000 iterations, 256-bit key) and a fresh
 * 16-byte random salt, stored as base64 salt, a colon, then base64 key. Checking re-derives the
 * key with the stored salt and compares the two keys in constant time.
 */
package bzh.caisse.android;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class AdminPin {
  private static byte[] derive(String password, byte[] salt) throws Exception {
    return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
      .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 120_000, 256))
      .getEncoded();
  }

  static String hash(String password) throws Exception {
    byte[] salt = new byte[16]; new SecureRandom().nextBytes(salt);
    return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(derive(password, salt));
  }

  static boolean matches(String password, String stored) {
    try {
      String[] parts = stored.split(":");
      return parts.length == 2 && MessageDigest.isEqual(
        Base64.getDecoder().decode(parts[1]),
        derive(password, Base64.getDecoder().decode(parts[0])));
    } catch (Exception unavailable) {
      // A null or malformed stored value and an unavailable algorithm all count as a mismatch.
      return false;
    }
  }
}
