/*
 * Keeps one printer connection over Bluetooth and forwards raw command bytes to it.
 * openBluetoothPort checks the adapter and address, stops any existing port, then creates and
 * connects a BluetoothPort that reports to the caller's Handler; closePort stops and drops it.
 * Connection state is read from the current GpPort, and sendDataImmediately writes only when that
 * port reports STATE_CONNECTED. The ready flag is cleared while a write is in progress, and
 * isReady combines it with the port state.
 */
package com.velrevik.printer.gprint.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import com.velrevik.printer.gprint.command.GpCom;

import java.util.LinkedList;
import java.util.Queue;

public class GpDevice {
  public static final String DEVICE_STATUS = "device_status";
  public static final String DEVICE_NAME = "device_name";
  public static final String TOAST = "toast";
  public static final String DEVICE_READ = "device.read";
  public static final String DEVICE_READ_CNT = "device.readcnt";

  // Message types sent to the Handler
  public static final int MESSAGE_STATE_CHANGE = 1;
  public static final int MESSAGE_READ = 2;
  public static final int MESSAGE_WRITE = 3;
  public static final int MESSAGE_DEVICE_NAME = 4;

  // Constants that indicate the current connection state
  public static final int STATE_NONE = 0;
  public static final int STATE_CONNECTING = 2;
  public static final int STATE_CONNECTED = 3;
  public static final int STATE_CONNECTION_LOST = 4;
  public static final int STATE_CONNECTION_FAILED = 5;

  private static final String DEBUG_TAG = "GpDevice";

  /**
   * Assigned only once openBluetoothPort gets past the handler check; it stays null before that.
   */
  private BluetoothAdapter mBluetoothAdapter = null;
  /**
   * Null before the first successful open and after closePort; the state, readiness and send
   * methods each handle null separately.
   */
  private GpPort mPort = null;
  /**
   * False only while sendDataImmediately runs; it starts true from the constructor.
   */
  private boolean ready;
  private PrinterParameters printerParameters = null;
  private int mCommandType = 1;

  public void setCommandType(int type) {
    mCommandType = type;
  }

  public int getCommandType() {
    return mCommandType;
  }

  public Queue<Byte> mReceiveQueue = null;

  public GpDevice() {
    mBluetoothAdapter = null;
    mPort = null;
    printerParameters = new PrinterParameters();
    mCommandType = 1;
    mReceiveQueue = new LinkedList<Byte>();
    ready = true;
  }

  public PrinterParameters getPrinterParameters() {
    return printerParameters;
  }

  /**
   * Returns STATE_NONE (0) when there is no port, otherwise the state the port last recorded
   * through setState.
   */
  public int getConnectState() {
    int state = STATE_NONE;
    if (mPort != null) {
      Log.d(DEBUG_TAG, "getConnectState ");
      state = mPort.getState();
    }
    return state;
  }

  /**
   * Needs both a connected port and no write in progress, so a connected port in the middle of a
   * write gives false.
   */
  public boolean isReady() {
    if ((mPort != null) && (mPort.getState() == STATE_CONNECTED)) {
      return ready;
    }
    return false;
  }

  public void openBluetoothPort(String addr, Handler handler) {
    GpCom.ErrorCode error = GpCom.ErrorCode.FAILED;
    // port type 4: bluetooth
    printerParameters.setPortType(4);
    // The address is stored before any check, so printerParameters keeps it even when a later
    // check returns early.
    printerParameters.setBluetoothAddr(addr);
    // Each failed check only logs and returns: nothing reaches the caller and any existing port is
    // left untouched.
    if (null == handler) {
      Log.e(DEBUG_TAG, "Parameters is invalid");
      return;
    }
    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (null == mBluetoothAdapter) {
      Log.e(DEBUG_TAG, "Bluetooth is not support");
      return;
    }
    if (!mBluetoothAdapter.isEnabled()) {
      Log.e(DEBUG_TAG, "Bluetooth is not open");
      return;
    }
    if (!BluetoothAdapter.checkBluetoothAddress(addr)) {
      Log.e(DEBUG_TAG, "Bluetooth address is invalid");
      return;
    }
    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addr);
    // A port already open, connected or not, is stopped before it is replaced below.
    if (mPort != null) {
      Log.e(DEBUG_TAG, "Bluetooth is open already, try to closing port");
      mPort.stopConnection();
      mPort = null;
    }
    mPort = new BluetoothPort(device, handler);
    // connect() returns nothing, so the outcome can only be seen through getConnectState or
    // messages the port sends to handler.
    mPort.connect();
  }

  public void closePort() {
    if (mPort != null) {
      mPort.stopConnection();
      mPort = null;
    }
  }

  public GpCom.ErrorCode sendDataImmediately(byte[] data) {
    try {
      // Cleared before the checks and restored in finally, so ready is true again on every exit,
      // including PORT_IS_NOT_OPEN, PORT_IS_DISCONNECT and exceptions from the write.
      ready = false;
      if (mPort == null) {
        return GpCom.ErrorCode.PORT_IS_NOT_OPEN;
      }
      if (mPort.getState() != STATE_CONNECTED) {
        return GpCom.ErrorCode.PORT_IS_DISCONNECT;
      }
      Log.d(DEBUG_TAG, "command size: " + data.length);
      return mPort.writeDataImmediately(data);
    } finally {
      ready = true;
    }
  }

  public void openPort(PrinterParameters parameters, Handler handler) {
    // Only the Bluetooth address is read from parameters; the passed object is not kept.
    openBluetoothPort(parameters.getBluetoothAddr(), handler);
  }

  /**
   * Warning: it's dangerous operation
   */
  public void forceReadyState() {
    // Touches only the flag, so isReady still returns false unless the port is connected.
    ready = true;
  }
}
