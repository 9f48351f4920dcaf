/*
 * Adds two labelled special values for mass-edit pickers: the current user under "1-" plus its id,
 * and the don't-modify sentinel mapped to its message key.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.servlet.bugs.dynchoices.LabelMapSpecialValueResolver;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorController;

public class MassUpdateTaskSpecialValues extends LabelMapSpecialValueResolver {
	public MassUpdateTaskSpecialValues() {
		labelMap.put("1-" + UserSelectorController.CURRENT_USER.getId(), UserSelectorController.CURRENT_USER.getName());
		labelMap.put(MassUpdateTaskForm.DONT_MODIFIY_VALUE, MassUpdateTaskForm.DONT_MODIFIY_KEY);
	}
}
