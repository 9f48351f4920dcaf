/*
 * Builds the row menu for an association whose source ("from" end) is a tracker item or an
 * artifact. An association at head version gets edit and delete entries when the source item
 * passes the TrackerItemFieldHandler edit check or the artifact is writable. Any other version
 * gets only a Properties popup on the addAssociation controller with that revision. URLs use
 * "&amp;" separators because they end up inside HTML attributes and JavaScript.
 * createAddAssociationURL is public and static, so it needs no instance state. The DAO and the
 * manager are injected through setters.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Action menu builder for both kinds of associations<br/>
 *
 */
public class AssociationListContextActionMenuBuilder extends AbstractActionMenuBuilder {

	private TrackerItemDao trackerItemDao;

	private ArtifactManager artifactManager;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, ActionItem> doBuild(final HttpServletRequest request, final UserDto user, final Object subject) throws Exception {
		final Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>(4);

		// A subject that is not an AssociationDto fails this cast with ClassCastException. A null
		// subject passes the cast and returns an empty menu below.
		AssociationDto association = (AssociationDto)subject;
		if (association == null) {
			return actions;
		}

		ReferenceDto<?> from = association.getFrom();
		// Without a source type and id, neither the permission lookup nor the URLs can be built,
		// so the menu stays empty.
		if (from == null || from.getTypeId() == null || from.getId() == null) {
			return actions;
		}

		// Only head-version associations can be changed; older versions get the read-only
		// properties entry in the else branch.
		if (association.getReference().getVersion() == VersionedReferableDto.HEAD_VERSION) {
			boolean canEdit = false;
			boolean canDelete = false;
			// A source of any other type leaves both flags false, so a head-version association
			// then gets an empty menu.
			if (EntityCache.TRACKER_ITEM_TYPE.equals(from.getTypeId())) {
				final TrackerItemDto item = trackerItemDao.findById(user, from.getId());
				if (item != null) {
					canEdit = TrackerItemFieldHandler.getInstance(user).isEditable(user, item);
					// Deletion is allowed exactly when editing is, for both source types.
					canDelete = canEdit;
				}
			} else if (EntityCache.ARTIFACT_TYPE.equals(from.getTypeId())) {
				final ArtifactDto artifact = artifactManager.findById(user, from.getId());
				canEdit = artifact != null && artifact.isWritable();
				canDelete = canEdit;
			}

			if (canEdit) {
				final ActionItem editAction = createEditAction(association, request);
				actions.put("edit", editAction);
			}

			if (canDelete) {
				final ActionItem deleteAction = createDeleteAction(association, request);
				actions.put("delete", deleteAction);
			}
		} else {
			// Passes the association id and revision but no referrer, so the URL carries a
			// revision parameter and no referrer.
			String propertiesURL = createAddAssociationURL(request.getContextPath(), association.getId(), association.getReference().getVersion(), from.getTypeId(), from.getId(), null);
			final ActionItem action = new ActionItem("document.properties.label", "#");
			action.setOnClick("launch_url('" + propertiesURL + "');return false;");
			actions.put("Properties", action);
		}

		return actions;
	}

