/*
 * Runnable that forwards a connection notice to the app, reading the static
 * QLDevice.callbackHandler only when it runs.
 */
package com.galvodor.quicklink;

import android.os.Message;

/**
 * Posted on QLDevice.noticeThread once the device has connected. Sends the registered callback
 * handler the what=1 notice of the connected device.
 */
class DeviceStateTask implements Runnable
{
    private DeviceHandler handler;

    DeviceStateTask( DeviceHandler handler )
    {
        this.handler = handler;
    }

    @Override
    public void run()
    {
        // With no callback handler registered, the notice is dropped.
        if( QLDevice.callbackHandler == null )
            return;

        Message msg = QLDevice.callbackHandler.obtainMessage();
        // The notice carries the QLDevice object itself, not a copy of its state.
        msg.obj = handler.device;
        msg.what = 1;
        QLDevice.callbackHandler.sendMessage( msg );
    }
}
