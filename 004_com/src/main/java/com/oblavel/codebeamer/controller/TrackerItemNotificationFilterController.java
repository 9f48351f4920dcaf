/*
 * Lets the current user subscribe themselves or others to notifications on a whole tracker or on
 * one tracker item. onBindOnNewForm seeds a fresh form from optional eventMask and viewId request
 * parameters. referenceData resolves the tracker or item through the per-user EntityCache, works
 * out the subscribe permissions and lists the selectable filters. onSubmit repeats the same
 * lookup, then either redirects to a filter editor with a URL that rebuilds this form's state, or
 * stores a TrackerNotificationDto. Cancel and success both redirect to the referrer when it points
 * at this server, and otherwise to the subscriptions page.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.form.TrackerItemNotificationFilterForm;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.context.MessageSource;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * Controller for displaying, creating, editing tracker item notifications.
 */
public class TrackerItemNotificationFilterController extends CancellableFormController {

    /**
     * Used only in onSubmit, to store the finished notification.
     */
    private TrackerDao trackerDao;
    /**
     * Supplies the issue filters and change filters offered in referenceData.
     */
    private TrackerViewDao trackerViewDao;
    /**
     * Resolves the localized label of the "any fields" entry at the top of the change-filter list.
     */
    private MessageSource messageSource;

    /**
     * Path of this form; the action URL and getReturnUrl both append "?" to it directly.
     */
    private String formUrl;
    /**
     * Target of the NewFilter and EditFilter buttons; redirectToEditView appends a query starting
     * with "?".
     */
    private String filterUrl;
    /**
     * Target of the NewChangeFilter and EditChangeFilter buttons.
     */
    private String changeFilterUrl;
    /**
     * Used as the subscriptionUrl model entry and as the fallback redirect in getTargetView;
     * task_id or tracker_id is appended with "?".
     */
    private String subscriptionsUrl;

    /**
     * Set the DAO for accessing trackers.
     *
     * @param trackerDao
     */
    public void setTrackerDao(TrackerDao trackerDao) {
        this.trackerDao = trackerDao;
    }

    /**
     * Set the DAO for accessing tracker views and filters.
     *
     * @param trackerViewDao
     */
    public void setTrackerViewDao(TrackerViewDao trackerViewDao) {
        this.trackerViewDao = trackerViewDao;
    }

    /**
     * Set the utility object for resolving locale-dependent messages.
     *
     * @param messageSource
     */
    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    /**
     * Set the URL of the item notification edit form.
     * This URL must be without query parameters.
     *
     * @param formUrl
     */
    public void setFormUrl(String formUrl) {
        this.formUrl = formUrl;
    }

    /**
     * Set the URL for editing the notification filter.
     *
     * @param filterUrl
     */
    public void setFilterUrl(String filterUrl) {
        this.filterUrl = filterUrl;
    }

    /**
     * Set the URL for editing the notification change filter.
     *
     * @param changeFilterUrl
     */
    public void setChangeFilterUrl(String changeFilterUrl) {
        this.changeFilterUrl = changeFilterUrl;
    }

    /**
     * Set the URL of the subscriptions page.
     *
     * @param subscriptionsUrl
     */
    public void setSubscriptionsUrl(String subscriptionsUrl) {
        this.subscriptionsUrl = subscriptionsUrl;
    }

