/*
 * Owns the USB device session. connect finds the device by vendor and product id, obtains
 * permission, opens it, claims interface 0, keeps endpoint 0 for writing and gives endpoints 1 and
 * 2 to the two reader threads. ControllerHandler calls these methods on this thread's looper and
 * forwards statusMessage, which holds the text of the last outcome. disconnect stops the readers
 * and releases everything connect set up. close sends a command, then releases the interface and
 * connection and leaves the readers running.
 */
package com.galvodor.quicklink;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Thread whose looper runs ControllerHandler. It starts the bulk reader and pixel reader, and
 * ControllerHandler calls connect, disconnect, close and pause on this thread.
 */
class UsbController extends Thread
{
    private UsbManager usbManager;
    BulkReader reader;
    PixelReader pixelReader;
    private Looper looper;
    Handler replyHandler;
    Handler eventHandler;
    /**
     * Static field: each new controller's constructor resets it to null, its run sets it, and
     * getMessageHandler returns whatever was stored last.
     */
    private static Handler messageHandler;
    String statusMessage;
    Context context;
    private static PendingIntent permissionIntent;
    /**
     * -1 while a permission answer is awaited, 0 after disconnect and 1 once granted; connect asks
     * for permission whenever it is 0 or less.
     */
    volatile int permissionState;
    /**
     * These three fields are set by connect; endpoint is index 0, which is used to write commands
     * and message 16 data.
     */
    UsbDeviceConnection usbConnection;
    UsbInterface usbInterface;
    UsbEndpoint endpoint;
    /**
     * Created together with the controller, so connect and disconnect register and unregister the
     * same receiver.
     */
    private final BroadcastReceiver permissionReceiver = new PermissionReceiver( this );

    UsbController()
    {
        messageHandler = null;
        reader = null;
        pixelReader = null;
        replyHandler = null;
        context = null;
        permissionState = -1;
        usbConnection = null;
        usbInterface = null;
        endpoint = null;
        looper = null;
        eventHandler = null;
    }

    @Override
    public void run()
    {
        super.run();
        Thread.currentThread().setName( "Message Handler" );
        Looper.prepare();
        messageHandler = new ControllerHandler( this );
        try
        {
            // Both readers are created and started before looper is published, so they exist once
            // waitForLooper returns; they sleep in 100 ms steps until connect gives them a
            // connection.
            if( reader == null )
            {
                reader = new BulkReader();
                reader.start();
            }
            if( pixelReader == null )
            {
                pixelReader = new PixelReader();
                pixelReader.start();
            }
            synchronized( this ) 
            {
                looper = Looper.myLooper();
                notifyAll();
            }
            Looper.loop();
        }
        catch( Exception e )
        {
        }
    }

    Handler getMessageHandler()
    {
        return messageHandler;
    }

