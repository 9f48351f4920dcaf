/*
 * Checks that a dashboard filter value names one of the given groups, ignoring case. A null list
 * or a blank filter skips the check entirely. A value with no match throws
 * CodebeamerInputValidationException, and the message includes the rejected value.
 */
package com.oblavel.codebeamer.controller.support.planner.stats;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerInputValidationException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("listGroupFilterValueValidator")
public class ListGroupFilterValueValidator implements GroupFilterValueValidator<List<NamedDto>> {

    @Override
    public void validate(List<NamedDto> groupValue, String filterValue) throws CodebeamerInputValidationException {
        if(groupValue == null || StringUtils.isBlank(filterValue)) {
            return;
        }

        boolean valid = false;
        for (NamedDto group: groupValue) {
            // Null entries and entries with blank names are skipped. For example, the filter
            // "backend" matches a group named "Backend" and stops the scan.
            if (group != null && StringUtils.isNotBlank(group.getName()) && filterValue.equalsIgnoreCase(group.getName())) {
                valid = true;
                break;
            }
        }

        if (!valid) {
            throw new CodebeamerInputValidationException("Invalid filter value on Release Dashboard. Value was: " + filterValue);
        }
    }
}
