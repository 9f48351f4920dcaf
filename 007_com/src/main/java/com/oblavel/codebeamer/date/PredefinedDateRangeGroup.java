package com.oblavel.codebeamer.date;

import java.io.Serializable;
import java.util.List;

/**
 * A named group (day, week, month...) of predefined date ranges, with its display label.
 */
public class PredefinedDateRangeGroup implements Serializable {

    private String name;

    /**
     * Starts as an empty string rather than null, but setLabel accepts null.
     */
    private String label = "";

    /**
     * Null when the name-only constructor is used. A list passed in is stored as given, not
     * copied.
     */
    private List<PredefinedDateRange> dateRanges;

    public PredefinedDateRangeGroup(String name) {
        super();
        this.name = name;
    }

    public PredefinedDateRangeGroup(String name, List<PredefinedDateRange> dateRanges) {
        this(name);
        this.dateRanges = dateRanges;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<PredefinedDateRange> getDateRanges() {
        return dateRanges;
    }

    public void setDateRanges(List<PredefinedDateRange> dateRanges) {
        this.dateRanges = dateRanges;
    }
}
