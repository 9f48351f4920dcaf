/*
 * Runs the dialog for copying or moving selected tracker items into other trackers, as a Spring
 * form controller whose command is CopyMoveCommand. On display, referenceData gathers the trackers
 * the user may add items to, filters them by type and by category kind, and groups them by
 * project. A submit either puts the items on the clipboard or pastes them into each selected
 * target. The paste stores a PendingCopy in the session that records, per target, the
 * field-assignment form still needed when mapping problems occurred, and AssignFieldsAction reads
 * it back through getPendingCopy. Failures of each paste become global messages rather than
 * exceptions.
 */
package com.oblavel.codebeamer.servlet.bugs.copymove;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.IncompatibleTargetTrackerException;
import com.oblavel.codebeamer.manager.util.MoveToDescendantException;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.bugs.CopyToClipboard;
import com.oblavel.codebeamer.servlet.bugs.PasteAssignFieldsForm;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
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

public class CopyMoveController extends CancellableFormController {

    private static final Logger logger = Logger.getLogger(CopyMoveController.class);

    public static final String SUBMIT_PUT_TO_CLIPBOARD = "submitPutToClipboard";

    public static final String SUBMIT_COPY_OR_MOVE = "submitCopyOrMove";

    private TrackerManager trackerManager;
    
    private TrackerItemDao trackerItemDao;
    
    private TrackerDao trackerDao;

