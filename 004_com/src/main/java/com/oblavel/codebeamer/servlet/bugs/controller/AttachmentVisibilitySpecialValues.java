package com.oblavel.codebeamer.servlet.bugs.controller;

import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorSpecialValues;

/**
 * Special values for the attachment visibility selector, where the empty value means everybody.
 */
public class AttachmentVisibilitySpecialValues extends UserSelectorSpecialValues {

    public AttachmentVisibilitySpecialValues() {
        // The empty key is the encoded visibility for no restriction, which is shown as
        // "everybody".
        labelMap.put("", "comment.visibility.everybody.label");
    }
}
