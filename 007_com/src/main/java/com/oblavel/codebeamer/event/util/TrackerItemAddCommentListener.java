/*
 * Watches tracker item updates and attachment additions, and moves an item that just got a new
 * comment or attachment from one of a configured set of statuses to a target status. The rules
 * come from a properties file in the home directory. At startup init reads that file into
 * per-tracker status changes and per-project excluded roles, using defaults where an entry gives
 * none. Before each check, changeStatusOfTrackerItem reloads the file if it has changed since the
 * last load, then tests the tracker, the current status, the target option and the acting user's
 * project roles. The new status is saved through the item manager without sending email or
 * checking permissions.
 */
package com.oblavel.codebeamer.event.util;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.TrackerItemListener;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.Membership;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.stereotype.Component;

/**
 * Registered as a component, so Spring injects the DAOs and calls init once after construction.
 */
@Component
public class TrackerItemAddCommentListener implements TrackerItemListener {

    private static final Logger log = Logger.getLogger(TrackerItemAddCommentListener.class);

    /**
     * File name resolved against the home directory by getFile; keys look like
     * default_statuses_from, project.0.exclusion_role or tracker.0.status_to.
     */
    private static final String TRACKER_ITEM_ADD_COMMENT_FILE = "item-add-comment.properties";

    /**
     * Prefixes for the default and per-project keys; default keys join with "_", numbered project
     * keys with ".".
     */
    private static final String PROJECT_PREFIX = "project";
    private static final String DEFAULT_PREFIX = "default";
    private static final String EXCLUSION_ROLE_PREFIX = "exclusion_role";

    /**
     * Prefixes for numbered tracker keys such as tracker.0, tracker.0.statuses_from and
     * tracker.0.status_to.
     */
    private static final String TRACKER_PREFIX = "tracker";
    private static final String STATUSES_FROM_PREFIX = "statuses_from";
    private static final String STATUS_TO_PREFIX = "status_to";

    /**
     * Static lock used only around the reload in changeStatusOfTrackerItem, so two events never
     * reload the file at the same moment.
     */
    private static final Object mutex = new Object();

    /**
     * Project id to roles whose members don't trigger the status change; projects without their
     * own roles share the defaultRoles set instance.
     */
    private final Map<Integer, Set<RoleDto>> statusChangeExcludeRolesByProjects = new HashMap<>();

    /**
     * Tracker id to its status rule; trackers missing from this map are never changed.
     */
    private final Map<Integer, TrackerStatusChange> statusChangeByTracker = new HashMap<>();

    /**
     * Kept as one instance and cleared in place, so project entries that point to it stay valid
     * across reloads.
     */
    private final Set<RoleDto> defaultRoles = new HashSet<>();

    /**
     * Fallback from-statuses and target status for tracker entries that omit their own; the
     * from-set is empty when default_statuses_from is blank.
     */
    private TrackerStatusChange defaultTrackerStatusChange;

    /**
     * Set only by init; while false, changeStatusOfTrackerItem returns without looking at the file
     * again.
     */
    private boolean fileExists = false;

    /**
     * Modification time of the file at the last successful load, compared with the file's current
     * time to decide on a reload.
     */
    private Date lastModified = null;

    @Autowired
    private RoleDao roleDao;

    @Autowired
    private TrackerDao trackerDao;

    @Autowired
    private ProjectDao projectDao;

    @Autowired
    private TrackerLayoutDao trackerLayoutDao;

    @Autowired
    private TrackerItemManager trackerItemManager;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * One rule: from-statuses are stored trimmed and lower-cased for case-insensitive matching,
     * while the target status keeps its case and must match an option name exactly.
     */
    private static class TrackerStatusChange {

        private Set<String> fromStatuses;
        private String toStatus;

        public TrackerStatusChange(Set<String> fromStatuses, String toStatus) {
            this.fromStatuses = fromStatuses;
            this.toStatus = toStatus;
        }

        public Set<String> getFromStatuses() {
            return fromStatuses;
        }

        public String getToStatus() {
            return toStatus;
        }
    }