    /**
     * Binding on a new form lets request parameters such as tracker_id and task_id fill the
     * command on the first display, which referenceData relies on.
     */
    public CopyMoveController() {
        setCommandClass(CopyMoveCommand.class);
        setBindOnNewForm(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Map<String, Object> referenceData(HttpServletRequest request, Object command, Errors errors)
            throws Exception {
        CopyMoveCommand copyMoveCommand = (CopyMoveCommand)command;
        Map<String, Object> reference = new HashMap<String, Object>();

        UserDto user = (UserDto) request.getUserPrincipal();

        Integer trackerId = copyMoveCommand.getTracker_id();

        // Load tracker instance
        TrackerDto sourceTracker = findTrackerById(user, trackerId);
        // A source tracker that cannot be found counts as a non-category tracker.
        boolean categoryTracker = (sourceTracker != null && sourceTracker.isCategory());

        // Load tracker layout
        TrackerLayoutDto trackerLayout = findTrackerLayoutByTracker(user, trackerId);

        // Load available trackers for the user, which can be used as target of the paste operation
        Collection<TrackerDto> trackers = findTrackersWhereUserCanAddItems(user);
        // A filter value of null or -1 keeps every tracker; see FilterTrackersByType.
        trackers = CollectionUtils.select(trackers, new FilterTrackersByType(copyMoveCommand.getTrackerTypeFilter()));
        // don't allow mixing category and issues
        trackers = trackerManager.filterTrackersForCategory(trackers, categoryTracker);

        // don't show current tracker
        trackers.remove(sourceTracker);

        // The projects come from a TreeMap, so the keys follow the ProjectDto natural order, while
        // each project's trackers keep the order of the filtered collection.
        Map<ProjectDto, List<TrackerDto>> projectsTrackersMap = buildProjectsTrackersMap(trackers);

        Set<ProjectDto> projects = projectsTrackersMap.keySet();

        // Load the selected source items
        List<TrackerItemDto> selectedTrackerItems = loadSelectedTrackerItems(user, copyMoveCommand.getTask_id());

        // Defaults to an empty array so the view sees no preselected projects instead of null.
        if (copyMoveCommand.getSelectedProjects() == null) {
            copyMoveCommand.setSelectedProjects(new Integer[0]);
        }

        List trackerTypes = trackerManager.findTrackerTypes(categoryTracker);

        // Make the reference data available for the page
        reference.put("projects", projects);
        reference.put("projectsTrackersMap", projectsTrackersMap);
        reference.put("selectedTrackerItems", selectedTrackerItems);
        reference.put("trackerLayout", trackerLayout);
        reference.put("sourceTracker", sourceTracker);
        reference.put("trackerTypes", trackerTypes);

        return reference;
    }

    /**
     * A Predicate for filtering Trackers by Tracker Type.
     */
    class FilterTrackersByType implements Predicate {

        private Integer trackerTypeFilter;

        /**
         * -1 stands for no filter and is turned into null, so evaluate accepts every tracker; any
         * other value must equal the tracker's type id. For example, filter 5 keeps only trackers
         * whose type id is 5.
         */
        public FilterTrackersByType(Integer trackerTypeFilter) {
            this.trackerTypeFilter = trackerTypeFilter;
            if (new Integer(-1).equals(this.trackerTypeFilter)) {
                this.trackerTypeFilter = null;
            }
        }

        public boolean evaluate(Object object) {
            TrackerDto tracker = (TrackerDto) object;
            return (trackerTypeFilter==null || trackerTypeFilter.equals(tracker.getType().getId()));
        }
    }

    protected TrackerDto findTrackerById(UserDto user, Integer trackerId) {
        return trackerManager.findById(user, trackerId);
    }

    protected TrackerLayoutDto findTrackerLayoutByTracker(UserDto user, Integer trackerId) {
        return trackerManager.findTrackerLayoutByTracker(user, trackerId, Boolean.TRUE);
    }

    protected List<TrackerDto> findTrackersWhereUserCanAddItems(UserDto user) {
        return this.trackerManager.findTrackersWhereUserCanAddItems(user, null);
    }

    /**
     * Build the project to tracker mapping used by the view.
     * 
     * @param trackers
     *            the trackers for which we build the mapping.
     * @return a map with project as key and a list of the trackers for the given
     *         collection of trackers as value.
     */
    protected Map<ProjectDto, List<TrackerDto>> buildProjectsTrackersMap(Collection<TrackerDto> trackers) {
        //NB., we need to return a TreeMap, for correctly sorting projects to display in the view!
        Map<ProjectDto, List<TrackerDto>> projects = new TreeMap<ProjectDto,List<TrackerDto>>();
        // Each project gets its list the first time one of its trackers is seen, and later
        // trackers of the same project are appended to that list.
        for (TrackerDto tracker : trackers) {
            ProjectDto project = tracker.getProject();
            List<TrackerDto> projectsTrackers = projects.get(project);
            if (projectsTrackers==null) {
                projectsTrackers = new LinkedList<TrackerDto>();
                projects.put(project, projectsTrackers);
            }
            projectsTrackers.add(tracker);
        }
        return projects;
    }

    /**
     * selectedTrackerItemIds must not be null, because Arrays.asList rejects a null array.
     */
    protected List<TrackerItemDto> loadSelectedTrackerItems(UserDto user, String[] selectedTrackerItemIds) {
        List<TrackerItemDto> selectedTrackerItems = trackerItemDao.findById(user, Arrays.asList(selectedTrackerItemIds));
        return selectedTrackerItems;
    }

    protected boolean isSubmitCopyOrMove(HttpServletRequest request) {
        return (request.getParameter(SUBMIT_COPY_OR_MOVE)!=null);
    }

    protected boolean isSubmitPutToClipboard(HttpServletRequest request) {
        return (request.getParameter(SUBMIT_PUT_TO_CLIPBOARD)!=null);
    }

    @Override
    protected boolean isFormSubmission(HttpServletRequest request) {
        // && binds tighter than ||, so a cancel always counts as a submission. Any other request
        // must pass the superclass check and carry one of the two submit buttons; all other
        // requests redisplay the form.
        return super.isCancelRequest(request) ||
            super.isFormSubmission(request) && (isSubmitCopyOrMove(request) || isSubmitPutToClipboard(request));
    }

    @Override
    protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors)
            throws Exception {
        super.onBindAndValidate(request, command, errors);
        CopyMoveCommand copyMoveCommand = (CopyMoveCommand)command;

        // Target checks apply only to copy/move. Copying to three trackers passes, moving to two
        // is rejected, and zero targets is rejected in both modes; putting items on the clipboard
        // needs no target.
        if (!isSubmitPutToClipboard(request)) {
            int numTrackers = (copyMoveCommand.getSelectedTrackers() == null ? 0 : copyMoveCommand.getSelectedTrackers().length);
            if (numTrackers==0) {
                errors.reject("tracker.copymove.error.select.target.trackers", "Please select target trackers for Copying or Moving to!");
            }

            // Assert that move is done to one tracker only
            if (!copyMoveCommand.isCopying() && numTrackers>1) {
                errors.reject("tracker.copymove.error.move.only.one.target.tracker");
            }
        }
    }

    @Override
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors)
            throws Exception {
        CopyMoveCommand copyMoveCommand = (CopyMoveCommand)command;

        // Copy/move returns its own result view. The clipboard branch stores the items with the
        // cut flag set when moving, then falls through to the superclass submit handling.
        if (isSubmitCopyOrMove(request)) {
            logger.debug("Executing copy/move on "+command);
            return doCopyMove(request, copyMoveCommand);
        }

        if (isSubmitPutToClipboard(request)) {
            logger.debug("Leaving issues on clipboard "+command);
            CopyToClipboard.setClipboard(request, ""+copyMoveCommand.getTracker_id(), copyMoveCommand.getTask_id(), !copyMoveCommand.isCopying());
        }

        return super.onSubmit(request, response, command, errors);
    }

