/*
 * Builds the model for the page that shows one tracker item at its head version, an older version
 * or a baseline, and picks the view that renders it. displayTrackerItem loads the revision and
 * decides whether it is the head. It records head views in the user's history and puts the layout,
 * a decorator, labels and subscription into the model. It then calls prepareNavigation and
 * prepareItems. prepareItems fills each permission-gated section (staff, attachments, escalations,
 * children, references, history, baselines, SCM commits), trims each one to a time limit when an
 * older state is shown, and gathers escalations, history and commits into one combined list. The
 * referring-issues path reads a "refType" request value, picks or creates reference views, and
 * sorts and pages the results back into the request; it and prepareItems both read the decorator
 * that displayTrackerItem stores under "decorated" beforehand.
 */
package com.oblavel.codebeamer.controller;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.controller.scm.ScmRepositoryManagerController;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.navigation.NavigationList;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.struts.ActionUtils;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.ui.view.table.TrackerMultiLayoutDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.plugins.TrackerItemStateHistoryPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller to display details of a Task.
 * 
 * This Controller only prepares data/model for the WebTL.
 * 
 */
public class TrackerItemDetailsController {
	/** The logger. */
	private static Logger logger = Logger.getLogger(TrackerItemDetailsController.class); 
	
    /** Model key of the URL to navigate back to */
    public static final String BACK_URL = "backURL";

    /** The maximum commits presented on Task details view */
    public static final int MAX_COMMITS = 100;
    
    /** List of column IDs in the related issues tables */
    public static final List<Integer> RELATED_ISSUE_COLUMNS = Collections.unmodifiableList(Arrays.asList(new Integer[] {
    														73, 0, 2, 3, 7, 4, 6, 5, 8, 9
	    }));
    
    /** List of separate issue tabs */
    public static final List<ReadOnlyNamedDto> FILTER_LIST = Collections.unmodifiableList(Arrays.asList(new ReadOnlyNamedDto[] {
    														new ReadOnlyNamedDto(0, TrackerItemManager.FILTERS[0]),
    														new ReadOnlyNamedDto(1, TrackerItemManager.FILTERS[1]),
    														new ReadOnlyNamedDto(2, TrackerItemManager.FILTERS[2]),
    														new ReadOnlyNamedDto(3, TrackerItemManager.FILTERS[3]),
							    							new ReadOnlyNamedDto(4, TrackerItemManager.FILTERS[4]),
							    							new ReadOnlyNamedDto(5, TrackerItemManager.FILTERS[5]),
							    							new ReadOnlyNamedDto(6, TrackerItemManager.FILTERS[6]),
							    							new ReadOnlyNamedDto(7, TrackerItemManager.FILTERS[7]),
							    							new ReadOnlyNamedDto(8, TrackerItemManager.FILTERS[8]),
							    							new ReadOnlyNamedDto(9, TrackerItemManager.FILTERS[9]),
	    }));
    
    /** The list to lookup filter by ID */
    public static final Map<Integer, ReadOnlyNamedDto> FILTER_MAP = Collections.unmodifiableMap(PersistenceUtils.createLookupMap(FILTER_LIST));
    
    
    /**
     * View names returned by displayTrackerItem: errorView when no revision is found,
     * configItemView when the tracker's type is a category type, and trackerItemView otherwise.
     */
    private String trackerItemView;
	private String configItemView;
    private String errorView;
    					
    /**
     * Collaborators are injected through the setters at the end of the class; each one must be set
     * before a request reaches the branch that uses it.
     */
    private TrackerDao trackerDao;					
	private TrackerItemDao trackerItemDao;			
	private TrackerViewDao trackerViewDao;			
  	private TrackerLayoutDao trackerLayoutDao;			
  	
    private TrackerViewManager trackerViewManager;			
    private TrackerManager trackerManager;			
    private EntityLabelManager entityLabelManager;
    private SubscriptionManager subscriptionManager;
    private TrackerItemManager trackerItemManager;
    private TrackerItemEscalationDao trackerItemEscalationDao;
    private ScmChangeSetDao scmChangeSetDao;
    private RoleDao roleDao;
    
    /**
     * The only collaborator wired by Spring field injection rather than a setter; it is used only
     * to add branch info to the commits shown on the page.
     */
    @Autowired
    private ScmRepositoryManager scmRepositoryManager;
    
    /**
     * Feature switch checked by name ("trackerEscalation", "documentBaselines", "scm") before
     * those sections are filled, and also used to read the user's license kind.
     */
    private LicenseCode licenseCode;
    
    /**
     * Turns the state-history plugin markup built in renderTrackerItemStateHistoryPlugin into
     * HTML.
     */
    private WikiMarkupProcessor wikiMarkupProcessor;
    					
