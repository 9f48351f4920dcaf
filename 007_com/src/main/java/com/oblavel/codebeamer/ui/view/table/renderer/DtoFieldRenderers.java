package com.oblavel.codebeamer.ui.view.table.renderer;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * A set of common rendering method for UI.
 */
public interface DtoFieldRenderers {

    /**
     * Renders the item's icon to HTML text.
     *
     * @param dto BaseDto
     * @param contextPath String
     *
     * @return String, the rendered icon with its tooltip
     */
    String renderIcon(BaseDto dto, String contextPath);

    /**
     * Renders the item's key(id) and summary.
     * Output: [id] summary
     *
     * @param item TrackerItemDto
     * @param locale Locale
     * @param escape boolean, true if escape the html title of the dto
     *
     * @return String, the rendered item
     */
    String renderName(TrackerItemDto item, Locale locale, boolean escape);

    /**
     * Renders the item's without key and id.
     * Output: summary
     *
     * @param item TrackerItemDto
     * @param locale Locale
     * @param escape boolean, true if escape the html title of the dto
     *
     * @return String, the rendered item
     */
    String renderNameWithoutKeyAndId(TrackerItemDto item, Locale locale, boolean escape);

    /**
     * Renders the item's summary if the user may read it, otherwise a "not readable" text.
     *
     * @param user UserDto
     * @param locale Locale
     * @param item TrackerItemDto
     *
     * @return String, the rendered item
     */
    String renderNameWithPermissionChecking(UserDto user, Locale locale, TrackerItemDto item);

    /**
     * Renders the tooltips with following data(listed with colon separation):
     * - attachments
     *
     * @param item TrackerItemDto
     * @param locale Locale
     * @param escape boolean
     *
     * @return String, the rendered item
     */
    String renderTitle(TrackerItemDto item, Locale locale, boolean escape);

    /**
     * Renders the given item as a link with the supplied target.
     *
     * @param item NamedDto, the item which should be rendered.
     * @param request HttpServletRequest
     * @param target String
     *
     * @return String, the rendered item
     */
    String renderWikiLink(NamedDto item, HttpServletRequest request, String target);

    /**
     * Renders the given item as a link with the supplied target.
     *
     * @param item NamedDto, the item which should be rendered.
     * @param request HttpServletRequest
     * @param target String
     * @param showUnresolvedDependencyBadge boolean
     *
     * @return String, the rendered item
     */
    String renderWikiLink(NamedDto item, HttpServletRequest request, String target, boolean showUnresolvedDependencyBadge);

    /**
     * Renders the link title of the given item.
     *
     * @param item NamedDto
     * @param request HttpServletRequest
     *
     * @return String, the rendered item
     */
    String renderWikiLinkTitle(NamedDto item, HttpServletRequest request);

    /**
     * @param user UserDto
     * @param item TrackerItemDto
     * @param request HttpServletRequest
     * @return String, rendered breadcrumbs item
     */
    String renderBreadcrumbLinkTitle(UserDto user, TrackerItemDto item, HttpServletRequest request);

    /**
     * Renders the given key of the given item.
     * Output: [key]
     *
     * @param item TrackerItemDto
     * @return String, the rendered item
     */
    String renderKeyAndId(TrackerItemDto item);

    /**
     * Renders the header of the overlay editors.
     *
     * @param user UserDto
     * @param locale Locale
     * @param item TrackerItemDto
     */
    String renderEditorOverlayHeader(UserDto user, Locale locale, TrackerItemDto item);
}
