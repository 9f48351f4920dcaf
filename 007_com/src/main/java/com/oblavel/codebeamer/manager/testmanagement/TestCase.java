/*
 * Wraps a tracker item as a test case, reading and writing its ordered test steps through a "Test
 * Steps" table field and exposing name, description and pre/post actions for parameter
 * substitution. Steps are loaded lazily: loadTable resolves the table columns once, getTestSteps
 * turns each row into a step, caches the list and resolves referenced steps, and setTestSteps
 * rewrites the rows and clears that cache. Parameter replacement goes through the accessors from
 * getParameterizedProperties, which write changed steps back into the table. Validation methods
 * check step values and table columns, and can add missing columns to the tracker layout. Helpers
 * collect bugs tied to the case through test runs, references and associations.
 */
package com.oblavel.codebeamer.manager.testmanagement;

import com.google.common.base.Predicate;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.importexport.IssueReferencesBuilder;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.testmanagement.parameters.ParameterizedProperty;
import com.oblavel.codebeamer.manager.testmanagement.parameters.ParameterizedPropertyAccessor;
import com.oblavel.codebeamer.manager.testmanagement.parameters.ParametersScanner;
import com.oblavel.codebeamer.manager.testmanagement.parameters.TestParameters;
import com.oblavel.codebeamer.manager.trackeritems.TableFields;
import com.oblavel.codebeamer.manager.trackeritems.TableFields.Table;
import com.oblavel.codebeamer.manager.trackeritems.TableFields.Table.Column;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;
import org.springframework.util.PropertyPlaceholderHelper;

/**
 * Generic over the step type so subclasses can build their own TestStep subtype in
 * createTestStepFromTableRow, while row loading, caching and saving stay here.
 */
public class TestCase<Step extends TestStep> {

    private static Logger logger = Logger.getLogger(TestCase.class);

    public static final String ACTION_LABEL = "Action";

    public static final String EXPECTED_RESULT_LABEL = "Expected result";

    public static final String CRITICAL_LABEL = "Critical";

    private static final String STEP_ID_LABEL = "Id";

    public static final String TEST_STEPS_TABLE_LABEL = "Test Steps";

    public static final String REUSABLE_FIELD_NAME = "Reusable";

    @Deprecated
    public static final String REFERENCE_FIELD_NAME_LEGACY = "Reference";

    /**
     * Matches the layout field whose label is exactly "Test Steps" and which is a table; a plain
     * field with that label is not accepted.
     */
    public static final Predicate<TrackerLayoutLabelDto> TEST_STEPS_TABLE_FINDER = new Predicate<TrackerLayoutLabelDto>() {
        @Override
        public boolean apply(TrackerLayoutLabelDto input) {
            return TEST_STEPS_TABLE_LABEL.equals(input.getLabel()) && input.isTable();
        }
    };

    /**
     * The wrapped item; all getters and setters read and write it directly, so changes reach the
     * caller's item unless the constructor cloned it.
     */
    protected TrackerItemDto issue;

    protected UserDto user;

    protected ApplicationContext applicationContext;

    /**
     * Column handles filled by loadTable and null until then; actionColumn doubles as the "already
     * loaded" marker, so resetting it forces a fresh lookup.
     */
    protected Table testStepsTable;
    protected Column actionColumn;
    protected Column expectedResultColumn;
    protected Column criticalColumn;

    protected Column stepIdColumn;

    /**
     * Injected by ControllerUtils.autoWire in the constructor, so it stays null when the case was
     * built without an application context.
     */
    @Autowired
    private transient TestRunManager testRunManager;

    /**
     * Holds the last non-empty map passed to replaceParameters, or an empty map when none was
     * given or the last one was empty.
     */
    private Map<String, ?> currentParameters = Collections.emptyMap();

    public TestCase(TrackerItemDto issue, UserDto user, ApplicationContext applicationContext) {
        // Setters change the issue in place, so a read-only instance is replaced by its clone
        // before being stored.
        if (issue instanceof ReadOnlyDto) {
            // work on a modifiable copy of a read-only issue
            issue = issue.clone();
        }
        this.issue = issue;
        this.user = user;
        this.applicationContext = applicationContext;

        // Autowiring fills the @Autowired fields; without a context, getReportedBugs and
        // findAssociatedBugs have nothing to call.
        if (applicationContext != null) {
            ControllerUtils.autoWire(this, applicationContext);
        }
    }

    public static TestCase cast(TrackerItemDto item, UserDto user, ApplicationContext ctx) {
        // A null item gives null rather than a case, which lets the collection overload skip such
        // entries.
        return (item == null ? null : new TestCase(item, user, ctx));
    }

    public static boolean isTestCaseType(final TrackerItemDto item) {
        return TestRun.isType(item, TrackerTypeDto.TESTCASE);
    }

