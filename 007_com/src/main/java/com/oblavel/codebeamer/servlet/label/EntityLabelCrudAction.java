package com.oblavel.codebeamer.servlet.label;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.struts.CrudDispatchAction;
import com.oblavel.codebeamer.struts.DynaTrimValidatorForm;
import com.oblavel.codebeamer.utils.Common;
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
 * The action which updates the labels of an entity.
 */
public class EntityLabelCrudAction extends CrudDispatchAction
{
	private static final String LABEL = "label";

	private static final String MOST_POPULAR_LABELS = "mostPopularLabels";

	private static final String MOST_RECENT_LABELS = "mostRecentLabels";

	private static final String PUBLIC_LABELS = "publicLabels";

	private static final String ENTITY = "entity";

	private static final String ENTITY_LABELS = "entityLabels";

	private static final String LABELED_ENTITIES = "labeledEntities";

	private static final String FORWARD_URL = "forwardUrl";

	private static final String ENTITY_NAME = "entityName";

	private static final String NUMBER_OF_ITEMS = "numberOfItems";

	private static final String NUMBER_OF_PARENTS = "numberOfParents";

	private static final String LABEL_SEPARATOR = ";";

	private static final Logger logger = Logger.getLogger(EntityLabelCrudAction.class);

	private static final EntityLabelManager entityLabelManager = EntityLabelManager.getInstance();

	private static final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();

	/**
	 * Not supported.
	 */
	@Override
	public ActionForward create(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 */
	@Override
	public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Updates the labels of an entity or of the selected tracker items.
	 */
	@Override
	public ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		UserDto user = (UserDto)request.getUserPrincipal();
		String itemIdsString = (String)((DynaTrimValidatorForm)form).get("itemIds");
		// A null or empty itemIds value splits to an empty array, which selects single-entity mode
		// below; each non-empty piece must parse as an integer or Integer.valueOf throws.
		String[] itemIds = StringUtils.split(itemIdsString, LABEL_SEPARATOR);
		Integer entityTypeId = (Integer)((DynaTrimValidatorForm)form).get("entityTypeId");
		Integer entityId = getEntityId(form, request, entityTypeId);
		String entityLabelsString = (String)((DynaTrimValidatorForm)form).get("entityLabels");

		// Check if we have the necessary parameters
		if (entityTypeId == null || entityTypeId == -1 || entityId == null || entityId == -1) {
			return null;
		}

		// Convert entity label string to labels
		List<LabelDto> labels = stringListingToLabels(entityLabelsString);

		// Validate new entity labels
		List<LabelDto> currentLabels = entityLabelManager.findLabelsByEntityAndUser(user, entityTypeId, entityId);
		// Validation runs against the single entity given by entityTypeId and entityId, even when
		// the labels are then applied to several tracker items.
		ActionMessages errors = entityLabelManager.validateLabelAssignments(user, entityTypeId, entityId, labels,
				currentLabels);
		if (!errors.isEmpty()) {
			saveErrors(request, errors);
			return mapping.getInputForward();
		}

		// Update entity labels with hidden labels concatenated
		List<LabelDto> enteredLabels = new ArrayList<LabelDto>(labels);
		labels.addAll(collectLabelsWithHidden(currentLabels, true));
		logger.info("Setting " + labels.size() + " label(s) to entity type " + entityTypeId + " #" + entityId + "...");
		try {

			// With item ids present, the entered labels plus each item's own hidden labels replace
			// the labels of every listed tracker item and entityId is not written; otherwise only
			// the single entity is updated.
			if (itemIds.length > 0) {
				for (String itemId : itemIds) {
					TrackerItemDto trackerItem = trackerItemManager.findById(user, Integer.valueOf(itemId));
					List<LabelDto> itemLabels = new ArrayList<LabelDto>(enteredLabels);
					itemLabels.addAll(collectLabelsWithHidden(entityLabelManager.findLabelsByEntityAndUser(user,
							EntityCache.TRACKER_ITEM_TYPE, trackerItem.getId()), true));
					entityLabelManager.setEntityLabels(user, EntityCache.TRACKER_ITEM_TYPE, trackerItem.getId(), itemLabels);
				}
			} else {
				entityLabelManager.setEntityLabels(user, entityTypeId, entityId, labels);
			}
		}
		catch (AccessRightsException ex) {
			logger.error(ex);
		}

		// Forward to the callback URL
		String forwardUrl = (String)((DynaTrimValidatorForm)form).get("forwardUrl");

		ActionForward forward = mapping.findForward("close");
		// The callback URL is encoded so it stays one query parameter of the close page; the
		// redirect flag makes the client request it anew.
		String path = forward.getPath() + "?targetURL=" + URLCoder.encode(forwardUrl);
		forward = new ActionForward(path, true);
		return forward;
	}

