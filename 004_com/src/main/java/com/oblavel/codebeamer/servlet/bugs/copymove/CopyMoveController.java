/*
 * Spring form controller for the first step of copying or moving tracker items. When the form is
 * shown, referenceData loads the source tracker, the target trackers grouped by project, the
 * selected items and the source layout. A request counts as a submission only on cancel or when
 * one of the two submit buttons is present. Validation requires target trackers unless the items
 * only go to the clipboard. A copy or move runs into each selected tracker and stores a
 * PendingCopy of per-tracker statuses in the session. AssignFieldsAction later reads that
 * PendingCopy through the static getPendingCopy and reruns the static doCopyMove for trackers with
 * mapping problems.
 */
package com.oblavel.codebeamer.servlet.bugs.copymove;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.CopyToClipboard;
import com.oblavel.codebeamer.servlet.bugs.PasteAssignFieldsForm;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * Executes copy and move.
 */
public class CopyMoveController extends CancellableFormController {

    private static final Logger logger = Logger.getLogger(CopyMoveController.class);
        
    /**
     * Parameter names of the two submit buttons. Only their presence is checked, never their
     * value.
     */
    public static final String SUBMIT_PUT_TO_CLIPBOARD = "submitPutToClipboard";
    public static final String SUBMIT_COPY_OR_MOVE = "submitCopyOrMove";

    /**
     * The four collaborators are injected through the setters at the end and are not set in the
     * constructor, so they must be configured before the first request.
     */
    private TrackerViewManager trackerViewManager;
    private TrackerManager trackerManager;
    private TrackerItemDao trackerItemDao;
    private TrackerDao trackerDao;

    public CopyMoveController() {
	setCommandClass(CopyMoveCommand.class);
	// Request parameters such as tracker_id and task_id are bound onto the command even when the
	// form is first shown, and referenceData depends on them.
	setBindOnNewForm(true);
    }

    @Override
    protected Map<String, Object> referenceData(HttpServletRequest request, Object command, Errors errors)
            throws Exception {
        CopyMoveCommand copyMoveCommand = (CopyMoveCommand) command;

        Map<String, Object> reference = new HashMap<String, Object>();

        UserDto user = (UserDto) request.getUserPrincipal();
        
        // Source tracker
        Integer trackerId = copyMoveCommand.getTracker_id();
        // May be null; categoryTracker is then false.
        TrackerDto sourceTracker = findTrackerById(user, trackerId);
        boolean categoryTracker = sourceTracker!=null && sourceTracker.isCategory();
        

        // Collect the Trackers and their Projects which the user can Create Items in:
        TrackerLayoutDto trackerLayout = findTrackerLayoutByTracker(user, trackerId);
        // Filter chain: trackers the user can add items to, then by the chosen tracker type, then
        // by category or non-category kind. Finally the source tracker is removed, so it can never
        // be a target.
        Collection<TrackerDto> trackers = findTrackersWhereUserCanAddItems(user);
        trackers = CollectionUtils.select(trackers,new FilterTrackersByType(copyMoveCommand.getTrackerTypeFilter()));
        trackers = trackerManager.filterTrackersForCategory(trackers, categoryTracker);
        trackers.remove(sourceTracker);
        // The grouped projects become the view's project list.
        Map<ProjectDto, List<TrackerDto>> projectsTrackersMap = buildProjectsTrackersMap(trackers);
        Set<ProjectDto> projects = projectsTrackersMap.keySet();

        // Selected items:
        List<TrackerItemDto> selectedTrackerItems = loadSelectedTrackerItems(user, copyMoveCommand.getTask_id());

        // Init values of the multi selectors if not set:
        if (copyMoveCommand.getSelectedProjects() == null) {
            // An empty array replaces null so the view's project multi-select always has a value
            // to read.
            copyMoveCommand.setSelectedProjects(new Integer[0]);
        }

        // Return all stuff to the view
        List trackerTypes = trackerManager.findTrackerTypes(categoryTracker);
        reference.put("projects", projects);
        reference.put("projectsTrackersMap", projectsTrackersMap);
        reference.put("selectedTrackerItems", selectedTrackerItems);
        reference.put("trackerLayout", trackerLayout);
        reference.put("trackerItemColumns", trackerViewManager.getTrackerViewFields(user, null, trackerLayout));
        reference.put("sourceTracker", sourceTracker);
        reference.put("trackerTypes", trackerTypes);
        return reference;
    }

