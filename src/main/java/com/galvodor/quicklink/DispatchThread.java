/*
 * Starts a looper thread that owns the control, event, frame and pixel frame handlers for one
 * device. The constructor starts the thread and blocks until run has created all four, so the
 * getters return them afterwards unless the wait was interrupted.
 */
package com.galvodor.quicklink;

import android.os.Handler;
import android.os.Looper;

class DispatchThread extends Thread
{
    private Handler controlHandler;
    private Handler eventHandler;
    private Handler frameHandler;
    private Handler pixelHandler;
    private QLDevice device;
    /**
     * Guarded by this object's monitor, and set by run once all four handlers exist.
     */
    private boolean ready;

    DispatchThread( QLDevice device )
    {
        controlHandler = null;
        eventHandler = null;
        frameHandler = null;
        pixelHandler = null;
        ready = false;
        this.device = device;
        start();
    
        try
        {
            synchronized( this ) 
            {
                while ( ready == false )
                    wait();
            }
        }
        catch( InterruptedException e )
        {
            e.printStackTrace();
        }
    }

    @Override
    public void run()
    {
        // The handlers are created after Looper.prepare, so their messages run on this thread.
        Looper.prepare();
        controlHandler = new DeviceHandler( device );
        eventHandler = new EventHandler( device );
        frameHandler = new FrameHandler( device );
        pixelHandler = new PixelFrameHandler( device );
        synchronized( this ) 
        {
            ready = true;
            notifyAll();
        }
        Looper.loop();
    }

    final Handler getControlHandler()
    {
        return controlHandler;
    }

    final Handler getEventHandler()
    {
        return eventHandler;
    }

    final Handler getFrameHandler()
    {
        return frameHandler;
    }

    final Handler getPixelHandler()
    {
        return pixelHandler;
    }
}
