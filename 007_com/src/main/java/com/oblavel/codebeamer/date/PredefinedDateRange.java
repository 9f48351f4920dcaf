/*
 * Serializable bean for a named preset date range, holding CBQL adjustment strings for each end,
 * matching JavaScript expressions and a display label. getFrom and getTo parse the CBQL strings
 * and resolve them against the current time through RelativeDateCalculator.
 */
package com.oblavel.codebeamer.date;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Holds the data of a predefined date range token and the corresponding javascript date range expressions.
 */
public class PredefinedDateRange implements Serializable {

    private String name;

    /**
     * Defaults to the empty string, not null; no constructor sets it.
     */
    private String label = "";

    /**
     * The CBQL from expression
     */
    private String cbQLFrom;

    /**
     * The CBQL to expression
     */
    private String cbQLTo;

    private String jsFrom;

    private String jsTo;

    /**
     * Leaves both CBQL strings null, so getFrom and getTo throw IllegalArgumentException until
     * setters fill them.
     */
    public PredefinedDateRange(String name) {
        super();
        this.name = name;
    }

    public PredefinedDateRange(String name, String cbQLFrom, String cbQLTo, String jsFrom, String jsTo) {
        super();
        this.name = name;
        this.cbQLFrom = cbQLFrom;
        this.cbQLTo = cbQLTo;
        this.jsFrom = jsFrom;
        this.jsTo = jsTo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCbQLFrom() {
        return cbQLFrom;
    }

    public void setCbQLFrom(String cbQLFrom) {
        this.cbQLFrom = cbQLFrom;
    }

    public String getCbQLTo() {
        return cbQLTo;
    }

    public void setCbQLTo(String cbQLTo) {
        this.cbQLTo = cbQLTo;
    }

    public String getJsFrom() {
        return jsFrom;
    }

    public void setJsFrom(String jsFrom) {
        this.jsFrom = jsFrom;
    }

    public String getJsTo() {
        return jsTo;
    }

    public void setJsTo(String jsTo) {
        this.jsTo = jsTo;
    }

    @Override
    public PredefinedDateRange clone() {
        // The label is copied separately because the constructor does not take it.
        PredefinedDateRange copy = new PredefinedDateRange(name, cbQLFrom, cbQLTo, jsFrom, jsTo);
        copy.label = label;
        return copy;
    }

    /**
     * Computed afresh from the current time on every call, so two calls can differ. A '+'
     * adjustment is resolved to the UPPER boundary and a '-' one to LOWER.
     */
    public DateTime getFrom() {

        DateRangeAdjustmentParser parser = new DateRangeAdjustmentParser();
        DateRangeAdjustment fromAdjustment = parser.parse(cbQLFrom);
        RelativeDateCalculator relativeDateCalculator = new RelativeDateCalculator(new DateTime());
        return relativeDateCalculator.calculateRelativeDate(fromAdjustment, fromAdjustment.isAddition() ? Boundary.UPPER : Boundary.LOWER);

    }

    public DateTime getTo() {

        DateRangeAdjustmentParser parser = new DateRangeAdjustmentParser();
        DateRangeAdjustment toAdjustment = parser.parse(cbQLTo);
        RelativeDateCalculator relativeDateCalculator = new RelativeDateCalculator(new DateTime());

        // Same boundary rule as getFrom: "+1m" uses UPPER, "-1m" uses LOWER.
        return relativeDateCalculator.calculateRelativeDate(toAdjustment, toAdjustment.isAddition() ? Boundary.UPPER : Boundary.LOWER);

    }
}