    /**
     * Also called by changeStatusOfTrackerItem to reload; any error is caught and logged, so a bad
     * file never stops startup.
     */
    @PostConstruct
    public void init() {
        log.info("Load the following properties file : " + TRACKER_ITEM_ADD_COMMENT_FILE );
        // Empties every map first so entries removed from the file don't survive a reload.
        clear();

        Properties properties = new Properties();

        try {
            File file = getFile();
            if (file.exists() && file.canRead()) {
                fileExists = true;

                FileInputStream fis = null;

                try {
                    fis = new FileInputStream(file);
                    properties.load(fis);

                    // For example default_statuses_from = Closed, Resolved becomes the entries
                    // closed and resolved.
                    String fromStatusesProperty = properties.getProperty( DEFAULT_PREFIX + "_" + STATUSES_FROM_PREFIX );
                    String[] fromStatuses = null;

                    if(StringUtils.isNotBlank(fromStatusesProperty)) {
                        fromStatuses = fromStatusesProperty.trim().split(",");
                        for (int j = 0; j < fromStatuses.length; j++) {
                            fromStatuses[j] = fromStatuses[j].trim().toLowerCase();
                        }
                    }

                    String toStatus = null;
                    String toStatusProperty = properties.getProperty( DEFAULT_PREFIX + "_" + STATUS_TO_PREFIX );
                    if(StringUtils.isNotBlank(toStatusProperty)) {
                        toStatus = toStatusProperty.trim();
                    }

                    // A missing default_statuses_from gives an empty set, so trackers that fall
                    // back to it never match any status.
                    defaultTrackerStatusChange = new TrackerStatusChange(new HashSet(fromStatuses != null ? Arrays.asList(fromStatuses) : Collections.emptyList()), toStatus);
                    // Filled before the project loop, because projects without their own roles are
                    // pointed at this set.
                    defaultRoles.addAll(getRoles(properties, DEFAULT_PREFIX + "_"));

                    // Reads project.0, project.1 and so on, stopping at the first key that is
                    // missing or not an integer; numbering must be contiguous from 0.
                    for (int i = 0; ; i++) {
                        String currentKey = PROJECT_PREFIX + '.' + i;
                        Integer projectId = Common.tryToCreateInteger(properties.getProperty(currentKey));

                        if (projectId != null) {

                            // When a project id is listed twice, the first entry's roles win.
                            if (statusChangeExcludeRolesByProjects.containsKey(projectId)) {
                                continue;
                            }

                            Set<RoleDto> rolesToProject = getRoles(properties, currentKey + ".");
                            if (!rolesToProject.isEmpty()) {
                                statusChangeExcludeRolesByProjects.put(projectId, rolesToProject);
                            } else {
                                // A project listed with no exclusion_role, or only unknown role
                                // names, gets the default roles.
                                statusChangeExcludeRolesByProjects.put(projectId,  defaultRoles );
                            }
                        } else {
                            break;
                        }
                    }

                    // Reads tracker.0, tracker.1 and so on until the first missing key; each value
                    // is a comma-separated list of tracker ids that share one rule.
                    for (int i = 0; ; i++) {
                        String currentKey = TRACKER_PREFIX + '.' + i;

                        if(properties.getProperty(currentKey) == null) {
                            break;
                        }

                        String[] trackerFromStatuses = null;
                        String trackerToStatus = null;
                        String trackerFromStatusesProperty = properties.getProperty(currentKey + "." + STATUSES_FROM_PREFIX);
                        if(StringUtils.isNotBlank(trackerFromStatusesProperty)) {
                            trackerFromStatuses = trackerFromStatusesProperty.trim().split(",");
                            for (int j = 0; j < trackerFromStatuses.length; j++) {
                                trackerFromStatuses[j] = trackerFromStatuses[j].trim().toLowerCase();
                            }
                        }
                        String trackerToStatusProperty = properties.getProperty(currentKey + "." + STATUS_TO_PREFIX);
                        if(StringUtils.isNotBlank(trackerToStatusProperty)) {
                            trackerToStatus = trackerToStatusProperty.trim();
                        }

                        // For example tracker.0 = 12, 13 with tracker.0.status_to = Reopened gives
                        // trackers 12 and 13 the same rule.
                        String[] trackerIds = properties.getProperty(currentKey).split(",");
                        for (String trackerIdString : trackerIds) {
                            Integer trackerId = Common.tryToCreateInteger(trackerIdString.trim());
                            // Ids that don't parse or don't exist in the database are skipped
                            // without a warning.
                            if (trackerId != null && trackerDao.findById(trackerId) != null) {
                                // Missing from-statuses or target status fall back to the
                                // defaults; a tracker listed again under a later index takes the
                                // later rule.
                                statusChangeByTracker.put( trackerId, new TrackerStatusChange(new HashSet(trackerFromStatuses != null ? Arrays.asList(trackerFromStatuses) : defaultTrackerStatusChange.getFromStatuses()), (trackerToStatus != null ? trackerToStatus : defaultTrackerStatusChange.getToStatus())));
                            }
                        }
                    }
                } finally {
                    if (fis != null) {
                        IOUtils.closeQuietly(fis);
                    }
                }
                // Recorded after parsing, so later calls reload only when the file's time moves
                // past this value.
                lastModified =  new Date(file.lastModified());
            } else {
                log.info( TRACKER_ITEM_ADD_COMMENT_FILE + " doesn't exist.");
                fileExists = false;
            }
        } catch(Throwable t) {
            log.warn(t.getMessage(), t);
        }
    }

