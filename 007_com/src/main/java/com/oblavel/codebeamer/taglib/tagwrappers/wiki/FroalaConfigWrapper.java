/*
 * Bean with no attributes of its own; getJSPWrapper returns the fixed path of the wiki config
 * wrapper JSP.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.wiki;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class FroalaConfigWrapper extends TagFileWrapperBean implements TagFileWrapper {

    @Override
    public String getJSPWrapper() {
        return "/gen/tagwrappers/wiki/froalaConfig_wrapper.jsp";
    }
}
