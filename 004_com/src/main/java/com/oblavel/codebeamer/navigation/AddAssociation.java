/*
 * Handles the Struts requests of the page that adds or edits associations from one source entity.
 * Every request first passes through execute, which wires in the DAO, manager and search
 * controller and stores fresh search results in the request before the superclass's execute runs.
 * Creating turns the submitted selections into association objects via parseAssociations and hands
 * each to the manager; updating loads one stored association and rewrites its fields. Both share
 * writeCommonFormDataToAssociation and end with the redirect built by getCloseActionForward, while
 * populate, search, and a create with nothing selected re-render the page through preparePage.
 */
package com.oblavel.codebeamer.navigation;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.SearchController;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.struts.CrudDispatchAction;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.web.servlet.ModelAndView;

/**
 * CrudDispatchAction to add and edit associations
 */
public class AddAssociation extends CrudDispatchAction {
	private static final Logger logger = Logger
			.getLogger(AddAssociation.class);

	/**
	 * Collaborators filled through the setters at the end of the class; the handlers use them
	 * without null checks, so they must be set before any handler runs.
	 */
	private AssociationManager associationManager;
	private AssociationDao associationDao;
	private SearchController searchController;

	/** 
	 * Overridden from CrudDispatchAction
	 * When a cancel button pressed, this method is called
	 */
	@Override
	protected ActionForward cancelled(ActionMapping mapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) {
        // Cancel does no work; it only redirects back the same way a finished save does.
        AddAssociationForm form = (AddAssociationForm) actionForm;
        
        return getCloseActionForward(mapping, form );
    }
	
	/** 
	 * Gets the forward action which is used after finishing editing
	 * @param mapping
	 * @param form
	 * @return - the redirecting forward action named with "close" or "closeInline"
	 */
	private ActionForward getCloseActionForward( ActionMapping mapping, AddAssociationForm form ) {
		// The referrer travels back through the redirect as the targetURL query parameter, encoded
		// with URLCoder.
		String targetURL = form.getReferrer();
		
		ActionForward forw;
		// Inline mode picks the "closeInline" forward instead of "close"; whichever is picked must
		// exist in the mapping, since its path is read right below.
		if ( form.isInline() ) {
			forw = mapping.findForward("closeInline");
		} else {
			forw = mapping.findForward("close");
		}
		String path = forw.getPath() + "?targetURL=" + URLCoder.encode(targetURL);
		// A new ActionForward is built with the extended path, and the third argument true makes
		// it a redirect, so the browser issues a fresh request to the close page instead of the
		// form post being forwarded.
		forw = new ActionForward(forw.getName(), path, true);
		
		return forw;
	}


