/*
 * Adds one special selector entry, under the empty key, labelled by the message key for visibility
 * to everybody.
 */
package com.oblavel.codebeamer.servlet.bugs.controller;

import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorSpecialValues;

public class AttachmentVisibilitySpecialValues extends UserSelectorSpecialValues {

    public AttachmentVisibilitySpecialValues() {
        put("", "comment.visibility.everybody.label");
    }

}
