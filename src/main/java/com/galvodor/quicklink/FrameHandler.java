/*
 * Decodes gaze frame messages for a device. Each message's byte array is wrapped in an
 * AlignedBuffer, its unique index selects the branch, and the fields are then read in a fixed
 * order that must match the layout of the sender. A decoded frame is added to device.frameQueue,
 * and any frame waiting ahead of it is dropped. Another tag releases the calibration latch.
 */
package com.galvodor.quicklink;

import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

class FrameHandler extends Handler
{
    private QLDevice device = null;

    FrameHandler( QLDevice device )
    {
        this.device = device;
    }

    @Override
    public void handleMessage( Message msg )
    {
        if( device == null )
            return;

        // Messages with what 0 are ignored without touching obj.
        if( msg.what == 0 )
            return;

        AlignedBuffer data = new AlignedBuffer( ByteBuffer.wrap( (byte[])msg.obj ) );
        // The unique index serves as the message type tag. A tag matching none of the branches is
        // dropped without action.
        long type = data.getUniqueIndex();
        if( type == 131072 )
        {
            // When no calibration is set, this tag is ignored.
            if( device.calibration != null )
                device.calibration.signalLatch();
        }
        else if( type == 131073 )
        {
            try
            {
                // These values are read and discarded; a read failure just ends handling.
                data.readLong();
                data.readString();
            }
            catch( Exception e )
            {
                return;
            }
        }
        else if( type == 131074 )
        {
            try
            {
                // The read order is the wire layout, so reordering any line shifts every field
                // after it. Integers arrive as longs and are narrowed to int, and flags are longs
                // where any nonzero value means true.
                QLFrameData m = new QLFrameData();
                m.imageData.frameNumber = (int)data.readLong();
                m.imageData.width = (int)data.readLong();
                m.imageData.height = (int)data.readLong();
                m.imageData.timestamp = data.readDouble();
                m.imageData.gain = (int)data.readLong();
                // This message carries no pixel data, so pixelData stays null.
                m.imageData.pixelData = null;
                m.leftEye.calibrated = data.readLong() != 0;
                m.leftEye.found = data.readLong() != 0;
                m.leftEye.pupilDiameter = data.readDouble();
                m.leftEye.pupil.x = data.readDouble();
                m.leftEye.pupil.y = data.readDouble();
                m.leftEye.glint0.x = data.readDouble();
                m.leftEye.glint0.y = data.readDouble();
                m.leftEye.glint1.x = data.readDouble();
                m.leftEye.glint1.y = data.readDouble();
                m.leftEye.gazePoint.x = data.readDouble();
                m.leftEye.gazePoint.y = data.readDouble();
                m.rightEye.calibrated = data.readLong() != 0;
                m.rightEye.found = data.readLong() != 0;
                m.rightEye.pupilDiameter = data.readDouble();
                m.rightEye.pupil.x = data.readDouble();
                m.rightEye.pupil.y = data.readDouble();
                m.rightEye.glint0.x = data.readDouble();
                m.rightEye.glint0.y = data.readDouble();
                m.rightEye.glint1.x = data.readDouble();
                m.rightEye.glint1.y = data.readDouble();
                m.rightEye.gazePoint.x = data.readDouble();
                m.rightEye.gazePoint.y = data.readDouble();
                m.weightedGazePoint.valid = data.readLong() != 0;
                m.weightedGazePoint.x = data.readDouble();
                m.weightedGazePoint.y = data.readDouble();
                m.weightedGazePoint.leftWeight = data.readDouble();
                m.weightedGazePoint.rightWeight = data.readDouble();
                m.focus = data.readDouble();
                m.distance = data.readDouble();
                // In this layout scaleFactor comes last, after focus and distance, while in
                // PixelFrameHandler's layout it follows height.
                m.imageData.scaleFactor = data.readDouble();
                // With one older frame waiting, the new frame is added and the older one is polled
                // off the front; the zero timeout means the poll never blocks.
                device.frameQueue.offerLast( m );
                if( device.frameQueue.size() > 1 )
                    device.frameQueue.pollFirst( 0, TimeUnit.NANOSECONDS );
            }
            catch( Exception e )
            {
                // A read failure drops the frame, which is only queued after every field has been
                // read.
                return;
            }
        }
    }
}