    /**
     * Predicate that keeps trackers whose type id equals the filter. A filter of null or -1 keeps
     * every tracker; for example, a filter of 3 keeps only trackers whose type id is 3.
     */
    class FilterTrackersByType implements Predicate {

		private Integer trackerTypeFilter;

		public FilterTrackersByType(Integer trackerTypeFilter) {
			super();
			this.trackerTypeFilter = trackerTypeFilter;
			// -1 is mapped to null, so both mean no filtering.
			if(new Integer(-1).equals(this.trackerTypeFilter)) {
				this.trackerTypeFilter=null;
			}
		}

		public boolean evaluate(Object object) {
			TrackerDto tracker = (TrackerDto)object;
			return this.trackerTypeFilter==null||trackerTypeFilter.equals(tracker.getType().getId());
		}
    	
    }
    
    /**
     * @param user
     * @param trackerId
     * @return source TrackerDto instance
     */
    protected TrackerDto findTrackerById(UserDto user, Integer trackerId) {
        return trackerManager.findById(user, trackerId);
    }

    /**
     * Returns trackers where the user can add items.
     */
    protected List<TrackerDto> findTrackersWhereUserCanAddItems(UserDto user) {
        return trackerManager.findTrackersWhereUserCanAddItems(user, null);
    }

    protected TrackerLayoutDto findTrackerLayoutByTracker(UserDto user, Integer trackerId) {
        return TrackerItemFieldHandler.getInstance(user).getTrackerLayout(trackerId, 1);
    }

    protected Map<ProjectDto, List<TrackerDto>> buildProjectsTrackersMap(Collection<TrackerDto> trackers) {
        // TreeMap orders projects by the ProjectDto natural ordering, while each list keeps input
        // order. For example, trackers A in P1, B in P2 and C in P1 give {P1:[A,C], P2:[B]}.
        Map<ProjectDto, List<TrackerDto>> projects = new TreeMap<ProjectDto, List<TrackerDto>>();
        for (TrackerDto tracker : trackers) {
            ProjectDto project = tracker.getProject();
            List<TrackerDto> projectsTrackers = projects.get(project);
            if (projectsTrackers == null) {
                projectsTrackers = new LinkedList<TrackerDto>();
                projects.put(project, projectsTrackers);
            }
            projectsTrackers.add(tracker);
        }
        return projects;
    }

    protected List<TrackerItemDto> loadSelectedTrackerItems(UserDto user, String[] selectedTrackerIds) {
        // task_id must be non-null, because Arrays.asList throws NullPointerException on a null
        // array.
        return trackerItemDao.findById(user, Arrays.asList(selectedTrackerIds));
    }

    protected boolean isSubmitCopyOrMove(HttpServletRequest request) {
        return request.getParameter(SUBMIT_COPY_OR_MOVE)!=null;
    }

    protected boolean isSubmitPutToClipboard(HttpServletRequest request) {
        return request.getParameter(SUBMIT_PUT_TO_CLIPBOARD)!=null;
    }
            
    @Override
    protected boolean isFormSubmission(HttpServletRequest request) {
        // A cancel always counts as a submission. Any other request also needs the superclass
        // check and one of the two submit buttons; without them the form is shown again with fresh
        // referenceData.
        return super.isCancelRequest(request) || (super.isFormSubmission(request) && (isSubmitCopyOrMove(request) || isSubmitPutToClipboard(request)));
    }    
    
