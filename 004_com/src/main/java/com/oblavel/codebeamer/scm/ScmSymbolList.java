package com.oblavel.codebeamer.scm;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.Predicate;

public class ScmSymbolList extends ArrayList<ScmSymbol> {

    /**
     * Default constructor with no parameters.
     */
    public ScmSymbolList() {
    }

    /**
     * Constructor with initial capacity of the internal list. For further details consult the
     * <code>ArrayList</code> JavaDoc.
     */
    public ScmSymbolList(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Constructor from a list of symbols.
     */
    public ScmSymbolList(List<ScmSymbol> symbols) {
        super(symbols);
    }

    /**
     * If the object is a string it search for the first appearance of string in the list,
     * otherwise fallback to default ArrayList indexOf behavior.
     */
    public int indexOf(Object object) {
        // A String argument is matched against symbol names, so indexOf("trunk") finds a symbol
        // named "trunk"; when nothing matches, the default search runs, which uses
        // ScmSymbol.equals.
        if (object instanceof String)
        {
            for (int i=0; i < size(); i++)
            {
                if (object.equals(get(i).getName()))
                {
                    return i;
                }
            }
        }
        return super.indexOf(object);
    }

    /**
     * Retrieves only tags from a symbol list. Use {@link org.apache.commons.collections.ListUtils#select(List, Predicate)}
     * to apply a selection based on this predicate.
     */
    public static final Predicate ONLY_TAGS = new Predicate() {
        // Elements that are not ScmSymbol are rejected by both predicates.
        public boolean evaluate(Object object) {
            return object instanceof ScmSymbol && ((ScmSymbol)object).isTag();
        }
    };

    /**
     * Retrieves only branches from a symbol list. Use {@link org.apache.commons.collections.ListUtils#select(List, Predicate)}
     * to apply a selection based on this predicate.
     */
    public static final Predicate ONLY_BRANCHES = new Predicate() {
        public boolean evaluate(Object object) {
            return object instanceof ScmSymbol && !((ScmSymbol)object).isTag();
        }
    };
}