    /**
     * @see CancellableFormController#onBindOnNewForm(javax.servlet.http.HttpServletRequest, java.lang.Object, org.springframework.validation.BindException)
     */
    protected void onBindOnNewForm(HttpServletRequest request, Object command, BindException errors) throws Exception {
        super.onBindOnNewForm(request, command, errors);

        TrackerItemNotificationFilterForm form = (TrackerItemNotificationFilterForm) command;

        // A missing or blank parameter gives null; a non-numeric value makes createInteger throw
        // NumberFormatException.
        Integer eventMask = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("eventMask")));
        // With no mask the form starts in any-event mode, with the five default boxes ticked.
        if (eventMask == null) {
            form.setAnyEvent(true);

            // Default events that should be monitored
            form.setNewIssue(true);
            form.setUpdateIssue(true);
            form.setNewComment(true);
            form.setNewAttachment(true);
            form.setNewAssociation(true);
        } else {
            form.setAnyEvent(false);

            // The bit layout is 1 new issue, 2 update, 4 comment, 8 attachment, 0x10 association,
            // the same layout onSubmit builds; e.g. eventMask=6 ticks only update and comment.
            form.setNewIssue((eventMask.intValue() & 1) != 0);
            form.setUpdateIssue((eventMask.intValue() & 2) != 0);
            form.setNewComment((eventMask.intValue() & 4) != 0);
            form.setNewAttachment((eventMask.intValue() & 8) != 0);
            form.setNewAssociation((eventMask.intValue() & 0x10) != 0);
        }

        String viewId = StringUtils.trimToNull(request.getParameter("viewId"));
        // The literal text "null", in any letter case, counts as no view and leaves filterId
        // unset.
        if (viewId != null && !viewId.equalsIgnoreCase("null")) {
            form.setFilterId(NumberUtils.createInteger(viewId));
        }

        // A true value already bound from the request is kept; only false is replaced by the
        // configured default.
        if (!form.isOnlyMembers()) {
            form.setOnlyMembers(Config.isNotificationMailsOnlyToProjectMembers());
        }
    }

    /**
     * @see SimpleFormController#referenceData(javax.servlet.http.HttpServletRequest, Object, org.springframework.validation.Errors)
     */
    @SuppressWarnings({ "unchecked" })
    protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception  {
        // The current user selects both the cache instance and the permissions resolved below.
        UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerItemNotificationFilterForm form = (TrackerItemNotificationFilterForm) command;

        // Try to find the tracker and tracker item from the cache if it exists
        EntityCache cache = EntityCache.getInstance(user);
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);

        // The URL the form posts to
        StringBuilder actionUrl = new StringBuilder(128).append(request.getContextPath()).append(formUrl);

        TrackerDto tracker = null;
        TrackerItemDto trackerItem = null;
        Set<String> permissions = Collections.emptySet();

        // The Referer header is captured once, on the first render, and the form then carries it
        // through later posts.
        if (org.apache.commons.lang.StringUtils.isBlank(form.getReferrerUrl())) {
            // If referrer is empty then use referrer from the HTTP Request
            form.setReferrerUrl(request.getHeader("referer"));
        }

        // task_id takes precedence over tracker_id; if neither resolves, tracker stays null,
        // permissions stay empty and the action URL has no query.
        if (form.getTask_id() != null) {
            if ((trackerItem = cache.getTrackerItem(form.getTask_id())) != null) {
                tracker = trackerItem.getTracker();
                permissions = resolver.getUserItemPermissions(trackerItem);
                actionUrl.append("?task_id=").append(form.getTask_id());
            }
        } else if (form.getTracker_id() != null) {
            if ((tracker = cache.getTracker(form.getTracker_id())) != null) {
                trackerItem = new TrackerItemDto(); // Dummy issue
                trackerItem.setTracker(tracker);
                permissions = cache.getUserPermissions(EntityCache.TRACKER_TYPE, tracker.getId());
                actionUrl.append("?tracker_id=").append(form.getTracker_id());
            }
        }

        // The issue-level permissions count only when a single item is targeted. E.g. a user
        // holding just issue_subscribe gets canSubscribeSelf true on an item, but false on a whole
        // tracker.
        boolean canSubscribeSelf = permissions.contains("tracker_subscribe")
                || (form.getTask_id() != null && permissions.contains("issue_subscribe"));
        boolean canSubscribeOthers = permissions.contains("tracker_subscribe_others")
                || (form.getTask_id() != null && permissions.contains("issue_subscribe_others"));

        // A placeholder without an id; getFilterList puts it first in the issue-filter list.
        TrackerViewDto noFilter = new TrackerViewDto();
        noFilter.setName("--");

        TrackerViewDto anyFilter = new TrackerViewDto();
        anyFilter.setName(messageSource.getMessage("issue.update.of.any.fields", null, "Any fields", request.getLocale()));

        // Get the filters of the tracker, if there is one
        List<TrackerViewDto> issueFilters = null;
        List<TrackerViewDto> changeFilters = null;
        if (tracker != null) {
            // The user argument is null when the current user may subscribe others, and the
            // current user otherwise; both lists stay null when no tracker was resolved.
            issueFilters = trackerViewDao.findAll(canSubscribeOthers ? null : user, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, TrackerViewDto.FILTERS);
            changeFilters = trackerViewDao.findAll(canSubscribeOthers ? null : user, tracker.getId(), TrackerViewDto.ISSUE_CHANGES_FILTER);
        }

        Map<String, Object> result = new HashMap<String, Object>();
        // These three entries are null when no tracker was resolved.
        result.put("trackerId", tracker != null ? tracker.getId() : null);
        result.put("itemName", tracker != null ? tracker.getItemName() : null);
        result.put("categoryMode", tracker != null ? tracker.isCategory() : null);
        result.put("actionUrl", actionUrl.toString());
        result.put("issueFilters", getFilterList(noFilter, issueFilters));
        result.put("changeFilters", getFilterList(anyFilter, changeFilters));
        // Built with the context path here, whereas getTargetView builds the same URL without it.
        result.put("subscriptionUrl", getSubscriptionsUrl(request.getContextPath(), form));
        result.put("canSubscribeSelf", canSubscribeSelf);
        result.put("canSubscribeOthers", canSubscribeOthers);

        return result;
    }

    /**
     * @see CancellableFormController#onSubmit(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, Object, org.springframework.validation.BindException)
     */
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors)
            throws Exception {
        UserDto user = ControllerUtils.getCurrentUser(request);
        TrackerItemNotificationFilterForm form = (TrackerItemNotificationFilterForm) command;

        // Try to find the tracker and tracker item from the cache if it exists
        EntityCache cache = EntityCache.getInstance(user);
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);

        TrackerDto tracker = null;
        TrackerItemDto trackerItem = null;
        Set<String> permissions = Collections.emptySet();

        // The lookup matches referenceData, and also copies the item's tracker id into the form,
        // so the editor redirects, which need tracker_id, work when only task_id was posted.
        if (form.getTask_id() != null) {
            if ((trackerItem = cache.getTrackerItem(form.getTask_id())) != null) {
                tracker = trackerItem.getTracker();
                form.setTracker_id(tracker.getId());
                permissions = resolver.getUserItemPermissions(trackerItem);
            }
        } else if (form.getTracker_id() != null) {
            if ((tracker = cache.getTracker(form.getTracker_id())) != null) {
                trackerItem = new TrackerItemDto(); // Dummy issue
                trackerItem.setTracker(tracker);
                permissions = cache.getUserPermissions(EntityCache.TRACKER_TYPE, tracker.getId());
            }
        }

        boolean canSubscribeSelf = permissions.contains("tracker_subscribe")
                || (form.getTask_id() != null && permissions.contains("issue_subscribe"));
        boolean canSubscribeOthers = permissions.contains("tracker_subscribe_others")
                || (form.getTask_id() != null && permissions.contains("issue_subscribe_others"));

        // Without either permission nothing is stored, and the user is redirected as after a
        // successful save.
        if (canSubscribeSelf || canSubscribeOthers) {
            // Packs the checkboxes into the bit layout read by onBindOnNewForm; e.g. new issue
            // plus attachment gives 1|8 = 9.
            int eventMask = (form.isNewIssue() ? 1 : 0) |
                            (form.isUpdateIssue() ? 2 : 0) |
                            (form.isNewComment() ? 4 : 0) |
                            (form.isNewAttachment() ? 8 : 0) |
                            (form.isNewAssociation() ? 16 : 0);

            // Redirect the user to the filter editor
            if (request.getParameter("NewFilter") != null) {
                return redirectToEditView(request, form, eventMask, false, canSubscribeOthers);
            } else if (request.getParameter("EditFilter") != null) {
                return redirectToEditView(request, form, eventMask, true, canSubscribeOthers);
            } else if (request.getParameter("NewChangeFilter") != null) {
                return redirectToChangeFilter(request, form, eventMask, false, canSubscribeOthers);
            } else if (request.getParameter("EditChangeFilter") != null) {
                return redirectToChangeFilter(request, form, eventMask, true, canSubscribeOthers);
            }

            TrackerNotificationDto notification = new TrackerNotificationDto();
            notification.setTrackerItem(trackerItem);
            // No event mask is stored when any event is chosen or when no box is ticked.
            if (!form.isAnyEvent() && eventMask > 0) {
                notification.setEventMask(eventMask);
            }
            if (form.getFilterId() != null) {
                // Filters are referenced by id only; the DTOs carry no other data.
                notification.setFilter(new TrackerViewDto(form.getFilterId()));
            }
            if (form.getChangeFilterId() != null) {
                notification.setChangeFilter(new TrackerViewDto(form.getChangeFilterId()));
            }
            notification.setOnlyMembers(form.isOnlyMembers());
            notification.setNotified(Boolean.TRUE);

            trackerDao.addNotification(notification);
        }
        return getTargetView(request, form);
    }

    /**
     * @see CancellableFormController#onCancel(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, Object)
     */
    protected ModelAndView onCancel(HttpServletRequest request, HttpServletResponse response, Object command) throws Exception {
        TrackerItemNotificationFilterForm form = (TrackerItemNotificationFilterForm) command;
        return getTargetView(request, form);
    }

    /**
     * Returns the view that is shown after the form has been processed.
     * @param request current http request
     * @param form the form containing the current values
     */
    protected ModelAndView getTargetView(HttpServletRequest request, TrackerItemNotificationFilterForm form) {
        // A blank referrer, or one that isLocalUrl rejects, is replaced by the subscriptions URL.
        String referer = StringUtils.trimToNull(form.getReferrerUrl());

        if (referer == null || !isLocalUrl(request, referer)) {
            referer = getSubscriptionsUrl(null, form);
        }

        // Redirect the user back to the referrer
        return new ModelAndView("redirect:" + StringUtils.defaultIfEmpty(referer, "/user"));
    }

    /**
     * Redirects the current request to the filter editing page.
     */
    protected ModelAndView redirectToEditView(HttpServletRequest request,
            TrackerItemNotificationFilterForm form, int eventMask, boolean editView, boolean publicView) throws UnsupportedEncodingException {
        StringBuilder newFilterUrl = new StringBuilder(256).append("redirect:").append(filterUrl);

        // Tracker Id is mandatory
        newFilterUrl.append("?tracker_id=").append(form.getTracker_id());

        // -1 is sent when creating a new filter, or when editing with no filter selected.
        newFilterUrl.append("&view_id=").append(editView && form.getFilterId() != null ? form.getFilterId() : -1);
        // publicView carries canSubscribeOthers from onSubmit.
        newFilterUrl.append("&forcePublicView=").append(publicView);
        // getReturnUrl has already URL-encoded the whole return URL, so it fits as a single query
        // value.
        newFilterUrl.append("&referrer=").append(getReturnUrl(form, eventMask, false));

        return new ModelAndView(newFilterUrl.toString());
    }

    /**
     * Redirects the current request to the change filter editing page.
     */
    protected ModelAndView redirectToChangeFilter(HttpServletRequest request,
            TrackerItemNotificationFilterForm form, int eventMask, boolean editView, boolean publicView) throws UnsupportedEncodingException {
        StringBuilder newFilterUrl = new StringBuilder(256).append("redirect:").append(changeFilterUrl);

        // Tracker Id is mandatory
        newFilterUrl.append("?tracker_id=").append(form.getTracker_id());

        // When creating, changeFilterId is left out entirely, whereas redirectToEditView sends
        // view_id=-1.
        if (editView && form.getChangeFilterId() != null) {
            newFilterUrl.append("&changeFilterId=").append(form.getChangeFilterId());
        }
        newFilterUrl.append("&forcePublicView=").append(publicView);
        newFilterUrl.append("&referrer=").append(getReturnUrl(form, eventMask, true));

        return new ModelAndView(newFilterUrl.toString());
    }

    private boolean isLocalUrl(HttpServletRequest request, String url) {
        // A backslash anywhere rejects the URL before any parsing.
        if (url.indexOf('\\') >= 0) {
            return false;
        }
        try {
            URI uri = new URI(url);
            if (uri.getScheme() == null && uri.getRawAuthority() == null) {
                // A reference with no scheme and no authority is rejected only when it begins with
                // "//".
                return !url.startsWith("//");
            }
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
        } catch (URISyntaxException ex) {
            return false;
        }
    }

    /**
     * A null contextPath leaves out the prefix; task_id is preferred over tracker_id, and with
     * neither the bare subscriptionsUrl is returned.
     */
    private String getSubscriptionsUrl(String contextPath, TrackerItemNotificationFilterForm form) {
        StringBuilder buf = new StringBuilder(128);

        if (contextPath != null)
            buf.append(contextPath);

        buf.append(subscriptionsUrl);

        if (form.getTask_id() != null) {
            buf.append("?task_id=").append(form.getTask_id());
        } else if (form.getTracker_id() != null) {
            buf.append("?tracker_id=").append(form.getTracker_id());
        }

        return buf.toString();
    }

    /**
     * Rebuilds this form's URL from the current values, so the filter editor can send the user
     * back with the state intact; firstArg decides between "?" and "&".
     */
    private String getReturnUrl(TrackerItemNotificationFilterForm form, int eventMask, boolean changeFilter) throws UnsupportedEncodingException {
        // URL of this form, with the current form values as parameters
        StringBuilder returnUrl = new StringBuilder(128).append(formUrl);

        boolean firstArg = true;

        if (form.getTask_id() != null) {
            returnUrl.append("?task_id=").append(form.getTask_id());
            firstArg = false;
        } else if (form.getTracker_id() != null) {
            returnUrl.append("?tracker_id=").append(form.getTracker_id());
            firstArg = false;
        }

        // With any-event mode, or an empty mask, eventMask is omitted; onBindOnNewForm then
        // restores any-event mode with the default boxes ticked.
        if (!form.isAnyEvent() && eventMask != 0) {
            returnUrl.append(firstArg ? "?" : "&").append("eventMask=").append(eventMask);
            firstArg = false;
        }

        // When going to the change-filter editor the issue filter id is kept, and when going to
        // the issue-filter editor the change filter id is kept.
        if (changeFilter) {
            if (form.getFilterId() != null) {
                returnUrl.append(firstArg ? "?" : "&").append("filterId=").append(form.getFilterId());
                firstArg = false;
            }
        } else if (form.getChangeFilterId() != null) {
            returnUrl.append(firstArg ? "?" : "&").append("changeFilterId=").append(form.getChangeFilterId());
            firstArg = false;
        }

        if (form.isOnlyMembers()) {
            returnUrl.append(firstArg ? "?" : "&").append("onlyMembers=true");
            firstArg = false;
        }

        if (form.getReferrerUrl() != null) {
            // The referrer is encoded here and again with the whole URL below, so it ends up
            // encoded twice inside the outer referrer parameter.
            returnUrl.append(firstArg ? "?" : "&").append("referrerUrl=").append(URLEncoder.encode(form.getReferrerUrl(), "UTF-8"));
            firstArg = false;
        }

        // UrlEncode the whole return URL
        return URLEncoder.encode(returnUrl.toString(), "UTF-8");
    }

    /**
     * Returns the placeholder followed by the filters in natural order; the passed list itself is
     * sorted in place. A null or empty list gives an immutable single-entry list.
     */
    private List<TrackerViewDto> getFilterList(TrackerViewDto noFilter, List<TrackerViewDto> filters) {
        if (filters != null && filters.size() > 0) {
            List<TrackerViewDto> result = new ArrayList<TrackerViewDto>(filters.size()+1);

            if (filters.size() > 1) {
                Collections.sort(filters);
            }
            result.add(noFilter);
            result.addAll(filters);

            return result;
        } else {
            return Collections.singletonList(noFilter);
        }
    }
}
