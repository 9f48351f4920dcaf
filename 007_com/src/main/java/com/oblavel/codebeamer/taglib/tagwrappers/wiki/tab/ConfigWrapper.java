/*
 * Bean with no attributes of its own; getJSPWrapper returns the fixed path of the config wrapper
 * JSP in the wiki tab folder.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.wiki.tab;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class ConfigWrapper extends TagFileWrapperBean implements TagFileWrapper {

    @Override
    public String getJSPWrapper() {
        return "/gen/tagwrappers/wiki/tab/config_wrapper.jsp";
    }
}
