/*
 * Keeps each user's default view per tracker as one JSON object in a user setting, mapping tracker
 * id to view id. Every public read and write goes through getDefaultTrackerViewSetting, which
 * parses the stored text into a fresh map on each call. Writes change that map and store the whole
 * map again through storeUserSetting. findDefaultDashboardViewInList uses the stored id to pick a
 * view from a caller's list, and filterViewByCreationType narrows a list by each view's
 * creationType attribute.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.controller.bugs.TrackerViewCreationType;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultTrackerViewManager {

    /**
     * Injected by Spring or set through setUserSettingSupport; every read and write of the setting
     * goes through it.
     */
    @Autowired
    private UserSettingSupport userSettingSupport;

    /**
     * Loads the whole map, replaces only this tracker's entry and writes the whole map back, so
     * other trackers' entries are kept.
     */
    public void storeDefaultTrackerViewSetting(UserDto user, Integer trackerId, Integer viewId) {
        Map<Integer, Integer> trackerSetting = getDefaultTrackerViewSetting(user);

        trackerSetting.put(trackerId, viewId);

        storeUserSetting(user, trackerSetting);
    }

    /**
     * A tracker with no entry leaves the map unchanged, but the map is still serialized and stored
     * again.
     */
    public void removeDefaultTrackerViewSetting(UserDto user, Integer trackerId) {
        Map<Integer, Integer> trackerSetting = getDefaultTrackerViewSetting(user);

        trackerSetting.remove(trackerId);

        storeUserSetting(user, trackerSetting);
    }

    @SuppressWarnings("boxing")
    public Integer getDefaultViewForTracker(UserDto user, TrackerDto tracker) {
        Map<Integer, Integer> trackerSetting = getDefaultTrackerViewSetting(user);
        return trackerSetting.get(tracker.getId());
    }

    /**
     * Searches the view ids of all trackers, so a view chosen as default for any tracker counts.
     */
    @SuppressWarnings("boxing")
    public boolean isViewIdDefault(UserDto user, Integer viewId) {
        Map<Integer, Integer> trackerSetting = getDefaultTrackerViewSetting(user);
        return trackerSetting.values().contains(viewId);
    }

    @SuppressWarnings("boxing")
    public boolean hasDefaultTrackerView(UserDto user, TrackerDto tracker) {
        Map<Integer, Integer> trackerSetting = getDefaultTrackerViewSetting(user);
        return trackerSetting.get(tracker.getId()) != null;
    }

    /**
     * A null or empty list gives null. Otherwise the stored default wins if it is in the list,
     * else the first view: with 12→34 stored, views 30 and 34 give 34, while views 30 and 31 give
     * 30.
     */
    @SuppressWarnings({"boxing"})
    public TrackerViewDto findDefaultDashboardViewInList(UserDto user, TrackerDto tracker, final List<TrackerViewDto> dashboardTrackerViews) {
        TrackerViewDto result = null;
        if (CollectionUtils.isNotEmpty(dashboardTrackerViews)) {
            final Map<Integer, Integer> trackerSetting = getDefaultTrackerViewSetting(user);
            Integer key = tracker.getId();
            final Integer defaultView = trackerSetting.get(key);

            if (defaultView != null) {
                for (TrackerViewDto dashboardView : dashboardTrackerViews) {
                    if (dashboardView.getId().equals(defaultView)) {
                        result = dashboardView;
                        break;
                    }
                }
            }

            // If we are still null we return with the first one
            if (result == null) {
                result = dashboardTrackerViews.get(0);
            }
        }

        return result;
    }

    /**
     * Never returns null: a missing setting or text that fails to parse gives an empty, modifiable
     * map. Stored {"12":34} becomes tracker 12 mapped to view 34.
     */
    @SuppressWarnings({"boxing", "unchecked"})
    private Map<Integer, Integer> getDefaultTrackerViewSetting(UserDto user) {
        String setting = userSettingSupport.getUserSetting(user, UserSetting.DEFAULT_TRACKER_VIEWS);

        Map<Integer, Integer> trackerSetting = null;

        if (setting != null) {
            try {
                // The anonymous TypeReference keeps the HashMap<Integer, Integer> type at runtime,
                // so Jackson turns the JSON string keys into Integer keys.
                trackerSetting = new ObjectMapper().readValue(setting, new TypeReference<HashMap<Integer, Integer>>() {
                    //Do nothing
                });
            } catch (IOException e) {
                trackerSetting = new HashMap<>();
            }
        } else {
            trackerSetting = new HashMap<>();
        }

        return trackerSetting;
    }

    /**
     * If serialization fails, the stack trace is printed, nothing is written and the exception is
     * not rethrown.
     */
    private void storeUserSetting(UserDto user, Map<Integer, Integer> trackerSetting) {
        try {
            final String setting = new ObjectMapper().writeValueAsString(trackerSetting);
            userSettingSupport.setUserSetting(user, UserSetting.DEFAULT_TRACKER_VIEWS, setting);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    public void setUserSettingSupport(UserSettingSupport userSettingSupport) {
        this.userSettingSupport = userSettingSupport;
    }

    /**
     * This method filter out the {@link TrackerViewDto} which are not in the params.
     *
     * @param legacyInResult
     *            if legacy, the creation type is null, it is added to the result or not
     */
    public <T extends DescribeableDto> List<T> filterViewByCreationType(final List<T> views, final EnumSet<TrackerViewCreationType> filterIn, final boolean legacyInResult) {
        // CollectionUtils.filter removes rejected elements in place, so the caller's list itself
        // is changed and then returned.
        CollectionUtils.filter(views, new Predicate() {

            @Override
            public boolean evaluate(Object param) {
                boolean result = false;

                if (param instanceof TrackerViewDto) {
                    TrackerViewDto trackerView = (TrackerViewDto) param;

                    // A null result counts as legacy and is kept only when legacyInResult is true.
                    // Elements that are not TrackerViewDto follow the same rule.
                    final TrackerViewCreationType creationType = TrackerViewCreationType
                            .getEnumByCreationType((String) trackerView.getAttribute("creationType"));

                    if (filterIn.contains(creationType)) {
                        result = true;
                    } else if (creationType == null && legacyInResult) {
                        result = true;
                    }
                } else if (legacyInResult) {
                    result = true;
                }
                return result;
            }
        });

        return views;
    }
}
