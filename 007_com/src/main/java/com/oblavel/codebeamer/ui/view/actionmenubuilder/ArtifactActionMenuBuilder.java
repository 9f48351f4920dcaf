/*
 * Builds the action menu for a document listing form, which covers either the project root or a
 * current directory. When the project is enabled and no baseline is shown, it adds create entries,
 * clipboard entries and permission or notification entries, gated by license, writability and
 * project permissions. Otherwise it adds only copy. For a directory it then runs an
 * AllArtifactActionsMenuBuilder on the same revision and copies over its Favourite and Properties
 * entries. A static helper builds the documents top URL from the current project.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.security.ProjectRequestWrapper;
import com.oblavel.codebeamer.servlet.docs.ListDocumentForm;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ArtifactActionMenuBuilder extends AbstractActionMenuBuilder<ListDocumentForm>{
	/**
	 * Used only by getDocumentsTopURL for its debug message.
	 */
	private static final Logger logger = Logger.getLogger(ArtifactActionMenuBuilder.class);
	
	@Autowired
	private ProjectDao projectDao;
	
	@Autowired
	private ArtifactDao artifactDao;
	
	@Autowired
	private TrackerManager trackerManager;
	
	@Autowired
	private LicenseCode licenseCode;
	
	@Override
	public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ListDocumentForm subject) throws Exception {
		// A null projectDao is taken to mean that none of the fields were injected, so all of them
		// are wired from the request context before use.
		if (projectDao == null) {
			ControllerUtils.autoWire(this, request);
		}
		
		Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();
		
		// A null or non-numeric proj_id skips everything and returns an empty map.
		if (subject != null && StringUtils.isNumeric(subject.getProj_id())) {
			ProjectDto project = ControllerUtils.getCurrentProject(request);
			ArtifactRevision<ArtifactDto> target = new ArtifactRevision<ArtifactDto>(subject.getCurrentDirectory(), subject.getRevision(), subject.getBaseline());
			String contextPath = request.getContextPath();

			// Boolean.TRUE.equals treats a null isDisabled as enabled; a missing project counts as
			// disabled.
			boolean disabled = project == null || Boolean.TRUE.equals(project.isDisabled()) || project.isClosed() || project.isDeleted();
			
			// Cut, copy, paste, delete, permissions and notification all share this client handler
			// and carry their bare action name instead of a URL.
			String onClick = "documentExtraActionsClickHandler(this);return false;";
			
			// A baseline revision or a disabled project reaches the final else and gets only copy.
			if (target.getBaseline() == null && !disabled) {
				final EntityCache cache = EntityCache.getInstance(user);
			
				// A target whose dto isA(12) also gets only copy.
				boolean isBaselineTag = target.getDto() != null && target.getDto().isA(12);
				if (!isBaselineTag) {
					ArtifactDto artifact = null;
					String newFileLink, newNoteLink, newDiagramLink;
					// At the root the links use proj_id and no artifact is loaded; inside a
					// directory they use dir_id and the directory is loaded by doc_id, and
					// Integer.valueOf throws if doc_id is not a number.
					if (subject.getCurrentDirectory() == null) {
						newFileLink     = contextPath + "/proj/doc/upload.do";
						newNoteLink     = contextPath + "/proj/doc/addWikiPage.do?proj_id=" + subject.getProj_id();
						newDiagramLink  = contextPath + "/mxGraph/documentEditor.spr?proj_id=" + subject.getProj_id();
					}else {
						newFileLink     = target.getUrlLink(contextPath, "/proj/doc/upload.do?dir_id=");
						newNoteLink     = target.getUrlLink(contextPath, "/proj/doc/addWikiPage.do?dir_id=");
						newDiagramLink  = target.getUrlLink(contextPath, "/mxGraph/documentEditor.spr?dir_id=");
						
						artifact = artifactDao.findById(Integer.valueOf(subject.getDoc_id()));
					}
					
					boolean canModify = false;
					boolean canAdd = false;
					// canModify and canAdd stay false unless the license has a product other than
					// the two codes listed, so only copy and possibly notification can then
					// appear.
					if (trackerManager.getLicenseCode().hasProductLicenseOtherThan("RH", "SD")) {
						// The root always counts as modifiable; a directory must be writable, and
						// adding also needs document_add on the project.
						canModify = subject.getCurrentDirectory() == null || subject.getCurrentDirectory().isWritable();
						canAdd = canModify && cache.hasPermission(project, ProjectPermission.document_add);
					}

					if (canAdd) {					
						// All four create entries share the neutral icon background.
						final String bgColor	= ColoredEntityIconProvider.neutralColor;
						
						// At the root the directory id is written as the literal null: project 3
						// gives "javascript:createNewDirectory(this, 3, null);".
						final ActionItem newDirectoryAction = new ActionItem("document.type.directory", "#", 
								"javascript:createNewDirectory(this, " + project.getId() + ", "+ ((subject.getCurrentDirectory() == null) ? null : subject.getCurrentDirectory().getId()) +");");
						newDirectoryAction.setIconBgColor(bgColor);
						actions.put("newDirectory", newDirectoryAction);
						final ActionItem newFileAction = new ActionItem("document.type.file", newFileLink);
						newFileAction.setIconBgColor(bgColor);
						actions.put("newFile", newFileAction);
						final ActionItem newNoteAction = new ActionItem("document.type.wikiNote", "#",
								"javascript:inlinePopup.show('" + newNoteLink + "', { dialogClass: 'inlinePopupDialog', geometry : 'large'}); return false;");
						newNoteAction.setIconBgColor(bgColor);
						actions.put("newWikiNote", newNoteAction);
						final ActionItem newDiagramAction = new ActionItem("document.type.diagram", "#",
								"javascript:showDocumentDiagramEditor('" + newDiagramLink + "'); return false");
						newDiagramAction.setIconBgColor(bgColor);
						actions.put("newDiagram", newDiagramAction);

						// Baseline, report and tracker entries need the loaded directory artifact
						// and its project, so they never appear at the root.
						if (artifact != null && artifact.getProject() != null) {
							// A baseline entry requires both baseline_admin on the artifact's
							// project and the "baselines" license feature.
							if (cache.hasPermission(artifact.getProject(), ProjectPermission.baseline_admin)
									&& licenseCode.isEnabled("baselines")) {
								final ActionItem newBaselineAction = new ActionItem("baseline.tracker.create.label", "#",
										"javascript:createNewBaseline(this, " + project.getId() + ", " + artifact.getId() + ", false);");
								newBaselineAction.setToolTip("baseline.create.tooltip");
								actions.put("newBaseline", newBaselineAction);
							}
							
							// Report and tracker entries are added only while this Config flag is
							// on.
							if (Config.isExperimentalAdvancedTrackerNotificationSupport()) {
								if (cache.hasPermission(artifact.getProject(), ProjectPermission.tracker_report)) {
									String newReportURL = contextPath + "/proj/report/new.do?dir_id=" + artifact.getId();
									final ActionItem newReportAction = new ActionItem("report.label",  newReportURL);
									newReportAction.setToolTip("report.create.tooltip");
									actions.put("newReport", newReportAction);
								}
																
								// One entry is added per outline tracker type the user may create;
								// its key and label embed the type's string form, for example
								// "new" + type + "Tracker".
								for (TrackerTypeDto type: TrackerTypeDto.TYPES) { 
									if (type.isOutline() && trackerManager.canCreateNewTracker(user, artifact.getProject(), TrackerTypeDto.isCategoryType(type))) {
										final ActionItem newTrackerAction = new ActionItem("tracker.type." + type +".plural", 
												contextPath + "/proj/tracker/newTracker.spr?dir_id=" + artifact.getId()+ "&type=" + type.getId());
										newTrackerAction.setToolTip("tracker.create.title");
										actions.put("new"+ type +"Tracker", newTrackerAction);
									}									
								}
							}							
						}
					}
					
					// Cut requires canModify, while copy in this branch is added for everyone.
					if (canModify) {
						actions.put("cut", new ActionItem("action.cut.label", "cut").setOnClick(onClick));
					}
					
					actions.put("copy", new ActionItem("action.copy.label", "copy").setOnClick(onClick));

					// Paste needs canAdd and a session clipboard that reports a document ready to
					// paste.
					if (canAdd) {
						Clipboard clipboard = Clipboard.getInstance(request.getSession());
						if (clipboard != null && clipboard.canPasteDocument()) {
							actions.put("paste", new ActionItem("action.paste.label", "paste").setOnClick(onClick));
						}
					}
					
					if (canModify) {
						actions.put("delete", new ActionItem("action.delete.label", "delete").setOnClick(onClick).setIcon(contextPath + "/images/newskin/action/delete-s.png"));
						actions.put("permissions", new ActionItem("document.permissions.title", "permissions").setOnClick(onClick));
					}

					// The notification entry depends only on project permissions, not on license
					// or writability.
					if (cache.hasPermission(project,
							ProjectPermission.document_subscribe,
							ProjectPermission.document_subscribe_others)) {
						actions.put("notification", new ActionItem("documents.notifications.title", "notification").setOnClick(onClick));
					}
				}else {
					actions.put("copy", new ActionItem("action.copy.label", "copy").setOnClick(onClick));
				}
			} else {
				actions.put("copy", new ActionItem("action.copy.label", "copy").setOnClick(onClick));
			}

			// Only directory views merge actions from the artifact builder.
			if (subject.getCurrentDirectory() != null) {
				// A fresh builder is given the new-skin icon provider, and only two entries are
				// taken from its result.
				AllArtifactActionsMenuBuilder allArtifactActionsBuilder = new AllArtifactActionsMenuBuilder();
				allArtifactActionsBuilder.setArtifactIconProvider(new NewSkinArtifactListContextActionMenuBuilder.NewSkinArtifactIconProvider());
				Map<String, ActionItem> dirActions = allArtifactActionsBuilder.build(request, user, target);
				
				//adding the favorite action
				ActionItem favouriteAction = dirActions.get("Favourite");
				if(favouriteAction != null){
					actions.put("Favourite", favouriteAction);
				}
				
				//adding the properties action
				ActionItem propertiesAction = dirActions.get("Properties");
				if(propertiesAction != null){					
					actions.put("Properties", propertiesAction);
				}
			}
			
		}

		return actions;
	}
	
	/**
	 * Casts the request to ProjectRequestWrapper, so any other request type throws
	 * ClassCastException. It returns "#" and logs at debug level when the project or its id is
	 * missing.
	 */
	public static String getDocumentsTopURL(HttpServletRequest request) {
		ProjectDto project = ((ProjectRequestWrapper)request).getCurrentProject();
		if (project != null && project.getId() != null) {
			return request.getContextPath() + "/proj/doc.do?proj_id=" + project.getId();
		}
		logger.debug("getDocumentTopURL() could not find project-id");
		return "#";
	}
}
