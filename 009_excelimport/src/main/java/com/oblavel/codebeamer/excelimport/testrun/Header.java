package com.oblavel.codebeamer.excelimport.testrun;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * One non-blank column name of the header row, serialized as a header element.
 */
public class Header {

    /**
     * Equality and hash depend only on this text, so two columns with the same name make equal
     * headers.
     */
    private final String value;

    public Header(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof Header)) {
            return false;
        }

        return Objects.equals(value, ((Header) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("value", value)
                .toString();
    }
}