    @Override
    protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors) throws Exception {
        super.onBindAndValidate(request, command, errors);
        
        CopyMoveCommand copyMoveCommand = (CopyMoveCommand) command;
        
        // Validation runs only for copy or move. For example, copying with 0 targets is rejected,
        // moving to 2 targets is rejected, moving to 1 is accepted, and putting items on the
        // clipboard skips both checks.
        if (!isSubmitPutToClipboard(request)) {
            // Do not validate, if copying them to the clipboard
            
            int numTrackers = copyMoveCommand.getSelectedTrackers() == null ? 0 : copyMoveCommand.getSelectedTrackers().length;
            if (numTrackers == 0) {
                errors.reject("tracker.copymove.error.select.target.trackers", "Please select target trackers for Copying or Moving to!");
            }
            if (!copyMoveCommand.isCopying() && numTrackers > 1) {
                errors.reject("tracker.copymove.error.move.only.one.target.tracker");
            }
        }
    }

    @Override
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
        CopyMoveCommand copyMoveCommand = (CopyMoveCommand) command;

        // If both button parameters are present, copy or move takes precedence over the clipboard.
        if (isSubmitCopyOrMove(request)) {
        	logger.debug("Executing copy/move on "+command);
    		return doCopyMove(request, copyMoveCommand);
        } else if (isSubmitPutToClipboard(request)) {
        	logger.debug("Leaving issues on clipboard "+command);
			// The clipboard gets the source tracker id as a string, the item ids and a cut flag
			// that is true when moving. Execution then falls through to the default onSubmit.
			CopyToClipboard.setClipboard(request, ""+copyMoveCommand.getTracker_id(), copyMoveCommand.getTask_id(), !copyMoveCommand.isCopying());
    	}

    	return super.onSubmit(request, response, command, errors);
    }

	private ModelAndView doCopyMove(HttpServletRequest request,
			CopyMoveCommand copyMoveCommand) {
		ModelAndView mav;
		UserDto user = (UserDto) request.getUserPrincipal();

		// Collects one status per selected target tracker. Each first attempt passes a null
		// assignForm, so no user field mapping is applied yet.
		PendingCopy pendingCopy = new PendingCopy(copyMoveCommand);
		
		for (int i = 0; i < copyMoveCommand.getSelectedTrackers().length; i++) {
		    Integer targetTrackerId = copyMoveCommand.getSelectedTrackers()[i];
		    
		    TrackerDto targetTracker = trackerDao.findById(targetTrackerId);
		    
		    CopyMoveStatus status = doCopyMove(request, copyMoveCommand, targetTrackerId, user,null);
		    
		    pendingCopy.addStatus(targetTracker, status);
		}

		mav = new ModelAndView();

		mav.setViewName("/bugs/copymove/copyMoveResult.jsp");
        
        // Stored under the key that getPendingCopy reads; without this, AssignFieldsAction throws
        // AssertionError.
        request.getSession().setAttribute(SESSION_ATTR_PENDING_COPY, pendingCopy);
        
        Integer trackerId = copyMoveCommand.getTracker_id();
        // The source tracker is loaded again for the result page's model.
        TrackerDto sourceTracker = findTrackerById(user, trackerId);
        mav.getModel().put("sourceTracker", sourceTracker);
        
		return mav;
	}

	/**
	 * Copies or moves the issues of the command to a single target tracker.
	 */
	static CopyMoveStatus doCopyMove(HttpServletRequest request,
			CopyMoveCommand copyMoveCommand, Integer targetTrackerId, UserDto user, PasteAssignFieldsForm assignForm) {
	    logger.debug("Executing copy/move command of issues "+copyMoveCommand.getTask_id()+" to "+targetTrackerId);
	    
	    // A move is run as a cut, the inverse of the copying flag.
	    boolean isCut = !copyMoveCommand.isCopying();
	    String[] task_list = copyMoveCommand.getTask_id();
        Integer source_tracker_id = copyMoveCommand.getTracker_id();
        
        // assignForm is null when called from the batch loop and is the user's form when
        // AssignFieldsAction reruns a single tracker.
        CopyMoveStatus status = CopyMoveSupport.getInstance().doCopyMove(request,
                isCut, task_list, source_tracker_id, targetTrackerId,
                null, null, null, assignForm);
		
		return status;
	}

	public static final String SESSION_ATTR_PENDING_COPY = "pendingCopy";

	public static PendingCopy getPendingCopy(HttpServletRequest request) {
		// The lookup uses the same session key that the batch doCopyMove writes.
		PendingCopy pc = (PendingCopy)request.getSession().getAttribute(SESSION_ATTR_PENDING_COPY);
		if (pc == null) {
			// AssertionError is an Error, not an Exception, so ordinary catch blocks for Exception
			// will not handle it.
			throw new AssertionError("PendingCopy instance is not found!");
		}
		return pc;
	}
	
    /**
     * Setters used to inject the collaborators listed in the fields above.
     */
    public void setTrackerManager(TrackerManager trackerManager) {
        this.trackerManager = trackerManager;
    }

    public void setTrackerViewManager(TrackerViewManager trackerViewManager) {
        this.trackerViewManager = trackerViewManager;
    }
    
    public void setTrackerDao(TrackerDao trackerDao) {
        this.trackerDao = trackerDao;
    }

    public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
        this.trackerItemDao = trackerItemDao;
    }

}
