/*
 * Packs red, green, blue and intensity channels of 8 bits each into the long held by QLLong: red
 * in bits 24–31, green in 16–23, blue in 8–15 and intensity in 0–7.
 */
package com.galvodor.quicklink;

public class QLColor extends QLLong {

    public QLColor() {
        this.set(0, 0, 0, 0);
    }

    public QLColor(long r, long g, long b, long i) {
        this.set(r, g, b, i);
    }

    public QLColor(QLColor rhs) {
        this.set(rhs);
    }

    public void set(long r, long g, long b, long i) {
        this.setRed(r);
        this.setGreen(g);
        this.setBlue(b);
        this.setIntensity(i);
    }

    public void set(QLColor rhs) {
        this.set(rhs.get());
    }

    @Override
    public String toString() {
        long value = get();
        StringBuilder sb = new StringBuilder();
        // %08X shows the whole packed value in hex, e.g. 0x12345678 for r=0x12, g=0x34, b=0x56,
        // i=0x78.
        sb.append(String.format("[0x%08X] - ", value));
        sb.append(String.format("r(%d) ", getRed()));
        sb.append(String.format("g(%d) ", getGreen()));
        sb.append(String.format("b(%d) ", getBlue()));
        sb.append(String.format("i(%d) ", getIntensity()));
        return sb.toString();
    }

    public long getRed() {
        return ((get() >> 24) & 0xFF);
    }

    public long getGreen() {
        return ((get() >> 16) & 0xFF);
    }

    public long getBlue() {
        return ((get() >> 8) & 0xFF);
    }

    public long getIntensity() {
        return (get() & 0xFF);
    }

    public void setRed(long r) {
        // Each setter masks its input to 8 bits, shifts it into place and keeps the other
        // channels. For example, red 0x1FF becomes 0xFF, so set(0x1FF, 0x34, 0x56, 0x78) starting
        // from zero leaves the value 0xFF345678.
        this.set((((r & 0xFF) << 24) + (get() & 0x00FFFFFF)));
    }

    public void setGreen(long g) {
        this.set((((g & 0xFF) << 16) + (get() & 0xFF00FFFFL)));
    }

    public void setBlue(long b) {
        this.set((((b & 0xFF) << 8) + (get() & 0xFFFF00FFL)));
    }

    public void setIntensity(long i) {
        this.set(((i & 0xFF) + (get() & 0xFFFFFF00L)));
    }

}
