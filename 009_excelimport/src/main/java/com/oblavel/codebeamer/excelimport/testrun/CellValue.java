package com.oblavel.codebeamer.excelimport.testrun;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * One cell of a step row: the upper-cased column name and the cell's text.
 */
public class CellValue {

    /**
     * Compared as written. equals and hashCode use both fields, so changing a field of a value
     * already in a hash set or map changes its hash.
     */
    private String headerValue;

    private String value;

    public String getHeaderValue() {
        return headerValue;
    }

    public void setHeaderValue(final String headerValue) {
        this.headerValue = headerValue;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof CellValue)) {
            return false;
        }

        final CellValue that = (CellValue) o;

        return Objects.equals(headerValue, that.headerValue)
                && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(headerValue, value);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("headerValue", headerValue)
                .add("value", value)
                .toString();
    }
}
