/*
 * Builds the flat list of rows for a release Gantt chart by walking each requested release tree
 * depth-first. getResult resets a per-call counter and, for each id that resolves to a release,
 * calls populateModel. That method numbers the row, fills in names, dates, edit flag, release
 * method, actual release date and progress, then recurses first into referring releases (marked as
 * reference rows) and then into children, each group sorted by the shared comparator. Parent links
 * use these counter ids, not tracker item ids, so row ids depend on the visiting order.
 * getReleaseMethods separately lists one release tracker's choice options as id-to-name pairs.
 */
package com.oblavel.codebeamer.wiki.plugins.releaseganttchart;

import com.google.common.base.Function;
import com.oblavel.codebeamer.controller.support.VersionControllerSupport;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.VersionComparatorByDate;
import com.oblavel.codebeamer.persistence.util.VersionComparatorByTreeHierarhyAndDate;
import com.oblavel.codebeamer.servlet.bugs.controller.VersionsViewModel;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the model of the release Gantt chart.
 */
@Component
public class ReleaseGanttChartManager {

    /**
     * Prints only the calendar date part (yyyy-MM-dd), so any time of day on the release dates is
     * dropped.
     */
    private static final DateTimeFormatter ISO_DATE_FORMAT = ISODateTimeFormat.date();
    private static final String RELEASE_METHOD_FIELD_NAME = "Release Method";
    /**
     * Public and static so other code can sort versions the same way; it combines the
     * tree-hierarchy ordering with the date comparator passed to its constructor.
     */
    public static final Comparator<TrackerItemDto> versionsComparator = new VersionComparatorByTreeHierarhyAndDate(new VersionComparatorByDate());

    private final TrackerItemManager trackerItemManager;
    private final TrackerItemDao trackerItemDao;
    private final VersionControllerSupport versionControllerSupport;
    private final LicenseCode licenseCode;
    private final ReleaseGanttChartPermissionChecker releaseGanttChartPermissionChecker;
    private final LocalizedTextRetriever localizedTextRetriever;

    /**
     * Running row id for the current getResult call, held as mutable state in a shared component.
     */
    private int currentId = 0;

    @Autowired
    public ReleaseGanttChartManager(TrackerItemManager trackerItemManager, TrackerItemDao trackerItemDao,
                                    VersionControllerSupport versionControllerSupport,
                                    LicenseCode licenseCode, ReleaseGanttChartPermissionChecker releaseGanttChartPermissionChecker,
                                    LocalizedTextRetriever localizedTextRetriever) {
        this.trackerItemManager = trackerItemManager;
        this.trackerItemDao = trackerItemDao;
        this.versionControllerSupport = versionControllerSupport;
        this.licenseCode = licenseCode;
        this.releaseGanttChartPermissionChecker = releaseGanttChartPermissionChecker;
        this.localizedTextRetriever = localizedTextRetriever;
    }

    /**
     * Depends only on the installed product license; no user or release is checked here.
     */
    public boolean isGanttChartAllowed() {
        return licenseCode.hasProductLicense("ALM");
    }

    /**
     * Returns an empty map unless exactly one id is given and it resolves to a release item;
     * otherwise maps the choice options of that release's tracker field to their names.
     */
    protected Map<Integer, String> getReleaseMethods(UserDto user, List<Integer> releaseIds) {
        Map<Integer, String> results = new HashMap<>();
        if (releaseIds.size() != 1) { // Only if one release selected
            return results;
        }

        TrackerItemDto release = trackerItemManager.findById(user, releaseIds.get(0));
        if (release == null || !release.isA(TrackerTypeDto.RELEASE)) {
            return results;
        }

        Map<Object, TrackerChoiceOptionDto> choiceOptions = TrackerItemFieldHandler.getInstance(user)
                .getFieldChoiceOptions(release.getTracker(), Integer.valueOf(33));

        for (Map.Entry<Object, TrackerChoiceOptionDto> entry : choiceOptions.entrySet()) {
            // Keys that are not Integers are dropped, so callers only ever see integer option ids.
            if (entry.getKey() instanceof Integer) {
                results.put((Integer) entry.getKey(), entry.getValue().getName());
            }
        }

        return results;
    }

