/*
 * Builds the ordered action menu for a document list page from a ListDocumentForm, mapping each
 * action key to an ActionItem. A null form or a non-numeric project id gives an empty map. When a
 * baseline is shown, or the open directory tests true for isA(12), the menu offers only copy.
 * Otherwise creation links are built for either the project root or the open directory, and
 * DirPermissions gates each item. When a directory is open, the Properties entry from
 * AllArtifactActionsMenuBuilder is appended last.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.security.ProjectRequestWrapper;
import com.oblavel.codebeamer.servlet.docs.DirPermissions;
import com.oblavel.codebeamer.servlet.docs.ListDocumentForm;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Action menu builder for documents
 *
 */
public class ArtifactActionMenuBuilder extends AbstractActionMenuBuilder<ListDocumentForm>{

    private static final Logger logger = Logger.getLogger(ArtifactActionMenuBuilder.class);

    @Autowired
    private ProjectDao projectDao;

    @Autowired
    private ArtifactDao artifactDao;

    @Override
    public Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, ListDocumentForm subject) throws Exception {
        // Only projectDao is tested, so artifactDao is expected to be filled by the same autoWire
        // call; this must run before either DAO is used below.
        if (projectDao == null) {
            ControllerUtils.autoWire(this, request);
        }

        // LinkedHashMap keeps insertion order, so the order of the put calls below is the menu
        // order; putting an existing key replaces its item but keeps its place.
        Map<String, ActionItem> actions = new LinkedHashMap<String, ActionItem>();
        // A project id that is null or has a non-digit character, such as "-5" or "12a", skips
        // every item and the empty map is returned.
        if (subject != null && StringUtils.isNumeric(subject.getProj_id())) {
            // Wraps the open directory with the form's revision and baseline, so links built from
            // it carry the same view.
            ArtifactRevision<ArtifactDto> target = new ArtifactRevision<ArtifactDto>(subject.getCurrentDirectory(), subject.getRevision(), subject.getBaseline());
            // One permission object for this user, project and directory answers every gate below.
            DirPermissions dirPermissions = new DirPermissions(user, NumberUtils.toInt(subject.getProj_id()),subject.getCurrentDirectory());
            String contextPath = request.getContextPath();

            if (target.getBaseline()==null) {	// only when not showing baseline
                boolean isBaselineTag = (target.getDto()!=null && target.getDto().isA(12));
                if (!isBaselineTag) {
                    String addDirLink;
                    String newFileLink;
                    String newNoteLink;

                    ProjectDto project = null;
                    ArtifactDto artifact = null;
                    // A null current directory means the project root: links carry proj_id and
                    // only the project is looked up. Otherwise target.getUrlLink appends the
                    // directory to each prefix and only the artifact is looked up; both feed the
                    // baseline action.
                    if (subject.getCurrentDirectory()==null) {
                        addDirLink = contextPath+"/proj/doc/createDirectory.spr?proj_id="+subject.getProj_id();
                        newFileLink = contextPath+"/proj/doc/upload.do";
                        newNoteLink = contextPath+"/proj/doc/addWikiPage.do?proj_id="+subject.getProj_id();
                        project = projectDao.findById(Integer.valueOf(subject.getProj_id()));
                    } else {
                        addDirLink = target.getUrlLink(contextPath,"/proj/doc/createDirectory.spr?doc_id=");
                        newFileLink = target.getUrlLink(contextPath,"/proj/doc/upload.do?dir_id=");
                        newNoteLink = target.getUrlLink(contextPath,"/proj/doc/addWikiPage.do?dir_id=");
                        artifact = artifactDao.findById(Integer.valueOf(subject.getDoc_id()));
                    }

                    // All creation items share this gate, so without add permission none of them
                    // appear.
                    if (dirPermissions.canAddFile()) {
                        ActionItem newDirectoryAction = new ActionItem("document.type.directory.create.label",addDirLink);
                        newDirectoryAction.setIcon("/images/entity/directory.gif");
                        actions.put("newDirectory", newDirectoryAction);

                        ActionItem newFileAction = new ActionItem("document.type.file.create.label",newFileLink);
                        newFileAction.setIcon("/images/entity/document.gif");
                        actions.put("newFile", newFileAction);

                        // The note item points at "#" and opens newNoteLink through the launch_url
                        // script instead of normal navigation.
                        ActionItem newNoteAction = new ActionItem("document.type.wikiNote.create.label","#","javascript:launch_url('"+newNoteLink+"',null);");
                        newNoteAction.setIcon("/images/entity/wikinote.gif");
                        actions.put("newWikiNote", newNoteAction);

                        ActionItem newBaselineAction = BaselineActionMenuBuilder.createNewBaseLineAction(request, user, project, artifact);
                        // A null result means no baseline item is offered.
                        if( newBaselineAction != null ) {
                            newBaselineAction.setIcon("/images/baseline.gif");
                            actions.put( "newBaseline",  newBaselineAction );
                        }

                        // Reports can be created only inside a directory whose project grants this
                        // user tracker_report in the cached permissions; at the root artifact is
                        // null and the item is skipped.
                        if (artifact != null && artifact.getProject() != null && EntityCache.getInstance(user).getUserPermissions(EntityCache.PROJECT_TYPE, artifact.getProject().getId()).contains("tracker_report")) {
                            String newReportURL = contextPath + "/proj/report/new.do?dir_id=" + artifact.getId();
                            ActionItem newReportAction = new ActionItem("report.create.title",newReportURL);
                            newReportAction.setToolTip("report.create.tooltip");
                            newReportAction.setIcon("/images/entity/report.gif");
                            actions.put("newReport", newReportAction);
                        }
                    }

                    if (dirPermissions.canModifyDir()) {
                        actions.put("cut", new ActionItem("action.cut.label","cut"));
                    }

                    // Copy is added on every path once the project id is valid; only its place in
                    // the menu differs.
                    actions.put("copy", new ActionItem("action.copy.label","copy"));

                    if (dirPermissions.canAddFile()) {
                        // Paste needs both add permission and a session clipboard that reports a
                        // pasteable document; a missing clipboard just leaves the item out.
                        Clipboard clipboard = Clipboard.getInstance(request.getSession());
                        if(clipboard != null && clipboard.canPasteDocument()) {
                            actions.put("paste", new ActionItem("action.paste.label","paste"));                    
                        }
                    }

                    if (dirPermissions.canModifyDir()) {
                        actions.put("delete", new ActionItem("action.delete.label","delete"));
                        actions.put("permissions", new ActionItem("document.permissions.title","permissions"));
                    }
                    if (dirPermissions.canSubscribe()) {
                        actions.put("notification", new ActionItem("documents.notifications.title","notification"));
                    }
                    if (dirPermissions.canViewTrends()) {
                        // The trends link is for the whole project, not the open directory; for
                        // example context "/cb" and project 7 give
                        // "/cb/proj/doc/trends.do?proj_id=7".
                        String trendLink = contextPath+"/proj/doc/trends.do?proj_id="+subject.getProj_id();
                        actions.put("trends", new ActionItem("document.trends.title",trendLink));
                    }
                    if (dirPermissions.canViewTrash()) {
                        // The HTML entity in "&amp;" is written into the link itself, so the URL
                        // is expected to be emitted into markup without further escaping.
                        String trashLink = contextPath+"/proj/doc.do?trashMode=true&amp;proj_id="+subject.getProj_id();
                        actions.put("trash", new ActionItem("documents.viewTrash.title",trashLink));
                    }
                } else {
                    // The directory tests true for isA(12), so only copy is offered.
                    actions.put("copy", new ActionItem("action.copy.label","copy"));
                }
            } else {
                // A baseline is shown, so the menu is read-only apart from copy.
                actions.put("copy", new ActionItem("action.copy.label","copy"));
            }

            // Add the "Properties..." menu from AllArtifactActionsMenuBuilder if it's a directory
            if (subject.getCurrentDirectory() != null) {
                // The full directory menu is built only to borrow its Properties entry; all other
                // entries are dropped, and this runs in the baseline branch too.
                AllArtifactActionsMenuBuilder allArtifactActionsBuilder = new AllArtifactActionsMenuBuilder();
                Map<String, ActionItem> dirActions = allArtifactActionsBuilder.build(request, user, target);
                ActionItem propertiesAction = dirActions.get( "Properties" );
                if (propertiesAction != null) {
                    actions.put("Properties", propertiesAction);
                }
            }
        }

        return actions;

    }

    /**
     * Returns the project's document root link, or "#" when the current project or its id is null.
     * The request must be a ProjectRequestWrapper, else the cast throws ClassCastException.
     * Example: context "/cb" and project 42 give "/cb/proj/doc.do?proj_id=42".
     */
    public static String getDocumentsTopURL(HttpServletRequest request) {
        ProjectDto project = ((ProjectRequestWrapper)request).getCurrentProject();
        if(project != null && project.getId() != null) {
            String url = request.getContextPath()+"/proj/doc.do?proj_id="+project.getId();
            return url;
        }

        logger.debug("getDocumentTopURL() could not find project-id");
        return "#";
    }

}
