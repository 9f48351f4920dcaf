package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.servlet.docs.ArtifactConstants;
import com.oblavel.codebeamer.servlet.docs.DocumentManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * REST endpoints for directories (artifacts of type 2): reading live and revisioned content with
 * clamped paging, permissions, markup rendering, and create, update, delete, move and copy. Every
 * id-based operation first resolves the id through getDirectory, so it fails with not-found unless
 * the id names a directory.
 */
@Controller
public class ArtifactController extends AbstractJsonController {

    // Artifact types listed as the content of a directory
    public static final List<Integer> DIRECTORY_CONTENT_TO_LIST = Collections.unmodifiableList(Arrays.asList(new Integer[] { 1, 2 }));

    @RequestMapping(value = "/dir/{id}/history", method = RequestMethod.GET)
    @ResponseView(value = "DirDetails")
    public List<ArtifactDto> getDirectoryHistory(HttpServletRequest request, @PathVariable(value = "id") Integer id) {
        // The current user scopes the history lookup. The directory is validated first so that ids
        // which are not directories are rejected.
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactDto directory = getDirectory(request, id);
        final PaginatedDtoList<ArtifactDto> history = artifactDao.getRevisionHistory(user, directory.getId(), null, null);

        // A null history from the DAO is returned as an empty list, so the response is never null.
        return history != null ? history.getList() : Collections.<ArtifactDto>emptyList();
    }

    @SuppressWarnings("unchecked")
    @RequestMapping(value = "/dir/{id}/version/{version}", method = RequestMethod.GET)
    @ResponseView(value = "DirDetails")
    public ArtifactDto getDirectoryRevision(HttpServletRequest request, @PathVariable(value = "id") Integer id,
            @PathVariable(value = "version") Integer version) {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactRevision<ArtifactDto> revision = (ArtifactRevision<ArtifactDto>)artifactDao.findRevision(user, id, version);
        // Same type-2 test as getDirectory, applied to the stored revision. A null revision, a
        // revision without a DTO, or a revision of another artifact type all give the same
        // not-found path.
        if (revision != null && revision.getDto() != null && revision.getDto().isA(2)) {
            return revision.getDto();
        } else {
            throw new ResourceNotFoundException("/dir/" + id + "/version/" + version);
        }
    }

