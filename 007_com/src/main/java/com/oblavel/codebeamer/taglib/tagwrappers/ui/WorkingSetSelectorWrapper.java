/*
 * Bean with no attributes of its own; getJSPWrapper returns the fixed JSP path for the working set
 * selector.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class WorkingSetSelectorWrapper extends TagFileWrapperBean implements TagFileWrapper {

    @Override
    public String getJSPWrapper() {
        return "/gen/tagwrappers/ui/workingSetSelector_wrapper.jsp";
    }
}