    /**
     * Rows for all requested releases land in one list in the order of releaseIds; ids that are
     * not found or are not releases are skipped silently, so an empty or all-invalid list yields
     * an empty result, and top-level rows get a null parent id.
     */
    protected synchronized List<ReleaseGanttChartRelease> getResult(HttpServletRequest request, UserDto user, List<Integer> releaseIds, String releaseFilterByTypes) {
        List<ReleaseGanttChartRelease> result = new ArrayList<>();

        // reset the current id in every call.
        currentId = 0;
        for (Integer releaseId : releaseIds) {
            TrackerItemDto release = trackerItemManager.findById(user, releaseId);
            if (release == null || !release.isA(TrackerTypeDto.RELEASE)) {
                continue;
            }

            // The filter string decides which tracker types are left out of the progress
            // statistics of every row built for this release.
            Set<TrackerTypeDto> excludedTrackerTypes = versionControllerSupport.calculateExcludedTypes(releaseFilterByTypes, "");

            populateModel(request, user, result, null, release, false, excludedTrackerTypes);
        }

        return result;
    }

    /**
     * Populate the model with {@link ReleaseGanttChartRelease} objects. It also runs recursively in the release tree.
     *
     * @param request
     *            {@link HttpServletRequest}
     * @param user
     *            The current user.
     * @param result
     *            The model object.
     * @param parentId
     *            Identifier of the parent {@link ReleaseGanttChartRelease}
     * @param release
     *            {@link TrackerItemDto} of the current release.
     * @param isReferenceRelease
     *            True if the added {@link ReleaseGanttChartRelease} is a reference release, otherwise false.
     * @param excludedTrackerTypes
     *            Tracker types excluded from the statistics.
     */
    private void populateModel(HttpServletRequest request, UserDto user, List<ReleaseGanttChartRelease> result, Integer parentId,
            TrackerItemDto release, boolean isReferenceRelease, Set<TrackerTypeDto> excludedTrackerTypes) {
        // The counter is a field of a shared Spring component; getResult is synchronized so calls
        // do not interleave their ids, and each call resets it first.
        currentId++;

        // Ids run 1, 2, 3 in visiting order: a release A with one reference release R and one
        // child S (neither with descendants) gives A=1, R=2 with parent 1, S=3 with parent 1.
        ReleaseGanttChartRelease releaseModel = new ReleaseGanttChartRelease();
        releaseModel.setId(currentId);
        releaseModel.setParentId(parentId);
        releaseModel.setReleaseId(release.getId());
        // A blank name falls back to the localized "no summary" text for the request locale, with
        // a built-in default if no translation exists.
        String releaseName = StringUtils.isNoneBlank(release.getName()) ? release.getName() : localizedTextRetriever.getText(request.getLocale(), "tracker.view.layout.document.no.summary", "[No Summary]");
        releaseModel.setReleaseName(releaseName);

        releaseModel.setReferenceRelease(isReferenceRelease);
        // Any release that has a parent item is treated as a sprint.
        releaseModel.setSprint(release.getParentItem() != null);

        // Gets -1 when neither the item nor its layout field supplies a method.
        Integer releaseMethodId = getReleaseMethodId(user, release);
        releaseModel.setReleaseMethodId(releaseMethodId);

        // check the edit permission
        if (releaseGanttChartPermissionChecker.isEditAllowed(user, release)) {
            releaseModel.setReadOnly(false);
        } else {
            releaseModel.setReadOnly(true);
        }

        Date releaseStartDate = release.getStartDate();
        Date releaseEndDate = release.getEndDate();

        // Today is taken once per row, so both virtual dates of one row come from the same
        // instant.
        DateTime today = new DateTime();
        DateTime todayPlusOneWeek = today.plusWeeks(1);

        if (releaseStartDate != null && releaseEndDate != null) {
            // Both of the dates are set -> VirtualLength is not needed.
            releaseModel.setPlannedStartDate(ISO_DATE_FORMAT.print(releaseStartDate.getTime()));
            releaseModel.setPlannedEndDate(ISO_DATE_FORMAT.print(releaseEndDate.getTime()));
            releaseModel.setVirtualLength(false);
        } else {
            // The virtual flag marks rows where at least one date was filled in from the current
            // date; a release with no dates at all spans today to today plus seven days.
            releaseModel.setVirtualLength(true);
            // One of them is missing -> VirtualLength is needed -> means one of dates assigned
            // from today only virtually for internal usage.
            if (releaseStartDate != null) {
                releaseModel.setPlannedStartDate(ISO_DATE_FORMAT.print(releaseStartDate.getTime()));
            } else {
                // If startDate is missing then determine it with assuming today as start date.
                releaseModel.setPlannedStartDate(ISO_DATE_FORMAT.print(today));
            }
            if (releaseEndDate != null) {
                releaseModel.setPlannedEndDate(ISO_DATE_FORMAT.print(releaseEndDate.getTime()));
            } else {
                // If releaseEndDate is missing then determine it with assuming today+1 week as end date.
                releaseModel.setPlannedEndDate(ISO_DATE_FORMAT.print(todayPlusOneWeek));
            }
        }

        // Left unset when the custom field is missing or cannot be decoded as a date.
        Date actualReleaseDate = getActualReleaseDate(release, user);
        if (actualReleaseDate != null) {
            releaseModel.setActualReleaseDate(ISO_DATE_FORMAT.print(actualReleaseDate.getTime()));
        }

        releaseModel.setIssueBgColor(ColoredEntityIconProvider.getInstance().getIconBgColor(release));

        // The accumulated statistics cover the release and all of its descendants, minus the
        // excluded tracker types.
        TrackerItemStatsDto accumulatedStat = getReleaseStat(request, user, release, excludedTrackerTypes);
        int taskNumber = accumulatedStat.getAllItems();
        int resolvedTaskNumber = accumulatedStat.getResolvedAndClosedTrackerItems();

        // Progress is a fraction from 0 to 1: 3 resolved or closed of 12 items gives 0.25; with no
        // items the guard keeps it at 0 and avoids dividing by zero.
        float progress = 0f;
        if (resolvedTaskNumber != 0 && taskNumber != 0) {
            progress = (float) resolvedTaskNumber / taskNumber;
        }

        releaseModel.setProgress(progress);
        releaseModel.setAllItemsCount(taskNumber);
        releaseModel.setResolvedOrClosedItemsCount(resolvedTaskNumber);

        // The row is added before recursing, so a parent always precedes its descendants in the
        // list.
        result.add(releaseModel);
        // Captured now because the recursive calls below keep advancing the counter field.
        Integer childParentId = currentId;

        // The criteria limit the referring items to those in release-type trackers.
        Criteria criteria = new Criteria();
        criteria.add(Restrictions.eq("TRACKER.desc_id", TrackerTypeDto.RELEASE.getId()));
        List<TrackerItemDto> referenceReleasesArray = trackerItemDao.getReferringIssues(user, release.getId(), null, null, EnumSet.of(TrackerItemDto.Flag.Deleted), criteria, 0);

        if (referenceReleasesArray != null && !referenceReleasesArray.isEmpty()) {
            // Reloads each item by id so the comparator and model see fully populated properties;
            // a null from findById is skipped.
            List<TrackerItemDto> referenceReleases = getItemsWithProperties(user, referenceReleasesArray);
            // Sorting the reloaded items makes sibling rows, and therefore their ids, follow the
            // version order.
            Collections.sort(referenceReleases, versionsComparator);

            for (TrackerItemDto referenceRelease : referenceReleases) {
                populateModel(request, user, result, childParentId, referenceRelease, true, excludedTrackerTypes);
            }
        }

        // Children are visited after the reference releases, so their rows and ids come later.
        List<TrackerItemDto> childrenArray = release.getChildren();

        if (childrenArray != null && !childrenArray.isEmpty()) {
            List<TrackerItemDto> children = getItemsWithProperties(user, childrenArray);
            // Children that also refer to this release were already emitted as reference rows, so
            // they are removed here to avoid emitting them twice; this relies on equality between
            // the reloaded children and the referring items.
            children.removeAll(referenceReleasesArray);

            Collections.sort(children, versionsComparator);

            for (TrackerItemDto child : children) {
                populateModel(request, user, result, childParentId, child, false, excludedTrackerTypes);
            }
        }
    }

