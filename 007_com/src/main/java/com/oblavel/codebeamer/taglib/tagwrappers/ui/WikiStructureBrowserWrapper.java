/*
 * Data bean for a wiki structure tree browser: public fields give the top node, project id, tree
 * type, selection options and extra request parameters, and getJSPWrapper returns the paired JSP
 * path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class WikiStructureBrowserWrapper extends TagFileWrapperBean implements TagFileWrapper {

    public String topNodeId;

    public String topNodeLink;

    public String topNodeLabel;

    public String projectId;

    public Boolean showRoot;

    public String treeType;

    public Boolean multiSelection;

    /**
     * Extra request parameters are held as one String, not as a map.
     */
    public String ajaxRequestParams;

    public String inputName;

    public Boolean showSelectors;

    @Override
    public String getJSPWrapper() {
        return "/gen/tagwrappers/ui/wikiStructureBrowser_wrapper.jsp";
    }
}
