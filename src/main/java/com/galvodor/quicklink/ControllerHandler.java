/*
 * Carries out Connection's requests on the controller thread. Each Message either updates a target
 * handler on the UsbController or its readers, or runs a USB action and reports the resulting
 * statusMessage. A connect replies to the reply target with 10 on failure or 2 on success, a
 * disconnect replies with 19, and a byte send reports to the event target as 17. Every branch uses
 * UsbController fields, so the order of the messages decides which targets and which connection an
 * action sees.
 */
package com.galvodor.quicklink;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Runs on UsbController's looper and dispatches on what. 3, 4, 5 and 6 set the reader, event,
 * pixel reader and reply targets. 7 connects, 8 disconnects, 9 closes, 11 grants permission, 15
 * pauses and 16 sends bytes.
 */
class ControllerHandler extends Handler
{
    private UsbController controller = null;

    ControllerHandler( UsbController controller )
    {
        this.controller = controller;
    }

    @Override
    public void handleMessage( Message msg )
    {
        if( controller == null )
            return;
            
        // UsbController.run creates both readers before its loop starts, so they exist when
        // messages are handled unless creating them threw.
        if( msg.what == 3 && controller.reader != null )
        {
            controller.reader.target = (Handler)msg.obj;
        }
        // The event target is stored on the controller as well, so message 16 can report its
        // status there, and it is also handed to the reader.
        if( msg.what == 4 )
        {
            controller.eventHandler = (Handler)msg.obj;
            if( controller.reader != null )
            {
                controller.reader.eventTarget = (Handler)msg.obj;
            }
        }
        if( msg.what == 5 && controller.pixelReader != null )
        {
            controller.pixelReader.target = (Handler)msg.obj;
        }
        if( msg.what == 6 )
        {
            controller.replyHandler = (Handler)msg.obj;
        }
        if( msg.what == 7 )
        {
            Message message = new Message();
            controller.context = (Context)msg.obj;
            // connect returns 0 on every failure and leaves the reason in statusMessage, which
            // becomes the reply's obj.
            if( controller.connect() == 0 )
                message.what = 10;
            else
                message.what = 2;
            message.obj = controller.statusMessage;
            if( controller.replyHandler != null )
                controller.replyHandler.sendMessage( message );
        }
        if( msg.what == 8 )
        {
            controller.disconnect();
            if( controller.replyHandler != null )
            {
                Message message = controller.replyHandler.obtainMessage();  
                message.obj = controller.statusMessage;
                message.what = 19;
                controller.replyHandler.sendMessage( message );            
            }
            // Cleared only after disconnect has run, because disconnect needs context to
            // unregister the permission receiver.
            controller.context = null;
        }
        // connect treats a permissionState of 1 as granted.
        if( msg.what == 11 )
            controller.permissionState = 1;
        if( msg.what == 9 )
            controller.close();
        if( msg.what == 15 )
            controller.pause();
        if( msg.what == 16 )
        {
            byte[] data = (byte[])msg.obj;
            // The whole array is sent, and its length comes from the array itself.
            int length = data.length;
            if( controller.usbConnection == null || controller.usbInterface == null || controller.endpoint == null )
                controller.statusMessage = "Connection Not Configured.";
            else
            {
                byte[] buffer;
                byte[] packet;
                try
                {
                    buffer = new byte[16384];
                    FrameBuffer encoder = new FrameBuffer();
                    packet = encoder.encodeFrame( data, length, 2, 0 );

                    // Counts 16 + length + 2 bytes of the encoded packet. For example, 100 data
                    // bytes become 118 bytes, which go out in one transfer because that is under
                    // the 16384-byte buffer.
                    int remaining = 16 + length + 2;
                    int offset = 0;
                    controller.statusMessage = "Send ok";
                    while( remaining > 0 )
                    {
                        // Each transfer is capped at 16384 bytes. For example, 20000 data bytes
                        // give 20018, sent as 16384 and then 3634 if each transfer is fully
                        // accepted.
                        int trnLength = remaining < buffer.length ? remaining : buffer.length;
                        System.arraycopy( packet, offset, buffer, 0, trnLength );
                        int n = controller.usbConnection.bulkTransfer( controller.endpoint, buffer, trnLength, 2000 );
                        // A negative count stops the send with a failure status; a count of zero
                        // stops it but keeps "Send ok".
                        if( n < 0 )
                        {
                            controller.statusMessage = "Bulk Transfer failed.";
                            break;
                        }
                        if( n == 0 )
                        {
                            controller.statusMessage = "Send ok";
                            break;
                        }
                        offset += n;
                        remaining -= n;
                    }
                }
                catch( Exception e )
                {
                    controller.statusMessage = "Send Command Failed.";
                }
            }
            // The status goes to the event target as 17 in every case, including "Connection Not
            // Configured."; ResultHandler stores it in device.label.
            if( controller.eventHandler != null )
            {
                Message message = new Message();
                message.what = 17;
                message.obj = controller.statusMessage;
                controller.eventHandler.sendMessage( message );
            }           
        }
    }
}