    /**
     * Keeps the input order and drops ids that no longer resolve, so the result can be shorter
     * than the input.
     */
    private List<TrackerItemDto> getItemsWithProperties(UserDto user, List<TrackerItemDto> items) {
        List<TrackerItemDto> result = new ArrayList<>(items.size());
        for(TrackerItemDto item : items) {
            TrackerItemDto loaded = trackerItemManager.findById(user, item.getId());
            if (loaded != null) {
                result.add(loaded);
            }
        }

        return result;
    }

    /**
     * Tries two sources in turn: the item's own release method, then the first selected option of
     * the layout choice field named "Release Method".
     */
    private Integer getReleaseMethodId(UserDto user, TrackerItemDto release) {
        TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
        BasicLayoutDto layout = fieldHandler.getBasicLayout(release.getTracker().getId());

        @SuppressWarnings("deprecation")
        NamedDto releaseMethod = release.getReleaseMethod();
        if (releaseMethod != null) {
            return releaseMethod.getId();
        }

        // Fallback to the "Release Method" choice field of the layout
        TrackerLayoutLabelDto field = layout.getFieldByName(RELEASE_METHOD_FIELD_NAME);
        // A field that is absent or not a choice field skips straight to the -1 result.
        if (field != null && field.isChoiceField()) {
            try {
                @SuppressWarnings("unchecked")
                List<? extends NamedDto> result = (List<? extends NamedDto>) field.getValue(release);
                // Only the first selected option is used; any other value type falls through to
                // -1.
                if (result != null && !result.isEmpty() && result.get(0) instanceof ReadOnlyChoiceOptionDto) {
                    ReadOnlyChoiceOptionDto selected = (ReadOnlyChoiceOptionDto) result.get(0);
                    return selected.getId();
                }

            } catch (Exception ignore) {}
        }

        return -1;
    }

