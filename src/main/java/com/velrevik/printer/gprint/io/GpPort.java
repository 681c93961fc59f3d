/*
 * Base for a printer connection that records its state and reports each change to a Handler as a
 * MESSAGE_STATE_CHANGE message carrying the new state under DEVICE_STATUS. Subclasses implement
 * connect, stop, write and flush, must set mHandler before any state change, and move the state
 * through the helper methods.
 */
package com.velrevik.printer.gprint.io;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velrevik.printer.gprint.command.GpCom;

public abstract class GpPort {
  private static final String DEBUG_TAG = "GpPort";
  protected Handler mHandler = null;
  protected int mState;
  protected int mmBytesAvailable;

  abstract void connect();

  abstract void stopConnection();

  abstract GpCom.ErrorCode writeDataImmediately(final byte[] data);

  abstract void flush();

  /**
   * Synchronized so concurrent updates run one at a time; setting the current value again sends
   * nothing, so two connectionFailed calls post one message.
   */
  protected synchronized void setState(int state) {
    if (state != mState) {
      mState = state;

      Message msg = mHandler.obtainMessage(GpDevice.MESSAGE_STATE_CHANGE);
      Bundle bundle = new Bundle();
      bundle.putInt(GpDevice.DEVICE_STATUS, state);
      msg.setData(bundle);
      mHandler.sendMessage(msg);
    }
  }

  protected int getState() {
    return mState;
  }

  protected void connectionFailed() {
    setState(GpDevice.STATE_CONNECTION_FAILED);
  }

  protected void closePortFailed() {
    setState(GpDevice.STATE_NONE);
  }

  protected void connectionLost() {
    setState(GpDevice.STATE_CONNECTION_LOST);

    // setState posts only on a change, and this message follows every time, so the handler gets
    // two messages when the state changes and one when it was already lost.
    Message msg = mHandler.obtainMessage(GpDevice.MESSAGE_STATE_CHANGE);
    Bundle bundle = new Bundle();
    bundle.putInt(GpDevice.DEVICE_STATUS, GpDevice.STATE_CONNECTION_LOST);
    msg.setData(bundle);
    mHandler.sendMessage(msg);
  }
}
