/*
 * Holds two maps built together for the search form: one from a checkbox label to its field code
 * and one from the same label to its icon path. The constructor keeps the given map references, so
 * later changes to those maps show through the getters. Equality and hash code compare both maps
 * and accept null for either one.
 */
package com.oblavel.codebeamer.controller.support.search;

import java.util.Map;

public class SearchBoxesWithIcons {

    private final Map<String, Integer> searchCheckboxes;
    private final Map<String, String> searchIcons;

    public SearchBoxesWithIcons(Map<String, Integer> searchCheckboxes, Map<String, String> searchIcons) {
        super();
        this.searchCheckboxes = searchCheckboxes;
        this.searchIcons = searchIcons;
    }

    public Map<String, Integer> getSearchCheckboxes() {
        return searchCheckboxes;
    }

    public Map<String, String> getSearchIcons() {
        return searchIcons;
    }

    @Override
    public String toString() {
        return "SearchBoxesWithIcons [searchCheckboxes=" + searchCheckboxes + ", searchIcons=" + searchIcons + "]";
    }

    @Override
    public int hashCode() {
        // Null maps count as 0, so with both maps null the hash is 31 * (31 * 1 + 0) + 0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((searchCheckboxes == null) ? 0 : searchCheckboxes.hashCode());
        result = prime * result + ((searchIcons == null) ? 0 : searchIcons.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same runtime class, so an instance of a subclass is never equal to an
        // instance of this class.
        if (getClass() != obj.getClass())
            return false;
        SearchBoxesWithIcons other = (SearchBoxesWithIcons) obj;
        if (searchCheckboxes == null) {
            if (other.searchCheckboxes != null)
                return false;
        } else if (!searchCheckboxes.equals(other.searchCheckboxes))
            return false;
        if (searchIcons == null) {
            if (other.searchIcons != null)
                return false;
        } else if (!searchIcons.equals(other.searchIcons))
            return false;
        return true;
    }

}
