/*
 * Checks a bound coverage form: the list filters must hold id-like strings, and requirement
 * statuses may also be one of the status meanings the coverage calculator supports. A second
 * validate overload parses the free-text last-run dates with the current user's settings and flags
 * any that fail. That overload is not part of Spring's Validator contract, so it runs only when a
 * controller calls it.
 */
package com.oblavel.codebeamer.controller.testmanagement.coverage;

import com.oblavel.codebeamer.manager.TestCoverageCalculator;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.FancyDate;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class CoverageFormValidator implements Validator {

    /**
     * Accepts runs of digits and hyphens, such as "12" or "-1", or digits followed by "-empty",
     * such as "5-empty".
     */
    private final Pattern ID_PATTERN = Pattern.compile("[-0-9]+|[0-9]+-empty");

    public CoverageFormValidator() {
    }

    @Override
    public boolean supports(Class<?> clazz) {
        // Matches exact classes, so a further subclass of these forms is not supported.
        return (CoverageForm.class.equals(clazz) || ReleaseCoverageForm.class.equals(clazz) || TrackerCoverageForm.class.equals(clazz));
    }

    @Override
    public void validate(Object target, Errors errors) {
        CoverageForm coverageForm = (CoverageForm) target;

        List<String> testCaseTypes = coverageForm.getTestCaseTypes();
        if (CollectionUtils.isNotEmpty(testCaseTypes)) {
            for (String testCaseType : testCaseTypes) {
                if (!ID_PATTERN.matcher(testCaseType).matches()) {
                    // Rejects once per bad entry and keeps looping, so two bad types add two
                    // errors on the same field.
                    errors.rejectValue("testCaseTypes", "invalid.value");
                }
            }
        }

        List<String> requirementStatuses = coverageForm.getRequirementStatuses();
        if (CollectionUtils.isNotEmpty(requirementStatuses)) {
            for (String requirementStatus : requirementStatuses) {
                if (!ID_PATTERN.matcher(requirementStatus).matches()
                        && !TestCoverageCalculator.SUPPORTED_STATUS_MEANINGS.contains(requirementStatus)) {
                    errors.rejectValue("requirementStatuses", "invalid.value");
                }
            }
        }
    }

    public void validate(CoverageForm coverageForm, BindingResult result, UserDto user) {
        if (StringUtils.isNotBlank(coverageForm.getLastRunFrom())) {
            // A null date means the text could not be parsed for this user; blank text is skipped
            // above and counts as no bound.
            Date from = FancyDate.getInstance(coverageForm.getLastRunFrom(), user, null);
            if (from == null) {
                result.rejectValue("lastRunFrom", "invalid.value");
            }
        }

        if (StringUtils.isNotBlank(coverageForm.getLastRunTo())) {
            Date to = FancyDate.getInstance(coverageForm.getLastRunTo(), user, null);
            if (to == null) {
                result.rejectValue("lastRunTo", "invalid.value");
            }
        }
    }
}
