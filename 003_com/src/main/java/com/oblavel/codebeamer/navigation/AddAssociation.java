/*
 * Struts dispatch action that creates and edits associations from one entity to other entities or
 * to URLs. Each request first runs the Spring search controller in execute and stores its model in
 * the request; the superclass then dispatches to populate, search, create, update or cancelled.
 * populate fills the form from the source entity and, when editing, from the stored association.
 * create turns the checked history and search items plus typed URLs into AssociationDtos for
 * AssociationManager, while update rewrites one stored association. Cancel, update and create with
 * a selection redirect to the 'close' forward carrying the referrer; other paths re-render
 * 'success' through preparePage.
 */
package com.oblavel.codebeamer.navigation;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.SearchController;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.struts.CrudDispatchAction;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.ModelAndView;

public class AddAssociation extends CrudDispatchAction {

	private static final Logger logger = Logger.getLogger(AddAssociation.class);

	/**
	 * This method is called by super.execute() when cancel button was pushed.
	 */
	@Override
	protected ActionForward cancelled(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
		AddAssociationForm form = (AddAssociationForm) actionForm;
		return getCloseActionForward(mapping, form);
	}

	/**
	 * Builds the exit redirect by appending the URL-encoded referrer as the targetURL parameter to
	 * the configured 'close' path.
	 */
	private ActionForward getCloseActionForward(ActionMapping mapping, AddAssociationForm form) {
		String targetURL = form.getReferrer();
		ActionForward forw = mapping.findForward("close");
		String path = forw.getPath();

		// Redirect to the 'close' page, passing the referrer as target URL.
		path += "?targetURL=" + URLCoder.encode(targetURL);
		// A new forward is built with the extended path and the redirect flag set, so the browser
		// is sent to the close page with the target URL in its query string.
		forw = new ActionForward(forw.getName(), path, true);
		return forw;
	}

	/**
	 * This method is called by super.execute() when create method is specified.
	 */
	@Override
	public ActionForward create(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
		AddAssociationForm form = (AddAssociationForm) actionForm;
		UserDto user = (UserDto) request.getUserPrincipal();
		// Can throw IllegalArgumentException if a selected history or search item is not of the
		// form typeId-id.
		List toAdd = parseAssociations(request, form);
		if (toAdd != null && !toAdd.isEmpty()) {
			// createAssociations returns the close forward, so a non-empty selection always ends
			// in the redirect, even when some creations were vetoed.
			ActionForward fwd = createAssociations(mapping, request, form, user, toAdd);
			if (fwd != null) {
				return fwd;
			}
		} else {
			// An empty selection does not create anything; it adds a warning and re-renders the
			// same page.
			ActionMessages errors = new ActionMessages();
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("association.warn.select.at.least.one.artifact"));
			saveErrors(request, errors);
		}

