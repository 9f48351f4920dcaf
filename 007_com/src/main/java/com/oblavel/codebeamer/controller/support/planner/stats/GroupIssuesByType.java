/*
 * Groups tracker items by their type name for issue statistics. Each item with a type falls into
 * exactly one group named after that type, and groups are ordered alphabetically without regard to
 * case. The predicate returned for a selected group keeps only the items in that group, and the
 * "--" placeholder selects items that have no type.
 */
package com.oblavel.codebeamer.controller.support.planner.stats;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Helper class to create issue statistics grouped by issue type.
 */
public class GroupIssuesByType extends GroupIssuesBy<String> {

    public GroupIssuesByType() {
    }

    public GroupIssuesByType(UserDto user) {
        this.user = user;
    }

    @Override
    public List<String> getGroups(TrackerItemDto issue) {
        // An issue without a type name yields null rather than an empty list, so callers receive
        // no group list for it.
        if (issue.getTypeName() == null) {
            return null;
        } else {
            return Arrays.asList(issue.getTypeName());
        }
    }

    @Override
    protected String getNullValue() {
        return "--";
    }

    @Override
    public Comparator<String> getComparator(boolean forSorting) {
        return new Comparator<String>() {
            public int compare(String o1, String o2) {
                // The forSorting flag is ignored, and "Bug" and "bug" compare as equal (0).
                return o1.compareToIgnoreCase(o2);
            }
        };
    }

    @Override
    public Predicate<TrackerItemDto> createIssueMatchPredicate(final String filter) {
        return new Predicate<TrackerItemDto>() {
            @Override
            public boolean apply(@Nullable TrackerItemDto issue) {
                // A null filter means no group is selected, so every issue is accepted.
                if (filter == null) {
                    return true;
                }
                if (filter.equals(issue.getTypeName())) {
                    return true;
                }
                // The placeholder from getNullValue() matches untyped issues; an issue whose type
                // name is literally "--" also matches, through the equality check above.
                if (filter.equals(getNullValue()) && issue.getTypeName() == null) {
                    return true;
                }
                return false;
            }
        };
    }
}
