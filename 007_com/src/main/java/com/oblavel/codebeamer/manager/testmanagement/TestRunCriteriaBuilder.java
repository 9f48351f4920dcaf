/*
 * Collects optional filters for test runs and turns them into one Criteria in buildCriteria. The
 * item type picks child or top-level rows, and releases, test configurations, assignees, a
 * closed-at window and a build value each add a restriction only when set. Fields are public and
 * most setters return the builder, so callers may fill it either way before calling buildCriteria.
 * buildCriteria first autowires the builder from the given Spring context, since the release
 * filter needs the injected reference resolver.
 */
package com.oblavel.codebeamer.manager.testmanagement;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemReferencesCriterion;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLTrackerItemReferenceToField;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Simple object for building Criteria for Test-runs.
 */
public class TestRunCriteriaBuilder {

    /**
     * Defaults to TESTCASE, so a bare builder already restricts to rows with a parent; set it to
     * null to apply no type restriction.
     */
    public TrackerTypeDto type = TrackerTypeDto.TESTCASE;
    public List<NamedDto> releases;
    public List<? extends  NamedDto> testConfigurations;
    public List<? extends  NamedDto> assignees;
    public Date from;
    public Date to;
    public String build;
    /**
     * When false (the default), TESTCASE queries leave out rows whose details match the
     * parameterized marker.
     */
    public boolean showParameterisedTestRunVariants = false;

    /**
     * Injected by the autowire call in buildCriteria, not at construction; used only for the
     * release filter.
     */
    @Autowired
    private CbQLTrackerItemReferenceToField referenceToResolver;

    public TestRunCriteriaBuilder() {
    }

    public TestRunCriteriaBuilder(TrackerTypeDto type, List<NamedDto> releases, List<? extends NamedDto> testConfigurations, List<? extends  NamedDto> assignees, Date from, Date to, String build) {
        this.type               = type;
        this.releases           = releases;
        this.testConfigurations = testConfigurations;
        this.assignees          = assignees;
        this.from               = from;
        this.to                 = to;
        this.build              = build;
    }

    public TrackerTypeDto getType() {
        return type;
    }

    public TestRunCriteriaBuilder setType(TrackerTypeDto type) {
        this.type = type;
        return this;
    }

    public List<NamedDto> getReleases() {
        return releases;
    }

    public TestRunCriteriaBuilder setRelease(List<NamedDto> releases) {
        this.releases = releases;
        return this;
    }

    public List<? extends NamedDto> getTestConfigurations() {
        return testConfigurations;
    }

    public TestRunCriteriaBuilder setTestConfigurations(List<? extends NamedDto> testConfigurations) {
        this.testConfigurations = testConfigurations;
        return this;
    }

    public Date getFrom() {
        return from;
    }

    public TestRunCriteriaBuilder setFrom(Date from) {
        this.from = from;
        return this;
    }

    public Date getTo() {
        return to;
    }

    public TestRunCriteriaBuilder setTo(Date to) {
        this.to = to;
        return this;
    }

    public String getBuild() {
        return build;
    }

    public Object setBuild(String build) {
        this.build = build;
        return this;
    }

    public boolean isShowParameterisedTestRunVariants() {
        return showParameterisedTestRunVariants;
    }

    public TestRunCriteriaBuilder setShowParameterisedTestRunVariants(boolean showParameterisedTestRunVariants) {
        this.showParameterisedTestRunVariants = showParameterisedTestRunVariants;
        return this;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }

