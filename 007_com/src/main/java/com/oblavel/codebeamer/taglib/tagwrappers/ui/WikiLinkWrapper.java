/*
 * Data bean for a wiki link: public fields hold the linked item, an optional user, association and
 * reference details, plus many display switches, and getJSPWrapper returns the JSP path paired
 * with it.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

public class WikiLinkWrapper extends TagFileWrapperBean implements TagFileWrapper {

    /**
     * Declared as the base type NamedDto, so an instance of any of its subtypes can be assigned.
     */
    public NamedDto item;

    public UserDto user;

    /**
     * The switches are Boolean objects, so each can also be left null.
     */
    public Boolean showSuspectedBadge;

    public Boolean alwaysShowVersionBadge;

    public AssociationDto association;

    public Boolean associationIsIncoming;

    public TrackerItemReferenceWrapperDto referenceWrapper;

    public Boolean hideBadges;

    public Boolean hideBranchBadge;

    public Boolean showItemName;

    public Boolean showTooltip;

    public Boolean forceBaselineAware;

    public Boolean excludeLink;

    public String target;

    public Boolean hideJumpToDocViewBadge;

    public Boolean useKeyInLabel;

    public Boolean showDependenciesBadge;

    @Override
    public String getJSPWrapper() {
        return "/gen/tagwrappers/ui/wikiLink_wrapper.jsp";
    }
}
