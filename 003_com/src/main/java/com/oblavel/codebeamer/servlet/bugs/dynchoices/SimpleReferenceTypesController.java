/*
 * Runs a Spring cancellable form where a user picks how a field's choices are sourced: static
 * values, the association type with id 5 (user-based), or the items of a chosen normal or category
 * tracker. On a new form, onBindOnNewForm works out the type and tracker ids from an existing
 * association type id, then fills any id still null with the first listed tracker of that kind.
 * referenceData lists the user's trackers split into category and normal ones, current project
 * first, and flags a selected tracker id that is not among them. validateAndSave turns the chosen
 * type into an association type; it runs during bind/validate and again in onSubmit, which puts
 * the result and its description into the model.
 */
package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ObjectFilterDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * Spring's controller for choosing the simple reference type
 * (static, user, tracker or category based) of a field.
 */
public class SimpleReferenceTypesController extends CancellableFormController
{
    private static final Logger logger = Logger.getLogger(SimpleReferenceTypesController.class);

    private TrackerDao trackerDao;
    private TrackerLayoutDao trackerLayoutDao;
    private TrackerManager trackerManager;
    private AssociationDao associationDao;
    private EntityReferenceManager entityReferenceManager;

    public SimpleReferenceTypesController()
    {
        super();
        setCommandClass(SimpleReferenceTypesCommand.class);
        // Request parameters are bound even on the first GET, so assocTypeId and tracker_id from
        // the URL are already on the command when onBindOnNewForm runs.
        setBindOnNewForm(true);
    }

    protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception
    {
        SimpleReferenceTypesCommand myCommand = (SimpleReferenceTypesCommand) command;
        Map ref = ReferenceTypesController.buildReferenceData(myCommand, trackerDao, trackerLayoutDao, trackerManager);

        UserDto user = (UserDto) request.getUserPrincipal();
        // The shared helper's map supplies the field's own tracker under "tracker". A null there
        // means no tracker is left out of the list and no project ordering is applied.
        TrackerDto currentTracker = (TrackerDto) ref.get("tracker");
        List<TrackerDto> trackers = buildTrackerList(currentTracker, user);

        // Each list is sized to the whole list as an upper bound. The loop keeps the order from
        // buildTrackerList, so each half still has the current project's trackers first.
        List<TrackerDto> cmdbTrackers = new ArrayList<TrackerDto>(trackers.size());
        List<TrackerDto> normalTrackers = new ArrayList<TrackerDto>(trackers.size());
        for (TrackerDto tracker : trackers) {
            if (tracker.isCategory()) {
                cmdbTrackers.add(tracker);
            } else {
                normalTrackers.add(tracker);
            }
        }
        ref.put("cmdbTrackers", cmdbTrackers);
        ref.put("normalTrackers", normalTrackers);

        // The id is checked against all listed trackers, category ones included. Example: selected
        // 12 against ids [3, 7] gives true; a null selection gives false.
        boolean invalidTrackerSelection = (currentSelectionContainsInvalidValue(trackers, myCommand.getSelectedTrackerId()));
        ref.put("invalidTrackerSelection", new Boolean(invalidTrackerSelection));

        return ref;
    }

    private boolean currentSelectionContainsInvalidValue(List trackers, Integer selectedTrackerId)
    {
        // Nothing selected yet counts as valid, so a fresh form shows no invalid-selection flag.
        if (selectedTrackerId == null) {
            return false;
        }

        List ids = PersistenceUtils.grabIds(trackers);
        return !ids.contains(selectedTrackerId);
    }

    /**
     * Loads every tracker the manager returns for the user and drops the current tracker itself,
     * so a field cannot point at its own tracker. The remove is done on a copy, but when
     * currentTracker is null the list from findAll is sorted in place. Sorting needs TrackerDto's
     * natural order; lists of zero or one element come back unsorted.
     */
    private List<TrackerDto> buildTrackerList(TrackerDto currentTracker, UserDto user)
    {
        List<TrackerDto> trackers = trackerManager.findAll(user);
        if (currentTracker != null && !trackers.isEmpty()) {
            trackers = new ArrayList<TrackerDto>(trackers);
            trackers.remove(currentTracker);
        }

        if (trackers.size() > 1) {
            Collections.sort(trackers);
            if (currentTracker != null) {
                trackers = moveCurrentProjectTrackersOnTop(trackers, currentTracker.getProject());
            }
        }

        return trackers;
    }