    @RequestMapping(value = "/dir/{id}/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView(value = "ArtifactOverviewPage")
    public PaginatedDtoList<ArtifactDto> getDirectoryContent(HttpServletRequest request, @PathVariable(value = "id") Integer id,
            @PathVariable(value = "pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize) {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactDto directory = getDirectory(request, id);
        final ProjectDto project = directory.getProject();
        // Page numbers below 1 are raised to 1. An explicit page size is clamped to 1..500 and a
        // missing one defaults to 100, so pagesize=0 gives 1 and pagesize=2000 gives 500. The list
        // starts empty with a full size of 0 and only carries the requested window into the
        // lookup.
        PaginatedDtoList<ArtifactDto> page = new PaginatedDtoList<>(Math.max(1, pageNo), pageSize != null
                ? Math.max(1, Math.min(pageSize, 500))
                : 100, null, 0);
        // The project id is passed as null when the directory has no project. The result replaces
        // the request page, so the response carries the manager's list and full size. The
        // Boolean.FALSE flag is passed through unchanged.
        page = artifactManager.findByParent(user, (project != null ? project.getId() : null), directory.getId(), DIRECTORY_CONTENT_TO_LIST,
                ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE, Boolean.FALSE, page);

        return page;
    }

    @SuppressWarnings("unchecked")
    @RequestMapping(value = "/dir/{id}/version/{version}/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView(value = "ArtifactOverviewPage")
    public PaginatedDtoList<ArtifactDto> getDirectoryBaselineContent(HttpServletRequest request, @PathVariable(value = "id") Integer id,
            @PathVariable(value = "version") Integer version, @PathVariable(value = "pageNo") int pageNo,
            @RequestParam(value = "pagesize", required = false) Integer pageSize) {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactRevision<ArtifactDto> revision = (ArtifactRevision<ArtifactDto>)artifactDao.findRevision(user, id, version);
        // This page is built before the revision check, but a missing or non-directory revision
        // still ends in a not-found error, so the page is only used on the success path. Page
        // clamping is the same as for the live directory content: at least page 1, size 1..500,
        // default 100.
        PaginatedDtoList<ArtifactDto> page = new PaginatedDtoList<>(Math.max(1, pageNo), pageSize != null
                ? Math.max(1, Math.min(pageSize, 500))
                : 100, null, 0);
        // A revision only counts when it exists, has a DTO, and that DTO is of type 2 (the same
        // test getDirectory uses). Any other artifact revision under this id is reported as not
        // found rather than listed.
        if (revision != null && revision.getDto() != null && revision.getDto().isA(2)) {
            final PaginatedDtoList<ArtifactRevision<ArtifactDto>> found =
                    artifactManager.findChildRevisions(user, null, revision, DIRECTORY_CONTENT_TO_LIST,
                    ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE, page);
            // The lookup returns revision wrappers. They are unwrapped into plain DTOs, and the
            // page number, page size and full list size are kept from the result, so the client
            // sees the paging the manager actually applied.
            page = new PaginatedDtoList<>(found.getPageNumber(), found.getObjectsPerPage(), ArtifactRevision.unwrap(found.getList()), found.getFullListSize());
        } else {
            throw new ResourceNotFoundException("/dir/" + id + "/version/" + version);
        }

        return page;
    }

    @RequestMapping(value = "/dir/{id}/permissions", method = RequestMethod.GET)
    @ResponseView
    public List<Map<String, Object>> getDirectoryPermissions(HttpServletRequest request, @PathVariable(value = "id") Integer id) {
        // Resolving the directory first means an id that is not a directory yields not-found
        // instead of another artifact's permissions.
        return getArtifactPermissions(request, getDirectory(request, id).getId());
    }

    @RequestMapping(value = "/dir/{id}/permissions", method = RequestMethod.PUT)
    @ResponseView
    public void setDirectoryPermissions(HttpServletRequest request, @PathVariable(value = "id") Integer id,
            @RequestParam(value = "recursive", required = false) Boolean recursive, @RequestBody final JsonNode permissions) {
        // The directory is checked first, for the same reason as in the getter. recursive may be
        // null and is passed through unchanged.
        setArtifactPermissions(request, getDirectory(request, id).getId(), recursive, permissions);
    }

    @RequestMapping(value = "/dir/{id}/wiki2html", method = RequestMethod.POST, produces = "text/html; charset=UTF-8")
    @ResponseBody
    public String transformDirMarkupToHtml(HttpServletRequest request, @PathVariable(value = "id") Integer id, @RequestBody String markup) {
        return transformToHtml(request, getDirectory(request, id), markup);
    }

    @RequestMapping(value = "/project/{projIdOrName}/dir/**", method = RequestMethod.GET)
    @ResponseView(value = "DirDetails")
    public ArtifactDto getDirectoryByProjectAndPath(HttpServletRequest request, @PathVariable(value = "projIdOrName") String projIdOrName,
            @RequestParam(value = "createIfNecessary", required = false) Boolean createIfNecessary)
            throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
        return getArtifactByProjectAndPath(request, projIdOrName, 2, createIfNecessary);
    }

    @RequestMapping(value = "/project/{projIdOrName}/dir/**", method = RequestMethod.DELETE)
    @ResponseView
    public void deleteDirectoryByProjectAndPath(HttpServletRequest request, @PathVariable(value = "projIdOrName") String projIdOrName)
            throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        // Resolves the path without creating anything. A delete must never create the directory it
        // is about to remove.
        final ArtifactDto directory = getDirectoryByProjectAndPath(request, projIdOrName, Boolean.FALSE);
        artifactManager.delete(user, Collections.singletonList(directory), request);
    }

    @RequestMapping(value = "/file/schema", method = RequestMethod.GET)
    @ResponseView(value = "FileDetails")
    public Class<ArtifactDto> describeFile(HttpServletRequest request) {
        // Returns the DTO class so the annotated view can describe the file schema. Only the view
        // name differs from the directory schema.
        return ArtifactDto.class;
    }

    @RequestMapping(value = "/dir/schema", method = RequestMethod.GET)
    @ResponseView(value = "DirDetails")
    public Class<ArtifactDto> describeDirectory(HttpServletRequest request) {
        return ArtifactDto.class;
    }

    @RequestMapping(value = "/dir", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseView
    public ArtifactDto createDirectory(HttpServletRequest request, @RequestView(value = "DirDetails") ArtifactDto dir)
            throws AccessRightsException, ChangeVetoedException, ArtifactNameConflictException {
        final UserDto user = ControllerUtils.getCurrentUser(request);
        // The target project or parent is checked before anything is created.
        checkProjectOrDirectory(request, user, dir);

        artifactManager.create(user, dir, null, request);

        // The same DTO that was passed to create is returned as the created resource.
        return dir;
    }

    @RequestMapping(value = "/dir", method = RequestMethod.PUT)
    @ResponseView
    public void updateDirectory(HttpServletRequest request, @RequestView(value = "DirDetails") ArtifactDto dir)
            throws AccessRightsException, ChangeVetoedException, ArtifactNameConflictException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        // A null body gives a null id, which getDirectory reports as not found. The stored
        // directory is loaded so that checkRelocation can compare it with the submitted one before
        // the update.
        final ArtifactDto original = getDirectory(request, dir != null ? dir.getId() : null);
        checkRelocation(request, original, dir);
        artifactManager.update(user, dir, null, request);
    }

    @RequestMapping(value = "/dir/{id}", method = RequestMethod.GET)
    @ResponseView(value = "DirDetails")
    public ArtifactDto getDirectory(HttpServletRequest request, @PathVariable(value = "id") Integer id) {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        // Directories are looked up through the per-user entity cache. A missing artifact and one
        // of another type both become a not-found error, so every caller that goes through here is
        // guaranteed a type-2 artifact.
        final ArtifactDto directory = EntityCache.getInstance(user).getArtifact(id);
        if (directory != null && directory.isA(2)) {
            return directory;
        } else {
            throw new ResourceNotFoundException("/dir/" + id);
        }
    }

    @RequestMapping(value = "/dir/{id}", method = RequestMethod.DELETE)
    @ResponseView
    public void deleteDirectory(HttpServletRequest request, @PathVariable(value = "id") Integer id) throws AccessRightsException,
            ChangeVetoedException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactDto directory = getDirectory(request, id);
        artifactManager.delete(user, Collections.singletonList(directory), request);
    }

