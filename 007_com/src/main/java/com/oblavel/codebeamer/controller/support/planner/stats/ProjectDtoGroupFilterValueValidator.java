/*
 * Validates a filter value against the projects produced by a GroupIssuesBy over ProjectDto. The
 * case-insensitive name check is delegated to the injected list validator.
 */
package com.oblavel.codebeamer.controller.support.planner.stats;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerInputValidationException;

import java.util.ArrayList;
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
@Qualifier("projectDtoGroupFilterValueValidator")
public class ProjectDtoGroupFilterValueValidator implements GroupFilterValueValidator<GroupIssuesBy<ProjectDto>> {

    private final GroupFilterValueValidator<List<NamedDto>> listGroupFilterValueValidator;

    @Autowired
    public ProjectDtoGroupFilterValueValidator(@Qualifier("listGroupFilterValueValidator") GroupFilterValueValidator<List<NamedDto>> listGroupFilterValueValidator) {
        this.listGroupFilterValueValidator = listGroupFilterValueValidator;
    }

    @Override
    public void validate(GroupIssuesBy<ProjectDto> groupValue, String filterValue) throws CodebeamerInputValidationException {
        // A missing grouper or a blank filter is accepted before getGroups() is ever called.
        if (groupValue == null || StringUtils.isBlank(filterValue)) {
            return;
        }

        // The projects are copied into a new List<NamedDto> because Java generics do not let a
        // List<ProjectDto> be passed where a List<NamedDto> is expected, even though each
        // ProjectDto can be added as a NamedDto.
        List<NamedDto> groups = new ArrayList<>();
        groups.addAll(groupValue.getGroups());

        listGroupFilterValueValidator.validate(groups, filterValue);
    }
}
