/*
 * Orders objects by their toString() without regard to case, treating null as an empty string.
 * When ascend is false, a nonzero result is negated to give descending order; ties stay 0 either
 * way.
 */
package com.oblavel.codebeamer.utils;

import java.util.Comparator;

public class CompareToIgnoreCase<T>  implements Comparator<T> {
    private boolean ascend = true;

    public CompareToIgnoreCase() {
    }

    public CompareToIgnoreCase(boolean asc) {
        setAscend(asc);
    }

    @Override
    public int compare(T o1, T o2) {
        String s1 = o1 == null ? "" : o1.toString();
        String s2 = o2 == null ? "" : o2.toString();
        int cmp = s1.compareToIgnoreCase(s2);
        return !ascend && cmp != 0 ? -cmp : cmp;
    }

    public boolean isAscend() {
        return ascend;
    }

    public void setAscend(boolean asc) {
        this.ascend = asc;
    }
}
