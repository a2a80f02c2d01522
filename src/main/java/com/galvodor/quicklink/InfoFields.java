/*
 * Mutable record with no logic; the strings start null and the numbers zero.
 */
package com.galvodor.quicklink;

/**
 * Values that QLDevice.readInfoFields takes from the device's field list.
 */
class InfoFields
{
    String vendor;
    String firmware;
    String packageName;
    int major;
    int minor;
    int patch;
    int build;
    int led;
}
