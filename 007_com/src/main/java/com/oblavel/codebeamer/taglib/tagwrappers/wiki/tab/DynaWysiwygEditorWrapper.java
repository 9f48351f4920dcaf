/*
 * Data bean with an editor mode and String project, entity type and entity ids, the same four
 * names used in the tab container beans; getJSPWrapper returns the paired JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.wiki.tab;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class DynaWysiwygEditorWrapper extends TagFileWrapperBean implements TagFileWrapper {

    public String mode;

    public String cbProjectID;

    public String cbEntityTypeID;

    public String cbEntityID;

    @Override
    public String getJSPWrapper() {
        return "/gen/tagwrappers/wiki/tab/dynaWysiwygEditor_wrapper.jsp";
    }
}
