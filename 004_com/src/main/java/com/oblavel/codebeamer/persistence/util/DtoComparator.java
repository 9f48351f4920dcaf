package com.oblavel.codebeamer.persistence.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;

/**
 * performs a deep comparison of the given objects.
 * Two lists are compared by comparing their elements one-by-one.
 * Null, empty lists and blank strings are treated as equal.
 */
public class DtoComparator implements Comparator<Object> {
    public static final DtoComparator IgnoreCase   = new DtoComparator(true);
    public static final DtoComparator CaseSensitive = new DtoComparator(false);
    private             boolean       ignoreCase;

    public DtoComparator() {
        this(true);
    }

    public DtoComparator(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public boolean isIgnoringCase() {
        return ignoreCase;
    }

    /**
     * @return true for the floating point numbers that no BigDecimal can hold: NaN and the infinities
     */
    public static boolean isSpecial(Number number) {
        return (number instanceof Double && (((Double) number).isNaN() || ((Double) number).isInfinite()))
            || (number instanceof Float && (((Float) number).isNaN() || ((Float) number).isInfinite()));
    }

    /**
     * @return the exact decimal value of the number, or null for null
     * @throws NumberFormatException for a number that has no decimal value (see {@link #isSpecial(Number)})
     */
    public static BigDecimal toBigDecimal(Number number) {
        if (number == null || number instanceof BigDecimal) {
            return (BigDecimal) number;
        }
        if (number instanceof BigInteger) {
            return new BigDecimal((BigInteger) number);
        }
        if (number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte) {
            return BigDecimal.valueOf(number.longValue());
        }
        return new BigDecimal(number.toString());
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compare(obj1, obj2, false);
    }

    public int compare(Object obj1, Object obj2, boolean sort) {
        // Also covers both being null, so every branch below sees obj1 non-null or obj2 non-null.
        if (obj1 == obj2) {
            return 0;
        }
        if (obj1 == null) {
            // Null matches an empty list or blank string; otherwise null sorts after any value.
            if (obj2 instanceof List && ((List)obj2).isEmpty() || obj2 instanceof String && StringUtils.isBlank((String)obj2)) {
                return 0;
            }
            return 1;
        }
        if (obj1 instanceof List) {
            if (obj2 instanceof List) {
                return compareLists((List)obj1, (List)obj2, sort);
            }
            // A list against a non-list, non-null value always returns 1, whatever the order of
            // the arguments.
            return obj2 == null ? (((List)obj1).isEmpty() ? 0 : -1) : 1;
        }
        if (obj1 instanceof String) {
            String str1 = (String)obj1;
            if (obj2 instanceof String) {
                return compareStrings(str1, (String)obj2);
            }
            return obj2 == null ? (StringUtils.isBlank(str1) ? 0 : -1) : 1;
        }
        if (obj1 instanceof Date) {
            if (obj2 instanceof Date) {
                return compareDates((Date)obj1, (Date)obj2);
            }
            return obj2 == null ? -1 : 1;
        }

        // any other type of objects
        boolean equals = obj1.equals(obj2);
        if (equals) {
            return 0;
        }
        // compareTo may throw for incompatible types; the fallback then orders by toString text.
        if (obj1 instanceof Comparable && obj2 != null) {
            try {
                return ((Comparable)obj1).compareTo(obj2);
            } catch (Throwable ex) {
                return compareStrings(obj1.toString(), obj2.toString());
            }
        }
        if (obj2 != null) {
            return 1;
        }
        return -1;
    }

    /**
     * With copy false the given list is sorted in place and returned; null or single-element lists
     * come back unchanged.
     */
    public <T> List<T> sort(List<T> list, boolean copy) {
        if (list != null && list.size() > 1) {
            if (copy) {
                list = new ArrayList<T>(list);
            }
            Collections.sort(list, this);
        }
        return list;
    }

    public <T> List<T> sort(List<T> list) {
        return sort(list, false);
    }

    protected int compareLists(List<?> list1, List<?> list2, boolean sort) {
        int comparison = 0;
        if (list1 != list2 && (!list1.isEmpty() || !list2.isEmpty())) {
            if (sort) {
                list1 = sort(list1, true);
                list2 = sort(list2, true);
            }
            ListIterator<?> it1 = list1.listIterator();
            ListIterator<?> it2 = list2.listIterator();
            while (comparison == 0 && it1.hasNext() && it2.hasNext()) {
                // Elements are compared with sort false, so nested lists keep their order even
                // when sort is true.
                comparison = compare(it1.next(), it2.next());
            }
            while (comparison == 0 && (it1.hasNext() || it2.hasNext())) {
                // When one list is longer, its extra elements are compared with null in turn. A trailing
                // null, empty list or blank string therefore still counts as equal, while any
                // other extra element sorts first.
                comparison = compare(it1.hasNext() ? it1.next() : null, it2.hasNext() ? it2.next() : null, sort);
            }
        }
        return comparison;
    }

    protected int compareDates(Date date1, Date date2) {
        // compare at second precision, ignoring milliseconds
        long sec1 = date1.getTime() / 1000L;
        long sec2 = date2.getTime() / 1000L;
        return sec1 < sec2 ? -1 : (sec1 == sec2 ? 0 : 1);
    }

    protected int compareStrings(String str1, String str2) {
        // Two blank or null strings are equal regardless of case mode.
        if (str1 != str2 && !(StringUtils.isBlank(str1) && StringUtils.isBlank(str2))) {
            if (str1 != null) {
                if (str2 != null) {
                    return ignoreCase ? str1.compareToIgnoreCase(str2) : str1.compareTo(str2);
                }
                return -1;
            }
            return 1;
        }
        return 0;
    }
}