    public static List<TestCase> cast(Collection<? extends TrackerItemDto> items, UserDto user, ApplicationContext applicationContext) {
        // Null or empty input gives an immutable empty list, so callers must not add to the result
        // in that case.
        if (items == null || items.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<TestCase> result = new ArrayList<TestCase>(items.size());
            for (TrackerItemDto item : items) {
                TestCase testCase = TestCase.cast(item, user, applicationContext);
                if (testCase != null) {
                    result.add(testCase);
                }
            }
            return result;
        }
    }

    public TrackerItemDto getIssue() {
        return issue;
    }

    /**
     * Both loadTable and createMissingTestStepColumns find the table through this, so a subclass
     * overriding it changes which table is read, written and repaired.
     */
    protected Predicate<TrackerLayoutLabelDto> getTableFinderPredicate() {
        return TEST_STEPS_TABLE_FINDER;
    }

    /**
     * Subclasses can turn this off to skip looking up the Id column; step ids then go through the
     * older wiki form in convertStepToTableField.
     */
    protected boolean hasStepId = true;

    /**
     * Runs the lookup only while actionColumn is null, so repeated calls are cheap. If the table
     * itself cannot be found, the IllegalStateException is logged and every column stays null,
     * which makes getTestSteps return an empty list.
     */
    protected void loadTable() {
        try {
            if (actionColumn == null) {
                TableFields fieldTables = new TableFields(user, issue, applicationContext);
                testStepsTable = fieldTables.getTable(getTableFinderPredicate());
                actionColumn = testStepsTable.getTableColumnByName(ACTION_LABEL);
                expectedResultColumn = testStepsTable.getTableColumnByName(EXPECTED_RESULT_LABEL);
                criticalColumn = testStepsTable.getTableColumnByName(CRITICAL_LABEL);

                // A missing Id column is tolerated: the exception is only logged, stepIdColumn
                // stays null, and ids are then kept inside the action text.
                if (hasStepId) {
                    try {
                        stepIdColumn = testStepsTable.getTableColumnByName(STEP_ID_LABEL);
                    } catch (IllegalStateException th) {
                        logger.info("Can not find field <" + STEP_ID_LABEL + ">");
                    }

                    if (stepIdColumn == null) {
                        logger.warn("Tracker <" + issue.getTracker() + ">'s TestStep table does not contain " + STEP_ID_LABEL + " field");
                    }
                }
            }
        } catch (IllegalStateException e) {
            logger.warn("Test Steps field not found", e);
        }
    }

    /**
     * Cached result of getTestSteps; setTestSteps and createMissingTestStepColumns set it to null
     * so the next call rebuilds it from the table.
     */
    private List<Step> stepsCached = null;

    // if true it will immediately resolve the Referenced Test Case Steps instead of referencing them
    private boolean resolveReferenceSteps = true;

    public static final String PRE_ACTION_FIELD_NAME = "Pre-Action";

    public static final String POST_ACTION_FIELD_NAME = "Post-Action";

    private static final int PRE_ACTION_FIELD_INDEX = 0;

    private static final int POST_ACTION_FIELD_INDEX = 1;

    public boolean isResolveReferenceSteps() {
        return resolveReferenceSteps;
    }

    public TestCase<Step> setResolveReferenceSteps(boolean resolveReferenceSteps) {
        this.resolveReferenceSteps = resolveReferenceSteps;
        return this;
    }

    /**
     * Starts a fresh visit map, so a top-level call treats this case as the root of the reference
     * chain.
     */
    public synchronized List<Step> getTestSteps() {
        return getTestSteps(new LinkedHashMap<Integer, TestCase>());
    }

