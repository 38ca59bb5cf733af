// Stand-in for the Epson ePOS2 SDK's Printer: it drives a SimulatedPrinter instead of a TM-T20 and
// opens no socket.
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.epson.epos2.SimulatedPrinter;

import java.util.ArrayList;
import java.util.List;

public class Printer {
  private final List<Bitmap> buffer = new ArrayList<>();
  private SimulatedPrinter device;
  private ReceiveListener listener;

  public Printer(int series, int lang, Context context) {}

  public void connect(String target, int timeout) throws Exception {
    device = SimulatedPrinter.PRINTERS.get(target.replaceFirst("^TCP:", ""));
    if (device == null) throw new Exception("No printer answers at " + target);
  }

  public PrinterStatusInfo getStatus() {
    return new PrinterStatusInfo(device.coverOpen, device.paper, device.online, device.errorStatus);
  }

  /** The band is copied, since the caller may recycle its bitmap once the job is sent. */
  public void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode, int halftone, double brightness, int compress) {
    buffer.add(Bitmap.createBitmap(data, x, y, width, height));
  }

  public void addFeedLine(int line) {}

  public void addCut(int type) {}

  public void setReceiveEventListener(ReceiveListener listener) { this.listener = listener; }

  /** A ready printer keeps the job and answers code 0; one that is not answers 1 with its status. */
  public void sendData(int timeout) {
    SimulatedPrinter target = device;
    ReceiveListener receiver = listener;
    PrinterStatusInfo status = getStatus();
    List<Bitmap> job = List.copyOf(buffer);
    buffer.clear();
    new Thread(() -> {
      boolean ready = status.getCoverOpen() != 1 && status.getPaper() != 2 && status.getOnline() != 0 && status.getErrorStatus() == 0;
      if (ready) target.jobs.add(job);
      if (receiver != null) receiver.onPtrReceive(this, ready ? 0 : 1, status, "");
    }).start();
  }

  public void disconnect() { device = null; }

  public void clearCommandBuffer() { buffer.clear(); }
}
