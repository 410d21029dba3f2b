/*
 * Wraps one string so holders compare by their text and print as that text.
 */
package com.belsarel.crewbob;

/**
 * Holds a string value
 */
public class ValueHolder {
    String value;

    public ValueHolder(String value) {
        this.value = value;
    }

    public boolean equals(Object other) {
        if (other == null) {
            return false;
        } else {
            // Any non-null argument is cast directly, so passing a non-ValueHolder throws
            // ClassCastException.
            ValueHolder otherValueHolder = (ValueHolder) other;
            return this.value.equals(otherValueHolder.value);
        }
    }

    public String toString() {
        return value;
    }
}
