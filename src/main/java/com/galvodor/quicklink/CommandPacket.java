/*
 * Plain mutable holder with package-visible fields and no behaviour of its own.
 */
package com.galvodor.quicklink;

/**
 * Bytes of one command or of its reply. CommandThread fills all three for a request; ResultHandler
 * fills data and offset for a response.
 */
class CommandPacket
{
    byte[] data;
    int offset;
    int timeoutMs;
}
