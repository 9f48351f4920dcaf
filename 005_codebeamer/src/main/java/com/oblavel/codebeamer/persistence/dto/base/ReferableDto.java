/*
 * Contract for DTOs that offer a short description, URL, interwiki link and icon URL. It also
 * provides a comparator that sorts by short description.
 */
package com.oblavel.codebeamer.persistence.dto.base;

import java.util.Comparator;

public interface ReferableDto extends BaseDto {

    String getShortDescription();

    String getUrlLink();

    String getInterwikiLink();

    String getIconUrl();

    public static class DescriptionComparator implements Comparator<ReferableDto> {

        private boolean descending;

        public DescriptionComparator() {
            this(false);
        }

        public DescriptionComparator(boolean descending) {
            this.descending = descending;
        }

        @Override
        public int compare(ReferableDto r1, ReferableDto r2) {
            int result = -1;
            if (r1 == r2) {
                result = 0;
            } else if (r1 != null) {
                result = (r2 != null) ? NamedDto.compareStringIgnoreCase(r1.getShortDescription(), r2.getShortDescription()) : -1;
            } else if (r2 != null) {
                result = 1;
            }
            // Nulls sort last in ascending order. Because descending negates the result, they come
            // first in descending order, and so does "b" before "A".
            return (descending) ? -result : result;
        }
    }
}
