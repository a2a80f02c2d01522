/*
 * Runs one command on its own looper thread and waits for the result. send stores the request,
 * starts the thread and polls from the caller's thread. run registers a ResultHandler with the
 * connection under what 4, clears device.label, posts the bytes and sets state to 1. The
 * ResultHandler writes the send status into device.label and the reply into device.response, and
 * send polls both, so the device object is shared between the two threads. send calls start, so
 * each CommandThread can serve only one send.
 */
package com.galvodor.quicklink;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

class CommandThread extends Thread
{
    private QLDevice device;
    private CommandPacket request;
    /**
     * run publishes this under this object's monitor, and send's timeout path waits for it so it
     * can quit the worker's loop.
     */
    private volatile Looper looper;
    Handler handler;
    /**
     * Stays 0 until run has posted the command, then becomes 1; send's first loop polls it.
     */
    private volatile int state;
    /**
     * A reused result object, which send returns on the label and response paths.
     */
    private QLError error;

    public CommandThread( QLDevice device )
    {
        looper = null;
        handler = null;
        state = 0;
        this.device = device;
        // A null device is accepted here; send then returns INTERNAL without starting the thread.
        if( this.device != null )
            this.device.response = null;
        error = new QLError();
    }

    /**
     * All three waits share one budget of about request.timeoutMs milliseconds: posting, the status
     * label, then the response. Returns code 4 without a device and code 3 on timeout or a failed
     * send.
     */
    public QLError send( byte[] data, int offset, int timeoutMs )
    {
        int i;

        if( device == null )
            return new QLError( QLError.INTERNAL );

        request = new CommandPacket();
        request.data = data;
        request.offset = offset;
        request.timeoutMs = timeoutMs;
        error.set( QLError.SUCCESS );
        // Cleared before start so that a reply left over from an earlier command is not taken as
        // this one's.
        device.response = null;
        looper = null;
        state = 0;
        start();

        // wait for the worker thread to post the command, one millisecond per step
        for( i = 0; i < request.timeoutMs; ++i )
        {
            if( state != 0 )
                break;
            try
            {
                sleep( 1 );
            }
            catch( Exception e )
            {
            }
        }
        // The worker never reported posting within the budget. Its looper is awaited, so that it
        // can be quit.
        if( i >= request.timeoutMs )
        {
            synchronized( this )
            {
                while( looper == null )
                {
                    try
                    {
                        wait();
                    }
                    catch( InterruptedException e )
                    {
                    }
                }
            }
            looper.quit();
            return new QLError( QLError.DEVICE_IO_TIMEOUT );
        }

        // wait for the send status label
        do
        {
            if( i >= request.timeoutMs )
            {
                error.set( QLError.DEVICE_IO_TIMEOUT );
                if( looper != null )
                    looper.quit();
                return error;
            }
            try
            {
                sleep( 1 );
            }
            catch( Exception e )
            {
            }
            ++i;
        }
        while( device.label.isEmpty() );
        // Any status other than "Send ok", such as a failed bulk transfer or an unconfigured
        // connection, is reported as a timeout, and no response is awaited.
        if( device.label.equals( "Send ok" ) == false )
        {
            error.set( QLError.DEVICE_IO_TIMEOUT );
        }
        else
        {
            // Continues from the i left by the label loop. For example, with timeoutMs 100, 10
            // steps of posting and 20 of waiting for the label leave at most 70 one-millisecond
            // checks for the response.
            for( ; i < request.timeoutMs; ++i )
            {
                if( device.response != null )
                {
                    error.set( QLError.SUCCESS );
                    looper.quit();
                    return error;
                }
                try
                {
                    sleep( 1 );
                }
                catch( Exception e )
                {
                }
            }
            error.set( QLError.DEVICE_IO_TIMEOUT );
        }
        // Quitting the looper ends run's Looper.loop, so the worker thread finishes.
        looper.quit();
        return error;
    }

    @SuppressLint("HandlerLeak") 
    @Override
    public void run()
    {
        super.run();
        // The looper must exist before the handler is created, because the handler binds to this
        // thread's looper.
        Looper.prepare();
        if( device != null )
        {
            handler = new ResultHandler( device );
            synchronized( this )
            {
                // Published before anything is sent, so send's timeout path, which blocks until
                // this is set, can then quit the loop.
                looper = Looper.myLooper();
                notifyAll();
            }
            // what 4 makes the controller use this handler as its event target, so the send status
            // (message 17) comes here.
            device.connection.sendHandler( 4, handler );
            // Emptied just before sending, so send's label loop waits for this command's status
            // and not an older one.
            device.label = "";
            device.connection.sendBytes( request.data, request.offset );
            // Set only after the bytes have been posted; send's first wait loop exits on it.
            state = 1;
        }
        Looper.loop();
    }
}
