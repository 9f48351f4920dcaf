/*
 * Derby calls init before feeding values: accumulate keeps each trimmed non-empty value in order,
 * merge appends another partial aggregate's list, and terminate joins the list with commas.
 */
package com.oblavel.codebeamer.persistence.rdbms.derby;

import java.util.ArrayList;
import java.util.List;

import org.apache.derby.agg.Aggregator;

/**
 * Derby user defined aggregate that joins the non-blank, trimmed values of a group into a comma separated list.
 */
public class GroupCSV implements Aggregator<String, String, GroupCSV> {

    /**
     * Stays null until init runs, so accumulate and merge ignore any input that arrives before it.
     */
    private List<String> values;

    @Override
    public void init() {
        values = new ArrayList<String>();
    }

    @Override
    public void accumulate(String value) {
        if (values != null && value != null) {
            value = value.trim();
            if (value.length() > 0) {
                values.add(value);
            }
        }
    }

    @Override
    public void merge(GroupCSV other) {
        if (values != null && other != null && other.values != null) {
            values.addAll(other.values);
        }
    }

    @Override
    public String terminate() {
        if (values != null && values.size() > 0) {
            int length = 0;
            for (String value : values) {
                if (value != null) {
                    length += value.length();
                }
            }

            if (length > 0) {
                // Sized for every character plus one comma per value; for "a" and "bc" that is 3 +
                // 2 = 5, which fits "a,bc," before the last comma is removed.
                StringBuilder buf = new StringBuilder(length + values.size());
                for (String value : values) {
                    if (value != null && value.length() > 0) {
                        buf.append(value).append(',');
                    }
                }
                // drop the trailing separator
                if (buf.length() > 0) {
                    buf.delete(buf.length() - 1, buf.length());
                }
                return buf.toString();
            }
        }
        // An empty group, or no init call, yields SQL NULL rather than an empty string.
        return null;
    }

}
