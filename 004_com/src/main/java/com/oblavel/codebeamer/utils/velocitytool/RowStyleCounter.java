/*
 * Alternates "even" and "odd" row styles; each getStyle call advances the counter, and reset
 * starts again at "even".
 */
package com.oblavel.codebeamer.utils.velocitytool;

public class RowStyleCounter {
    private int counter = 0;

    public void reset() {
        counter = 0;
    }

    public int getNumber() {
        return counter;
    }

    public String getStyle() {
        return (counter++ % 2 == 0) ? "even" : "odd";
    }

}