    /**
     * The map records, in visit order, every case whose steps are being resolved along the current
     * chain of step references, keyed by issue id; it is what stops infinite recursion through
     * referenced steps.
     */
    public synchronized List<Step> getTestSteps(LinkedHashMap<Integer, TestCase> resolvedReferencedCasesBySteps) {
        if (stepsCached != null) {
            return stepsCached;
        }

        // An id already in the map means a reference loop. The chain is logged as "[id] - name ->
        // ...", then the earlier case's steps are returned; that case has already set its
        // stepsCached before resolving references, so its getTestSteps returns that list at once
        // instead of recursing again.
        if (resolvedReferencedCasesBySteps.containsKey(getIssue().getId())) {
            logger.warn("There is a circle in the Test Step hierarchy: ");
            StringBuilder sb = new StringBuilder();
            for (TestCase currentTestCase : resolvedReferencedCasesBySteps.values()) {
                sb.append("[").append(currentTestCase.getIssue().getId()).append("] - ").append(currentTestCase.getIssue().getName()).append(" -> ");
            }
            sb.append("[").append(getIssue().getId()).append("] - ").append(getIssue().getName());
            logger.warn(sb.toString());
            return resolvedReferencedCasesBySteps.get(getIssue().getId()).getTestSteps();
        }

        // The entry must be added before references are resolved, otherwise a case referring back
        // to this one would not be detected as a loop.
        resolvedReferencedCasesBySteps.put(getIssue().getId(), this);

        loadTable();

        // Assigned before rows are read and references resolved, so a re-entrant call on this
        // instance gets this same list rather than starting a second load.
        stepsCached = new ArrayList<Step>();
        if (testStepsTable != null) {
            int numRows = testStepsTable.getNumRows();
            for (int i = 0; i < numRows; i++) {
                Step step = loadTestStep(i);
                // Rows that fail to load come back as null and are dropped, so the step index can
                // differ from the table row index.
                if (step != null) {
                    if (getIssue() != null) {
                        step.setTestCaseId(getIssue().getId());
                    }
                    stepsCached.add(step);
                }
            }

            // Runs after all own rows are collected, so the resolver sees the complete list and
            // the same visit map used for loop detection.
            resolveReferencedSteps(stepsCached, resolvedReferencedCasesBySteps);
        }

        return stepsCached;
    }