    /**
     * Builds a fresh Criteria on each call from the current field values. Null or empty filters
     * add nothing, so with every filter unset and type null the result is an empty Criteria.
     */
    public Criteria buildCriteria(ApplicationContext ctx) {
        ControllerUtils.autoWire(this, ctx);
        Criteria criteria = new Criteria();

        if (type != null) {
            // TESTCASE selects rows with a parent id; any other non-null type selects rows without
            // one.
            if (type.equals(TrackerTypeDto.TESTCASE)) {
                criteria.add(Restrictions.isNotNull("TASK.parent_id"));
                if(!showParameterisedTestRunVariants) {
                    criteria.add(Restrictions.notLike("TASK.details", "// THIS_TEST_IS_PARAMETERIZED", 1));
                }
            } else {
                criteria.add(Restrictions.isNull("TASK.parent_id"));
            }
        }

        if (releases != null) {
            // Null entries are skipped and ids are passed as strings, e.g. releases with ids 5,
            // null and 7 give ["5", "7"]. If every entry is null, no release restriction is added.
            List<String> releaseIds = new ArrayList<>(releases.size());
            for (NamedDto release : releases) {
                if (release != null) {
                    releaseIds.add(release.getId().toString());
                }
            }

            if (!releaseIds.isEmpty()) {
                criteria.add(referenceToResolver.resolve(new QueryContext(), "releaseId", CbQLOperator.EQ.getCbQlOp(), releaseIds));
            }
        }

        if (CollectionUtils.isNotEmpty(testConfigurations)) {
            // -2 is the id of the "No Test Configuration" choice
            final boolean filteringForNoConfig = PersistenceUtils.grabIds(new Collection[] {testConfigurations}).contains(-2);

            TrackerItemReferencesCriterion noConfigCriterion = null;
            if (filteringForNoConfig) {
                noConfigCriterion = new TrackerItemReferencesCriterion(false, TrackerItemFieldHandler.PLATFORM_LABEL_ID, null, null, 0);
            }

            // Three cases: configurations [10, 11] give only the platform reference; [-2] alone
            // gives only the no-configuration criterion; [-2, 10] gives both, joined by OR.
            if (!filteringForNoConfig || testConfigurations.size() > 1) {      // Normal case: do NOT look for equivalent versions
                TrackerLayoutLabelDto platformField = new TrackerLayoutLabelDto(16);
                TrackerItemChoiceCriterion refersToPlatform = new TrackerItemChoiceCriterion(/* not soft */ false);
                refersToPlatform.addLabelReferenceValues(platformField, ReferenceHandlerSupport.getReferenceIdsList(testConfigurations));

                if (noConfigCriterion != null) {
                    // It can happen that, the user filtered for both an actual configuration, and for "No Test Configuration"
                    // in such a case return test cases that satisfies EITHER criteria
                    final Criteria subCriteria = new Criteria();
                    subCriteria.addDisjunction(Arrays.<Criterion>asList(refersToPlatform, noConfigCriterion));

                    // The OR is built in a separate Criteria and added as a single Criterion, so
                    // it enters the outer criteria as one term.
                    criteria.add(new Criterion(subCriteria.getCriteria()));
                } else {
                    criteria.add(refersToPlatform);
                }

            } else { // "No Test Configuration" selected --> look for test cases w/o any configuration
                criteria.add(noConfigCriterion);
            }
        }

        // Assignees use the same non-soft choice matching as configurations, without any special
        // id.
        if (CollectionUtils.isNotEmpty(assignees)) {
            final TrackerLayoutLabelDto assigneeField = new TrackerLayoutLabelDto(5);

            // Do NOT look for equivalent versions
            final TrackerItemChoiceCriterion assigneeCriterion = new TrackerItemChoiceCriterion(false);
            assigneeCriterion.addLabelReferenceValues(assigneeField, ReferenceHandlerSupport.getReferenceIdsList(assignees));

            criteria.add(assigneeCriterion);
        }

        // Both bounds are strict, so a run closed exactly at from or to is not matched; either
        // bound may be set alone.
        if (from != null) {
            criteria.add(Restrictions.gt("TASK.closed_at", from));
        }

        if (to != null) {
            criteria.add(Restrictions.lt("TASK.closed_at", to));
        }

        // Only null skips this filter; any other value, blank included, adds an equality test
        // against the build field.
        if (build != null) {
            TrackerLayoutLabelDto buildField = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(1));
            criteria.add(new TrackerItemFieldCriterion(buildField, "=", build));
        }

        return criteria;
    }
}