	/**
	 * For a tracker item, the referrer is the source DTO's own link; the item is loaded through
	 * checkItem when the reference carries no DTO. For an artifact, the referrer is the wiki
	 * properties page or the document details page, depending on the isWikiPageAssociations
	 * request attribute.
	 */
	private ActionItem createEditAction(AssociationDto association, HttpServletRequest request) {
		ReferenceDto<?> from = association.getFrom();

		String referrerURL = "";
		String params = "";

		if (EntityCache.TRACKER_ITEM_TYPE.equals(from.getTypeId())) {
			ReferableDto referrer = from.getDto();
			if (referrer == null) {
				referrer = trackerItemDao.checkItem(new IdentifiableDto(from.getId()));
			}

			// Parameters use "&amp;" because the URL is embedded in HTML attributes and
			// JavaScript.
			params = "&amp;task_id=" + from.getId();

			referrerURL = referrer.getUrlLink();
		} else if (EntityCache.ARTIFACT_TYPE.equals(from.getTypeId())) {
			params = "&amp;doc_id=" + from.getId();
			if (request.getAttribute("isWikiPageAssociations") != null) {
				referrerURL = "/proj/wiki/displayWikiPageProperties.spr?doc_id=" + from.getId();
			} else {
				referrerURL = "/proj/doc/details.do?doc_id=" + from.getId();
			}
		}

		params = params + "&amp;inline=true";

		// The params are appended after the encoded referrer, so they stay top-level parameters of
		// the edit URL. Example for artifact 5, association 7, not a wiki page:
		// ".../addAssociation.do?assoc_id=7&amp;from_type_id=<artifact
		// type>&amp;from_id=5&amp;referrer=<encoded details URL>&amp;doc_id=5&amp;inline=true".
		String editAssocURL = createAddAssociationURL(request.getContextPath(), association.getId(), null, from.getTypeId(), from.getId(), referrerURL);
		editAssocURL += params;

		ActionItem editAction = new ActionItem("action.edit.label", "");
		String js = "inlinePopup.show('" + editAssocURL + "',{geometry : 'large'}); return false;";
		editAction.setOnClick(js);
		editAction.setIcon(request.getContextPath() + "/images/newskin/action/edit-s.png");
		return editAction;
	}

	/**
	 * Builds the addAssociation URL with "&amp;" separators; revision is sent only with an
	 * association id, and the referrer is URL-encoded.
	 */
	public static final String createAddAssociationURL(String contextPath, Integer associationId, Integer revision, Integer from_type_id, Integer from_id, String referrerURL) {
		StringBuilder buf = new StringBuilder(100);
		buf.append(contextPath).append("/proj/tracker/addAssociation.do?");

		if (associationId != null) {
			buf.append("assoc_id=").append(associationId).append("&amp;");

			if (revision != null) {
				buf.append("revision=").append(revision).append("&amp;");
			}
		}

		buf.append("from_type_id=" + from_type_id);
		buf.append("&amp;from_id=" + from_id);
		if (referrerURL != null) {
			buf.append("&amp;referrer=" + URLCoder.encode(referrerURL));
		}

		return buf.toString();
	}

	/**
	 * Tracker-item sources post to the tracker controller with task_id. Artifact sources post to
	 * the wiki or doc controller with doc_id. assoc_id is appended last, and the URL goes to
	 * confirmDeleteAssociation rather than into the link, which stays "#".
	 */
	private ActionItem createDeleteAction(AssociationDto association, HttpServletRequest request) {
		String deleteUrl = null;
		ReferenceDto<?> from = association.getFrom();

		if (EntityCache.TRACKER_ITEM_TYPE.equals(from.getTypeId())) {
			deleteUrl = request.getContextPath() + "/proj/tracker/deleteAssociation.do";
			deleteUrl = deleteUrl + "?task_id=" + from.getId();
		} else if (EntityCache.ARTIFACT_TYPE.equals(from.getTypeId())) {
			if (request.getAttribute("isWikiPageAssociations") != null) {
				deleteUrl = request.getContextPath() + "/proj/wiki/deleteAssociation.do";
			} else {
				deleteUrl = request.getContextPath() + "/proj/doc/deleteAssociation.do";
			}
			deleteUrl = deleteUrl + "?doc_id=" + from.getId();
		}
		deleteUrl = deleteUrl + "&amp;assoc_id=" + association.getId();

		ActionItem deleteAction = new ActionItem("action.delete.label", "#");
		deleteAction.setOnClick("return confirmDeleteAssociation('" + deleteUrl + "');");
		deleteAction.setIcon(request.getContextPath() + "/images/newskin/action/delete-s.png");
		return deleteAction;
	}

	public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}
}
