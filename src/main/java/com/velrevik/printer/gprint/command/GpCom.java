/*
 * Groups the printer-state enum and the send-result enum, each value paired with a readable
 * English message. getErrorText prefixes an ErrorCode's message for display.
 */
package com.velrevik.printer.gprint.command;

public class GpCom {

  /**
   * Printer state as read from the status reply, with a readable message.
   */
  public enum PrinterState {
    READY("Printer is ready"),
    COVER_OPEN("Printer cover is open"),
    PAPER_JAM("Paper jam"),
    PAPER_ERROR("Out of paper"),
    PAUSE("Printer is paused"),
    PRINTING("Printer is printing"),
    ERROR("Printer error"),
    TIMEOUT("Printer did not answer"),
    OFFLINE("Printer is offline");

    private final String message;

    PrinterState(String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }
  }

  /**
   * Result of sending data to the printer port.
   */
  public enum ErrorCode {
    SUCCESS("Success"),
    UNKNOWN("Unknown error"),
    FAILED("Failed"),
    PORT_IS_NOT_OPEN("Port is not open"),
    /**
     * BluetoothPort.writeDataImmediately returns this when its state is not connected, and FAILED
     * when the write throws.
     */
    PORT_IS_DISCONNECT("Port is disconnected");

    private final String errorCodeMessage;

    ErrorCode(String errorCodeMessage) {
      this.errorCodeMessage = errorCodeMessage;
    }

    public String getErrorCodeMessage() {
      return errorCodeMessage;
    }
  }

  /**
   * For example, FAILED gives "Printing error: Failed".
   */
  public static String getErrorText(ErrorCode code) {
    return "Printing error: " + code.getErrorCodeMessage();
  }
}
