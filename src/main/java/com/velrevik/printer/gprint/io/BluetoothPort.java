/*
 * Opens an RFCOMM socket to one device on a background thread, reports the device name and the
 * connected state, then loops reading up to 256 bytes at a time and posts each chunk to the
 * handler as MESSAGE_READ. Writes go straight to the socket's output stream and succeed only in
 * the connected state. stopConnection sets a flag before closing the socket, so a connect or read
 * that fails because of it ends quietly instead of reporting a failure or a lost connection.
 */
package com.velrevik.printer.gprint.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velrevik.printer.gprint.command.GpCom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial port profile (RFCOMM) connection to a Bluetooth printer. connect() returns at once: a
 * thread connects, then reads the input stream. States and the bytes read go to the handler as
 * GpDevice's messages.
 */
public class BluetoothPort extends GpPort {
  private static final String DEBUG_TAG = "BluetoothPort";
  /**
   * The well-known Serial Port Profile UUID, which serial-style Bluetooth devices advertise.
   */
  private static final UUID SERIAL_PORT_UUID =
      UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  private final BluetoothDevice mDevice;
  private BluetoothSocket mSocket;
  private OutputStream mOutStream;
  // Set by stopConnection, so the closing socket's errors are not reported as failures.
  private volatile boolean mStopped;

  public BluetoothPort(BluetoothDevice device, Handler handler) {
    mDevice = device;
    mHandler = handler;
    mState = GpDevice.STATE_NONE;
  }

  @Override
  void connect() {
    setState(GpDevice.STATE_CONNECTING);
    new Thread(this::connectAndRead, DEBUG_TAG).start();
  }

  private void connectAndRead() {
    InputStream in;
    try {
      // Discovery is cancelled first because a running scan slows down a Bluetooth connection.
      BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
      mSocket = mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
      mSocket.connect();
      in = mSocket.getInputStream();
      mOutStream = mSocket.getOutputStream();
    } catch (IOException e) {
      Log.e(DEBUG_TAG, "connect failed", e);
      closeSocket();
      if (!mStopped) {
        connectionFailed();
      }
      return;
    }
    // stopConnection may have run while connect() was blocking, so the socket is closed without
    // announcing a connection.
    if (mStopped) {
      closeSocket();
      return;
    }
    sendDeviceName();
    setState(GpDevice.STATE_CONNECTED);

    byte[] buffer = new byte[256];
    try {
      while (true) {
        int count = in.read(buffer);
        // read returns -1 at end of stream, which is handled like an error so the lost-connection
        // path runs.
        if (count < 0) {
          throw new IOException("end of stream");
        }
        Message msg = mHandler.obtainMessage(GpDevice.MESSAGE_READ);
        Bundle bundle = new Bundle();
        // The data is copied because the next read reuses the buffer, and DEVICE_READ_CNT matches
        // the copied array's length.
        bundle.putByteArray(GpDevice.DEVICE_READ, Arrays.copyOf(buffer, count));
        bundle.putInt(GpDevice.DEVICE_READ_CNT, count);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
      }
    } catch (IOException e) {
      if (!mStopped) {
        Log.e(DEBUG_TAG, "connection lost", e);
        closeSocket();
        connectionLost();
      }
    }
  }

  private void sendDeviceName() {
    String name = mDevice.getName();
    if (name == null) {
      name = mDevice.getAddress();
    }
    Message msg = mHandler.obtainMessage(GpDevice.MESSAGE_DEVICE_NAME, name.getBytes());
    mHandler.sendMessage(msg);
  }

  @Override
  void stopConnection() {
    mStopped = true;
    closeSocket();
    setState(GpDevice.STATE_NONE);
  }

  @Override
  GpCom.ErrorCode writeDataImmediately(final byte[] data) {
    // The state check also guards mOutStream, which is assigned only before the state becomes
    // connected.
    if (getState() != GpDevice.STATE_CONNECTED) {
      return GpCom.ErrorCode.PORT_IS_DISCONNECT;
    }
    try {
      mOutStream.write(data);
      mOutStream.flush();
      return GpCom.ErrorCode.SUCCESS;
    } catch (IOException e) {
      Log.e(DEBUG_TAG, "write failed", e);
      return GpCom.ErrorCode.FAILED;
    }
  }

  @Override
  void flush() {
    try {
      if (mOutStream != null) {
        mOutStream.flush();
      }
    } catch (IOException e) {
      Log.e(DEBUG_TAG, "flush failed", e);
    }
  }

  private void closeSocket() {
    try {
      if (mSocket != null) {
        mSocket.close();
      }
    } catch (IOException e) {
      Log.e(DEBUG_TAG, "close failed", e);
    }
  }
}