	/**
	 * For trackers a non-blank branchId request parameter wins over the form's entityId; a
	 * non-numeric branchId gives whatever Common.tryToCreateInteger returns, which the callers
	 * check for null.
	 */
	private Integer getEntityId(ActionForm form, HttpServletRequest request, Integer entityTypeId) {
		Integer entityId = null;
		// Branch feature we have to use branchId as entityId
		if (entityTypeId != null && EntityCache.TRACKER_TYPE.intValue() == entityTypeId.intValue()
				&& StringUtils.isNotBlank(request.getParameter("branchId"))) {
			entityId = Common.tryToCreateInteger(request.getParameter("branchId"));
		} else {
			entityId = (Integer)((DynaTrimValidatorForm)form).get("entityId");
		}
		return entityId;
	}

	/**
	 * Collect either hidden or public labels.
	 *
	 * @param labels
	 *            the labels to traverse
	 * @param hidden
	 *            true to collect hidden, false for public labels
	 * @return the matching labels
	 */
	private List<LabelDto> collectLabelsWithHidden(List<LabelDto> labels, boolean hidden) {
		List<LabelDto> result = new ArrayList<LabelDto>(labels.size());
		for (LabelDto label : labels) {
			if (label.isHidden() == hidden) {
				result.add(label);
			}
		}
		return result;
	}

	/**
	 * Retrieves an entity's labels.
	 */
	@Override
	public ActionForward populate(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		UserDto user = (UserDto)request.getUserPrincipal();
		Integer entityTypeId = (Integer)((DynaTrimValidatorForm)form).get("entityTypeId");
		Integer entityId = getEntityId(form, request, entityTypeId);

		// Check if we have the necessary parameters
		if (entityTypeId == null || entityTypeId == -1 || entityId == null || entityId == -1) {
			return null;
		}

		String itemIdsString = (String)((DynaTrimValidatorForm)form).get("itemIds");
		String[] itemIds = StringUtils.split(itemIdsString, LABEL_SEPARATOR);

		// Retrieve the corresponding entity
		ReferableDto entity = EntityReferenceResolver.getInstance().resolve(user, entityTypeId, entityId);

		// Get the current entity label list only for single assignment
		List<EntityLabelDto> entityLabels = Collections.emptyList();
		// With several items selected there is no single current label set, so the field starts
		// empty instead of showing one entity's labels.
		if (itemIds.length <= 0) {
			entityLabels = entityLabelManager.findEntityLabelsByEntityAndUser(user, entityTypeId, entityId);
		}

		// Get the most recent and popular labels
		List<LabelDto> mostRecentLabels = entityLabelManager.findMostRecentLabelsByUserExcluding(entityTypeId, entityId, user);
		List<LabelDto> mostPopularLabels = entityLabelManager.findMostPopularLabelsByUserExcluding(entityTypeId, entityId,
				user);

		// Get the public labels
		List<LabelDto> publicLabels = collectLabelsWithHidden(entityLabelManager.findAllPublicLabels(), false);

		// Convert labels to string list
		logger.info("Populating " + entityLabels.size() + " label(s) for entity type " + entityTypeId + " #" + entityId + "...");
		// An already filled field, for example after a failed validation, is kept rather than
		// overwritten with the stored labels.
		if (StringUtils.isBlank(((DynaTrimValidatorForm)form).get("entityLabels").toString())) {
			((DynaTrimValidatorForm)form).set("entityLabels", labelsToStringListing(entityLabels));
		}

		// Store the collected resources for the JSP
		request.setAttribute(ENTITY, entity);
		request.setAttribute(MOST_POPULAR_LABELS, mostPopularLabels);
		request.setAttribute(MOST_RECENT_LABELS, mostRecentLabels);
		request.setAttribute(PUBLIC_LABELS, publicLabels);
		request.setAttribute(NUMBER_OF_ITEMS, itemIds.length);
		request.setAttribute(ENTITY_NAME, entity instanceof TrackerDto ? entity.getShortDescription() : "");
		// to prevent save branch label for parent etc.
		request.setAttribute(NUMBER_OF_PARENTS, NumberUtils.toInt(request.getParameter("parentIdAmount"), -1));
		return mapping.findForward("success");
	}

