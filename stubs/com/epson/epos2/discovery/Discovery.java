// Stand-in for the Epson ePOS2 SDK's Discovery: it reports the simulated printers instead of
// searching the network.
package com.epson.epos2.discovery;

import android.content.Context;

import com.epson.epos2.SimulatedPrinter;

public class Discovery {
  private static volatile boolean running;

  public static void start(Context context, FilterOption filter, DiscoveryListener listener) {
    running = true;
    new Thread(() -> {
      for (SimulatedPrinter printer : SimulatedPrinter.PRINTERS.values())
        if (running) listener.onDiscovery(new DeviceInfo(printer.ip, printer.deviceName));
    }).start();
  }

  public static void stop() { running = false; }
}
