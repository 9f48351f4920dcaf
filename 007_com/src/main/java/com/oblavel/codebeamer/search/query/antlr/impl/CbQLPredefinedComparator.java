/*
 * Abstract row comparator over ordered column maps, linked into a chain through previous and next,
 * with an optional special comparator.
 */
package com.oblavel.codebeamer.search.query.antlr.impl;

import java.io.Serializable;
import java.util.Comparator;
import java.util.LinkedHashMap;

/**
 * Predefined comparator used for sorting. Comparators can be linked to each other into a chain
 * via their previous and next comparators.
 */
public abstract class CbQLPredefinedComparator implements Comparator<LinkedHashMap<String, Serializable>> {

    private CbQLPredefinedComparator previous;
    private CbQLPredefinedComparator next;

    /**
     * Optional comparator for special cases.
     */
    private CbQLPredefinedComparator specialComparator;

    public CbQLPredefinedComparator getPrevious() {
        return previous;
    }

    public void setPrevious(CbQLPredefinedComparator previous) {
        this.previous = previous;
    }

    public CbQLPredefinedComparator getNext() {
        return next;
    }

    public void setNext(CbQLPredefinedComparator next) {
        this.next = next;
    }

    /**
     * Walks the next links to the tail and attaches the comparator there. It does not set the
     * attached comparator's previous link.
     */
    public void addLast(CbQLPredefinedComparator comparator) {
        CbQLPredefinedComparator current = this;
        while (current.getNext() != null) {
            current = current.getNext();
        }
        current.setNext(comparator);
    }

    public CbQLPredefinedComparator getSpecialComparator() {
        return specialComparator;
    }

    public void setSpecialComparator(CbQLPredefinedComparator specialComparator) {
        this.specialComparator = specialComparator;
    }
}
