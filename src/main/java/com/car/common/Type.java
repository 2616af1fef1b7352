/*
 * Holds enumerations shared across the apps. PayStyle pairs each payment choice with the int
 * passed between screens, which getValue reads back.
 */
package com.car.common;

/**
 * Shared enumerations of the car apps.
 */
public final class Type {

    private Type() {
    }

    /**
     * How an order is paid. The int value travels in the "payStyle" intent extra from the
     * package list to the order screen; UNKNONW (sic) means no choice was made.
     */
    public enum PayStyle {
        UNKNONW(0),
        ZFB(1),
        WX(2);

        private final int value;

        PayStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
