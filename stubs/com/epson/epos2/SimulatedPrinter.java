// Stand-in, not Epson code: simulated printers on the local network, set up only by a test's own
// call. The stand-in Printer and Discovery reach these instead of opening sockets.
package com.epson.epos2;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SimulatedPrinter {
  public static final Map<String, SimulatedPrinter> PRINTERS = new ConcurrentHashMap<>();
  public final String ip, deviceName;
  /** Status as PrinterStatusInfo reports it: cover open 1, paper empty 2, offline 0, error not 0. */
  public volatile int coverOpen = 0, paper = 0, online = 1, errorStatus = 0;
  /** What each print job delivered, in order: its image bands. */
  public final List<List<Bitmap>> jobs = new CopyOnWriteArrayList<>();

  private SimulatedPrinter(String ip, String deviceName) { this.ip = ip; this.deviceName = deviceName; }

  public static SimulatedPrinter add(String ip, String deviceName) {
    SimulatedPrinter printer = new SimulatedPrinter(ip, deviceName);
    PRINTERS.put(ip, printer);
    return printer;
  }

  public static void clear() { PRINTERS.clear(); }
}
