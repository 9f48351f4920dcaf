/*
 * Copies a Bugzilla database into the remote tracker server: users, products as projects, each
 * project's bug-tracker choice options, then bugs with their attachments, history and comments,
 * and finally dependencies and duplicate links. Bugzilla is read through an iBATIS-backed DAO, and
 * every write goes through RemoteApi with the session token from login. main parses the arguments
 * and calls start, which sets up iBATIS and the connection, then runs importUsers and
 * importProjects in that order. The shared maps carry state between these steps: users are mapped
 * before items so submitters can be resolved, choice options and field mappings are rebuilt per
 * tracker before its bugs, and Bugzilla IDs mapped to item IDs are collected across all projects
 * before associations and duplicates are created.
 */
package com.oblavel.codebeamer.importer.bugzilla;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;
import com.oblavel.codebeamer.importer.bugzilla.dao.BugzillaDaoImpl;
import com.oblavel.codebeamer.importer.bugzilla.dao.QueryIdProvider;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.remoting.RemoteApi;
import com.oblavel.codebeamer.remoting.RemoteApiFactory;

import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Imports products and users.
 */
public class Importer {

    /**
     * Compared case-insensitively with the fourth program argument only; a match sets the flag
     * that isOldBugzillaVersion later reports.
     */
    public static final String BUGZILLA_OLD_VERSION_PARAMETER = "version=old";
    
    /**
     * Static and protected, so subclasses log through the same category; the static block below
     * configures log4j when the class loads.
     */
    protected static Logger logger = Logger.getLogger(Importer.class);

    /**
     * Built by initIBatis during start; getSqlMapInstance returns null before that.
     */
    private SqlMapClient sqlMap;

    /**
     * Both fields are assigned in start; the token returned by login is passed to every remote
     * call, so no import method works before start has connected.
     */
    protected RemoteApi api;

    protected String token;

    /** this maps lower-case user names to instances of UserDto */
    protected Map usersMap = new HashMap();

    /** maps from severity names to instances of TrackerChoiceOptionDto */
    protected Map severitiesMap = new HashMap(); 

    /** maps from OpSys names to instances of TrackerChoiceOptionDto */
    protected Map opsysMap = new HashMap(); 
    
    /** maps from Platform names to instances of TrackerChoiceOptionDto */
    protected Map platformsMap = new HashMap();
    
    /** maps from Category names to instances of TrackerChoiceOptionDto */
    protected Map categoriesMap = new HashMap();
    
    /** maps from Resolutions names to instances of TrackerChoiceOptionDto */
    protected Map resolutionsMap = new HashMap();

    /** maps from milestone names to instances of TrackerChoiceOptionDto */
    protected Map milestonesMap = new HashMap();
    
    /** maps version names to instances of TrackerChoiceOptionDto */
    protected Map versionsMap = new HashMap();
    
    /** maps status names to instances of TrackerChoiceOptionDto */
    protected Map statusesMap = new HashMap();
    
    /** flag indicating whether we are using an old version of Bugzilla */
    protected boolean oldBugzillaVersion = false;
    
    /** maps Bugzilla IDs to tracker item IDs */
    public Map trackersByBugzillaIdMap = new HashMap();

    /*
     * Mappings between Bugzilla DB field names and created tracker layout label 
     * DTOs.
     */
    protected Map trackerFieldMappings = new HashMap();

    static {
    	// Runs once when the class loads; a failure is only printed, so the class still loads and
    	// the import carries on.
    	try { 
    		PropertyConfigurator.configure(Resources.getResourceURL("com.oblavel.codebeamer/importer/bugzilla/log4j.properties")); 
    	} catch (IOException ex) {
    	    ex.printStackTrace();
    	    System.err.println("Error initializing log4j");
    	}
    }

    /**
     * Created in start after initIBatis, with this importer as its argument, so it can reach the
     * SQL map through getSqlMapInstance.
     */
    private QueryIdProvider queryIdProvider;

    
    /**
     * Returns null until initIBatis has run in start.
     */
    public SqlMapClient getSqlMapInstance() {
        return sqlMap;
    }
    
    /**
     * Initializes the IBatis DAO library.
     */
    protected void initIBatis() {
        try {
            // Resolved from the classpath by iBATIS Resources, not from the file system.
            String resource = "com.oblavel.codebeamer/importer/bugzilla/sqlmap-config.xml";

            Reader reader = Resources.getResourceAsReader(resource);
            sqlMap = SqlMapClientBuilder.buildSqlMapClient(reader);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, such as a missing resource or an unparseable config, is rethrown
            // unchecked, so start stops before it connects or logs in.
            throw new RuntimeException("Error initializing iBATIS. Cause: " + ex);
        }
    }

