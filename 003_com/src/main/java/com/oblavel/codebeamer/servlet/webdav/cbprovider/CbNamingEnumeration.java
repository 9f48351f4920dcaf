package com.oblavel.codebeamer.servlet.webdav.cbprovider;

import javax.naming.NamingEnumeration;

/**
 * Implementation of NamingEnumeration for codeBeawmer.
 *
 */
class CbNamingEnumeration implements NamingEnumeration {
    private int counter = 0;
    private int paircount;
    private Object objects[];


    /**
     * The array is kept as given, not copied, so later changes to it show through the enumeration.
     */
    public CbNamingEnumeration(Object objects[]) {
        this.paircount = objects.length;
        this.objects = objects;
    }

    /*
     * This method can be used to determine whether there is more information
     * in the enumeration and therefore also more elements in the object.
     */
    public boolean hasMoreElements() {
        return hasMore();
    }

    /* (non-Javadoc)
     * @see javax.naming.NamingEnumeration#hasMore()
     */
    public boolean hasMore() {
        /* check the counter of the pairs */
        if (counter >= paircount) {
            return false;
        }

        return true;
    }

    /*
     * Returns the next element
     */
    public Object next() {
        // Past the end, next returns null instead of throwing NoSuchElementException, so callers
        // should test hasMore first.
        if (counter > (paircount-1)) {
            return null;
        }

        return objects[counter++];
    }

    /* (non-Javadoc)
     * @see java.util.Enumeration#nextElement()
     */
    public Object nextElement() {
        return next();
    }

    /* (non-Javadoc)
     * @see javax.naming.NamingEnumeration#close()
     */
    public void close() {
    }
}