    @RequestMapping(value = "/dir/{dirId}/moveTo/project/{projIdOrName:.+}", method = RequestMethod.PUT)
    @ResponseView
    public void moveDirectoryToProject(HttpServletRequest request, @PathVariable(value = "dirId") Integer dirId,
            @PathVariable(value = "projIdOrName") String projIdOrName, @RequestParam(value = "overwrite", required = false) Boolean overwrite)
            throws AccessRightsException, ArtifactNameConflictException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactDto directory = getDirectory(request, dirId);
        final ProjectDto project = projectController.getProject(request, projIdOrName);
        // Moving to a project uses a new, unsaved DTO that carries only the project as its
        // destination. The overwrite flag is true only when it is explicitly true, so null counts
        // as false.
        final ArtifactDto destination = new ArtifactDto();
        destination.setProject(project);

        artifactManager.move(request, user, Collections.singletonList(directory), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
    }

    @RequestMapping(value = "/dir/{dirId}/moveTo/project/{projIdOrName}/dir/**", method = RequestMethod.PUT)
    @ResponseView
    public void moveDirectoryToProjectDir(HttpServletRequest request, @PathVariable(value = "dirId") Integer dirId,
            @PathVariable(value = "projIdOrName") String projIdOrName,
            @RequestParam(value = "createIfNecessary", required = false) Boolean createIfNecessary,
            @RequestParam(value = "overwrite", required = false) Boolean overwrite)
            throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException, ChangeVetoedException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactDto directory = getDirectory(request, dirId);
        // The destination path must resolve to a type-2 artifact. createIfNecessary may create it
        // before the move runs.
        final ArtifactDto destination = getArtifactByProjectAndPath(request, projIdOrName, 2, createIfNecessary);

        artifactManager.move(request, user, Collections.singletonList(directory), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
    }

    @RequestMapping(value = "/dir/{dirId}/moveTo/dir/{destId}", method = RequestMethod.PUT)
    @ResponseView
    public void moveDirectoryToDir(HttpServletRequest request, @PathVariable(value = "dirId") Integer dirId,
            @PathVariable(value = "destId") Integer destId, @RequestParam(value = "overwrite", required = false) Boolean overwrite)
            throws AccessRightsException, ArtifactNameConflictException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactDto dir = getDirectory(request, dirId);
        // Both the source and the destination must be live directories.
        final ArtifactDto dest = getDirectory(request, destId);

        artifactManager.move(request, user, Collections.singletonList(dir), dest, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
    }