    /**
     * Starts the import process.
     * 
     * @param args
     *            program arguments. These must be:
     *                  1) the service URL at which to connect
     *                  (eg. http://localhost:8080/cb/RemoteApi) 
     *                  2) username
     *                  3) password 
     *                  4) "version=old" (optional - for old Bugzilla versions)
     *                  5) product name (optional - used to process a single product)
     */
    public static void main(String[] args) throws Exception {
        // Only 3 to 5 arguments are accepted; anything else prints the usage text and returns
        // without importing.
        if ((args.length < 3) || (args.length > 5)) {
            displayUsage();
            return;
        }
        
        String serviceUrl = args[0];
        String login = args[1];
        String password = args[2];
        boolean oldVersion = false;
        String product = null;
        
        // The fourth argument is either the old-version flag or a product name. Example: "url bob
        // pw version=old Foo" gives oldVersion true and product Foo; "url bob pw Foo" gives
        // product Foo; "url bob pw Foo Bar" also gives product Foo, because args[4] is read only
        // when args[3] is the flag.
        if (args.length > 3) {
            if (args[3].equalsIgnoreCase(BUGZILLA_OLD_VERSION_PARAMETER)) {
                oldVersion = true;
                logger.info("Importer configured for old Bugzilla version.");
                if (args.length == 5) { 
                    product = args[4];
                }
            } else {
                product = args[3];
            }
        }

        Importer instance = new Importer();

        instance.start(serviceUrl, login, password, oldVersion, product);
    }

    /**
     * Writes to standard error only; main returns right after it.
     */
    protected static void displayUsage() {
        System.err.println("Usage: <program> service-URL login password " +
        		"[version=old] [productName]");
        System.err.println("\nSpecify the \"" + BUGZILLA_OLD_VERSION_PARAMETER + 
                "\" parameter if your Bugzilla version is older than 2.16.");
        System.err.println("The optional \"productName\" argument is used " +
        		"for importing a single product at a time.");
        System.err.println("\nSample program arguments: http://localhost:8080/cb/remote-api " +
                "bond 007");
    }

    /**
     * Performs the import.
     * 
     * @param product the single product for which to perform the import. If null,
     *                all the products in Bugzilla will be imported.
     * 
     * @throws MalformedURLException if the service URL is invalid
     */
    public void start(String serviceUrl, String login, String password,
            boolean oldVersion, String product) 
    throws MalformedURLException {
        // Stored before any import step runs, so the flag is already in place when
        // isOldBugzillaVersion is read.
        this.oldBugzillaVersion = oldVersion;
        initIBatis();
        // Must follow initIBatis, since the provider is given this importer and the SQL map is set
        // only once iBATIS is initialized.
        this.queryIdProvider = new QueryIdProvider(this);
        // Exceptions from connecting or logging in are not caught in start and propagate to the
        // caller.
        api = RemoteApiFactory.getInstance().connect(serviceUrl);
        token = api.login(login, password);

        // Users come first because history, comments and attachments look submitters up in
        // usersMap. An exception from either step is logged and ends the run; anything already
        // created on the server is not undone here.
        try {
            importUsers();
            importProjects(product);
        } catch (Exception ex) {
        	logger.error(ex, ex);
        }
    }

    /**
     * Prepares one tracker for import: workflow is turned off on the server, all existing choice
     * options are deleted, each Bugzilla value list is imported and its lookup map rebuilt, then
     * custom field 0 is renamed and the history field mappings are registered. importProjects
     * calls this before importTrackerData, which depends on the maps and mappings it fills.
     */
    private void importTrackerLabels(TrackerDto bugTracker) throws Exception {
        // disable workflow enforcement
        bugTracker.setUsingWorkflow(false);
        // The tracker is saved with workflow off before any options are deleted or items are
        // created.
        api.updateTracker(token, bugTracker);
        
        logger.debug("Removing default label option values");
        // Removes the tracker's options so that only Bugzilla values remain on the choice fields
        // filled below.
        api.deleteTrackerChoiceOptions(token, bugTracker.getId());
        
        importTrackerCategories(bugTracker);
        importTrackerOpSys(bugTracker);
        importTrackerPlatforms(bugTracker);
        importTrackerResolutions(bugTracker);
        importTrackerSeverities(bugTracker);
        importTrackerStatuses(bugTracker);
        importTrackerMilestones(bugTracker);
        importTrackerVersions(bugTracker);
        // Keywords get options but no lookup map, unlike the categories before them.
        importTrackerKeywords(bugTracker);
        
        // change name of custom field to "Bugzilla ID"
        adjustCustomFieldNames(bugTracker);
        
        // register field mappings 
        registerTrackerFieldMappings(bugTracker);
    }

