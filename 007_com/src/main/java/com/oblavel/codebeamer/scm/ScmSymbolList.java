package com.oblavel.codebeamer.scm;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.Predicate;

/**
 * List of {@link ScmSymbol}s
 * Easy to {{@link #indexOf(Object)}} symbols by name
 */
public class ScmSymbolList extends ArrayList<ScmSymbol> {

    /**
     * Constructs an empty list.
     */
    public ScmSymbolList() {
        super();
    }

    /**
     * Constructs an empty list with the specified initial capacity.
     *
     * @param initialCapacity the initial capacity of the list
     * @throws IllegalArgumentException if the specified initial capacity
     *         is negative
     */
    public ScmSymbolList(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Constructs a list containing the elements of the specified
     * collection, in the order they are returned by the collection's
     * iterator.
     *
     * @param symbols the collection of symbols whose elements are to be placed
     *        into this list
     * @throws NullPointerException if the specified collection is null
     */
    public ScmSymbolList(List<ScmSymbol> symbols) {
        super(symbols);
    }

    /**
     * A String argument is looked up by symbol name; if no name matches, it falls through to
     * normal equality search, which finds nothing for a String.
     */
    @Override
    public int indexOf(Object object) {
        // A String is handled only as a reference to a symbol name
        if (object instanceof String) {
            for (int i = 0; i < size(); ++i) {
                if (object.equals(get(i).getName())) {
                    return i;
                }
            }
        }

        return super.indexOf(object);
    }

    /**
     * Predicates for commons-collections filtering; anything that is not an ScmSymbol is rejected
     * by both.
     */
    public static final Predicate ONLY_TAGS = new Predicate() {
        @Override
        public boolean evaluate(Object object) {
            return (object instanceof ScmSymbol) && ((ScmSymbol)object).getIsTag();
        }
    };

    public static final Predicate ONLY_BRANCHES = new Predicate() {
        @Override
        public boolean evaluate(Object object) {
            return (object instanceof ScmSymbol) && !((ScmSymbol)object).getIsTag();
        }
    };
}
