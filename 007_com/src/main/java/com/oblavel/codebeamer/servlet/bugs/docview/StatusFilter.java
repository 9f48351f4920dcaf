/*
 * Filters document view items by the status ids chosen in the form, both as database criteria and
 * as an in-memory test. The value -1 among the selected ids stands for items that have no status.
 */
package com.oblavel.codebeamer.servlet.bugs.docview;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Restrictions;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;

public class StatusFilter extends DocumentViewFilter {
    
    /**
     * This value is chosen in the form to mean "no status" and is matched against a null status.
     */
    public static final Integer MISSING_STATUS_ID = -1;

    public StatusFilter(DocumentViewFilterForm form, HttpServletRequest request) {
        super(form, request);
    }

    @Override
    public List<Criterion> getCriterion() {
        List<Criterion> result = new ArrayList<Criterion>();

        // A list holding only null counts as no selection.
        if (CollectionUtils.isEmpty(getForm().getStatusFilters())
                || (getForm().getStatusFilters().size() == 1 && getForm().getStatusFilters().contains(null))) {
            return result;
        }

        result.add(Restrictions.in("TASK.status_id", getForm().getStatusFilters()));

        if (getForm().getStatusFilters().contains(MISSING_STATUS_ID)) {
            // The -1 id also stays inside the in list above. The null test is added as a separate
            // criterion.
            result.add(Restrictions.isNull("TASK.status_id"));
        }

        return result;
    }

    @Override
    public boolean matches(TrackerItemDto item) {
        if (CollectionUtils.isEmpty(getForm().getStatusFilters())
                || (getForm().getStatusFilters().size() == 1 && getForm().getStatusFilters().contains(null))) {
            return true;
        }

        // For example, with the selection [5, -1], an item without a status matches, an item with
        // status 5 matches, and an item with status 7 fails.
        if (getForm().getStatusFilters().contains(MISSING_STATUS_ID) && item.getStatus() == null) {
            return true;
        }

        if (item.getStatus() == null) {
            return false;
        }

        return getForm().getStatusFilters().contains(item.getStatus().getId());

    }

}