    /**
     * Changes the name of the Bugzilla ID custom field.
     * 
     * @param bugTracker the tracker whose fields to modify
     * @throws AccessRightsException no access rights
     */
    protected void adjustCustomFieldNames(TrackerDto bugTracker)
            throws AccessRightsException {
        // adjust name of CUSTOM0 field
        TrackerLayoutLabelDto bugzillaIdLabel = Utils.getFieldByType(this,
                bugTracker, TrackerLayoutLabelDto.getCustomFieldId(0));
        bugzillaIdLabel.setLabel("Bugzilla ID");
        Utils.updateLatestTrackerLayout(this);
    }

    /**
     * Rebuilt for each tracker, since clear runs first, so history import always resolves labels
     * of the tracker being processed. Keys are Bugzilla field names as they appear in the
     * "fieldname" column of history rows; the type ids match those used by the option imports, for
     * example 17 for op_sys and 16 for rep_platform. History rows for any field not listed here
     * are skipped.
     */
    private void registerTrackerFieldMappings(TrackerDto bugTracker) {
        trackerFieldMappings.clear();
        trackerFieldMappings.put("version", Utils.getFieldByType(this, bugTracker, 31));
        trackerFieldMappings.put("rep_platform", Utils.getFieldByType(this, bugTracker, 16));
        trackerFieldMappings.put("op_sys", Utils.getFieldByType(this, bugTracker, 17));
        trackerFieldMappings.put("bug_status", Utils.getFieldByType(this, bugTracker, 7));
        trackerFieldMappings.put("resolution", Utils.getFieldByType(this, bugTracker, 15));
        trackerFieldMappings.put("bug_severity", Utils.getFieldByType(this, bugTracker, 14));
        trackerFieldMappings.put("priority", Utils.getFieldByType(this, bugTracker, 2));
        trackerFieldMappings.put("version", Utils.getFieldByType(this, bugTracker, 31));
        trackerFieldMappings.put("component", Utils.getFieldByType(this, bugTracker, 13));
        trackerFieldMappings.put("version", Utils.getFieldByType(this, bugTracker, 31));
        trackerFieldMappings.put("assigned_to", Utils.getFieldByType(this, bugTracker, 5));
        trackerFieldMappings.put("reporter", Utils.getFieldByType(this, bugTracker, 6));
        trackerFieldMappings.put("version", Utils.getFieldByType(this, bugTracker, 31));
    }

    /**
     * Locates the bug tracker of a project.
     * 
     * @param project the project object to search
     * 
     * @return the tracker whose name contains "bug", else the first tracker, or
     *         <code>null</code> if the project has no trackers
     */
    protected TrackerDto findProjectBugTracker(ProjectDto project) {
        // One remote call per lookup; markDuplicateBugs calls this again for each duplicate it
        // handles.
        TrackerDto[] trackers = api.findTrackersByProject(token,
                project.getId());
        
        TrackerDto bugTracker = null;
        if ((trackers == null) || (trackers.length == 0)) {
            logger.fatal("Project contains no trackers.");
            return null;
        } else {
            // search for "Bugs" tracker
            for (int i = 0; i < trackers.length; i++) {
                // Case-insensitive substring match, and the first hit in the returned order wins:
                // with trackers "Tasks", "Bugs", "Debugging", the result is "Bugs", while
                // "Debugging" would also match if it came first.
                if (trackers[i].getName().toLowerCase().indexOf("bug") != -1) {
                    bugTracker = trackers[i];
                    logger.debug("Identified bug tracker: " + bugTracker);
                    break;
                }
            }
            
            if (bugTracker == null) {
                // Falls back to the first tracker, so null is returned only when the project has
                // no trackers.
                bugTracker = trackers[0];
                logger.debug("Failed to locate a bug tracker. Using first " +
                		"tracker instead: " + bugTracker);
            }
            
            return bugTracker;
        }
    }

    /**
     * Reads the project's distinct values from Bugzilla, creates them as choice options on the
     * field with type id 17, then fills opsysMap from that field so names resolve to options. The
     * methods below repeat this pattern with their own type id and map.
     */
    private void importTrackerOpSys(TrackerDto bugTracker) throws Exception {
        List operatingSystems = BugzillaDaoImpl.getInstance()
                .findAllOpSys(this, bugTracker.getProject());
        logger.debug("Operating systems: " + operatingSystems);
        Utils.importTrackerLabelChoiceOptions(this, bugTracker,
                operatingSystems, 17);

        Utils.buildValuesMap(this, bugTracker, opsysMap,
                17);
    }
    
