/*
 * Maps the mass-update sentinel value to its don't-modify label in the inherited label map, so
 * resolving that value yields the label.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.servlet.bugs.dynchoices.LabelMapSpecialValueResolver;

public class MassUpdateTaskSpecialValues extends LabelMapSpecialValueResolver {
    public MassUpdateTaskSpecialValues() {
        labelMap.put(MassUpdateTaskForm.DONT_MODIFIY_VALUE, MassUpdateTaskForm.DONT_MODIFIY);
    }
}
