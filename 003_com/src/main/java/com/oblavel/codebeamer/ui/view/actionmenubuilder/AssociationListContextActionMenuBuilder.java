/*
 * Decides which association actions (Edit, Delete) a user may see, based on the kind of object the
 * association starts from. For artifacts the artifact's writable flag decides. For tracker items
 * the editable flag of layout field 77 decides, using a layout from the request or one looked up
 * by tracker and status. Delete always follows Edit. The URL builders then branch on the same type
 * id to choose the target pages and parameters. Unsupported types are logged and yield an empty
 * map.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Builds the Action style menu for item type associations.
 * 
 * 
 * <b>Supported subject type</b>: {@link AssociationDto}
 * <p>
 * 
 * 
 */
public class AssociationListContextActionMenuBuilder extends AbstractActionMenuBuilder {

	private static final Logger logger = Logger.getLogger(AssociationListContextActionMenuBuilder.class);

	/**
	 * These collaborators are set through the bean setters at the end and are needed for the
	 * artifact and tracker-item branches.
	 */
	private TrackerItemDao trackerItemDao;
	private TrackerManager trackerManager;

	private ArtifactManager artifactManager;

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {

		AssociationDto association = (AssociationDto) subject;
		// At most two entries, "edit" then "delete", are ever added.
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>(4);

		if (subject == null) {
			return actions;
		}

		int fromTypeId = association.getFromTypeId();

		boolean canEdit = false;
		boolean canDelete = false;
		switch (fromTypeId) {
			case 5: { // artifact
				// A missing artifact counts as not editable.
				ArtifactDto artifact = artifactManager.findById(user, association.getFromId());
				canEdit = artifact != null && artifact.isWritable();
				canDelete = canEdit;
				break;
			}
			case 9: { // tracker item
				// A layout already placed in the request is reused. It is looked up only when
				// absent.
				TrackerLayoutDto layout = (TrackerLayoutDto) request.getAttribute("layout");

				if (layout == null) {
					TrackerItemDto trackerItem;
					// The attached from-object is used when it is already a tracker item.
					// Otherwise the item is loaded by id through the DAO.
					if (association.getFromDto() instanceof TrackerItemDto) {
						trackerItem = (TrackerItemDto) association.getFromDto();
					} else {
						trackerItem = trackerItemDao.checkItem(new IdentifiableDto(association.getFromId()));
					}

					if (trackerItem == null || trackerItem.getTracker() == null) {
						// Leaving the switch here keeps canEdit false, so the menu is empty.
						break;
					}

					// An item without a status is looked up with a null status id.
					Integer statusId = trackerItem.getStatus() != null ? trackerItem.getStatus().getId() : null;
					layout = trackerManager.findTrackerLayoutByTrackerAndStatus(user, trackerItem.getTracker().getId(), statusId, null);
				}

				if (layout != null) {
					// Only enable actions if the associations field (77) is editable.
					TrackerLayoutLabelDto associations = layout.getField(77);
					canEdit = associations != null && Boolean.TRUE.equals(associations.getEditable());
				}

				canDelete = canEdit;
				break;
			}
			// Both flags stay false, so only the warning results.
			default: {
				String msg = "Unsupported association type: " + fromTypeId + ", on:" + association;
				logger.warn(msg);
			}
		}

		if (canEdit) {
			ActionItem editAction = createEditAction(association, request);
			actions.put("edit", editAction);
		}

		if (canDelete) {
			ActionItem deleteAction = createDeleteAction(association, request);
			actions.put("delete", deleteAction);
		}

		return actions;

	}

	private ActionItem createEditAction(AssociationDto association, HttpServletRequest request) {
		// Stays empty for types without a branch, which then encodes to an empty referrer
		// parameter.
		String referrerURL = "";

		String editAssocURL = request.getContextPath() + "/proj/tracker/addAssociation.do";
		editAssocURL += "?assoc_id=" + association.getId();

		int fromTypeId = association.getFromTypeId();
		switch (fromTypeId) {
			case 5: {
				editAssocURL += "&amp;doc_id=" + association.getFromId();

				// The mere presence of this request attribute, whatever its value, selects the
				// wiki page properties page as referrer.
				if (request.getAttribute("isWikiPageAssociations") != null) {
					referrerURL = "/proj/wiki/displayWikiPageProperties.spr?doc_id=" + association.getFromId();
				} else {
					referrerURL = "/proj/doc/details.do?doc_id=" + association.getFromId();
				}
				break;
			}
			case 9: {
				ReferableDto referrer = association.getFromDto();
				if (referrer == null) {
					referrer = trackerItemDao.checkItem(new IdentifiableDto(association.getFromId()));
				}

				editAssocURL += "&amp;task_id=" + association.getFromId();
				referrerURL = referrer.getUrlLink();
				break;
			}
			default:
		}

		editAssocURL += "&amp;from_type_id=" + association.getFromTypeId();
		editAssocURL += "&amp;from_id=" + association.getFromId();
		// The referrer is URL-encoded because it is itself a path with a query string passed as
		// one parameter.
		editAssocURL += "&amp;referrer=" + URLCoder.encode(referrerURL);

		ActionItem editAction = new ActionItem("Edit", "");
		// The empty URL leaves launch_url in onclick as the only way the edit page is opened.
		editAction.setOnClick("launch_url('" + editAssocURL + "');return false;");
		editAction.setIcon(request.getContextPath() + "/images/Editor.gif");
		return editAction;
	}

	private ActionItem createDeleteAction(AssociationDto association, HttpServletRequest request) {
		int fromTypeId = association.getFromTypeId();
		String deleteUrl = null;
		switch (fromTypeId) {
			case 5: {
				// As in createEditAction, this attribute chooses between the wiki and document
				// delete endpoints.
				if (request.getAttribute("isWikiPageAssociations") != null) {
					deleteUrl = request.getContextPath() + "/proj/wiki/deleteAssociation.do";
				} else {
					deleteUrl = request.getContextPath() + "/proj/doc/deleteAssociation.do";
				}

				deleteUrl += "?doc_id=" + association.getFromId();
				break;
			}
			case 9: {
				deleteUrl = request.getContextPath() + "/proj/tracker/deleteAssociation.do";
				deleteUrl += "?task_id=" + association.getFromId();
				break;
			}
			default:
		}

		// assoc_id is joined with &amp;, relying on each branch above having already started the
		// query string.
		deleteUrl += "&amp;assoc_id=" + association.getId();

		ActionItem deleteAction = new ActionItem("Delete", "#");
		// The result of confirmDeleteAssociation is returned to the click handler.
		deleteAction.setOnClick("return confirmDeleteAssociation('" + deleteUrl + "');");
		deleteAction.setIcon(request.getContextPath() + "/images/edittrash.gif");
		return deleteAction;
	}

	/**
	 * Bean setter.
	 */
	public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}
}
