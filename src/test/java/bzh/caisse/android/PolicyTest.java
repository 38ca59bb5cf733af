package bzh.caisse.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PolicyTest {
  @Test public void onlyPlainLocalIPv4AddressesPass() {
    for (String ip : new String[]{"10.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.1.50"}) assertTrue(ip, Policy.privateIPv4(ip));
    for (String ip : new String[]{null, "", "imprimante.local", "203.0.113.7", "127.0.0.1", "172.15.0.1", "172.32.0.1", "192.167.1.1",
        "192.168.1.50:9100", " 192.168.1.50", "192.168.1", "192.168.1.50.1", "192.168.1.256"})
      assertFalse(ip, Policy.privateIPv4(ip));
  }

  @Test public void printableDropsInvisibleCharacters() {
    assertEquals("Crème brûlée 12,50 € Œuf 😀", Policy.printable("Crème\u202E brûlée\t12,50\u0007 €\r\nŒuf\u200B \uE000😀\uD800"));
  }
}
