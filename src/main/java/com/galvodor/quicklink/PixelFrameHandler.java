/*
 * Decodes pixel frame messages and keeps the newest one in device.recentFrames. A message whose
 * unique index matches yields the frame geometry, the scale, and the pupil and glint points for
 * both eyes, followed by a slice of the buffer as pixel data. The deque is updated while holding
 * its own monitor.
 */
package com.galvodor.quicklink;

import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;

class PixelFrameHandler extends Handler
{
    private QLDevice device = null;

    PixelFrameHandler( QLDevice device )
    {
        this.device = device;
    }

    @Override
    public void handleMessage( Message msg )
    {
        if( device == null )
            return;

        if( msg.what == 0 )
            return;

        QLFrameData m;
        AlignedBuffer data = new AlignedBuffer( ByteBuffer.wrap( (byte[])msg.obj ) );
        if( data.getUniqueIndex() == 131075 )
        {
            try
            {
                m = new QLFrameData();
                m.imageData.frameNumber = (int)data.readLong();
                m.imageData.width = (int)data.readLong();
                m.imageData.height = (int)data.readLong();
                m.imageData.scaleFactor = data.readDouble();
                m.leftEye.pupil.x = data.readDouble();
                m.leftEye.pupil.y = data.readDouble();
                m.leftEye.glint0.x = data.readDouble();
                m.leftEye.glint0.y = data.readDouble();
                m.leftEye.glint1.x = data.readDouble();
                m.leftEye.glint1.y = data.readDouble();
                m.rightEye.pupil.x = data.readDouble();
                m.rightEye.pupil.y = data.readDouble();
                m.rightEye.glint0.x = data.readDouble();
                m.rightEye.glint0.y = data.readDouble();
                m.rightEye.glint1.x = data.readDouble();
                m.rightEye.glint1.y = data.readDouble();
                // The last two longs describe the pixel block and are passed to getSlice, with
                // length first converted by AlignedBuffer.wordCount.
                int size = (int)data.readLong();
                int length = (int)data.readLong();
                m.imageData.pixelData = data.getSlice( AlignedBuffer.wordCount( length ), size );
                synchronized( device.recentFrames )
                {
                    // New frames go to the front and the oldest comes off the back, so one frame
                    // remains. For example, with one frame stored, adding a second removes the
                    // first.
                    device.recentFrames.addFirst( m );
                    if( device.recentFrames.size() > 1 )
                    {
                        m = device.recentFrames.removeLast();
                        // The evicted frame's imageData is cleared, so that frame no longer refers
                        // to its pixel slice.
                        m.imageData = null;
                    }
                }
            }
            catch( Exception e )
            {
                return;
            }
        }
    }
}
