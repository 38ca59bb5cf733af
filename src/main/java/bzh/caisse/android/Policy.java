package bzh.caisse.android;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Address and text rules shared by ticket parsing, status checks, printing and discovery. */
final class Policy {
  private static final Pattern IPV4 = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");

  private Policy() {}

  /**
   * True only for a plain dotted-quad address in 10.0.0.0/8, 172.16.0.0/12 or 192.168.0.0/16.
   */
  static boolean privateIPv4(String ip) {
    Matcher match = ip == null ? null : IPV4.matcher(ip);
    if (match == null || !match.matches()) return false;
    int[] part = new int[4];
    for (int i = 0; i < 4; i++) if ((part[i] = Integer.parseInt(match.group(i + 1))) > 255) return false;
    return part[0] == 10 || (part[0] == 172 && part[1] >= 16 && part[1] <= 31) || (part[0] == 192 && part[1] == 168);
  }

  /**
   * A tab or line break becomes one space; control, format, private-use, unassigned and lone
   * surrogate code points are dropped.
   */
  static String printable(String text) {
    StringBuilder out = new StringBuilder(text.length());
    text.replaceAll("\\R|\\t", " ").codePoints().forEach(c -> {
      switch (Character.getType(c)) {
        case Character.CONTROL, Character.FORMAT, Character.PRIVATE_USE, Character.UNASSIGNED, Character.SURROGATE -> {}
        default -> out.appendCodePoint(c);
      }
    });
    return out.toString();
  }
}