    /**
     * Does a stable partition: trackers of the current project keep their sorted order and go
     * first, followed by the rest. Example: [A(p1), B(p2), C(p1)] with p1 gives [A, C, B]. The
     * iterator removes the matches from the list that was passed in, which is why the leftovers
     * can be appended afterwards.
     */
    private List<TrackerDto> moveCurrentProjectTrackersOnTop(List<TrackerDto> trackers, ProjectDto currentProject)
    {
        List<TrackerDto> projectTrackersOnTop = new ArrayList<TrackerDto>(trackers.size());
        Iterator<TrackerDto> it = trackers.iterator();
        while (it.hasNext()) {
            TrackerDto tracker = it.next();
            if (IdentifiableDto.equals(currentProject, tracker.getProject())) {
                projectTrackersOnTop.add(tracker);
                it.remove();
            }
        }
        projectTrackersOnTop.addAll(trackers);
        return projectTrackersOnTop;
    }

    /**
     * Sets up the tabs for a fresh form. With no assocTypeId the type is static. Id 5 means
     * user-based. Any other id is resolved through its first filter's tracker into the CMDB or
     * tracker tab.
     */
    protected void onBindOnNewForm(HttpServletRequest request, Object command) throws Exception
    {
        SimpleReferenceTypesCommand myCommand = (SimpleReferenceTypesCommand) command;
        UserDto user = (UserDto) request.getUserPrincipal();

        logger.info("New form: setting up form for associationType:" + myCommand.getAssocTypeId());

        // selecting the right tab depending currently set association type
        if (myCommand.getAssocTypeId() != null) {
            AssociationTypeDto assocType = associationDao.getTypeById(myCommand.getAssocTypeId());

            // if the association type with all its filters, etc. was found..
            if (assocType != null){
                if (ASSOC_TYPE_ID_FOR_USER_BASED.equals(assocType.getId())) {
                    myCommand.setSimpleReferenceType(SimpleReferenceTypesCommand.TYPE_USER_BASED);
                } else {
                    // get(0) is taken without a check, so the association type must have at least
                    // one filter. Only the first filter's domain object id is used as the tracker
                    // id.
                    Integer assocTrackerId = ((ObjectFilterDto) assocType.getFilters().get(0)).getDomain().getObjectId();
                    TrackerDto assocTracker = trackerDao.findById(assocTrackerId);

                    // Both ids are cleared before one is set. This lets preselectFirstTracker fill
                    // the other kind with a default instead of keeping a value bound from the
                    // request.
                    myCommand.setSelectedTrackerId(null);
                    myCommand.setSelectedCMDBId(null);
                    if (assocTracker.isCategory()) {
                        myCommand.setSimpleReferenceType(SimpleReferenceTypesCommand.TYPE_CMDB_BASED);
                        myCommand.setSelectedCMDBId(assocTrackerId);
                    } else {
                        myCommand.setSimpleReferenceType(SimpleReferenceTypesCommand.TYPE_TRACKER_BASED);
                        myCommand.setSelectedTrackerId(assocTrackerId);
                    }
                }
            }
        }
        else
            myCommand.setSimpleReferenceType(SimpleReferenceTypesCommand.TYPE_STATIC);

        // Runs on every path, static and user-based included, so both ids get a default whenever
        // trackers of that kind exist.
        preselectFirstTracker(myCommand, user);

        super.onBindOnNewForm(request, command);
    }

    /**
     * For each kind, only the first tracker in list order is used, and only when that id is null.
     * This makes the first same-project tracker the default. The tracker the field belongs to is
     * looked up by the command's tracker_id so it can be left out, as in referenceData.
     */
    private void preselectFirstTracker(SimpleReferenceTypesCommand myCommand, UserDto user)
    {
        if (myCommand != null) {

            TrackerDto currentTracker = trackerDao.findById(myCommand.getTracker_id());
            List<TrackerDto> trackers = buildTrackerList(currentTracker, user);
            for (TrackerDto tracker : trackers) {
                if (tracker.isCategory()) {
                    if (myCommand.getSelectedCMDBId() == null) {
                        myCommand.setSelectedCMDBId(tracker.getId());
                    }
                } else {
                    if (myCommand.getSelectedTrackerId() == null) {
                        myCommand.setSelectedTrackerId(tracker.getId());
                    }
                }
            }
        }
    }

    /**
     * Id of the association type treated as user-based. onBindOnNewForm and validateAndSave both
     * compare against it.
     */
    public static final Integer ASSOC_TYPE_ID_FOR_USER_BASED = new Integer(5);

