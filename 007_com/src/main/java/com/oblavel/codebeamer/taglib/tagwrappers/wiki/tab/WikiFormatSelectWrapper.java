/*
 * Data bean for a wiki format select control: ids of the control and its tab container, name and
 * value, a Spring or Struts binding and a disabled switch, with getJSPWrapper returning the paired
 * JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.wiki.tab;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class WikiFormatSelectWrapper extends TagFileWrapperBean implements TagFileWrapper {

    public String id;

    public String formControl;

    public String tabContainerId;

    public String name;

    public String value;

    public String springPath;

    public String strutsProperty;

    public Boolean disabled;

    @Override
    public String getJSPWrapper() {
        return "/gen/tagwrappers/wiki/tab/wikiFormatSelect_wrapper.jsp";
    }
}
