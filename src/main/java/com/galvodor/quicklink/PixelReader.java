/*
 * UsbReadThread subclass with a single target handler; every parsed frame is forwarded by type
 * with no filtering.
 */
package com.galvodor.quicklink;

import android.os.Handler;

/**
 * Reads endpoint 2, the pixel stream, and hands every frame to target with its type as what.
 */
class PixelReader extends UsbReadThread
{
    /**
     * Null until the owner sets it; while it is null every frame is dropped.
     */
    Handler target;

    PixelReader()
    {
        super( "Pixel Reader" );
        target = null;
    }

    @Override
    protected void onPacket( FrameBuffer parser )
    {
        int type = parser.getType();
        // Extracting also takes the frame out of the parser, so a frame without a target is
        // dropped.
        byte[] payload = parser.extractPayload();
        if( target != null )
            target.sendMessage( target.obtainMessage( type, payload ) );
    }

    /**
     * Read errors are swallowed.
     */
    @Override
    protected void onError( Exception e )
    {
    }
}
