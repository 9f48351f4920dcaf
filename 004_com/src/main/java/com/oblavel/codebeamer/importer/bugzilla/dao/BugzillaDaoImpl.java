/*
 * Reads Bugzilla data through the importer's iBATIS SQL map client, resolving each statement name
 * through the importer's QueryIdProvider so that an old-Bugzilla variant is run where one exists.
 * Most methods hand the raw row list straight back. findAllBugsData instead converts each row into
 * a TrackerItemDto, matching its text values against lookup maps held by the importer for
 * severities, statuses, systems, platforms, categories, resolutions, versions, milestones and
 * users. Those maps are expected to be filled beforehand: a value with no entry leaves the field
 * unset and logs a warning. One shared instance is handed out by getInstance.
 */
package com.oblavel.codebeamer.importer.bugzilla.dao;

import com.oblavel.codebeamer.importer.bugzilla.Importer;
import com.oblavel.codebeamer.importer.bugzilla.Utils;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BugzillaDaoImpl implements BugzillaDao {

    protected final static Logger logger=Logger.getLogger(BugzillaDaoImpl.class);

    /**
     * Created lazily by getInstance and kept for the life of the class; there are no instance
     * fields, so one object serves every importer.
     */
    private static BugzillaDaoImpl instance=null;

    /**
     * Creates the instance on the first call and returns that same object afterwards; the declared
     * return type is the interface, so callers depend only on BugzillaDao.
     */
    public static BugzillaDao getInstance() {
        if (instance==null) {
            instance=new BugzillaDaoImpl();
        }
        return instance;
    }

    public List findAllUsers(Importer importer) throws SQLException {
        // The literal string "disabled" is passed as the statement's parameter object; what it
        // selects is defined by the mapped statement.
        return importer.getSqlMapInstance().queryForList(importer.getQueryIdProvider().getTranslatedQueryId("findAllUsers"), "disabled");
    }

    public List findAllProjects(Importer importer) throws SQLException {
        // No parameter: the statement reads every project.
        return importer.getSqlMapInstance().queryForList(importer.getQueryIdProvider().getTranslatedQueryId("findAllProjects"), null);
    }

    public List findAllCategories(Importer importer, ProjectDto project) throws SQLException {
        // This and the other project-scoped lookups below pass only the project's name as the
        // parameter; nothing else from ProjectDto reaches the query.
        return importer.getSqlMapInstance().queryForList(importer.getQueryIdProvider().getTranslatedQueryId("findAllCategories"), project.getName());
    }

    public List findAllOpSys(Importer importer, ProjectDto project) throws SQLException {
        return importer.getSqlMapInstance().queryForList(importer.getQueryIdProvider().getTranslatedQueryId("findAllOpSys"), project.getName());
    }

    public List findAllPlatforms(Importer importer, ProjectDto project) throws SQLException {
        return importer.getSqlMapInstance().queryForList(importer.getQueryIdProvider().getTranslatedQueryId("findAllPlatforms"), project.getName());
    }

    public List findAllResolutions(Importer importer, ProjectDto project) throws SQLException {
        return importer.getSqlMapInstance().queryForList(importer.getQueryIdProvider().getTranslatedQueryId("findAllResolutions"), project.getName());
    }

    public List findAllSeverities(Importer importer, ProjectDto project) throws SQLException {
        return importer.getSqlMapInstance().queryForList(importer.getQueryIdProvider().getTranslatedQueryId("findAllSeverities"), project.getName());
    }

    public List findAllStatuses(Importer importer, ProjectDto project) throws SQLException {
        return importer.getSqlMapInstance().queryForList(importer.getQueryIdProvider().getTranslatedQueryId("findAllStatuses"), project.getName());
    }

    public List findAllMilestones(Importer importer, ProjectDto project) throws SQLException {
        return importer.getSqlMapInstance().queryForList(importer.getQueryIdProvider().getTranslatedQueryId("findAllMilestones"), project.getName());
    }

    public List findAllVersions(Importer importer, ProjectDto project) throws SQLException {
        return importer.getSqlMapInstance().queryForList(importer.getQueryIdProvider().getTranslatedQueryId("findAllVersions"), project.getName());
    }

    public List findAllKeywords(Importer importer, ProjectDto project) throws SQLException {
        return importer.getSqlMapInstance().queryForList(importer.getQueryIdProvider().getTranslatedQueryId("findAllKeywords"), project.getName());
    }

    /**
     * Rows are queried by the name of the tracker's project, and items are returned in row order.
     */
    public List findAllBugsData(Importer importer, TrackerDto bugTracker) throws SQLException {

        List result=importer.getSqlMapInstance().queryForList(importer.getQueryIdProvider().getTranslatedQueryId("findAllBugsData"), bugTracker.getProject().getName());

        List trackerItems=new ArrayList();

        for (Iterator it=result.iterator(); it.hasNext();)
        {
            Map crtRow=(Map)it.next();
            TrackerItemDto item=new TrackerItemDto();
            // The item is added before its fields are filled, so a row whose values cannot be
            // matched still yields an item, only with those fields unset.
            trackerItems.add(item);

            item.setName((String)crtRow.get("summary"));
            item.setTracker(bugTracker);

            String priorityString=(String)crtRow.get("priority");
            // Translate priority string into priority integer value
            if (priorityString.length()==2 && priorityString.startsWith("P")) {
                // Only two-character values starting with "P" reach here, and the character after
                // it becomes the priority: "P1" gives 1, "P5" gives 5.
                item.setPriority(new Integer(priorityString.substring(1)));
            } else if (priorityString.equalsIgnoreCase("standard")) {
                // "standard" in any letter case maps to 3.
                item.setPriority(new Integer(3));
            } else {
                // Any other text leaves the priority unset instead of rejecting the row.
                logger.warn("Unrecognized priority value: "+priorityString);
            }


            String severityString=(String)crtRow.get("severity");
            if (severityString!=null) {
                // The lookup key is the trimmed, lowercased value, so the map must be keyed in
                // lowercase: " Major " looks up "major". Status, operating system, platform,
                // category, resolution and version below use the same normalisation.
                severityString=severityString.trim().toLowerCase();
                // Like the other multi-valued fields below, severity is stored as a one-element
                // list, attached only when the option is found.
                List severitiesList=new ArrayList();
                TrackerChoiceOptionDto severityChoiceOption=(TrackerChoiceOptionDto)importer.getSeveritiesMap().get(severityString);
                if (severityChoiceOption==null) {
                    logger.warn("Cannot find severity choice option for value: "+severityString);
                } else {
                    severitiesList.add(severityChoiceOption);
                    item.setSeverities(severitiesList);
                }
            }

            String statusString=(String)crtRow.get("status");
            if (statusString!=null) {
                statusString=statusString.trim().toLowerCase();
                // Status is a single option, not a list.
                TrackerChoiceOptionDto statusChoiceOption=(TrackerChoiceOptionDto)importer.getStatusesMap().get(statusString);
                if (statusChoiceOption==null) {
                    logger.warn("Cannot find status choice option for value: "+statusString);
                } else {
                    item.setStatus(statusChoiceOption);
                }
            }

            String opsysString=(String)crtRow.get("opsys");
            if (opsysString!=null) {
                opsysString=opsysString.trim().toLowerCase();
                List opsysList=new ArrayList();
                TrackerChoiceOptionDto opsysChoiceOption=(TrackerChoiceOptionDto)importer.getOpsysMap().get(opsysString);
                if (opsysChoiceOption==null) {
                    logger.warn("Cannot find opsys choice option for value: "+opsysString);
                } else {
                    opsysList.add(opsysChoiceOption);
                    item.setOses(opsysList);
                }
            }

            String platformString=(String)crtRow.get("platform");
            if (platformString!=null) {
                platformString=platformString.trim().toLowerCase();
                List platformList=new ArrayList();
                TrackerChoiceOptionDto platformChoiceOption=(TrackerChoiceOptionDto)importer.getPlatformsMap().get(platformString);
                if (platformChoiceOption==null) {
                    logger.warn("Cannot find platform choice option for value: "+platformString);
                } else {
                    platformList.add(platformChoiceOption);
                    item.setPlatforms(platformList);
                }
            }

            String categoryString=(String)crtRow.get("category");
            if (categoryString!=null) {
                categoryString=categoryString.trim().toLowerCase();
                List categoryList=new ArrayList();
                TrackerChoiceOptionDto categoryChoiceOption=(TrackerChoiceOptionDto)importer.getCategoriesMap().get(categoryString);
                if (categoryChoiceOption==null) {
                    logger.warn("Cannot find category choice option for value: "+categoryString);
                } else {
                    categoryList.add(categoryChoiceOption);
                    item.setCategories(categoryList);
                }
            }

            String resolutionString=(String)crtRow.get("resolution");
            // Blank values and the "---" placeholder count as empty through
            // Utils.isFieldValueEmpty, so a bug without a resolution gets none and logs no
            // warning.
            if (resolutionString!=null && !Utils.isFieldValueEmpty(resolutionString)) {
                resolutionString=resolutionString.trim().toLowerCase();
                List resolutionList=new ArrayList();
                TrackerChoiceOptionDto resolutionChoiceOption=(TrackerChoiceOptionDto)importer.getResolutionsMap().get(resolutionString);
                if (resolutionChoiceOption==null) {
                    logger.warn("Cannot find resolution choice option for value: "+resolutionString);
                } else {
                    resolutionList.add(resolutionChoiceOption);
                    // The resolution is stored with setResolutions, so any category set above
                    // is kept.
                    item.setResolutions(resolutionList);
                }
            }

            String versionString=(String)crtRow.get("version");
            if (versionString!=null) {
                versionString=versionString.trim().toLowerCase();
                List versionsList=new ArrayList();
                TrackerChoiceOptionDto versionChoiceOption=(TrackerChoiceOptionDto)importer.getVersionsMap().get(versionString);
                if (versionChoiceOption==null) {
                    logger.warn("Cannot find version choice option for value: "+versionString);
                } else {
                    versionsList.add(versionChoiceOption);
                    item.setVersions(versionsList);
                }
            }

            String assignedToString=(String)crtRow.get("assigned_to");
            if (assignedToString!=null) {
                // User names are lowercased but not trimmed before lookup, so the users map must
                // hold the lowercased value exactly as it appears in the row.
                UserDto assignedToUser=(UserDto)importer.getUsersMap().get(assignedToString.toLowerCase());
                if (assignedToUser!=null) {
                    List usersList=new ArrayList();
                    usersList.add(assignedToUser);
                    // The assignee is stored as a one-element list, while the reporter below is
                    // stored as a single user.
                    item.setAssignedTo(usersList);
                } else {
                    logger.warn("Could not find assigned_to user: "+assignedToString);
                }
            }

            String reporterString=(String)crtRow.get("reported_by");
            if (reporterString!=null) {
                UserDto reporterUser=(UserDto)importer.getUsersMap().get(reporterString.toLowerCase());
                if (reporterUser!=null) {
                    item.setSubmitter(reporterUser);
                } else {
                    logger.warn("Could not find reporter user: "+reporterString);
                }
            }

            // Store Bugzilla bug ID in the first custom field
            Integer bugzillaId=(Integer)crtRow.get("bugzilla_id");
            if (bugzillaId!=null) {
                // The ID is stored in its decimal string form; a row without it leaves that custom
                // field unset.
                item.setCustomField(0, bugzillaId.toString());
            }

            // Storing trackerItem creation and modification dates
            Date submittedAtDate=(Date)crtRow.get("submitted_at");
            if (submittedAtDate!=null) {
                // Each date is copied only when the column is not null, so a missing one leaves
                // the new item's own value.
                item.setSubmittedAt(submittedAtDate);
            }
            Date modifiedAtDate=(Date)crtRow.get("modified_at");
            if (modifiedAtDate!=null) {
                item.setModifiedAt(modifiedAtDate);
            }

            String targetMilestoneString=(String)crtRow.get("target_milestone");
            // As with resolutions, blank or "---" milestones are skipped without a warning.
            if (targetMilestoneString!=null && !Utils.isFieldValueEmpty(targetMilestoneString)) {
                // Unlike the fields above, the milestone is lowercased without trimming, so spaces
                // around the row value prevent a match.
                TrackerChoiceOptionDto targetMilestoneOption=(TrackerChoiceOptionDto)importer.getMilestonesMap().get(targetMilestoneString.toLowerCase());
                if (targetMilestoneOption!=null) {
                    List milestonesList=new ArrayList();
                    milestonesList.add(targetMilestoneOption);
                    item.setMilestones(milestonesList);
                } else {
                    logger.warn("Could not find choice option for milestone: "+targetMilestoneString);
                }
            }

        }

        return trackerItems;
    }

    public List findAllAttachmentsForBug(Importer importer, String bugzillaId) throws SQLException {
        // Per-bug queries pass the Bugzilla ID string as the statement's parameter.
        return importer.getSqlMapInstance().queryForList(importer.getQueryIdProvider().getTranslatedQueryId("findAllAttachmentsForBug"), bugzillaId);
    }

    public List findAllCommentsForBug(Importer importer, String bugzillaId) throws SQLException {
        // The statement ID here is "findAllBugComments", not the method name, so the SQL map must
        // define that ID or its "-old" variant.
        return importer.getSqlMapInstance().queryForList(importer.getQueryIdProvider().getTranslatedQueryId("findAllBugComments"), bugzillaId);
    }

    public List findAllHistoryForBug(Importer importer, String bugzillaId) throws SQLException {
        // Likewise runs "findAllBugHistory".
        return importer.getSqlMapInstance().queryForList(importer.getQueryIdProvider().getTranslatedQueryId("findAllBugHistory"), bugzillaId);
    }

    public List findAllDependencies(Importer importer) throws SQLException {
        // No parameter: dependencies for the whole database come back in one list.
        return importer.getSqlMapInstance().queryForList(importer.getQueryIdProvider().getTranslatedQueryId("findAllDependencies"), null);
    }

    public List findAllDuplicates(Importer importer) throws SQLException {
        // The same holds for duplicates.
        return importer.getSqlMapInstance().queryForList(importer.getQueryIdProvider().getTranslatedQueryId("findAllDuplicates"), null);
    }
}
