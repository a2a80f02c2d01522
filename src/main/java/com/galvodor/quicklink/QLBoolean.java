/*
 * Mutable holder for one boolean, so a value can be shared and changed through a reference;
 * equality and hashing follow the held value.
 */
package com.galvodor.quicklink;

public class QLBoolean {

    private boolean value;

    public QLBoolean() {
        this(false);
    }

    /**
     * Copies the other holder's current value, so later changes to either holder leave the other
     * alone.
     */
    public QLBoolean(QLBoolean qlb) {
        this(qlb.value);
    }

    public QLBoolean(boolean value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return Boolean.toString(value);
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same 1231/1237 constants as Boolean.hashCode, so true hashes to 31 + 1231 =
        // 1262 and false to 1268.
        result = prime * result + (value ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        QLBoolean other = (QLBoolean) obj;
        if (value != other.value)
            return false;
        return true;
    }

    public boolean equals(boolean rhs) {
        if (value != rhs)
            return false;
        return true;
    }

}
