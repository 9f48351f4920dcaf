/*
 * Spring bean, qualified as testCaseStatusValueProvider, that binds the fixed TestCaseStatus
 * choices to a widget attribute, inheriting other handling from the fixed-choice provider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider.testing;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.TestCaseStatus;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.AbstractFixedChoiceAttributeValueProvider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("testCaseStatusValueProvider")
public class TestCaseStatusValueProvider extends AbstractFixedChoiceAttributeValueProvider<TestCaseStatus> {

    /**
     * The stored key is statusFilter, not the testCaseStatus label string below, so saved
     * attributes must use statusFilter.
     */
    public static final String TEST_CASE_STATUS_KEY = "statusFilter";

    public static final String TEST_CASE_STATUS_LABEL = "testCaseStatus";

    @Override
    public String getWidgetAttributeKey() {
        return TEST_CASE_STATUS_KEY;
    }
}
