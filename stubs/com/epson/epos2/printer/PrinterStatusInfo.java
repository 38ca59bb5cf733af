// Stand-in for the Epson ePOS2 SDK's PrinterStatusInfo: a simulated printer's status at one moment.
package com.epson.epos2.printer;

public class PrinterStatusInfo {
  private final int coverOpen, paper, online, errorStatus;

  PrinterStatusInfo(int coverOpen, int paper, int online, int errorStatus) {
    this.coverOpen = coverOpen; this.paper = paper; this.online = online; this.errorStatus = errorStatus;
  }

  public int getCoverOpen() { return coverOpen; }
  public int getPaper() { return paper; }
  public int getOnline() { return online; }
  public int getErrorStatus() { return errorStatus; }
}
