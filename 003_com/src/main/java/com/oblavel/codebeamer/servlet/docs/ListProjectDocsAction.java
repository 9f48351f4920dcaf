package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.ProjectRequestWrapper;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.util.Collections;
import java.util.List;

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
import org.displaytag.properties.SortOrderEnum;

/**
 * Struts action that lists one page of a project's documents in list, search or trash mode. The
 * project comes from the resource in the URI, else the request's current project, else the form's
 * current directory.
 */
public class ListProjectDocsAction extends AutowiringAction {
    private static final Logger log = Logger.getLogger(ListProjectDocsAction.class);

    /**
     * the HTTP request parameter: e.g. page?page=1
     */
    public static final String PAGE_NO = "page";

    /**
     * the HTTP request parameter and attribute for the page size, e.g. pagesize=20
     */
    public static final String PAGE_SIZE = "pagesize";

    /**
     * the HTTP request attribute holding the item count. <br/>
     * The number of item is shown in the property getFullListSize()
     */
    public static final String ITEM_COUNT = "itemNumber";

    /**
     * default page size, used when no valid page size is requested
     */
    public static final int MIN_PAGE_SIZE = 20;

    /**
     * maximum number of items can be listed on a page
     */
    public static final int MAX_PAGE_SIZE = 500;
    private ArtifactManager artifactManager;
    private GroupRolePermissionDao groupRolePermissionDao;

    /**
     * Returns null when no project can be resolved. A permission error still forwards to "success"
     * with a message. Any other failure returns the input forward.
     */
    @Override
    public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        ListDocumentForm listForm = (ListDocumentForm) form;

        String docId = null;
        ProjectDto project = null;

        // get the doc id from the uri
        ProjectAwareDto projectAware = ((ProjectRequestWrapper) request).getCurrentProjectAware();
        // A resource resolved from the URI gives the project. If it is an artifact, its id becomes
        // doc_id, which also skips the ACTIVE_TAB folder lookup below.
        if (projectAware != null) { // we have the resource itself!
            project = projectAware.getProject();

            if (projectAware instanceof ArtifactDto) { // it is artifact
                docId = ((ArtifactDto) projectAware).getId().toString();

                // set the doc_id to the form
                listForm.setDoc_id(docId);
            }
        } else { // try to get from request scope
            project = ((ProjectRequestWrapper) request).getCurrentProject();
            if (project == null && listForm.getCurrentDirectory() != null) { // cannot resolve resource
                project = listForm.getCurrentDirectory().getProject();
            }
        }

        // docId is only set when the URI named an artifact, so this message may show null.
        if (project == null || project.getId() == null) {
            log.warn("Cannot find project for doc-id <" + docId + ">");
            return null;
        }

        // set the project in to the current form
        listForm.setProj_id(project.getId().toString());

        //Refresh the form after the project swithcing to refresh right panel areas too
        if (listForm.getCurrentDirectory() != null && !project.equals(listForm.getCurrentDirectory().getProject())) {
            listForm.reset(mapping, request);
            listForm.setCurrentDirectory(null);
            listForm.setDoc_id(docId);
        }

        // check user permission
        UserDto user = (UserDto) request.getUserPrincipal();
        // Computed once; it gates both emptying the trash and viewing it.
        boolean projectAdmin = Acl.hasUserPermission(user, "project_admin", //
                new GroupDto(null, 2, project.getId()));