    private void importTrackerPlatforms(TrackerDto bugTracker) throws Exception {
        List platforms = BugzillaDaoImpl.getInstance()
                .findAllPlatforms(this, bugTracker.getProject());
        logger.debug("Platforms: " + platforms);
        Utils.importTrackerLabelChoiceOptions(this, bugTracker, platforms,
                16);
        // The map is returned by getPlatformsMap, so other code sees it as rebuilt for the current
        // tracker.
        Utils.buildValuesMap(this, bugTracker, platformsMap, 16);
    }
    
    private void importTrackerCategories(TrackerDto bugTracker) throws Exception {
        List categories = BugzillaDaoImpl.getInstance()
            .findAllCategories(this, bugTracker.getProject());
        logger.debug("Categories: " + categories);
        
        Utils.importTrackerLabelChoiceOptions(this, bugTracker, categories,
                13);
        
        // Uses type id 13, the same id registerTrackerFieldMappings gives to "component".
        Utils.buildValuesMap(this, bugTracker, categoriesMap, 13);
    }

    private void importTrackerResolutions(TrackerDto bugTracker) throws Exception {
        List resolutions = BugzillaDaoImpl.getInstance()
            .findAllResolutions(this, bugTracker.getProject());
        logger.debug("Resolutions: " + resolutions);
        
        Utils.importTrackerLabelChoiceOptions(this, bugTracker,
                resolutions, 15);
        
        // Uses type id 15, matching the "resolution" mapping; markDuplicateBugs later picks a
        // resolution option through Utils.
        Utils.buildValuesMap(this, bugTracker, resolutionsMap, 15);
    }

    private void importTrackerSeverities(TrackerDto bugTracker) throws Exception {
        List severities = BugzillaDaoImpl.getInstance()
            .findAllSeverities(this, bugTracker.getProject());
        logger.debug("Severities: " + severities);
        
        Utils.importTrackerLabelChoiceOptions(this, bugTracker,
                severities, 14);
        
        // Uses type id 14, matching the "bug_severity" mapping.
        Utils.buildValuesMap(this, bugTracker, severitiesMap, 14);

    }
    
    private void importTrackerStatuses(TrackerDto bugTracker) throws Exception {
        List statuses = BugzillaDaoImpl.getInstance()
            .findAllStatuses(this, bugTracker.getProject());
        logger.debug("Statuses: " + statuses);
        
        Utils.importTrackerLabelChoiceOptions(this, bugTracker,
                statuses, 7);
        
        // Uses type id 7, matching the "bug_status" mapping.
        Utils.buildValuesMap(this, bugTracker, statusesMap, 7);

    }
    
    private void importTrackerMilestones(TrackerDto bugTracker) throws Exception {
        List milestones = BugzillaDaoImpl.getInstance()
            .findAllMilestones(this, bugTracker.getProject());
        logger.debug("Milestones: " + milestones);
        
        Utils.importTrackerLabelChoiceOptions(this, bugTracker,
                milestones, 30);

        // Type id 30 has no entry in the history field mappings, so milestone history rows are
        // skipped.
        Utils.buildValuesMap(this, bugTracker, milestonesMap, 30);
    }

    private void importTrackerVersions(TrackerDto bugTracker) throws Exception {
        List versions = BugzillaDaoImpl.getInstance()
            .findAllVersions(this, bugTracker.getProject());
        logger.debug("Versions: " + versions);
        
        Utils.importTrackerLabelChoiceOptions(this, bugTracker,
                versions, 31);

        // Type id 31 is the one registered for the "version" history field.
        Utils.buildValuesMap(this, bugTracker, versionsMap, 31);
    }
    
    private void importTrackerKeywords(TrackerDto bugTracker) throws Exception {
        List keywords = BugzillaDaoImpl.getInstance()
            .findAllKeywords(this, bugTracker.getProject());
        logger.debug("Keywords: " + keywords);
        
        // Uses the overload that also names the field "Keywords" and targets choice field 0; no
        // lookup map is built for keywords.
        Utils.importTrackerLabelChoiceOptions(this, bugTracker, "Keywords", keywords,
                TrackerLayoutLabelDto.getChoiceFieldId(0));
    }

