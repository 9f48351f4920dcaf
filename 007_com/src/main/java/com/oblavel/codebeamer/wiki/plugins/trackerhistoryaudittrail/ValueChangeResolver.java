/*
 * Decides whether two values of one type count as a change.
 */
package com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail;

public interface ValueChangeResolver<T> {
    public boolean isDifferent(T leftValue, T rightValue);
}
