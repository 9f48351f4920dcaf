/*
 * Deals a flat list into rows so that reading down each column gives consecutive elements, for a
 * column count given at construction. A null list or a non-positive count yields an empty result.
 */
package com.oblavel.codebeamer.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Splits a list, or a list of lists to a multi column result ( a list of lists ).
 */
public class MultiColumnSplitter {
    private List list;
    private int splittingSize;

    public MultiColumnSplitter(List list, int splittingSize) {
        this.list = list;
        this.splittingSize = splittingSize;
    }

    /**
     * Split the given list to several columns.
     */
    public List<List> split() {
        List<List> result = new ArrayList<List>();
        if (this.list == null || this.splittingSize <= 0) {
        	return result;
        }
        // colSize, the number of rows, is the list size divided by the column count, rounded up: 5
        // elements in 2 columns give 3 rows.
        int colSize = this.list.size() / this.splittingSize;
        if ((this.list.size() % this.splittingSize) != 0) {
        	colSize += 1;
        }

        int rowIndex = 0;
        ListIterator it = this.list.listIterator();
        while (it.hasNext()) {
            List row = null;
            if (rowIndex >= result.size()) {
                row = new ArrayList();
                result.add(row);
            } else {
                row = result.get(rowIndex);
            }
            Object value = it.next();
            row.add(value);
            int index = it.previousIndex();
            // Each element goes to the next row, and after every colSize elements the row index
            // returns to 0 to start a new column; 5 elements give rows [0,3], [1,4], [2].
            if (((index + 1) % colSize) == 0) {
            	rowIndex = 0;
            } else {
            	rowIndex++;
            }
        }
        return result;
    }
	
}
