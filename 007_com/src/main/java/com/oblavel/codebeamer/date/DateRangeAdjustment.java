/*
 * Immutable value for one signed date offset: a direction flag, a count and a one-letter unit
 * code. DateRangeAdjustmentParser builds it from text such as "-3m", and equals and hashCode both
 * use all three fields, so equal adjustments can serve as map or set keys.
 */
package com.oblavel.codebeamer.date;

/**
 * The adjustment to add to a date 
 */
public class DateRangeAdjustment {
    /**
     * These unit letters are the same final characters the parser's pattern accepts; the
     * constructor itself does not check the unit.
     */
    public static final char DAY = 'd';
    public static final char WEEK = 'w';
    public static final char MONTH = 'm';
    public static final char QUARTER = 'q';
    public static final char YEAR = 'y';

    /**
     * True for a leading '+', so the sign lives here and not in value.
     */
    private final boolean isAddition;

    /**
     * From the parser this is the digits between sign and unit, so "-12d" gives 12 with isAddition
     * false.
     */
    private final int value;

    private final char unit;

    /**
     * Constructor
     * @param isAddition is adding the adjustment or subtract it
     * @param value the number of days/weeks etc.
     * @param unit the shorthand of day/week/month etc.
     */
    public DateRangeAdjustment(boolean isAddition, int value, char unit) {
        this.isAddition = isAddition;
        this.value = value;
        this.unit = unit;
    }

    public boolean isAddition() {
        return isAddition;
    }

    public int getValue() {
        return value;
    }

    public char getUnit() {
        return unit;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the same constants Boolean.hashCode uses for true and false.
        result = prime * result + (isAddition ? 1231 : 1237);
        result = prime * result + unit;
        result = prime * result + value;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so an instance of a subclass never equals a plain
        // DateRangeAdjustment.
        if (getClass() != obj.getClass())
            return false;
        DateRangeAdjustment other = (DateRangeAdjustment) obj;
        if (isAddition != other.isAddition)
            return false;
        if (unit != other.unit)
            return false;
        if (value != other.value)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "DateRangeAdjustment [isAddition=" + isAddition + ", value=" + value + ", unit=" + unit + "]";
    }
}
