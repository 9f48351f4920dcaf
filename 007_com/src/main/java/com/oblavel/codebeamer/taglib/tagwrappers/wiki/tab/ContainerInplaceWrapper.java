/*
 * Data bean for an in-place tab container: public fields name the container, the entity or its
 * reference, mode and resizing, which tabs to show, a validation hook, and project, entity type
 * and entity ids, and getJSPWrapper returns the paired JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.wiki.tab;

import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class ContainerInplaceWrapper extends TagFileWrapperBean implements TagFileWrapper {

    public String id;

    public ReferableDto entity;

    public String entityRef;

    public String mode;

    public String resizingMode;

    public String formControl;

    public String focus;

    /**
     * The tab visibility flags are Strings, while manualResize below is a Boolean.
     */
    public String showWysiwyg;

    public String showMarkup;

    public String showPreview;

    public String onValidate;

    public String cbProjectID;

    public String cbEntityTypeID;

    public String cbEntityID;

    public String useAutoResize;

    public Boolean manualResize;

    public String wysiwygoptions;

    public String useTextAreaAutoResize;

    public String afterTabsFragment;

    @Override
    public String getJSPWrapper() {
        return "/gen/tagwrappers/wiki/tab/containerInplace_wrapper.jsp";
    }
}
