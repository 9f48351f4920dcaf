/*
 * Adds one extra entry, labelled "Any" under an empty key, to the inherited user-selector special
 * values.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorSpecialValues;

public class AddUpdateTrackerReportFormSpecialValues extends UserSelectorSpecialValues {
    public AddUpdateTrackerReportFormSpecialValues() {
        put("", "Any");
    }
}
