/*
 * Turns a value into display text, using the given message resolver for the wording.
 */
package com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;

public interface ValueResolver<T> {
    public String obtainValue(T value, SimpleMessageResolver messageResolver);
}
