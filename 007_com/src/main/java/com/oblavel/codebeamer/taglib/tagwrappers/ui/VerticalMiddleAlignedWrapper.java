/*
 * Bean with no attributes of its own; its getJSPWrapper returns the fixed JSP path for vertical
 * middle alignment.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class VerticalMiddleAlignedWrapper extends TagFileWrapperBean implements TagFileWrapper {

    @Override
    public String getJSPWrapper() {
        return "/gen/tagwrappers/ui/verticalMiddleAligned_wrapper.jsp";
    }
}
