/*
 * Wraps a test case's "Test Parameters" field, looked up by name once per instance, and reads,
 * writes and checks access to its value. A missing field is tolerated: reads return null, and
 * writes are logged and skipped.
 */
package com.oblavel.codebeamer.manager.testmanagement.parameters.storage;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.manager.trackeritems.IssueFields;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.text.ParseException;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * Access to test case fields which configure the parameter storage
 *
 */
public class ParametersConfigurationAccessor extends IssueFields {

    private static final Logger logger = Logger.getLogger(ParametersConfigurationAccessor.class);

    /** Name of the Test Case field which specifies where the Test Parameters configuration is stored */
    public static final String TESTCASE_PARAMETER_CONFIGURATION_FIELD_NAME = "Test Parameters";

    /**
     * Looked up in an instance initializer, which runs after the superclass constructor, so the
     * inherited getField can use the user and issue already set; the static predicate it uses is
     * initialized when the class loads, before any instance exists.
     */
    private TrackerLayoutLabelDto parameterConfigurationField;
    {
        parameterConfigurationField = getField(TestParametersFieldPredicate);
    }

    public static final Predicate<TrackerLayoutLabelDto> TestParametersFieldPredicate = IssueFields.filterFieldByName(TESTCASE_PARAMETER_CONFIGURATION_FIELD_NAME);

    public ParametersConfigurationAccessor(UserDto user, TrackerItemDto issue, ApplicationContext ctx) {
        super(user, issue, ctx);
    }

    public boolean isAvailable() {
        return parameterConfigurationField != null;
    }

    /**
     * False when the field is absent; otherwise the answer comes from the inherited access check
     * on the field.
     */
    public boolean isEditable() {
        if (!isAvailable()) {
            return false;
        }

        boolean hasWriteAccess = hasAccess(parameterConfigurationField, 2);
        return hasWriteAccess;
    }

    public String getParameterConfiguration() {
        if (parameterConfigurationField == null) {
            logger.info("Test Parameter configuration field <" + TESTCASE_PARAMETER_CONFIGURATION_FIELD_NAME + "> is not available on TestCase:<" + issue + ">");
            return null;
        }
        Object value = parameterConfigurationField.getValue(issue);

        // Non-string values become text through String.valueOf, while a null value stays null
        // instead of becoming "null".
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Writes go through the field's setValue on the issue, which is where the ParseException comes
     * from; nothing here saves the issue.
     */
    public void setParameterConfiguration(String config) throws ParseException {
        if (parameterConfigurationField == null) {
            logger.warn("Can not store Test Paramters configuration to <" + issue + "> because the " + TESTCASE_PARAMETER_CONFIGURATION_FIELD_NAME +" field is not available/accesible!");
            return;
        }

        parameterConfigurationField.setValue(issue, config);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[parameterConfigurationField=" + parameterConfigurationField + " for issue:" + getIssue() + "]";
    }

}