    /**
     * The rejectValue calls register their errors here, before Spring decides between showing the
     * form again and calling onSubmit. A missing tracker or category selection therefore never
     * reaches onSubmit. The returned association type is discarded.
     */
    protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors) throws Exception
    {
        SimpleReferenceTypesCommand myCommand = (SimpleReferenceTypesCommand) command;
        validateAndSave(errors, myCommand);
        super.onBindAndValidate(request, command, errors);
    }

    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception
    {
        SimpleReferenceTypesCommand myCommand = (SimpleReferenceTypesCommand) command;
        UserDto user = (UserDto) request.getUserPrincipal();
        // The lookup is repeated to get the association type for the model; on the static path it
        // is null, and null is also what describe receives.
        AssociationTypeDto assocType = validateAndSave(errors, myCommand);
        logger.debug("AssocationType: " + assocType);

        // The two-argument super.onSubmit builds the success view from the command and errors
        // alone.
        ModelAndView mv = super.onSubmit(command, errors);

        mv.getModel().put("associationType", assocType);
        String description = entityReferenceManager.describe(user, assocType, request.getContextPath());
        // The description is escaped for JavaScript so the view can embed it inside a script
        // string literal.
        mv.getModel().put("assocationTypeDescription", StringEscapeUtils.escapeJavaScript(description));
        mv.getModel().put("associationTypeSelected", Boolean.TRUE);
        mv.getModel().put("command", myCommand); // not really needed (the JSP don't need this)

        return mv;
    }

    /**
     * Maps the selected type to an association type. Static gives null. User-based loads id 5.
     * Tracker and CMDB ask the tracker manager for the chosen tracker's item reference type, or
     * record a required-field error and return null when no id is set. Any other type string
     * throws AssertionError, and a null type fails on the first equals call.
     */
    private AssociationTypeDto validateAndSave(BindException errors, SimpleReferenceTypesCommand myCommand)
            throws AssertionError
    {
        AssociationTypeDto assocType = null;

        // base on the value of selected type, proceed
        if (myCommand.getSimpleReferenceType().equals(SimpleReferenceTypesCommand.TYPE_STATIC)) {
            logger.debug("Saving 'static' association-type.");
            assocType = null;
        } else if (myCommand.getSimpleReferenceType().equals(SimpleReferenceTypesCommand.TYPE_USER_BASED)) {
            logger.debug("Saving 'user-based' association-type");
            assocType = associationDao.getTypeById(ASSOC_TYPE_ID_FOR_USER_BASED);
        }
        else if (myCommand.getSimpleReferenceType().equals(SimpleReferenceTypesCommand.TYPE_TRACKER_BASED))
        {
            if (myCommand.getSelectedTrackerId() == null)
                errors.rejectValue("selectedTrackerId", "errors.required", new String[] { "Tracker" }, "Please select a tracker!");
            else {
                logger.debug("Saving 'tracker-based' association-type for tracker:" + myCommand.getSelectedTrackerId());
                TrackerDto tracker = trackerDao.findById(myCommand.getSelectedTrackerId());
                assocType = trackerManager.getTrackerItemsReferenceType(tracker);
            }
        }
        else if (myCommand.getSimpleReferenceType().equals(SimpleReferenceTypesCommand.TYPE_CMDB_BASED))
        {
            if (myCommand.getSelectedCMDBId() == null)
                errors.rejectValue("selectedCMDBId", "errors.required", new String[] { "Category" }, "Please select a category!");
            else {
                logger.debug("Saving 'CMDB-based' association-type for tracker:" + myCommand.getSelectedCMDBId());
                TrackerDto tracker = trackerDao.findById(myCommand.getSelectedCMDBId());
                assocType = trackerManager.getTrackerItemsReferenceType(tracker);
            }
        }
        else
            throw new AssertionError("Must never happen!");
        return assocType;
    }

    /**
     * Is the current request a "form change" request?
     * If true, then the connected JSP-tab will be reloaded.
     */
    protected boolean isFormChangeRequest(HttpServletRequest request)
    {
        // Any value of "test", even an empty one, counts. When it is present, Spring renders the
        // form again after binding instead of calling onSubmit.
        return request.getParameter("test") != null;
    }

    public void setTrackerDao(TrackerDao trackerDao)
    {
        this.trackerDao = trackerDao;
    }

    public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao)
    {
        this.trackerLayoutDao = trackerLayoutDao;
    }

    public void setTrackerManager(TrackerManager trackerManager)
    {
        this.trackerManager = trackerManager;
    }

    public void setAssociationDao(AssociationDao associationDao)
    {
        this.associationDao = associationDao;
    }

    public void setEntityReferenceManager(EntityReferenceManager entityReferenceManager) {
        this.entityReferenceManager = entityReferenceManager;
    }
}
