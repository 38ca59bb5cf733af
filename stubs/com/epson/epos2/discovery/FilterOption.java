// Stand-in for the Epson ePOS2 SDK's FilterOption. Every simulated printer is a TCP printer, so
// these settings, the ones EpsonPrinter asks for, let them all through.
package com.epson.epos2.discovery;

public class FilterOption {
  public void setDeviceType(int deviceType) {}
  public void setPortType(int portType) {}
  public void setEpsonFilter(int epsonFilter) {}
}