	/**
	 * Display the Task at given revision.
	 * 
	 * @param request the HTTP request to get parameters from
	 * @param trackerItemId the ID of the Tracker Item to display
	 * @return the {@link ModelAndView} of the WebTL to be rendered
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public ModelAndView displayTrackerItem(HttpServletRequest request, Integer trackerItemId) {
        // The principal is cast to UserDto, so the request must come from a user who has logged
        // in; the entity cache is per user and is shared with prepareItems.
        UserDto user = (UserDto)request.getUserPrincipal();
        EntityCache cache = EntityCache.getInstance(user);
        
        // A missing or blank "revision" parameter gives a null version; a non-numeric value makes
        // NumberUtils.createInteger throw NumberFormatException out of this method.
        Integer version = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("revision")));
        TrackerItemRevisionDto revision = trackerItemDao.findRevision(user, trackerItemId, version);
    	// A null revision and a revision without a DTO are treated alike, and both lead to the
    	// error view.
    	TrackerItemDto trackerItem = (revision != null) ? revision.getDto() : null;

    	if (trackerItem == null) {
            return new ModelAndView(errorView);
    	}
    	
    	// Decides whether the shown state is the current one. A baseline never counts as head. An
    	// explicit version counts as head only when it equals the cached head version, and then
    	// the version is cleared, so code further on that tests getVersion() == null treats it
    	// exactly like a request with no version. With neither a baseline nor a version it stays
    	// head.
    	boolean headRevision = true;
    	if (revision.getBaseline() != null) {
    		headRevision = false;	// Baseline of an issue is never to be tracked in the view history
    	} else if (revision.getVersion() != null) {
    		TrackerItemDto head = cache.getTrackerItem(trackerItemId);
    		headRevision = (head != null && revision.getVersion().equals(head.getVersion())); 
    		if (headRevision) {
    			revision.setVersion(null);
    		}
    		// An older version that has no submit time takes the item's modified time and
    		// modifier, so the page has a date to show and prepareItems has a time limit for the
    		// trimming.
    		if (revision.getSubmittedAt() == null) {
    			revision.setSubmittedAt(trackerItem.getModifiedAt());
    			revision.setSubmitter(trackerItem.getModifier());
    		}
    	}
    	
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("task", trackerItem);
        model.put("taskRevision", revision);
        model.put("headRevision", headRevision);
        model.put("requestURI", trackerItem.getUrlLink());
        // Only head views go into the navigation history. The entity type code differs for config
        // items and other items, and the project ID is passed only when the item has a project.
        if (headRevision) {
        	History.add(user, trackerItem.isConfigItem() ? 50 : 9, trackerItem.getId(), null, (trackerItem.getProject() != null) ? trackerItem.getProject().getId() : null);
        }
        
		// This layout is reused in prepareItems and prepareReferringIssues for every field-level
		// access check.
		TrackerLayoutDto layout = trackerItemManager.getLayout(user, trackerItem, Boolean.TRUE);
        
        model.put("layout", layout);
        
        // The decorator wraps the revision as row 0 and must be in the model under "decorated"
        // before prepareItems runs, because the attachment list and the reference statistics are
        // read from it there.
        TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
        decorator.initRow(revision, 0, 0);
        model.put("decorated", decorator);
        
        List<EntityLabelDto> entityLabels = entityLabelManager.findEntityLabelsByEntityAndUser(user, EntityCache.TRACKER_ITEM_TYPE, trackerItemId);
        model.put("entityLabels", entityLabels);
        
       	SubscriptionDto entitySubscription = subscriptionManager.findSubscriptionByUserAndEntity(user, EntityCache.TRACKER_ITEM_TYPE, trackerItem);
        model.put("entitySubscription", entitySubscription);
        // The menu builder bean name follows isConfigItem, while the view chosen at the end
        // follows the tracker type, so the two tests are kept separate.
        model.put("actionBuilder", (trackerItem.isConfigItem()) ? "configItemActionsMenuBuilder" : "trackerItemActionsMenuBuilder");
        
        // Navigation comes first so that BACK_URL and the previous/next links exist even though
        // prepareItems adds many more keys afterwards.
        prepareNavigation(request, model, trackerItem);
        prepareItems(request, model, user, cache, revision, layout);
        
        setConstants(model);
        // Category-type trackers render with configItemView; any other tracker type renders with
        // trackerItemView.
        return new ModelAndView(TrackerTypeDto.isCategoryType(trackerItem.getTracker().getType()) ? configItemView : trackerItemView, model);    	
    }
    
    
    /**
     * Builds wiki plugin markup and renders it as HTML. For item 1234 at version 5 the markup is
     * [{TrackerItemStateHistoryPlugin id='1234' revision='5' showHeader='false'}]. The revision
     * attribute is left out when the version is null, as for a head view, or when it is not
     * positive. The markup is rendered in the context of the item's project.
     */
    private String renderTrackerItemStateHistoryPlugin(HttpServletRequest request, TrackerItemRevisionDto trackerItem, UserDto user) {
		final StringBuilder markup = new StringBuilder(128);
		
		markup.append("[{").append(TrackerItemStateHistoryPlugin.class.getSimpleName());
		markup.append(" ").append("id").append("='").append(trackerItem.getId()).append("'");
		if (trackerItem.getVersion() != null && trackerItem.getVersion().intValue() > 0) {
			markup.append(" ").append("revision").append("='").append(trackerItem.getVersion()).append("'");
		}
		markup.append(" ").append("showHeader").append("='false'");
		markup.append("}]");
		
		final String html = wikiMarkupProcessor.transformToHtml(request, markup.toString(), "W", true, trackerItem.getProject(), user);
		return html;
	}


	/**
	 * Prepares the navigation for navigating between items. 
	 * 
	 * @param request the HTTP request to get parameters from
	 * @param model the model store to it in
	 * @param trackerItem the Tracker Item to display
	 */
    @SuppressWarnings("unchecked")
    private void prepareNavigation(HttpServletRequest request, Map<String, Object> model, TrackerItemDto trackerItem) {
        // The back URL comes from the first source that gives one: the "referrerUrl" parameter,
        // then the original URL of the session's navigation list, then the tracker's own URL.
        String backURL = StringUtils.trimToNull(request.getParameter("referrerUrl"));
        
        NavigationList taskNavigationList = (NavigationList) request.getSession().getAttribute("taskNavigationList");  
        if (backURL == null) {
            if (taskNavigationList!=null && taskNavigationList.getOriginalURL()!=null) {
                backURL = taskNavigationList.getOriginalURL();
                
				// The path info is stripped of slashes and read as a number, and toInt gives 0
				// when it is empty or not numeric. When no positive ID is in the path, the tracker
				// ID is added to the back URL, unless that URL already has "tracker_id=" or
				// "doc_id".
				String pathInfo = StringUtils.trim(StringUtils.strip(request.getPathInfo(), "/"));
				int entityId = NumberUtils.toInt(pathInfo);
	    		if (entityId <= 0) {
	    			if (backURL.indexOf("tracker_id=") == -1 && backURL.indexOf("doc_id") == -1) {
	                    // Append the current tracker to the backURL
	    				backURL = ActionUtils.appendParam(backURL, "tracker_id=" + trackerItem.getTracker().getId());
	                }
	    		}
            } else {
                backURL = trackerItem.getTracker().getUrlLink();
            }
        }
        model.put(BACK_URL, backURL);
        
        // The session list is moved to this item, and the previous and next entries are read
        // relative to that position; nothing is stored when the list is missing or empty.
        if (taskNavigationList != null && !taskNavigationList.isEmpty()) {
            taskNavigationList.setCursor(trackerItem);

            taskNavigationList.getCursor();
            model.put("previousIssue", taskNavigationList.getPrevious());
            model.put("nextIssue", taskNavigationList.getNext());
        }
    }
    
    /**
     * Prepare items for header tables (sub-tasks, related issues, references, attachments, staff, escalation, SCM, history).
     */
    @SuppressWarnings("unchecked")
	protected void prepareItems(HttpServletRequest request, Map<String, Object> model, UserDto user, EntityCache cache, TrackerItemRevisionDto revision, TrackerLayoutDto layout) {
    	// limit is the point in time the page shows: for a baseline, the time the baseline was
    	// created; for an older version, that version's submit time; for the head, null. With a
    	// null limit, none of the sections below is trimmed by date.
    	TrackerItemDto trackerItem = revision.getDto();
    	TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);
    	Set<String> trackerPermissions = resolver.getUserItemPermissions(user, trackerItem);
    	