    /**
     * Blocks the caller until run has stored its looper; interrupts are swallowed and the wait
     * resumes.
     */
    void waitForLooper()
    {
        synchronized( this ) 
        {
            while ( looper == null )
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
    }

    int connect()
    {
        // context must already be set; message 7 stores it just before calling connect.
        usbManager = (UsbManager)context.getSystemService( Context.USB_SERVICE );
        UsbDevice usbDevice = null;
        // If several matching devices are attached, the last one in the list is used.
        for( UsbDevice d : usbManager.getDeviceList().values() )
        {
            if( d.getVendorId() == 0x2047 && d.getProductId() == 0x0959 )
            {
                usbDevice = d;
            }
        } 
        if( usbDevice == null )
        {
            statusMessage = "USB device not found";
            return 0;
        }
        // Permission is requested on every connect until a grant has been recorded.
        if ( permissionState <= 0 )
        {
            try
            {
                // The broadcast intent and the receiver's filter use the same action string, so
                // the system's answer to requestPermission reaches permissionReceiver.
                permissionIntent = PendingIntent.getBroadcast( context, 0, new Intent("com.galvodor.quicklink.USB_PERMISSION"), 0 );
                final IntentFilter filter = new IntentFilter( "com.galvodor.quicklink.USB_PERMISSION" );
                context.registerReceiver( permissionReceiver, filter );
                // Reset to -1 right before the request, so the loop below waits for a fresh answer
                // and polls every 100 ms.
                permissionState = -1;
                usbManager.requestPermission( usbDevice, permissionIntent );
                while( permissionState < 0 )
                    sleep( 100 ); 
            }
            catch( Exception e )
            {
            }
            // An answer still pending after a failed request counts as denied.
            if ( permissionState <= 0 )
            {
                statusMessage = "access permissions denied to device";
                return 0;
            }
        }
        // A connection or interface kept from an earlier attempt is reused and not opened again.
        if( usbConnection == null )
        {
            usbConnection = usbManager.openDevice( usbDevice );
        }
        if( usbConnection == null )
        {
            statusMessage = "Unable to open device connection";
            return 0;
        }
        if( usbInterface == null )
        {
            usbInterface = usbDevice.getInterface( 0 );
        }
        // Passing true forces the claim, detaching a kernel driver if one holds the interface.
        if( usbConnection.claimInterface( usbInterface, true ) == false )
        {
            statusMessage = "Claim interface failed";
            return 0;
        }
        // Endpoint index 0 is kept for sendCommand and message 16. Index 1 goes to the reader and
        // index 2 to the pixel reader.
        endpoint = usbInterface.getEndpoint( 0 );
        if( reader != null )
        {
            reader.usbInterface = usbInterface;
            reader.connection = usbConnection;
            reader.endpoint = usbInterface.getEndpoint( 1 );
        }
        if( pixelReader != null )
        {
            pixelReader.usbInterface = usbInterface;
            pixelReader.connection = usbConnection;
            pixelReader.endpoint = usbInterface.getEndpoint( 2 );
        }
        statusMessage = "USB device Ready";
        return 1;
    }

    /**
     * Stops the pixel reader, then the bulk reader; each may block up to 5 s. A permissionReceiver
     * that connect never registered is passed over.
     */
    int disconnect()
    {
        // Set first, so the status reported after a disconnect is always this text.
        statusMessage = "USB device not found";

        if( pixelReader != null )
            pixelReader.stopLoop();
        if( reader != null )
            reader.stopLoop();

        endpoint = null;
        if( usbConnection != null )
        {
            if( usbInterface != null )
            {
                // The interface is released before the connection is closed.
                usbConnection.releaseInterface( usbInterface );
            }
            usbConnection.close();
            usbConnection = null;
        }
        usbInterface = null;
        // 0 makes the next connect request permission again.
        permissionState = 0;
        try
        {
            context.unregisterReceiver( permissionReceiver );
        }
        catch( IllegalArgumentException e )
        {
        }
        permissionIntent = null;
        usbManager = null;

        return 1;
    }

    int close()
    {
        // Command 2 is written before the connection is closed, while the connection can still be
        // used.
        sendCommand( 2 );
        if( usbConnection != null && usbInterface != null )
        {
            // Both reader threads keep running and idle until connect configures them again.
            reader.usbInterface = null;
            pixelReader.usbInterface = null;
            usbConnection.releaseInterface( usbInterface );
            usbConnection.close();
            reader.connection = null;
            pixelReader.connection = null;
            reader.endpoint = null;
            pixelReader.endpoint = null;
            usbInterface = null;
            usbConnection = null;
        }
        return 1;
    }

    /**
     * Sends command 1 and returns 1 even when sendCommand sent nothing because the connection was
     * not configured.
     */
    int pause()
    {
        sendCommand( 1 );
        return 1;
    }

    void sendCommand( int cmd )
    {
        FrameBuffer buffer;
        // Four bytes are allocated, but only the first is encoded, with a length of 1.
        byte[] message = new byte[4];

        if( usbConnection == null || usbInterface == null || endpoint == null )
            return;

        message[0] = (byte)cmd;
        buffer = new FrameBuffer();
        byte[] packet = buffer.encodeFrame( message, 1, 1, 0 );
        // Writes 19 bytes of the encoded packet; with one data byte this matches the 16 + length +
        // 2 count used for message 16 (16 + 1 + 2 = 19), and the timeout is 500 ms.
        usbConnection.bulkTransfer( endpoint, packet, 19, 500 );        
    }
}
