/*
 * Two-valued choice passed to the relative date calculator with an adjustment.
 */
package com.oblavel.codebeamer.date;

public enum Boundary {
    LOWER, UPPER;
}