    /**
     * Resolves the properties file in the home directory; callers check exists and canRead
     * themselves.
     */
    private File getFile() {
        return new File(CBPaths.getInstance().getCBHomeDir(), TRACKER_ITEM_ADD_COMMENT_FILE);
    }

    /**
     * Reads prefix + exclusion_role, e.g. project.0.exclusion_role = Developer, Tester; names with
     * no matching role are dropped, so the result may be empty.
     */
    private Set<RoleDto> getRoles(Properties properties, String currentKey) {
        Set<RoleDto> rolesToProject = new HashSet<RoleDto>();
        String rolePropertyValue = properties.getProperty(currentKey + EXCLUSION_ROLE_PREFIX);
        if (StringUtils.isNotBlank(rolePropertyValue)) {
            String[] roles = rolePropertyValue.trim().split(",");
            if (roles != null) {
                for (String currentRole : roles) {
                    RoleDto dbRole = roleDao.findByName(currentRole.trim());
                    if (dbRole != null) {
                        rolesToProject.add(dbRole);
                    }
                }
            }
        }

        return rolesToProject;
    }

    /**
     * Runs the whole decision: reload if needed, then tracker rule, current status, target option
     * and user roles, and only then the update.
     */
    private void changeStatusOfTrackerItem(UserDto user, TrackerItemDto foundTrackerItem) {
        if( !fileExists ) {
            return;
        }

        // check the date of file
        File file = getFile();
        // A file that has been deleted or made unreadable keeps the last loaded rules in use.
        if (file.exists() && file.canRead()) {

            Date fileModificationDate = new Date(file.lastModified());
            if (lastModified == null  || fileModificationDate.after(lastModified) ) {
                // Double-checked: the time is read again under the lock, so when two threads see a
                // change only the first reloads.
                synchronized (mutex) {
                    fileModificationDate = new Date(file.lastModified());
                    if (lastModified == null || fileModificationDate.after(lastModified)) {
                        log.info("Reload the following properties file : " + TRACKER_ITEM_ADD_COMMENT_FILE );
                        init();
                    }
                }
            }
        }

        Integer trackerId = foundTrackerItem.getTracker().getId();

        TrackerStatusChange statusChangesToTracker = statusChangeByTracker.get( trackerId );
        if( statusChangesToTracker == null ) {
            return;
        }

        NamedDto currentStatus = foundTrackerItem.getStatus();
        // Compares the lower-cased current status with the stored set, e.g. "Resolved" matches the
        // entry resolved.
        if( !statusChangesToTracker.getFromStatuses().contains(currentStatus.getName().toLowerCase()) ) {
            return;
        }

        // Returns null when no option name equals the target exactly, including when the target is
        // null, and then nothing changes.
        NamedDto toStatus = findStatus(trackerId, statusChangesToTracker.getToStatus());
        if (toStatus == null ) {
            return;
        }

        // Null when the project was not listed in the file; the else branch below treats that like
        // an empty set.
        Set<RoleDto> excludeRoles = statusChangeExcludeRolesByProjects.get( foundTrackerItem.getProject().getId() );
        Membership membership = projectDao.getPrincipalProjectMembership(ReferenceDto.of(user), foundTrackerItem.getProject().getId(), false);
        if(membership != null) {
            // Copied so that retainAll and clear don't modify the membership's own role list.
            Set<Integer> projectRoleIdsToUser = new HashSet<Integer>(membership.getRoleIds());

            // Keeps only the user's role ids that are excluded, e.g. user roles {3, 7} with
            // excluded {7} leave {7}, which blocks the change.
            if (excludeRoles != null && !excludeRoles.isEmpty()) {

                projectRoleIdsToUser.retainAll(PersistenceUtils.grabIds(new Collection[]{excludeRoles}));
            } else {
                // With no excluded roles every project member qualifies; users with no membership
                // are never handled.
                projectRoleIdsToUser.clear();
            }

            if( projectRoleIdsToUser.isEmpty() ) {
                // The item manager takes its action data from a request, so a mock one is built
                // with the Spring context and the user's locale.
                final MockHttpServletRequest mockRequest = ControllerUtils.createMockRequestWithSpringContext(this.applicationContext);
                mockRequest.addPreferredLocale(user.getLocale());
                try {

                    // Loads the item again and changes a clone, so the event's object is left
                    // unchanged.
                    foundTrackerItem = trackerItemManager.findById(user, foundTrackerItem.getId() );
                    foundTrackerItem = foundTrackerItem.clone();
                    foundTrackerItem.setStatus( toStatus );
                    ActionData actionData = new ActionData(mockRequest);
                    // Skips email, permission checks, reference validation and missing hidden
                    // field values, so users without edit rights still trigger the change.
                    EnumSet<TrackerItemManager.ActionOptions> options = EnumSet.of(TrackerItemManager.ActionOptions.DONT_SEND_EMAIL,
                            TrackerItemManager.ActionOptions.NO_PERMISSION_CHECK,
                            TrackerItemManager.ActionOptions.NO_REFERENCE_VALIDATION,
                            TrackerItemManager.ActionOptions.IGNORE_MISSING_HIDDEN_FIELD_VALUES);
                    actionData.setData(options);

                    this.trackerItemManager.update( user, foundTrackerItem, actionData);
                } catch(Exception e) {
                    log.warn(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Resets the parsed rules but not fileExists or lastModified, which init sets itself.
     */
    private void clear() {
        statusChangeExcludeRolesByProjects.clear();
        statusChangeByTracker.clear();
        defaultRoles.clear();
        defaultTrackerStatusChange = null;
    }

    /**
     * Linear search through the tracker's choice options using case-sensitive equals; the first
     * match wins.
     */
    protected NamedDto findStatus(Integer trackerId, String status) {
        TrackerChoiceOptionDto ret = null;

        List<TrackerChoiceOptionDto> options = this.trackerLayoutDao.findChoiceOptionsByTracker(trackerId);
        for(TrackerChoiceOptionDto currentOption : options ) {
            if(currentOption.getName().equals( status ) ) {
                ret = currentOption;
                break;
            }
        }

        return ret;
    }

    @Override
    public void trackerItemCreated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
        // nothing to do
    }

    /**
     * Reacts only after the update is done, and only when the attachment lists differ.
     */
    @Override
    public void trackerItemUpdated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
        if (event.isPreEvent()) {
            return;
        }

        // Both the source and the secondary source must be present, because their attachment lists
        // are compared.
        if (event != null &&  event.getSecondarySource() != null && event.getSource() != null &&
            hasDifferentComment(event.getSource().getAttachments(), event.getSecondarySource().getAttachments() ) ) {
            try {
                changeStatusOfTrackerItem(event.getUser(), event.getSource());
            }catch(Throwable t) {
                log.warn(t.getMessage(), t);
            }
        }
    }

    /**
     * Compares only list sizes, with null read as empty, e.g. 3 against 2 gives true; a list with
     * one entry replaced but the same size gives false.
     */
    private boolean hasDifferentComment( List<? extends ArtifactDto> currentAttachments, List<? extends ArtifactDto> previousAttachments ) {
        currentAttachments = currentAttachments != null ?  currentAttachments : Collections.<ArtifactDto>emptyList();
        previousAttachments = previousAttachments != null ?  previousAttachments : Collections.<ArtifactDto>emptyList();

        return currentAttachments.size() != previousAttachments.size();
    }

    @Override
    public void trackerItemRemoved(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
        // nothing to do
    }

    @Override
    public void trackerItemDeleted(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
        // nothing to do
    }

    @Override
    public void trackerItemEscalated(BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData> event) throws VetoException {
        // nothing to do
    }

    /**
     * Every post-event attachment addition is checked, with no comparison of before and after.
     */
    @Override
    public void attachmentAdded(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event) throws VetoException {
        if (event.isPreEvent()) {
            return;
        }

        // Errors are logged rather than thrown, so a failed status change never vetoes the
        // attachment.
        try {
            changeStatusOfTrackerItem(event.getUser(), event.getSource().getTrackerItem() );
        }catch(Throwable t) {
            log.warn(t.getMessage(), t);
        }
    }

    @Override
    public void attachmentUpdated(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event) throws VetoException {
        // nothing to do
    }

    @Override
    public void attachmentRemoved(BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData> event) throws VetoException {
        // nothing to do
    }
}
