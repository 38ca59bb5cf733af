// Stand-in for the Epson ePOS2 SDK's DeviceInfo: one device that discovery found.
package com.epson.epos2.discovery;

public class DeviceInfo {
  private final String ipAddress, deviceName;

  DeviceInfo(String ipAddress, String deviceName) { this.ipAddress = ipAddress; this.deviceName = deviceName; }

  public String getIpAddress() { return ipAddress; }
  public String getDeviceName() { return deviceName; }
}