    /**
     * Builds a versions view model over the release and all its descendants, with a counter that
     * reports how many items are assigned to each release, then reads this release's accumulated
     * statistics from the model's info map.
     */
    private TrackerItemStatsDto getReleaseStat(HttpServletRequest request, UserDto user, TrackerItemDto release, Set<TrackerTypeDto> excludedTrackerTypes) {
        VersionsViewModel versionsModel = new VersionsViewModel(request, user);
        versionsModel.setTypesExcludedFromStats(excludedTrackerTypes);
        versionsModel.setTrackerItems(versionControllerSupport.findReleaseAndAllDescendants(user, release));
        versionsModel.setVersionIssuesCounter(new Function<TrackerItemDto, Integer>() {
            @Override
            @Nullable
            public Integer apply(@Nullable TrackerItemDto providedRelease) {
                // A null release counts as zero items.
                if (providedRelease == null) {
                    return 0;
                }
                List<TrackerItemDto> items = trackerItemManager.findTrackerItemsByRelease(user, providedRelease.getId(), true);
                return new Integer(items.size());
            }
        });

        Map<TrackerItemDto, VersionsViewModel.Info> statsInfo = versionsModel.getInfo();
        VersionsViewModel.Info statInfo = statsInfo.get(release);

        return statInfo.getAccumulatedStats();
    }

    /**
     * Reads the release's custom field value and decodes it as a date; any decode failure or
     * unexpected type yields null.
     */
    private Date getActualReleaseDate(TrackerItemDto release, UserDto user) {
        String customFieldValue = release.getCustomField(0); // actual release date custom field
        Date actualReleaseDate = null;
        try {
            actualReleaseDate = (Date) TrackerLayoutLabelDto.decodeString(user, customFieldValue, 3);
        } catch (Exception e) {
            // ignore, no actual release date is available.
        }
        return actualReleaseDate;
    }
}
