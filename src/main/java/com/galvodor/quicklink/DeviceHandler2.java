package com.galvodor.quicklink;

import android.os.Handler;
import android.os.Message;

class DeviceHandler2 extends Handler
{
    private QLDevice device = null;

    DeviceHandler2( QLDevice device )
    {
        this.device = device;
    }

    /**
     * Accepts every message but acts on none of them.
     */
    @Override
    public void handleMessage( Message msg )
    {
        if( device == null )
            return;

        if( msg.what == 0 )
            return;
    }
}
