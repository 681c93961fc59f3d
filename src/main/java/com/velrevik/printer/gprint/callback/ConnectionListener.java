package com.velrevik.printer.gprint.callback;

import com.velrevik.printer.gprint.command.GpCom;

/**
 * Receives the driver's connection results and printer state changes.
 */
public interface ConnectionListener {
  void onConnectionChanged(boolean connected, Throwable cause);

  void onStateChanged(GpCom.PrinterState printerState);
}
