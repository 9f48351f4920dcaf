/*
 * Bean with no attributes of its own; getJSPWrapper returns the fixed JSP path for the inline
 * editor.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.wiki;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class EditorInlineWrapper extends TagFileWrapperBean implements TagFileWrapper {

    @Override
    public String getJSPWrapper() {
        return "/gen/tagwrappers/wiki/editorInline_wrapper.jsp";
    }
}
