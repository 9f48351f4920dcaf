/*
 * Copies users, products, bugs, attachments, comments, dependencies and duplicate markings from a
 * Bugzilla database into a tracker server reached through a remote API. main parses the arguments
 * and calls start, which opens a MyBatis session, builds the query-id provider, connects and logs
 * in, then imports users and then projects. For each project it finds or creates the target
 * project, picks a tracker, replaces its choice options with Bugzilla values, fills the lookup
 * maps, creates the items, and records each Bugzilla ID against the new item ID. Only after every
 * project is done are dependencies and duplicates turned into associations through that ID map.
 * The DAO and Utils are passed this importer, whose getters expose the session, token and maps, so
 * start's order of setup steps must be kept.
 */
package com.oblavel.codebeamer.importer.bugzilla;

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
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.remoting.RemoteApi;
import com.oblavel.codebeamer.remoting.RemoteApiFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Importer {

	/**
	 * Compared case-insensitively against the fourth argument only; any other value in that
	 * position is taken as the product name instead.
	 */
	public static final String BUGZILLA_OLD_VERSION_PARAMETER = "version=old";
    
	/**
	 * The static block below configures log4j from the classpath root when the class loads, before
	 * main runs.
	 */
	protected static Logger logger = Logger.getLogger(Importer.class);
	static {
		URL url = Importer.class.getResource("/log4j.properties");
		PropertyConfigurator.configure(url);
	}

	/**
	 * Opened once in initIBatis and exposed through getSqlSession; it stays null until start has
	 * run.
	 */
	private SqlSession sqlSession;

	protected RemoteApi api;
	/**
	 * Session token returned by login in start and passed to every remote call.
	 */
	protected String token;
	/**
	 * Keyed by lower-cased user name, so a Bugzilla "who" of "Alice" still finds the user stored
	 * as "alice" in comments and attachments.
	 */
	protected Map usersMap = new HashMap();
	/**
	 * Lookup maps below are filled by Utils.buildValuesMap after the matching choice options are
	 * created for the current tracker, and are exposed through the getters at the end.
	 */
	protected Map severitiesMap = new HashMap();
	protected Map opsysMap = new HashMap();
	protected Map platformsMap = new HashMap();
	protected Map categoriesMap = new HashMap();
	protected Map resolutionsMap = new HashMap();
	protected Map milestonesMap = new HashMap();
	protected Map versionsMap = new HashMap();
	protected Map statusesMap = new HashMap();
	protected boolean oldBugzillaVersion = false;
	
	// Map<Bugzilla ID, Codebeamer ID>
	public Map trackersByBugzillaIdMap = new HashMap();
	
	/**
	 * Keyed by Bugzilla column name, each value being the tracker layout label
	 * Utils.getFieldByType returns; cleared and rebuilt for each tracker.
	 */
	protected Map trackerFieldMappings = new HashMap();
	private QueryIdProvider queryIdProvider;

	public SqlSession getSqlSession() {
		return sqlSession;
	}

	/**
	 * Reads mybatis-config.xml from the classpath root as UTF-8, builds a factory and opens one
	 * session. A missing resource makes the reader constructor throw; that, like any other
	 * failure, is printed and rethrown unchecked with only the cause's text in the message.
	 */
	protected void initIBatis() {
	    SqlSessionFactory factory;
	    try
	    {
	    	InputStream input = getClass().getResourceAsStream("/mybatis-config.xml");
	        Reader reader = new InputStreamReader(input, "UTF-8");
	        factory = new SqlSessionFactoryBuilder().build(reader);
	        sqlSession = factory.openSession();
	    }
	    catch(Exception ex)
	    {
	       ex.printStackTrace();
	       throw new RuntimeException("Error initializing iBATIS. Cause: " + ex);
	    }
	}

	/**
	 * Accepts three to five arguments. Example: "url login pw version=old Foo" gives oldVersion
	 * true and product Foo; "url login pw Foo" gives product Foo; "url login pw Foo Bar" also
	 * gives product Foo, with Bar ignored because the fourth argument was not the version flag.
	 */
	public static void main(String[] args) throws Exception {

		if (args.length >= 3 && args.length <= 5) {
			String serviceUrl = args[0];
			String login = args[1];
			String password = args[2];
			boolean oldVersion = false;
			String product = null;
			
			if (args.length > 3) {
				if (args[3].equalsIgnoreCase(BUGZILLA_OLD_VERSION_PARAMETER)) {
					oldVersion = true;
					logger.info("Importer configured for old Bugzilla version.");
					// A fifth argument is read as the product only when the fourth was the version
					// flag.
					if (args.length == 5) {
						product = args[4];
					}
				} else {
					// version parameter missing
					product = args[3];
				}
			}
			
			new Importer().start(serviceUrl, login, password, oldVersion, product);
		} else {
			displayUsage();
		}
	}

	/**
	 * Prints usage to standard error only; main simply returns afterwards.
	 */
	protected static void displayUsage() {
		System.err.println("Usage: <program> service-URL login password [version=old] [productName]");
		System.err.println("\nSpecify the \"" + BUGZILLA_OLD_VERSION_PARAMETER + "\" parameter if your Bugzilla version is older than 2.16.");
        System.err.println("The optional \"productName\" argument is used for importing a single product at a time.");
		System.err.println("\nSample program arguments: http://localhost:8080/cb/remote-api bond 007");
	}

	/**
	 * The order matters: the MyBatis session and query-id provider exist before any DAO call, and
	 * login supplies the token used by every import. Failures in connect or login propagate to the
	 * caller, while any exception from the import steps is only logged, so main then ends
	 * normally.
	 */
	public void start(String serviceUrl, String login, String password, boolean oldVersion, String product) throws MalformedURLException {
		oldBugzillaVersion = oldVersion;
        initIBatis();
        
        queryIdProvider = new QueryIdProvider(this);
        
        api = RemoteApiFactory.getInstance().connect(serviceUrl);
        token = this.api.login(login, password);

        try {
        	importUsers();
        	importProjects(product);
        } catch (Exception ex) {
        	logger.error(ex, ex);
        }
	}

	/**
	 * Workflow is switched off and the tracker saved before any options change. All existing
	 * choice options are deleted first, so the tracker then holds only Bugzilla values. Field
	 * mappings are registered last, once options and the renamed custom field exist.
	 */
	private void importTrackerLabels(TrackerDto bugTracker) throws Exception {
		bugTracker.setUsingWorkflow(false);
		this.api.updateTracker(this.token, bugTracker);

        logger.debug("Removing default label option values");
        this.api.deleteTrackerChoiceOptions(this.token, bugTracker.getId());

		importTrackerCategories(bugTracker);
		importTrackerOpSys(bugTracker);
		importTrackerPlatforms(bugTracker);
		importTrackerResolutions(bugTracker);
		importTrackerSeverities(bugTracker);
		importTrackerStatuses(bugTracker);
		importTrackerMilestones(bugTracker);
		importTrackerVersions(bugTracker);
		importTrackerKeywords(bugTracker);
		
		adjustCustomFieldNames(bugTracker);
		
		registerTrackerFieldMappings(bugTracker);
	}

	/**
	 * Renames custom field 0 to "Bugzilla ID"; getBugzillaId reads that same field on items, and
	 * the association and duplicate steps look items up by it. The change is saved through
	 * Utils.updateLatestTrackerLayout.
	 */
	protected void adjustCustomFieldNames(TrackerDto bugTracker)
			throws AccessRightsException {
		TrackerLayoutLabelDto bugzillaIdLabel = Utils.getFieldByType(this, bugTracker, TrackerLayoutLabelDto.getCustomFieldId(0));
		bugzillaIdLabel.setLabel("Bugzilla ID");
		Utils.updateLatestTrackerLayout(this);
	}

	/**
	 * Type numbers match those used by the import methods below, for example 16 for rep_platform
	 * and 17 for op_sys. A key put more than once keeps its last value, so the map ends with ten
	 * keys.
	 */
	private void registerTrackerFieldMappings(TrackerDto bugTracker) {
		// reset previous mappings
		this.trackerFieldMappings.clear();
		
		this.trackerFieldMappings.put("version", Utils.getFieldByType(this, bugTracker, 31));
		this.trackerFieldMappings.put("rep_platform", Utils.getFieldByType(this, bugTracker, 16));
		this.trackerFieldMappings.put("op_sys", Utils.getFieldByType(this, bugTracker, 17));
		this.trackerFieldMappings.put("bug_status", Utils.getFieldByType(this, bugTracker, 7));
		this.trackerFieldMappings.put("resolution", Utils.getFieldByType(this, bugTracker, 15));
		this.trackerFieldMappings.put("bug_severity", Utils.getFieldByType(this, bugTracker, 14));
		this.trackerFieldMappings.put("priority", Utils.getFieldByType(this, bugTracker, 2));
		this.trackerFieldMappings.put("version", Utils.getFieldByType(this, bugTracker, 31));
		this.trackerFieldMappings.put("component", Utils.getFieldByType(this, bugTracker, 13));
		this.trackerFieldMappings.put("version", Utils.getFieldByType(this, bugTracker, 31));
		this.trackerFieldMappings.put("assigned_to", Utils.getFieldByType(this, bugTracker, 5));
		this.trackerFieldMappings.put("reporter", Utils.getFieldByType(this, bugTracker, 6));
		this.trackerFieldMappings.put("version", Utils.getFieldByType(this, bugTracker, 31));
	}

	/**
	 * Chooses the first tracker whose lower-cased name contains "bug", so "Bugs" or "Debug Items"
	 * both match; otherwise falls back to the first tracker. Returns null, after a fatal log, when
	 * the project has no trackers.
	 */
	protected TrackerDto findProjectBugTracker(ProjectDto project) {
		TrackerDto[] trackers = this.api.findTrackersByProject(this.token, project.getId());
		TrackerDto bugTracker = null;
		
		if ((trackers == null) || (trackers.length == 0)) {
			logger.fatal("Project contains no trackers.");
			return null;
		}
		
		for (int i = 0; i < trackers.length; i++) {
			if (trackers[i].getName().toLowerCase().indexOf("bug") != -1) {
				bugTracker = trackers[i];
				logger.debug("Identified bug tracker: " + bugTracker);
				break;
			}
		}

		if (bugTracker == null) {
			bugTracker = trackers[0];
			logger.debug("Failed to locate a bug tracker. Using first tracker instead: " + bugTracker);
		}

		// a writable copy: the trackers that the remote API answers are read-only
		return new TrackerDto(bugTracker);
	}

	private void importTrackerOpSys(TrackerDto bugTracker) throws Exception {
		// The DAO query is scoped to the tracker's project, so each product gets its own option
		// list.
		List operatingSystems = BugzillaDaoImpl.getInstance().findAllOpSys(this, bugTracker.getProject());
		logger.debug("Operating systems: " + operatingSystems);
		Utils.importTrackerLabelChoiceOptions(this, bugTracker, operatingSystems, 17);
		
		// Must follow the option import so the map is built from the options just created in field
		// 17.
		Utils.buildValuesMap(this, bugTracker, this.opsysMap, 17);
	}

	private void importTrackerPlatforms(TrackerDto bugTracker) throws Exception {
		List platforms = BugzillaDaoImpl.getInstance().findAllPlatforms(this, bugTracker.getProject());
		logger.debug("Platforms: " + platforms);
		Utils.importTrackerLabelChoiceOptions(this, bugTracker, platforms, 16);

		Utils.buildValuesMap(this, bugTracker, this.platformsMap, 16);
	}

	private void importTrackerCategories(TrackerDto bugTracker) throws Exception {
		List categories = BugzillaDaoImpl.getInstance().findAllCategories(this, bugTracker.getProject());
		logger.debug("Categories: " + categories);
		// Options go into field type 13, which registerTrackerFieldMappings pairs with
		// "component".
		Utils.importTrackerLabelChoiceOptions(this, bugTracker, categories, 13);
		
		Utils.buildValuesMap(this, bugTracker, this.categoriesMap, 13);
	}

	private void importTrackerResolutions(TrackerDto bugTracker) throws Exception {
		List resolutions = BugzillaDaoImpl.getInstance().findAllResolutions(this, bugTracker.getProject());
		logger.debug("Resolutions: " + resolutions);
		Utils.importTrackerLabelChoiceOptions(this, bugTracker, resolutions, 15);
		
		Utils.buildValuesMap(this, bugTracker, this.resolutionsMap, 15);
	}

	private void importTrackerSeverities(TrackerDto bugTracker) throws Exception {
		List severities = BugzillaDaoImpl.getInstance().findAllSeverities(this, bugTracker.getProject());
		logger.debug("Severities: " + severities);
		Utils.importTrackerLabelChoiceOptions(this, bugTracker, severities, 14);
		
		Utils.buildValuesMap(this, bugTracker, this.severitiesMap, 14);
	}

	private void importTrackerStatuses(TrackerDto bugTracker) throws Exception {
		List statuses = BugzillaDaoImpl.getInstance().findAllStatuses(this, bugTracker.getProject());
		logger.debug("Statuses: " + statuses);
		Utils.importTrackerLabelChoiceOptions(this, bugTracker, statuses, 7);
		
		Utils.buildValuesMap(this, bugTracker, this.statusesMap, 7);
	}

	private void importTrackerMilestones(TrackerDto bugTracker) throws Exception {
		List milestones = BugzillaDaoImpl.getInstance().findAllMilestones(this, bugTracker.getProject());
		logger.debug("Milestones: " + milestones);
		// Milestones use field type 30, which has no entry in trackerFieldMappings; they reach
		// items only through milestonesMap.
		Utils.importTrackerLabelChoiceOptions(this, bugTracker, milestones, 30);

		Utils.buildValuesMap(this, bugTracker, this.milestonesMap, 30);
	}

	private void importTrackerVersions(TrackerDto bugTracker) throws Exception {
		List versions = BugzillaDaoImpl.getInstance().findAllVersions(this, bugTracker.getProject());
		logger.debug("Versions: " + versions);
		Utils.importTrackerLabelChoiceOptions(this, bugTracker, versions, 31);
		
		Utils.buildValuesMap(this, bugTracker, this.versionsMap, 31);
	}

	private void importTrackerKeywords(TrackerDto bugTracker) throws Exception {
		List keywords = BugzillaDaoImpl.getInstance().findAllKeywords(this, bugTracker.getProject());
		logger.debug("Keywords: " + keywords);
		// Keywords go into the first choice field under the label "Keywords"; unlike the other
		// lists, no lookup map is built for them.
		Utils.importTrackerLabelChoiceOptions(this, bugTracker, "Keywords", keywords, TrackerLayoutLabelDto.getChoiceFieldId(0));
	}

	/**
	 * Clears usersMap and creates every Bugzilla user remotely. Two names differing only in case
	 * share one key, so the later user replaces the earlier entry.
	 */
	public void importUsers() throws Exception {

		List list = BugzillaDaoImpl.getInstance().findAllUsers(this);
		logger.info("Importing " + list.size() + " users...");
		
		this.usersMap.clear();
		for (Iterator it = list.iterator(); it.hasNext();) {
			UserDto crtUser = (UserDto) it.next();
            
            // populate the firstName, lastName fields
            Utils.splitName(crtUser);

			logger.debug("Creating user " + crtUser);
			// The returned user replaces the local one, so the map holds the server's created
			// record; the Bugzilla user's password is sent with it.
			crtUser = this.api.createUser(this.token, crtUser, crtUser.getPassword());
			this.usersMap.put(crtUser.getName().toLowerCase(), crtUser);
		}
		logger.info("Users successfully imported.");
	}

	public void importProjects(String product) throws Exception {
		List list = BugzillaDaoImpl.getInstance().findAllProjects(this);

		this.trackersByBugzillaIdMap.clear();
		
		if (product != null) {
			logger.info("Single product processing mode for: " + product);
		}
		
		for (int i = 0; i < list.size(); i++) {
			ProjectDto crtProject = (ProjectDto) list.get(i);
			
			// Equivalent to product being null or an exact, case-sensitive name match, so "widget"
			// does not select "Widget".
			if ((product == null) || (product != null && crtProject.getName().equals(product))) {
				// check whether we have this product already
				ProjectDto tmpProject = this.api.findProjectByName(this.token, crtProject.getName());
				
				// i counts every Bugzilla product, including skipped ones, so in single-product
				// mode the log may read for example [3/7].
				logger.info("Processing project [" + (i + 1) + "/" + list.size() + "]: " + crtProject.getName());
				logger.info("====================================================");
			
				// A server project with the same name is reused; otherwise a new one is created.
				// Either way the tracker's options are replaced and all items created afresh
				// below.
				if (tmpProject != null) {
					logger.info("Using existing project: " + tmpProject);
					crtProject = tmpProject;
				} else {
					logger.info("Creating project " + crtProject.getName());
					crtProject = this.api.createProject(this.token, crtProject);
				}
				
				TrackerDto bugTracker = findProjectBugTracker(crtProject);
				
				if (bugTracker != null) {
					logger.info("Using bug tracker: " + bugTracker);
					importTrackerLabels(bugTracker);
					importTrackerData(bugTracker);
				} else {
					logger.fatal("Could not identify bug tracker!");
				}
			}
		}
		
		// In single-product mode the ID map holds only that product's items, so links to other
		// products fail the null checks below and are logged as errors.
		if (product != null) {
			logger.warn("The setting of item associations and duplicates for inter-product references does not work in case of single product imports.");
		}
		
		// Runs after the project loop so the ID map covers every imported product when
		// associations and duplicates are resolved.
		importTrackerItemAssociations();
		
		markDuplicateBugs();
		
		logger.info("Import completed successfully.");
	}

	/**
	 * Each DAO row is a map with Integer "dupe" and "dupe_of"; they are turned into Strings to
	 * match the ID map's keys. An association from the duplicate to the original is created first,
	 * then the duplicate's resolution is set.
	 */
	protected void markDuplicateBugs() throws Exception {
		
		logger.info("Marking duplicate bugs...");
		
		List duplicates = BugzillaDaoImpl.getInstance().findAllDuplicates(this);
		
		for (Iterator it = duplicates.iterator(); it.hasNext();) {
			Map crtDuplicate = (Map) it.next();
			Integer duplicateInteger = (Integer) crtDuplicate.get("dupe");
			Integer duplicateOfInteger = (Integer) crtDuplicate.get("dupe_of");
			
			if (duplicateInteger == null || duplicateOfInteger == null) {
				logger.error("Invalid bug duplication record detected: " +
					"dupe = " + duplicateInteger + ", dupe_of = " + duplicateOfInteger);
				continue;
			}
			
			Integer duplicateItemId = (Integer) this.trackersByBugzillaIdMap.get(duplicateInteger.toString());
			Integer duplicateOfItemId = (Integer) this.trackersByBugzillaIdMap.get(duplicateOfInteger.toString());

			if (duplicateItemId == null || duplicateOfItemId == null) {
				logger.error("Could not find tracker items for Bugzilla IDs: " +
					"dupe = " + duplicateInteger + ", dupe_of = " + duplicateOfInteger);
				continue;
			}
			
			logger.debug("Marking item " + duplicateItemId + " as duplicate of " + duplicateOfItemId);
			AssociationDto<TrackerItemDto, TrackerItemDto> association = new AssociationDto<TrackerItemDto, TrackerItemDto>();
			
			// Both ends use reference type 9 and a null version, the same form used for dependency
			// associations.
			association.setFrom(new VersionReferenceDto(Integer.valueOf(9), duplicateItemId, null));
			association.setTo(new VersionReferenceDto(Integer.valueOf(9), duplicateOfItemId, null));
			
			association = this.api.createAssociation(this.token, association);
			
            // set the resolution to duplicate
            TrackerItemDto duplicateItem = this.api.findTrackerItemById(this.token, duplicateItemId);
            
            if (duplicateItem != null) {
                // a writable copy: the items that the remote API answers are read-only
                duplicateItem = duplicateItem.clone();
                // The tracker is found again with the same name heuristic used during import, so
                // the resolution options searched are the ones created there.
                TrackerDto bugTracker = findProjectBugTracker(duplicateItem.getTracker().getProject());
                TrackerChoiceOptionDto duplicateResolutionOption = Utils.findResolutionForDuplicate(this, bugTracker);
                
                // If no duplicate resolution option exists, the association remains but the item's
                // resolution is left unchanged, and nothing is logged.
                if (duplicateResolutionOption != null) {
                    List resolutionsList = new ArrayList();
                    resolutionsList.add(duplicateResolutionOption);
                    duplicateItem.setResolutions(resolutionsList);
                    this.api.updateTrackerItem(this.token, duplicateItem);
                    logger.debug("Tracker item " + duplicateItemId + " successfully marked as duplicate of " + duplicateOfItemId);
                }    
            } else {
                logger.error("Cannot find tracker item with ID " + duplicateItemId);
            }
		}
	}

	/**
	 * For each Bugzilla bug: create the item, add its attachments, history and comments, then
	 * restore the Bugzilla modification data and record the ID mapping.
	 */
	private void importTrackerData(TrackerDto bugTracker) throws Exception {
		List trackerItems = BugzillaDaoImpl.getInstance().findAllBugsData(this, bugTracker);
		logger.info("Importing " + trackerItems.size() + " tracker items...");

		for (Iterator it = trackerItems.iterator(); it.hasNext();) {
			TrackerItemDto crtTrackerItem = (TrackerItemDto) it.next();
			// Captured before creation because crtTrackerItem is replaced by the object the server
			// returns.
			Date modifiedAtDate = crtTrackerItem.getModifiedAt();
			UserDto modifiedBy = crtTrackerItem.getModifier();
			logger.debug("Creating tracker item " + crtTrackerItem);
			crtTrackerItem = this.api.createTrackerItem(this.token, crtTrackerItem);
			importTrackerItemAttachments(crtTrackerItem);
			importTrackerItemHistory(crtTrackerItem);
			importTrackerItemComments(crtTrackerItem);
			
			// restore the original modification date and modifier
			crtTrackerItem.setModifiedAt(modifiedAtDate);
			crtTrackerItem.setModifier(modifiedBy);
			this.api.updateTrackerItemAsModified(this.token, crtTrackerItem);
			
			// Keyed by custom field 0 of the returned item, so the Bugzilla ID must survive
			// creation for later association lookups to succeed.
			this.trackersByBugzillaIdMap.put(getBugzillaId(crtTrackerItem), crtTrackerItem.getId());
		}
		logger.info("Tracker items successfully imported.");
		logger.info("====================================================");
	}

	/**
	 * Each row holds Integer "blocked" and "dependson"; the association runs from the blocked item
	 * to the one it depends on. Rows with a missing value or an unmapped bug are logged and
	 * skipped.
	 */
	private void importTrackerItemAssociations() throws Exception {
		List dependencies = BugzillaDaoImpl.getInstance().findAllDependencies(this);
		
        if (dependencies.size() > 0 ) {
            logger.info("Creating tracker item associations...");
        } else {
            logger.info("No bug dependencies found.");
        }

		for (Iterator it = dependencies.iterator(); it.hasNext();) {
			Map crtDependency = (Map) it.next();
			Integer blockedInteger = (Integer) crtDependency.get("blocked");
			Integer dependsOnInteger = (Integer) crtDependency.get("dependson");
			
			if (blockedInteger == null || dependsOnInteger == null) {
				logger.error("Invalid bug association detected: " +
					"blocked = " + blockedInteger + ", depends on = " + dependsOnInteger);
				continue;
			}
			
			Integer blockedItemId = (Integer) this.trackersByBugzillaIdMap.get(blockedInteger.toString());
			Integer dependsOnItemId = (Integer) this.trackersByBugzillaIdMap.get(dependsOnInteger.toString());

			if (blockedItemId == null || dependsOnItemId == null) {
				logger.error("Could not find tracker items for Bugzilla IDs: " +
					"blocked = " + blockedInteger + ", depends on = " + dependsOnInteger);
				continue;
			}
			
			logger.debug("Creating association between " + blockedItemId + " and " + dependsOnItemId);
			AssociationDto<TrackerItemDto, TrackerItemDto> association = new AssociationDto<TrackerItemDto, TrackerItemDto>();
			
			// The submitter is the logged-in session user, fetched again for each row; the
			// duplicate associations do not set one.
			association.setSubmitter(this.api.getSessionUser(token));
			association.setFrom(new VersionReferenceDto(Integer.valueOf(9), blockedItemId, null));
			association.setTo(new VersionReferenceDto(Integer.valueOf(9), dependsOnItemId, null));
			
			association = this.api.createAssociation(this.token, association);
		}
	}

	private void importTrackerItemHistory(TrackerItemDto item) throws Exception {
	}

	/**
	 * Each row supplies "bug_when", "who" and "thetext". The submitter is found through usersMap
	 * by lower-cased name; an unknown name logs a warning and the comment is still created without
	 * a submitter, while a null name is skipped without a warning.
	 */
	private void importTrackerItemComments(TrackerItemDto crtTrackerItem) throws Exception {
		List comments = BugzillaDaoImpl.getInstance().findAllCommentsForBug(this, getBugzillaId(crtTrackerItem));
		
		for (Iterator it = comments.iterator(); it.hasNext();) {
			logger.debug("Creating comment");
			Map crtComment = (Map) it.next();
			TrackerItemCommentDto comment = new TrackerItemCommentDto();
			comment.setTrackerItem(crtTrackerItem);
			comment.setSubmittedAt((Date) crtComment.get("bug_when"));

			String submitterString = (String) crtComment.get("who");
			
			if (submitterString != null) {
				UserDto submittedBy = (UserDto) this.usersMap.get(submitterString.toLowerCase());
				if (submittedBy != null) {
					comment.setSubmitter(submittedBy);
				} else {
					logger.warn("Could not find submitter " + submitterString);
				}
			}

			comment.setDescription((String) crtComment.get("thetext"));
			this.api.createTrackerItemComment(this.token, comment);
		}
	}

	/**
	 * Each row's "thedata" bytes are wrapped in a BinaryStreamDto and sent with the attachment
	 * metadata. The submitter is resolved the same way as for comments.
	 */
	private void importTrackerItemAttachments(TrackerItemDto crtTrackerItem) throws Exception {
		List attachments = BugzillaDaoImpl.getInstance().findAllAttachmentsForBug(this, getBugzillaId(crtTrackerItem));
		for (Iterator attachmentsIt = attachments.iterator(); attachmentsIt.hasNext();) {
			logger.debug("Creating attachment");
			Map crtAttachment = (Map) attachmentsIt.next();
			TrackerItemAttachmentDto attachment = new TrackerItemAttachmentDto();
			attachment.setTrackerItem(crtTrackerItem);
			attachment.setDescription((String) crtAttachment.get("description"));
			attachment.setMimeType((String) crtAttachment.get("mimetype"));
			attachment.setFilename((String) crtAttachment.get("filename"));
			attachment.setSubmittedAt((Date) crtAttachment.get("creation_ts"));
			BinaryStreamDto attachmentStream = BinaryStreamDtoHelper.createFromBytes((byte[]) crtAttachment.get("thedata"));

			String submitterString = (String) crtAttachment.get("submitter");
			if (submitterString != null) {
				UserDto submittedBy = (UserDto) this.usersMap.get(submitterString.toLowerCase());
				if (submittedBy != null) {
					attachment.setSubmitter(submittedBy);
				} else {
					logger.warn("Could not find submitter " + submitterString);
				}
			}

			attachment = this.api.createTrackerItemAttachment(this.token, attachment, attachmentStream);
		}
	}
	
	/**
	 * Returns custom field 0, labelled "Bugzilla ID" by adjustCustomFieldNames; the value serves
	 * as the ID map key and as the DAO argument for attachments and comments.
	 */
	public static String getBugzillaId(TrackerItemDto crtTrackerItem) {
		return crtTrackerItem.getCustomField(0);
	}
	
	public RemoteApi getApi() {
		return api;
	}
	
	public String getToken() {
		return token;
	}
	
	/**
	 * These getters return the fields themselves, so changes made by callers such as Utils show up
	 * in the importer's own maps.
	 */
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
