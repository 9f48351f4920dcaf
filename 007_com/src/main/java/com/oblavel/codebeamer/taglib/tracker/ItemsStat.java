/*
 * JSP tag that fetches per-tracker item statistics for the current user from TrackerManager,
 * filtered by an optional project, optional tracker ids and tracker or category kind. Ungrouped
 * results get locale-specific tracker names and descriptions and are sorted by name, while grouped
 * results are reduced to a lone entry. The result is stored under var, and the user's tracker
 * subscriptions are stored under entitySubscriptions, both in the chosen scope.
 */
package com.oblavel.codebeamer.taglib.tracker;

import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.taglibs.standard.tag.common.core.Util;

@Deprecated
public class ItemsStat extends TagSupport {

    /**
     * Null means no project filter; the setter maps values of 0 or below to null.
     */
    private Integer proj_id;

    private String var;
    private String scope;
    /**
     * Raw List: either the List given as the attribute or the Strings split from a comma-separated
     * value.
     */
    private List trackerIds;
    private boolean groupByProject = false;
    /**
     * Null selects both the Tracker and Category kinds, true selects only Category, and false
     * selects only Tracker.
     */
    private Boolean cmdb;
    /**
     * When false, the manager gets Boolean.TRUE for that argument; when true, it gets null.
     */
    private boolean showAll = false;

    @Override
    public int doStartTag() throws JspException {
        final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        TrackerManager manager = TrackerManager.getInstance();

        final UserDto principal = (UserDto) request.getUserPrincipal();

        ProjectDto proj_obj = null;
        // The manager gets a new ProjectDto with only its id set.
        if (null != proj_id) {
            proj_obj = new ProjectDto();
            proj_obj.setId(proj_id);
        }

        Set<TrackerTypeDto.Kind> type = cmdb == null ? EnumSet.of(TrackerTypeDto.Kind.Tracker, TrackerTypeDto.Kind.Category) : (cmdb ? EnumSet.of(TrackerTypeDto.Kind.Category) : EnumSet.of(TrackerTypeDto.Kind.Tracker));
        List<TrackerStatsDto> data = manager.getTrackerItemStatsByTracker(principal, proj_obj, trackerIds, groupByProject,
                true, true, type, showAll ? null : Boolean.TRUE,
                false);

        Object result = null;
        if (groupByProject) {
            // Any other count, including an empty list, leaves result null.
            if (data != null && data.size() == 1) {
                result = data.get(0);
            }
        } else {
            //set the tracker name according to the locale
            Locale locale = request.getLocale();
            for (TrackerStatsDto trackerStatsDto : data) {
                TrackerDto tracker = trackerStatsDto.getTracker();
                if (tracker != null) {
                    // The localized name and description are set on the clone, which then replaces
                    // the tracker in the entry.
                    TrackerDto localized = (TrackerDto) tracker.clone();

                    localized.setName(manager.getName(locale, tracker));

                    localized.setDescription(manager.getDescription(locale, tracker));
                    trackerStatsDto.setTracker(localized);

                }
            }

            // Sorting uses a Collator for the request locale, so the order follows locale rules
            // rather than raw char codes; for example, a name starting with é sorts next to names
            // starting with e.
            if (data.size() > 1) {
                Collections.sort(data, new Comparator<TrackerStatsDto>() {
                    Collator collator = Collator.getInstance(request.getLocale());

                    @Override
                    public int compare(TrackerStatsDto o1, TrackerStatsDto o2) {
                        return collator.compare(o1.getTracker().getName(), o2.getTracker().getName());
                    }
                });
            }

            result = data;
        }

        pageContext.setAttribute(var, result, Util.getScope(scope));

        // Built from data in both branches, so subscriptions are looked up even when the results
        // are grouped.
        List<TrackerDto> trackers = new ArrayList<>(data.size());
        for (TrackerStatsDto trackerStats : data) {
            trackers.add(trackerStats.getTracker());
        }

        // Stored under the fixed name entitySubscriptions, in the same scope as var.
        Map<Integer, SubscriptionDto> entitySubscriptions = SubscriptionManager.getInstance().findSubscriptionsByUserAndEntities(principal, EntityCache.TRACKER_TYPE, trackers);
        pageContext.setAttribute("entitySubscriptions", entitySubscriptions, Util.getScope(scope));

        // release() resets the listed attributes before returning, so the same instance does not
        // carry them into a later doStartTag.
        release();
        // TagSupport.doStartTag returns SKIP_BODY, so the tag body is not evaluated.
        return super.doStartTag();
    }

    public void setProj_id(Integer v) {
        proj_id = v;
        // Example: 0 or -3 becomes null, and 7 stays 7.
        if ((proj_id != null) && (proj_id.intValue() <= 0)) {
            proj_id = null;
        }
    }

    public void setTrackerIds(Object v) {
        trackerIds = null;
        // A List is used as given; any other non-null value is split on commas, e.g. "3,,5" gives
        // ["3", "5"] because StringUtils.split drops empty tokens; null leaves the field null.
        if (v instanceof List) {
            trackerIds = (List) v;
        } else if (v != null) {
            trackerIds = Arrays.asList(StringUtils.split(v.toString(),','));
        }
    }

    public void setGroupByProject(boolean groupByProject) {
        this.groupByProject = groupByProject;
    }

    public void setCmdb( Boolean cmdb ) {
        this.cmdb = cmdb;
    }

    public void setForum( Boolean forum ) {
    }

    public void setVar(String v) {
        var = v;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public boolean isShowAll() {
        return showAll;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    @Override
    public void release() {
        // Resets var, scope, trackerIds, proj_id, groupByProject and showAll to their defaults.
        super.release();
        var = null;
        scope = null;
        trackerIds = null;
        proj_id = null;
        groupByProject = false;
        showAll = false;
    }
}
