/*
 * Spring validator for VersionStatsCommand that checks the optional main status filter and main
 * type filter. Each non-blank value must resolve through its enum lookup; otherwise an
 * "invalid.value" error is recorded on that field. Blank values pass.
 */
package com.oblavel.codebeamer.controller.support.planner.stats;

import com.oblavel.codebeamer.controller.bugs.VersionStatsCommand;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.ReleaseFilterByTrackerTypes;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class VersionStatsCommandValidator implements Validator {

    @Override
    public boolean supports(Class<?> clazz) {
        // Only the exact class is supported, because equals is used rather than isAssignableFrom,
        // so subclasses are rejected.
        return VersionStatsCommand.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        VersionStatsCommand command = (VersionStatsCommand) target;

        if (StringUtils.isNotBlank(command.getMainStatusFilter())) {
            MainStatusFilter mainStatusFilter = MainStatusFilter.lookup(command.getMainStatusFilter());

            // The lookup ignores case, so "Closed" passes while a value such as "done" is
            // rejected.
            if (mainStatusFilter == null) {
                errors.rejectValue("mainStatusFilter", "invalid.value");
            }
        }

        if (StringUtils.isNotBlank(command.getMainTypeFilter())) {
            ReleaseFilterByTrackerTypes releaseFilterByTrackerTypes = ReleaseFilterByTrackerTypes.lookup(command.getMainTypeFilter());

            if (releaseFilterByTrackerTypes == null) {
                errors.rejectValue("mainTypeFilter", "invalid.value");
            }
        }
    }
}