    /**
     * Imports the Bugzilla users.
     */
    public void importUsers() throws Exception {
        // Every Bugzilla user is created on the server in list order; a failing create stops the
        // loop and, through start, the whole import.
        List list = BugzillaDaoImpl.getInstance().findAllUsers(this);
        logger.info("Importing " + list.size() + " users...");

        // Cleared first so a repeated call holds only users from this run.
        usersMap.clear();
        for (Iterator it = list.iterator(); it.hasNext();) {
            UserDto crtUser = (UserDto) it.next();
            // Adjusts the DTO before it is sent, so the created account carries the adjusted
            // fields.
            Utils.splitName(crtUser);
            logger.debug("Creating user " + crtUser);
            crtUser = api.createUser(token, crtUser);
            // Keyed by the lower-cased name of the DTO the server returned, so lookups are
            // case-insensitive: "Alice" is stored as "alice" and a history "who" of "ALICE" finds
            // it. Names that differ only in case overwrite each other, the later one winning.
            usersMap.put(crtUser.getName().toLowerCase(), crtUser);
        }

        logger.info("Users successfully imported.");
    }

    /**
     * Imports the Bugzilla products/projects.
     * 
     * @param product the name of a single product to import - if specified, 
     *                all other products are ignored
     * @throws Exception
     */
    public void importProjects(String product) throws Exception {
        // Reads every product, even in single-product mode; filtering happens inside the loop.
        List list = BugzillaDaoImpl.getInstance().findAllProjects(this);
        // Cleared once for the whole run, not per project, so dependencies and duplicates across
        // products can be resolved after the loop.
        trackersByBugzillaIdMap.clear();
        
        if (product != null) {
            logger.info("Single product processing mode for: " + product);
        }
        
        for (int i = 0; i < list.size(); i++) {
            ProjectDto crtProject = (ProjectDto) list.get(i);
            
            // Exact, case-sensitive name match; every other product is skipped before any remote
            // call is made.
            if ((product != null) && !crtProject.getName().equals(product)) {
                // single product mode is activated and this is not the product
                // we're looking for
                continue;
            }
            
            // see if a project with the same name already exists. If so,
            // re-use it. If not, create.
            ProjectDto tmpProject = api.findProjectByName(token, crtProject.getName());
            // The counter uses the position in the full list, so in single-product mode it can
            // show, for example, [3/10].
            logger.info("Processing project [" + (i + 1) + "/" + list.size()
                    + "]: " + crtProject.getName());
            logger.info("====================================================");
            
            // An existing project of the same name is reused; its bug tracker still has its
            // options deleted and re-imported below.
            if (tmpProject != null) {
                logger.info("Using existing project: " + tmpProject);
                crtProject = tmpProject;
            } else {
                logger.info("Creating project " + crtProject.getName());
                crtProject = api.createProject(token, crtProject);
            }

            // Null only when the project has no trackers; that product is then skipped with a
            // fatal log entry.
            TrackerDto bugTracker = findProjectBugTracker(crtProject);

            if (bugTracker != null) {
                logger.info("Using bug tracker: " + bugTracker);
                importTrackerLabels(bugTracker);
                importTrackerData(bugTracker);
            } else {
                logger.fatal("Could not identify bug tracker!");
            }
        } // for
        
        // Only items of the chosen product are in trackersByBugzillaIdMap, so links to bugs of
        // other products cannot be resolved.
        if (product != null) {
            logger.warn("The setting of item associations and duplicates for " +
                    "inter-product references does not work in case of single " +
                    "product imports.");
        }
        
        // Runs after the loop so the map holds items from every processed product; duplicates are
        // marked last.
        importTrackerItemAssociations();
        markDuplicateBugs();
        logger.info("Import completed successfully.");
    }

