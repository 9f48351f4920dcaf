/*
 * Serves the sysadmin audit pages: it lists login, action and permission audit entries with
 * filters, paging and sorting, exports those lists to Excel or PDF, diffs one permission change
 * against its predecessor, returns parsed entry details as JSON, and saves which event types are
 * logged. Handlers check sysadmin rights, then turn comma-separated request parameters into id
 * lists, a date range clipped to the form's submit time and an order-by, and pass them to
 * AuditService. The @ModelAttribute methods run before every handler and rebuild the form state
 * the JSP reads. Exports page through the service 1000 entries at a time into a temporary file
 * that is then copied to the response.
 */
package com.oblavel.codebeamer.controller.admin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.TrackerController;
import com.oblavel.codebeamer.controller.admin.export.ActionsExcelExporter;
import com.oblavel.codebeamer.controller.admin.export.ActionsPdfExporter;
import com.oblavel.codebeamer.controller.admin.export.AuditTrailEntryDtoWrapper;
import com.oblavel.codebeamer.controller.admin.export.Exporter;
import com.oblavel.codebeamer.controller.admin.export.ExporterType;
import com.oblavel.codebeamer.controller.admin.export.LoginListExcelExporter;
import com.oblavel.codebeamer.controller.admin.export.LoginListPdfExporter;
import com.oblavel.codebeamer.controller.admin.export.PermissionsExcelExporter;
import com.oblavel.codebeamer.controller.admin.export.PermissionsPdfExporter;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.audittrail.AccessPerm;
import com.oblavel.codebeamer.controller.support.audittrail.Permission;
import com.oblavel.codebeamer.controller.support.audittrail.PermissionValue;
import com.oblavel.codebeamer.controller.support.audittrail.ProjectRolePermission;
import com.oblavel.codebeamer.controller.support.audittrail.Role;
import com.oblavel.codebeamer.controller.support.audittrail.Status;
import com.oblavel.codebeamer.controller.support.audittrail.TrackerFieldPermission;
import com.oblavel.codebeamer.controller.support.audittrail.TrackerPermission;
import com.oblavel.codebeamer.controller.support.audittrail.TransitionArtifact;
import com.oblavel.codebeamer.controller.support.audittrail.User;
import com.oblavel.codebeamer.controller.support.audittrail.UserRolePermission;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.audit.AuditService;
import com.oblavel.codebeamer.manager.audit.AuditServiceException;
import com.oblavel.codebeamer.manager.audit.OrderBy;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AuditTrailDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;
import com.oblavel.codebeamer.persistence.dto.AuditTrailMetadataEntryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.struts.DateRange;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.FancyDate;

import java.beans.PropertyEditorSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.displaytag.tags.TableTagParameters;
import org.displaytag.util.ParamEncoder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Holds no per-request state of its own: besides the injected collaborators it keeps only constant
 * event-type catalogues, and every handler reads its filters from the request. Most entry points
 * call requireSysadminPermission before any work; showDiff can be told to use an artifact-level
 * check instead.
 */
