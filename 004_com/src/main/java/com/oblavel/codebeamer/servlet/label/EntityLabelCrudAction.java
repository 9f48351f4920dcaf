/*
 * Struts dispatch actions that let a user view and edit the labels on one entity, and list the
 * entities that carry a given label. populate reads entityTypeId and entityId from the request and
 * resolves the entity. It also puts recent, popular and public label suggestions into request
 * attributes, and fills the form's label text with the entity's visible labels joined by "; ".
 * update reads that form back and splits the text on ";" into label objects. It validates them
 * against the user's current labels, keeps the current hidden labels, replaces the entity's labels
 * and redirects through the "close" forward. create and delete throw
 * UnsupportedOperationException.
 */
package com.oblavel.codebeamer.servlet.label;

import com.oblavel.codebeamer.controller.ControllerUtils;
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
import java.util.Collections;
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

/**
 * Action handlers for handling labels.
 */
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
	 * labelsToStringListing joins with this separator plus a space, and stringListingToLabels
	 * splits on it alone; the trim after splitting removes that space again.
	 */
	private static final String LABEL_SEPARATOR = ";";

	private static final Logger logger = Logger.getLogger(EntityLabelCrudAction.class);
	private static final EntityLabelManager entityLabelManager = EntityLabelManager.getInstance();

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
		UserDto user = (UserDto) request.getUserPrincipal();
		Integer entityTypeId = (Integer) ((DynaTrimValidatorForm)form).get("entityTypeId");
		Integer entityId = (Integer) ((DynaTrimValidatorForm)form).get("entityId");
		String entityLabelsString = (String) ((DynaTrimValidatorForm)form).get(ENTITY_LABELS);

		// A missing id, or the -1 that marks none, ends the request with a null forward, so Struts
		// forwards nowhere.
		if (entityTypeId == null || entityTypeId == -1 || entityId == null || entityId == -1) {
			return null;
		}
		List<LabelDto> labels = stringListingToLabels(entityLabelsString);
		List<LabelDto> currentLabels = entityLabelManager.findLabelsByEntityAndUser(user, entityTypeId, entityId);
		// Validation sees only the labels parsed from the text, before the hidden ones are added
		// back below.
		ActionMessages errors = entityLabelManager.validateLabelAssignments(user, entityTypeId, entityId, labels, currentLabels);
		if (!errors.isEmpty()) {
			saveErrors(request, errors);
			return mapping.getInputForward();
		}
		// Hidden labels never appear in the text listing, so without re-adding them
		// setEntityLabels would drop them; for example, current {a, b(hidden)} and text "a; c"
		// give the set {a, c, b}.
		labels.addAll(collectLabelsWithHidden(currentLabels, true));
		logger.info("Setting " + labels.size() + " label(s) to entity type " + entityTypeId + " #" + entityId + "...");
		try {
			entityLabelManager.setEntityLabels(user, entityTypeId, entityId, labels);
		} catch (AccessRightsException ex) {
			logger.error(ex);
		}
		String forwardUrl = (String) ((DynaTrimValidatorForm)form).get(FORWARD_URL);
		ActionForward forward = mapping.findForward("close");
		// The return address is URL-encoded into the targetURL query parameter, and the new
		// forward is a redirect rather than a server-side forward.
		String path = forward.getPath() + "?targetURL=" + URLCoder.encode(forwardUrl);
		forward = new ActionForward(path, true);
		return forward;
	}

	/**
	 * Keeps, in input order, the labels whose hidden flag equals the argument; an empty input
	 * gives an empty list.
	 */
	private List<LabelDto> collectLabelsWithHidden(List<LabelDto> labels, boolean hidden) {
		List<LabelDto> result = new ArrayList<LabelDto>(labels.size());
		for (LabelDto label : labels) {
			if (label.isHidden()==hidden) {
				result.add(label);
			}
		}
		return result;
	}

	@Override
	public ActionForward populate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		UserDto user = (UserDto) request.getUserPrincipal();

		// toInt yields -1 for a missing or non-numeric parameter, which the check below treats as
		// absent.
		int entityTypeIdInt = NumberUtils.toInt(request.getParameter("entityTypeId"), -1);
		int entityIdInt = NumberUtils.toInt(request.getParameter("entityId"), -1);

		if (entityTypeIdInt == -1 || entityIdInt == -1) {
			return null;
		}
	   	Integer entityTypeId = entityTypeIdInt;
	   	Integer entityId = entityIdInt;

		ReferableDto entity = EntityReferenceResolver.getInstance().resolve(user, entityTypeId, entityId);
		List<EntityLabelDto> entityLabels = entityLabelManager.findEntityLabelsByEntityAndUser(user, entityTypeId, entityId);
		List<LabelDto> mostRecentLabels = entityLabelManager.findMostRecentLabelsByUserExcluding(entityTypeId, entityId, user);
		List<LabelDto> mostPopularLabels = entityLabelManager.findMostPopularLabelsByUserExcluding(entityTypeId, entityId, user);
		List<LabelDto> publicLabels = collectLabelsWithHidden(entityLabelManager.findAllPublicLabels(), false);
		logger.info("Populating " + entityLabels.size() + " label(s) for entity type " + entityTypeId + " #" + entityId + "...");
		// The text is filled only when blank, so after update returns to the input page with
		// errors, the user's typed labels are kept instead of being overwritten.
		if (StringUtils.isBlank(((DynaTrimValidatorForm)form).get(ENTITY_LABELS).toString())) {
			((DynaTrimValidatorForm)form).set(ENTITY_LABELS, labelsToStringListing(entityLabels));
		}
		request.setAttribute(ENTITY, entity);
		request.setAttribute(MOST_POPULAR_LABELS, mostPopularLabels);
		request.setAttribute(MOST_RECENT_LABELS, mostRecentLabels);
                request.setAttribute(PUBLIC_LABELS, publicLabels);
		return mapping.findForward("success");
	}

	public ActionForward displayLabeledContent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    UserDto user = ControllerUtils.getCurrentUser(request);
		LabelDto tag = null;
		String tagName = "";
		// A positive labelId takes priority, and the tag name parameter is then ignored.
		int tagId = NumberUtils.toInt(request.getParameter("labelId"), -1);

		if (tagId > 0) {
			tag = entityLabelManager.findLabelById(tagId);
		} else {
			tagName = StringUtils.trimToEmpty(request.getParameter("tag"));
			String starredLabelName = "#Starred";
			// Only "#Starred" is created on demand; any other name is just looked up and may not
			// exist.
			if (starredLabelName.equals(tagName)) {
				tag = entityLabelManager.createLabelIfNotExists(user, tagName);
			} else {
				tag = entityLabelManager.findTagByName(user, tagName);
			}
		}

		List<EntityLabelDto> items = Collections.emptyList();
		// An unknown label still renders: a placeholder carries the requested name with an empty
		// entity list, and the name is blank when the lookup was by id.
		if (tag == null) {
			tag = new LabelDto();
			tag.setName(tagName);
		} else {
			items = entityLabelManager.findAndResolveEntitiesByLabel(user, tag.getId());
		}

		request.setAttribute(LABEL, tag);
		request.setAttribute(LABELED_ENTITIES, items);

		return mapping.findForward("success");
	}

	/**
	 * Skips null and hidden labels. The separator is added whenever any element follows, even a
	 * skipped one, so [a, b(hidden)] gives "a; "; parsing drops the empty piece.
	 */
	private static String labelsToStringListing(List<EntityLabelDto> entityLabels) {
		StringBuilder buf = new StringBuilder();
		for (Iterator<EntityLabelDto> it = entityLabels.iterator(); it.hasNext();) {
			EntityLabelDto entityLabel = it.next();
			LabelDto label = entityLabel.getLabel();
			if (label != null && !label.isHidden()) {
				buf.append(label.getDisplayName());
				if (it.hasNext()) {
					buf.append(LABEL_SEPARATOR).append(" ");
				}
			}
		}

		return buf.toString();
	}

	/**
	 * Builds labels carrying only a display name, with no id. Empty pieces and whitespace-only
	 * pieces are dropped, so "a; b;;  " gives [a, b].
	 */
	private static List<LabelDto> stringListingToLabels(String entityLabelsString) {
		List<LabelDto> labels = new ArrayList<LabelDto>();

		String[] entityLabelDisplayNames = StringUtils.split(entityLabelsString, LABEL_SEPARATOR);
		for (int i = 0; i < entityLabelDisplayNames.length; ++i) {
			String name = StringUtils.trim(entityLabelDisplayNames[i]);
			if (StringUtils.isBlank(name)) {
				continue;
			}
			LabelDto label = new LabelDto();
			label.setDisplayName(name);
			labels.add(label);
		}

		return labels;
	}
}
