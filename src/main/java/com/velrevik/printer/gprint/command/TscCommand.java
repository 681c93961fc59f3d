package com.velrevik.printer.gprint.command;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Builds a TSPL job as raw bytes. Each add* method appends one command line; raw data (such as
 * BITMAP pixels) can be appended to {@link #getCommand()} directly.
 */
public class TscCommand {

  public enum DIRECTION {
    BACKWARD(1);

    private final int value;

    DIRECTION(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  public enum MIRROR {
    NORMAL(0);

    private final int value;

    MIRROR(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  public enum ENABLE {
    ON("ON");

    private final String value;

    ENABLE(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  public enum BITMAP_MODE {
    OVERWRITE(0);

    private final int value;

    BITMAP_MODE(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  private final Vector<Byte> command = new Vector<Byte>();

  public Vector<Byte> getCommand() {
    return command;
  }

  public void addUserCommand(String text) {
    for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
      command.add(b);
    }
  }

  /** Label width and height in millimetres. */
  public void addSize(int width, int height) {
    addUserCommand("SIZE " + width + " mm," + height + " mm\r\n");
  }

  /** Gap between labels in millimetres. */
  public void addGap(int gap) {
    addUserCommand("GAP " + gap + " mm,0 mm\r\n");
  }

  public void addDirection(DIRECTION direction, MIRROR mirror) {
    addUserCommand("DIRECTION " + direction.getValue() + "," + mirror.getValue() + "\r\n");
  }

  public void addReference(int x, int y) {
    addUserCommand("REFERENCE " + x + "," + y + "\r\n");
  }

  public void addTear(ENABLE enable) {
    addUserCommand("SET TEAR " + enable.getValue() + "\r\n");
  }

  public void addCls() {
    addUserCommand("CLS\r\n");
  }

  /** Prints the image buffer count times. */
  public void addPrint(int count) {
    addUserCommand("PRINT " + count + "\r\n");
  }
}