@Controller
public class AuditController {
    private static final Logger logger = Logger.getLogger(AuditController.class);
    /**
     * Page size for every read() of the export adapters. Their hasMore() compares page *
     * EXPORT_SIZE with the full list size, so changing it changes how many service calls one
     * export makes but not which entries end up in the file.
     */
    private static final int EXPORT_SIZE = 1000;
    /**
     * Table ids handed to displaytag's ParamEncoder, which derives the encoded page, sort and
     * order parameter names from them. Each id has to equal the id of the table that produced the
     * links, or the page and sort values are read as null.
     */
    private static final String LOG_IN_OUT_TABLE_ID = "entries";
    private static final String ACTIONS_TABLE_ID = "actionEntries";
    private static final String PERMISSIONS_TABLE_ID = "permissionEntries";
    private static final String EXCEL_FILE_NAME = "export.xlsx";
    private static final String PDF_FILE_NAME = "export.pdf";
    /**
     * Fallback when the export "type" parameter is missing or is not the exact name of an
     * ExporterType constant; the default file name is kept in step with it.
     */
    private static final ExporterType DEFAULT_EXPORTER_TYPE = ExporterType.EXCEL;
    private static final String DEFAULT_FILE_NAME = EXCEL_FILE_NAME;
    /**
     * One Jackson mapper shared by every request. Each parse asks it for a reader bound to the
     * target class, so the payload JSON decides the field values and the artifact type id decides
     * the class.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();

    @Autowired
    private AuditService auditService;

    @Autowired
    private ProjectManager projectManager;

    @Autowired
    private TrackerDao trackerDao;

    @Autowired
    private TrackerItemDao trackerItemDao;

    @Autowired
    private AuditTrailDao auditTrailDao;

    @Autowired
    private MessageSource messageSource;

    @Autowired
    private ArtifactManager artifactManager;

    @Autowired
    private ArtifactDao artifactDao;

    /**
     * Renders artifactDiff.jsp for one permission audit entry. It finds the newest earlier
     * permission entry on the same object, parses both JSON payloads into the class chosen by the
     * entry's ARTIFACT_TYPE_ID metadata, and builds one ArtifactFieldDiff row per compared value,
     * counting all rows in total and the changed ones in diff. With checkSysadminPermission false
     * the sysadmin check becomes an artifact read check. The view name is the same on every path;
     * only the model contents differ.
     */
    @RequestMapping(value = "/audit/entries/diff.spr")
    public String showDiff(HttpServletRequest request, Model model, @RequestParam("entryId") Integer entryId, @RequestParam(value = "checkSysadminPermission", defaultValue = "true") boolean checkSysadminPermission) throws AccessRightsException {
        // Checked before anything is loaded, so a non-admin never reaches the service when the
        // flag is true.
        if(checkSysadminPermission) {
            requireSysadminPermission();
        }

        try {
            // load entry
            AuditTrailEntryDto newEntry = auditService.findEntryById(request.getLocale(), entryId, checkSysadminPermission);
            if(newEntry != null) {
                // Without the sysadmin check the caller must at least be able to load the artifact
                // through ArtifactManager; otherwise AccessRightsException leaves the method
                // before any history is read.
                if(!checkSysadminPermission) {
                    // check permission if sysadmin permission check is skipped
                    requirePermissionForArtifact(ControllerUtils.getCurrentUser(request), newEntry);
                }

                // load all previous permission entries
                List<AuditTrailEntryDto> revisions = auditTrailDao.findByOneMetadata(0, 0,
                        Collections.singletonList(EntityCache.ARTIFACT_TYPE), Collections.singletonList(newEntry.getObjectId()), null, null,
                        Arrays.asList(
                                AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_CREATE_LOG.name(),
                                AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG.name(),
                                AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_UPDATE_LOG.name()),
                        null, null, null, null, false);
                // The query above takes only the three artifact permission event types for this
                // object id under the ARTIFACT_TYPE metadata, so the list includes newEntry
                // itself. Metadata is loaded onto the whole list in one call.
                auditTrailDao.loadMetadata(revisions);

                // Stays null when this is the first permission entry for the object; every branch
                // below then treats the old side as absent and marks each row as different.
                AuditTrailEntryDto oldEntry = null;
                // find the previous entry
                if(CollectionUtils.isNotEmpty(revisions)) {
                    // Sorts newest first so that the first revision strictly older than newEntry
                    // is its direct predecessor. Entries with the same timestamp compare as equal
                    // and keep their relative order.
                    Collections.sort(revisions, new Comparator<AuditTrailEntryDto>() {
                        @Override
                        public int compare(AuditTrailEntryDto o1, AuditTrailEntryDto o2) {
                            int result = 0;
                            if(o1.getCreatedAt().after(o2.getCreatedAt())) {
                                result = -1;
                            } else if(o1.getCreatedAt().before(o2.getCreatedAt())) {
                                result = 1;
                            }

                            return result;
                        }
                    });
                    for(AuditTrailEntryDto revision : revisions) {
                        // Strict before skips newEntry and anything created at the same instant.
                        // Example: revisions at 10:00, 09:00 and 08:00 with newEntry at 09:00 skip
                        // the first two and pick the 08:00 entry.
                        if(revision.getCreatedAt().before(newEntry.getCreatedAt())) {
                            // Reloaded by id rather than taken from the list, so the old entry
                            // comes back in the same form as newEntry from the single-entry
                            // lookup.
                            oldEntry = auditTrailDao.findEntryById(revision.getId());
                            break;
                        }
                    }
                }

                // The type id in the metadata picks the JSON shape; if it is absent or not numeric
                // no diff is built and the model gets none of the five diff attributes.
                Integer typeId = null;
                for(AuditTrailMetadataEntryDto metadata : newEntry.getMetadatas()) {
                    if(AuditTrailMetadataEntryDto.AuditTrailMetadataKey.ARTIFACT_TYPE_ID.name().equals(metadata.getkeyName())) {
                        typeId = Common.tryToCreateInteger(metadata.getKeyValue());

                        break;
                    }
                }

                if(typeId != null) {
                    // total counts every row added to diffs and diff only the rows flagged as
                    // different; both end up in the model as totalCount and differenceCount.
                    int total = 0;
                    int diff = 0;

                    List<ArtifactFieldDiff> diffs = new ArrayList<>();
                    // The revision query was filtered on newEntry's object id, so both lookups use
                    // the same id: original is the same artifact when a predecessor exists and
                    // null otherwise.
                    ArtifactDto copy = artifactDao.findById(newEntry.getObjectId());
                    ArtifactDto original = oldEntry != null ? artifactDao.findById(oldEntry.getObjectId()) : null;

                    // Types 16 and 36 share the TrackerPermission payload; delete entries are
                    // skipped because a removed permission set has nothing to show on the new
                    // side.
                    if(typeId.intValue() == 16 || typeId.intValue() == 36) {
                        if(newEntry.getEvent() != AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG) {
                            // collect diff values
                            TrackerPermission newTrackerPermission = null;
                            // One try covers both parses: if the new payload fails, no rows are
                            // built; if only the old one fails, the new side stays and every row
                            // is counted as changed.
                            TrackerPermission oldTrackerPermission = null;
                            try {
                                newTrackerPermission = (TrackerPermission)jsonMapper.readerFor(TrackerPermission.class).readValue(newEntry.getDetails());
                                // An older delete entry counts as no previous state, just like
                                // having no predecessor at all.
                                if(oldEntry != null && oldEntry.getEvent() != AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG) {
                                    oldTrackerPermission = (TrackerPermission)jsonMapper.readerFor(TrackerPermission.class).readValue(oldEntry.getDetails());
                                }
                            } catch(Exception ex) {
                                logger.error(String.format("Error occurred when tried to parse audit entry json data, new entry id: %s, old entry id: %s", newEntry != null ? newEntry.getId() : "", oldEntry != null ? oldEntry.getId() : ""), ex);
                            }

                            if(newTrackerPermission != null) {
                                // Builds a grid of one row per role and tracker permission.
                                // Example: 3 roles and 4 tracker permissions give 12 rows and
                                // raise total by 12.
                                for(Role role : newTrackerPermission.getRoles()) {
                                    for(PermissionValue trackerPermission : newTrackerPermission.getTrackerPermissions()) {
                                        // Maps the permission name onto the persistence enum so
                                        // its check() can read the stored access value; a name
                                        // with no matching constant throws
                                        // IllegalArgumentException, which showDiff does not catch.
                                        com.oblavel.codebeamer.persistence.dto.TrackerPermission trackerPermissionInstance = com.oblavel.codebeamer.persistence.dto.TrackerPermission.valueOf(trackerPermission.getName());
                                        boolean different = false;

                                        // select new value of permission checkbox
                                        boolean newValue = false;
                                        // The first Permission whose role id equals this role
                                        // decides the checkbox state through check(access); a role
                                        // with no Permission entry reads as unchecked.
                                        for(Permission newPermission : newTrackerPermission.getPermissions()) {
                                            if(role != null && newPermission.getRole() != null && role.getId().intValue() == newPermission.getRole().intValue()) {
                                                newValue = trackerPermissionInstance.check(newPermission.getAccess());

                                                break;
                                            }
                                        }

                                        // select old value of permission checkbox
                                        boolean oldValue = false;
                                        // Same lookup on the old payload; with no old payload the
                                        // value stays false and is never shown.
                                        if(oldTrackerPermission != null) {
                                            for(Permission oldPermission : oldTrackerPermission.getPermissions()) {
                                                if(role != null && oldPermission.getRole() != null && role.getId().intValue() == oldPermission.getRole().intValue()) {
                                                    oldValue = trackerPermissionInstance.check(oldPermission.getAccess());

                                                    break;
                                                }
                                            }
                                        }

                                        // With no old payload every row counts as changed, so a
                                        // first-ever entry shows its whole grid as differences.
                                        total++;
                                        // compare the two value
                                        if(newValue != oldValue || oldTrackerPermission == null) {
                                            diff++;
                                            different = true;
                                        }

                                        // The row key is "roleId-permissionId", for example role 5
                                        // and permission 2 give "5-2". Both sides render as
                                        // disabled checkboxes labelled with the localized
                                        // permission name; the old side is empty when there is no
                                        // old payload.
                                        diffs.add(new ArtifactFieldDiff(null,
                                                Pair.of(
                                                        new ArtifactField(role.getName(),
                                                                String.valueOf(role.getId()) + "-" + String.valueOf(trackerPermission.getId()),
                                                                Boolean.FALSE),
                                                        new ArtifactField(oldTrackerPermission == null ? "" : role.getName(),
                                                                String.valueOf(role.getId()) + "-" + String.valueOf(trackerPermission.getId()),
                                                                Boolean.FALSE)),
                                                newValue,
                                                oldTrackerPermission == null ? "" : oldValue,
                                                String.format("<input type=\"checkbox\" value=\"%s\" %s disabled/>%s",
                                                        trackerPermission.getName(),
                                                        newValue ? "checked" : "",
                                                        getPermissionName(trackerPermission.getName(), request.getLocale())),
                                                oldTrackerPermission == null ? "" :
                                                        String.format("<input type=\"checkbox\" value=\"%s\" %s disabled/>%s",
                                                                trackerPermission.getName(),
                                                                oldValue ? "checked" : "",
                                                                getPermissionName(trackerPermission.getName(), request.getLocale())),
                                                different,
                                                false,
                                                true,
                                                true));
                                    }
                                }
                            }
                        }
                    }

                    // Type 23 carries a TransitionArtifact payload, and only its default
                    // permission block is compared, as one row.
                    if(typeId.intValue() == 23) {
                        if(newEntry.getEvent() != AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG) {
                            // collect diff values
                            TransitionArtifact newTransitionArtifact = null;
                            TransitionArtifact oldTransitionArtifact = null;
                            try {
                                newTransitionArtifact = (TransitionArtifact)jsonMapper.readerFor(TransitionArtifact.class).readValue(newEntry.getDetails());
                                if(oldEntry != null && oldEntry.getEvent() != AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG) {
                                    oldTransitionArtifact = (TransitionArtifact)jsonMapper.readerFor(TransitionArtifact.class).readValue(oldEntry.getDetails());
                                }
                            } catch(Exception ex) {
                                logger.error(String.format("Error occurred when tried to parse audit entry json data, new entry id: %s, old entry id: %s", newEntry != null ? newEntry.getId() : "", oldEntry != null ? oldEntry.getId() : ""), ex);
                            }

                            if(newTransitionArtifact != null) {
                                Locale locale = request.getLocale();
                                // A TransitionArtifact keeps all its permissions under status key
                                // 0, so the default block is its only block; the old side is built
                                // the same way from a payload that may be null.
                                Map<Integer, Role> newRolesById = getRolesById(newTransitionArtifact);
                                Map<Integer, List<Permission>> newPermissionsByStatus = getPermissionsByStatus(newTransitionArtifact);
                                Map<String, Object> newDefaultPermissionsValue = getDefaultPermissionValue(newTransitionArtifact, newPermissionsByStatus, newRolesById, false, locale);

                                Map<Integer, Role> oldRolesById = getRolesById(oldTransitionArtifact);
                                Map<Integer, List<Permission>> oldPermissionsByStatus = getPermissionsByStatus(oldTransitionArtifact);
                                // The old side is built with original=true, so its HTML div id
                                // ends in "-original" instead of "-new".
                                Map<String, Object> oldDefaultPermissionsValue = getDefaultPermissionValue(oldTransitionArtifact, oldPermissionsByStatus, oldRolesById, true, locale);

                                // The maps are empty when the payload has no permissions; then
                                // "value" is null and the row below is not added.
                                Object newDefaultPermissionsObjectValue = newDefaultPermissionsValue.get("value");
                                String newDefaultPermissionsStringValue = (String)newDefaultPermissionsValue.get("stringValue");

                                Object oldDefaultPermissionsObjectValue = oldDefaultPermissionsValue.get("value");
                                String oldDefaultPermissionsStringValue = (String)oldDefaultPermissionsValue.get("stringValue");

                                boolean different = false;
                                // The row appears only when the new payload has default
                                // permissions; the compared value is the raw Permission list, so
                                // equality is that of the list and its elements.
                                if(newDefaultPermissionsObjectValue != null) {
                                    different = false;
                                    total++;
                                    List<String> highlightedDiffs = null;
                                    // Counts as changed whenever the two lists are not equal,
                                    // which includes an old side that is null.
                                    if((newDefaultPermissionsObjectValue != null && !newDefaultPermissionsObjectValue.equals(oldDefaultPermissionsObjectValue)) || (oldDefaultPermissionsObjectValue != null && !oldDefaultPermissionsObjectValue.equals(newDefaultPermissionsObjectValue))) {
                                        different = true;
                                        diff++;
                                    }

                                    // Key "2" marks the default-settings row here and in the
                                    // tracker field branch, while "1" marks access control and "3"
                                    // a status row.
                                    diffs.add(new ArtifactFieldDiff(null,
                                            Pair.of(
                                                    new ArtifactField(messageSource.getMessage("sysadmin.audit.diff.defaultsettings", null, "Default settings", locale), "2", Boolean.FALSE),
                                                    new ArtifactField(messageSource.getMessage("sysadmin.audit.diff.defaultsettings", null, "Default settings", locale), "2", Boolean.FALSE)),
                                            newDefaultPermissionsObjectValue,
                                            oldDefaultPermissionsObjectValue,
                                            highlightedDiffs != null ? highlightedDiffs.get(0) : newDefaultPermissionsStringValue != null ? newDefaultPermissionsStringValue : "",
                                            highlightedDiffs != null ? highlightedDiffs.get(1) : oldDefaultPermissionsStringValue != null ? oldDefaultPermissionsStringValue : "",
                                            different,
                                            false,
                                            true,
                                            true));
                                }
                            }
                        }
                    }


                    // Type 19 carries a ProjectRolePermission payload. getProjectPermissions lists
                    // every possible permission, while getPermissions lists the granted ones by
                    // id, and the two are joined through the enum ordinal.
                    if(typeId.intValue() == 19) {
                        if(newEntry.getEvent() != AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG) {
                            // collect diff values
                            ProjectRolePermission newProjectRolePermission = null;
                            ProjectRolePermission oldProjectRolePermission = null;
                            try {
                                newProjectRolePermission = (ProjectRolePermission)jsonMapper.readerFor(ProjectRolePermission.class).readValue(newEntry.getDetails());
                                if(oldEntry != null && oldEntry.getEvent() != AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG) {
                                    oldProjectRolePermission = (ProjectRolePermission)jsonMapper.readerFor(ProjectRolePermission.class).readValue(oldEntry.getDetails());
                                }
                            } catch(Exception ex) {
                                logger.error(String.format("Error occurred when tried to parse audit entry json data, new entry id: %s, old entry id: %s", newEntry != null ? newEntry.getId() : "", oldEntry != null ? oldEntry.getId() : ""), ex);
                            }

                            if(newProjectRolePermission != null) {
                                // Collects granted permission ids into a set for membership tests;
                                // null entries in the payload are skipped.
                                Set<Integer> selectedNewPermissions = new HashSet<>();
                                for(PermissionValue newPermission : newProjectRolePermission.getPermissions()) {
                                    if(newPermission != null) {
                                        selectedNewPermissions.add(newPermission.getId());
                                    }
                                }

                                Set<Integer> selectedOldPermissions = new HashSet<>();
                                if(oldProjectRolePermission != null) {
                                    for(PermissionValue oldPermission : oldProjectRolePermission.getPermissions()) {
                                        if(oldPermission != null) {
                                            selectedOldPermissions.add(oldPermission.getId());
                                        }
                                    }
                                }

                                for(PermissionValue projectPermission : newProjectRolePermission.getProjectPermissions()) {
                                    // The checkbox is checked when this permission's
                                    // ProjectPermission ordinal is among the granted ids. Example:
                                    // ordinal 3 with granted ids {1, 3} is checked. The ids
                                    // therefore follow the enum's declaration order.
                                    ProjectPermission projectPermissionInstance = ProjectPermission.valueOf(projectPermission.getName());
                                    boolean different = false;

                                    // select new value of project permission checkbox
                                    boolean newValue = selectedNewPermissions.contains(projectPermissionInstance.ordinal());

                                    // select old value of project permission checkbox
                                    boolean oldValue = selectedOldPermissions.contains(projectPermissionInstance.ordinal());

                                    // As in the tracker grid, a missing old payload marks every
                                    // permission row as changed.
                                    total++;
                                    // compare the two value
                                    if(newValue != oldValue || oldProjectRolePermission == null) {
                                        diff++;
                                        different = true;
                                    }

                                    // Row key is the permission id; the new label is localized
                                    // through getPermissionName while the old label is the raw
                                    // name, and is empty without an old payload.
                                    diffs.add(new ArtifactFieldDiff(null,
                                            Pair.of(
                                                    new ArtifactField(getPermissionName(projectPermission.getName(), request.getLocale()), String.valueOf(projectPermission.getId()), Boolean.FALSE),
                                                    new ArtifactField(oldProjectRolePermission == null ? "" : projectPermission.getName(), String.valueOf(projectPermission.getId()), Boolean.FALSE)),
                                            newValue,
                                            oldProjectRolePermission == null ? "" : oldValue,
                                            String.format("<input type=\"checkbox\" %s disabled/>",
                                                    newValue ? "checked" : ""),
                                            oldProjectRolePermission == null ? "" :
                                                    String.format("<input type=\"checkbox\" %s disabled/>",
                                                            oldValue ? "checked" : ""),
                                            different,
                                            false,
                                            true,
                                            true));
                                }
                            }
                        }
                    }

                    // Type 18 carries a UserRolePermission payload: the checkbox rows work exactly
                    // like the project role branch, using UserPermission ordinals, and are
                    // followed by one row per member user.
                    if(typeId.intValue() == 18) {
                        if(newEntry.getEvent() != AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG) {
                            // collect diff values
                            UserRolePermission newUserRolePermission = null;
                            UserRolePermission oldUserRolePermission = null;
                            try {
                                newUserRolePermission = (UserRolePermission)jsonMapper.readerFor(UserRolePermission.class).readValue(newEntry.getDetails());
                                if(oldEntry != null && oldEntry.getEvent() != AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG) {
                                    oldUserRolePermission = (UserRolePermission)jsonMapper.readerFor(UserRolePermission.class).readValue(oldEntry.getDetails());
                                }
                            } catch(Exception ex) {
                                logger.error(String.format("Error occurred when tried to parse audit entry json data, new entry id: %s, old entry id: %s", newEntry != null ? newEntry.getId() : "", oldEntry != null ? oldEntry.getId() : ""), ex);
                            }

                            // Nothing is built when the new payload is missing or failed to parse.
                            if(newUserRolePermission != null) {
                                // Checkboxes
                                Set<Integer> selectedNewPermissions = new HashSet<>();
                                for(PermissionValue newPermission : newUserRolePermission.getPermissions()) {
                                    if(newPermission != null) {
                                        selectedNewPermissions.add(newPermission.getId());
                                    }
                                }

                                Set<Integer> selectedOldPermissions = new HashSet<>();
                                if(oldUserRolePermission != null) {
                                    for(PermissionValue oldPermission : oldUserRolePermission.getPermissions()) {
                                        if(oldPermission != null) {
                                            selectedOldPermissions.add(oldPermission.getId());
                                        }
                                    }
                                }

                                for(PermissionValue userPermission : newUserRolePermission.getUserPermissions()) {
                                    // A name with no UserPermission constant throws
                                    // IllegalArgumentException out of showDiff.
                                    UserPermission userPermissionInstance = UserPermission.valueOf(userPermission.getName());
                                    boolean different = false;

                                    // select new value of checkbox
                                    boolean newValue = selectedNewPermissions.contains(userPermissionInstance.ordinal());

                                    // select old value of checkbox
                                    boolean oldValue = selectedOldPermissions.contains(userPermissionInstance.ordinal());

                                    // A missing old payload marks every checkbox row as changed.
                                    total++;
                                    // compare the two value
                                    if(newValue != oldValue || oldUserRolePermission == null) {
                                        diff++;
                                        different = true;
                                    }

                                    diffs.add(new ArtifactFieldDiff(null,
                                            Pair.of(
                                                    new ArtifactField(getPermissionName(userPermission.getName(), request.getLocale()), String.valueOf(userPermission.getId()), Boolean.FALSE),
                                                    new ArtifactField(oldUserRolePermission == null ? "" : userPermission.getName(), String.valueOf(userPermission.getId()), Boolean.FALSE)),
                                            newValue,
                                            oldUserRolePermission == null ? "" : oldValue,
                                            String.format("<input type=\"checkbox\" %s disabled/>",
                                                    newValue ? "checked" : ""),
                                            oldUserRolePermission == null ? "" :
                                                    String.format("<input type=\"checkbox\" %s disabled/>",
                                                            oldValue ? "checked" : ""),
                                            different,
                                            false,
                                            true,
                                            true));
                                }

                                // Users
                                Map<Integer, User> selectedNewUsers = new HashMap<>();
                                // Users are keyed by id, so a user listed twice collapses into one
                                // entry with the later one kept.
                                for(User user: newUserRolePermission.getUsers()) {
                                    selectedNewUsers.put(user.getId(), user);
                                }
                                Map<Integer, User> selectedOldUsers = new HashMap<>();
                                if(oldUserRolePermission != null) {
                                    for(User user: oldUserRolePermission.getUsers()) {
                                        selectedOldUsers.put(user.getId(), user);
                                    }
                                }

                                // Rows cover the union of both sides' user ids. Example: new {1,
                                // 2} and old {2, 3} give three rows, with users 1 and 3 marked
                                // changed, so total rises by 3 and diff by 2.
                                Set<Integer> userIds = new HashSet<>(selectedNewUsers.keySet());
                                if(selectedOldUsers != null) {
                                    userIds.addAll(selectedOldUsers.keySet());
                                }
                                for(Integer userId : userIds) {
                                    User newUserValue = selectedNewUsers.get(userId);
                                    User oldUserValue = selectedOldUsers == null ? null : selectedOldUsers.get(userId);

                                    total++;

                                    boolean different = false;
                                    // A user counts as changed only by being added or removed; a
                                    // renamed user present on both sides is not flagged.
                                    if(newUserValue == null || oldUserValue == null) {
                                        diff++;
                                        different = true;
                                    }

                                    // The row key is the user id taken from whichever side has the
                                    // user; each side shows "[id] name" or an empty string.
                                    diffs.add(new ArtifactFieldDiff(null,
                                            Pair.of(
                                                    new ArtifactField("", String.valueOf(newUserValue == null ? oldUserValue.getId() : newUserValue.getId()), Boolean.FALSE),
                                                    new ArtifactField("", String.valueOf(newUserValue == null ? oldUserValue.getId() : newUserValue.getId()), Boolean.FALSE)),
                                            newUserValue == null ? "" : newUserValue.getName(),
                                            oldUserValue == null ? "" : oldUserValue.getName(),
                                            newUserValue == null ? "" : String.format("[%s] %s", newUserValue.getId(), newUserValue.getName()),
                                            oldUserValue == null ? "" : String.format("[%s] %s", oldUserValue.getId(), oldUserValue.getName()),
                                            different,
                                            false,
                                            true,
                                            true));
                                }
                            }
                        }
                    }

                    // Type 25 carries a TrackerFieldPermission payload and is diffed only for
                    // create and update events, as three kinds of rows: access control, default
                    // settings and per-status settings.
                    if(typeId.intValue() == 25) {
                        if(newEntry.getEvent() == AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_UPDATE_LOG ||
                                newEntry.getEvent() == AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_CREATE_LOG) {
                            // collect diff values
                            TrackerFieldPermission newTrackerFieldPermission = null;
                            TrackerFieldPermission oldTrackerFieldPermission = null;
                            try {
                                newTrackerFieldPermission = (TrackerFieldPermission)jsonMapper.readerFor(TrackerFieldPermission.class).readValue(newEntry.getDetails());
                                if(oldEntry != null && oldEntry.getEvent() != AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG) {
                                    oldTrackerFieldPermission = (TrackerFieldPermission)jsonMapper.readerFor(TrackerFieldPermission.class).readValue(oldEntry.getDetails());
                                }
                            } catch(Exception ex) {
                                logger.error(String.format("Error occurred when tried to parse audit entry json data, new entry id: %s, old entry id: %s", newEntry != null ? newEntry.getId() : "", oldEntry != null ? oldEntry.getId() : ""), ex);
                            }

                            // Nothing is built when the new payload is missing or failed to parse.
                            if(newTrackerFieldPermission != null) {
                                // load often used data into local variables
                                Locale locale = request.getLocale();

                                // Localized access control types in FIELD_ACL_TYPES order;
                                // getAccessCtrl is used as a position in this list, and a null
                                // value falls back to the first entry's name.
                                List<DescribeableDto> accCtrls = getFieldAccessControlTypes(request.getLocale());

                                String newAccessCtrl = null;
                                if(newTrackerFieldPermission.getAccessCtrl() != null && newTrackerFieldPermission.getAccessCtrl() <= accCtrls.size()) {
                                    newAccessCtrl = accCtrls.get(newTrackerFieldPermission.getAccessCtrl()).getName();
                                } else {
                                    newAccessCtrl = accCtrls.get(0).getName();
                                }

                                // Stays null without an old payload, so the access control row
                                // below always counts as changed in that case.
                                String oldAccessCtrl = null;
                                if(oldTrackerFieldPermission != null) {
                                    if(oldTrackerFieldPermission.getAccessCtrl() != null && oldTrackerFieldPermission.getAccessCtrl() <= accCtrls.size()) {
                                        oldAccessCtrl = accCtrls.get(oldTrackerFieldPermission.getAccessCtrl()).getName();
                                    } else {
                                        oldAccessCtrl = accCtrls.get(0).getName();
                                    }
                                }

                                // access control
                                boolean different = false;
                                // A single access control row, key "1", compared by the localized
                                // type names.
                                total++;
                                if(!newAccessCtrl.equals(oldAccessCtrl)) {
                                    different = true;
                                    diff++;
                                }
                                diffs.add(new ArtifactFieldDiff(null,
                                        Pair.of(
                                                new ArtifactField(messageSource.getMessage("sysadmin.audit.diff.accesscontrol", null, "Access Control", locale), "1", Boolean.FALSE),
                                                new ArtifactField(messageSource.getMessage("sysadmin.audit.diff.accesscontrol", null, "Access Control", locale), "1", Boolean.FALSE)),
                                        newAccessCtrl,
                                        oldAccessCtrl,
                                        newAccessCtrl,
                                        oldAccessCtrl,
                                        different,
                                        false,
                                        true,
                                        true));

                                // default settings
                                Map<Integer, Role> newRolesById = getRolesById(newTrackerFieldPermission);
                                // Status key 0 holds the permissions without a status;
                                // getDefaultPermissionValue reads it only when the access control
                                // value is above 0.
                                Map<Integer, List<Permission>> newPermissionsByStatus = getPermissionsByStatus(newTrackerFieldPermission);
                                Map<String, Object> newDefaultPermissionsValue = getDefaultPermissionValue(newTrackerFieldPermission, newPermissionsByStatus, newRolesById, false, locale);

                                // Built from the old payload, which may be null; the helpers then
                                // return empty maps and every "value" lookup gives null.
                                Map<Integer, Role> oldRolesById = getRolesById(oldTrackerFieldPermission);
                                Map<Integer, List<Permission>> oldPermissionsByStatus = getPermissionsByStatus(oldTrackerFieldPermission);
                                Map<String, Object> oldDefaultPermissionsValue = getDefaultPermissionValue(oldTrackerFieldPermission, oldPermissionsByStatus, oldRolesById, true, locale);

                                Object newDefaultPermissionsObjectValue = newDefaultPermissionsValue.get("value");
                                String newDefaultPermissionsStringValue = (String)newDefaultPermissionsValue.get("stringValue");

                                Object oldDefaultPermissionsObjectValue = oldDefaultPermissionsValue.get("value");
                                String oldDefaultPermissionsStringValue = (String)oldDefaultPermissionsValue.get("stringValue");

                                // Added only when the new side has a default block; the comparison
                                // is the same symmetric list equality as in the transition branch.
                                if(newDefaultPermissionsObjectValue != null) {
                                    different = false;
                                    total++;
                                    List<String> highlightedDiffs = null;;
                                    if((newDefaultPermissionsObjectValue != null && !newDefaultPermissionsObjectValue.equals(oldDefaultPermissionsObjectValue)) || (oldDefaultPermissionsObjectValue != null && !oldDefaultPermissionsObjectValue.equals(newDefaultPermissionsObjectValue))) {
                                        different = true;
                                        diff++;
                                    }
                                    diffs.add(new ArtifactFieldDiff(null,
                                            Pair.of(
                                                    new ArtifactField(messageSource.getMessage("sysadmin.audit.diff.defaultsettings", null, "Default settings", locale), "2", Boolean.FALSE),
                                                    new ArtifactField(messageSource.getMessage("sysadmin.audit.diff.defaultsettings", null, "Default settings", locale), "2", Boolean.FALSE)),
                                            newDefaultPermissionsObjectValue,
                                            oldDefaultPermissionsObjectValue,
                                            highlightedDiffs != null ? highlightedDiffs.get(0) : newDefaultPermissionsStringValue != null ? newDefaultPermissionsStringValue : "",
                                            highlightedDiffs != null ? highlightedDiffs.get(1) : oldDefaultPermissionsStringValue != null ? oldDefaultPermissionsStringValue : "",
                                            different,
                                            false,
                                            true,
                                            true));
                                }

                                // category based settings
                                Map<String, Map<String, Object>> newStatusPermissionValues = getStatusPermissionValues(newTrackerFieldPermission, newPermissionsByStatus, newRolesById, false, locale);
                                // Per-status values exist only for access control 2 and are keyed
                                // by the status option's name, not its id.
                                Map<String, Map<String, Object>> oldStatusPermissionValues = getStatusPermissionValues(oldTrackerFieldPermission, oldPermissionsByStatus, oldRolesById, true, locale);
                                // No status rows when the new side has none, even if the old side
                                // had some.
                                if(MapUtils.isNotEmpty(newStatusPermissionValues)) {
                                    // Union of status names from both sides, so a status dropped
                                    // or added since the old entry still gets a row with an empty
                                    // value on the missing side.
                                    Set<String> allStatus = new HashSet<String>(newStatusPermissionValues.keySet());
                                    allStatus.addAll(oldStatusPermissionValues.keySet());

                                    for(String status : allStatus) {
                                        different = false;
                                        total++;

                                        List<String> highlightedDiffs = null;
                                        // A status present on one side only yields null here for
                                        // the other side.
                                        Object newStatusPermissionObjectValue = newStatusPermissionValues.get(status) == null ? null : newStatusPermissionValues.get(status).get("value");
                                        String newStatusPermissionStringValue = newStatusPermissionValues.get(status) == null ? null : (String)newStatusPermissionValues.get(status).get("stringValue");

                                        Object oldStatusPermissionObjectValue = oldStatusPermissionValues.get(status) == null ? null : oldStatusPermissionValues.get(status).get("value");
                                        String oldStatusPermissionStringValue = oldStatusPermissionValues.get(status) == null ? null : (String)oldStatusPermissionValues.get(status).get("stringValue");

                                        // Changed when exactly one side is present or the two
                                        // permission lists differ.
                                        if((newStatusPermissionObjectValue == null && oldStatusPermissionObjectValue != null) || (newStatusPermissionObjectValue != null && oldStatusPermissionObjectValue == null) || !newStatusPermissionObjectValue.equals(oldStatusPermissionObjectValue)) {
                                            different = true;
                                            diff++;
                                        }

                                        // Status rows use key "3" and the status name as label.
                                        diffs.add(new ArtifactFieldDiff(null,
                                                Pair.of(
                                                        new ArtifactField(status, "3", Boolean.FALSE),
                                                        new ArtifactField(status, "3", Boolean.FALSE)),
                                                newStatusPermissionObjectValue == null ? "" : newStatusPermissionObjectValue,
                                                oldStatusPermissionObjectValue == null ? "" : oldStatusPermissionObjectValue,
                                                highlightedDiffs != null ? highlightedDiffs.get(0) : newStatusPermissionStringValue,
                                                highlightedDiffs != null ? highlightedDiffs.get(1) : oldStatusPermissionStringValue,
                                                different,
                                                false,
                                                true,
                                                true));
                                    }
                                }
                            }
                        }
                    }

                    // Read by artifactDiff.jsp; copy and original are the artifact records, the
                    // others the row list and the two counts.
                    model.addAttribute("copy", copy);
                    model.addAttribute("original", original);
                    model.addAttribute("diff", diffs);
                    model.addAttribute("differenceCount", diff);
                    model.addAttribute("totalCount", total);
                }

                return "/diff/artifactDiff.jsp";
            }
        } catch (AuditServiceException e) {
            // The exception is logged without its stack trace and the view is rendered without
            // diff data.
            logger.error("Error occurred when tried to load entries!");
        }

        return "/diff/artifactDiff.jsp";
    }

