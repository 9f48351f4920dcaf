/*
 * Data bean for the wiki editor: public fields set the edited entity or its reference, sizes,
 * upload conversation, format selector binding, mode, and toolbar, overlay and preview switches,
 * and getJSPWrapper returns the paired JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.wiki;

import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class EditorWrapper extends TagFileWrapperBean implements TagFileWrapper {

    public String editorId;

    public ReferableDto entity;

    public String entityRef;

    /**
     * The heights are Strings, so this bean does no numeric check on them.
     */
    public String height;

    public String heightMin;

    public String heightMax;

    public String footerHeight;

    public String uploadConversationId;

    public Boolean insertNonImageAttachments;

    /**
     * The format selector can be bound by a Spring path or by a Struts property; this bean stores
     * both as given and picks neither.
     */
    public String formatSelectorSpringPath;

    public String formatSelectorStrutsProperty;

    public Boolean formatSelectorDisabled;

    public String formatSelectorName;

    public String formatSelectorValue;

    public String mode;

    public String useAutoResize;

    public Boolean showSaveCancel;

    public Boolean resizeEditorToFillParent;

    public Boolean hideQuickInsert;

    /**
     * Despite its verb-like name, getMarkup is a plain String field, not a method.
     */
    public String getMarkup;

    public Boolean toolbarSticky;

    public String focus;

    public String overlayHeaderKey;

    public String overlayDefaultHeaderKey;

    public Boolean disablePreview;

    public Boolean readonly;

    public Boolean disableFormattingOptionsOpening;

    public Boolean hideUndoRedo;

    public Boolean hideOverlayEditor;

    public Boolean ignorePreviouslyUploadedFiles;

    public Boolean allowTestParameters;

    @Override
    public String getJSPWrapper() {
        return "/gen/tagwrappers/wiki/editor_wrapper.jsp";
    }
}