		return preparePage(mapping, actionForm, request, response);
	}

	@Override
	public ActionForward delete(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
		throw new UnsupportedOperationException("this method is disabled");
	}

	@Override
	public ActionForward update(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
		UserDto user = (UserDto) request.getUserPrincipal();
		AddAssociationForm form = (AddAssociationForm) actionForm;

		// assoc_id must hold a number, or new Integer throws NumberFormatException before anything
		// is written.
		AssociationDto association = AssociationDaoImpl.getInstance().findById(new Integer(form.getAssoc_id()));
		writeCommonFormDataToAssociation(form, association);
		// Only the edit path takes the URL from the single url field; create takes URLs from the
		// urlItems array instead.
		association.setUrl(form.getUrl());
		try {
			// A veto is shown as a global message, but the form is still closed, so the user sees
			// the error on the referring page.
			AssociationManager.getInstance().update(user, association, new ActionData(request));
		} catch (ChangeVetoedException ex) {
			// Display error message on the UI.
			GlobalMessages.getInstance(request).addMessage(2, ex.getMessage());
		}

		// 'close' the form.
		return getCloseActionForward(mapping, form);
	}

	/**
	 * Creates each association in turn, always returning the close forward whatever the outcome.
	 */
	private ActionForward createAssociations(ActionMapping mapping, HttpServletRequest request, AddAssociationForm form, UserDto user, List toCreate) {
		AssociationManager associationManager = AssociationManager.getInstance();
		Iterator iter = toCreate.iterator();
		while (iter.hasNext()) {
			AssociationDto assoc = (AssociationDto) iter.next();
			try {
				// Each create is separate: a vetoed one adds its message and the loop goes on, so
				// the other associations are still created.
				associationManager.create(user, assoc, new ActionData(request));
			} catch (ChangeVetoedException ex) {
				// Display error message on the UI.
				GlobalMessages.getInstance(request).addMessage(2, ex.getMessage());
			}
		}

		// 'close' the form.
		return getCloseActionForward(mapping, form);
	}

	@Override
	public ActionForward search(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The search itself already ran in execute; this only rebuilds the page data.
		return preparePage(mapping, actionForm, request, response);
	}

	/**
	 * This method is called by super.execute() when populate method is specified.
	 */
	@Override
	public ActionForward populate(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
		AddAssociationForm form = (AddAssociationForm) actionForm;

		UserDto user = (UserDto) request.getUserPrincipal();

		// fromId and fromTypeId must be numeric; reset copies them from the from_id and
		// from_type_id request parameters when those are present.
		Integer from_id = new Integer(form.getFromId());
		Integer from_type_id = new Integer(form.getFromTypeId());
		IdentifiableDto fromEntity = loadEntity(user, from_id, from_type_id);
		form.setEntity(fromEntity);

		// Edit mode is detected by a non-empty assoc_id; the form is then filled from the stored
		// association.
		if (form.isEditing()) {
			AssociationDto association = AssociationDaoImpl.getInstance().findById(new Integer(form.getAssoc_id()));
			form.setComment(association.getDescription());
			form.setFormat(association.getDescriptionFormat());
			form.setAssocType("" + association.getTypeId());

			// An association points either at an entity (toId set) or at a URL; the form shows the
			// one that applies.
			if (association.getToId() != null) {
				IdentifiableDto targetEntity = loadEntity(user, association.getToId(), association.getToTypeId());
				form.setTargetEntity(targetEntity);
			} else {
				form.setTargetEntity(null);
				form.setUrl(association.getUrl());
			}
		}

		// Clears the search filter and owner pattern each time the form is opened.
		form.setFilter("");
		form.setOwnerPattern("");

		return preparePage(mapping, actionForm, request, response);
	}

	/**
	 * Loads the entity through the DAO picked by type id: 5 uses ArtifactDaoImpl, 9 uses
	 * TrackerItemDaoImpl, and any other type id gives null.
	 */
	private IdentifiableDto loadEntity(UserDto user, Integer entity_id, Integer type_id) {
		IdentifiableDto entity = null;
		switch (type_id.intValue()) {
		case 5:
			ArtifactDto doc = ArtifactDaoImpl.getInstance().findById(user, entity_id);
			entity = doc;
			break;
		case 9:
			TrackerItemDto trackerItem = TrackerItemDaoImpl.getInstance().findById(user, entity_id);
			entity = trackerItem;
			break;
		default:
			break;
		}
		return entity;
	}

	/**
	 * This method is called by struts infrastructure.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Runs the search controller before dispatching, so every dispatched method and the
		// rendered page find the search model in the request.
		ApplicationContext ctx = ControllerUtils.getSpringDispatcherServletContext(request);
		SearchController searchController = (SearchController) ctx.getBean("searchController");
		ModelAndView mv = searchController.handleRequest(request, response);
		ControllerUtils.putModelAndViewToRequest(request, mv);
		return super.execute(mapping, form, request, response);
	}

	private ActionForward preparePage(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
		AddAssociationForm form = (AddAssociationForm) actionForm;

		// The association type list is put in the request on every render for the type selector.
		List assocTypes = AssociationDaoImpl.getInstance().findTypes();
		request.setAttribute("associationTypes", assocTypes);

		// Clears the selected history, search, URL and delete arrays so earlier selections are not
		// carried into the re-rendered page.
		form.setDefault(request);
		return mapping.findForward("success");
	}

	/**
	 * Create a list of association dtos from the selected history, search and URL items.
	 * @param form AddAssociationForm
	 * @return List with AssociationDtos
	 */
	private List<AssociationDto> parseAssociations(HttpServletRequest request, AddAssociationForm form) {
		UserDto user = (UserDto) request.getUserPrincipal();
		
		// The source reference is shared by every association built below.
		ReferenceDto from = new ReferenceDto(Integer.valueOf(form.getFromTypeId()), new Integer(form.getFromId()));
		// A TreeSet drops duplicates, so an item picked in both history and search, or a URL typed
		// twice, gives only one association, and items come out in sorted order.
		Set<String> selected = new TreeSet<String>();
		for(int i = 0; i < form.getHistoryItem().length; i++) {
			selected.add(form.getHistoryItem()[i]);
		}
		
		for(int i = 0; i < form.getSearchItem().length; i++) {
			selected.add(form.getSearchItem()[i]);
		}
		
		for(int i = 0; i < form.getUrlItems().length; i++) {
			// Blank URL slots are skipped; reset gives five empty slots, so unused inputs stay
			// null.
			if (StringUtils.isNotBlank(form.getUrlItems()[i])) {
				// The url: prefix keeps URLs apart from entity references in the shared set.
				selected.add("url:" + form.getUrlItems()[i]);
			}
		}

		List<AssociationDto> list = new ArrayList<AssociationDto>(selected.size());
		for (Iterator<String> iter=selected.iterator(); iter.hasNext();) {
			String item = iter.next();
			
			String url = null;
			ReferenceDto to = null;
			
			if (item.startsWith("url:")) {
				url = item.substring("url:".length());
			} else {
				// Items are in the form "<typeId>-<id>".
				String[] parts = item.trim().split("-");
				// Splitting on '-' must yield exactly two parts; for example "3-17" gives type 3
				// and id 17, while "3-17-2" or "317" throws.
				if (parts.length != 2) {
					if (logger.isDebugEnabled()) logger.debug("Wrong Association definition");
					throw new IllegalArgumentException("Wrong Association definition.");
				}
				// Only the type id and id of this history entry are filled in; the date and
				// project stay null.
				to = new NavigationHistoryDto(user, null, null, Integer.valueOf(parts[0]), Integer.valueOf(parts[1]));
			}
			
			AssociationDto association = new AssociationDto();
			association.setSubmitter(user);
			association.setFrom(from);
			// For URL items to stays null, and for entity items url stays null.
			association.setTo(to);
			association.setUrl(url);
			
			// Type, comment and format come from the form, so every association in one submission
			// shares them.
			writeCommonFormDataToAssociation(form, association);
			list.add(association);
		}

		return list;
	}

	private void writeCommonFormDataToAssociation(AddAssociationForm form, AssociationDto association) {
		// assocType must be numeric; a null or non-numeric value throws NumberFormatException.
		association.setTypeId(new Integer(form.getAssocType()));
		association.setDescription(form.getComment());
		association.setDescriptionFormat(form.getFormat());
	}
}