    /**
     * Sysadmins pass at once; for others the artifact must be visible to the given user through
     * ArtifactManager, and a null result means access is denied. The admin test reads EntityCache,
     * not the passed user.
     */
    private void requirePermissionForArtifact(UserDto user, AuditTrailEntryDto entry) throws AccessRightsException {
        if(!EntityCache.getInstance().isSystemAdmin()) {
            if(artifactManager.findById(user, entry.getObjectId()) == null) {
                throw new AccessRightsException();
            }
        }
    }

    /**
     * Renders one status's permission list as HTML and returns it under "stringValue", with the
     * raw list under "value" for equality checks. The div id is "statusId-new" or
     * "statusId-original", for example "0-new". The status key must exist in the map, because its
     * list is iterated directly; callers check for it first.
     */
    private Map<String, Object> getPermissionsForStatus(Map<Integer, Role> newRolesById, Map<Integer, List<Permission>> newPermissionsByStatus, Integer statusId, boolean original, Locale locale) {
        Map<Integer, String> accessPermissionTextsById = new HashMap<>();
        // Access values 0, 1 and 3 get localized texts; any other access value renders with an
        // empty text after the role name.
        accessPermissionTextsById.put(0, messageSource.getMessage("tracker.field.permissions.none.label", null, "None", locale));
        accessPermissionTextsById.put(1, messageSource.getMessage("tracker.fieldAccess.read.label", null, "Read", locale));
        accessPermissionTextsById.put(3, messageSource.getMessage("tracker.fieldAccess.edit.label", null, "Edit", locale));

        Map<String, Object> permissionsForStatusWithValue = new HashMap<>();

        StringBuilder newDefaultPermissionsValueBuilder = new StringBuilder("<div id=\"" + statusId + "-" + (original ? "original" : "new") + "\">");
        for(Permission permission : newPermissionsByStatus.get(statusId)) {
            // An entry with neither role nor field renders as a plain "Default" line.
            if(permission.getRole() == null && permission.getField() == null) {
                newDefaultPermissionsValueBuilder.append("<span style=\"display:block; width:90%;\"><strong>").append("Default").append("</strong></span>");
            } else {
                // Entries whose role id is not in the payload's role list are left out of the HTML
                // while still being part of the compared value.
                if(permission.getRole() != null && newRolesById.get(permission.getRole()) != null) {
                    String accessPermissionText = "";
                    if(permission.getAccess() != null && accessPermissionTextsById.containsKey(permission.getAccess())) {
                        accessPermissionText = accessPermissionTextsById.get(permission.getAccess());
                    }
                    // Role names are HTML-escaped before being placed between the tags, while the
                    // access text is appended as it is.
                    newDefaultPermissionsValueBuilder.append("<span style=\"display:block; width:90%;\"><strong>").append(StringEscapeUtils.escapeHtml4(newRolesById.get(permission.getRole()).getName()) + "</strong>:" + accessPermissionText).append("</span>");
                }
            }
        }
        newDefaultPermissionsValueBuilder.append("</div>");

        permissionsForStatusWithValue.put("stringValue", newDefaultPermissionsValueBuilder.toString());
        permissionsForStatusWithValue.put("value", newPermissionsByStatus.get(statusId));

        return permissionsForStatusWithValue;
    }

    /**
     * Indexes the payload's roles by id for the HTML rendering; a null payload or an empty role
     * list gives an empty map, and a duplicate id keeps the later role.
     */
    private Map<Integer, Role> getRolesById(TrackerFieldPermission trackerFieldPermission) {
        Map<Integer, Role> roles = new HashMap<>();
        if(trackerFieldPermission != null && CollectionUtils.isNotEmpty(trackerFieldPermission.getRoles())) {
            for(Role role : trackerFieldPermission.getRoles()) {
                roles.put(role.getId(), role);
            }
        }
        return roles;
    }

    /**
     * Same indexing for a TransitionArtifact payload.
     */
    private Map<Integer, Role> getRolesById(TransitionArtifact trackerFieldPermission) {
        Map<Integer, Role> roles = new HashMap<>();
        if(trackerFieldPermission != null && CollectionUtils.isNotEmpty(trackerFieldPermission.getRoles())) {
            for(Role role : trackerFieldPermission.getRoles()) {
                roles.put(role.getId(), role);
            }
        }
        return roles;
    }

    /**
     * Returns an empty map unless the payload has access control above 0 and permissions under
     * status key 0, so callers reading "value" get null and add no default row.
     */
    private Map<String, Object> getDefaultPermissionValue(TrackerFieldPermission trackerFieldPermission, Map<Integer, List<Permission>> permissionsByStatus, Map<Integer, Role> rolesById, boolean original, Locale locale) {
        Map<String, Object> defaultPermissionValues = new HashMap<>();
        if(trackerFieldPermission != null && trackerFieldPermission.getAccessCtrl() != null && trackerFieldPermission.getAccessCtrl() > 0 && permissionsByStatus.containsKey(0)) {
            Map<String, Object> values = getPermissionsForStatus(rolesById, permissionsByStatus, 0, original, locale);
            defaultPermissionValues.put("value", values.get("value"));
            defaultPermissionValues.put("stringValue", values.get("stringValue"));
        }

        return defaultPermissionValues;
    }

    /**
     * The transition variant needs no access control value: any payload with permissions under key
     * 0 gets a default block.
     */
    private Map<String, Object> getDefaultPermissionValue(TransitionArtifact transitionArtifact, Map<Integer, List<Permission>> permissionsByStatus, Map<Integer, Role> rolesById, boolean original, Locale locale) {
        Map<String, Object> defaultPermissionValues = new HashMap<>();
        if(transitionArtifact != null && permissionsByStatus.containsKey(0)) {
            Map<String, Object> values = getPermissionsForStatus(rolesById, permissionsByStatus, 0, original, locale);
            defaultPermissionValues.put("value", values.get("value"));
            defaultPermissionValues.put("stringValue", values.get("stringValue"));
        }

        return defaultPermissionValues;
    }

    /**
     * Groups access permissions by status id, with a null status stored under key 0, the default
     * slot. If two entries share a status the later list replaces the earlier one.
     */
    private Map<Integer, List<Permission>> getPermissionsByStatus(TrackerFieldPermission trackerFieldPermission) {
        Map<Integer, List<Permission>> permissions = new HashMap<>();
        if(trackerFieldPermission != null && CollectionUtils.isNotEmpty(trackerFieldPermission.getAccessPerms())) {
            for(AccessPerm accessPerm : trackerFieldPermission.getAccessPerms()) {
                Integer key = null;
                if(accessPerm.getStatus() == null) {
                    key = 0;
                } else {
                    key = accessPerm.getStatus();
                }
                permissions.put(key, accessPerm.getPermissions());
            }
        }
        return permissions;
    }

    /**
     * A TransitionArtifact has no statuses, so all its permissions go under key 0; an empty or
     * missing list gives an empty map.
     */
    private Map<Integer, List<Permission>> getPermissionsByStatus(TransitionArtifact trackerFieldPermission) {
        Map<Integer, List<Permission>> permissions = new HashMap<>();
        if(trackerFieldPermission != null && CollectionUtils.isNotEmpty(trackerFieldPermission.getPermissions())) {
            permissions.put(0, trackerFieldPermission.getPermissions());
        }
        return permissions;
    }

