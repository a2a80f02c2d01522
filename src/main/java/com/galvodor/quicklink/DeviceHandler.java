package com.galvodor.quicklink;

import android.os.Handler;
import android.os.Message;

/**
 * Bound to the looper of the thread that creates it; turns connection-state messages into device
 * fields.
 */
class DeviceHandler extends Handler {
	QLDevice device = null;

	DeviceHandler(QLDevice device) {
		this.device = device;
	}

	public void handleMessage(Message stateMsg) {
		if(this.device == null) {
			return;
		}

		// 0 is ignored and 2 means connected; any other value is treated as disconnected.
		if(stateMsg.what == 0) {
			return;
		}

		if(stateMsg.what == 2) {
			// connected: mark the device and post its setup task
			this.device.connected = true;
			this.device.status.set(QLDeviceStatus.INITIALIZED);

			// The setup task is posted only when the notice thread has a handler; otherwise the
			// device is still marked connected.
			if(QLDevice.noticeThread != null && (QLDevice.noticeThread.getHandler()) != null) {
				DeviceStateTask deviceStateTask = new DeviceStateTask(this);
				QLDevice.noticeThread.getHandler().post(deviceStateTask);
			}
		} else {
			// disconnected: mark the device and notify the callback handler
			this.device.connected = false;
			this.device.status.set(QLDeviceStatus.UNAVAILABLE);

			if(QLDevice.callbackHandler != null) {
				Message message = QLDevice.callbackHandler.obtainMessage();
				message.obj = this.device;
				message.what = 1;
				QLDevice.callbackHandler.sendMessage(message);
			}
		}

	}

}
