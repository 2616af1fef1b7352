/*
 * Wraps one trimmed header value from a RESULT block. parse is the only way to build one; it turns
 * null into an empty text, and toString returns the text unchanged.
 */
package com.car.common.model;

/**
 * One result line of the header protocol spoken by com.car.control.net.NetClient: the value of an
 * {@code ITEMn} header of a {@code RESULT:count} block. The protocol gives the value no inner
 * structure that the app reads, so an item keeps the text as sent (trimmed).
 */
public class ResultItem {

    private final String text;

    private ResultItem(String text) {
        this.text = text;
    }

    /**
     * @param text the header value; null gives an empty item
     */
    public static ResultItem parse(String text) {
        return new ResultItem(text == null ? "" : text.trim());
    }

    @Override
    public String toString() {
        return text;
    }
}
