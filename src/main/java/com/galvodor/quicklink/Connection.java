/*
 * Front end to the USB controller thread: every operation is posted as a Message to the
 * ControllerHandler, so the USB work runs on that looper and not on the caller's thread. open
 * starts a UsbController if there is none, installs the reader, pixel reader, event and reply
 * targets (what 3, 5, 4, 6) and asks for a connect (7). close posts the teardown messages and
 * quits that looper. sendHandler and sendBytes use controllerHandler without checking it, so open
 * must have run first.
 */
package com.galvodor.quicklink;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

class Connection
{
    /**
     * Set to 1 once open has posted its messages, and back to 0 by close or stopStreaming;
     * stopStreaming and sendContext act only when it is 1.
     */
    private int state;
    private UsbController controller;
    private Handler readerTarget;
    private Handler pixelReaderTarget;
    private Handler eventTarget;
    private Handler replyTarget;
    private Handler controllerHandler;

    /**
     * The four handlers are only stored here; open passes them on to the controller thread.
     */
    Connection( Handler readerTarget, Handler pixelReaderTarget, Handler eventTarget, Handler replyTarget )
    {
        this.readerTarget = readerTarget;
        this.pixelReaderTarget = pixelReaderTarget;
        this.eventTarget = eventTarget;
        this.replyTarget = replyTarget;
        state = 0;
        controller = null;
    }

    int open( Context context )
    {
        // A controller thread is created once and kept until close clears it; waitForLooper blocks
        // until its looper exists.
        if( controller == null )
        {
            controller = new UsbController();
            controllerHandler = null;
            controller.start();
            controller.waitForLooper();
        }
        // When open runs again on the same controller, controllerHandler is already set and this
        // loop is skipped.
        while( controllerHandler == null )
            controllerHandler = controller.getMessageHandler();
        try
        {
            // One looper handles these messages in the order they are posted, so every target,
            // including the reply target, is in place before connect (7) reports through it.
            Message t = controllerHandler.obtainMessage();  
            t.what = 3; 
            t.obj = readerTarget;
            controllerHandler.sendMessage( t );
            t = controllerHandler.obtainMessage();  
            t.what = 5; 
            t.obj = pixelReaderTarget;
            controllerHandler.sendMessage( t );
            t = controllerHandler.obtainMessage();  
            t.what = 4; 
            t.obj = eventTarget;
            controllerHandler.sendMessage( t );
            t = controllerHandler.obtainMessage();  
            t.what = 6;
            t.obj = replyTarget;
            controllerHandler.sendMessage( t );            
            t = controllerHandler.obtainMessage();  
            t.what = 7;
            t.obj = context;
            controllerHandler.sendMessage( t );            
        }
        catch( Exception e )
        {
            // A failure while posting leaves state at 0, and open returns 0.
            return 0;
        }
        state = 1;
        // Queued behind the connect request, so the controller handles this what 15, which it
        // treats as pause, right after the connect attempt.
        sendContext( context );
        return state;
    }

    void close()
    {
        // Runs while state is still 1, so the close request (what 9) is actually posted.
        stopStreaming();
        state = 0;
        if( controllerHandler != null )
        {
            // Disconnect (8) is posted before what 6 clears the reply target, so its status
            // message 19 can still be delivered.
            Message msg = controllerHandler.obtainMessage();  
            msg.what = 8; 
            controllerHandler.sendMessage( msg );
            msg = controllerHandler.obtainMessage();  
            msg.what = 6; 
            msg.obj = null;
            controllerHandler.sendMessage( msg );
            msg = controllerHandler.obtainMessage();  
            msg.what = 4; 
            msg.obj = null;
            controllerHandler.sendMessage( msg );
            msg = controllerHandler.obtainMessage();  
            msg.what = 5; 
            msg.obj = null;
            controllerHandler.sendMessage( msg );
            msg = controllerHandler.obtainMessage();  
            msg.what = 3; 
            msg.obj = null;
            controllerHandler.sendMessage( msg );
            msg = controllerHandler.obtainMessage();  
            // what 0 matches no ControllerHandler branch. The spin waits until the looper has
            // taken this last message, which means every message posted before it has been
            // dispatched.
            msg.what = 0; 
            msg.obj = null;
            controllerHandler.sendMessage( msg );
            while ( controllerHandler.hasMessages( 0 ) );
            // Ends the controller thread's Looper.loop; controller is cleared so that the next
            // open builds a new thread.
            controllerHandler.getLooper().quit();
            controllerHandler = null;
        }
        controller = null;
    }

    void sendHandler( int what, Handler handler )
    {
        Message msg = controllerHandler.obtainMessage();  
        msg.what = what; 
        msg.obj = handler;
        controllerHandler.sendMessage( msg );
    }

    void stopStreaming()
    {
        if( state == 1 )
        {
            Message msg = controllerHandler.obtainMessage();  
            msg.what = 9; 
            controllerHandler.sendMessage( msg );
            state = 0;
        }
    }

    /**
     * Handled on the controller looper as what 16, which frames the bytes, writes them to endpoint
     * 0 and reports the status as message 17.
     */
    void sendBytes( byte[] ptr, int offset )
    {
        Message msg = controllerHandler.obtainMessage();
        msg.what = 16; 
        msg.arg1 = offset;
        msg.obj = ptr;
        controllerHandler.sendMessage( msg );
    }

    /**
     * Posts what 15, which ControllerHandler handles as controller.pause().
     */
    void sendContext( Context context )
    {
        if( state == 1 )
        {
            Message msg = controllerHandler.obtainMessage();
            msg.what = 15; 
            msg.obj = context;
            controllerHandler.sendMessage( msg );
        }
    }
}
