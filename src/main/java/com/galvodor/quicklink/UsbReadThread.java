/*
 * Base class for the reader threads. run reads a bulk endpoint into a 16384-byte buffer, appends
 * each read to a FrameBuffer and calls onPacket when findFrame reports a complete frame. The USB
 * fields are volatile because other threads set and clear them; while any of them is null, the
 * loop sleeps 100 ms and checks again. stopLoop sets the stop flag and waits on lock until run
 * marks itself finished.
 */
package com.galvodor.quicklink;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

abstract class UsbReadThread extends Thread
{
    private String threadName;
    private Object lock;
    private FrameBuffer parser = null;
    private volatile boolean stopRequested = false;
    /**
     * Guarded by lock, and set once run has left its loop, either normally or through an
     * exception.
     */
    private boolean finished = false;
    volatile UsbInterface usbInterface;
    volatile UsbDeviceConnection connection;
    volatile UsbEndpoint endpoint;

    UsbReadThread( String threadName )
    {
        usbInterface = null;
        endpoint = null;
        connection = null;
        this.threadName = threadName;
        lock = new Object();
    }

    @Override
    public void run()
    {
        super.run();

        try
        {
            // name the thread
            Thread.currentThread().setName( threadName );
            parser = new FrameBuffer();

            // loop until stop is requested
            final byte[] buffer = new byte[16384];
            int transferred;
            int n;
            while( stopRequested == false )
            {
                if( usbInterface == null || connection == null || endpoint == null )
                {
                    sleep( 100 );
                    continue;
                }
                // Blocks for up to 2000 ms. A result of zero or less is ignored and the loop tries
                // again, so stopRequested is checked at least once every 2 s.
                transferred = connection.bulkTransfer( endpoint, buffer, buffer.length, 2000 );
                if( transferred > 0 )
                {
                    parser.append( buffer, transferred );
                    n = parser.findFrame();
                    // onPacket runs only when findFrame returns 1; any other result skips the
                    // callback for this read.
                    if( n == 1 )
                        onPacket( parser );
                }
            }
        }
        catch( Exception e )
        {
            // An exception, including an interrupted sleep, ends the loop for good after onError
            // has run.
            onError( e );
        }
        // Reached after a normal exit and after onError, and wakes a stopLoop that is waiting.
        synchronized( lock ) 
        {
            finished = true;
            lock.notifyAll();
        }
    }

    /**
     * Waits at most 5 s for run() to end, then clears the fields. A reader still running keeps
     * them, and ends once its transfer returns.
     */
    void stopLoop()
    {
        synchronized( lock ) 
        {
            stopRequested = true;
            try
            {
                if( !finished )
                    lock.wait( 5000 );
            }
            catch( InterruptedException e )
            {
            }
            if( !finished )
                return;
        }
        // Reached only after run has finished; stopRequested is set back to false and the USB
        // fields are dropped.
        parser = null;
        stopRequested = false;
        usbInterface = null;
        endpoint = null;
        connection = null;
    }

    protected abstract void onPacket( FrameBuffer parser );

    protected abstract void onError( Exception e );
}
