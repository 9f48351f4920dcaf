/*
 * Builds the ordered action menu for one artifact revision by adding to what the superclass's
 * doBuild returns. That result is cast to ArtifactActions and supplies the target revision, the
 * item and the edit, baseline and baseline-admin flags. These flags, the lock state and the
 * revision's editability decide which entries are added: edit and permission entries, wiki-note
 * format, Word and tracker export entries, and comment and lock entries for revisions with no
 * baseline. For any non-null subject, the three comment/attachment filter entries go in last, and
 * then both maps are passed to addAllActionsInOrder.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class AllArtifactActionsMenuBuilder extends ArtifactListContextActionMenuBuilder {
	/**
	 * Map keys for the returned actions; the three show* keys also become part of the message key
	 * and the JavaScript argument built in createCommentFilterAction.
	 */
	public static final String KEY_ADD_ASSOCIATION = "Add Association";
	public static final String KEY_ADD_COMMENT = "Add Comment";
	public static final String KEY_ADD_LABEL = "Add Tag";
	public static final String KEY_EDIT_PERMISSIONS = "Edit Permissions";
	public static final String KEY_EDIT_PROPERTIES = "Edit Properties";
	
	public static final String KEY_SHOW_COMMENTS = "showcomments";
	public static final String KEY_SHOW_ATTACHMENTS = "showattachments";
	public static final String KEY_SHOW_COMMENTS_ATTACHMENTS = "showcommentsattachments";
	
	/**
	 * Injected by bean name and used in this class only for the wiki-note Word import and export
	 * entries.
	 */
	@Autowired
	@Qualifier("wikiPageActionMenuBuilder")
	private WikiPageActionMenuBuilder wikiPageActionMenuBuilder;
	
	/**
	 * Injected manager asked for the item's current lock; a null lock counts as unlocked.
	 */
	@Autowired
	private ArtifactManager artifactManager;

	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();
		// A null subject returns an empty map before the superclass is called, so none of the
		// casts below run for it.
		if (subject == null) {
			return actions;
		}
		
		// Assumes the superclass result is an ArtifactActions; the target, item, flags and the
		// Lock/Unlock entries read below all come from this object.
		ArtifactActions artifactSuper = (ArtifactActions)super.doBuild(request, user, subject);
		ArtifactRevision< ? extends ArtifactDto> target = artifactSuper.getTarget();
		
		ArtifactDto item = artifactSuper.getItem();
		// Falls back to the user from the request so the editability and lock checks below get a
		// user.
		if(user == null){
			user = getUser(request);
		}
		boolean isRevisionEditable = ArtifactManager.getInstance().isArtifactVersionEditable(user, target);
		
		String contextPath = request.getContextPath();
		boolean canEdit = artifactSuper.canEdit();
		boolean isBaseline = artifactSuper.isBaseline();
		boolean isBaseLineAdmin = artifactSuper.isBaseLineAdmin();
		boolean isNotLocked = artifactManager.getLock(user, item.getId()) == null;
		
		// Simplifies to canEdit && (!isBaseline || isNotLocked): for example, a baseline revision
		// that is locked gets no Edit Properties entry even when canEdit is true.
		if(canEdit && (!isBaseline || (isBaseline && isNotLocked))) {
			ActionItem editProperties = new ActionItem("document.propedit.title", target.getUrlLink(contextPath, "/proj/doc/edit.do?doc_id="));
			addAction(actions, KEY_EDIT_PROPERTIES, editProperties);
		}
		
		// Outside a baseline, a writable item is enough; inside one, the user must also be
		// baseline admin and the item unlocked. The four entries in this block share that gate.
		if ((!isBaseline && item.isWritable())
				|| (isBaseline && (isBaseLineAdmin && item.isWritable() && isNotLocked))) {
			// edit permissions
			ActionItem editPermissions = createEditPermissionAction(item, contextPath);
			addAction(actions, KEY_EDIT_PERMISSIONS, editPermissions);
			
			// add association
			ActionItem addAssociation = createAddAssociationAction(target, contextPath);
			addAction(actions, KEY_ADD_ASSOCIATION, addAssociation);
			
			//Wiki Label
			addAction(actions, KEY_ADD_LABEL, createAddLabelAction(target, contextPath));
			
			//Adding the favorite action
			addAction(actions, "Favourite", AbstractActionMenuBuilder.createFavouriteAction(target.getDto(), request));
		}
		

		// Wiki-note entries depend only on the item type, not on the edit or baseline flags above.
		if(item.isWikiNotes()) {
			String viewUrl = contextPath + target.getUrlLink();
			String displayFormat = request.getParameter("displayFormat");
			
			// With no displayFormat parameter, the entry links to the markup view by appending
			// displayFormat=M, using '&' if the URL already has a query: "/x" gives
			// "/x?displayFormat=M", "/x?a=1" gives "/x?a=1&displayFormat=M". Any value at all
			// switches the entry back to the plain view URL.
			if(displayFormat == null){
				String parSep = (viewUrl.indexOf('?') == -1) ? "?" : "&";
				String viewMarkupUrl = viewUrl + parSep + "displayFormat" + "=" + "M";
				actions.put("viewInOtherFormat", new ActionItem("wiki.markup.show.label", viewMarkupUrl));
			} else {
				actions.put("viewInOtherFormat", new ActionItem("wiki.page.show.label", viewUrl));
			}
			
			// The import entry depends on isRevisionEditable, computed earlier for this user and
			// target.
			ActionItem importFromWord =  wikiPageActionMenuBuilder.buildImportOneWikiFromWord(contextPath, item, isRevisionEditable);
			addAction(actions, "importOneWikiPage", importFromWord);
			
			ActionItem exportToWord = wikiPageActionMenuBuilder.buildExportOneWikiToWord(contextPath, target);
			addAction(actions, "exportOneWikiPage", exportToWord);
			
			// The href is "#" and the onclick returns false, so only the inline popup opens and
			// the link is not followed.
			ActionItem exportIntoTracker = new ActionItem("wiki.export.tracker.label", "#");

			String url = target.getUrlLink(contextPath, "/exportWikiIntoTracker.spr?doc_id=");
			String js = "inlinePopup.show('" + url + "',{geometry : 'half_half'}); return false;"; 
			exportIntoTracker.setOnClick(js);
			
			addAction(actions, "ExportToTracker", exportIntoTracker);
		}

		// Comment and lock entries are offered only for revisions that are not bound to a
		// baseline.
		if (target.getBaseline() == null) {
			if (item.isWritable()) {
				// add comment
				addAction(actions, KEY_ADD_COMMENT, createAddCommentAction(item, contextPath));
			}

			// unlock/lock
			if (artifactSuper.get("Unlock") != null) {
				// Unlock wins: when the superclass map has an "Unlock" entry, its "Lock" entry is
				// never checked.
				ActionItem unlock = new ActionItem("document.unlock.label", contextPath + "/doc/unlockArtifact.spr?doc_id=" + item.getId());
				unlock.setIcon(contextPath + "/images/newskin/action/unlock.png");
				actions.put("unlock-artifact", unlock);
			} else if (artifactSuper.get("Lock") != null) {
				ActionItem lock = new ActionItem("document.lock.label", contextPath + "/doc/lockArtifact.spr?doc_id=" + item.getId());
				lock.setIcon(contextPath + "/images/newskin/action/lock.png");
				actions.put("lock-artifact", lock);
			}
		}
		
		// Only the last filter entry starts checked.
		addAction(actions, KEY_SHOW_COMMENTS, createCommentFilterAction(KEY_SHOW_COMMENTS, false));
		addAction(actions, KEY_SHOW_ATTACHMENTS, createCommentFilterAction(KEY_SHOW_ATTACHMENTS, false));
		addAction(actions, KEY_SHOW_COMMENTS_ATTACHMENTS, createCommentFilterAction(KEY_SHOW_COMMENTS_ATTACHMENTS, true));

		// Last step: hands both maps to addAllActionsInOrder so the superclass's actions are
		// merged into the result.
		addAllActionsInOrder(actions, artifactSuper);
		return actions;
	}

	/**
	 * Builds the permissions URL from the item id and adds the parent id only when both the parent
	 * and its id are non-null: item 42 with parent 7 gives
	 * ".../prepareDocPermissions.do?artifact_id=42&amp;doc_id=7".
	 */
	private ActionItem createEditPermissionAction(ArtifactDto item, String contextPath) {
		String permissionsURL = contextPath + "/proj/doc/prepareDocPermissions.do?artifact_id=" + item.getId();

		if(item.getParent() != null && item.getParent().getId() != null) {
			//this is need for the selection so it will select the proper item
			permissionsURL  += "&amp;doc_id=" + item.getParent().getId();
		}
		
		return new ActionItem("permissions.edit.label", permissionsURL);
	}
	
	/**
	 * Returns a "#" link whose onclick opens the comment editor inline at height 450, for example
	 * "showPopupInline('/ctx/proj/doc/editComment.do?doc_id=42',{height : 450}); return false;".
	 */
	private ActionItem createAddCommentAction(ArtifactDto item, String contextPath) {
		ActionItem action = new ActionItem("comment.add.label",  "#");
		
		StringBuilder addCommentURL = new StringBuilder(64);
		addCommentURL.append(contextPath).append("/proj/doc/editComment.do?doc_id=").append(item.getId());

		String js = "showPopupInline('" + addCommentURL.toString()+ "'," + "{height : 450}); return false;";		
		
		action.setOnClick(js);
		return action;
	}
	
	private ActionItem createAddAssociationAction(ArtifactRevision<? extends ArtifactDto> target, String contextPath) {
		// The entity type passed is TRACKER_TYPE when the target's dto isA(16) and ARTIFACT_TYPE
		// otherwise; the two null arguments are passed through unchanged.
		String associationsURL = AssociationListContextActionMenuBuilder.createAddAssociationURL(contextPath, null, null, target.getDto().isA(16)? EntityCache.TRACKER_TYPE: EntityCache.ARTIFACT_TYPE, target.getId(), target.getUrlLink());
		associationsURL  += "&amp;doc_id=" + target.getId() + "&inline=true";
		
		ActionItem action = new ActionItem("association.add.label", "#");

		action.setOnClick("inlinePopup.show('" + associationsURL + "', {'geometry': 'large'}); return false;");

		return action;
	}

	/**
	 * Always passes ARTIFACT_TYPE, whatever kind of artifact the target is.
	 */
	private ActionItem createAddLabelAction(ArtifactRevision<? extends ArtifactDto> target, String contextPath){
		return AbstractActionMenuBuilder.createAddLabelAction(EntityCache.ARTIFACT_TYPE, target.getId(), target.getUrlLink(), contextPath);
	}
	
	/**
	 * The message key is derived from the action key, for example
	 * "comments.attachments.showcomments.label", with a single label parameter 0; checked entries
	 * get the yuimenuitem-checked CSS class.
	 */
	private ActionItem createCommentFilterAction(String actionKey, boolean checked) {
		ActionItem action = new ActionItem("comments.attachments." + actionKey + ".label", "#");
		action.setLabelParams(Arrays.asList(0));

		String js = "showSelectedCommentTypes(this, '" + actionKey+ "');return false;";
		action.setOnClick(js);

		if (checked) {
			action.setCssClass("yuimenuitem-checked");
		}

		return action;
	}

}
