/*
 * Mutable bean holding one printer connection's port settings. Each field has a getter and a
 * setter with no checks, so each value stays at its Java default (0, null or false) until it is
 * set.
 */
package com.velrevik.printer.gprint.io;

/**
 * Port settings of one printer connection (port type 4 is Bluetooth).
 */
public class PrinterParameters {
  /**
   * Any int is accepted; per the class comment, 4 selects Bluetooth.
   */
  private int portType;
  private String bluetoothAddr;
  private String usbDeviceName;
  private boolean pairedDevaice;
  private boolean portOpen;

  public int getPortType() {
    return portType;
  }

  public void setPortType(int portType) {
    this.portType = portType;
  }

  public String getBluetoothAddr() {
    return bluetoothAddr;
  }

  public void setBluetoothAddr(String bluetoothAddr) {
    this.bluetoothAddr = bluetoothAddr;
  }

  public String getUsbDeviceName() {
    return usbDeviceName;
  }

  public void setUsbDeviceName(String usbDeviceName) {
    this.usbDeviceName = usbDeviceName;
  }

  public boolean isPairedDevaice() {
    return pairedDevaice;
  }

  public void setPairedDevaice(boolean pairedDevaice) {
    this.pairedDevaice = pairedDevaice;
  }

  public boolean isPortOpen() {
    return portOpen;
  }

  /**
   * Sets the flag that isPortOpen reads, even though its name differs from the getter's.
   */
  public void setPortOpenState(boolean portOpen) {
    this.portOpen = portOpen;
  }
}