    	Integer itemId = trackerItem.getId();
    	Date limit = (revision.getBaseline() != null) ? revision.getBaseline().getCreatedAt() : 
    		(revision.getVersion() != null ? revision.getSubmittedAt() : null);
    	
		model.put("limit", limit);
		
        // Every permission is exposed under an upper-cased key, for example "issue_history_view"
        // becomes key "PERMISSION_ISSUE_HISTORY_VIEW" with the original name as its value.
        Map<String, String> permissionMap = new HashMap<String, String>(trackerPermissions.size());
        for (String perm : trackerPermissions) {
        	permissionMap.put("PERMISSION_" + perm.toUpperCase(), perm);
        }
        model.put("permission", permissionMap);
        
        // Combined activity list: fired escalations are added first, then revision history, then
        // commits. Each section is added only when its permission check passes, and the list is
        // not sorted here.
        List<Object> all = new ArrayList<Object>();

        // hasAccess is called with level 1 for the canView flags and level 2 for the
        // canEdit/canInsert flags on the same layout field.
        boolean canViewStaff = resolver.hasAccess(trackerItem, layout, layout.getField(TrackerItemFieldHandler.STAFF_LABEL_ID), 1);
        model.put("canViewStaff", canViewStaff);
        if (canViewStaff) {
        	// Start with all roles of the project
        	int staffCount = 0;
	    	// Every project role is first put in with a null value so that roles with no members
	    	// still appear. The TreeMap orders them by RoleDto's natural order, and the reference
	    	// IDs of each role's members replace the null. staffCount adds up the set sizes, so a
	    	// user in two roles counts twice.
	    	Map<RoleDto, String> itemStaff = new TreeMap<RoleDto, String>();
	    	List<RoleDto> roles = roleDao.findByProjectId(trackerItem.getProject().getId());
	    	for (RoleDto role : roles) {
	    		itemStaff.put(role, null);
	    	}
        	Map<RoleDto, Set<UserDto>> roleMembers = trackerItemManager.getItemStaff(user, trackerItem);
        	if (roleMembers != null && roleMembers.size() > 0) {
	        	// Collect the users who are staff of the issue
	        	for (Map.Entry<RoleDto, Set<UserDto>> role : roleMembers.entrySet()) {
	        		if (role.getValue() != null) {
	        			staffCount += role.getValue().size();
		        		itemStaff.put(role.getKey(), ReferenceHandlerSupport.getReferenceIds(role.getValue(), false));
	        		}
	        	}
        	}
        	model.put("itemStaff", itemStaff.entrySet());
        	model.put("itemStaffCount", staffCount);
        	
            model.put("canEditStaff", resolver.hasAccess(trackerItem, layout, layout.getField(TrackerItemFieldHandler.STAFF_LABEL_ID), 2));
        }
        
		// Attachments need field-level access on the layout and also the matching item permission;
		// viewing and inserting each use their own pair of checks.
		TrackerLayoutLabelDto attachmentsField = layout.getField(TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID);
    	boolean canViewAttachments = resolver.hasAccess(trackerItem, layout, attachmentsField, 1) && 
    			trackerPermissions.contains("issue_attachment_view");
        model.put("canViewAttachment", canViewAttachments);
        if (canViewAttachments) {
        	// The attachment list comes from the decorator that displayTrackerItem put in the
        	// model, so this cast depends on that key holding a TrackerSimpleLayoutDecorator.
        	TrackerSimpleLayoutDecorator decorator = (TrackerSimpleLayoutDecorator) model.get("decorated");
            List<TrackerItemAttachmentGroup> itemAttachments = decorator.getAttachments(false);
            model.put("itemAttachments", itemAttachments);
            
            model.put("canInsertAttachment", resolver.hasAccess(trackerItem, layout, attachmentsField, 2) && 
            								trackerPermissions.contains("issue_attachment_add"));
        }
        
        // Escalations are never shown for config items, and they also need the escalation license
        // feature and the view permission.
        boolean canViewEscalation = (!trackerItem.isConfigItem() && licenseCode.isEnabled("trackerEscalation") && 
        		trackerPermissions.contains("issue_escalation_view"));
        model.put("canViewEscalation", canViewEscalation);
        if (canViewEscalation) {
        	List<TrackerItemEscalationScheduleDto> escalations = trackerItemEscalationDao.getEscalationSchedule(trackerItem.getTracker().getId(), trackerItem.getId());
        	if (escalations != null && escalations.size() > 0) {
	        	for (Iterator<TrackerItemEscalationScheduleDto> it = escalations.iterator(); it.hasNext(); ) {
	        		TrackerItemEscalationScheduleDto escalation =  it.next();
	        		// For an older state, an escalation is kept only if it had fired and was due
	        		// no later than the limit. For the head, every scheduled escalation stays,
	        		// whether fired or not.
	        		if (limit != null && (!escalation.isFired() || escalation.getDueAt().after(limit))) {
	        			it.remove();
	        		} else {
	        			// Reminder entries (negative level and a predicate named "Reminder") have
	        			// their predicate reloaded. An entry is dropped when the predicate no
	        			// longer exists or is a reminder filter owned by a different user.
	        			// Otherwise the loaded view replaces the stub, so the page gets the full
	        			// predicate.
	        			if (escalation.getLevel() < 0 && "Reminder".equals(escalation.getPredicate().getName())) {
	                		TrackerViewDto predicate = trackerViewDao.findById(user, escalation.getPredicate().getId());
	                		if (predicate == null || 
	                				(TrackerItemReminderController.REMINDER_PREDICATE_TYPE.equals(predicate.getTypeId()) && 
	                				 !IdentifiableDto.equals(user, predicate.getUser()))) {
	                			it.remove();	// It is a user filter of another user or has been removed
	                			continue;
	                		} else {
	                			escalation.setPredicate(predicate);
	                		}
	                	}
	        			// Only fired escalations go into the combined activity list; pending ones
	        			// appear only in "itemEscalations".
	        			if (escalation.isFired()) {
	        				all.add(escalation);
	        			}
	        		}
	        	}
        	}
        	model.put("itemEscalations", escalations);
        }
        
