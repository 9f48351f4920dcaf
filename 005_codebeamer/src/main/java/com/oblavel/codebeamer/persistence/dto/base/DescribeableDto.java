package com.oblavel.codebeamer.persistence.dto.base;

import java.util.Comparator;

/**
 * A named DTO with a description and the format (markup) of that description.
 */
public class DescribeableDto extends NamedDto {

    /**
     * Free text that may be null; the description ordering puts null descriptions last in
     * ascending order.
     */
    private String description;
    private String descriptionFormat;

    public DescribeableDto() {
    }

    public DescribeableDto(Integer id, String name, String description, String descriptionFormat) {
        super(id, name);
        this.description = description;
        this.descriptionFormat = descriptionFormat;
    }

    public DescribeableDto(NamedDto named, String description, String descriptionFormat) {
        super(named);
        this.description = description;
        this.descriptionFormat = descriptionFormat;
    }

    /**
     * Copies id and name; description and format only from another DescribeableDto.
     */
    public DescribeableDto(NamedDto other) {
        super(other);
        // A plain NamedDto has no description, so both fields stay null instead of the cast
        // failing.
        if (other instanceof DescribeableDto) {
            this.description = ((DescribeableDto) other).getDescription();
            this.descriptionFormat = ((DescribeableDto) other).getDescriptionFormat();
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionFormat() {
        return descriptionFormat;
    }

    public void setDescriptionFormat(String descriptionFormat) {
        this.descriptionFormat = descriptionFormat;
    }

    /**
     * Null-safe ordering by description ignoring case: null objects and null descriptions sort
     * last.
     */
    public static int compareByDescription(DescribeableDto d1, DescribeableDto d2) {
        int result = -1;
        if (d1 == d2) {
            result = 0;
        } else if (d1 != null) {
            // Case is ignored, so "abc" and "ABC" compare as 0, and a sorted set using this
            // ordering keeps only one of them.
            result = (d2 != null) ? compareStringIgnoreCase(d1.getDescription(), d2.getDescription()) : -1;
        } else if (d2 != null) {
            result = 1;
        }
        return result;
    }

    /**
     * Orders by description ignoring case; null objects and null descriptions sort last in
     * ascending order.
     */
    public static class DescriptionComparator implements Comparator<DescribeableDto> {

        private boolean descending;

        public DescriptionComparator() {
            this(false);
        }

        public DescriptionComparator(boolean descending) {
            this.descending = descending;
        }

        @Override
        public int compare(DescribeableDto d1, DescribeableDto d2) {
            int result = compareByDescription(d1, d2);
            // Negating reverses the whole order, so in descending order null objects and null
            // descriptions come first.
            return descending ? -result : result;
        }
    }
}
