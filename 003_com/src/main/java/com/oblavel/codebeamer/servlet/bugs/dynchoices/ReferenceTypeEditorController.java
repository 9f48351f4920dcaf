/*
 * Drives the editor for one association type and the object filters attached to it, as a Spring
 * form kept in the session. The command is stored under a session key that includes the
 * assocTypeId parameter, and referenceData loads or creates the AssociationTypeDto and its filter
 * components the first time the form is shown. Each submit is routed by which request parameter or
 * attribute is present: open the filter editor, add or delete a filter and show the form again, or
 * save through AssociationDao. After save or cancel the user returns to the referring page, but
 * only when that page is on this server.
 */
package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ObjectFilterDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.filters.ObjectFilterComponent;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.filters.ObjectFilterComponentRegistry;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

public class ReferenceTypeEditorController extends CancellableFormController {
    
    private static final Logger logger = Logger.getLogger(ReferenceTypeEditorController.class);
    private AssociationDao associationDao;
    /**
     * View name for the filter editor opened by the createNewFilter submit; it is injected through
     * its setter and is null until then.
     */
    private String createEditObjectFilterView = null;

    /**
     * View used after adding or deleting a filter, to show this editor again with the same session
     * command.
     */
    private String redirectToSameFormView = null;
    public static final String PARAM_ASSOC_TYPE_ID = "assocTypeId";
    /**
     * Request attribute, not a parameter, holding the ObjectFilterComponent to add; request
     * attributes can only be set by server-side code before this controller runs.
     */
    public static final String ATTR_ADD_NEW_FILTER = "addNewFilter";

    /**
     * Request parameter whose presence means: delete the filters listed in selectedFilterIndex.
     */
    public static final String PARAM_DELETE_FILTER = "deleteFilter";
    public static final String ERROR_EMPTY_FILTERS = "errorcode.TODO.empty.filters";
    public static final String ERROR_REQUIRED_FIELD = "errors.required";
    
    /**
     * Binding on the new form lets the assocTypeId of the first GET fill the command before
     * referenceData uses it. The session form keeps the command, with its unsaved filter list,
     * across the requests of one editing session.
     */
    public ReferenceTypeEditorController() {
        super();
        setCommandClass(ReferenceTypeEditorCommand.class);
        setBindOnNewForm(true);
        setSessionForm(true);
    }

    /**
     * Returns an empty model; its real work is side effects on the command. The referrer comes
     * from the Referer header only while the command has none, so later round trips keep the page
     * the editor was opened from. A referrer that isLocalUrl rejects is cleared, so onSubmit and
     * onCancel fall back to their default views instead of redirecting off this server.
     */
    protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
        ReferenceTypeEditorCommand myCommand = (ReferenceTypeEditorCommand) command;
        if (StringUtils.isBlank(myCommand.getReferrerURL())) {
        	String referrer = request.getHeader("Referer");
            logger.debug("Referrer <"+referrer+">");
	        myCommand.setReferrerURL(referrer);
        }
        if (!isLocalUrl(request, myCommand.getReferrerURL())) {
            myCommand.setReferrerURL(null);
        }
        
        Map ref = new HashMap();
        
