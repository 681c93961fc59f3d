package com.velrevik.printer.gprint.callback;

/**
 * Result of a Bluetooth printer search. The address keeps platform nullability, so implementations
 * may declare it non-null while the scanner passes a nullable one.
 */
public interface BluetoothDeviceCallback {
  void onDeviceReady(String address);

  void onNoDeviceFound();
}
