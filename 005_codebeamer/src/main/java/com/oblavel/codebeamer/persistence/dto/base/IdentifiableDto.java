package com.oblavel.codebeamer.persistence.dto.base;

import java.util.Comparator;

/**
 * A DTO identified by an integer id.
 */
public class IdentifiableDto implements BaseDto, Comparable, Cloneable {

    /**
     * Null until assigned. Equality, hashing and ordering go by this id alone, so two objects with
     * null ids are equal.
     */
    private Integer id;

    public IdentifiableDto() {
    }

    public IdentifiableDto(Integer id) {
        this.id = id;
    }

    /**
     * A null source leaves the id unset.
     */
    public IdentifiableDto(IdentifiableDto base) {
        this.id = (base != null) ? base.getId() : null;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone() makes a shallow copy. The exception cannot occur because the class
            // implements Cloneable; it is wrapped only to satisfy the checked signature.
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof IdentifiableDto) {
            // Any subclass instance with the same id is equal here, whatever its concrete type.
            return compareInteger(getId(), ((IdentifiableDto) obj).getId()) == 0;
        }
        return false;
    }

    /**
     * Null-safe equality by id; two nulls are equal.
     */
    public static boolean equals(IdentifiableDto o1, IdentifiableDto o2) {
        return compare(o1, o2) == 0;
    }

    @Override
    public int hashCode() {
        return hashCode(this);
    }

    public static int hashCode(IdentifiableDto obj) {
        // Null ids hash to 0, in line with equals treating two null ids as equal.
        return (obj != null && obj.getId() != null) ? obj.getId().hashCode() : 0;
    }

    @Override
    public int compareTo(Object obj) {
        // Arguments that are not an IdentifiableDto, null included, give -1, so this object sorts
        // before them.
        int result = -1;
        if (obj == this) {
            result = 0;
        } else if (obj instanceof IdentifiableDto) {
            result = compareInteger(getId(), ((IdentifiableDto) obj).getId());
        }
        return result;
    }

    /**
     * Null-safe ordering by id: two nulls are equal, a null first argument sorts after a non-null
     * one (1), and a null second argument gives -1.
     */
    public static int compare(IdentifiableDto o1, IdentifiableDto o2) {
        int result = -1;
        if (o1 == o2) {
            result = 0;
        } else if (o1 != null) {
            result = (o2 != null) ? compareInteger(o1.getId(), o2.getId()) : -1;
        } else if (o2 != null) {
            result = 1;
        }
        return result;
    }

    public static int compareInteger(Integer i1, Integer i2) {
        // Nulls sort last: (null, 5) gives 1, (5, null) gives -1, and (null, null) gives 0.
        return (i1 != null) ? ((i2 != null) ? i1.compareTo(i2) : -1) : ((i2 != null) ? 1 : 0);
    }

    public static int compareStringIgnoreCase(String s1, String s2) {
        return (s1 != null) ? ((s2 != null) ? s1.compareToIgnoreCase(s2) : -1) : ((s2 != null) ? 1 : 0);
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }

    /**
     * Orders by id, ascending unless descending is given; null objects and null ids sort last in
     * ascending order.
     */
    public static class IdComparator implements Comparator<IdentifiableDto> {

        private boolean descending;

        public IdComparator() {
            this(false);
        }

        public IdComparator(boolean descending) {
            this.descending = descending;
        }

        @Override
        public int compare(IdentifiableDto o1, IdentifiableDto o2) {
            // Swapping the arguments reverses the whole order, so null objects and null ids come
            // first when descending.
            return descending ? IdentifiableDto.compare(o2, o1) : IdentifiableDto.compare(o1, o2);
        }
    }
}