        // Runs before binding so that, on the first display, the components created from the DTO's
        // filters are the ones bound to this request.
        loadAssociationTypeIfNecessary(request, myCommand);
        ObjectFilterComponentRegistry.getInstance().bindToRequest(myCommand.getFilterComponents(), request);
        return ref;
    }

	/**
	 * Acts only while the command has no association type, so an edited session command is never
	 * reloaded from the database. With an id, the type is read through associationDao. Without
	 * one, an empty DTO is created, which the save path needs because it dereferences
	 * getAssociationType() without a check. Filter components are then built from the DTO's stored
	 * filters.
	 */
	private void loadAssociationTypeIfNecessary(HttpServletRequest request, ReferenceTypeEditorCommand myCommand) {
		Integer assocTypeId = myCommand.getAssocTypeId();
        if (myCommand.getAssociationType() == null) {
            logger.info("Loading/creating associationType of id="+assocTypeId);
            AssociationTypeDto associationType;
			if (assocTypeId != null) {
            	associationType = associationDao.getTypeById( assocTypeId );
            } else {
            	// has to generate a new Dto once, the submitButton handling assumes that one is returned
            	associationType = new AssociationTypeDto();
            }
            myCommand.setAssociationType(associationType);
            List filterComponents = ObjectFilterComponentRegistry.getInstance().createComponentsForObjectFilterDtos(request, associationType.getFilters());
            myCommand.setFilterComponents(filterComponents);
        }
		
	}
    
	private boolean isLocalUrl(HttpServletRequest request, String url) {
		if (StringUtils.isEmpty(url)) {
			return true;
		}
		try {
			URI uri = new URI(url);
			if (uri.getScheme() == null && uri.getRawAuthority() == null) {
				return true;
			}
			String scheme = uri.getScheme();
			return scheme != null
					&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null
					&& uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException ex) {
			return false;
		}
	}

	private boolean isCreateNewFilterSubmit(HttpServletRequest request) {
		return request.getParameter("createNewFilter") != null;
	}
	private boolean isSaveSubmit(HttpServletRequest request) {
		return request.getParameter("submitButton") != null;
	}
	private boolean isAddNewFilterSubmit(HttpServletRequest request) {
		return request.getAttribute(ATTR_ADD_NEW_FILTER ) != null;
	}
    /**
     * Appends the component from the request attribute unless the list already holds one that the
     * component's equals calls the same. A missing attribute does nothing.
     */
    private void handleAddNewFilter(HttpServletRequest request, ReferenceTypeEditorCommand myCommand) {
        ObjectFilterComponent component = (ObjectFilterComponent)request.getAttribute(ATTR_ADD_NEW_FILTER);
        if( component != null) {
            logger.info("Adding new filter to Association-Type:"+myCommand.getAssocTypeId()+", filter:"+component);
            if (! myCommand.getFilterComponents().contains(component) ) {
                myCommand.getFilterComponents().add(component);
            } else {
                logger.info("Filter NOT added because AssocaiationType already contains that:"+component+", Association-Type:"+myCommand.getAssocTypeId());
            }
        }
	}
    
    @Override
    /**
     * the getFormSessionAttributeName was overridden so that the locally scoped session form is created per session and per
     * the assocTypeId. This way two or more filter-editors opened in different windows do not interfere with each other.
     */
    protected String getFormSessionAttributeName(HttpServletRequest request) {
        String param = request.getParameter(PARAM_ASSOC_TYPE_ID);
        // A missing parameter gives a key ending in '.', which every new-type editor of the
        // session shares. For example, assocTypeId=7 gives the base name followed by ".7".
        param = param == null ? "" : param;
        return super.getFormSessionAttributeName(request) + '.' + param;
    }

    @Override
    protected Object formBackingObject(HttpServletRequest request)
            throws Exception {
        // Returns the command already held in the session under this form's key, so each round
        // trip of an edit keeps working on the same object. Only when none exists does the
        // superclass build a new ReferenceTypeEditorCommand.
        String attrName = getFormSessionAttributeName(request);
        Object obj = request.getSession().getAttribute(attrName);
        if( obj != null) {
            logger.info("Found command object in session: " + attrName+" as "+obj);
            return obj;
        }
        return super.formBackingObject(request);
    }
    
    /**
     * Spring's form controllers show a form-change request again without validation or onSubmit.
     * Here any request carrying none of the five recognised actions is treated that way.
     */
    protected boolean isFormChangeRequest(HttpServletRequest request, Object command) {
        boolean changeRequest = (!isCancelRequest(request) 
                && !isSaveSubmit(request)
                && !isCreateNewFilterSubmit(request)
				&& !isAddNewFilterSubmit(request)
				&& !isDeleteFiltersSubmit(request)        
                );
        return changeRequest;
    }

	private boolean isDeleteFiltersSubmit(HttpServletRequest request) {
		return request.getParameter( PARAM_DELETE_FILTER )!=null;
	}

	/**
	 * The isDeleteFiltersSubmit check repeats onSubmit's routing, so the method does nothing when
	 * called for another action. Indices outside the current list are ignored.
	 */
	private void handleDeleteFilter(HttpServletRequest request, ReferenceTypeEditorCommand myCommand) {
		if( isDeleteFiltersSubmit(request) ) {
			Integer indexesToDelete[] = myCommand.getSelectedFilterIndex();
			if (indexesToDelete != null && indexesToDelete.length > 0) {
				logger.info("Deleting filters of index:"+indexesToDelete);
				// should DELETE from highest to lowest index, otherwise the not yet deleted
				// indexed would pick up wrong index elements from the array
				Arrays.sort(indexesToDelete);
				// For example, deleting [3, 1] from five filters removes index 3 first and then
				// index 1. Removing index 1 first would shift the original fourth filter to index
				// 2.
				for ( int i = indexesToDelete.length-1; i >= 0; i--) {
					if( indexesToDelete[i] != null) {
						int idxToDelete = indexesToDelete[i].intValue();
						if (idxToDelete >=0 && idxToDelete < myCommand.getFilterComponents().size()) {
							myCommand.getFilterComponents().remove(idxToDelete);
						}
					}
				}
				// reset selected values
				myCommand.setSelectedFilterIndex(new Integer[0]);
			}
		}
	}    

	@Override
	protected void onBindAndValidate( HttpServletRequest request, Object command, BindException errors ) throws Exception {
		ReferenceTypeEditorCommand myCommand = (ReferenceTypeEditorCommand) command;
		// The referrer is checked again here because referrerURL is a bound property, so a request
		// parameter can replace the value referenceData accepted.
		if (!isLocalUrl(request, myCommand.getReferrerURL())) {
			myCommand.setReferrerURL(null);
		}
		// Validation runs only for save, so add, delete and create-filter submits pass even with
		// an incomplete name, description or filter list. A blank name or description (whitespace
		// only counts as blank) and an empty filter list each register a field error, which shows
		// the form again instead of calling onSubmit.
		if (isSaveSubmit(request)) {
			logger.debug("Validating data.");
			if (StringUtils.trimToNull(myCommand.getAssociationType().getName()) ==null) {
				errors.rejectValue("associationType.name", ERROR_REQUIRED_FIELD, new Object[]{"Name"}, "Name is required");
			}
			if (StringUtils.trimToNull(myCommand.getAssociationType().getDescription()) ==null) {
				errors.rejectValue("associationType.description", ERROR_REQUIRED_FIELD, new Object[]{"Description"}, "Description is required");
			}
			if (myCommand.getFilterComponents().isEmpty()) {
				errors.rejectValue("filterComponents", ERROR_EMPTY_FILTERS, "Please add at least one filter.");
			}
		}
		super.onBindAndValidate(request, command, errors);
	}
	
    @Override
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors)	throws Exception {
        ReferenceTypeEditorCommand myCommand = (ReferenceTypeEditorCommand) command;
        if (isCreateNewFilterSubmit(request)) {
            logger.info("Adding a new Filter to "+myCommand.getAssocTypeId());
            // Spring removes a session form's command from the session when the form is submitted,
            // so the command is stored again before leaving for the filter editor. The assocTypeId
            // in the model lets the follow-up request build the same session key.
            putBackCommandToSession(request, command);
            Map model = new HashMap();
            model.put(PARAM_ASSOC_TYPE_ID, myCommand.getAssocTypeId() );
            return new ModelAndView(createEditObjectFilterView, model );
        } else if (isAddNewFilterSubmit(request)) {
            handleAddNewFilter(request, myCommand);
            return redirectToSameForm(request, myCommand);
        } else if (isDeleteFiltersSubmit(request)) {
			handleDeleteFilter(request, myCommand);
            return redirectToSameForm(request, myCommand);
		} else if (isSaveSubmit(request)) {
			// fill up the Dto with the filter Details
			storeObjectFilters(myCommand.getFilterComponents(), myCommand.getAssociationType() );
			
			// A null id marks a new type created by loadAssociationTypeIfNecessary, so it is
			// created; otherwise the loaded type is updated.
			if (myCommand.getAssociationType().getId() == null) {
		        logger.info("Creating association-type:"+myCommand.getAssociationType());
		        associationDao.createType( myCommand.getAssociationType());
			} else {
		        logger.info("Updating association-type:"+myCommand.getAssociationType());
				associationDao.updateType( myCommand.getAssociationType());
			}
	        // Without a referrer, a successful save falls through to the superclass onSubmit and
	        // its success view.
	        if( !StringUtils.isEmpty(myCommand.getReferrerURL()) ) {
	            return new ModelAndView("redirect:"+myCommand.getReferrerURL());
	        }
		} 
        return super.onSubmit(request, response, command, errors);
	}
	
	/**
	 * Replaces the DTO's filter list with a new list built from the components in their current
	 * order, so deleted components disappear from the saved type. A missing scope defaults to
	 * GroupDto.ACCOUNT_GROUP. A null component list leaves the type with no filters.
	 */
	private void storeObjectFilters(List filterComponents , AssociationTypeDto associationType ) {
		associationType.setFilters( new ArrayList() );
		if (associationType.getScope() == null) {
			logger.info("Setting missing scope on associationType to GroupDto.ACCOUNT_GROUP");
			associationType.setScope(GroupDto.ACCOUNT_GROUP);
		}
		if (filterComponents == null) {
			return;
		}
		Iterator iObjectFilterComponents = filterComponents.iterator();
		while (iObjectFilterComponents.hasNext()) {
			ObjectFilterComponent filterCompo = (ObjectFilterComponent) iObjectFilterComponents.next();
			// filter components connected to the http-request will eventually sync the GUI-state
			// to the object filter Dto
			filterCompo.store();
			ObjectFilterDto filterDto = filterCompo.getObjectFilterDto();
			associationType.getFilters().add( filterDto ); 
            if (logger.isDebugEnabled()) {
                logger.debug("Stored " + filterCompo + " to " + associationType + " as " +  filterDto );
            }
		}
	}

	@Override
	protected ModelAndView onCancel(Object command) throws Exception {
		ReferenceTypeEditorCommand myCommand = (ReferenceTypeEditorCommand) command;
		if( !StringUtils.isEmpty(myCommand.getReferrerURL()) ) {
			return new ModelAndView("redirect:"+myCommand.getReferrerURL());
		} else {
			return super.onCancel(command);
		}
	}
    /**
     * Puts the command back in the session and shows the view configured as
     * redirectToSameFormView. It passes assocTypeId so the next request computes the same session
     * key.
     */
    private ModelAndView redirectToSameForm(HttpServletRequest request, ReferenceTypeEditorCommand myCommand) {
		putBackCommandToSession(request, myCommand);
		Map model = new HashMap();
        model.put(PARAM_ASSOC_TYPE_ID, myCommand.getAssocTypeId() );
        logger.info("Redirecting to same form view:"+getRedirectToSameFormView());
		return new ModelAndView(getRedirectToSameFormView(), model);
	}
	/**
	 * The key comes from the current request's assocTypeId parameter.
	 */
	private void putBackCommandToSession(HttpServletRequest request, Object command) {
		// keeps the command for the next request of the same form
		request.getSession().setAttribute(getFormSessionAttributeName(request), command );
	}

	public String getCreateEditObjectFilterView() {
		return createEditObjectFilterView;
	}
    public void setCreateEditObjectFilterView(String createEditView) {
        this.createEditObjectFilterView = createEditView;
    }
    public String getRedirectToSameFormView() {
		return redirectToSameFormView;
	}
    public void setRedirectToSameFormView(String redirectToSameFormView) {
		this.redirectToSameFormView = redirectToSameFormView;
	}

	public void setAssociationDao(AssociationDao associationDao) {
		this.associationDao = associationDao;
	}
}