    public void resolveReferencedSteps(Collection<? extends TestStep> steps, LinkedHashMap<Integer, TestCase> resolvedReferencedCasesBySteps) {
        // When reference resolution is off, referenced steps stay as references in the list;
        // replaceParameters switches it off after substituting values.
        if (resolveReferenceSteps) {
            new TestStepReferenceResolver(user, applicationContext).resolve(getIssue(), steps, resolvedReferencedCasesBySteps);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Step reference resolution is off for " + this);
            }
        }
    }

    /**
     * Triggers a full step load (and reference resolution) if the steps were not cached yet; only
     * a non-null status reporting isError counts.
     */
    public boolean hasReferenceResolutionProblem() {
        for (TestStep step : getTestSteps()) {
            if (step.getReferenceResolveStatus() != null && step.getReferenceResolveStatus().isError()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any failure, including missing columns or a non-Boolean Critical value, is logged and turns
     * into null so the whole load is not aborted by one bad row.
     */
    protected Step loadTestStep(int rowIdx) {
        try {
            String action = actionColumn.getRawValue(rowIdx);
            String expectedResult = expectedResultColumn.getRawValue(rowIdx);
            Boolean critical = ((Boolean) criticalColumn.getConvertedValue(rowIdx));
            // An empty Critical cell counts as false.
            boolean crit = (critical == null ? false : critical.booleanValue());

            String stepId = (stepIdColumn == null) ? null : stepIdColumn.getRawValue(rowIdx);

            Step step = createTestStepFromTableRow(rowIdx, action, expectedResult, crit);
            // A blank Id cell leaves whatever id the newly created step already has.
            if (!StringUtils.isBlank(stepId)) {
                step.setId(stepId);
            }
            return step;
        } catch (Throwable th) {
            logger.warn("Maybe tracker misconfiguration? Failed to load step from Test Case <" + issue + ">, row:<" + rowIdx + ">, skipping this.");
            return null;
        }
    }

    /**
     * The cast is unchecked; a subclass whose Step type is narrower than TestStep must override
     * this to return its own type.
     */
    protected Step createTestStepFromTableRow(int rowIdx, String action, String expectedResult, boolean critical) {
        return (Step) new TestStep(action, expectedResult, critical);
    }

    /**
     * Replaces every row: the table is emptied first, then each step is written at its list index.
     * A null list leaves the table empty. The cache is cleared in all cases so the next
     * getTestSteps reads back what was stored.
     */
    public synchronized void setTestSteps(List<Step> steps) {
        loadTable();
        // With no steps table nothing is written, but the cache is still cleared below.
        if (testStepsTable != null) {
            testStepsTable.removeAllValues();

            if (steps == null) {
                stepsCached = null;
                return; // empty
            }

            for (int i = 0; i < steps.size(); i++) {
                Step step = steps.get(i);
                convertStepToTableField(i, step);
            }
        }
        stepsCached = null;
    }

    public List<TrackerItemDto> getRequirements() {
        // Subjects may hold other NamedDto kinds; only tracker items are returned, in their
        // original order, and a null subject list gives an immutable empty list.
        List<? extends NamedDto> items = issue.getSubjects();
        if (items == null) {
            return Collections.emptyList();
        }
        ArrayList<TrackerItemDto> result = new ArrayList<TrackerItemDto>();
        for (NamedDto item : items) {
            if (item instanceof TrackerItemDto) {
                result.add((TrackerItemDto) item);
            }
        }
        return result;
    }

    public void setRequirements(List<TrackerItemDto> requirements) {
        issue.setSubjects(requirements);
    }

    protected void convertStepToTableField(int rowIdx, Step step) {
        convertStepToTableField(rowIdx, step, true);
    }

    /**
     * With saveId set, the id goes to the Id column when one exists; otherwise it is embedded into
     * the action text through TestStepReferencingInfo.saveToWiki, so reading it back depends on
     * that format.
     */
    protected void convertStepToTableField(int rowIdx, Step step, boolean saveId) {
        try {
            String action = step.getAction();
            if (saveId) {
                if (stepIdColumn != null) {
                    stepIdColumn.setRawValue(rowIdx, step.getId());
                } else {
                    // use old way of storing ID:
                    action = new TestStepReferencingInfo(step).saveToWiki(action);
                }
            }

            actionColumn.setRawValue(rowIdx, action);
            expectedResultColumn.setRawValue(rowIdx, step.getExpectedResult());
            criticalColumn.setRawValue(rowIdx, Boolean.toString(step.isCritical()));
        } catch (NullPointerException ex) {
            throw new CodebeamerRuntimeException("Failed to save Test Step because one of the fields are not found, probably the tracker is misconfigured?", ex);
        }
    }

    @ParameterizedProperty
    public String getPreAction() {
        return issue.getCustomField(PRE_ACTION_FIELD_INDEX);
    }

    public void setPreAction(String value) {
        issue.setCustomField(PRE_ACTION_FIELD_INDEX, value);
    }

    @ParameterizedProperty
    public String getPostAction() {
        return issue.getCustomField(POST_ACTION_FIELD_INDEX);
    }

    public void setPostAction(String value) {
        issue.setCustomField(POST_ACTION_FIELD_INDEX, value);
    }

    @ParameterizedProperty
    public String getDescription() {
        return issue.getDescription();
    }

    public void setDescription(String description) {
        issue.setDescription(description);
    }

    @ParameterizedProperty
    public String getName() {
        return issue.getName();
    }

    public void setName(String name) {
        issue.setName(name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // TestCase over the same issue; hashCode mixes in the class for the same reason.
        if (obj.getClass() != getClass()) {
            return false;
        }
        return getIssue().equals(((TestCase) obj).getIssue());
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() + getIssue().hashCode();
    }

    /**
     * Collects accessors for this case's annotated properties and then for every step's. Each step
     * accessor is wrapped so that a setValue marks the steps as changed; the next onComplete on
     * any wrapper then writes the whole step list back through setTestSteps once and clears the
     * mark.
     */
    public List<ParameterizedPropertyAccessor> getParameterizedProperties() {
        List<ParameterizedPropertyAccessor> parameterized = new ArrayList<ParameterizedPropertyAccessor>();
        parameterized.addAll(ParametersScanner.findParameterizedProperties(this));

        // steps parameters handled too
        final List<Step> steps = getTestSteps();
        // A one-element array gives the anonymous wrappers a shared, changeable flag; every
        // wrapper built in this call shares it, so several changed steps cause only one
        // write-back.
        final Boolean[] stepsChanged = new Boolean[] { Boolean.FALSE };
        for (Step step : steps) {
            List<ParameterizedPropertyAccessor> stepParametrizedProps = ParametersScanner.findParameterizedProperties(step);
            for (final ParameterizedPropertyAccessor stepAccessor : stepParametrizedProps) {
                ParameterizedPropertyAccessor detectChangesDecorator = new ParameterizedPropertyAccessor() {
                    public String getValue() {
                        return stepAccessor.getValue();
                    }

                    public void setValue(String value) {
                        stepsChanged[0] = Boolean.TRUE;
                        stepAccessor.setValue(value);
                    }

                    public void onComplete() {
                        if (stepsChanged[0]) {
                            stepsChanged[0] = Boolean.FALSE;
                            if (logger.isDebugEnabled()) {
                                logger.debug("Writing back changed TestSteps to original issue <" + TestCase.this + ">");
                            }
                            // Writes back the same list instance returned by getTestSteps, which
                            // is the cached list, then setTestSteps clears the cache so later
                            // reads come from the table.
                            TestCase.this.setTestSteps(steps);
                        }
                        // The wrapped accessor's own completion runs whether or not anything
                        // changed.
                        stepAccessor.onComplete();
                    }
                };
                parameterized.add(detectChangesDecorator);
            }
        }
        return parameterized;
    }

    /**
     * Builds the accessor list, which loads the steps, and asks the scanner for the variable names
     * used across all of them.
     */
    public ParametersScanner.ReferencedVariables getUsedParameterNames() {
        ParametersScanner scanner = new ParametersScanner();
        List<ParameterizedPropertyAccessor> parameterizedProps = getParameterizedProperties();
        return scanner.getReferencedVariables(parameterizedProps);
    }

    /**
     * Scans all parameterized properties with the given resolver and true as the third argument,
     * so values are written through the accessors and changed steps are stored back. Reference
     * resolution is then switched off, so a later reload of the steps, for example after the cache
     * is cleared, keeps the rows as written instead of resolving references again.
     */
    private void replaceParameters(PropertyPlaceholderHelper.PlaceholderResolver resolver) {
        ParametersScanner scanner = new ParametersScanner();
        List<ParameterizedPropertyAccessor> parameterizedProps = getParameterizedProperties();
        scanner.scanVariables(parameterizedProps, resolver, true);
        setResolveReferenceSteps(false);
    }

    public void replaceParameters(Map<String, ?> parametersMap) {
        // A null or empty map only resets currentParameters; no property is scanned or changed and
        // reference resolution stays as it was.
        if (parametersMap != null && !parametersMap.isEmpty()) {
            currentParameters = parametersMap;
            PropertyPlaceholderHelper.PlaceholderResolver resolver = new ParametersScanner.ReplacePlaceholdersFromMap(parametersMap);
            replaceParameters(resolver);
        } else {
            // no parameter replacing:
            currentParameters = Collections.emptyMap();
            return;
        }
    }

    public Map<String, ?> getCurrentParameters() {
        return currentParameters;
    }

    /**
     * True when at least one parameter name is used anywhere in the case or its steps; this loads
     * the steps.
     */
    public boolean hasParameters() {
        return !CollectionUtils.isEmpty(getUsedParameterNames());
    }

    /**
     * Result is the sorted set of used names minus the supplied keys, plus every supplied key
     * whose value is empty. For example, used {a, b, c} with current {a="1", b=""} gives {c} after
     * removal and {b, c} after adding empty keys. Empty keys are added even if the case does not
     * use them.
     */
    public Set<String> getMissingParameterNames() {
        TreeSet<String> missingNames = new TreeSet<String>(getUsedParameterNames());
        if (!CollectionUtils.isEmpty(currentParameters)) {
            missingNames.removeAll(currentParameters.keySet());
            Set<String> emptyKeys = TestParameters.findEmptyValues(currentParameters);
            if (!emptyKeys.isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Following parmeters are just empty, will ask for their values:" + emptyKeys + ", params:" + currentParameters);
                }
                missingNames.addAll(emptyKeys);
            }
        }
        return missingNames;
    }

    public String getCurrentParametersAsWiki() {
        return TestParameters.renderOneParameterRowAsWiki(getCurrentParameters());
    }

    public String getParametersHash() {
        return TestParameters.getParametersHash(getCurrentParameters());
    }

    @Override
    public String toString() {
        return "TestCase[issue=" + issue + "]";
    }

    /**
     * Null input or a null id gives null; otherwise the first step whose id equals testStepId is
     * returned, or null when none matches.
     */
    public static TestStep findTestStepById(Collection<TestStep> testSteps, String testStepId) {
        if (testSteps == null || testStepId == null) {
            return null;
        }

        for (TestStep step : testSteps) {
            if (testStepId.equals(step.getId())) {
                return step;
            }
        }

        return null;
    }

    public void saveTestStepReferencesToAssociations(List<TestStep> steps, List<Step> previousSteps) {
        TestStepReferenceResolver resolver = new TestStepReferenceResolver(user, applicationContext);
        resolver.saveTestStepReferencesToAssociations(issue, steps, previousSteps);
    }

    /**
     * Checks each loaded step and collects one message per blank value whose column field is
     * marked required; required counts only when it is Boolean.TRUE. Rows are numbered from 1 in
     * the field prefix, e.g. the second step gives "Test Steps[2].Action". All messages are joined
     * with "<br/>" into one IllegalArgumentException.
     */
    public void validateTestSteps(HttpServletRequest request, boolean showTestCaseLink) {
        List<String> errors = new ArrayList<String>();
        loadTable();
        if (errors.isEmpty() && getTestSteps() != null) {
            int i = 0;
            for (Step currentStep : getTestSteps()) {
                String fieldNamePrefix = TEST_STEPS_TABLE_LABEL + "[" + (i + 1) + "].";
                // The Id check is skipped when the table has no Id column.
                if (stepIdColumn != null && StringUtils.isBlank(currentStep.getId())) {
                    if (Boolean.TRUE.equals(stepIdColumn.getColumnField().getRequired())) {
                        errors.add(generateFieldValueError(request, stepIdColumn, fieldNamePrefix, showTestCaseLink));
                    }
                }
                if (StringUtils.isBlank(currentStep.getAction())) {
                    if (Boolean.TRUE.equals(actionColumn.getColumnField().getRequired())) {
                        errors.add(generateFieldValueError(request, actionColumn, fieldNamePrefix, showTestCaseLink));
                    }
                }
                if (StringUtils.isBlank(currentStep.getExpectedResult())) {
                    if (Boolean.TRUE.equals(expectedResultColumn.getColumnField().getRequired())) {
                        errors.add(generateFieldValueError(request, expectedResultColumn, fieldNamePrefix, showTestCaseLink));
                    }
                }
                i++;
            }
        }
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(StringUtils.join(errors, "<br/>"));
        }
    }

    /**
     * Only runs when the steps table was found; each absent standard column is collected by label
     * for repair or for error messages.
     */
    public void validateTestStepTable(HttpServletRequest request) {
        List<String> errors = new ArrayList<String>();
        loadTable();
        if (testStepsTable != null) {
            List<String> missingColumns = new ArrayList<String>();
            if (actionColumn == null) {
                missingColumns.add(ACTION_LABEL);
            }
            if (stepIdColumn == null) {
                missingColumns.add(STEP_ID_LABEL);
            }
            if (criticalColumn == null) {
                missingColumns.add(CRITICAL_LABEL);
            }
            if (expectedResultColumn == null) {
                missingColumns.add(EXPECTED_RESULT_LABEL);
            }
            if (!missingColumns.isEmpty()) {
                //try to update tracker layout if fields are missing
                try {
                    // When columns were added, a single message asks the user to retry, since this
                    // instance's columns were reset and must be reread.
                    boolean isUpdatedTracker = createMissingTestStepColumns(missingColumns);
                    if (isUpdatedTracker) {
                        errors.add(TrackerItemManager.getInstance().getText(request, "testcase.missing.required.column.fix", "The configuration of the tracker was changed because some required fields from the Test Step table were missing. Try again."));
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    for (String missingColumn : missingColumns) {
                        errors.add(generateMissingFieldError(request, missingColumn));
                    }
                }
            }
        }

        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(StringUtils.join(errors, "<br/>"));
        }
    }

    /**
     * Static, so every instance in the JVM shares it and layout repairs run one at a time.
     */
    private static final Object createMissingTestStepColumnsMutex = new Object();

    @Autowired
    private AssociationDao associationDao;

    /**
     * Adds the missing standard columns to the tracker's basic layout and returns true only when
     * the layout was saved. Work is done under the shared mutex; the tracker is reread as the
     * first activated project admin, and the layout update is performed on that admin's behalf
     * with the user named "system".
     */
    private boolean createMissingTestStepColumns(List<String> missingColumns) throws AccessRightsException {
        boolean isUpdatedTracker = false;
        if (missingColumns != null && !missingColumns.isEmpty()) {
            TrackerDto issueTracker = getIssue().getTracker();
            if (issueTracker != null) {
                // synchronized block for modifying layout by different threads
                synchronized(createMissingTestStepColumnsMutex) {
                    UserDto projectAdmin = getProjectAdmin(issueTracker.getProject().getId());
                    issueTracker = TrackerManager.getInstance().findById(projectAdmin, issueTracker.getId());
                    if (issueTracker == null) {
                        throw new RuntimeException("Missing tracker.");
                    }
                    if (projectAdmin == null) {
                        throw new RuntimeException("There isn't available project admin in project: " + issueTracker.getProject().getId());
                    }

                    TrackerLayoutDto layout = TrackerManager.getInstance().getBasicLayout(issueTracker.getId());
                    List<TrackerLayoutLabelDto> newFields = new ArrayList<TrackerLayoutLabelDto>();
                    TableFields fieldTables = new TableFields(user, layout, applicationContext);
                    Table existingTestStepsTable = fieldTables.getTable(getTableFinderPredicate());
                    // The existing table is checked again against the freshly read layout, so
                    // columns added meanwhile by another thread are not added twice; the input
                    // type arguments are passed on unchanged to the new fields.
                    checkAndAddMissingFields(newFields, existingTestStepsTable, ACTION_LABEL, 10, layout);
                    checkAndAddMissingFields(newFields, existingTestStepsTable, EXPECTED_RESULT_LABEL, 10, layout);
                    checkAndAddMissingFields(newFields, existingTestStepsTable, CRITICAL_LABEL, 4, layout);
                    checkAndAddMissingFields(newFields, existingTestStepsTable, STEP_ID_LABEL, 10, layout);
                    if (!newFields.isEmpty()) {
                        // Only a modifiable layout can have fields appended, so a read-only one is
                        // cloned first.
                        if (layout instanceof ReadOnlyDto) {
                            layout = layout.clone();
                        }
                        layout.getFields().addAll(newFields);
                        UserDto codebeamerSystemUser = UserManager.getInstance().findByName(null, "system");
                        TrackerManager.getInstance().updateTrackerLayout(projectAdmin, layout, true, codebeamerSystemUser);
                        isUpdatedTracker = true;
                        // we have to re-read fields from database
                        actionColumn = null;
                        stepsCached = null;
                    }
                }
            }
        }
        return isUpdatedTracker;
    }

    /**
     * Does nothing when the label already exists in the table, which the code detects by
     * getTableColumnByName not throwing. New columns are created hidden, with access control 0,
     * and are only queued here; the caller saves them together.
     */
    private void checkAndAddMissingFields(List<TrackerLayoutLabelDto> newFields, Table existingTestStepsTable, String label, int inputType, TrackerLayoutDto layout) {
        try {
            existingTestStepsTable.getTableColumnByName(label);
        } catch (IllegalStateException th) {
            logger.warn("Can not find field <" + label + ">");
            TrackerLayoutLabelDto newField = null;
            int i = 0;
            int newFiledId;
            int skip = newFields.size();
            // Finds a free column id in the steps table by probing indexes 0, 1, 2... until the
            // layout has no field with that id, passing over as many free ids as fields already
            // queued. For example, if ids for indexes 0 to 3 exist, the first new field gets index 4.
            do {
                newFiledId = TrackerLayoutLabelDto.getTableColumnId(existingTestStepsTable.getTableIndex(), i);
                newField = layout.getField(newFiledId);
                i++;
            } while (newField != null || skip-- > 0);

            // The layout is not changed until all new fields are added together, so each further
            // missing column takes the next free id after those already queued. This keeps ids
            // unique within one update.
            newField = new TrackerLayoutLabelDto(newFiledId, label);
            newField.setInputType(inputType);
            newField.setHidden(Boolean.TRUE);
            newField.setAccessCtrl(0);
            newFields.add(newField);
        }
    }

    /**
     * Returns the first activated admin in the order given by UserManager, or null when the
     * project has none.
     */
    private UserDto getProjectAdmin(Integer projectId) {
        UserDto ret = null;
        List<UserDto> projectAdmins = UserManager.getInstance().findProjectAdminsByProjectId(projectId);
        for (UserDto projectAdmin : projectAdmins) {
            if (projectAdmin.isActivated()) {
                ret = projectAdmin;
                break;
            }
        }
        return ret;
    }

    /**
     * Builds the localized "mandatory value missing" message for one row and column. The link to
     * the case is added only when asked for and the issue has an id; the name is HTML-escaped
     * because the message is HTML.
     */
    private String generateFieldValueError(HttpServletRequest request, Column column, String fieldNamePrefix, boolean showTestCaseLink) {
        String msg = TrackerItemManager.getInstance().getText(request, "testcase.mandatory.field.missing", "Mandatory \"{0}\" value is missing", fieldNamePrefix + column.getColumnField().getLabel());

        if (showTestCaseLink && getIssue().getId() != null) {
            String testCaseLink = String.format(" <a href=\"%s\">%s</a>", request.getContextPath() + getIssue().getDetailsUrlLink(), StringEscapeUtils.escapeHtml4(getName()));
            msg += " " + TrackerItemManager.getInstance().getText(request, "testcase.mandatory.field.missing.in", null) + testCaseLink;
        }

        return msg;
    }

    private String generateMissingFieldError(HttpServletRequest request, String label) {
        return TrackerItemManager.getInstance().getText(request, "testcase.missing.required.column"
                , "Missing required column \"{0}\" from \"{1}\". Please modify the configuration of <a href=\"{2}\">Test Case tracker</a>"
                , label, TEST_STEPS_TABLE_LABEL, getTestCaseConfigUrl(request.getContextPath()));
    }

    /**
     * Points at the tracker configuration page of this case's tracker, relative to the web context
     * path.
     */
    private String getTestCaseConfigUrl(String contextPath) {
        return contextPath + "/proj/tracker/configuration.spr?tracker_id=" + getIssue().getTracker().getId();
    }

    public List<TrackerItemDto> getReportedBugs() {
        return getReportedBugs(null);
    }

    /**
     * Collects distinct bugs reported in this case's test runs, using a default criteria builder
     * when none is given. The run list is copied before sorting so the list held in the returned
     * map is not reordered, and runs are visited in reverse natural order, which sets the order of
     * bugs in the result.
     */
    public List<TrackerItemDto> getReportedBugs(TestRunCriteriaBuilder testRunCriteriaBuilder) {
        List<TrackerItemDto> reportedBugs = new ArrayList<>();
        if(testRunCriteriaBuilder == null) {
            testRunCriteriaBuilder = new TestRunCriteriaBuilder();
        }

        Integer id = issue.getId();
        Map<Integer, List<TrackerItemDto>> testRuns = testRunManager.findTestRuns(
                user, Collections.singleton(id), testRunCriteriaBuilder);
        if(testRuns != null) {
            List<TrackerItemDto> runs = testRuns.get(id);
            if(!CollectionUtils.isEmpty(runs)) {
                runs = new ArrayList<>(runs);
                Collections.sort(runs, Collections.reverseOrder());
                for(TrackerItemDto run : runs) {
                    TestRun tr = new TestRun(run, this.user, this.applicationContext);
                    List<TrackerItemDto> bugs = tr.getReportedBugs();
                    if(bugs != null) {
                        for(TrackerItemDto bug : bugs) {
                            // Reference wrappers are unwrapped to the original item so the same
                            // bug reached directly and through a wrapper counts once under equals.
                            if(bug instanceof TrackerItemReferenceWrapperDto) {
                                bug = ((TrackerItemReferenceWrapperDto)bug).getOriginalTrackerItem();
                            }
                            if(!reportedBugs.contains(bug)) {
                                reportedBugs.add(bug);
                            }
                        }
                    }
                }
            }
        }

        return reportedBugs;
    }

    /**
     * Orders by id descending; a TreeSet built with it treats two items with the same id as one
     * entry.
     */
    public static final Comparator<TrackerItemDto> REPORTED_BUGS_COMPARATOR = new Comparator<TrackerItemDto>() {
        @Override
        public int compare(TrackerItemDto o1, TrackerItemDto o2) {
            return -ComparisonChain.start().compare(o1.getId(), o2.getId()).result();
        }
    };

    /**
     * Referenced bugs are added before associated ones; because the set dedupes by id, the
     * referenced instance is kept when both exist.
     */
    public Collection<? extends TrackerItemDto> getAllRelatedBugs(Date from) {
        Set<TrackerItemDto> result = new TreeSet<TrackerItemDto>(REPORTED_BUGS_COMPARATOR);
        result.addAll(findReferencedBugs(from));
        result.addAll(findAssociatedBugs(from));
        return result;
    }

    private Set<TrackerItemDto> findAssociatedBugs(Date from) {
        Set<TrackerItemDto> associatedBugs = new HashSet<TrackerItemDto>();
        // Both ends of each association touching this issue are collected, which includes this
        // issue itself; the filter then drops every item that is not a bug.
        List<AssociationDto<?, ?>> associations = associationDao.findByItems(user, Arrays.asList(new TrackerItemDto[] { getIssue() }), EntityCache.TRACKER_ITEM_TYPE.intValue(), null, null, null, true);
        for (AssociationDto assoc : associations) {
            ReferableDto a = assoc.getFrom().getDto();
            if (a instanceof TrackerItemDto) {
                associatedBugs.add((TrackerItemDto) a);
            }
            a = assoc.getTo().getDto();
            if (a instanceof TrackerItemDto) {
                associatedBugs.add((TrackerItemDto) a);
            }
        }
        filterRelatedBugs(associatedBugs, from);
        return associatedBugs;
    }

    /**
     * An item survives only when it is non-null, is a bug, from is non-null, and its submission
     * date is strictly after from; every other item is removed.
     */
    private void filterRelatedBugs(Set<TrackerItemDto> items, final Date from) {
        Iterables.removeIf(items, new Predicate<TrackerItemDto>() {
            public boolean apply(TrackerItemDto item) {
                if (item == null) {
                    return true;
                }
                if (!item.isA(TrackerTypeDto.BUG)) {
                    return true;
                }
                if (from != null) {
                    Date created = item.getSubmittedAt();
                    if (created != null && created.after(from)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    private Set<TrackerItemDto> findReferencedBugs(Date from) {
        Set<TrackerItemDto> result = new HashSet<TrackerItemDto>();

        IssueReferencesBuilder refBuilder = new IssueReferencesBuilder(user, null, null, applicationContext);

        // Incoming references are revisions; those without a resolved item are skipped.
        for (TrackerItemRevisionDto rev : refBuilder.getIncomingReferences(getIssue())) {
            if (rev.getDto() != null) {
                result.add(rev.getDto());
            }
        }

        // Outgoing references come grouped under string keys; all groups are flattened and only
        // tracker items are kept before filtering.
        Map<String, List<VersionReferenceDto>> out = refBuilder.getOutgoingReferences(getIssue());
        for (List<VersionReferenceDto> outRefs : out.values()) {
            for (VersionReferenceDto outRef : outRefs) {
                if (outRef.getDto() instanceof TrackerItemDto) {
                    result.add((TrackerItemDto) outRef.getDto());
                }
            }
        }

        filterRelatedBugs(result, from);
        return result;
    }

}
