/*
 * An identifiable DTO with a name that is trimmed, and blank input becomes null. Equality needs
 * both the inherited equality and the same name, while compareTo orders other NamedDto objects
 * only by name, ignoring case. Null-safe static helpers build comma-joined name lists, compare
 * names, and build name-keyed lookup maps. The nested classes add a name comparator that can use a
 * locale collator and a Guava name predicate.
 */
package com.oblavel.codebeamer.persistence.dto.base;

import com.google.common.base.Predicate;

import java.text.Collator;
import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class NamedDto extends IdentifiableDto {

    private String name;

    public NamedDto() {
    }

    public NamedDto(Integer id) {
        super(id);
    }

    public NamedDto(Integer id, String name) {
        super(id);
        // trimToNull turns "  Foo " into "Foo" and "   " into null, so a stored name is never
        // blank.
        this.name = StringUtils.trimToNull(name);
    }

    public NamedDto(NamedDto base) {
        super(base);
        this.name = (base != null) ? base.getName() : null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = StringUtils.trimToNull(name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof NamedDto) {
            NamedDto other = (NamedDto) obj;
            return super.equals(other) && (getName() == other.getName() || getName() != null && getName().equals(other.getName()));
        }

        return false;
    }

    @Override
    public int hashCode() {
        return hashCode(this);
    }

    public static int hashCode(NamedDto obj) {
        // Adds the name's hash, or 91 when the name is null, to the identifier hash.
        return IdentifiableDto.hashCode(obj) ^ ((obj != null && obj.getName() != null) ? obj.getName().hashCode() : 91);
    }

    @Override
    public int compareTo(Object obj) {
        int result = -1;
        if (obj == this) {
            result = 0;
        } else if (obj instanceof NamedDto) {
            NamedDto other = (NamedDto) obj;
            // Ignores ids: two NamedDto objects whose names differ only in case compare as 0.
            result = compareStringIgnoreCase(getName(), other.getName());
        } else {
            result = super.compareTo(obj);
        }
        return result;
    }

    @Override
    public String toString() {
        return "[" + getId() + "] " + name;
    }

    /**
     * Leaves out null entries and nameless entries, so [A, unnamed, B] with enclose=true gives
     * "'A', 'B'". A null or empty collection gives an empty string.
     */
    public static String getNames(Collection<? extends NamedDto> objs, boolean enclose) {
        if (objs != null && objs.size() > 0) {
            StringBuilder buf = new StringBuilder(objs.size() * 40);
            boolean first = true;
            for (NamedDto obj : objs) {
                if (obj != null && obj.getName() != null) {
                    if (first) {
                        first = false;
                    } else {
                        buf.append(", ");
                    }
                    if (enclose) {
                        buf.append('\'').append(obj.getName()).append('\'');
                    } else {
                        buf.append(obj.getName());
                    }
                }
            }
            return buf.toString();
        } else {
            return "";
        }
    }

    /**
     * Null DTOs sort after non-null ones, and names are compared without case, so "abc" comes
     * before "ABD".
     */
    public static int compareNames(NamedDto n1, NamedDto n2) {
        int result = -1;
        if (n1 == n2) {
            result = 0;
        } else if (n1 != null) {
            result = (n2 != null) ? compareStringIgnoreCase(n1.getName(), n2.getName()) : -1;
        } else if (n2 != null) {
            result = 1;
        }
        return result;
    }

    /**
     * In both string comparisons a null string sorts after every non-null string, and two nulls
     * compare as 0.
     */
    public static int compareString(String s1, String s2) {
        return (s1 != null) ? ((s2 != null) ? s1.compareTo(s2) : -1) : ((s2 != null) ? 1 : 0);
    }

    public static int compareStringIgnoreCase(String s1, String s2) {
        return (s1 != null) ? ((s2 != null) ? s1.compareToIgnoreCase(s2) : -1) : ((s2 != null) ? 1 : 0);
    }

    public static <T extends NamedDto> SortedMap<String, T> createLookupMap(Collection<T> dtos) {
        return createLookupMap(dtos, false);
    }

    /**
     * Keys are exact, case-sensitive names in a TreeMap. If two DTOs share a name, the later one
     * replaces the earlier, unless onlyUnique is set, in which case the method throws. Null or
     * nameless DTOs are skipped, unless onlyUnique is set, in which case the method throws.
     */
    public static <T extends NamedDto> SortedMap<String, T> createLookupMap(Collection<T> dtos, boolean onlyUnique) {
        SortedMap<String, T> result = new TreeMap<String, T>();
        if (dtos != null && dtos.size() > 0) {
            for (T dto : dtos) {
                if (dto != null && dto.getName() != null) {
                    T exists = result.put(dto.getName(), dto);
                    if (exists != null && onlyUnique) {
                        throw new IllegalArgumentException(exists + " and " + dto + " have the same name: " + dto.getName());
                    }
                } else if (onlyUnique) {
                    throw new IllegalArgumentException(dto + " does not have a name");
                }
            }
        }
        return result;
    }

    /**
     * Without a collator it uses compareNames, which ignores case. With a collator it orders by
     * that collator's rules. descending swaps the arguments rather than negating the result.
     */
    public static class NameComparator implements Comparator<NamedDto> {
        private Collator collator;
        private boolean descending;

        public NameComparator() {
            this(false);
        }

        public NameComparator(boolean descending) {
            this.descending = descending;
        }

        public NameComparator(Collator collator, boolean descending) {
            this.collator = collator;
            this.descending = descending;
        }

        public NameComparator(Locale locale, boolean descending) {
            // A null locale leaves the collator null, which selects the case-insensitive
            // comparison.
            this((locale != null) ? Collator.getInstance(locale) : null, descending);
        }

        @Override
        public int compare(NamedDto o1, NamedDto o2) {
            if (this.collator != null) {
                return this.descending ? collateNames(o2, o1) : collateNames(o1, o2);
            } else {
                return this.descending ? compareNames(o2, o1) : compareNames(o1, o2);
            }
        }

        protected int collateNames(NamedDto n1, NamedDto n2) {
            if (n1 == n2) {
                return 0;
            } else if (n1 != null) {
                return (n2 != null) ? collateStrings(n1.getName(), n2.getName()) : -1;
            } else if (n2 != null) {
                return 1;
            } else {
                return -1;
            }
        }

        protected int collateStrings(String s1, String s2) {
            return (s1 != null) ? ((s2 != null) ? this.collator.compare(s1, s2) : -1) : ((s2 != null) ? 1 : 0);
        }
    }

    public static class NamePredicate implements Predicate<NamedDto> {

        private String name;
        private boolean ignoreCase;

        public NamePredicate(String name, boolean ignoreCase) {
            this.name = name;
            this.ignoreCase = ignoreCase;
        }

        public NamePredicate(String name) {
            this(name, false);
        }

        @Override
        public boolean apply(final NamedDto dto) {
            // A null predicate name matches only DTOs whose name is null; a null DTO never
            // matches.
            return dto != null && (name == null ? dto.getName() == null : ignoreCase ? name.equalsIgnoreCase(dto.getName()) : name.equals(dto.getName()));
        }

    }

}