    /**
     * Reads duplicate rows as maps with Integer "dupe" and "dupe_of" values, turns both into item
     * IDs through trackersByBugzillaIdMap, creates an association from the duplicate to the
     * original with type id 9 on both ends, then sets the duplicate's resolution to the option
     * that Utils.findResolutionForDuplicate picks for that item's project. If no option is found,
     * the association stays and the resolution is left as it was.
     */
    protected void markDuplicateBugs() throws Exception {
        logger.info("Marking duplicate bugs...");
        List duplicates = BugzillaDaoImpl.getInstance().findAllDuplicates(this);
        
        for (Iterator it = duplicates.iterator(); it.hasNext();) {
            Map crtDuplicate = (Map) it.next();
            Integer duplicateInteger = (Integer) crtDuplicate.get("dupe");
            Integer duplicateOfInteger = (Integer) crtDuplicate.get("dupe_of");
            
            // Rows with a missing side are logged and skipped, so one bad row does not stop the
            // rest.
            if ((duplicateInteger == null) || (duplicateOfInteger == null)) {
                logger.error("Invalid bug duplication record detected: dupe = " + 
                        duplicateInteger + ", dupe_of = " + duplicateOfInteger);                
                continue;
            }
            
            // Keys are strings, so the Integer is converted first: dupe 42 is looked up as "42",
            // the form getBugzillaId stored.
            Integer duplicateItemId = (Integer) trackersByBugzillaIdMap
                    .get(duplicateInteger.toString());
            Integer duplicateOfItemId = (Integer) trackersByBugzillaIdMap
                    .get(duplicateOfInteger.toString());
            
            if ((duplicateItemId != null) && (duplicateOfItemId != null)) {                
                logger.debug("Marking item " + duplicateItemId + 
                        " as duplicate of " + duplicateOfItemId);
                AssociationDto association = new AssociationDto();
                association.setFromId(duplicateItemId);
                association.setFromTypeId(new Integer(9));
                association.setToId(duplicateOfItemId);
                association.setToTypeId(new Integer(9));
                // The submitter is the logged-in session user, not a Bugzilla user.
                association.setSubmitter(api.getSessionUser(token));
                
                // create duplication association
                association = api.createAssociation(token, association);
                
                // update item's resolution
                TrackerItemDto duplicateItem = api.findTrackerItemById(token, 
                        duplicateItemId);
                
                if (duplicateItem != null) {                
                    // The bug tracker is found again from the item's own project, so duplicates
                    // from different products get their own tracker's resolution option.
                    TrackerDto bugTracker = findProjectBugTracker(
                            duplicateItem.getTracker().getProject());
                    
                    TrackerChoiceOptionDto duplicateResolutionOption = 
                        Utils.findResolutionForDuplicate(this, bugTracker);
                    
                    if (duplicateResolutionOption != null) {
                        List resolutionsList = new ArrayList();
                        resolutionsList.add(duplicateResolutionOption);
                        // Replaces any existing resolutions with a single-element list holding the
                        // duplicate option.
                        duplicateItem.setResolutions(resolutionsList);
                        api.updateTrackerItem(token, duplicateItem);
                        logger.debug("Tracker item " + duplicateItemId + " " +
                                "successfully marked as duplicate of " + duplicateOfItemId);
                    }
                } else {
                    logger.error("Cannot find tracker item with ID " + duplicateItemId);
                }
            } else {
                logger.error("Could not find tracker items for Bugzilla IDs: " +
                        "dupe = " + duplicateInteger + ", dupe_of = " + duplicateOfInteger);
            }
        }
    }

    /**
     * Creates each bug row from the DAO as a tracker item, then adds its attachments, history and
     * comments, writes back the modified date and modifier saved before creation, and records the
     * mapping from Bugzilla ID to the new item ID.
     */
    private void importTrackerData(TrackerDto bugTracker) throws Exception {
        List trackerItems = BugzillaDaoImpl.getInstance().findAllBugsData(this,
                bugTracker);
        logger.info("Importing " + trackerItems.size() + " tracker items...");

        for (Iterator it = trackerItems.iterator(); it.hasNext();) {
            TrackerItemDto crtTrackerItem = (TrackerItemDto) it.next();

            // store previous item properties that will be reset by the API
            // when creating the tracker items. We will reset them manually
            // afterwards
            Date modifiedAtDate = crtTrackerItem.getModifiedAt();
            // Both values are taken before createTrackerItem, because the item returned by the
            // server replaces this variable.
            UserDto modifiedBy = crtTrackerItem.getModifier();

            logger.debug("Creating tracker item " + crtTrackerItem);

            // create item
            crtTrackerItem = api.createTrackerItem(token, crtTrackerItem);

            // import attachments, history and comments for current item
            importTrackerItemAttachments(crtTrackerItem);
            // Attachments, history and comments are added after creation, because each is attached
            // to the returned item, which carries its server ID.
            importTrackerItemHistory(crtTrackerItem);
            importTrackerItemComments(crtTrackerItem);

            // restore the stored information
            crtTrackerItem.setModifiedAt(modifiedAtDate);
            crtTrackerItem.setModifier(modifiedBy);
            // updateTrackerItemAsModified is the call that sends the restored date and modifier
            // back to the server.
            api.updateTrackerItemAsModified(token, crtTrackerItem);
            
            // register saved item
            trackersByBugzillaIdMap.put(getBugzillaId(crtTrackerItem), 
                    crtTrackerItem.getId());
        } // for

        // The mapping for each item is recorded only after all of its calls succeed, so an item
        // whose import failed part way has no entry.
        logger.info("Tracker items successfully imported.");
        logger.info("====================================================");
    }