    /**
     * Builds name-keyed status blocks only for access control 2 with a non-empty option list. Key
     * 0 is skipped because it is the default block handled separately, and every other status key
     * must match an option, since its name is read directly.
     */
    private Map<String, Map<String, Object>> getStatusPermissionValues(TrackerFieldPermission trackerFieldPermission, Map<Integer, List<Permission>> permissionsByStatus, Map<Integer, Role> rolesById, boolean original, Locale locale) {
        Map<String, Map<String, Object>> statusPermissionValues = new HashMap<>();
        if(trackerFieldPermission != null && trackerFieldPermission.getAccessCtrl() != null && trackerFieldPermission.getAccessCtrl() == 2) {
            Map<Integer, Status> optionsById = new HashMap<>();
            if(CollectionUtils.isNotEmpty(trackerFieldPermission.getOptions())) {
                for(Status status : trackerFieldPermission.getOptions()) {
                    optionsById.put(status.getId(), status);
                }
                if(MapUtils.isNotEmpty(permissionsByStatus)) {
                    for(Integer status : permissionsByStatus.keySet()) {
                        if(status != 0) {
                            statusPermissionValues.put(optionsById.get(status).getName(),
                                    getPermissionsForStatus(rolesById, permissionsByStatus, status, original, locale));
                        }
                    }
                }
            }
        }

        return statusPermissionValues;
    }

    /**
     * Builds one localized entry per FIELD_ACL_TYPES element, keeping its order so position
     * lookups in showDiff match it. Label and tooltip keys are
     * "tracker.field.permissions.<name>.label" and ".tooltip"; the label falls back to the raw
     * name and the tooltip to an empty string.
     */
    protected List<DescribeableDto> getFieldAccessControlTypes(Locale locale) {
        List<DescribeableDto> result = new ArrayList<>(TrackerController.FIELD_ACL_TYPES.size());
        for(NamedDto type : TrackerController.FIELD_ACL_TYPES) {
            result.add(new DescribeableDto(type.getId(),
                    messageSource.getMessage("tracker.field.permissions." + type.getName() + ".label", null, type.getName(), locale),
                    messageSource.getMessage("tracker.field.permissions." + type.getName() + ".tooltip", null, "", locale),
                    ""));
        }

        return result;
    }

    /**
     * Returns the entry's JSON details parsed into the class picked by its ARTIFACT_TYPE_ID
     * metadata, serialized into the response body. An empty map is returned when the entry is
     * missing, has no numeric type id, or parsing fails before the result is replaced.
     */
    @RequestMapping(value = "/audit/entries/message.spr", method = RequestMethod.GET)
    @ResponseBody
    public Object loadMessage(HttpServletRequest request, @RequestParam("entryId") Integer entryId) throws AuditServiceException, AccessRightsException {
        requireSysadminPermission();

        // Default answer; it is replaced only when a type id is found.
        Object result = new HashMap<String, Object>();
        AuditTrailEntryDto entry = auditService.findEntryById(request.getLocale(), entryId, true);

        if(entry != null) {
            try {
                // Entries without metadata keep the empty map.
                if(CollectionUtils.isNotEmpty(entry.getMetadatas())) {
                    Integer artifactType = null;
                    for(AuditTrailMetadataEntryDto metadata : entry.getMetadatas()) {
                        if(AuditTrailMetadataEntryDto.AuditTrailMetadataKey.ARTIFACT_TYPE_ID.name().equals(metadata.getkeyName())) {
                            artifactType = metadata.getKeyValue() != null ? Common.tryToCreateInteger(metadata.getKeyValue()) : null;

                            break;
                        }
                    }

                    // The parse result replaces the default even when prepareMassegeForType falls
                    // back to a bare Object.
                    if(artifactType != null) {
                        result = prepareMassegeForType(request, entry, artifactType, entry.getDetails());
                    }
                }
            } catch(Exception ex) {
                // Any runtime failure in the metadata scan or the parse is logged as a warning
                // instead of failing the request.
                logger.warn(String.format("Error occurred when tried to parse entry message, entry id: %s", entryId), ex);
            }
        }

        return result;
    }

    /**
     * Reads the current sysadmin state from EntityCache; every tab, export, message and config
     * handler, and showDiff by default, calls it first.
     */
    private void requireSysadminPermission() throws AccessRightsException {
        if(!EntityCache.getInstance().isSystemAdmin()) {
            throw new AccessRightsException();
        }
    }

    /**
     * Chooses the payload class by artifact type id: 25, 16 or 36, 19 and 18, as in showDiff. Any
     * other type, an empty message or a parse error leaves a bare Object, whose failure is logged
     * here with the entry id.
     */
    private Object prepareMassegeForType(HttpServletRequest request, AuditTrailEntryDto dto, Integer artifactType, String message) {
        Object result = new Object();

        if(org.apache.commons.lang3.StringUtils.isNotEmpty(message)) {
            try {
                if(25 == artifactType.intValue()) {
                    result = jsonMapper.readerFor(TrackerFieldPermission.class).readValue(message);
                } else if(16 == artifactType.intValue() || 36 == artifactType.intValue()) {
                    result = jsonMapper.readerFor(TrackerPermission.class).readValue(message);
                } else if(19 == artifactType.intValue()) {
                    result = jsonMapper.readerFor(ProjectRolePermission.class).readValue(message);
                } else if(18 == artifactType.intValue()) {
                    result = jsonMapper.readerFor(UserRolePermission.class).readValue(message);
                }
            } catch(Exception ex) {
                logger.warn(String.format("Error occurred when tried to parse audit trail message, entry id: %s", dto.getId()), ex);
            }
        }

        return result;
    }