	/**
	 * Displays all entities tagged with the specified label.
	 * 
	 * @param mapping mapping
	 * @param form the action form
	 * @param request the servlet request
	 * @param response the servlet response
	 * @return corresponding forward
	 */
	public ActionForward displayLabeledContent(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		LabelDto tag = null;
		String tagName = "";

		int tagId = NumberUtils.toInt(request.getParameter("labelId"), -1);
		// Ids of zero or below, and a missing or non-numeric labelId, fall through to the lookup
		// by name.
		if (tagId > 0) {
			//search by id, eg. link in a wiki markup
			tag = entityLabelManager.findLabelById(tagId);
		} else {
			//search by name, eg. clicking on a tag in the UI
			tagName = StringUtils.trimToEmpty(request.getParameter("tag"));

			final String starredLabelName = "#Starred";
			// Only this one name is created on demand, as a hidden label; any other unknown name
			// yields no label.
			if (starredLabelName.equals(tagName)) {
				//the starred label is created if it does not exist yet
				tag = entityLabelManager.createLabelIfNotExists(user, tagName, true);
			} else {
				tag = entityLabelManager.findTagByName(user, tagName);
			}
		}

		List<EntityLabelDto> items = Collections.emptyList();
		// An unknown label is replaced by an unsaved one carrying the requested name so the page
		// can still show it, with an empty entity list.
		if (tag == null) {
			tag = new LabelDto();
			tag.setName(tagName);
		} else {
			//will find/resolve all tagged entities if user is allowed to view them
			items = entityLabelManager.findAndResolveEntitiesByLabel(user, tag.getId());
		}

		request.setAttribute(LABEL, tag);
		request.setAttribute(LABELED_ENTITIES, items);

		return mapping.findForward("success");
	}

	/**
	 * Generates a stringlisting from label names.
	 *
	 * @param entityLabels
	 *            the collection of the entity labels
	 * @return the output string
	 */
	private static String labelsToStringListing(List<EntityLabelDto> entityLabels) {
		StringBuilder buf = new StringBuilder();
		Iterator<EntityLabelDto> it = entityLabels.iterator();
		while (it.hasNext()) {
			LabelDto label = it.next().getLabel();
			if (label != null && (!label.isHidden())) {
				buf.append(label.getDisplayName());
				if (it.hasNext()) {
					buf.append(LABEL_SEPARATOR).append(" ");
				}
			}
		}
		return buf.toString();
	}

	/**
	 * Generate a list of entity labels from string listing.
	 *
	 * @param entityLabelsString
	 *            to generate from
	 * @return list of created labels
	 */
	private static List<LabelDto> stringListingToLabels(String entityLabelsString) {
		List<LabelDto> labels = new ArrayList<LabelDto>();
		String[] entityLabelDisplayNames = StringUtils.split(entityLabelsString, LABEL_SEPARATOR);
		for (int i = 0; i < entityLabelDisplayNames.length; i++) {
			String name = StringUtils.trim(entityLabelDisplayNames[i]);
			if (!StringUtils.isBlank(name)) {
				LabelDto label = new LabelDto();
				label.setDisplayName(name);
				labels.add(label);
			}
		}
		return labels;
	}

}
