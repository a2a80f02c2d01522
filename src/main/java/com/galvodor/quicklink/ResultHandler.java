/*
 * Collects command results for CommandThread: what 17 stores the send status text in device.label,
 * what 18 stores the reply bytes and offset as device.response, and CommandThread.send polls both
 * fields.
 */
package com.galvodor.quicklink;

import android.os.Handler;
import android.os.Message;

class ResultHandler extends Handler
{
    private QLDevice device = null;

    ResultHandler( QLDevice device )
    {
        this.device = device;
    }

    @Override
    public void handleMessage( Message msg )
    {
        if( device == null )
            return;

        if( msg.what == 0 )
            return;

        if( msg.what == 17 )
            device.label = (String)msg.obj;

        if( msg.what == 18 )
        {
            device.response = new CommandPacket();
            device.response.data = (byte[])msg.obj;
            device.response.offset = msg.arg1;
        }
    }
}
