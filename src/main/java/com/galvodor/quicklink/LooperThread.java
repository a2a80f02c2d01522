/*
 * Starts a looper thread with a discarding EmptyHandler; the constructor doesn't wait, so
 * getHandler may return null at first.
 */
package com.galvodor.quicklink;

import android.os.Handler;
import android.os.Looper;

class LooperThread extends Thread
{
    private Handler handler;

    LooperThread()
    {
        handler = null;
        start();
    }

    @Override
    public void run()
    {
        Looper.prepare();
        handler = new EmptyHandler();
        Looper.loop();
    }

    final Handler getHandler()
    {
        return handler;
    }
}
