/*
 * Serves the page listing the reference types defined for one tracker field. referenceData puts
 * the tracker, the field label and the tracker's grouped reference types into the model, using
 * buildReferenceData for the first two. On submit, the create action shows the configured
 * create/edit view; any other submit continues with the superclass handling.
 */
package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

public class ReferenceTypesController extends CancellableFormController {
    
    private TrackerDao trackerDao;
    private TrackerLayoutDao trackerLayoutDao;
    private TrackerManager trackerManager;
    
    private String createEditView = null;

    
    /**
     * Binding on the new form lets tracker_id and labelId from the first request reach the command
     * before referenceData reads them. Unlike the editor, this command is not kept in the session.
     */
    public ReferenceTypesController() {
        super();
        setCommandClass(ReferenceTypesCommand.class);
        setBindOnNewForm(true);
    }

    /**
     * The reference types come back as a map keyed by group. Its keys are copied into a TreeSet so
     * the view can walk the groups in their natural order, which needs the keys to be mutually
     * comparable.
     */
    protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
        ReferenceTypesCommand myCommand = (ReferenceTypesCommand) command;
        Map ref = buildReferenceData(myCommand, trackerDao, trackerLayoutDao, trackerManager);
        
        Integer trackerId = myCommand.getTracker_id();
        Map trackerReferenceTypes = trackerManager.getReferenceTypes(trackerId);
        ref.put("trackerReferenceTypes", trackerReferenceTypes);
        
        Set referenceTypeGroups = new TreeSet(trackerReferenceTypes.keySet());
        ref.put("referenceTypeGroups", referenceTypeGroups);
        
        return ref;
    }

    /**
     * Static, with every collaborator passed in, so it uses no controller state and other callers
     * can build the same tracker and label entries. The tracker's basic layout is dereferenced
     * directly, and its field for labelId is stored as trackerLabel.
     */
    public static Map<String, Object> buildReferenceData(ReferenceTypesCommand myCommand, TrackerDao trackerDao, TrackerLayoutDao trackerLayoutDao, TrackerManager trackerManager) {
        Map<String, Object> ref = new HashMap<String, Object>();
        
        Integer trackerId = myCommand.getTracker_id();
        TrackerDto tracker = trackerDao.findById(trackerId);
        ref.put("tracker", tracker);
        
        TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(trackerId);
        TrackerLayoutLabelDto label = layout.getField(myCommand.getLabelId());
        ref.put("trackerLabel", label);
        
        return ref;
    }

    private boolean isCreateSubmit(HttpServletRequest request) { return request.getParameter("create") != null; }
    private boolean isEditSubmit  (HttpServletRequest request) { return request.getParameter("edit") != null; }
    private boolean isDeleteSubmit(HttpServletRequest request) { return request.getParameter("delete") != null; }
    
    /**
     * The create parameter shows createEditView with no model; every other submit ends in the
     * superclass onSubmit.
     */
    @Override
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors)	throws Exception {
        if (isCreateSubmit(request)) {
            return new ModelAndView(createEditView);
        } else
        if (isEditSubmit(request)) {
            
        } else 
        if (isDeleteSubmit(request)) {
            
        }
        
        return super.onSubmit(request, response, command, errors);
    }

    public void setTrackerDao(TrackerDao trackerDao) {
        this.trackerDao = trackerDao;
    }

    public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
        this.trackerLayoutDao = trackerLayoutDao;
    }

    public void setTrackerManager(TrackerManager trackerManager) {
        this.trackerManager = trackerManager;
    }
    
    // --- local properties
    public void setCreateEditView(String createEditView) {
        this.createEditView = createEditView;
    }
}
