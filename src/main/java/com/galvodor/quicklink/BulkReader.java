/*
 * UsbReadThread subclass that splits endpoint 1's frames between two handlers by type; both
 * handlers are set by the owner after construction.
 */
package com.galvodor.quicklink;

import android.os.Handler;

/**
 * Reads endpoint 1. Reply frames (type 2) go to eventTarget as what 18, which ResultHandler keeps
 * as the device's response; every other frame goes to target with its type as what.
 */
class BulkReader extends UsbReadThread
{
    /**
     * Null until set; frames other than type 2 are discarded while it is null.
     */
    Handler target;
    Handler eventTarget;

    BulkReader()
    {
        super( "Bulk Reader" );
        target = null;
        eventTarget = null;
    }

    @Override
    protected void onPacket( FrameBuffer parser )
    {
        int type = parser.getType();
        // Extracting also takes the frame out of the parser, so a frame without a target is
        // dropped.
        byte[] payload = parser.extractPayload();
        if( type == 2 )
        {
            if( eventTarget != null )
                eventTarget.sendMessage( eventTarget.obtainMessage( 18, payload ) );
        }
        else if( target != null )
            target.sendMessage( target.obtainMessage( type, payload ) );
    }

    /**
     * Read errors are swallowed; no handler hears of them.
     */
    @Override
    protected void onError( Exception e )
    {
    }
}
