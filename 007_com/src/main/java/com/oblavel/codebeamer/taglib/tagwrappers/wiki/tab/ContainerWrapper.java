/*
 * Data bean for the tab container: it shares most fields with ContainerInplaceWrapper but lacks
 * useTextAreaAutoResize, and it adds a JS tab listener, editor height, fill-parent sizing, format
 * selector binding and save/cancel and attachment switches; getJSPWrapper returns the paired JSP
 * path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.wiki.tab;

import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class ContainerWrapper extends TagFileWrapperBean implements TagFileWrapper {

    public String id;

    public ReferableDto entity;

    public String entityRef;

    public String jsTabListener;

    public String mode;

    public String resizingMode;

    public String formControl;

    public String focus;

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

    public String height;

    /**
     * resizeEditorToFillParent is a String here but a Boolean in EditorWrapper.
     */
    public String resizeEditorToFillParent;

    public String resizeEditorToFillParentMinHeight;

    public String afterTabsFragment;

    public String formatSelectorSpringPath;

    public String formatSelectorStrutsProperty;

    public Boolean formatSelectorDisabled;

    public Boolean insertNonImageAttachments;

    public Boolean showSaveCancel;

    @Override
    public String getJSPWrapper() {
        return "/gen/tagwrappers/wiki/tab/container_wrapper.jsp";
    }
}
