/*
 * BroadcastReceiver that turns the USB permission answer into the controller's permissionState: 1
 * for granted, 0 for refused.
 */
package com.galvodor.quicklink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

/**
 * Receives the answer to UsbController's permission request. It sets permissionState itself,
 * because connect() polls that field on the controller's looper thread and so cannot take a
 * message while it waits.
 */
class PermissionReceiver extends BroadcastReceiver
{
    private UsbController controller;

    PermissionReceiver( UsbController controller )
    {
        this.controller = controller;
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        // A broadcast without the grant extra reads as false, so it counts as a refusal.
        if( intent.getBooleanExtra( UsbManager.EXTRA_PERMISSION_GRANTED, false ) )
            controller.permissionState = 1;
        else
            controller.permissionState = 0;
    }
}