	/**
	 * Override Named create from CrudDispatchAction
	 */
	@Override
	public ActionForward create(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {
		
		AddAssociationForm form = (AddAssociationForm) actionForm;
		// The principal is cast to UserDto without a check, so the request must be authenticated
		// with a UserDto.
		UserDto user = (UserDto)request.getUserPrincipal();

		// A malformed selected item throws IllegalArgumentException or NumberFormatException here,
		// before anything has been created.
		List<AssociationDto<ReferableDto, ReferableDto>> toAdd = parseAssociations(request, form);

		// With nothing selected, a warning is saved and the page is shown again with the same
		// form.
		if ( toAdd == null || toAdd.isEmpty() ) {
			ActionMessages errors = new ActionMessages();
			errors.add( ActionMessages.GLOBAL_MESSAGE, new ActionMessage("association.warn.select.at.least.one.artifact"));
			saveErrors( request, errors);			
		} else {
			// createAssociations returns the close redirect, which ends the request once all
			// creations have been tried.
			ActionForward fwd = createAssociations(mapping, request, form, user, toAdd);
			if ( fwd != null ) {
				return fwd;
			}
		}
		
		return preparePage(mapping, actionForm, request, response);
	}

	/**
	 * Override Named delete from CrudDispatchAction
	 */
	@Override
	public ActionForward delete(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {
		throw new UnsupportedOperationException("this method is disabled");
	}
	
	/**
	 * Override Named update from CrudDispatchAction
	 */
	@Override
	public ActionForward update(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {
		
		UserDto user = (UserDto)request.getUserPrincipal();

		AddAssociationForm form = (AddAssociationForm) actionForm;
		// assoc_id must hold a numeric id; the stored association has its type, description,
		// format, suspect settings and URL overwritten from the form before it is saved.
		AssociationDto association = associationDao.findById(new Integer(form.getAssoc_id()));
		writeCommonFormDataToAssociation(form, association);
		association.setUrl(form.getUrl());
		
		try {
            // A veto is reported as a global message, but the redirect to the close page happens
            // either way.
            associationManager.update(user, association, new ActionData(request));
        } catch (ChangeVetoedException ex) {
            GlobalMessages.getInstance(request).error(ex.getMessage());
        }
		
		return getCloseActionForward(mapping, form);
	}

	private ActionForward createAssociations(ActionMapping mapping, HttpServletRequest request, AddAssociationForm form, UserDto user, List<AssociationDto<ReferableDto, ReferableDto>> toCreate) {
		// Each association is created on its own: a vetoed one adds a global error message and the
		// loop continues with the rest, so only part of the selection may end up stored.
		for (AssociationDto<ReferableDto, ReferableDto> assoc : toCreate) {
		    try {
		        associationManager.create(user, assoc, new ActionData(request));
		    } catch (ChangeVetoedException ex) {
		        GlobalMessages.getInstance(request).error(ex.getMessage());
		    }
		}
		return getCloseActionForward(mapping, form);
	}

	/**
	 * Name search from CrudDispatchAction
	 */
	@Override
	public ActionForward search(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Searching only re-renders the page; the search results were already put into the request
		// by execute.
		return preparePage(mapping, actionForm, request, response);
	}

	/**
	 * Populates the form for a new or an edited association
	 */
	@Override
	public ActionForward populate(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) {
		
		AddAssociationForm form = (AddAssociationForm) actionForm;
		UserDto user = (UserDto)request.getUserPrincipal();
	    EntityCache cache = EntityCache.getInstance(user);

	    // Throws IllegalArgumentException when fromTypeId or fromId is absent; non-numeric values
	    // fail with NumberFormatException in the lookup below.
	    validateParameters( form );
	    
	    IdentifiableDto fromEntity = cache.get(Integer.valueOf(form.getFromTypeId()), Integer.valueOf(form.getFromId()));
	    // An unknown source is not fatal: the message is logged and shown, and the page is still
	    // prepared, with no entity on the form.
	    if ( fromEntity == null ) {
			String msg = String.format("Can not find entity for association for (type-id='%s',id='%s')", form.getFromTypeId(), form.getFromId() );
			logger.warn( msg );
        	ActionMessages errors = new ActionMessages();
        	errors.add (ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", msg));
        	saveErrors( request, errors );
	    } else {
	    	form.setEntity(fromEntity);
	    	
	    	// In edit mode the stored association's values are copied into the form so the page
	    	// shows what is currently saved.
	    	if ( form.isEditing() ) {
	    		AssociationDto<?,?> association = associationDao.findById(Integer.valueOf(form.getAssoc_id()));
	    		form.setComment( association.getDescription() );
				form.setFormat( association.getDescriptionFormat() );
				// The type id is stored as text, and writeCommonFormDataToAssociation parses it
				// back with new Integer on save.
				form.setAssocType( "" + association.getTypeId() );
				form.setPropagatingSuspects(association.isPropagatingSuspects());
		    	
		    	// A null target reference marks a URL association, so its URL is shown instead of
		    	// a target entity.
		    	if ( association.getTo() != null ) { 	
		    		form.setTargetEntity( cache.resolve(association.getTo()) );
		    	} else {
		    		form.setTargetEntity(null);
		    		form.setUrl( association.getUrl() );
		    	}
	    	} else if (Boolean.parseBoolean(request.getParameter("inline"))) {
	    		// For a new association, inline mode comes from the "inline" request parameter;
	    		// Boolean.parseBoolean yields true only for "true" in any letter case, and a
	    		// missing parameter gives false.
	    		form.setInline(true);
	    	}
	    	// Search criteria are cleared so the page opens with an empty search.
	    	form.setFilter("");	
			form.setOwnerPattern("");
	    }
		
		return preparePage(mapping, actionForm, request, response);
	}

	/**
	 * Only nulls are rejected here; empty or non-numeric ids pass and fail later when they are
	 * parsed.
	 */
	private void validateParameters(AddAssociationForm form) {
		if ( form.getFromTypeId() == null ) {
			throw new IllegalArgumentException("Missing 'fromTypeId' request-parameter!");
		}
		if ( form.getFromId() == null ) {
			throw new IllegalArgumentException("Missing 'fromId' request-parameter!");
		}
	}

	/**
	 * Override Struts method execute from CrudDispatchAction
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// The collaborators are wired from the Spring dispatcher servlet's context before anything
		// else uses them.
		ControllerUtils.autoWire(this, ControllerUtils.getSpringDispatcherServletContext(request));
		
		// Retrieve fresh data via the Search controller
		ModelAndView mv = searchController.handleRequest(request, response);
		// The search controller runs on every request, whatever the dispatched method, and its
		// model and view are copied into the request.
		ControllerUtils.putModelAndViewToRequest(request, mv);
		
		return super.execute(mapping, form, request, response);
	}

	/**
	 * Prepare page for user
	 * Adds here association types
	 */
	private ActionForward preparePage(ActionMapping mapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) {
		
		AddAssociationForm form = (AddAssociationForm) actionForm;
		
		// active association types in the combobox
		List<AssociationTypeDto> assocTypes = associationDao.findTypes();
		// Association types are loaded for each rendering, since every path that shows the page
		// goes through here.
		request.setAttribute("associationTypes", assocTypes);
		
		// The selection inputs are emptied, so a redisplayed page starts with nothing selected.
		form.setDefault( request );
		
		return mapping.findForward("success");
	}

	/**
	 * Creates associations from the selected items of the form
	 * @param request the request holding the user
	 * @param form
	 * @return list of associations.
	 */
	private List<AssociationDto<ReferableDto, ReferableDto>> parseAssociations(HttpServletRequest request, AddAssociationForm form) {
		UserDto user = (UserDto) request.getUserPrincipal();
		EntityCache cache = EntityCache.getInstance(user);

        ReferenceDto<ReferableDto> from = new ReferenceDto<ReferableDto>(Integer
                .valueOf(form.getFromTypeId()), new Integer(form.getFromId()));

		// A TreeSet drops duplicates across all four sources and orders the items as strings, so a
		// target picked in both history and search yields one association, and creation runs in
		// that sorted order.
		Set<String> selected = new TreeSet<String>();
		for (int i = 0; i < form.getHistoryItem().length; i++) {
			selected.add(form.getHistoryItem()[i]);
		}

		for (int i = 0; i < form.getSearchItem().length; i++) {
			selected.add(form.getSearchItem()[i]);
		}

		// skip empty URL items below:
		for (int i = 0; i < form.getUrlItems().length; i++) {
			// URL entries get a "url:" prefix to set them apart from entity items below; blank and
			// null rows, such as the five empty slots from setDefault, are skipped.
			if (StringUtils.isNotBlank(form.getUrlItems()[i])) {
				selected.add("url:" + form.getUrlItems()[i]);
			}
		}

		if (form.getTreeItems() != null) {
			// Tree items arrive as one comma-separated string; empty pieces, as in "3-10,,", are
			// dropped.
			String[] items = form.getTreeItems().split(",");
			for (String treeItem : items) {
				if (!StringUtils.isEmpty(treeItem)) {
					selected.add(treeItem);
				}
			}
		}

		List<AssociationDto<ReferableDto, ReferableDto>> list = new ArrayList<AssociationDto<ReferableDto, ReferableDto>>(selected.size());

		for (String item : selected) {
			String url = null;

			VersionReferenceDto<ReferableDto> to = null;

			// A URL item produces an association that has a URL and no target reference.
			if (item.startsWith("url:")) {
				url = item.substring("url:".length());
			} else {
				// format: typeId-entityId[/version]
				String[] parts = item.trim().split("-");
				// Any item that does not split into exactly two parts on "-" aborts the whole
				// request, for example "3-10-2" or a negative id; nothing has been created at this
				// point.
				if (parts.length != 2) {
					if (logger.isDebugEnabled()) {
						logger.debug("Wrong Association definition");
					}
					throw new IllegalArgumentException(
							"Wrong Association definition.");
				}

				Integer typeId = Integer.valueOf(parts[0]);

				Integer entityId = null;
				Integer version = null;

				// Example: "3-1050/2" gives typeId 3, entityId 1050 and version 2; "3-1050/" and
				// "3-1050/x" both give version null, the latter through the caught
				// NumberFormatException; "3-1050" takes the else branch.
				int versionIdx = parts[1].indexOf("/");

				if (versionIdx >= 0) {
					entityId = NumberUtils.createInteger(StringUtils
							.trimToNull(parts[1].substring(0, versionIdx)));
					parts[1] = StringUtils.trimToNull(parts[1]
							.substring(versionIdx + 1));

					if (parts[1] != null) {
						try {
							version = NumberUtils.createInteger(parts[1]);
						} catch (NumberFormatException ex) {
							// no version, ignore
						}
					}
				} else {
					entityId = Integer.valueOf(parts[1]);
				}

				// When target versions are requested and none was given, the version is taken from
				// the cached target if it is a VersionedReferableDto; otherwise the target stays
				// unversioned.
				if (form.isAssocTargetVersion() && version == null) {
					IdentifiableDto target = cache.get(typeId, entityId);
					if (target instanceof VersionedReferableDto) {
						version = ((VersionedReferableDto) target)
								.getVersion();
					}
				}

				// The target reference is a NavigationHistoryDto carrying the user, type id,
				// entity id and version.
				to = new NavigationHistoryDto(user, null, null, typeId,
						entityId, version);
			}

            // Every association of one submit starts from the same source reference built from the
            // form's from ids.
            AssociationDto<ReferableDto, ReferableDto> association = new AssociationDto<ReferableDto, ReferableDto>(from, to);

			association.setSubmitter(user);
			association.setUrl(url);

			// Type, comment, format and suspect settings are the same for all associations of one
			// submit.
			writeCommonFormDataToAssociation(form, association);

			list.add(association);
		}
		return list;
	}

	private void writeCommonFormDataToAssociation(AddAssociationForm form, AssociationDto association) {
		// assocType must be a numeric string; null or other text throws NumberFormatException.
		association.setTypeId(new Integer(form.getAssocType()));
		association.setDescription(form.getComment());
		association.setDescriptionFormat(form.getFormat());
		association.setPropagatingSuspects(form.isPropagatingSuspects());
		// With propagation off the suspected flag is cleared; with it on, the flag is left as it
		// was.
		if(!form.isPropagatingSuspects()) {
			association.setSuspected(false);
		}
	}

	/**
	 * Sets the AssociationDao
	 * @param associationDao
	 */
	public void setAssociationDao(AssociationDao associationDao) {
		// Used by update, populate and preparePage to load associations and association types.
		this.associationDao = associationDao;
	}

	/**
	 * Sets a new AssociationManager
	 * @param associationManager
	 */
	public void setAssociationManager(AssociationManager associationManager) {
		this.associationManager = associationManager;
	}

	/**
	 * Sets a new SearchController
	 * @param searchController
	 */
	public void setSearchController(SearchController searchController) {
		this.searchController = searchController;
	}
}
