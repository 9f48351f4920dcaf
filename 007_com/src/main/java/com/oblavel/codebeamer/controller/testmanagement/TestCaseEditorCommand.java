/*
 * Form command for the test case editor, carrying the test steps as parallel arrays of critical
 * flags, actions, expected results and step ids alongside the generic editor fields. Because the
 * steps travel in these arrays, the steps table is removed from the generic layout list. The
 * binder setup adds editors so that action and expected-result values are never split on commas.
 */
package com.oblavel.codebeamer.controller.testmanagement;

import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.List;

import org.springframework.beans.propertyeditors.StringArrayPropertyEditor;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.support.WebBindingInitializer;
import org.springframework.web.context.request.WebRequest;

@SuppressWarnings("serial")
public class TestCaseEditorCommand extends AbstractTestEditorWithParametersEditorCommand implements WebBindingInitializer {

    /** (Field,TestStep[].originalOrder) matrix values*/
    private Boolean[] critical;
    /**
     * Indexed in step order together with critical and expectedResults; each element is one step's
     * action text.
     */
    private String[] actions;
    private String[] expectedResults;
    private String[] stepIds;
    private String[] referredTestSteps;
    private String[] originalTestSteps;
    /**
     * Defaults to false, so mistyped parameters are not ignored unless the request sets this flag.
     */
    private boolean ignoreMistypedParameters = false;

    
    /**
     * The no-argument constructor lets the data binder instantiate the command.
     */
    public TestCaseEditorCommand() {

    }

    /**
     * Sets only the three step arrays; step ids and the referred and original step arrays stay
     * null.
     */
    public TestCaseEditorCommand(String[] actions, String[] expectedResults, Boolean[] critical) {
        super();
        this.actions = actions;
        this.expectedResults = expectedResults;
        this.critical = critical;
    }

    /** Returns true if the test steps table is editable. */
    public boolean isTestStepsTableEditable() {
        // Checks editability of the table that TEST_STEPS_TABLE_FINDER locates.
        return isTableFieldEditable(TestCase.TEST_STEPS_TABLE_FINDER);
    }

    @Override
    public List<TrackerLayoutLabelDto> getLayoutList() {
        // The steps table is dropped from the generic field layout because its content is carried
        // by the arrays in this command.
        return removeFields(super.getLayoutList(), TestCase.TEST_STEPS_TABLE_FINDER);
    }

    public Boolean[] getCritical() {
        return critical;
    }

    /**
     * Returns this so the step setters can be chained.
     */
    public TestCaseEditorCommand setCritical(Boolean[] critical) {
        this.critical = critical;
        return this;
    }

    public String[] getActions() {
        return actions;
    }

    public TestCaseEditorCommand setActions(String[] actions) {
        this.actions = actions;
        return this;
    }

    public String[] getExpectedResults() {
        return expectedResults;
    }

    public TestCaseEditorCommand setExpectedResults(String[] expectedResults) {
        this.expectedResults = expectedResults;
        return this;
    }

    public String[] getReferredTestSteps() {
        return referredTestSteps;
    }

    public void setReferredTestSteps(String[] referredTestSteps) {
        this.referredTestSteps = referredTestSteps;
    }

    public String[] getOriginalTestSteps() {
        return originalTestSteps;
    }

    public void setOriginalTestSteps(String[] originalTestSteps) {
        this.originalTestSteps = originalTestSteps;
    }

    public String[] getStepIds() {
        return stepIds;
    }

    public void setStepIds(String[] stepIds) {
        this.stepIds = stepIds;
    }

    public boolean isIgnoreMistypedParameters() {
        return ignoreMistypedParameters;
    }

    public void setIgnoreMistypedParameters(boolean ignoreMistypedParameters) {
        this.ignoreMistypedParameters = ignoreMistypedParameters;
    }
    
    
    @Override
    public void initBinder(WebDataBinder binder, WebRequest request) {
        // The superclass editors are registered first, and then the field-specific editors are
        // added for the two named properties.
        super.initBinder(binder, request);

        // StringArrayPropertyEditor with a null separator keeps a submitted string whole instead
        // of splitting it on commas, so an action containing commas stays one step.
        binder.registerCustomEditor(String[].class, "actions", new StringArrayPropertyEditor(null));
        binder.registerCustomEditor(String[].class, "expectedResults", new StringArrayPropertyEditor(null));
    }
}
