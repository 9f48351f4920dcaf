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
import com.oblavel.codebeamer.persistence.dto.ArtifactAccessLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactAccessStatsDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.servlet.docs.DocumentManager;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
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

@Controller
public class ArtifactController extends AbstractJsonController {
	
	@Autowired
	private ArtifactDaoImpl artifactDao;
	
	@Autowired
	private ArtifactManager artifactManager;
	
	@Autowired
	private ProjectController projectController;
	
	@RequestMapping(value = "/file", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ArtifactDto createFile(HttpServletRequest request, @RequestView("FileDetails") ArtifactDto file) throws AccessRightsException, ChangeVetoedException, ArtifactNameConflictException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The uploaded content is read before any checks, so a malformed upload fails with
		// IOException before permissions are looked at.
		BinaryStreamDto content = getFileContent(request);

		// The target project or directory is validated before anything is stored. A failure here
		// leaves nothing created.
		checkProjectOrDirectory(request, user, file);

		artifactManager.create(user, file, content, request);
		// The same DTO is returned because create fills in its server-side fields, such as the id.
		return file;
	}
	
	@RequestMapping(value = "/file", method = RequestMethod.PUT)
	@ResponseView
	public void updateFile(HttpServletRequest request, @RequestView("FileDetails") ArtifactDto file) throws AccessRightsException, ChangeVetoedException, ArtifactNameConflictException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		BinaryStreamDto content = getFileContent(request);