        try {

            // Trash Bin
            {
                // A missing parameter yields false. Emptying runs before the listing, so the same
                // response already shows the emptied trash.
                Boolean emptyTrash = Boolean.valueOf(request.getParameter("emptyTrash"));
                if (emptyTrash && projectAdmin) {
                    if (log.isInfoEnabled())
                        log.info("Empty document trash...");
                    artifactManager.deleteAllRemoved(user, PersistenceUtils.createSingleItemList(project));
                }
            }

            // Reset to 1 on every request; findDocumentFolder may change it. Type 1 selects
            // DOCUMENT_TYPES_TO_LIST below.
            listForm.setObjectType(1);

            // check for magic ACTIVE_TAB parameter (create and route to the specific folder)
            if (docId == null) {
                // Only when the URI named no artifact, so ACTIVE_TAB never overrides an explicit
                // document.
                findDocumentFolder(request, user, project, listForm);
            }

            // get the requested  folder
            ArtifactDto directory = null;
            // A null doc_id yields null. A non-numeric one throws NumberFormatException and ends
            // in the generic error branch.
            Integer dirId = NumberUtils.createInteger(listForm.getDoc_id());
            // Zero or negative ids mean the project root, passed on as a null parent. A directory
            // the finder does not return is reported as a permission error.
            if (dirId != null && dirId.intValue() > 0) { // set the parent
                directory = artifactManager.findById(user, dirId);

                if (directory == null) {
                    throw new AccessRightsException("Directory: " + listForm.getDoc_id());
                }
            } else {
                dirId = null;
            }
            listForm.setCurrentDirectory(directory);

            // get the requested page number
            int pageNo = Math.max(1, NumberUtils.toInt(request.getParameter(PAGE_NO), 1));

            // get the page size
            int pageSize = NumberUtils.toInt(request.getParameter(PAGE_SIZE));
            if (pageSize <= 0) {
                pageSize = MIN_PAGE_SIZE;
            } else {
                pageSize = Math.min(pageSize, MAX_PAGE_SIZE);
            }
            // Empty carrier for page number, size and sort; each finder returns the filled page
            // that replaces it.
            PaginatedDtoList<ArtifactDto> page = new PaginatedDtoList<ArtifactDto>(pageNo, pageSize,
                    Collections.EMPTY_LIST, 0);

            // see displaytag doc sort
            page.setSortCriterion(request.getParameter("sort"));
            // The direction applies only with a sort column. Anything but "desc"
            // (case-insensitive) sorts ascending.
            if (StringUtils.isNotBlank(page.getSortCriterion())) {
                page.setSortDirection(StringUtils.equalsIgnoreCase(request.getParameter("dir"), "desc")
                        ? SortOrderEnum.DESCENDING : SortOrderEnum.ASCENDING);
            }

            List<Integer> objectTypes = (listForm.getObjectType() == 1)
                    ? ArtifactConstants.DOCUMENT_TYPES_TO_LIST : Collections.singletonList(Integer.valueOf(listForm.getObjectType()));

            boolean trashMode = listForm.isTrashMode();
            // Non-admins are forced out of trash mode, and the form is updated so the view
            // matches.
            if (!projectAdmin) {
                trashMode = false;
                listForm.setTrashMode(trashMode); // force false
            }

            // Trash takes precedence over search, search over plain listing. Trash mode ignores
            // the directory and object types.
            if (trashMode) { // trash mode
                page = artifactManager.findRemoved(user, project.getId(), null,
                        ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE, page);
            } else if (StringUtils.isNotEmpty(listForm.getSearchPattern())) { // search mode
                page = artifactManager.findByPattern(user, project.getId(), dirId, listForm.getSearchPattern(),
                        objectTypes, ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE, Boolean.FALSE, page);
            } else { // list mode
                page = artifactManager.findByParent(user, project.getId(), dirId, //
                        objectTypes, ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE, Boolean.FALSE, page);
            }
            listForm.setContent(page);

            // set the page size
            request.setAttribute(PAGE_SIZE, pageSize);
            // save the real size: limit to the maximum document
            request.setAttribute(ITEM_COUNT, Math.min(MAX_PAGE_SIZE, page.getFullListSize()));

        } catch (AccessRightsException e) {
            log.warn("AccessRightsException", e);

            listForm.setCurrentDirectory(null);
            listForm.setContent(null);
            // create the action messages to display
            ActionMessages errors = new ActionMessages();

            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.permission"));
            saveErrors(request, errors);

        } catch (Throwable ex) {
            log.error(ex.getMessage(), ex);

            listForm.setCurrentDirectory(null);
            listForm.setContent(null);
            // create the action messages to display
            ActionMessages errors = new ActionMessages();

            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", ex.getMessage()));
            saveErrors(request, errors);

            return mapping.getInputForward();
        }

        // forward to the success page
        ActionForward fwd = mapping.findForward("success");
        log.info("Forward to " + fwd.getName() + " path: " + fwd.getPath());
        return fwd;
    }

    /**
     * Acts only when ACTIVE_TAB is present. "report" lists type 5 from the root. "xdocs" routes to
     * the "[# km #]" folder, creating it if needed. Any other value lists type 1 from the root.
     * Trash mode is always cleared.
     */
    protected void findDocumentFolder(HttpServletRequest request, UserDto user, ProjectDto project,
            ListDocumentForm form) throws DocumentSccException, ChangeVetoedException, AccessRightsException,
            ArtifactNameConflictException {
        String active_tab = request.getParameter("ACTIVE_TAB");
        if (active_tab == null) {
            return;
        }

        int objectType = 1;
        String docId = null;

        if (active_tab.equals("report")) {
            objectType = 5;
        } else if (active_tab.equals("xdocs")) {
            ArtifactDto dir = new ArtifactDto();
            dir.setTypeId(2);
            dir.setProject(project);
            dir.setName("[# km #]");

            ArtifactDto xdoc = artifactManager.findByExample(user, dir);
            // An existing folder is used only if it exists and is readable; otherwise it is
            // written through update.
            if (xdoc != null && xdoc.isExists() && xdoc.isReadable()) {
                docId = xdoc.getId().toString();
            } else {
                // assert that [# km #] exists
                try {
                    artifactManager.update(user, dir, new ActionData(request));
                } catch (AccessRightsException arx) { // cannot create
                    // The folder may exist but be hidden from this user. In that case its group
                    // permissions are wiped and the defaults set up again. If it does not exist at
                    // all, it is created as the project's creator.
                    xdoc = artifactManager.findByExample(null, dir); // look for the artifact: ignore access rights!
                    if (xdoc != null) {
                        // cleanup the permissions
                        GroupDto group = Acl.findGroup(xdoc.getId().intValue(), 5);
                        groupRolePermissionDao.deleteByGroupId(group.getId()); // remove all permission
                        artifactManager.setupPermissions(xdoc, group); // setup the default permission

                        dir = xdoc; // use the artifact
                    } else { // force to create the artifact
                        artifactManager.create(project.getCreatedBy(), dir, new ActionData(request));
                    }
                }

                // OK! it is created
                docId = dir.getId().toString();
            }
        }

        // set the parameter
        form.setDoc_id(docId);
        form.setObjectType(objectType);
        form.setTrashMode(false);
    }

    public void setArtifactManager(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }

    public void setGroupRolePermissionDao(GroupRolePermissionDao groupRolePermissionDao) {
        this.groupRolePermissionDao = groupRolePermissionDao;
    }
}
