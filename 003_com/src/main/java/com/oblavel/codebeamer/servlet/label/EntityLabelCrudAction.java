/*
 * Manages one user's labels on one entity, which is identified by an entity type id and an entity
 * id. populate resolves the entity and loads the user's current labels on it, plus recent, popular
 * and public label suggestions, into request attributes. It also fills the form's label text when
 * that is blank. update parses the same text back into labels, validates them against the current
 * labels and then either returns to the input with errors or replaces the labels and redirects.
 * displayLabeledContent lists the entities carrying one label. The two private helpers convert
 * between label lists and the text, so the text populate writes is the text update reads.
 */
package com.oblavel.codebeamer.servlet.label;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.struts.CrudDispatchAction;
import com.oblavel.codebeamer.struts.DynaTrimValidatorForm;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class EntityLabelCrudAction extends CrudDispatchAction {
	
	private static final String LABEL = "label";
	private static final String MOST_POPULAR_LABELS = "mostPopularLabels";
	private static final String MOST_RECENT_LABELS = "mostRecentLabels";
	private static final String PUBLIC_LABELS = "publicLabels";
	private static final String ENTITY = "entity";
	private static final String ENTITY_LABELS = "entityLabels";
	private static final String LABELED_ENTITIES = "labeledEntities";
	private static final String FORWARD_URL = "forwardUrl";
	
	/**
	 * Joining uses "; " and parsing splits on ";" then trims, so a listing written by
	 * labelsToStringListing parses back to the same display names.
	 */
	private static final String LABEL_SEPARATOR = ";";

	private static final Logger logger = Logger.getLogger(EntityLabelCrudAction.class);

	@Override
	public ActionForward create(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// GET CURRENT USER:
		UserDto user = (UserDto)request.getUserPrincipal();

		Integer entityTypeId = (Integer)((DynaTrimValidatorForm)form).get("entityTypeId");
		Integer entityId = (Integer)((DynaTrimValidatorForm)form).get("entityId");
		String entityLabelsString = (String)((DynaTrimValidatorForm)form).get(ENTITY_LABELS);
		// A missing id, or the -1 sentinel, ends the request with a null forward, so nothing is
		// validated or saved.
		if (entityTypeId==null || entityTypeId==-1 || entityId==null || entityId==-1) return null;

		// The parsed labels carry only display names, with no ids, so the manager has to match
		// them to stored labels by name.
		List labels = stringListingToLabels(entityLabelsString);
		List currentLabels = EntityLabelManager.getInstance().findLabelsByEntityAndUser(user, entityTypeId, entityId);
		// Validation sees both the requested labels and the ones the user already has on the
		// entity, so it can judge the change and not just the final list.
		ActionMessages errors = EntityLabelManager.getInstance().validateLabelAssignments(user, entityTypeId, entityId, labels, currentLabels);
		
		if (!errors.isEmpty()) {
			saveErrors(request, errors);
			return mapping.getInputForward();
		}
		else {
			logger.info("Setting " + labels.size() + " label(s) to entity type " + entityTypeId + " #" + entityId + "...");
			try {
				// The whole parsed list is passed, so labels left out of the text are dropped from
				// the entity. An AccessRightsException is only logged, and the request still
				// redirects as if it succeeded.
				EntityLabelManager.getInstance().setEntityLabels(user, entityTypeId, entityId, labels);
			} catch (AccessRightsException ex) {
				logger.error(ex);
			}
		}
		
		String forwardUrl = (String)((DynaTrimValidatorForm)form).get(FORWARD_URL);
		ActionForward forward = mapping.findForward("close");
		// The target URL is encoded as a query parameter of the "close" forward's path, and the
		// new forward is a redirect, so the browser loads that page with a fresh request.
		String path = forward.getPath() + "?targetURL=" + URLCoder.encode(forwardUrl);
		forward = new ActionForward(path, true);
		return forward;
	}

	@Override
	public ActionForward populate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// GET CURRENT USER:
		UserDto user = (UserDto)request.getUserPrincipal();

		Integer entityTypeId = new Integer(request.getParameter("entityTypeId"));
		Integer entityId = new Integer(request.getParameter("entityId"));
		// Unlike update, these ids come straight from request parameters, and -1 again ends the
		// request with a null forward.
		if (entityTypeId==-1 || entityId==-1) return null;
		
		ReferableDto entity = EntityReferenceResolver.getInstance().resolve(user, entityTypeId, entityId);
		
		List entityLabels = EntityLabelManager.getInstance().findEntityLabelsByEntityAndUser(user, entityTypeId, entityId);
		List mostRecentLabels = EntityLabelManager.getInstance().findMostRecentLabelsByUserExcluding(entityTypeId, entityId, user);
		List mostPopularLabels = EntityLabelManager.getInstance().findMostPopularLabelsByUserExcluding(entityTypeId, entityId, user);
		List publicLabels = EntityLabelManager.getInstance().findAllPublicLabels();
		
		logger.info("Populating " + entityLabels.size() + " label(s) for entity type " + entityTypeId + " #" + entityId + "...");
		
		// The form text is overwritten only when blank, so text the user already typed, for
		// example after update returned to the input with errors, is kept.
		String str = ((DynaTrimValidatorForm)form).get(ENTITY_LABELS).toString();
		if (StringUtils.isBlank(str)) ((DynaTrimValidatorForm)form).set(ENTITY_LABELS, labelsToStringListing(entityLabels));
		
		request.setAttribute(ENTITY, entity);
		request.setAttribute(ENTITY_LABELS, entityLabels);
		request.setAttribute(MOST_POPULAR_LABELS, mostPopularLabels);
		request.setAttribute(MOST_RECENT_LABELS, mostRecentLabels);
		request.setAttribute(PUBLIC_LABELS, publicLabels);
		return mapping.findForward("success");
	}

	public ActionForward displayLabeledContent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// GET CURRENT USER:
		UserDto user = (UserDto)request.getUserPrincipal();

		// NumberUtils.toInt yields -1 for a missing or non-numeric parameter, so such a request
		// ends with a null forward.
		int lid = NumberUtils.toInt(request.getParameter("labelId"), -1);
		if (lid==-1) return null;
		Integer labelId = new Integer(lid);
		LabelDto label = EntityLabelManager.getInstance().findLabelById(labelId);
		
		List labeledEntities = EntityLabelManager.getInstance().findAndResolveEntitiesByLabel(user, labelId);
		
		logger.info("Displaying " + labeledEntities.size() + " labeled entiti(es)...");
		
		request.setAttribute(LABEL, label);
		request.setAttribute(LABELED_ENTITIES, labeledEntities);
		return mapping.findForward("success");
	}
	
	/**
	 * Display names are joined in list order, for example labels a, b, c give "a; b; c", and an
	 * empty list gives "".
	 */
	private static String labelsToStringListing(List entityLabels) {
		String entityLabelsString = "";
		for (Iterator it=entityLabels.iterator(); it.hasNext();) {
			EntityLabelDto entityLabel = (EntityLabelDto)it.next();
			entityLabelsString += entityLabel.getLabel().getDisplayName();
			if (it.hasNext()) entityLabelsString += LABEL_SEPARATOR + " ";
		}
		return entityLabelsString;
	}
			
	/**
	 * Example: "a; ; b ;" splits into "a", " ", " b ", which trim to "a", "", "b". The blank one
	 * is skipped, leaving two labels, a and b. Duplicate names are kept as separate entries.
	 */
	private static List stringListingToLabels(String entityLabelsString) {
		List labels = new ArrayList();
		String[] entityLabelDisplayNames = StringUtils.split(entityLabelsString, LABEL_SEPARATOR);
		for (int i=0; i<entityLabelDisplayNames.length; i++) {
			String name = StringUtils.trim(entityLabelDisplayNames[i]);
			if (StringUtils.isBlank(name)) continue;
			LabelDto label = new LabelDto();
			label.setDisplayName(name);
			labels.add(label);
		}
		return labels;
	}
}