    /**
     * Reads dependency rows with Integer "blocked" and "dependson" values and links the two items
     * from blocked to depends-on, with type id 9 on both ends and the session user as submitter;
     * rows whose bugs were not imported in this run are logged and skipped.
     */
    private void importTrackerItemAssociations() throws Exception {
        List dependencies = BugzillaDaoImpl.getInstance().findAllDependencies(this);
        
        if (dependencies.size() > 0) {
            logger.info("Creating tracker item associations...");
        } else {
            logger.info("No bug dependencies found.");
        }
        
        for (Iterator it = dependencies.iterator(); it.hasNext();) {
            Map crtDependency = (Map) it.next();
            Integer blockedInteger = (Integer) crtDependency.get("blocked");
            Integer dependsOnInteger = (Integer) crtDependency.get("dependson");
            
            // A row with either side null is logged and skipped.
            if ((blockedInteger == null) || (dependsOnInteger == null)) {
                logger.error("Invalid bug association detected: blocked = " + 
                        blockedInteger + ", depends on = " + dependsOnInteger);                
                continue;
            }
            
            // Same string-key conversion as in markDuplicateBugs: blocked 7 is looked up as "7".
            Integer blockedItemId = (Integer) trackersByBugzillaIdMap
                    .get(blockedInteger.toString());
            Integer dependsOnItemId = (Integer) trackersByBugzillaIdMap
                    .get(dependsOnInteger.toString());
            
            if ((blockedItemId != null) && (dependsOnItemId != null)) {                
                logger.debug("Creating association between " + blockedItemId + 
                        " and " + dependsOnItemId);
                AssociationDto association = new AssociationDto();
                association.setFromId(blockedItemId);
                association.setFromTypeId(new Integer(9));
                association.setToId(dependsOnItemId);
                association.setToTypeId(new Integer(9));
                association.setSubmitter(api.getSessionUser(token));
                association = api.createAssociation(token, association);
            } else {
                logger.error("Could not find tracker items for Bugzilla IDs: " +
                        "blocked = " + blockedInteger + ", depends on = " + 
                        dependsOnInteger);
            }
        }
    }

    /**
     * Imports the history for a given tracker item.
     * 
     * @param crtTrackerItem the tracker item whose history will be imported
     */
    private void importTrackerItemHistory(TrackerItemDto crtTrackerItem) throws Exception {
        // Each row is read by the keys "who", "fieldname", "bug_when", "added" and "removed", and
        // history is fetched by the item's Bugzilla ID.
        List historyEntries = BugzillaDaoImpl.getInstance()
                .findAllHistoryForBug(this, getBugzillaId(crtTrackerItem));

        for (Iterator it = historyEntries.iterator(); it.hasNext();) {
            Map crtHistoryEntry = (Map) it.next();
            logger.debug("Creating history entry");

            // create history entry
            TrackerItemHistoryEntryDto historyEntry = new TrackerItemHistoryEntryDto();
            historyEntry.setTrackerItem(crtTrackerItem);

            // set submitter
            String submitterString = (String) crtHistoryEntry.get("who");
            // A null or unknown submitter leaves the entry without a submitter; the entry is still
            // created when its field is mapped.
            if (submitterString != null) {
                UserDto submittedBy = (UserDto) usersMap.get(submitterString.toLowerCase());
                if (submittedBy != null) {
                    historyEntry.setSubmitter(submittedBy);
                } else {
                    logger.warn("Could not find submitter " + submitterString);
                }
            }
            
            String fieldNameString = (String)crtHistoryEntry.get("fieldname");
            TrackerLayoutLabelDto labelDto = 
                (TrackerLayoutLabelDto)trackerFieldMappings.get(fieldNameString); 
            historyEntry.setSubmittedAt((Date)crtHistoryEntry.get("bug_when"));
            if (labelDto != null) {
                historyEntry.setLabel(labelDto);
                // The added and removed texts are stored as given, not turned into option
                // references.
                historyEntry.setNewValue((String)crtHistoryEntry.get("added"));
                historyEntry.setOldValue((String)crtHistoryEntry.get("removed"));
                api.createTrackerItemHistoryEntry(token, historyEntry);
            } else {
                logger.debug("Could not find tracker layout label for Bugzilla " +
                        "field name fro history: " + fieldNameString);
            }
        }
    }