        model.put("canViewChildren", Boolean.TRUE);
        // A baseline shows its children as they were in that baseline. Otherwise the current
        // sub-items are loaded, and for an older version those submitted after the limit are
        // removed.
        if (revision.getBaseline() != null) {
        	List<TrackerItemRevisionDto> children = trackerItemDao.getChildrenRevisions(user, revision);
        	model.put("subTasks", children);
        } else {
        	List<TrackerItemDto> children = trackerItemDao.findSubItems(user, trackerItem);
        	if (children != null && children.size() > 0 && limit != null) {
	        	for (Iterator<TrackerItemDto> it = children.iterator(); it.hasNext(); ) {
	        		if (it.next().getSubmittedAt().after(limit)) {
	        			it.remove();
	        		}
	        	}
        	}
        	model.put("subTasks", children);
        }
        // Sub-task columns come from the level-1 layout of the item's own tracker, run through the
        // view manager with no particular view.
        TrackerLayoutDto childrenLayout = resolver.getTrackerLayout(trackerItem.getTracker().getId(), 1);
        model.put("subTaskColumns", trackerViewManager.getTrackerViewFields(user, null, childrenLayout));

        model.put("canViewAssociation", Boolean.TRUE);
    	// The map of fields that point at this tracker, keyed by reference name, decides which
    	// sections appear. Referring trackers are shown only for the head. Referring issues are
    	// shown for the head or a baseline, not for a plain older version. Related issues are used
    	// only when there are no such fields and the head is shown.
    	Map<String, Map<Integer, List<Integer>>> references = trackerLayoutDao.findReferencingFields(trackerItem.getTracker().getId());
    	if (references != null && references.size() > 0) {
	    	if (revision.getVersion() == null) {
	        	prepareReferringTrackers(model, user, trackerItem);
	    	}
	    	if (revision.getVersion() == null || revision.getBaseline() != null) {
	    		prepareReferringIssues(request, model, user, cache, revision, layout, references);
	    	}
    	} else if (revision.getVersion() == null) {
        	prepareRelatedIssues(model, user, trackerItem);
    	}
    	
        boolean canViewHistory = trackerPermissions.contains("issue_history_view");
        model.put("canViewHistory", canViewHistory);
        if (canViewHistory) {
            // For an older version, later revisions are removed; viewing version 3 of an item now
            // at version 5 keeps versions 1 to 3.
            List<TrackerItemRevisionDto> history = trackerItemManager.getRevisionHistory(user, trackerItem, false, false);
        	if (history != null && history.size() > 0 && revision.getVersion() != null) {
	        	for (Iterator<TrackerItemRevisionDto> it = history.iterator(); it.hasNext(); ) {
	        		if (it.next().getVersion().compareTo(revision.getVersion()) > 0) {
	        			it.remove();
	        		}
	        	}
        	}
            model.put("itemHistory", history);
            // The plugin gets the same revision; for the head its version was cleared earlier, so
            // the markup carries no revision attribute.
            String html = renderTrackerItemStateHistoryPlugin(request, revision, user);
            model.put("trackerItemStateHistoryPlugin", html);
            
	        all.addAll(history);
        }
        
        // Baselines need the history permission as well as the license feature. For an older
        // version, only baselines whose item version is at or below the shown version are kept,
        // and null entries are removed along with them.
        boolean canViewBaselines = (canViewHistory && licenseCode.isEnabled("documentBaselines"));
        model.put("canViewBaselines", canViewBaselines);
        if (canViewBaselines) {
        	List<TrackerItemRevisionDto> itemBaselines = trackerItemDao.findTrackerItemBaselines(user, trackerItem);
        	if (itemBaselines != null && itemBaselines.size() > 0 && revision.getVersion() != null) {
	        	for (Iterator<TrackerItemRevisionDto> it = itemBaselines.iterator(); it.hasNext(); ) {
	        		TrackerItemRevisionDto baseline = it.next();
					if (!(baseline != null && baseline.getDto() != null && 
							baseline.getDto().getVersion().compareTo(revision.getVersion()) <= 0)) {
	        			it.remove();
	        		}
	        	}
        	}
        	model.put("itemBaselines", itemBaselines);
        }
        
        // SCM access is checked against the project of the item's tracker. Users whose license
        // kind is CUSTOMER never see commits, even with the "scm_view" permission.
        Set<String> projectPermissions = cache.getUserPermissions(EntityCache.PROJECT_TYPE, trackerItem.getTracker().getProject().getId());
        boolean canViewScmHistory = (licenseCode.isEnabled("scm") && 
        		projectPermissions.contains("scm_view") && 
        		!licenseCode.getUserLicense(user).kindOf(UserType.CUSTOMER));
        model.put("canViewScmHistory", canViewScmHistory);
        if (canViewScmHistory) {
            // At most MAX_COMMITS change sets are read, from offset 0. The steps then run in
            // order: grouping that drops duplicates across repositories, date trimming against the
            // limit, adding branch info, and sorting. The sort must come last because the grouping
            // returns change sets in no fixed order.
            List<ScmChangeSetDto> sccHistory = scmChangeSetDao.findByTrackerItem(user, itemId, 0, MAX_COMMITS);
        	if (sccHistory != null && sccHistory.size() > 0) {
	        	sccHistory = removeIrrelevantChangeSets(sccHistory);
	        	
	        	if (limit != null) {
	        		Iterables.removeIf(sccHistory, new Predicate<ScmChangeSetDto>(){
						@Override
						public boolean apply(ScmChangeSetDto input) {
							return input.getSubmittedAt().after(limit);
						}
	        		});
	        	}
	        	
	        	// If the SCM provider cannot supply branch info, a warning is logged and the
	        	// commits are still shown without it.
	        	try {
		        	// try to add branch info, may throw ScmException
		        	scmRepositoryManager.addBranchInfoToDtos(sccHistory);
	        	} catch (ScmException e) {
	        		logger.warn("Unable to get updated branch info from scm provider", e);
	        	}
	        	
	        	if (sccHistory.size() > 1) {
	        		// Newest submit time comes first. On equal submit times, a change set with a
	        		// push comes before one without, and between two pushed ones the later push
	        		// comes first. For example, two commits at 10:00 pushed at 11:00 and 12:00
	        		// sort as 12:00, then 11:00. A null change set or a null date compares as
	        		// equal.
	        		Collections.sort(sccHistory, new Comparator<ScmChangeSetDto>() {
						@Override
						public int compare(ScmChangeSetDto o1, ScmChangeSetDto o2) {
		        			if (o1 == null || o2 == null) {
		        				return 0;
		        			}
		        			
		        			Date date1 = o1.getSubmittedAt();
		        			Date date2 = o2.getSubmittedAt();
		        			
		        			if (date1 == null || date2 == null) {
		        				return 0;
		        			}
		        			
		        			if (!date1.equals(date2)) {
		        				return o2.getSubmittedAt().before(o1.getSubmittedAt()) ? -1 : 1;
		        			}
		        			
		        			if (o1.getPush() == null && o2.getPush() != null) {
		        				return 1;
		        			} else if (o2.getPush() == null && o1.getPush() != null) {
		        				return -1;
		        			} else if (o1.getPush() == null && o2.getPush() == null) {
		        				return 0;
		        			}
		        			
		        			return o2.getPush().getSubmittedAt().before(o1.getPush().getSubmittedAt()) ? -1 : 1;
						}
	        		});
	        	}
        	}
        	model.put("commits", sccHistory);
        	model.put("minimalInfo", Boolean.TRUE);
        	model.put("canBrowseFiles", Boolean.TRUE);
    		// Merged-from information for these commits is added to the model under the repository
    		// controller's keys.
    		ScmRepositoryManagerController.addMergedFromInformationToModel(model, user, sccHistory);
        	all.addAll(sccHistory);
        }
        