		// The stored file is fetched first so checkRelocation can compare it with the submitted
		// DTO. A null body passes a null id, and any id that does not resolve to a file makes
		// getFile throw ResourceNotFoundException before anything is updated.
		checkRelocation(request, getFile(request, file != null ? file.getId() : null), file);
		artifactManager.update(user, file, content, request);
	}
	
	@RequestMapping(value = "/file/{id}", method = RequestMethod.GET)
	@ResponseView("FileDetails")
	public ArtifactDto getFile(HttpServletRequest request, @PathVariable("id") Integer id) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto file = EntityCache.getInstance(user).getArtifact(id);
		// The cache can return artifacts that fail isA(1). Those answer 404 exactly like a missing
		// id, so the other endpoints can rely on getFile yielding only matching artifacts.
		if (file != null && file.isA(1)) {
			return file;
		}
		
		throw new ResourceNotFoundException("/file/" + id);
	}
	
	@RequestMapping(value = "/file/{id}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteFile(HttpServletRequest request, @PathVariable("id") Integer id) throws AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto file = getFile(request, id);
		artifactManager.delete(user, Collections.singletonList(file), request);
	}

	/**
	 * The ":.+" pattern keeps everything after the last dot in the project name. Without it,
	 * Spring's suffix matching would treat the dot as an extension and drop it.
	 */
	@RequestMapping(value = "/file/{fileId}/moveTo/project/{projIdOrName:.+}", method = RequestMethod.PUT)
	@ResponseView
	public void moveFileToProject(HttpServletRequest request, @PathVariable("fileId") Integer fileId, @PathVariable("projIdOrName") String projIdOrName, @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto file = getFile(request, fileId);
		
		ProjectDto project = projectController.getProject(request, projIdOrName);
		// This DTO has only a project set, no directory, so it stands for the project's top level
		// as the move target.
		ArtifactDto destination = new ArtifactDto();
		destination.setProject(project);

		// Boolean.TRUE.equals treats an absent overwrite parameter (null) as false, so a name
		// clash is not silently replaced.
		artifactManager.move(request, user, Collections.singletonList(file), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
	}
	
	/**
	 * The directory path is whatever the "**" segment matches. getArtifactByProjectAndPath reads
	 * it from the request with type 2, and may create it when createIfNecessary is true.
	 */
	@RequestMapping(value = "/file/{fileId}/moveTo/project/{projIdOrName}/dir/**", method = RequestMethod.PUT)
	@ResponseView
	public void moveFileToProjectDir(HttpServletRequest request, @PathVariable("fileId") Integer fileId, @PathVariable("projIdOrName") String projIdOrName, @RequestParam(value = "createIfNecessary", required = false) Boolean createIfNecessary, @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto file = getFile(request, fileId);
		ArtifactDto destination = getArtifactByProjectAndPath(request, projIdOrName, 2, createIfNecessary);

		artifactManager.move(request, user, Collections.singletonList(file), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
	}
	
	@RequestMapping(value = "/file/{fileId}/moveTo/dir/{dirId}", method = RequestMethod.PUT)
	@ResponseView
	public void moveFileToDir(HttpServletRequest request, @PathVariable("fileId") Integer fileId, @PathVariable("dirId") Integer dirId, @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto file = getFile(request, fileId);
		ArtifactDto dir = getDirectory(request, dirId);

		artifactManager.move(request, user, Collections.singletonList(file), dir, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
	}
	
	@RequestMapping(value = "/file/{fileId}/copyTo/project/{projIdOrName:.+}", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ArtifactDto copyFileToProject(HttpServletRequest request, @PathVariable("fileId") Integer fileId, @PathVariable("projIdOrName") String projIdOrName, @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException  {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto file = getFile(request, fileId);

		ProjectDto project = projectController.getProject(request, projIdOrName);
		ArtifactDto destination = new ArtifactDto();
		destination.setProject(project);

		Map<ArtifactDto, ArtifactDto> copied = artifactManager.copy(request, user, Collections.singletonList(file), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
		// copy returns a map from each source artifact to its new copy. The lookup key must be the
		// same file object passed in the singleton list. If the manager produced no entry for it,
		// the endpoint answers 201 with a null body.
		ArtifactDto copy = copied.get(file);
		return copy;
	}
	
	@RequestMapping(value = "/file/{fileId}/copyTo/project/{projIdOrName}/dir/**", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ArtifactDto copyFileToProjectDir(HttpServletRequest request, @PathVariable("fileId") Integer fileId, @PathVariable("projIdOrName") String projIdOrName, @RequestParam(value = "createIfNecessary", required = false) Boolean createIfNecessary, @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto file = getFile(request, fileId);
		
		ArtifactDto destination = getArtifactByProjectAndPath(request, projIdOrName, 2, createIfNecessary);

		Map<ArtifactDto, ArtifactDto> copied = artifactManager.copy(request, user, Collections.singletonList(file), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
		ArtifactDto copy = copied.get(file);
		return copy;
	}
	
	@RequestMapping(value = "/file/{fileId}/copyTo/dir/{dirId}", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ArtifactDto copyFileToDir(HttpServletRequest request, @PathVariable("fileId") Integer fileId, @PathVariable("dirId") Integer dirId, @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto file = getFile(request, fileId);
		ArtifactDto dir = getDirectory(request, dirId);

		Map<ArtifactDto, ArtifactDto> copied = artifactManager.copy(request, user, Collections.singletonList(file), dir, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
		ArtifactDto copy = copied.get(file);
		return copy;
	}
	
	@RequestMapping(value = "/file/{fileId}/version/{version}/copyTo/project/{projIdOrName:.+}", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ArtifactDto copyFileRevisionToProject(HttpServletRequest request, @PathVariable("fileId") Integer fileId, @PathVariable("version") Integer version, @PathVariable("projIdOrName") String projIdOrName, @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException  {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactRevision<ArtifactDto> fileRev = artifactDao.findRevision(user, fileId, version);

		ProjectDto project = projectController.getProject(request, projIdOrName);
		ArtifactDto destination = new ArtifactDto();

		// The target project is resolved before the revision is checked, so an unknown project
		// fails first even when the revision is also missing. The destination only gets its
		// project once the revision has passed the isA(1) check.
		if (fileRev != null && fileRev.getDto() != null && fileRev.getDto().isA(1)) {
			destination.setProject(project);
			Map<ArtifactDto, ArtifactDto> copied = artifactManager.copy(request, user, Collections.singletonList(fileRev), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
			// The copy map is keyed by the revision's DTO, not by the ArtifactRevision wrapper
			// that was passed in, so the lookup must use fileRev.getDto().
			ArtifactDto copy = copied.get(fileRev.getDto());
			return copy;
		}
		
		throw new ResourceNotFoundException("/file/" + fileId + "/version/" + version);
	}

	@RequestMapping(value = "/file/{fileId}/version/{version}/copyTo/project/{projIdOrName}/dir/**", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ArtifactDto copyFileRevisionToProjectDir(HttpServletRequest request, @PathVariable("fileId") Integer fileId, @PathVariable("version") Integer version, @PathVariable("projIdOrName") String projIdOrName, @RequestParam(value = "createIfNecessary", required = false) Boolean createIfNecessary, @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactRevision<ArtifactDto> fileRev = artifactDao.findRevision(user, fileId, version);
		// The destination is resolved before the revision is checked. With createIfNecessary true,
		// missing directories can therefore be created even when the request then ends in
		// ResourceNotFoundException.
		ArtifactDto destination = getArtifactByProjectAndPath(request, projIdOrName, 2, createIfNecessary);

		if (fileRev != null && fileRev.getDto() != null && fileRev.getDto().isA(1)) {
			Map<ArtifactDto, ArtifactDto> copied = artifactManager.copy(request, user, Collections.singletonList(fileRev), destination, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
			ArtifactDto copy = copied.get(fileRev.getDto());
			return copy;
		}
		
		throw new ResourceNotFoundException("/file/" + fileId + "/version/" + version);
	}
	
	@RequestMapping(value = "/file/{fileId}/version/{version}/copyTo/dir/{dirId}", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ArtifactDto copyFileRevisionToDir(HttpServletRequest request, @PathVariable("fileId") Integer fileId, @PathVariable("version") Integer version, @PathVariable("dirId") Integer dirId, @RequestParam(value = "overwrite", required = false) Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactRevision<ArtifactDto> fileRev = artifactDao.findRevision(user, fileId, version);
		// The directory is looked up before the revision, so a bad dirId is reported in preference
		// to a missing revision.
		ArtifactDto dir = getDirectory(request, dirId);

		if (fileRev != null && fileRev.getDto() != null && fileRev.getDto().isA(1)) {
			Map<ArtifactDto, ArtifactDto> copied = artifactManager.copy(request, user, Collections.singletonList(fileRev), dir, Boolean.TRUE.equals(overwrite), DocumentManager.DOCUMENTS);
			ArtifactDto copy = copied.get(fileRev.getDto());
			return copy;
		}
		
		throw new ResourceNotFoundException("/file/" + fileId + "/version/" + version);
	}

	@RequestMapping(value = "/file/{id}/history", method = RequestMethod.GET)
	@ResponseView("FileDetails")
	public List<ArtifactDto> getFileHistory(HttpServletRequest request, @PathVariable("id") Integer id) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		ArtifactDto file = getFile(request, id);
		PaginatedDtoList<ArtifactDto> history = artifactDao.getRevisionHistory(user, file.getId(), null, null);
		// The DAO may return null when there is no history. An empty list is returned then, so
		// clients always get a JSON array.
		return (history != null ? history.getList() : Collections.emptyList());
	}
	
	@RequestMapping(value = "/file/{id}/version/{version}", method = RequestMethod.GET)
	@ResponseView("FileDetails")
	public ArtifactDto getFileRevision(HttpServletRequest request, @PathVariable("id") Integer id, @PathVariable("version") Integer version) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		
		ArtifactRevision<ArtifactDto> revision = artifactDao.findRevision(user, id, version);
		// A revision that exists but fails the isA(1) check is treated as not found, matching
		// getFile.
		if (revision != null && revision.getDto() != null && revision.getDto().isA(1)) {
			return revision.getDto();
		}
		
		throw new ResourceNotFoundException("/file/" + id + "/version/" + version);
	}
	
	@RequestMapping(value = "/file/{id}/content", method = RequestMethod.GET)
	public String downloadFile(HttpServletRequest request, @PathVariable("id") Integer id) throws IllegalArgumentException {
		ArtifactDto file = getFile(request, id);
		// This is a server-side forward, not a redirect. The name goes into the URL path and the
		// id into the query, and the forwarded handler streams the content.
		return "forward:" + DisplayDocument.buildUrl(file.getName()) + "?artifact_id=" + file.getId();
	}

	@RequestMapping(value = "/file/{id}/version/{version}/content", method = RequestMethod.GET)
	public String downloadFileRevision(HttpServletRequest request, @PathVariable("id") Integer id, @PathVariable("version") Integer version) throws IllegalArgumentException {
		ArtifactDto fileRevision = getFileRevision(request, id, version);
		// The extra revision parameter makes the forwarded handler serve that version instead of
		// the head. Validity was already checked by getFileRevision.
		return "forward:" + DisplayDocument.buildUrl(fileRevision.getName()) + "?artifact_id=" + fileRevision.getId() + "&revision=" + version;
	}
	
	@RequestMapping(value = "/file/{id}/version/{version}/restore", method = RequestMethod.PUT)
	public void restoreFileRevision(HttpServletRequest request, @PathVariable("id") Integer id, @PathVariable("version") Integer version) throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// getFile runs first so the id must name a current file. getFileRevision then throws
		// ResourceNotFoundException if that version is absent or is not a file.
		ArtifactDto headRevision = getFile(request, id);
		ArtifactDto fileRevision = getFileRevision(request, id, version);

		BinaryStreamDto fileContent = artifactDao.getFileContent(fileRevision);

		// The head revision is cloned so name, location and other metadata stay as they are now.
		// Only the content comes from the old revision. The restore is saved as a new update on
		// top of history and does not rewind it.
		ArtifactDto restoredFile = headRevision.clone();
		restoredFile.setLastModifiedBy(user);
		restoredFile.setLastModifiedAt(new Date());
		// The comment records the restored version number, for example "Restored version 3", so
		// the new revision shows where its content came from.
		restoredFile.setComment("Restored version " + fileRevision.getVersion());

		artifactManager.update(user, restoredFile, fileContent, request);
	}
	
	@RequestMapping(value = "/file/{id}/accessStats", method = RequestMethod.GET)
	@ResponseView
	public ArtifactAccessStatsDto getFileAccessStats(HttpServletRequest request, @PathVariable("id") Integer id) {
		// getFile is passed in directly, so the statistics are only fetched after the id is
		// confirmed to be a file.
		ArtifactAccessStatsDto accessStats = artifactDao.findAccessStatsByArtifact(getFile(request, id));
		return accessStats;
	}
	
	@RequestMapping(value = "/file/{id}/accessLog/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView("ArtifactAccessLogPage")
	public PaginatedDtoList<ArtifactAccessLogEntryDto> getFileAccessLog(HttpServletRequest request, @PathVariable("id") Integer id, @PathVariable("pageNo") int pageNo, @RequestParam(value = "pagesize", required = false) Integer pageSize, @RequestParam(value = "newerThen", required = false) String newerThen, @RequestParam(value = "olderThen", required = false) String olderThen) {
		return getArtifactAccessLog(request, id, pageNo, pageSize, newerThen, olderThen);
	}
	
	@RequestMapping(value = "/file/{id}/lock", method = RequestMethod.PUT)
	@ResponseView
	public void lockFile(HttpServletRequest request, @PathVariable("id") Integer id, @RequestBody String howLong) throws ParseException, ChangeVetoedException {
		lockArtifact(request, id, howLong);
	}
	@RequestMapping(value = "/file/{id}/lock", method = RequestMethod.GET)
	@ResponseView
	public Map<String,Object> getFileLock(HttpServletRequest request, @PathVariable("id") Integer id) {
		return getArtifactLock(request, id);
	}
	
	@RequestMapping(value = "/file/{id}/lock", method = RequestMethod.DELETE)
	@ResponseView
	public void unlockFile(HttpServletRequest request, @PathVariable("id") Integer id) throws ChangeVetoedException {
		unlockArtifact(request, id);
	}

	@RequestMapping(value = "/file/{id}/permissions", method = RequestMethod.GET)
	@ResponseView
	public List<Map<String,Object>> getFilePermissions(HttpServletRequest request, @PathVariable("id") Integer id) {
		// getFile is called only to reject ids that are not files. Its returned id is the same
		// value that was passed in.
		return getArtifactPermissions(request, getFile(request, id).getId());
	}

	@RequestMapping(value = "/file/{id}/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setFilePermissions(HttpServletRequest request, @PathVariable("id") Integer id, @RequestParam(value="recursive", required=false) Boolean recursive, @RequestBody JsonNode permissions) {
		// A null recursive flag is passed through unchanged. How it is treated is up to
		// setArtifactPermissions.
		setArtifactPermissions(request, getFile(request, id).getId(), recursive, permissions);
	}
	
	@RequestMapping(value = "/file/{id}/wiki2html", method = RequestMethod.POST, produces = "text/html; charset=UTF-8")
	@ResponseBody
	public String transformFileMarkupToHtml(HttpServletRequest request, @PathVariable("id") Integer id, @RequestBody String markup) {
		// The markup is rendered in the context of the given file, and getFile rejects ids that
		// are not files first.
		return transformToHtml(request, getFile(request, id), markup);
	}
	
	@RequestMapping(value = "/project/{projIdOrName}/file/**", method = RequestMethod.GET)
	@ResponseView("FileDetails")
	public ArtifactDto getFileByProjectAndPath(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
		// FALSE makes a plain lookup never create missing directories. Type 1 limits the match to
		// the same artifacts getFile accepts.
		return getArtifactByProjectAndPath(request, projIdOrName, 1, Boolean.FALSE);
	}

	@RequestMapping(value = "/project/{projIdOrName}/file/**", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteFileByProjectAndPath(HttpServletRequest request, @PathVariable("projIdOrName") String projIdOrName) throws AccessRightsException, ChangeVetoedException, IllegalArgumentException, ArtifactNameConflictException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The GET lookup is reused, so a path that does not resolve fails with the same not-found
		// error before any delete.
		ArtifactDto file = getFileByProjectAndPath(request, projIdOrName);
		artifactManager.delete(user, Collections.singletonList(file), request);
	}

	@RequestMapping(value = "/attachment/schema", method = RequestMethod.GET)
	@ResponseView("AttachmentDetails")
	public Class<ArtifactDto> describeAttachment(HttpServletRequest request) {
		return ArtifactDto.class;
	}

	@RequestMapping(value = "/attachment", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public ArtifactDto createAttachment(HttpServletRequest request, @RequestView("AttachmentDetails") ArtifactDto attachment) throws AccessRightsException, ChangeVetoedException, ArtifactNameConflictException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		BinaryStreamDto content = getFileContent(request);

		// The parent id is required because attachments are always created under an existing
		// artifact. The request content has already been read at this point.
		if (attachment.getParent() == null || attachment.getParent().getId() == null) {
			throw new IllegalArgumentException(artifactManager.getText(request, "errors.required", "{0} is required.", "parent"));
		}

		ArtifactDto parent = EntityCache.getInstance(user).getArtifact(attachment.getParent());
		// The parent must exist in the user's cache and pass one of the three isA checks. Anything
		// else is rejected as invalid rather than not found.
		if (parent == null || !(parent.isA(2) || parent.isA(1) || parent.isA(6))) {
			throw new IllegalArgumentException(artifactManager.getText(request, "errors.invalid", "{0} is invalid", "parent"));
		}

		artifactManager.create(user, attachment, content, request);
		return attachment;
	}
}
