/*
 * Validates a filter value against the groups exposed by a GroupIssuesBy over NamedDto values. It
 * passes the grouper's getGroups() list to the validator injected under the
 * "listGroupFilterValueValidator" qualifier, which does the case-insensitive name match and throws
 * when nothing matches.
 */
package com.oblavel.codebeamer.controller.support.planner.stats;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerInputValidationException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring validator used for validating whether the passed filter value is found
 * in the {@link GroupIssuesBy#getGroups()} values.
 */
@Component
@Qualifier("namedDtoFilterValueValidator")
public class NamedDtoGroupFilterValueValidator implements GroupFilterValueValidator<GroupIssuesBy<NamedDto>> {

    private final GroupFilterValueValidator<List<NamedDto>> listGroupFilterValueValidator;

    @Autowired
    public NamedDtoGroupFilterValueValidator(@Qualifier("listGroupFilterValueValidator") GroupFilterValueValidator<List<NamedDto>> listGroupFilterValueValidator) {
        this.listGroupFilterValueValidator = listGroupFilterValueValidator;
    }

    @Override
    public void validate(GroupIssuesBy<NamedDto> groupValue, String filterValue) throws CodebeamerInputValidationException {
        // A missing grouper or a blank filter counts as valid, and getGroups() is never called in
        // that case.
        if (groupValue == null || StringUtils.isBlank(filterValue)) {
            return;
        }

        // Any CodebeamerInputValidationException from the list validator propagates unchanged to
        // the caller.
        listGroupFilterValueValidator.validate(groupValue.getGroups(), filterValue);
    }
}
