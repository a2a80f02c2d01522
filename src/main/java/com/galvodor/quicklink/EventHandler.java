/*
 * Handler subclass that swallows every message: both the null-device and what==0 checks return,
 * and nothing follows them.
 */
package com.galvodor.quicklink;

import android.os.Handler;
import android.os.Message;

/**
 * The connection's event target while no command waits: send statuses (what 17) and replies (what
 * 18) that no ResultHandler collects end here.
 */
class EventHandler extends Handler
{
    /**
     * Set only by the constructor; a null device makes every message return at once.
     */
    private QLDevice device = null;

    EventHandler( QLDevice device )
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