    @RequestMapping(value = "/dir/{dirId}/copyTo/project/{projIdOrName:.+}", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseView
    public ArtifactDto copyDirectoryToProject(HttpServletRequest request, @PathVariable(value = "dirId") Integer dirId,
            @PathVariable(value = "projIdOrName") String projIdOrName, @RequestParam(value = "overwrite", required = false) Boolean overwrite)
            throws AccessRightsException, ArtifactNameConflictException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactDto directory = getDirectory(request, dirId);
        final ProjectDto project = projectController.getProject(request, projIdOrName);
        final ArtifactDto destination = new ArtifactDto();
        destination.setProject(project);

        final Map<ArtifactDto, ArtifactDto> copied =
                artifactManager.copy(request, user, Collections.singletonList(directory), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
        // The copy map is keyed by source artifact, and the created copy is looked up by the same
        // directory object that was passed in. If the manager puts no entry for it, the method
        // returns null.
        final ArtifactDto copy = copied.get(directory);

        return copy;
    }

    @RequestMapping(value = "/dir/{dirId}/copyTo/project/{projIdOrName}/dir/**", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseView
    public ArtifactDto copyDirectoryToProjectDir(HttpServletRequest request, @PathVariable(value = "dirId") Integer dirId,
            @PathVariable(value = "projIdOrName") String projIdOrName,
            @RequestParam(value = "createIfNecessary", required = false) Boolean createIfNecessary,
            @RequestParam(value = "overwrite", required = false) Boolean overwrite)
            throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException, ChangeVetoedException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactDto directory = getDirectory(request, dirId);
        final ArtifactDto destination = getArtifactByProjectAndPath(request, projIdOrName, 2, createIfNecessary);

        final Map<ArtifactDto, ArtifactDto> copied =
                artifactManager.copy(request, user, Collections.singletonList(directory), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
        final ArtifactDto copy = copied.get(directory);

        return copy;
    }

    @RequestMapping(value = "/dir/{dirId}/copyTo/dir/{destId}", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseView
    public ArtifactDto copyDirectoryToDir(HttpServletRequest request, @PathVariable(value = "dirId") Integer dirId,
            @PathVariable(value = "destId") Integer destId, @RequestParam(value = "overwrite", required = false) Boolean overwrite)
            throws AccessRightsException, ArtifactNameConflictException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactDto dir = getDirectory(request, dirId);
        final ArtifactDto dest = getDirectory(request, destId);

        final Map<ArtifactDto, ArtifactDto> copied =
                artifactManager.copy(request, user, Collections.singletonList(dir), dest, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
        final ArtifactDto copy = copied.get(dir);

        return copy;
    }

    @RequestMapping(value = "/dir/{dirId}/version/{version}/copyTo/project/{projIdOrName:.+}", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseView
    @SuppressWarnings("unchecked")
    public ArtifactDto copyDirectoryRevisionToProject(HttpServletRequest request, @PathVariable(value = "dirId") Integer dirId,
            @PathVariable(value = "version") Integer version, @PathVariable(value = "projIdOrName") String projIdOrName,
            @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactRevision<ArtifactDto> dirRev = (ArtifactRevision<ArtifactDto>)artifactDao.findRevision(user, dirId, version);
        final ProjectDto project = projectController.getProject(request, projIdOrName);
        final ArtifactDto destination = new ArtifactDto();
        // The destination and the project lookup are built before the type check, so an unknown
        // project fails before a missing revision is reported. Only a type-2 revision is copied.
        if (dirRev != null && dirRev.getDto() != null && dirRev.getDto().isA(2)) {
            destination.setProject(project);

            final Map<ArtifactDto, ArtifactDto> copied =
                    artifactManager.copy(request, user, Collections.singletonList(dirRev), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
            // The copy map is keyed by the revision's DTO, not by the wrapper that was passed in,
            // so the lookup uses dirRev.getDto().
            final ArtifactDto copy = copied.get(dirRev.getDto());

            return copy;
        } else {
            throw new ResourceNotFoundException("/dir/" + dirId + "/version/" + version);
        }
    }

    @RequestMapping(value = "/dir/{dirId}/version/{version}/copyTo/project/{projIdOrName}/dir/**", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseView
    @SuppressWarnings("unchecked")
    public ArtifactDto copyDirectoryRevisionToProjectDir(HttpServletRequest request, @PathVariable(value = "dirId") Integer dirId,
            @PathVariable(value = "version") Integer version, @PathVariable(value = "projIdOrName") String projIdOrName,
            @RequestParam(value = "createIfNecessary", required = false) Boolean createIfNecessary,
            @RequestParam(value = "overwrite", required = false) Boolean overwrite)
            throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException, ChangeVetoedException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactRevision<ArtifactDto> dirRev = (ArtifactRevision<ArtifactDto>)artifactDao.findRevision(user, dirId, version);
        final ArtifactDto destination = getArtifactByProjectAndPath(request, projIdOrName, 2, createIfNecessary);
        // The destination path is resolved, and created if asked, before the source revision is
        // checked. With createIfNecessary, a request for a missing revision can therefore still
        // create the destination directory.
        if (dirRev != null && dirRev.getDto() != null && dirRev.getDto().isA(2)) {
            final Map<ArtifactDto, ArtifactDto> copied =
                    artifactManager.copy(request, user, Collections.singletonList(dirRev), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
            final ArtifactDto copy = copied.get(dirRev.getDto());

            return copy;
        } else {
            throw new ResourceNotFoundException("/dir/" + dirId + "/version/" + version);
        }
    }

    @RequestMapping(value = "/dir/{dirId}/version/{version}/copyTo/dir/{destId}", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseView
    @SuppressWarnings("unchecked")
    public ArtifactDto copyDirectoryRevisionToDir(HttpServletRequest request, @PathVariable(value = "dirId") Integer dirId,
            @PathVariable(value = "version") Integer version, @PathVariable(value = "destId") Integer destId,
            @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ArtifactRevision<ArtifactDto> dirRev = (ArtifactRevision<ArtifactDto>)artifactDao.findRevision(user, dirId, version);
        // The destination must itself be a live directory. Otherwise getDirectory throws not-found
        // before the revision is checked.
        final ArtifactDto destDir = getDirectory(request, destId);
        if (dirRev != null && dirRev.getDto() != null && dirRev.getDto().isA(2)) {
            final Map<ArtifactDto, ArtifactDto> copied =
                    artifactManager.copy(request, user, Collections.singletonList(dirRev), destDir, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
            final ArtifactDto copy = copied.get(dirRev.getDto());

            return copy;
        } else {
            throw new ResourceNotFoundException("/dir/" + dirId + "/version/" + version);
        }
    }

    @Autowired
    private ArtifactDaoImpl artifactDao;

    @Autowired
    private ArtifactManager artifactManager;

    @Autowired
    private ProjectController projectController;

    /**
     * Returns the root level documents of the given project baseline as a flat list.
     */
    @RequestMapping(value = "/project/{projIdOrName}/version/{version}/documents/page/{pageNo}", method = RequestMethod.GET)
    @ResponseView(value = "ArtifactOverviewPage")
    public PaginatedDtoList<ArtifactDto> listProjectBaselineArtifacts(HttpServletRequest request,
            @PathVariable(value = "projIdOrName") String projIdOrName, @PathVariable(value = "version") Integer version,
            @PathVariable(value = "pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize) {
        final UserDto user = ControllerUtils.getCurrentUser(request);

        final ProjectDto project = projectController.getProject(request, projIdOrName);
        final Baseline baseline = artifactDao.getBaseline(version);
        // Same clamping as the directory listings: page at least 1, size 1..500, default 100.
        PaginatedDtoList<ArtifactDto> page = new PaginatedDtoList<>(Math.max(1, pageNo), pageSize != null
                ? Math.max(1, Math.min(pageSize, 500))
                : 100, null, 0);
        // The baseline revision wrapper carries the baseline id, or null when no baseline exists
        // for this version. project.getId() is read directly, so this code adds no null guard for
        // the project.
        final PaginatedDtoList<ArtifactRevision<ArtifactDto>> found = artifactManager.findChildRevisions(user, project.getId(),
                new ArtifactRevision<ArtifactDto>((baseline != null ? baseline.getId() : null), null, baseline), DIRECTORY_CONTENT_TO_LIST,
                ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE, page);
        // Unwraps the revisions into DTOs and keeps the manager's paging figures, as
        // getDirectoryBaselineContent does.
        page = new PaginatedDtoList<>(found.getPageNumber(), found.getObjectsPerPage(), ArtifactRevision.unwrap(found.getList()),
                found.getFullListSize());

        return page;
    }

}