    /**
     * Imports the comments for a given tracker item.
     * 
     * @param crtTrackerItem
     *            the tracker item whose comments will be imported
     */
    private void importTrackerItemComments(TrackerItemDto crtTrackerItem)
            throws Exception {
        // Each comment row gives its date, author and text through the keys "bug_when", "who" and
        // "thetext"; every row becomes one comment.
        List comments = BugzillaDaoImpl.getInstance().findAllCommentsForBug(this,
                getBugzillaId(crtTrackerItem));

        for (Iterator it = comments.iterator(); it.hasNext();) {
            logger.debug("Creating comment");
            Map crtComment = (Map) it.next();
            TrackerItemCommentDto comment = new TrackerItemCommentDto();

            comment.setTrackerItem(crtTrackerItem);
            comment.setSubmittedAt((Date) crtComment.get("bug_when"));

            // set submitter
            String submitterString = (String) crtComment.get("who");
            // An unknown author is logged and the comment is still created without a submitter.
            if (submitterString != null) {
                UserDto submittedBy = 
                    (UserDto) usersMap.get(submitterString.toLowerCase());
                if (submittedBy != null) {
                    comment.setSubmitter(submittedBy);
                } else {
                    logger.warn("Could not find submitter " + submitterString);
                }
            }
            comment.setDescription((String) crtComment.get("thetext"));
            api.createTrackerItemComment(token, comment);
        }
    }

    /**
     * Imports the attachments for a given tracker item.
     * 
     * @param crtTrackerItem the tracker item whose attachments will be imported.
     */
    private void importTrackerItemAttachments(TrackerItemDto crtTrackerItem)
            throws Exception {
        // Each row provides the metadata and the raw bytes under "thedata"; the attachment record
        // is created first, and its contents are stored in a second call that needs the new
        // attachment ID.
        List attachments = BugzillaDaoImpl.getInstance()
                .findAllAttachmentsForBug(this, getBugzillaId(crtTrackerItem));
        for (Iterator attachmentsIt = attachments.iterator(); 
                attachmentsIt.hasNext();) {
            logger.debug("Creating attachment");

            Map crtAttachment = (Map) attachmentsIt.next();

            TrackerItemAttachmentDto attachment = new TrackerItemAttachmentDto();
            attachment.setTrackerItem(crtTrackerItem);
            attachment.setDescription((String) crtAttachment.get("description"));
            attachment.setMimeType((String) crtAttachment.get("mimetype"));
            attachment.setFilename((String) crtAttachment.get("filename"));
            attachment.setSubmittedAt((Date) crtAttachment.get("creation_ts"));

            // The stream is built before the record is created but only used after the create call
            // returns the ID.
            BinaryStreamDto attachmentStream = BinaryStreamDtoHelper
                    .createFromBytes((byte[]) crtAttachment.get("thedata"));

            // set submitter
            String submitterString = (String) crtAttachment.get("submitter");
            // Submitter lookup follows the same lower-cased key rule as in importUsers.
            if (submitterString != null) {
                UserDto submittedBy = 
                    (UserDto) usersMap.get(submitterString.toLowerCase());
                if (submittedBy != null) {
                    attachment.setSubmitter(submittedBy);
                } else {
                    logger.warn("Could not find submitter " + submitterString);
                }
            }
            
            attachment = api.createTrackerItemAttachment(token, attachment);

            // Without a stream, the attachment exists with its metadata only.
            if (attachmentStream != null) {
                // associate attachment stream with attachment itself
                api.saveTrackerItemAttachmentBlob(token,
                        attachment.getId(), attachmentStream);
            }
        }
    }

    /**
     * Returns the Bugzilla ID of a tracker item.
     * 
     * @param crtTrackerItem
     *            the tracker item to query
     */
    public static String getBugzillaId(TrackerItemDto crtTrackerItem) {
        // Relies on custom field 0 holding the Bugzilla ID as text; that string is both the DAO
        // query argument and the key of trackersByBugzillaIdMap.
        return crtTrackerItem.getCustomField(0);
    }

    /**
     * These accessors hand the live connection, token and maps to code that receives this
     * importer, such as Utils and BugzillaDaoImpl; the maps are returned directly, so callers see
     * and can change this importer's state.
     */
    public RemoteApi getApi() {
        return api;
    }

    public String getToken() {
        return token;
    }

    public Map getCategoriesMap() {
        return categoriesMap;
    }

    public Map getMilestonesMap() {
        return milestonesMap;
    }

    public Map getOpsysMap() {
        return opsysMap;
    }
    
    public Map getPlatformsMap() {
        return platformsMap;
    }

    public Map getResolutionsMap() {
        return resolutionsMap;
    }

    public Map getSeveritiesMap() {
        return severitiesMap;
    }

    public Map getStatusesMap() {
        return statusesMap;
    }

    public Map getUsersMap() {
        return usersMap;
    }

    public Map getVersionsMap() {
        return versionsMap;
    }

    /**
     * Reports the flag set from the program arguments in start.
     */
    public boolean isOldBugzillaVersion() {
        return oldBugzillaVersion;
    }

    /**
     * Null until start has created the provider.
     */
    public QueryIdProvider getQueryIdProvider() {
        return queryIdProvider;
    }
    
}