    /**
     * Writes the file for the tab named by auditTab; an unknown, missing or "config" tab writes
     * nothing and leaves the response empty.
     */
    @RequestMapping(value = "/audit/export.spr", method = RequestMethod.GET)
    public void export(HttpServletRequest request, HttpServletResponse response, @RequestParam(value = "auditTab", required = false) String auditTab, @RequestParam(value = "type", required = false) String type) throws AccessRightsException {
        requireSysadminPermission();

        AuditTabType tab = AuditTabType.getInstance(auditTab);
        if(tab != null) {
            switch(tab) {
                case LOGINS:
                    exportLogins(request, response, type);
                    break;
                case ACTIONS:
                    exportActions(request, response, type);
                    break;
                case PERMISSIONS:
                    exportPermissions(request, response, type);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Exports the login list with the same filters as loadLogins, but read page by page until the
     * service's full list size is reached. The type parameter must be an exact ExporterType
     * constant name; anything else silently keeps the Excel default.
     */
    public void exportLogins(HttpServletRequest request, HttpServletResponse response, String type) {
        String userId = request.getParameter("userId");
        String eventTypeIds = request.getParameter("loginsEventTypes");
        String duration = request.getParameter("duration");
        String from = request.getParameter("from");
        String to = request.getParameter("to");
        ExporterType exporterType = DEFAULT_EXPORTER_TYPE;
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(type)) {
            try {
                exporterType = ExporterType.valueOf(type);
            } catch(Exception ex) {
                // nothing
            }
        }

        // Paging adapter shared by both file formats. total is -1 until the first read, so hasMore
        // is true once; each read stores the full list size and advances page even when the
        // service fails, so a failed read gives a size of 0 and ends the loop. Example: 2500
        // entries are read as pages 0, 1 and 2, after which 3 * 1000 >= 2500.
        Exporter exporterImpl = new Exporter<AuditTrailEntryDto>() {
            private int total = -1;
            private int page = 0;

            @Override
            public boolean hasMore() {
                return total == -1 || page * EXPORT_SIZE < total;
            }

            @Override
            public List<AuditTrailEntryDto> read() {
                // The filters are rebuilt from the request on every page; the submit time pins the
                // end of the range so all pages query the same window.
                UserDto user = ControllerUtils.getCurrentUser(request);
                Locale locale = request.getLocale();
                String submitTime = request.getParameter("submitTime");
                String sort = request.getParameter(new ParamEncoder(LOG_IN_OUT_TABLE_ID).encodeParameterName(TableTagParameters.PARAMETER_SORT));
                String direction = request.getParameter(new ParamEncoder(LOG_IN_OUT_TABLE_ID).encodeParameterName(TableTagParameters.PARAMETER_ORDER));

                // process event type parameter and collect selected checkboxes
                List<Integer> eventTypes = new ArrayList<>();
                // A single id without commas is used as is; non-numeric ids are dropped.
                if(StringUtils.isNotEmpty(eventTypeIds)) {
                    String[] ids = new String[0];
                    if(eventTypeIds.contains(",")) {
                        ids = eventTypeIds.split(",");
                    } else {
                        ids = new String[] {eventTypeIds};
                    }

                    for(String id : ids) {
                        Integer eventTypeId = Common.tryToCreateInteger(id);
                        if(eventTypeId != null) {
                            eventTypes.add(eventTypeId);
                        }
                    }
                }
                // An empty or unparseable selection falls back to all three login event types, as
                // the list page does.
                if(CollectionUtils.isEmpty(eventTypes)) {
                    // use default settings if there is no selected event type
                    for(AuditTrailEntryDto.AuditTrailEventType eventType : defaultSelectedLoginsEventTypes) {
                        eventTypes.add(eventType.ordinal());
                    }
                }

                // create date range
                DateRange range = createRange(request, user, locale, duration, from, to);

                // read submit time
                long submitTimeLong = System.currentTimeMillis();
                if(StringUtils.isNotEmpty(submitTime)) {
                    try {
                       submitTimeLong = Long.valueOf(submitTime);
                    } catch (Exception ex) {
                        // nothing to do
                    }
                }

                // create date range to use
                DateRange preparedRange = prepareDateRange(range, submitTimeLong);

                // Starts as an empty page with a full size of 0, so a service failure still leaves
                // valid values for the finally block.
                PaginatedDtoList<AuditTrailEntryDto> list = new PaginatedDtoList<>(0, 0, Collections.emptyList(), 0);
                try {
                    // Asks for the current page with the same EXPORT_SIZE that hasMore uses.
                    list = auditService.listUsersLogInOut(user, locale, page, EXPORT_SIZE, preparedRange.getBegin(), preparedRange.getEnd(), eventTypes, processUserIds(userId), processOrderByParameter(sort, direction), true);
                } catch (AuditServiceException ex) {
                    logger.error("Error occurred when tried to select audit entries for export!", ex);
                } finally {
                    // Runs on success and failure alike, so the loop always makes progress.
                    total = list.getFullListSize();
                    page++;
                }

                return list.getList();
            }

            @Override
            public void export(HttpServletRequest httpServletRequest, OutputStream out) {
                // The adapter only supplies data; export() is implemented by the format-specific
                // exporters below, which delegate their hasMore and read to it.
                throw new UnsupportedOperationException("Not implemented!");
            }
        };

        Exporter<AuditTrailEntryDto> exporter = null;
        // Only the Excel exporters are given the request through getRequest.
        if(exporterType == ExporterType.EXCEL) {
            exporter = new LoginListExcelExporter() {
                @Override
                public boolean hasMore() {
                    return exporterImpl.hasMore();
                }

                @Override
                public List<AuditTrailEntryDto> read() {
                    return exporterImpl.read();
                }

                @Override
                protected HttpServletRequest getRequest() {
                    return request;
                }
            };
        } else if(exporterType == ExporterType.PDF) {
            exporter = new LoginListPdfExporter() {
                @Override
                public boolean hasMore() {
                    return exporterImpl.hasMore();
                }

                @Override
                public List<AuditTrailEntryDto> read() {
                    return exporterImpl.read();
                }
            };
        }

        // Headers, temporary file and copying are shared by all three exports.
        writeFileIntoResponseStream(request, response, exporterType, exporter);
    }

    /**
     * Sets the download headers, has the exporter write the whole file into a temporary file, then
     * copies that file to the response output. The temporary file is deleted in the outer finally
     * on every path, and I/O errors are only logged, so the client may receive a truncated or
     * empty body with status 200.
     */
    private void writeFileIntoResponseStream(HttpServletRequest request, HttpServletResponse response, ExporterType exporterType, Exporter exporter) {
        String fileName = getFileNameByExporterType(exporterType);

        response.setStatus(HttpServletResponse.SC_OK);
        // The MIME type comes from the servlet container's mapping for the file name's extension.
        response.setContentType(request.getServletContext().getMimeType(fileName));
        response.addHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", fileName));
        // Tells clients that byte-range requests are not supported for this download.
        response.setHeader("accept-ranges", "none");
        OutputStream out = null;
        File tempFile = null;
        try {
            try {
                // The file name is used as the temp file prefix with no suffix; the file lives
                // only for this request.
                tempFile = File.createTempFile(fileName, "");
                out = new FileOutputStream(tempFile);

                exporter.export(request, out);
            } catch (IOException ex) {
                logger.error("Error occurred when tried to create temporary file!");
            } finally {
                // The file stream is closed before the file is reopened for reading, so everything
                // written is flushed first.
                IOUtils.closeQuietly(out);
            }

            InputStream in = null;
            try {
                out = response.getOutputStream();
                in = new FileInputStream(tempFile);

                // Copies the finished file into the servlet output stream, which is closed
                // afterwards.
                IOUtils.copy(in, out);
            } catch (IOException ex) {
                logger.error("Error occurred when tried to write file export into response stream!");
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        } finally {
            // Deleted whether export or copying succeeded.
            if(tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * Exports the actions list with the same filters as loadActions, adding the tracker item of
     * each entry. Paging follows the login export: total starts at -1, page advances on every
     * read, and a failed read ends the loop.
     */
    public void exportActions(HttpServletRequest request, HttpServletResponse response, String type) {
        String eventTypeIds = request.getParameter("actionsEventTypes");
        String userId = request.getParameter("actionsUserId");
        String duration = request.getParameter("actionsDuration");
        String from = request.getParameter("actionsFrom");
        String to = request.getParameter("actionsTo");
        String projectIds = request.getParameter("actionsProjectIds");
        String trackerIds = request.getParameter("actionsTrackerIds");
        String itemIds = request.getParameter("actionsItemIds");
        ExporterType exporterType = DEFAULT_EXPORTER_TYPE;
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(type)) {
            try {
                exporterType = ExporterType.valueOf(type);
            } catch(Exception ex) {
                // nothing
            }
        }

        // Each page is wrapped entry by entry with the tracker item found for its object id.
        Exporter exporterImpl = new Exporter<AuditTrailEntryDtoWrapper<TrackerItemDto>>() {
            private int total = -1;
            private int page = 0;

            @Override
            public boolean hasMore() {
                return total == -1 || page * EXPORT_SIZE < total;
            }

            @Override
            public List<AuditTrailEntryDtoWrapper<TrackerItemDto>> read() {
                UserDto user = ControllerUtils.getCurrentUser(request);
                Locale locale = request.getLocale();
                String submitTime = request.getParameter("submitTime");
                String sort = request.getParameter(new ParamEncoder(ACTIONS_TABLE_ID).encodeParameterName(TableTagParameters.PARAMETER_SORT));
                String direction = request.getParameter(new ParamEncoder(ACTIONS_TABLE_ID).encodeParameterName(TableTagParameters.PARAMETER_ORDER));

                // process event type parameter and collect selected checkboxes
                List<Integer> eventTypes = new ArrayList<>();
                if(StringUtils.isNotEmpty(eventTypeIds)) {
                    String[] ids = new String[0];
                    if(eventTypeIds.contains(",")) {
                        ids = eventTypeIds.split(",");
                    } else {
                        ids = new String[] {eventTypeIds};
                    }

                    for(String id : ids) {
                        Integer eventTypeId = Common.tryToCreateInteger(id);
                        if(eventTypeId != null) {
                            eventTypes.add(eventTypeId);
                        }
                    }
                }
                if(CollectionUtils.isEmpty(eventTypes)) {
                    // use default settings if there is no selected event type
                    for(AuditTrailEntryDto.AuditTrailEventType eventType : defaultSelectedEventTypes) {
                        eventTypes.add(eventType.ordinal());
                    }
                }

                // create date range
                DateRange range = createRange(request, user, locale, duration, from, to);

                // read submit time
                long submitTimeLong = System.currentTimeMillis();
                if(StringUtils.isNotEmpty(submitTime)) {
                    try {
                        submitTimeLong = Long.valueOf(submitTime);
                    } catch (Exception ex) {
                        // nothing to do
                    }
                }

                // create date range to use
                DateRange preparedRange = prepareDateRange(range, submitTimeLong);

                // process project and tracker ids
                List<Integer> processedProjectIds = processProjectIds(projectIds);
                List<Integer> processedTrackerIds = processTrackerIds(trackerIds);
                List<Integer> processedItemIds = processItemIds(itemIds);

                PaginatedDtoList<AuditTrailEntryDto> list = new PaginatedDtoList<>(0, 0, Collections.emptyList(), 0);
                List<AuditTrailEntryDtoWrapper<TrackerItemDto>> dtos = new ArrayList<>();
                try {
                    list = auditService.listUserActions(user, locale, page, EXPORT_SIZE, processedProjectIds, processedTrackerIds, processedItemIds, eventTypes,
                            preparedRange.getBegin(), preparedRange.getEnd(), processUserIds(userId), processActionsOrderByParameter(sort, direction), true);

                    // The item lookup is skipped when the filter matched nothing at all.
                    if(list.getFullListSize() > 0) {
                        List<Integer> ids = new ArrayList<>();
                        for(AuditTrailEntryDto entry : list.getList()) {
                            ids.add(entry.getObjectId());
                        }
                        // One batch lookup per page, then indexed by id; an entry whose item is
                        // not found is wrapped with null.
                        List<TrackerItemDto> items = trackerItemDao.findById(ids);
                        Map<Integer, TrackerItemDto> itemsById = new HashMap<>();
                        for(TrackerItemDto item : items) {
                            itemsById.put(item.getId(), item);
                        }

                        for(AuditTrailEntryDto entry : list.getList()) {
                            dtos.add(new AuditTrailEntryDtoWrapper<>(entry, itemsById.get(entry.getObjectId())));
                        }
                    }
                } catch (AuditServiceException ex) {
                    logger.error("Error occurred when tried to select audit entries for export!", ex);
                } finally {
                    // Total and page are updated even when the service throws, which stops the
                    // loop after a failure.
                    total = list.getFullListSize();
                    page++;
                }

                return dtos;
            }

            @Override
            public void export(HttpServletRequest httpServletRequest, OutputStream out) {
                throw new UnsupportedOperationException("Not implemented!");
            }
        };

        // Excel and PDF exporters delegate paging to the adapter; only Excel also gets the
        // request.
        Exporter<AuditTrailEntryDtoWrapper<TrackerItemDto>> exporter = null;
        if(exporterType == ExporterType.EXCEL) {
            exporter = new ActionsExcelExporter() {
                @Override
                public boolean hasMore() {
                    return exporterImpl.hasMore();
                }

                @Override
                public List<AuditTrailEntryDtoWrapper<TrackerItemDto>> read() {
                    return exporterImpl.read();
                }

                @Override
                protected HttpServletRequest getRequest() {
                    return request;
                }
            };
        } else if(exporterType == ExporterType.PDF) {
            exporter = new ActionsPdfExporter() {
                @Override
                public boolean hasMore() {
                    return exporterImpl.hasMore();
                }

                @Override
                public List<AuditTrailEntryDtoWrapper<TrackerItemDto>> read() {
                    return exporterImpl.read();
                }
            };
        }

        writeFileIntoResponseStream(request, response, exporterType, exporter);
    }

    /**
     * Exports the permissions list with the filters of loadPermissions, wrapping each entry with
     * its ArtifactDto instead of a tracker item; paging and the end condition match the other two
     * exports.
     */
    public void exportPermissions(HttpServletRequest request, HttpServletResponse response, String type) {
        String eventTypeIds = request.getParameter("permissionsEventTypes");
        String userId = request.getParameter("permissionsUserId");
        String duration = request.getParameter("permissionsDuration");
        String from = request.getParameter("permissionsFrom");
        String to = request.getParameter("permissionsTo");
        String projectIds = request.getParameter("permissionsProjectIds");
        String trackerIds = request.getParameter("permissionsTrackerIds");
        String itemIds = request.getParameter("permissionsItemIds");
        ExporterType exporterType = DEFAULT_EXPORTER_TYPE;
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(type)) {
            try {
                exporterType = ExporterType.valueOf(type);
            } catch(Exception ex) {
                // nothing
            }
        }

        Exporter exporterImpl = new Exporter<AuditTrailEntryDtoWrapper<ArtifactDto>>() {
            private int total = -1;
            private int page = 0;

            @Override
            public boolean hasMore() {
                return total == -1 || page * EXPORT_SIZE < total;
            }

            @Override
            public List<AuditTrailEntryDtoWrapper<ArtifactDto>> read() {
                UserDto user = ControllerUtils.getCurrentUser(request);
                Locale locale = request.getLocale();
                String submitTime = request.getParameter("submitTime");
                String sort = request.getParameter(new ParamEncoder(PERMISSIONS_TABLE_ID).encodeParameterName(TableTagParameters.PARAMETER_SORT));
                String direction = request.getParameter(new ParamEncoder(PERMISSIONS_TABLE_ID).encodeParameterName(TableTagParameters.PARAMETER_ORDER));

                // process event type parameter and collect selected checkboxes
                List<Integer> eventTypes = new ArrayList<>();
                if(StringUtils.isNotEmpty(eventTypeIds)) {
                    String[] ids = new String[0];
                    if(eventTypeIds.contains(",")) {
                        ids = eventTypeIds.split(",");
                    } else {
                        ids = new String[] {eventTypeIds};
                    }

                    for(String id : ids) {
                        Integer eventTypeId = Common.tryToCreateInteger(id);
                        if(eventTypeId != null) {
                            eventTypes.add(eventTypeId);
                        }
                    }
                }
                if(CollectionUtils.isEmpty(eventTypes)) {
                    // use default settings if there is no selected event type
                    for(AuditTrailEntryDto.AuditTrailEventType eventType : defaultSelectedPermissionsEventTypes) {
                        eventTypes.add(eventType.ordinal());
                    }
                }

                // create date range
                DateRange range = createRange(request, user, locale, duration, from, to);

                // read submit time
                long submitTimeLong = System.currentTimeMillis();
                if(StringUtils.isNotEmpty(submitTime)) {
                    try {
                        submitTimeLong = Long.valueOf(submitTime);
                    } catch (Exception ex) {
                        // nothing to do
                    }
                }

                // create date range to use
                DateRange preparedRange = prepareDateRange(range, submitTimeLong);

                // process project and tracker ids
                List<Integer> processedProjectIds = processProjectIds(projectIds);
                List<Integer> processedTrackerIds = processTrackerIds(trackerIds);
                List<Integer> processedItemIds = processItemIds(itemIds);

                PaginatedDtoList<AuditTrailEntryDto> list = new PaginatedDtoList<>(0, 0, Collections.emptyList(), 0);
                List<AuditTrailEntryDtoWrapper<ArtifactDto>> dtos = new ArrayList<>();
                try {
                    list = auditService.listPermissions(user, locale, page, EXPORT_SIZE, processedProjectIds, processedTrackerIds, processedItemIds, eventTypes,
                            preparedRange.getBegin(), preparedRange.getEnd(), processUserIds(userId), processPermissionsOrderByParameter(sort, direction), true);

                    if(list.getFullListSize() > 0) {
                        List<Integer> ids = new ArrayList<>();
                        for(AuditTrailEntryDto entry : list.getList()) {
                            ids.add(entry.getObjectId());
                        }
                        // One batch artifact lookup per page; entries whose artifact is not found
                        // are wrapped with null.
                        List<ArtifactDto> items = artifactDao.findById(ids);
                        Map<Integer, ArtifactDto> itemsById = new HashMap<>();
                        for(ArtifactDto item : items) {
                            itemsById.put(item.getId(), item);
                        }

                        for(AuditTrailEntryDto entry : list.getList()) {
                            dtos.add(new AuditTrailEntryDtoWrapper<>(entry, itemsById.get(entry.getObjectId())));
                        }
                    }
                } catch (AuditServiceException ex) {
                    logger.error("Error occurred when tried to select audit entries for export!", ex);
                } finally {
                    total = list.getFullListSize();
                    page++;
                }

                return dtos;
            }

            @Override
            public void export(HttpServletRequest httpServletRequest, OutputStream out) {
                throw new UnsupportedOperationException("Not implemented!");
            }
        };

        Exporter<AuditTrailEntryDtoWrapper<ArtifactDto>> exporter = null;
        if(exporterType == ExporterType.EXCEL) {
            exporter = new PermissionsExcelExporter() {
                @Override
                public boolean hasMore() {
                    return exporterImpl.hasMore();
                }

                @Override
                public List<AuditTrailEntryDtoWrapper<ArtifactDto>> read() {
                    return exporterImpl.read();
                }

                @Override
                protected HttpServletRequest getRequest() {
                    return request;
                }
            };
        } else if(exporterType == ExporterType.PDF) {
            exporter = new PermissionsPdfExporter() {
                @Override
                public boolean hasMore() {
                    return exporterImpl.hasMore();
                }

                @Override
                public List<AuditTrailEntryDtoWrapper<ArtifactDto>> read() {
                    return exporterImpl.read();
                }
            };
        }

        writeFileIntoResponseStream(request, response, exporterType, exporter);
    }

    /**
     * Maps the exporter type to the download file name; any other type keeps the Excel name.
     */
    private String getFileNameByExporterType(ExporterType exporterType) {
        String fileName = DEFAULT_FILE_NAME;
        if(exporterType == ExporterType.EXCEL) {
            fileName = EXCEL_FILE_NAME;
        } else if(exporterType == ExporterType.PDF) {
            fileName = PDF_FILE_NAME;
        }

        return fileName;
    }

    /**
     * Maps the auditTab request value to a tab. CONFIG is recognized, so showTab passes "config"
     * to the view, but neither showTab nor export loads any list for it.
     */
    private enum AuditTabType {
        LOGINS("logins"),
        ACTIONS("actions"),
        PERMISSIONS("permissions"),
        CONFIG("config");

        private String tab;

        private AuditTabType(String tab) {
            this.tab = tab;
        }

        public String getTab() {
            return tab;
        }

        /**
         * Exact, case-sensitive match on the tab text; null, empty or unknown text gives null.
         */
        public static AuditTabType getInstance(String tab) {
            AuditTabType instance = null;

            if(StringUtils.isEmpty(tab)) {
                return instance;
            }

            for(AuditTabType current : AuditTabType.values()) {
                if(current.getTab().equals(tab)) {
                    instance = current;
                    break;
                }
            }

            return instance;
        }
    }

    /**
     * Makes each submitted value for a Selector-typed property a Selector with that text as id, no
     * name and selected true, so saveConfig's lists hold only the boxes that were checked.
     */
    @InitBinder
    public void initBinder(WebDataBinder binder) {
        binder.registerCustomEditor(Selector.class, new SelectorEditor());
    }

    /**
     * Rewrites the logging switch of every event type the audit config knows: a type is enabled
     * only if its ordinal arrived in one of the four checkbox groups, so unchecking a box disables
     * that type. The config is then saved with the current user and the browser is redirected to
     * the entries page.
     */
    @RequestMapping(value = "/audit/saveConfig.spr", method = RequestMethod.POST)
    public String saveConfig(HttpServletRequest request, HttpServletResponse response, Model model, @ModelAttribute EventTypeConfig eventTypeConfig) throws AccessRightsException, ConfigurationException {
        requireSysadminPermission();

        // A set, so an ordinal submitted in two groups is counted once.
        Set<AuditTrailEntryDto.AuditTrailEventType> selectedEventTypes = new HashSet<>();
        selectedEventTypes.addAll(getSelectedEventTypes(eventTypeConfig.getLogins()));
        selectedEventTypes.addAll(getSelectedEventTypes(eventTypeConfig.getArtifacts()));
        selectedEventTypes.addAll(getSelectedEventTypes(eventTypeConfig.getWorkItems()));
        selectedEventTypes.addAll(getSelectedEventTypes(eventTypeConfig.getPermissions()));

        // Walks the full configured set rather than the submitted one, so every unsubmitted type
        // is switched off.
        Set<AuditTrailEntryDto.AuditTrailEventType> allEventTypes = Config.getAuditConfig().getEventTypes();
        for(AuditTrailEntryDto.AuditTrailEventType type : allEventTypes) {
            boolean selected = false;
            if(selectedEventTypes.contains(type)) {
                selected = true;
            }
            Config.getAuditConfig().setLogEnableFor(type, selected);
        }

        Config.save(ControllerUtils.getCurrentUser(request));

        return "redirect:/audit/entries.spr";
    }

    /**
     * Turns submitted selectors into event types through their ordinal ids; null or empty lists
     * give an empty set, and ids that safeValueOf maps to UNKNOWN are dropped.
     */
    private Set<AuditTrailEntryDto.AuditTrailEventType> getSelectedEventTypes(List<Selector> selectors) {
        Set<AuditTrailEntryDto.AuditTrailEventType> selectedEventTypes = new HashSet<>();
        if(CollectionUtils.isNotEmpty(selectors)) {
            for(Selector selector : selectors) {
                AuditTrailEntryDto.AuditTrailEventType type = AuditTrailEntryDto.AuditTrailEventType.safeValueOf(Common.tryToCreateInteger(selector.id));

                if(type != AuditTrailEntryDto.AuditTrailEventType.UNKNOWN) {
                    selectedEventTypes.add(type);
                }
            }
        }
        return selectedEventTypes;
    }

    @RequestMapping(value = "/audit/entries.spr", method = RequestMethod.GET)
    public String showTab(HttpServletRequest request, HttpServletResponse response, Model model, @RequestParam(value = "auditTab", required = false) String auditTab) throws AccessRightsException {
        requireSysadminPermission();

        AuditTabType tab = AuditTabType.getInstance(auditTab);
        // An unknown or missing tab is passed as an empty string so the view always gets the
        // attribute.
        model.addAttribute("auditTab", tab == null ? "" : tab.getTab());

        if(tab != null) {
            // Passed back so later paging links keep the same end time and do not pick up entries
            // created after the first search.
            String submitTime = request.getParameter("submitTime");
            if(StringUtils.isNotEmpty(submitTime)) {
                model.addAttribute("submitTime", submitTime);
            }

            switch(tab) {
                case LOGINS:
                    loadLogins(request, response, model);
                    break;
                case ACTIONS:
                    loadActions(request, response, model);
                    break;
                case PERMISSIONS:
                    loadPermissions(request, response, model);
                    break;
                default:
                    break;
            }
        }

        return "/sysadmin/audit/entries.jsp";
    }

    /**
     * Used by the actions list and export when no event type is selected: all tracker item and
     * artifact events.
     */
    private static final Set<AuditTrailEntryDto.AuditTrailEventType> defaultSelectedEventTypes = new HashSet<>(Arrays.asList(
            AuditTrailEntryDto.AuditTrailEventType.TRACKER_ITEM_CREATE_LOG,
            AuditTrailEntryDto.AuditTrailEventType.TRACKER_ITEM_UPDATE_LOG,
            AuditTrailEntryDto.AuditTrailEventType.TRACKER_ITEM_TRASH_DELETE_LOG,
            AuditTrailEntryDto.AuditTrailEventType.TRACKER_ITEM_REMOVE_LOG,
            AuditTrailEntryDto.AuditTrailEventType.TRACKER_ITEM_RESTORE_LOG,
            AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_UPDATE_LOG,
            AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_CREATE_LOG,
            AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_REMOVE_LOG,
            AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_RESTORE_LOG,
            AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_TRASH_DELETE_LOG
    ));

    /**
     * Used by the permissions list and export when no event type is selected.
     */
    private static final Set<AuditTrailEntryDto.AuditTrailEventType> defaultSelectedPermissionsEventTypes = new HashSet<>(Arrays.asList(
            AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_CREATE_LOG,
            AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG,
            AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_UPDATE_LOG
    ));

    /**
     * Used by the logins list and export when no event type is selected.
     */
    private static final Set<AuditTrailEntryDto.AuditTrailEventType> defaultSelectedLoginsEventTypes = new HashSet<>(Arrays.asList(
            AuditTrailEntryDto.AuditTrailEventType.USER_LOGIN_LOG,
            AuditTrailEntryDto.AuditTrailEventType.USER_LOGOUT_LOG,
            AuditTrailEntryDto.AuditTrailEventType.USER_SYSTEM_LOGOUT_LOG
    ));

    /**
     * Grouped checkbox catalogue for the actions tab; each key is also the message key suffix for
     * its group label, for example "sysadmin.audit.actions.WORK_ITEM_EVENT_TYPE". It is a HashMap,
     * so group order on the page is not fixed.
     */
    Map<String, Set<AuditTrailEntryDto.AuditTrailEventType>> eventTypesMap = new HashMap<String, Set<AuditTrailEntryDto.AuditTrailEventType>>() {
        {
            put("WORK_ITEM_EVENT_TYPE", new HashSet<>(Arrays.asList(
                    AuditTrailEntryDto.AuditTrailEventType.TRACKER_ITEM_CREATE_LOG,
                    AuditTrailEntryDto.AuditTrailEventType.TRACKER_ITEM_UPDATE_LOG,
                    AuditTrailEntryDto.AuditTrailEventType.TRACKER_ITEM_TRASH_DELETE_LOG,
                    AuditTrailEntryDto.AuditTrailEventType.TRACKER_ITEM_REMOVE_LOG,
                    AuditTrailEntryDto.AuditTrailEventType.TRACKER_ITEM_RESTORE_LOG)));

            put("ARTIFACT_EVENT_TYPE", new HashSet<>(Arrays.asList(
                    AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_UPDATE_LOG,
                    AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_CREATE_LOG,
                    AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_REMOVE_LOG,
                    AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_RESTORE_LOG,
                    AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_TRASH_DELETE_LOG)));
        }
    };

    /**
     * Checkbox catalogue for the logins tab.
     */
    Set<AuditTrailEntryDto.AuditTrailEventType> loginsEventTypes = new HashSet<>(Arrays.asList(
            AuditTrailEntryDto.AuditTrailEventType.USER_LOGIN_LOG,
            AuditTrailEntryDto.AuditTrailEventType.USER_LOGOUT_LOG,
            AuditTrailEntryDto.AuditTrailEventType.USER_SYSTEM_LOGOUT_LOG));

    /**
     * Checkbox catalogue for the permissions tab.
     */
    Set<AuditTrailEntryDto.AuditTrailEventType> permissionsEventTypes = new HashSet<>(Arrays.asList(
            AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_CREATE_LOG,
            AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG,
            AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_UPDATE_LOG));

    /**
     * Range picker state for one tab: a duration string or the from/to texts shown in the form.
     */
    public static class Duration {
        private String duration;
        private String from;
        private String to;

        public Duration() {
            // default constructor
        }

        public Duration(String duration, String from, String to) {
            this.duration = duration;
            this.from = from;
            this.to = to;
        }

        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }
    }

    /**
     * Project checkboxes plus tracker checkboxes grouped by project, the latter only for selected
     * projects.
     */
    public static class ListSelector {
        private List<Selector> projectSelectors;
        private List<Group> groupedTrackerSelectors;

        public ListSelector() {
            // default constructor
        }

        public ListSelector(List<Selector> projectSelectors, List<Group> groupedTrackerSelectors) {
            this.projectSelectors = projectSelectors;
            this.groupedTrackerSelectors = groupedTrackerSelectors;
        }

        public List<Selector> getProjectSelectors() {
            return projectSelectors;
        }

        public void setProjectSelectors(List<Selector> projectSelectors) {
            this.projectSelectors = projectSelectors;
        }

        public List<Group> getGroupedTrackerSelectors() {
            return groupedTrackerSelectors;
        }

        public void setGroupedTrackerSelectors(List<Group> groupedTrackerSelectors) {
            this.groupedTrackerSelectors = groupedTrackerSelectors;
        }
    }

    /**
     * Maps displaytag's sort column index to a sort name and column name. Unknown indices give no
     * field, so the list stays unsorted.
     */
    private enum LoginsField {
        USER(0, "user", "user_name"),
        EVENT_TYPE(1, "eventType", "l.event_type"),
        CREATED_AD(2, "createdAt", "l.created_at");

        private int index;
        private String name;
        private String columnName;

        private LoginsField(int index, String name, String columnName) {
            this.index = index;
            this.name = name;
            this.columnName = columnName;
        }

        /**
         * Linear scan over the constants; returns null when no index matches.
         */
        public static LoginsField getInstanceByIndex(int index) {
            LoginsField instance = null;
            for(AuditController.LoginsField current : AuditController.LoginsField.values()) {
                if(current.index == index) {
                    instance = current;
                    break;
                }
            }

            return instance;
        }
    }

    private enum ActionField {
        USER(0, "user", "user_name"),
        WORK_ITEM(1, "workItem", "l.object_id"),
        EVENT_TYPE(2, "eventType", "l.event_type"),
        PROJECT(3, "project", "sub.key_value"),
        TRACKER(4, "tracker", "sub.key_value"),
        /**
         * Index 5 has no constant here or in PermissionField, so sorting by that column sends no
         * order.
         */
        CREATED_AD(6, "createdAt", "l.created_at");

        private int index;
        private String name;
        private String columnName;

        private ActionField(int index, String name, String columnName) {
            this.index = index;
            this.name = name;
            this.columnName = columnName;
        }

        public static ActionField getInstanceByIndex(int index) {
            ActionField instance = null;

            for(ActionField current : ActionField.values()) {
                if(current.index == index) {
                    instance = current;
                    break;
                }
            }

            return instance;
        }
    }

    private enum PermissionField {
        USER(0, "user", "user_name"),
        ARTIFACT(1, "artifact", "l.object_id"),
        EVENT_TYPE(2, "eventType", "l.event_type"),
        PROJECT(3, "project", "sub.key_value"),
        TRACKER(4, "tracker", "sub.key_value"),
        CREATED_AD(6, "createdAt", "l.created_at");

        private int index;
        private String name;
        private String columnName;

        private PermissionField(int index, String name, String columnName) {
            this.index = index;
            this.name = name;
            this.columnName = columnName;
        }

        /**
         * Same lookup as the other field enums.
         */
        public static PermissionField getInstanceByIndex(int index) {
            PermissionField instance = null;

            for(PermissionField current : PermissionField.values()) {
                if(current.index == index) {
                    instance = current;
                    break;
                }
            }

            return instance;
        }
    }

    /**
     * One checkbox in the filter forms: id is the submitted value, name the label. Equality and
     * hash use id and selected state only, so two selectors with different labels but the same id
     * and state are equal.
     */
    public static class Selector {
        private String id;
        private String name;
        private boolean isSelected;

        public Selector(String id, String name, boolean isSelected) {
            this.id = id;
            this.name = name;
            this.isSelected = isSelected;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean getSelected() {
            return isSelected;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            result = prime * result + (isSelected ? 1231 : 1237);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Selector other = (Selector) obj;
            if (id == null) {
                if (other.id != null)
                    return false;
            } else if (!id.equals(other.id))
                return false;
            if (isSelected != other.isSelected)
                return false;
            return true;
        }
    }

    /**
     * Binds a plain request value into a checked Selector and prints it back as its id.
     */
    private class SelectorEditor extends PropertyEditorSupport {

        @Override
        public void setAsText(String text) throws IllegalArgumentException {
            setValue(new Selector(text, null, true));
        }

        @Override
        public String getAsText() {
            return ((Selector)getValue()).getId();
        }

    }

    /**
     * A titled list of selectors, used for event type groups and for trackers under a project.
     */
    public static class Group {
        private String name;
        private List<Selector> selectors;

        public Group(String name, List<Selector> selectors) {
            this.name = name;
            this.selectors = selectors;
        }

        public String getName() {
            return name;
        }

        public List<Selector> getSelectors() {
            return selectors;
        }
    }

    /**
     * Builds the actions tab's project and tracker checkboxes from the request's project and
     * tracker ids. It runs before every handler in this controller, so each request loads all the
     * user's projects and the trackers of the selected ones.
     */
    @ModelAttribute("actionsListSelector")
    public ListSelector addActionsListSelector(HttpServletRequest request) {
        String projectIds = request.getParameter("actionsProjectIds");
        String trackerIds = request.getParameter("actionsTrackerIds");

        UserDto user = ControllerUtils.getCurrentUser(request);
        List<ProjectDto> projects = projectManager.findAll(user);

        List<Selector> projectSelectors = new ArrayList<>();
        List<Group> groupedTrackerSelectors = new ArrayList<>();

        prepareSelectors(projectIds, trackerIds, projectSelectors, groupedTrackerSelectors, projects);

        return new ListSelector(projectSelectors, groupedTrackerSelectors);
    }

    /**
     * Same as the actions selector but read from the permissions tab's parameters.
     */
    @ModelAttribute("permissionsListSelector")
    public ListSelector addPermissionsListSelector(HttpServletRequest request) {
        String projectIds = request.getParameter("permissionsProjectIds");
        String trackerIds = request.getParameter("permissionsTrackerIds");

        UserDto user = ControllerUtils.getCurrentUser(request);
        List<ProjectDto> projects = projectManager.findAll(user);

        List<Selector> projectSelectors = new ArrayList<>();
        List<Group> groupedTrackerSelectors = new ArrayList<>();

        prepareSelectors(projectIds, trackerIds, projectSelectors, groupedTrackerSelectors, projects);

        return new ListSelector(projectSelectors, groupedTrackerSelectors);
    }

    /**
     * Tab enablement flags read from the audit config on every request.
     */
    @ModelAttribute("loginsEnabled")
    public Boolean isLoginsEnabled() {
        return Config.getAuditConfig().isAuditLogEnabledForLogins();
    }

    @ModelAttribute("actionsEnabled")
    public Boolean isActionsEnabled() {
        return Config.getAuditConfig().isAuditLogEnabledForActions();
    }

    @ModelAttribute("permissionsEnabled")
    public Boolean isPermissionsEnabled() {
        return Config.getAuditConfig().isAuditLogEnabledForPermissions();
    }

    /**
     * Default page size for the view; a loaded list overwrites it with the list's objects per
     * page.
     */
    @ModelAttribute("pageSize")
    public Integer addSize() {
        return Config.getItemsPerPage();
    }

    /**
     * Default entry count of 0 so the view has a value when no list was loaded; a loaded list
     * overwrites it.
     */
    @ModelAttribute("size")
    public Integer addPageSize() {
        return 0;
    }

    /**
     * Range picker state for the logins tab, which uses the unprefixed duration, from and to
     * parameters.
     */
    @ModelAttribute("loginsDuration")
    public Duration addLoginsDuration(HttpServletRequest request) {
        String duration = request.getParameter("duration");
        String from = request.getParameter("from");
        String to = request.getParameter("to");

        return createDuration(request, duration, from, to);
    }

    @ModelAttribute("actionsDuration")
    public Duration addActionsDuration(HttpServletRequest request) {
        String duration = request.getParameter("actionsDuration");
        String from = request.getParameter("actionsFrom");
        String to = request.getParameter("actionsTo");

        return createDuration(request, duration, from, to);
    }

    @ModelAttribute("permissionsDuration")
    public Duration addPermissionsDuration(HttpServletRequest request) {
        String duration = request.getParameter("permissionsDuration");
        String from = request.getParameter("permissionsFrom");
        String to = request.getParameter("permissionsTo");

        return createDuration(request, duration, from, to);
    }

    /**
     * Fills the range picker only on a first visit, when there is no duration and no complete
     * from/to pair: it formats the default range in the user's date pattern and time zone. In
     * every other case the Duration comes back empty and the load methods set the values instead.
     */
    private Duration createDuration(HttpServletRequest request, String duration, String from, String to) {
        Duration durationModelObject = new Duration();
        UserDto user = ControllerUtils.getCurrentUser(request);
        Locale locale = request.getLocale();
        TimeZone timeZone = user.getTimeZone();
        String pattern = user.getDateFormatPattern();

        // With no parameters this is the range from one month before now up to now.
        DateRange dateRange = createRange(request, user, locale, duration, from, to);

        if(org.apache.commons.lang3.StringUtils.isEmpty(duration) && (org.apache.commons.lang3.StringUtils.isEmpty(from) || org.apache.commons.lang3.StringUtils.isEmpty(to))) {
            durationModelObject.setFrom(FastDateFormat.getInstance(pattern, timeZone, locale).format(dateRange.getBegin()));

            // The To field shows the day after the range end; for example if the range ends today,
            // To shows tomorrow.
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateRange.getEnd());
            cal.add(Calendar.DATE, 1);
            durationModelObject.setTo(FastDateFormat.getInstance(pattern, timeZone, locale).format(cal.getTime()));
            durationModelObject.setDuration("");
        }

        return durationModelObject;
    }

    /**
     * Splits a comma-separated id list into integers and drops anything non-numeric. Example:
     * "1,x,3" gives [1, 3]; null or empty gives an empty list, never null.
     */
    private List<Integer> getSelectedEventTypes(String eventTypeIds) {
        List<Integer> selectedEventTypes = new ArrayList<>();
        if(StringUtils.isNotEmpty(eventTypeIds)) {
            String[] ids = new String[0];
            if(eventTypeIds.contains(",")) {
                ids = eventTypeIds.split(",");
            } else {
                ids = new String[] {eventTypeIds};
            }

            for(String id : ids) {
                Integer eventTypeId = Common.tryToCreateInteger(id);
                if(eventTypeId != null) {
                    selectedEventTypes.add(eventTypeId);
                }
            }
        }

        return selectedEventTypes;
    }

    /**
     * Login event checkboxes, checked from the request's selection or all checked on first visit.
     */
    @ModelAttribute("loginsEventTypes")
    public List<Selector> addLoginEventTypeSelectors(HttpServletRequest request) {
        Locale locale = request.getLocale();
        String loginsEventTypeIds = request.getParameter("loginsEventTypes");
        List<Integer> selectedLoginsEventTypes = getSelectedEventTypes(loginsEventTypeIds);

        return createSelectors(selectedLoginsEventTypes, loginsEventTypes, "sysadmin.audit.logins", locale);
    }

    /**
     * Permission event checkboxes, built the same way as the login ones.
     */
    @ModelAttribute("permissionsEventTypes")
    public List<Selector> addPermissionEventTypeSelectors(HttpServletRequest request) {
        Locale locale = request.getLocale();
        String permissionsEventTypeIds = request.getParameter("permissionsEventTypes");
        List<Integer> premissionSelectedEventTypes = getSelectedEventTypes(permissionsEventTypeIds);

        return createSelectors(premissionSelectedEventTypes, permissionsEventTypes, "sysadmin.audit.permissions", locale);
    }

    /**
     * Action event checkboxes grouped as in eventTypesMap; the group labels and item labels share
     * the "sysadmin.audit.actions" prefix.
     */
    @ModelAttribute("actionsEventTypes")
    public List<Group> addActionEventTypeSelectors(HttpServletRequest request) {
        Locale locale = request.getLocale();
        String actionsEventTypeIds = request.getParameter("actionsEventTypes");
        List<Integer> actionsSelectedEventTypes = getSelectedEventTypes(actionsEventTypeIds);

        return createGroups(actionsSelectedEventTypes, eventTypesMap, "sysadmin.audit.actions", locale);
    }

    /**
     * Makes one checkbox per event type with the ordinal as id. An empty selection checks every
     * box, so a first visit shows all types on. Labels come from "<prefix>.<ENUM_NAME>" with "N/A"
     * as fallback, and the list is sorted by label.
     */
    private List<Selector> createSelectors(List<Integer> selectedEventTypes, Set<AuditTrailEntryDto.AuditTrailEventType> eventTypes, String keyPrefix, Locale locale) {
        List<Selector> eventTypeSelectors = new ArrayList<>();
        for(AuditTrailEntryDto.AuditTrailEventType eventType : eventTypes) {
            boolean selected = false;
            if(CollectionUtils.isEmpty(selectedEventTypes)) {
                selected = true;
            } else {
                selected = selectedEventTypes.contains(eventType.ordinal());
            }

            eventTypeSelectors.add(new Selector(String.valueOf(eventType.ordinal()), messageSource.getMessage(String.format("%s.%s", keyPrefix, eventType.name()), null, "N/A", locale), selected));
        }

        Collections.sort(eventTypeSelectors, new Comparator<Selector>() {
            @Override
            public int compare(Selector o1, Selector o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        return eventTypeSelectors;
    }

    /**
     * One group per map key, labelled through "<prefix>.<key>", each holding that key's event type
     * checkboxes.
     */
    private List<Group> createGroups(List<Integer> selectedEventTypes, Map<String, Set<AuditTrailEntryDto.AuditTrailEventType>> auditEventTypesMap, String keyPrefix, Locale locale) {
        List<Group> groupedEventType = new ArrayList<>();
        for(String key : auditEventTypesMap.keySet()) {
            groupedEventType.add(new Group(messageSource.getMessage(String.format("%s.%s", keyPrefix, key), null, "N/A", locale), createSelectors(selectedEventTypes, auditEventTypesMap.get(key), keyPrefix, locale)));
        }

        return groupedEventType;
    }

    /**
     * Fills the two caller-provided lists: every project becomes a checkbox, selected when its id
     * is in projectIds, and only selected projects get their trackers loaded and grouped under the
     * project name. A tracker is selected only if its id is in trackerIds. Projects are sorted by
     * name at the end; groups keep the projects' original order.
     */
    private void prepareSelectors(String projectIds, String trackerIds, List<Selector> projectSelectors, List<Group> groupedTrackerSelectors, List<ProjectDto> projects) {
        List<Integer> processedProjectIds = processProjectIds(projectIds);
        List<Integer> processedTrackerIds = processTrackerIds(trackerIds);

        for(ProjectDto project : projects) {
            boolean selected = false;
            if(CollectionUtils.isNotEmpty(processedProjectIds)) {
                selected = processedProjectIds.contains(project.getId());
            }

            projectSelectors.add(new Selector(String.valueOf(project.getId()), project.getName(), selected));

            if(selected) {
                // One tracker query per selected project.
                List<TrackerDto> trackers = trackerDao.findByProjectId(project.getId());

                List<Selector> trackerSelectors = new ArrayList<>();
                for(TrackerDto tracker : trackers) {
                    boolean selectedTracker = false;

                    if(CollectionUtils.isNotEmpty(processedTrackerIds)) {
                        selectedTracker = processedTrackerIds.contains(tracker.getId()) && selected;
                    }

                    trackerSelectors.add(new Selector(String.valueOf(tracker.getId()), tracker.getName(), selectedTracker));
                }

                // A selected project with no trackers gets no group.
                if(CollectionUtils.isNotEmpty(trackerSelectors)) {
                    Collections.sort(trackerSelectors, new Comparator<Selector>() {
                        @Override
                        public int compare(Selector o1, Selector o2) {
                            return o1.getName().compareTo(o2.getName());
                        }
                    });

                    groupedTrackerSelectors.add(new Group(project.getName(), trackerSelectors));
                }
            }
        }

        Collections.sort(projectSelectors, new Comparator<Selector>() {
            @Override
            public int compare(Selector o1, Selector o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
    }

    /**
     * Cuts the range at the form's submit time when the range ends later; the begin stays.
     * Example: a range ending at now, queried again on page 3 with an earlier submit time, still
     * ends at the first submit, so new entries do not shift pages.
     */
    private DateRange prepareDateRange(DateRange range, long submitTime) {
        DateRange result = range;
        Date submitTimeDate = new Date(submitTime);

        if(range.getEnd().after(submitTimeDate)) {
            result = new DateRange(range.getBegin(), submitTimeDate);
        }

        return result;
    }

    /**
     * Parses the submit time in milliseconds; a missing or non-numeric value means now.
     */
    private long readSubmitTime(String submitTime) {
        long submitTimeLong = System.currentTimeMillis();
        if(StringUtils.isNotEmpty(submitTime)) {
            try {
                submitTimeLong = Long.valueOf(submitTime);
            } catch (Exception ex) {
                // nothing to do
            }
        }

        return submitTimeLong;
    }

    /**
     * Loads one page of the logins list into the model. Filters are parsed from the unprefixed
     * request parameters, event types default to all login types, and the range is clipped to the
     * submit time for the query while the picker shows the unclipped range.
     */
    public void loadLogins(HttpServletRequest request, HttpServletResponse response, Model model) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        Locale locale = request.getLocale();
        // A missing or non-numeric size becomes the configured items per page.
        Integer size = Common.tryToCreateInteger(request.getParameter("size"));
        String userId = request.getParameter("userId");
        String eventTypeIds = request.getParameter("loginsEventTypes");
        String duration = request.getParameter("duration");
        String from = request.getParameter("from");
        String to = request.getParameter("to");
        String submitTime = request.getParameter("submitTime");
        // displaytag encodes page, sort and order parameter names per table id.
        String page = request.getParameter(new ParamEncoder(LOG_IN_OUT_TABLE_ID).encodeParameterName(TableTagParameters.PARAMETER_PAGE));
        String sort = request.getParameter(new ParamEncoder(LOG_IN_OUT_TABLE_ID).encodeParameterName(TableTagParameters.PARAMETER_SORT));
        String direction = request.getParameter(new ParamEncoder(LOG_IN_OUT_TABLE_ID).encodeParameterName(TableTagParameters.PARAMETER_ORDER));

        // create date range
        DateRange range = createRange(request, user, locale, duration, from, to);

        // process event type parameter and collect selected checkboxes
        List<Integer> eventTypes = getSelectedEventTypes(eventTypeIds);
        if(CollectionUtils.isEmpty(eventTypes)) {
            // use default settings if there is no selected event type
            for(AuditTrailEntryDto.AuditTrailEventType eventType : defaultSelectedLoginsEventTypes) {
                eventTypes.add(eventType.ordinal());
            }
        }

        long submitTimeLong = readSubmitTime(submitTime);

        // create date range to use
        DateRange preparedRange = prepareDateRange(range, submitTimeLong);

        TimeZone timeZone = user.getTimeZone();
        String pattern = user.getDateFormatPattern();

        try {
            // On success the model gets the page, the full size for the pager and the echoed
            // filter values.
            PaginatedDtoList<AuditTrailEntryDto> list = auditService.listUsersLogInOut(user, locale, processPageParameter(page), processSizeParameter(size), preparedRange.getBegin(), preparedRange.getEnd(), eventTypes, processUserIds(userId), processOrderByParameter(sort, direction));

            model.addAttribute("logInOutEntries", list.getList());
            model.addAttribute("size", list.getFullListSize());
            model.addAttribute("pageSize", list.getObjectsPerPage());
            model.addAttribute("userIds", userId);
            // The picker shows the range before the submit time clip, so resubmitting keeps the
            // user's original end date.
            model.addAttribute("loginsDuration", new AuditController.Duration(duration, FastDateFormat.getInstance(pattern, timeZone, locale).format(range.getBegin()), FastDateFormat.getInstance(pattern, timeZone, locale).format(range.getEnd())));
            model.addAttribute("loginsEventTypeIds", eventTypeIds);
        } catch (AuditServiceException ex) {
            // On service failure the table gets an empty list and the message is shown as a global
            // warning.
            model.addAttribute("logInOutEntries", new ArrayList());

            logger.warn(ex.getMessage(), ex);
            GlobalMessages.getInstance(request).warn(ex.getMessage());
        }
    }

    /**
     * Null means the configured items per page; any other number is used as it is.
     */
    private int processSizeParameter(Integer size) {
        int result = Config.getItemsPerPage();

        if(size != null) {
            result = size;
        }

        return result;
    }

    /**
     * displaytag page numbers start at 1 while the service expects 0-based pages. Example: "3"
     * becomes 2; a missing or non-numeric value becomes 0.
     */
    private int processPageParameter(String page) {
        int result = 0;

        if(page != null) {
            Integer tmpResult = Common.tryToCreateInteger(page);
            if(tmpResult != null) {
                // table tag's page parameter is starting at 1
                result = tmpResult.intValue() - 1;
            }
        }

        return result;
    }

    /**
     * Reads user ids from "prefix-id" tokens, taking the part after the first dash. Example:
     * "u-42,u-7" gives [42, 7]. Tokens without a dash or with a non-numeric second part are
     * dropped. The result is always a list, empty when nothing parsed.
     */
    private List<Integer> processUserIds(String userIdsParameter) {
        List<Integer> result = new ArrayList<>();

        if(StringUtils.isNotEmpty(userIdsParameter)) {
            String[] tmpUserIds = null;

            if(userIdsParameter.contains(",")) {
                tmpUserIds = org.apache.commons.lang3.StringUtils.split(userIdsParameter, ",");
            } else {
                tmpUserIds = new String[] {userIdsParameter};
            }

            for(String tmpUserId : tmpUserIds) {
                if(tmpUserId.contains("-")) {
                    String[] tokens = org.apache.commons.lang3.StringUtils.split(tmpUserId, "-");
                    if(tokens != null && tokens.length > 1) {
                        Integer userId = Common.tryToCreateInteger(tokens[1]);
                        if(userId != null) {
                            result.add(userId);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Parses plain numeric project ids; unlike processUserIds it returns null, not an empty list,
     * when the parameter is empty or holds no number.
     */
    private List<Integer> processProjectIds(String projectIdsParameter) {
        List<Integer> result = null;

        if(StringUtils.isNotEmpty(projectIdsParameter)) {
            String[] tmps = null;

            if(projectIdsParameter.contains(",")) {
                tmps = org.apache.commons.lang3.StringUtils.split(projectIdsParameter, ",");
            } else {
                tmps = new String[] {projectIdsParameter};
            }

            for(String tmpProjectId : tmps) {
                Integer projectId = Common.tryToCreateInteger(tmpProjectId);
                if(projectId != null) {
                    if(result == null) {
                        result = new ArrayList<>();
                    }

                    result.add(projectId);
                }
            }
        }

        return result;
    }

    /**
     * Parses plain numeric tracker ids and returns null when none parse.
     */
    private List<Integer> processTrackerIds(String trackerIdsParameter) {
        List<Integer> result = null;

        if(StringUtils.isNotEmpty(trackerIdsParameter)) {
            String[] tmps = null;

            if(trackerIdsParameter.contains(",")) {
                tmps = org.apache.commons.lang3.StringUtils.split(trackerIdsParameter, ",");
            } else {
                tmps = new String[] {trackerIdsParameter};
            }

            for(String tmpTrackerId : tmps) {
                Integer trackerId = Common.tryToCreateInteger(tmpTrackerId);
                if(trackerId != null) {
                    if(result == null) {
                        result = new ArrayList<>();
                    }

                    result.add(trackerId);
                }
            }
        }

        return result;
    }

    /**
     * Reads item ids from "prefix-id" tokens like processUserIds, but returns null when no id
     * parses. Example: "i-12,i-15" gives [12, 15].
     */
    private List<Integer> processItemIds(String itemIdsParameter) {
        List<Integer> result = null;

        if(StringUtils.isNotEmpty(itemIdsParameter)) {
            String[] tmps = null;

            if(itemIdsParameter.contains(",")) {
                tmps = org.apache.commons.lang3.StringUtils.split(itemIdsParameter, ",");
            } else {
                tmps = new String[] {itemIdsParameter};
            }

            for(String tmp : tmps) {
                if(tmp.contains("-")) {
                    String[] tokens = org.apache.commons.lang3.StringUtils.split(tmp, "-");
                    if(tokens != null && tokens.length > 1) {
                        Integer itemId = Common.tryToCreateInteger(tokens[1]);
                        if(itemId != null) {
                            if(result == null) {
                                result = new ArrayList<>();
                            }
                            result.add(itemId);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Turns displaytag sort column and order indices into a one-element OrderBy list for the
     * logins table. Both must be numeric and known; otherwise null, and no sort order is passed.
     */
    private List<OrderBy> processOrderByParameter(String fieldIndexParameter, String directionIndexParameter) {
        List<OrderBy> result = null;

        Integer fieldIndex = Common.tryToCreateInteger(fieldIndexParameter);
        Integer directionIndex = Common.tryToCreateInteger(directionIndexParameter);

        if(fieldIndex != null && directionIndex != null) {
            LoginsField field = LoginsField.getInstanceByIndex(fieldIndex);
            OrderBy.Direction direction = OrderBy.Direction.getInstance(directionIndex);

            if(field != null && direction != null) {
                result = Arrays.asList(new OrderBy(field.name, field.columnName, direction));
            }
        }

        return result;
    }

    /**
     * Same as the logins variant, using the actions table's column indices.
     */
    private List<OrderBy> processActionsOrderByParameter(String fieldIndexParameter, String directionIndexParameter) {
        List<OrderBy> result = null;

        Integer fieldIndex = Common.tryToCreateInteger(fieldIndexParameter);
        Integer directionIndex = Common.tryToCreateInteger(directionIndexParameter);

        if(fieldIndex != null && directionIndex != null) {
            ActionField field = ActionField.getInstanceByIndex(fieldIndex);
            OrderBy.Direction direction = OrderBy.Direction.getInstance(directionIndex);

            if(field != null && direction != null) {
                result = Arrays.asList(new OrderBy(field.name, field.columnName, direction));
            }
        }

        return result;
    }

    /**
     * Same as the logins variant, using the permissions table's column indices.
     */
    private List<OrderBy> processPermissionsOrderByParameter(String fieldIndexParameter, String directionIndexParameter) {
        List<OrderBy> result = null;

        Integer fieldIndex = Common.tryToCreateInteger(fieldIndexParameter);
        Integer directionIndex = Common.tryToCreateInteger(directionIndexParameter);

        if(fieldIndex != null && directionIndex != null) {
            PermissionField field = PermissionField.getInstanceByIndex(fieldIndex);
            OrderBy.Direction direction = OrderBy.Direction.getInstance(directionIndex);

            if(field != null && direction != null) {
                result = Arrays.asList(new OrderBy(field.name, field.columnName, direction));
            }
        }

        return result;
    }

    /**
     * Creates the date range from the duration if it is valid, otherwise from the given dates.
     * A missing end date defaults to now, a missing begin date to one month before the end.
     *
     * @return the created DateRange object
     */
    private DateRange createRange(HttpServletRequest request, UserDto user, Locale locale, String duration, String fromDate, String toDate) {
        // Dates are parsed by FancyDate with the user's settings; a blank parameter leaves the
        // date null for the defaults below.
        Date from = null;
        Date to = null;
        if(StringUtils.isNotEmpty(fromDate)) {
            from = FancyDate.getInstance(fromDate, user, locale);
        }

        if(StringUtils.isNotEmpty(toDate)) {
            to = FancyDate.getInstance(toDate, user, locale);
        }

        // The end defaults first because the default begin is derived from it.
        if (to == null) {
            Calendar cal = Calendar.getInstance();
            to = cal.getTime();
        }

        if (from == null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(to);
            // Example: with no dates given, the range ends now and starts one month earlier.
            cal.add(Calendar.MONTH, -1);
            from = cal.getTime();
        }

        DateRange modified = null;
        boolean invalidDuration = false;
        // A non-blank duration that parses wins over the from and to dates entirely, using the
        // user's time zone.
        if (StringUtils.trimToNull(duration) != null) {
            try {
                modified = new DateRange(duration, user.getTimeZone());
            } catch (IllegalArgumentException e) {
                invalidDuration = true;
            }
        } else {
            invalidDuration = true;
        }

        // A blank or unparseable duration falls back to the from/to range built above.
        if (invalidDuration) {
            modified = new DateRange(from, to);
        }

        return modified;
    }

    /**
     * Loads one page of the actions list. Filters come from the "actions"-prefixed parameters,
     * project, tracker and item ids narrow the query, and event types default to
     * defaultSelectedEventTypes when none are selected.
     */
    public void loadActions(HttpServletRequest request, HttpServletResponse response, Model model) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        Locale locale = request.getLocale();
        Integer size = Common.tryToCreateInteger(request.getParameter("size"));
        String userId = request.getParameter("actionsUserId");
        String duration = request.getParameter("actionsDuration");
        String from = request.getParameter("actionsFrom");
        String to = request.getParameter("actionsTo");
        String projectIds = request.getParameter("actionsProjectIds");
        String trackerIds = request.getParameter("actionsTrackerIds");
        String itemIds = request.getParameter("actionsItemIds");
        String eventTypeIds = request.getParameter("actionsEventTypes");
        String submitTime = request.getParameter("submitTime");
        String page = request.getParameter(new ParamEncoder(ACTIONS_TABLE_ID).encodeParameterName(TableTagParameters.PARAMETER_PAGE));
        String sort = request.getParameter(new ParamEncoder(ACTIONS_TABLE_ID).encodeParameterName(TableTagParameters.PARAMETER_SORT));
        String direction = request.getParameter(new ParamEncoder(ACTIONS_TABLE_ID).encodeParameterName(TableTagParameters.PARAMETER_ORDER));

        // create date range
        DateRange range = createRange(request, user, locale, duration, from, to);

        // read submit time
        long submitTimeLong = readSubmitTime(submitTime);

        // create date range to use
        DateRange preparedRange = prepareDateRange(range, submitTimeLong);

        // process project and tracker ids
        List<Integer> processedProjectIds = processProjectIds(projectIds);
        List<Integer> processedTrackerIds = processTrackerIds(trackerIds);
        List<Integer> processedItemIds = processItemIds(itemIds);

        // process event type parameter and collect selected checkboxes
        List<Integer> eventTypes = getSelectedEventTypes(eventTypeIds);
        if(CollectionUtils.isEmpty(eventTypes)) {
            // use default settings if there is no selected event type
            for(AuditTrailEntryDto.AuditTrailEventType eventType : defaultSelectedEventTypes) {
                eventTypes.add(eventType.ordinal());
            }
        }

        TimeZone timeZone = user.getTimeZone();
        String pattern = user.getDateFormatPattern();

        try {
            PaginatedDtoList<AuditTrailEntryDto> list = auditService.listUserActions(user, locale, processPageParameter(page), processSizeParameter(size),
                    processedProjectIds, processedTrackerIds, processedItemIds, eventTypes,
                    preparedRange.getBegin(), preparedRange.getEnd(), processUserIds(userId), processActionsOrderByParameter(sort, direction));

            model.addAttribute("actionEntries", list.getList());
            model.addAttribute("size", list.getFullListSize());
            model.addAttribute("pageSize", list.getObjectsPerPage());

            model.addAttribute("actionsUserIds", userId);
            model.addAttribute("actionsProjectIds", projectIds);
            model.addAttribute("actionsTrackerIds", trackerIds);
            // Item ids are sent back as JSON with labels so the item picker can show names instead
            // of raw tokens.
            model.addAttribute("actionsItemIds", formatItemIds(itemIds));
            // As with logins, the picker shows the unclipped range.
            model.addAttribute("actionsDuration", new AuditController.Duration(duration, FastDateFormat.getInstance(pattern, timeZone, locale).format(range.getBegin()), FastDateFormat.getInstance(pattern, timeZone, locale).format(range.getEnd())));
            model.addAttribute("actionsEventTypeIds", eventTypeIds);
        } catch (AuditServiceException ex) {
            model.addAttribute("actionEntries", new ArrayList());

            logger.warn(ex.getMessage(), ex);
            GlobalMessages.getInstance(request).warn(ex.getMessage());
        }
    }

    /**
     * Loads one page of the permissions list with the "permissions"-prefixed parameters; apart
     * from its event type defaults and its order fields it works like loadActions.
     */
    public void loadPermissions(HttpServletRequest request, HttpServletResponse response, Model model) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        Locale locale = request.getLocale();
        Integer size = Common.tryToCreateInteger(request.getParameter("size"));
        String userId = request.getParameter("permissionsUserId");
        String duration = request.getParameter("permissionsDuration");
        String from = request.getParameter("permissionsFrom");
        String to = request.getParameter("permissionsTo");
        String projectIds = request.getParameter("permissionsProjectIds");
        String trackerIds = request.getParameter("permissionsTrackerIds");
        String itemIds = request.getParameter("permissionsItemIds");
        String eventTypeIds = request.getParameter("permissionsEventTypes");
        String submitTime = request.getParameter("submitTime");
        String page = request.getParameter(new ParamEncoder(PERMISSIONS_TABLE_ID).encodeParameterName(TableTagParameters.PARAMETER_PAGE));
        String sort = request.getParameter(new ParamEncoder(PERMISSIONS_TABLE_ID).encodeParameterName(TableTagParameters.PARAMETER_SORT));
        String direction = request.getParameter(new ParamEncoder(PERMISSIONS_TABLE_ID).encodeParameterName(TableTagParameters.PARAMETER_ORDER));

        // create date range
        DateRange range = createRange(request, user, locale, duration, from, to);

        // read submit time
        long submitTimeLong = readSubmitTime(submitTime);

        // create date range to use
        DateRange preparedRange = prepareDateRange(range, submitTimeLong);

        // process project and tracker ids
        List<Integer> processedProjectIds = processProjectIds(projectIds);
        List<Integer> processedTrackerIds = processTrackerIds(trackerIds);
        List<Integer> processedItemIds = processItemIds(itemIds);

        // process event type parameter and collect selected checkboxes
        List<Integer> eventTypes = getSelectedEventTypes(eventTypeIds);
        if(CollectionUtils.isEmpty(eventTypes)) {
            // use default settings if there is no selected event type
            for(AuditTrailEntryDto.AuditTrailEventType eventType : defaultSelectedPermissionsEventTypes) {
                eventTypes.add(eventType.ordinal());
            }
        }

        TimeZone timeZone = user.getTimeZone();
        String pattern = user.getDateFormatPattern();

        try {
            PaginatedDtoList<AuditTrailEntryDto> list = auditService.listPermissions(user, locale, processPageParameter(page), processSizeParameter(size),
                    processedProjectIds, processedTrackerIds, processedItemIds, eventTypes,
                    preparedRange.getBegin(), preparedRange.getEnd(), processUserIds(userId), processPermissionsOrderByParameter(sort, direction));

            model.addAttribute("permissionEntries", list.getList());
            model.addAttribute("size", list.getFullListSize());
            model.addAttribute("pageSize", list.getObjectsPerPage());

            model.addAttribute("permissionsUserIds", userId);
            model.addAttribute("permissionsProjectIds", projectIds);
            model.addAttribute("permissionsTrackerIds", trackerIds);
            // Re-encoded as JSON with item names for the picker.
            model.addAttribute("permissionsItemIds", formatItemIds(itemIds));
            model.addAttribute("permissionsDuration", new AuditController.Duration(duration, FastDateFormat.getInstance(pattern, timeZone, locale).format(range.getBegin()), FastDateFormat.getInstance(pattern, timeZone, locale).format(range.getEnd())));
            model.addAttribute("permissionsEventTypeIds", eventTypeIds);
        } catch (AuditServiceException ex) {
            model.addAttribute("permissionEntries", new ArrayList());

            logger.warn(ex.getMessage(), ex);
            GlobalMessages.getInstance(request).warn(ex.getMessage());
        }
    }

    /**
     * Form backing object for the config tab: the checked event types of each group, bound through
     * SelectorEditor.
     */
    public static class EventTypeConfig {
        private List<Selector> logins;
        private List<Selector> workItems;
        private List<Selector> artifacts;
        private List<Selector> permissions;

        public List<Selector> getLogins() {
            return logins;
        }

        public void setLogins(List<Selector> logins) {
            this.logins = logins;
        }

        public List<Selector> getWorkItems() {
            return workItems;
        }

        public void setWorkItems(List<Selector> workItems) {
            this.workItems = workItems;
        }

        public List<Selector> getArtifacts() {
            return artifacts;
        }

        public void setArtifacts(List<Selector> artifacts) {
            this.artifacts = artifacts;
        }

        public List<Selector> getPermissions() {
            return permissions;
        }

        public void setPermissions(List<Selector> permissions) {
            this.permissions = permissions;
        }
    }

    /**
     * One checkbox per event type, checked from the current audit config. The label key is
     * "<prefix>.<type>" without a default message, so a missing key makes MessageSource throw.
     */
    private List<Selector> createConfigSelectors(Set<AuditTrailEntryDto.AuditTrailEventType> eventTypes, String keyPrefix, Locale locale) {
        List<Selector> configEventTypes = new ArrayList<>();
        for(AuditTrailEntryDto.AuditTrailEventType eventType : eventTypes) {
            configEventTypes.add(new Selector(String.valueOf(eventType.ordinal()), messageSource.getMessage(String.format("%s.%s", keyPrefix, eventType), null, locale), Config.getAuditConfig().isLogEnabledFor(eventType)));
        }

        return configEventTypes;
    }

    /**
     * Builds the config tab's checkboxes on every request; EnumSet keeps each group in enum
     * declaration order.
     */
    @ModelAttribute("config")
    public AuditController.EventTypeConfig addConfig(HttpServletRequest request) {
        Locale locale = request.getLocale();

        AuditController.EventTypeConfig config = new AuditController.EventTypeConfig();

        config.setLogins(createConfigSelectors(EnumSet.of(
                AuditTrailEntryDto.AuditTrailEventType.USER_LOGIN_LOG,
                AuditTrailEntryDto.AuditTrailEventType.USER_LOGOUT_LOG,
                AuditTrailEntryDto.AuditTrailEventType.USER_SYSTEM_LOGOUT_LOG), "sysadmin.audit.logins", locale));

        config.setWorkItems(createConfigSelectors(EnumSet.of(
                AuditTrailEntryDto.AuditTrailEventType.TRACKER_ITEM_CREATE_LOG,
                AuditTrailEntryDto.AuditTrailEventType.TRACKER_ITEM_UPDATE_LOG,
                AuditTrailEntryDto.AuditTrailEventType.TRACKER_ITEM_REMOVE_LOG,
                AuditTrailEntryDto.AuditTrailEventType.TRACKER_ITEM_RESTORE_LOG,
                AuditTrailEntryDto.AuditTrailEventType.TRACKER_ITEM_TRASH_DELETE_LOG), "sysadmin.audit.actions", locale));

        config.setArtifacts(createConfigSelectors(EnumSet.of(
                AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_CREATE_LOG,
                AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_UPDATE_LOG,
                AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_REMOVE_LOG,
                AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_RESTORE_LOG,
                AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_TRASH_DELETE_LOG), "sysadmin.audit.actions", locale));

        config.setPermissions(createConfigSelectors(EnumSet.of(
                AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_CREATE_LOG,
                AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_DELETE_LOG,
                AuditTrailEntryDto.AuditTrailEventType.ARTIFACT_PERMISSION_UPDATE_LOG), "sysadmin.audit.permissions", locale));

        return config;
    }

    /**
     * Turns the submitted item tokens into a JSON array of {value, shortHTML} for the item picker,
     * or "{}" when the parameter is empty. Example: "i-12" gives one object with value "i-12" and
     * the name of tracker item 12 as label; a token without a dash, or an item that is not found,
     * gets "-" as label.
     */
    private String formatItemIds(String itemIds) {
        String result = "{}";

        List<Map<String, String>> stringItemIds = new ArrayList<>();
        if(StringUtils.isNotEmpty(itemIds)) {
            String[] tokens = null;
            if(itemIds.contains(",")) {
                tokens = itemIds.split(",");
            } else {
                tokens = new String[] {itemIds};
            }

            for(String token : tokens) {
                Map<String, String> value = new HashMap<>();
                value.put("value", token);

                String label = "-";

                if(token.contains("-")) {
                    // Reads only the part after the first dash, with one item lookup per token.
                    Integer id = Common.tryToCreateInteger(token.split("-")[1]);
                    if(id != null) {
                        TrackerItemDto dto = trackerItemDao.findById(id);
                        if(dto != null) {
                            label = dto.getName();
                        }
                    }
                }

                value.put("shortHTML", label);

                stringItemIds.add(value);
            }

            // The tokens are kept in their submitted order.
            result = new Gson().toJson(stringItemIds);
        }
        return result;
    }

    /**
     * Looks up "permission.<label>.label", falling back to the raw label when no message exists.
     */
    private String getPermissionName(String permissionLabel, Locale locale) {
        return messageSource.getMessage("permission." + permissionLabel + ".label", new Object[] {}, permissionLabel, locale);
    }
}
