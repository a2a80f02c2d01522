/*
 * A handler that discards every message; it gives a looper a target to post to.
 */
package com.galvodor.quicklink;

import android.os.Handler;
import android.os.Message;

class EmptyHandler extends Handler
{
    @Override
    public void handleMessage( Message msg )
    {
    }
}
