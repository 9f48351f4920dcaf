package com.oblavel.codebeamer.flow.form;

import java.io.Serializable;

/**
 * Cell converter to String.
 * @param <E> source element type to convert
 */
public interface Converter <E> extends Serializable {
    /**
     * Implementations return the element's content, or its plain text when removeMarkup is true;
     * the result may be null.
     */
    Object convert(E element, boolean removeMarkup);
}