        model.put("itemAllHistory", all);
	}


	/**
     * Changes of SVN and CVS repositories are kept unchanged.
     * Changes of other repositories are grouped by revision: changes without push are kept, and of the
     * pushed ones only the change with the earliest push date is kept, together with the changes of the
     * same revision found along the chain of its parent repositories.
     * @param allChanges Changes to the current SCM node
     * @return processed list with irrelevant changes removed
     */
	private List<ScmChangeSetDto> removeIrrelevantChangeSets(List<ScmChangeSetDto> allChanges){
		// SVN and CVS change sets go straight into the result. The others are grouped by revision
		// string, so the same commit seen in several repositories lands in one group. Because the
		// groups come from a HashMap, the output order is not fixed.
		Map<String, List<ScmChangeSetDto>> changesMap = new HashMap<String, List<ScmChangeSetDto>>(allChanges.size());
		List<ScmChangeSetDto> result = new ArrayList<ScmChangeSetDto>(allChanges.size());
		
		for(ScmChangeSetDto cs : allChanges){
			//SVN and CVS changes are kept without processing
			if(ScmRepositoryType.svn.name().equals(cs.getRepository().getType()) || ScmRepositoryType.cvs.name().equals(cs.getRepository().getType())){
				result.add(cs);
				continue;
			}
			
			List<ScmChangeSetDto> list =  changesMap.get(cs.getRevision());
			if(list == null){
				list = new LinkedList<ScmChangeSetDto>();
				changesMap.put(cs.getRevision(), list);
			}
			list.add(cs);
		}
		
		// Take one revision group. Change sets without a push are kept and removed from the group,
		// so the parent walk below only looks at pushed ones. Among the pushed ones, the one with
		// the strictly earliest push date is chosen; on equal dates the first one found stays
		// chosen.
		for(List<ScmChangeSetDto> list : changesMap.values()){
				//keep changes without push, and find the pushed change with the earliest push date
				ScmChangeSetDto initialChange = null;
				Date minimalDate = null;
				Iterator<ScmChangeSetDto> i = list.iterator();
				
				while (i.hasNext()) {
					ScmChangeSetDto cs = i.next();
					
					if(cs.getPush() != null){
						Date csPushDate = cs.getPush().getSubmittedAt();
						
						if(initialChange == null || minimalDate.compareTo(csPushDate) > 0){
							initialChange = cs;
							minimalDate = csPushDate;
						}
					}else{
						result.add(cs);
						i.remove();
					}
				}
				

				
				// A group made only of unpushed change sets has already been copied in full, so
				// there is nothing more to add.
				if(initialChange == null){
					continue;
				}else{
					//go up by parent repositories and keep the change found in each of them
					result.add(initialChange);
					
					// Walks up from the earliest pushed change set's repository. Say revision r
					// was pushed to fork A (parent B, whose parent is C) and also to an unrelated
					// repository D, with A's push earliest: A, then B, then C are kept if each has
					// r, and D is dropped. The walk stops at the first parent that has no change
					// set for r.
					Integer currentRepoId = initialChange.getRepository().getParentId();
					while(currentRepoId != null){
						boolean found = false;
						for(ScmChangeSetDto cs : list){
							if(currentRepoId.equals(cs.getRepository().getId())){
								result.add(cs);
								currentRepoId = cs.getRepository().getParentId();
								found = true;
								break;
							}
						}
						if(!found){
							break;
						}
					}
				}
		}
		return result;
	}
	
    /**
     * Prepares the related tasks
     */
	protected void prepareRelatedIssues(Map<String, Object> model, UserDto user, TrackerItemDto trackerItem) {
		// Related issues are loaded with permission references resolved. The column list is the
		// project column, then each ID in RELATED_ISSUE_COLUMNS that the basic layout has, in that
		// order, then the referrer column.
		TrackerDto tracker = trackerItem.getTracker();
        List<TrackerItemDto> relatedIssues = trackerItemDao.findRelatedIssues(user, trackerItem.getId(), TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
        model.put("relatedIssues", relatedIssues);
        model.put("canViewRelatedIssues", Boolean.TRUE);
        List<TrackerLayoutLabelDto> relatedIssueColumns = new ArrayList<TrackerLayoutLabelDto>(12);
        relatedIssueColumns.add(TrackerSimpleLayoutDecorator.projectColumn);
        // For a config item that has related issues, the columns come from the basic layout of the
        // first tracker that findByProject returns for the item's project; when that list is
        // empty, the item's own tracker is used.
        if (trackerItem.isConfigItem() && relatedIssues.size() > 0) {
        	List<TrackerDto> trackers = trackerManager.findByProject(user, trackerItem.getProject(), Boolean.FALSE);
        	if (trackers != null && !trackers.isEmpty()) {
            	tracker = trackers.get(0);
            }
        }
        TrackerLayoutDto basic = trackerManager.getBasicLayout(tracker.getId());
        for (Integer relatedIssueColumnId : RELATED_ISSUE_COLUMNS) {
        	TrackerLayoutLabelDto column = basic.getField(relatedIssueColumnId);
        	if (column != null) {
        		relatedIssueColumns.add(column);
        	}
        }
        relatedIssueColumns.add(TrackerSimpleLayoutDecorator.refererColumn);
        model.put("relatedIssueColumns", relatedIssueColumns);
	}
	
    /**
     * Prepares the referring tasks
     */
	protected void prepareReferringIssues(HttpServletRequest request, Map<String, Object> model, UserDto user, EntityCache cache, TrackerItemRevisionDto revision, TrackerLayoutDto layout, Map<String, Map<Integer, List<Integer>>> references) {
		// The "refType" value has the form name|type|type. If the first token names an entry in
		// references, that entry's fields are used; otherwise "Total" is used with no field
		// restriction. The value is then re-encoded in canonical form: "Owner|Item" stays as it
		// is, "Unknown|Item" becomes "Total|Item", and type tokens become DefaultTypes names with
		// duplicates and unknown names dropped.
		TrackerItemDto trackerItem = revision.getDto();
        String refName = "Total";
	    Map<Integer, List<Integer>> refFieldsInTrackers = null;
	    List<Integer> types = null;

    	TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);
        
        TrackerSimpleLayoutDecorator decorator = (TrackerSimpleLayoutDecorator) model.get("decorated");
        List<LabelValueBean> refTypes = getRefTypes(references, decorator);
        
        String refType = StringUtils.trimToNull(request.getParameter("refType"));
        if (refType != null) {
            StringTokenizer parser = new StringTokenizer(refType, "|");
            if ((refType = StringUtils.trimToNull(parser.nextToken())) != null && (refFieldsInTrackers = references.get(refType)) != null) {
                refName = refType;
            }
            types = parseTypes(parser);
            refType = encodeRefType(refName, types);
        }
        // The layout covers all referring fields for "Total" and only the chosen field otherwise,
        // and it is filtered down to the fields the user may view (level 1).
        TrackerLayoutDto issueLayout = resolver.filterFields(trackerLayoutDao.getReferringIssuesLayout(user, trackerItem.getTracker().getId(), "Total".equals(refName) ? null : Collections.singleton(refName)), null, 1);
        
        // filter tabs for the items referencing this item
        List<TrackerViewDto> views = getViews(user, trackerItem);
   		TrackerViewDto view = getView(request, user, trackerItem, views);
   		
   		// A missing, blank or non-numeric "filter" parameter falls back to 0; the values on offer
   		// are the IDs in FILTER_LIST.
   		int filter = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("filter")), 0);
   			
        PaginatedDtoList<?> page = ControllerUtils.getCurrentPage(request);
        List<TrackerLayoutLabelDto> columns = issueLayout.getFields();
        Criteria criteria = null;
        // Sorting from the table's page comes first. The selected view's ordering is used only
        // when the page has none, and it is then written back into the page so the table shows the
        // same sort column and direction.
        TrackerItemFieldComparator orderBy = trackerItemManager.getOrderBy(issueLayout, page);
        
        if (view != null) {
            columns = trackerViewManager.getTrackerViewFields(user, view, issueLayout);
            criteria = trackerViewManager.getTrackerViewCriteria(user, view, issueLayout, criteria);
        	if (orderBy == null && (orderBy = trackerViewManager.getTrackerViewOrderBy(view, issueLayout, null)) != null) {
        		page.setSortCriterion(orderBy.getField().getSortProperty());
        		page.setSortDirection(orderBy.isAscending() ? SortOrderEnum.ASCENDING : SortOrderEnum.DESCENDING);
        	}
        }
        // The ordering is also turned into SQL on the criteria. For the non-baseline query, items
        // are sorted in memory only when the criteria end up without an ORDER BY.
        criteria = trackerItemManager.getSQLOrderBy(orderBy, criteria);
        
        PaginatedDtoList<? extends IdentifiableDto> result = null;
        // A baseline is read through a flags option decoded from the view name, "Unresolved" when
        // no view exists, and is always sorted in memory. Criteria from the view apply only to the
        // non-baseline query.
        if (revision.getBaseline() != null) {
        	// Get references of the current baseline
        	TrackerItemFlagsOption option = TrackerItemFlagsOption.decode((view != null) ? view.getName() : "Unresolved");
        	List<TrackerItemRevisionDto> items = trackerItemDao.getReferringIssues(user, revision, refFieldsInTrackers, types, option, filter);
	        if (items.size() > 1) {
	        	TrackerItemFieldComparator.sortReferences(items, orderBy);
	        }
			result = PaginatedDtoList.getPage(items, page);
        } else {
        	List<TrackerItemDto> items = trackerItemDao.getReferringIssues(user, trackerItem.getId(), refFieldsInTrackers, types, null, criteria, filter);
	        if (items.size() > 1 && (criteria == null || !criteria.hasOrderBy())) {
	        	TrackerItemFieldComparator.sort(items, orderBy);
	        }
	        result = PaginatedDtoList.getPage(items, page);
        }
        // When the page has no sort set, the result is marked as sorted by "sortId", descending.
        result.setSortCriterion(StringUtils.defaultIfEmpty(page.getSortCriterion(), "sortId"));
        result.setSortDirection((page.getSortDirection() != null) ? page.getSortDirection() : SortOrderEnum.DESCENDING);
		// The page holding the result is stored back in the request for the table to render.
		ControllerUtils.setCurrentPage(request, result);
        
        model.put("refType", refType);
        model.put("refTypes", refTypes);
        model.put("view", view);
        model.put("views", views);
        model.put("filter", filter);
        model.put("filterList", FILTER_LIST);
        model.put("canViewReferringIssues", Boolean.TRUE);
        model.put("referringIssues", result);
        model.put("referringIssuesTitle", getReferencesTitle(decorator));
        model.put("referringIssuesStats", getReferenceStats(decorator, refType));
        model.put("referringIssuesColumns", columns);
        model.put("referringIssuesDecorator", new TrackerMultiLayoutDecorator(issueLayout));
	}

    /**
     * Prepares the referring trackers data
     */
	protected void prepareReferringTrackers(Map<String, Object> model, UserDto user, TrackerItemDto trackerItem) {
    	// Trackers that refer to this one are merged across all reference names into a TreeSet,
    	// which removes duplicates and orders them; with no references an empty immutable set is
    	// stored.
    	Set<TrackerDto> referringTrackers = Collections.emptySet();
    	Map<String, List<TrackerDto>> references = trackerManager.findReferencingTrackers(user, trackerItem.getTracker().getId());
    	if (references != null && references.size() > 0) {
    		referringTrackers = new TreeSet<TrackerDto>();
    		for (List<TrackerDto> trackers : references.values()) {
    			referringTrackers.addAll(trackers);
    		}
    	}
        model.put("referringTrackers", referringTrackers);
    }
    
    /**
     * Get the list of all tracker views prepared for Referring Issues tables of the tasks
     */
	public List<TrackerViewDto> getViews(UserDto user, final TrackerItemDto target) {
		// Returns the tracker's reference views, one for each TrackerItemFlagsOption at least. A
		// missing option is created and saved as a view on the root template, with flags
		// include/exclude criteria, the option ID as offset and RELATED_ISSUE_COLUMNS as columns.
		// So the first call for a tracker writes to the database, and later calls find the saved
		// views.
		Integer entityId = target.getTracker().getId();
		Integer rootId = trackerDao.getRootTemplateId(entityId);
		Map<String, TrackerViewDto> views = NamedDto.createLookupMap(trackerViewDao.findAll(user, entityId, TrackerViewDto.REFERENCE_VIEW_TYPE));
		for (TrackerItemFlagsOption option : TrackerItemFlagsOption.LIST) {
			TrackerViewDto view = views.get(option.getName());
			if (view == null) {
		    	// Create a default view for the current filter from the filter tabs
				Criteria criteria = new Criteria();
				if (option.getIncludes() != null && option.getIncludes().size() > 0) {
					criteria.add(TrackerItemRestrictions.getFlagsCriterion(option.getIncludes(), true, option.isAll()));
				}
				if (option.getExcludes() != null && option.getExcludes().size() > 0) {
					criteria.add(TrackerItemRestrictions.getFlagsCriterion(option.getExcludes(), false, true));
				}
	
				view = new TrackerViewDto();
				view.setEntityId(rootId);
				view.setTypeId(TrackerViewDto.REFERENCE_VIEW_TYPE);
				view.setName(option.getName());
				view.setCreatedAt(new Date());
				view.setOffset(option.getId());
				view.setAdvancedCriteria(criteria.getCriteria());
				trackerViewDao.create(view, RELATED_ISSUE_COLUMNS);
				views.put(view.getName(), view);
			}
		}
		
		// Sort the views by offset
    	List<TrackerViewDto> result = new ArrayList<TrackerViewDto>(views.values());
		// Views are ordered by offset, so tabs created from options follow the option IDs.
		Collections.sort(result, new Comparator<TrackerViewDto>() {
			public int compare(TrackerViewDto view1, TrackerViewDto view2) {
				return IdentifiableDto.compareInteger(view1.getOffset(), view2.getOffset());
			}
		});
		return result;
	}
	
    /**
     * Selects the view chosen by the user
     */
	protected TrackerViewDto getView(HttpServletRequest request, UserDto user, TrackerItemDto target, List<TrackerViewDto> views) {
		// Selection order: a view whose name equals "viewName"; when that parameter is absent, a
		// view whose ID equals a numeric "viewId"; then the view named "Unresolved"; then the
		// first view. A non-numeric ID is ignored. With no views, null is returned and the
		// referring-issues table uses the full layout with no view criteria.
		if (views != null && views.size() > 0) {
			Integer viewId = null;
			String viewName = StringUtils.trimToNull(request.getParameter("viewName"));
			if (viewName == null) {
				try {
					viewId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("viewId")));
				} catch (NumberFormatException ex) {
					// an invalid view ID falls back to the default view
				}
			}
			if (viewId != null || viewName != null) {
				for (TrackerViewDto view : views) {
					if (viewName != null) {
						if (view.getName().equals(viewName)) {
							return view;
						}
					} else if (view.getId().equals(viewId)) {
						return view;
					}
				}
			}
			for (TrackerViewDto view : views) {
				if ("Unresolved".equals(view.getName())) {
					return view;
				}
			}
			return views.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Reads the type tokens left after the field name, matching DefaultTypes names
	 * case-insensitively and skipping unknown names and repeats. "Item" anywhere drops every type
	 * read so far and ends the parse with null, which means no type filter. For example,
	 * "bug|task" gives two IDs, while "bug|Item" gives null.
	 */
	private List<Integer> parseTypes(StringTokenizer parser) {
		List<Integer> types = null;
	    while (parser.hasMoreTokens()) {
	        String typeName = StringUtils.trimToNull(parser.nextToken());
	        if (typeName == null) {
	            continue;
	        }
        	if ("Item".equals(typeName)) {
	        	types = null;	// There is no filter with type when referring item
	        	break;
	        }
	        for (TrackerTypeDto.DefaultTypes typeDef : TrackerTypeDto.DefaultTypes.values()) {
	        	if (StringUtils.equalsIgnoreCase(typeDef.toString(), typeName)) {
	        		Integer type = typeDef.getId();
	        		if (types == null) {
	        			types = PersistenceUtils.createSingleItemList(type);
	        		} else if (!types.contains(type)) {
	        			types.add(type);
	        		}
	        		break;
	        	}
	        }
	    }
	    return types;
	}
	
	/**
	 * Reverses parseTypes: a null or empty list gives "name|Item", and each type ID becomes "|"
	 * plus its DefaultTypes name. IDs that match no DefaultTypes entry are left out.
	 */
	private String encodeRefType(String refName, List<Integer> types) {
		StringBuilder buf = new StringBuilder(40);
	    buf.append(refName);
	    if (types == null || types.isEmpty()) {
	    	buf.append("|").append("Item");	// Item means no filter with type 
	    } else {
		    TrackerTypeDto.DefaultTypes[] typeDefs = TrackerTypeDto.DefaultTypes.values();
		    for (Integer type : types) {
			    for (TrackerTypeDto.DefaultTypes typeDef : typeDefs) {
			    	if (typeDef.getId() == type.intValue()) {
					    buf.append("|").append(typeDef.toString());
			    		break;
			    	}
			    }
		    }
	    }
	    return buf.toString();
	}
	
	/**
	 * Builds the localized "References" label followed by the total count in parentheses, using 0
	 * when the decorator has no totals, for example "References (0)".
	 */
	private String getReferencesTitle(TrackerSimpleLayoutDecorator decorator) {
		TrackerItemStatsDto total = decorator.getTotalItemStats();
		StringBuilder title = new StringBuilder(24);
        title.append(decorator.getText("issue.references.title", "References")).append(" (").append((total != null) ? total.getAllItems() : 0).append(")");
		return title.toString();
	}
	
	/**
	 * Uses the first token of refType as the field name and returns the statistics of the first
	 * later type token that has any. The result is null when refType is null, when the field is
	 * unknown, or when no type matches.
	 */
	private TrackerItemStatsDto getReferenceStats(TrackerSimpleLayoutDecorator decorator, String refType) {
		TrackerItemStatsDto result = null;
		if (refType != null) {
	        Map<String, Map<String, TrackerItemStatsDto>> issueStatsByFieldAndType = decorator.getReferringIssueStatsByFieldAndIssueType();
	        if (issueStatsByFieldAndType != null) {
	            StringTokenizer parser = new StringTokenizer(refType, "|");
	            String reference = StringUtils.trimToNull(parser.nextToken());
	            if (reference != null) {
	            	Map<String, TrackerItemStatsDto> issueStatsByType = issueStatsByFieldAndType.get(reference);
	            	if (issueStatsByType != null) {
		        		while (parser.hasMoreTokens()) {
		        			String typeName = StringUtils.trimToNull(parser.nextToken());
				        	if (typeName == null) {
				        		continue;
				        	}
				        	if ((result = issueStatsByType.get(typeName)) != null) {
				        		break;
				        	}
		        		}
	            	}
	            }
	        }
		}
        return result;
	}
	
	/**
	 * The "Total" options are offered only when more than one reference field exists; with a
	 * single field they would match that field's options.
	 */
	private List<LabelValueBean> getRefTypes(Map<String, Map<Integer, List<Integer>>> references, TrackerSimpleLayoutDecorator decorator) {
		List<LabelValueBean> refTypes = new ArrayList<LabelValueBean>();
        if (references.size() > 1) {
            addRefTypes("Total", decorator, refTypes);
        }
        
        for (String reference : references.keySet()) {
            addRefTypes(reference, decorator, refTypes);
        }
		return refTypes;
	}
	
    /**
     * The "Item" (all types) option is added when there are no per-type statistics or more than
     * one type. With exactly one type it would match that type, so it is skipped. The removal acts
     * on the map the decorator returns.
     */
    private void addRefTypes(String reference, TrackerSimpleLayoutDecorator decorator, List<LabelValueBean> refTypes) {
        Map<String, TrackerItemStatsDto> refStats = decorator.getReferringIssueStatsByField(reference);
        TrackerItemStatsDto itemStats = refStats.remove("Item");
        if (refStats.isEmpty() || refStats.size() > 1) {
            refTypes.add(getRefType(decorator, reference, "Item", itemStats));
        }
        
        for (Map.Entry<String, TrackerItemStatsDto> stats : refStats.entrySet()) {
            refTypes.add(getRefType(decorator, reference, stats.getKey(), stats.getValue()));
        }
    }

	/**
	 * The option value has the same name|type form that prepareReferringIssues parses, for example
	 * "Total|Item" or "Owner|Bug". The labels use "All" for Total/Item and otherwise the pattern
	 * "{0} with {1}", built from the plural type text and the field label (or "All"). When no
	 * translation exists, the raw names are used.
	 */
	private LabelValueBean getRefType(TrackerSimpleLayoutDecorator decorator, String reference, String type, TrackerItemStatsDto stats) {
		String label = "";
		if ("Total".equals(reference)) {
	        label = decorator.getText("issue.references.all.label", "All");
        	if (!"Item".equals(type)) {
            	String typePlural = decorator.getText("tracker.type." + type + ".plural", type); 
    	        label = decorator.getText("issue.references.from.type.with.field", "{0} with {1}", typePlural, label);
        	}
		} else {
	        String fieldLabel = decorator.getText("tracker.field." + reference + ".label", reference);
        	String typePlural;

    		if ("Item".equals(type)) {
    	        typePlural = decorator.getText("issue.references.all.label", "All");
    		} else {
            	typePlural = decorator.getText("tracker.type." + type + ".plural", type); 
    		}

			label = decorator.getText("issue.references.from.type.with.field", "{0} with {1}", typePlural, fieldLabel);
		}
        return new LabelValueBean(label, reference + "|" + type);
	}

	/**
	 * Exposes field and entity type IDs to the template under fixed keys; the name and description
	 * IDs are given here as plain numbers.
	 */
	private void setConstants(Map model) {
		model.put("GROUP_TRACKER", EntityCache.TRACKER_TYPE);
		model.put("STATUS_ID", TrackerItemFieldHandler.STATUS_LABEL_ID);
		model.put("PRIORITY_ID", TrackerItemFieldHandler.PRIORITY_LABEL_ID);
		model.put("ASSIGNED_TO_ID", TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID);
		model.put("SUPERVISOR_LABEL_ID", TrackerItemFieldHandler.SUPERVISOR_LABEL_ID);
		model.put("NAME_LABEL_ID", 3);
		model.put("DESCRIPTION_LABEL_ID", 80);
		model.put("STAFF_LABEL_ID", TrackerItemFieldHandler.STAFF_LABEL_ID);
	}
    
    /**
     * The parameter of both view setters is named successView; it holds whichever view name the
     * setter stores.
     */
    public void setTrackerItemView(String successView) {
        this.trackerItemView = successView;
    }
    
    public void setConfigItemView(String successView) {
        this.configItemView = successView;
    }
    
    public void setErrorView(String errorView) {
        this.errorView = errorView;
    }
    

    public void setTrackerDao(TrackerDao trackerDao) {
    	this.trackerDao = trackerDao;
    }
    
    public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
        this.trackerItemDao = trackerItemDao;
    }
    
    public void setTrackerViewDao(TrackerViewDao trackerViewDao) {
    	this.trackerViewDao = trackerViewDao;
    }
    
    public void setTrackerManager(TrackerManager trackerManager) {
        this.trackerManager = trackerManager;
    }
    
    public void setEntityLabelManager(EntityLabelManager entityLabelManager) {
        this.entityLabelManager = entityLabelManager;
    }
        
    public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
        this.subscriptionManager = subscriptionManager;
    }
    
    public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
        this.trackerItemManager = trackerItemManager;
    }
        
    public void setTrackerItemEscalationDao(TrackerItemEscalationDao trackerItemEscalationDao) {
        this.trackerItemEscalationDao = trackerItemEscalationDao;
    }
        
    public void setScmChangeSetDao(ScmChangeSetDao scmChangeSetDao) {
        this.scmChangeSetDao = scmChangeSetDao;
    }
    
    public void setLicenseCode(LicenseCode licenseCode) {
        this.licenseCode = licenseCode;
    }
    
    public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
        this.wikiMarkupProcessor = wikiMarkupProcessor;
    }
    
    public void setRoleDao(RoleDao roleDao) {
        this.roleDao = roleDao;
    }
    
    public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
        this.trackerLayoutDao = trackerLayoutDao;
    }
    
	public void setTrackerViewManager(TrackerViewManager trackerViewManager) {
		this.trackerViewManager = trackerViewManager;
	}
}