    /**
     * Pastes into each selected target in order. The LinkedHashMap keeps that order and maps each
     * target to null when it needed no field mapping, or otherwise to the assignment form it still
     * needs.
     */
    private ModelAndView doCopyMove(HttpServletRequest request, CopyMoveCommand copyMoveCommand) {
        UserDto user = (UserDto) request.getUserPrincipal();

        Map<TrackerDto, PasteAssignFieldsForm> copyMoveResult = new LinkedHashMap<TrackerDto, PasteAssignFieldsForm>();

        for (int i=0; i<copyMoveCommand.getSelectedTrackers().length; i++) {

            Integer targetTrackerId = copyMoveCommand.getSelectedTrackers()[i];
            TrackerDto targetTracker = trackerDao.findById(targetTrackerId);

            // No assignment form is passed on this first pass; AssignFieldsAction later repeats
            // the paste for a single target with the form the user filled in.
            CopyMoveSupport copyMoveSupport = doCopyMove(request, copyMoveCommand, targetTrackerId, user, null);
            if (!copyMoveSupport.isMappingProblems()) {
                copyMoveResult.put(targetTracker, null);
            } else {
                copyMoveResult.put(targetTracker, copyMoveSupport.getAssignForm());
            }
        }

        ModelAndView mav = new ModelAndView();
        mav.setViewName("/bugs/copymove/copyMoveResult.jsp");
        PendingCopy pendingCopy = new PendingCopy(copyMoveCommand,copyMoveResult);
        // Replaces any earlier pending copy in the session, and getPendingCopy reads it back for
        // the field-assignment step.
        request.getSession().setAttribute(SESSION_ATTR_PENDING_COPY, pendingCopy);

        Integer trackerId = copyMoveCommand.getTracker_id();

        // Load tracker instance
        TrackerDto sourceTracker = findTrackerById(user, trackerId);
        mav.getModel().put("sourceTracker", sourceTracker);

        return mav;
    }

    /**
     * Executes copy/cut operation to one target tracker with the specified
     * forms, if any
     */
    static CopyMoveSupport doCopyMove(HttpServletRequest request, CopyMoveCommand copyMoveCommand, Integer targetTrackerId,
            UserDto user, PasteAssignFieldsForm assignForm) {
        logger.debug("Executing copy/move command of issues "+copyMoveCommand.getTask_id()+" to "+targetTrackerId);

        // Each exception from the paste is caught and shown as a level 2 global message, so the
        // caller gets the CopyMoveSupport back even when the paste failed.
        boolean isCut = !copyMoveCommand.isCopying();

        String[] task_list = copyMoveCommand.getTask_id();

        Integer source_tracker_id = copyMoveCommand.getTracker_id();

        CopyMoveSupport copyMoveSupport = new CopyMoveSupport();
        try {
            copyMoveSupport.doCopyMove(request, isCut, task_list, source_tracker_id, targetTrackerId, null, assignForm);
        } catch (IncompatibleTargetTrackerException ex) {
            showIncompatibleTargetTrackerException(request, ex);
        } catch (MoveToDescendantException ex) {
            showMoveToDescendantException(request, ex);
        } catch (AccessRightsException ex) {
            showCanNotPasteErrorMessage(request, ex);
        } catch (Exception ex) {
            // Any other exception is shown to the user by its toString text.
            GlobalMessages.getInstance(request).addMessage(2, "errors.message", ex.toString());
        }

        return copyMoveSupport;
    }

    /**
     * Adds the permission message for the user and logs it with the exception at info level.
     */
    public static void showCanNotPasteErrorMessage(HttpServletRequest request, AccessRightsException ex) {
        GlobalMessages globalMessages = GlobalMessages.getInstance(request);
        String msg = globalMessages.addMessage(2, "tracker.copymove.error.can.not.paste.no.permission");
        logger.info("Handled error:"+msg,ex);
    }

    public static void showIncompatibleTargetTrackerException(HttpServletRequest request,
            IncompatibleTargetTrackerException ex) {
        GlobalMessages globalMessages = GlobalMessages.getInstance(request);
        String msg = globalMessages.addMessage(2, "tracker.copymove.error.can.not.paste.incompatible.tracker.types");
        logger.info("Handled error:"+msg,ex);
    }

    public static void showMoveToDescendantException(HttpServletRequest request, MoveToDescendantException ex) {
        GlobalMessages globalMessages = GlobalMessages.getInstance(request);
        String msg = globalMessages.addMessage(2, "tracker.copymove.error.can.not.move.to.descendant");
        logger.info("Handled error:"+msg,ex);
    }

    public static final String SESSION_ATTR_PENDING_COPY = "pendingCopy";

    /**
     * request.getSession() creates a session if none exists. When no pending copy is stored, the
     * call throws AssertionError, for example when the assignment step is opened without a prior
     * copy/move submit.
     */
    public static PendingCopy getPendingCopy(HttpServletRequest request) {
        PendingCopy pc = (PendingCopy) request.getSession().getAttribute(SESSION_ATTR_PENDING_COPY);
        if (pc==null) {
            throw new AssertionError("PendingCopy instance is not found!");
        }
        return pc;
    }

    /**
     * Setters for dependency injection: trackerManager serves referenceData and its filters,
     * trackerDao resolves target trackers in doCopyMove, and trackerItemDao loads the source
     * items.
     */
    public void setTrackerManager(TrackerManager trackerManager) {
        this.trackerManager = trackerManager;
    }

    public void setTrackerDao(TrackerDao trackerDao) {
        this.trackerDao = trackerDao;
    }

    public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
        this.trackerItemDao = trackerItemDao;
    }

}
