/*
 * Maps WebDAV paths onto the document store: the root path is a virtual container, a path naming
 * only a project becomes a project folder, and deeper paths are resolved to artifacts through the
 * document manager. Reads (getResource, list, listWebAppPaths) parse the path, look the artifact
 * up with find and wrap it as a web resource. Writes (mkdir, write, copy, rename, delete) find the
 * target or its parent, refuse baseline items, then call the artifact manager or pasteDocuments
 * with the current user and request. The user and request come from UserProjects on every call,
 * and createMainResourceSet hands Tomcat a resource set that forwards back into this root.
 */
package com.oblavel.codebeamer.servlet.webdav.documents;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.CopyToSubdirectoryException;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.servlet.docs.DocumentManager;
import com.oblavel.codebeamer.servlet.webdav.base.AbstractCBWebResourceRoot;
import com.oblavel.codebeamer.servlet.webdav.base.CBVirtualResource;
import com.oblavel.codebeamer.servlet.webdav.base.NoPermissionException;
import com.oblavel.codebeamer.servlet.webdav.base.WebResourceRootException;
import com.oblavel.codebeamer.servlet.webdav.documents.resources.CbArtifactWebResource;
import com.oblavel.codebeamer.servlet.webdav.documents.resources.ProjectWebResource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.WebResource;
import org.apache.catalina.WebResourceSet;
import org.apache.catalina.webresources.EmptyResource;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

@SuppressWarnings("unused")
public class DocumentManagementWebResourceRoot extends AbstractCBWebResourceRoot {

	public static final Logger logger = Logger.getLogger(DocumentManagementWebResourceRoot.class);

	/**
	 * Field injection: this stays null unless the root itself is autowired, and every lookup,
	 * listing and write goes through it.
	 */
	@Autowired private DocumentManager manager;

	public DocumentManagementWebResourceRoot(ApplicationContext ctx) throws LifecycleException {
		super(ctx);
	}

	@Override
	protected WebResourceSet createMainResourceSet() {
		// The set is built with new, so it is autowired explicitly against the same application
		// context; otherwise its injected fields would stay empty.
		DocumentManagementWebResourceSet set = new DocumentManagementWebResourceSet(this);
		ControllerUtils.autoWire(set, applicationContext);
		return set;
	}

	// artifact type ids that are looked up as documents
	public static final List<Integer> FILES = Collections.unmodifiableList(Arrays.asList(
			2,
			1,
			5,
			12));

	private boolean isRootPath(final String path) {
		// Null, empty or whitespace-only paths count as root as well as "/", so getResource("")
		// and getResource("/") both return the virtual root.
		final boolean root = StringUtils.isBlank(path) || "/".equals(path);
		return root;
	}

	/**
	 * One shared instance is returned for every root lookup instead of building a new virtual
	 * resource each time.
	 */
	final CBVirtualResource RootVirtualResource = new CBVirtualResource(this, "/");

	/**
	 * Three cases in order: the root gives the virtual root, a path with only a project part gives
	 * a ProjectWebResource, and anything else is looked up with required=false, so a missing
	 * artifact yields an EmptyResource rather than an exception.
	 */
	public WebResource getResource(String path) {
		if (isRootPath(path)) {
			return RootVirtualResource;
		}

		final ParsedPath pp = parsePath(path);
		pp.validate();

		if (pp.getPathAndName().isEmpty()) {
			return projectAsResource(pp.getProjectName()); // path is a project dir
		}

		// The raw path is passed on and find parses it again.
		ArtifactRevision<ArtifactDto> art = find(path, false);
		return asWebResource(art, path);
	}

	private WebResource asWebResource(ArtifactRevision<ArtifactDto> art, String webAppPath) {
		// A missing artifact becomes an EmptyResource for the same path, so callers get a
		// non-existing resource instead of null.
		if (art == null) {
			return new EmptyResource(this, webAppPath);
		}

		return new CbArtifactWebResource(this, webAppPath, art, getUser(), manager.getArtifactManager());
	}

	/**
	 * Same result as listResources.
	 */
	public WebResource[] getResources(String path) {
		return listResources(path);
	}

	/**
	 * Returns null for an ignored client metadata path even when required is true, and also when
	 * the path has no project id, because then no lookup is made. With required=true, a missing
	 * revision or one without a DTO throws WebResourceRootException carrying the path; copy,
	 * rename, delete and findArtifactsOnPath rely on that to fail early.
	 */
	public ArtifactRevision<ArtifactDto> find(final String path, final boolean required) {
		if (isIgnorePath(path)) {
			return null;
		}

		final ParsedPath pp = parsePath(path);
		pp.validate();
		final Integer projectId = pp.getProjectId();
		ArtifactRevision<ArtifactDto> found = null;
		if (projectId != null) {
			final UserDto user = getUser();
			// The lookup is limited to the artifact type ids in FILES.
			found = manager.findDocument(user, projectId, pp.getPath(), pp.getResourceName(), FILES);
		}

		if (required && (found == null || found.getDto() == null)) {
			throw new WebResourceRootException(path.toString());
		}
		return found;
	}

	/**
	 * Compared case-insensitively against the whole path, so "/Desktop.ini" is ignored but
	 * "/Alpha/desktop.ini" is still looked up.
	 */
	private static List<String> ignoredPaths = Arrays.asList("/desktop.ini", "/folder.jpg", "/folder.gif");

	private boolean isIgnorePath(final String path) {
		// client-side metadata files that are never looked up in the repository
		for (final String ignored : ignoredPaths) {
			if (ignored.equalsIgnoreCase(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Read anew from UserProjects on each call instead of being cached in the root.
	 */
	public static UserDto getUser() {
		return UserProjects.getCurrentUser();
	}

	// === tomcat ===

	@Override
	public WebResource getClassLoaderResource(String path) {
		// Class loader lookups always get an empty resource, so class loading never sees
		// documents.
		return emptyWebResource(path);
	}

	private WebResource emptyWebResource(String webAppPath) {
		return new EmptyResource(this, webAppPath);
	}

	@Override
	public WebResource[] getClassLoaderResources(String path) {
		return new WebResource[] {};
	}

	/**
	 * list a user project as a virtual resource.
	 *
	 * @param projectName
	 * @return the virtual project object which is always a container
	 */
	private ProjectWebResource projectAsResource(final String projectName) {
		// For projectName "Alpha" the resource path is "/Alpha/"; the trailing slash marks it as a
		// folder.
		final String path = "/" + projectName + "/";
		return new ProjectWebResource(this, path);
	}

	@Override
	public String[] list(String path) {
		// Names are taken from listResources in the order it returns them.
		final List<String> result = new ArrayList<String>();
		final WebResource[] resources = listResources(path);
		for (final WebResource res : resources) {
			result.add(res.getName());
		}
		return result.toArray(new String[] {});
	}

	/**
	 * Lists the visible children of a folder path. For a path that is only a project, directory
	 * stays null and the manager returns the project's top-level content. A deeper path must
	 * resolve to an existing artifact, because find runs with required=true and throws otherwise.
	 */
	private List<ArtifactDto> findArtifactsOnPath(String path) {
		final List<ArtifactDto> result = new ArrayList<ArtifactDto>();
		final ParsedPath pp = parsePath(path);

		final Integer projectId = pp.getRequiredProjectId();
		ArtifactRevision<ArtifactDto> directory = null;

		// no need to query directory object if it is project root
		if (!pp.parts.isEmpty()) {
			directory = find(path, true);
		}

		final List<ArtifactRevision<ArtifactDto>> content = manager.getDirectoryContent(getUser(), projectId, directory);

		if ((content != null) && (content.size() > 0)) {
			for (ArtifactRevision<ArtifactDto> item : content) {
				// Null revisions and revisions without a DTO are skipped.
				if ((item != null) && (item.getDto() != null)) {
					ArtifactDto doc = item.getDto();

					// dont show baselines
					if ((doc.getTypeId() != null) && (doc.getTypeId().intValue() != 12)) {
						result.add(doc);
					}
				}
			}
		}

		return result;
	}

	public static final String join(String parent, String sub) {
		// A blank parent returns sub unchanged, so join("", "b") gives "b", while join("/Alpha",
		// "b") gives "/Alpha/b".
		if (StringUtils.isBlank(parent)) {
			return sub;
		}
		return parent + "/" + sub;
	}

	@Override
	public Set<String> listWebAppPaths(String path) {
		// Each child name is joined to the requested path; the LinkedHashSet keeps listing order
		// and drops duplicate paths.
		final String[] sub = list(path);
		final Set<String> result = new LinkedHashSet<String>();
		for (final String s : sub) {
			result.add(join(path, s));
		}
		return result;
	}

	public WebResource[] listResources(String path) {
		final List<WebResource> result = new ArrayList<WebResource>();
		// At the root, one folder per project name from UserProjects is listed, and nothing if
		// UserProjects.get() returns null. Below the root, the artifacts of that folder are
		// listed.
		if (isRootPath(path)) {
			UserProjects userProjects = UserProjects.get();
			if (userProjects != null) {
				for (String projectName : userProjects.getProjectNames()) {
					result.add(projectAsResource(projectName));
				}
			}
		} else {
			final List<ArtifactDto> arts = findArtifactsOnPath(path);
			for (final ArtifactDto art : arts) {
				// Each child is built with the listing's path as its web app path, not a path
				// ending in the child's own name.
				result.add(artifactAsResource(art, path));
			}
		}

		return result.toArray(new WebResource[result.size()]);
	}

	private WebResource artifactAsResource(ArtifactDto art, String webAppPath) {
		return new CbArtifactWebResource(this, webAppPath, art, getUser(), manager.getArtifactManager());
	}

	/**
	 * A new ParsedPath is built on every call and nothing is cached.
	 */
	public static ParsedPath parsePath(String path) {
		return new ParsedPath(path);
	}

	/**
	 * create a webdav folder in given relative path if possible, do not create parent folders
	 */
	@Override
	public boolean mkdir(String path) {
		// The parent is looked up with required=false, so a missing parent is not reported here
		// and the folder is created with a null parent; parent folders are never created.
		final ParsedPath pp = parsePath(path);
		final ArtifactRevision<ArtifactDto> parent = findParent(pp);

		rejectIfBaseline(parent, "Cannot create directory in baseline");

		// Folders are created with artifact type 2, and files in write use type 1.
		final ArtifactDto dir = createArtifactDto(pp, (parent == null) ? null : parent.getDto(), 2);
		dir.setParent((parent != null) ? parent.getDto() : null);

		try {
			manager.getArtifactManager().create(getUser(), dir, null, getRequest());
		} catch (final Throwable th) {
			throw new WebResourceRootException("Can not create directory " + path, th);
		}
		return true;
	}

	private ArtifactRevision<ArtifactDto> findParent(ParsedPath pp) {
		return find(pp.getParentPath(), false);
	}

	private void rejectIfBaseline(ArtifactRevision<ArtifactDto> art, String msg) {
		// Rejects a revision that belongs to a baseline or an artifact of type 12; a null revision
		// passes, so project-level targets are allowed.
		if ((art != null) && ((art.getBaseline() != null) || art.getDto().isA(12))) {
			throw new WebResourceRootException(msg);
		}
	}

	private ArtifactDto createArtifactDto(final ParsedPath pp, final ArtifactDto parent, int artifactType) {
		// Project and name come from the parsed path, and the current user becomes the owner.
		final ArtifactDto art = new ArtifactDto();
		art.setProject(pp.getRequiredProject());
		art.setName(pp.getResourceName());
		art.setTypeId(artifactType);
		art.setOwner(getUser());
		art.setParent(parent);
		return art;
	}

	public static HttpServletRequest getRequest() {
		return UserProjects.getRequest();
	}

	@Override
	public boolean write(String path, InputStream is, boolean overwrite) {
		final ParsedPath pp = parsePath(path);
		final BinaryStreamDto content = BinaryStreamDtoHelper.createFromStream(is);
		try {
			ArtifactDto artifact = null;
			ArtifactRevision<ArtifactDto> found = find(path, false);
			if (found == null || found.getDto() == null) {
				overwrite = false;
			}

			if (!overwrite) {
				final ArtifactRevision<ArtifactDto> parent = findParent(pp);
				rejectIfBaseline(parent, "Cannot create file in baseline");

				artifact = createArtifactDto(pp, (parent == null) ? null : parent.getDto(), 1);
				manager.getArtifactManager().create(getUser(), artifact, content, getRequest());
			} else {
				artifact = found.getDto();
				// A ReadOnlyDto is cloned so the update works on a copy instead of the object
				// returned by find.
				if (artifact instanceof ReadOnlyDto) {
					artifact = artifact.clone();
				}
				manager.getArtifactManager().update(getUser(), artifact, content, getRequest());
			}

			addToHistory(getUser(), artifact);
			return true;
		} catch (final Throwable th) {
			throw new WebResourceRootException("Can not write content to " + path, th);
		}
	}

	/**
	 * Add the document/folder to the History menu where they can easily be reached.
	 *
	 * @param user
	 * @param document
	 */
	private void addToHistory(final UserDto user, final ArtifactDto document) {
		// Null documents are skipped, so a failed lookup adds nothing to the history.
		if (document != null) {
			History.add(user, document, true);
		}
	}

	/**
	 * Copy source to target.
	 *
	 * @param sourcePath
	 * @param targetPath
	 * @throws NamingException
	 */
	public void copy(String sourcePath, String targetPath) throws NoPermissionException, NamingException {
		// Copying onto the same path is a no-op. The source must exist, but unlike rename a
		// baseline source is not rejected; only the target parent is checked. The source goes to
		// pasteDocuments with the move flag false, and the Overwrite header decides name clashes.
		if (sourcePath.equals(targetPath)) {
			return;
		}

		try {
			final UserDto user = getUser();
			final ArtifactRevision<ArtifactDto> source = find(sourcePath, true);
			final ParsedPath targetPathParsed = parsePath(targetPath);

			final ArtifactRevision<ArtifactDto> newParent = findParent(parsePath(targetPath));
			rejectIfBaseline(newParent, "Cannot copy into baseline");

			final ProjectDto newProject = targetPathParsed.getRequiredProject();

			final HttpServletRequest request = getRequest();
			final boolean overwrite = getOverwriteHeader(request);
			// A null parent DTO means the copy is placed at the top of the target project.
			manager.pasteDocuments(user, request, newProject, ((newParent != null) ? newParent.getDto() : null), Collections.singletonList(source), false,
					overwrite);
		} catch (java.lang.IllegalArgumentException e) {
			logger.debug("copy(" + sourcePath + " to " + targetPath + ") illegal", e);
			throw new NoPermissionException(e.getMessage());
		} catch (AccessRightsException e) {
			logger.debug("copy(" + sourcePath + " to " + targetPath + ") denied", e);
			throw new NoPermissionException(e.getMessage());
		} catch (CopyToSubdirectoryException ex) {
			//this can happen if you copy documents/folder into a folder which is a subfolder of the source path
			logger.debug("copy(" + sourcePath + " to " + targetPath + ") illegal", ex);
			throw new NamingException(ex.getMessage());
		} catch (ArtifactNameConflictException ex) {
			//this can happen in case the user didn't specified overwrite header and paste an item with the same name
			logger.debug("copy(" + sourcePath + " to " + targetPath + ") illegal", ex);
			throw new NamingException(ex.getMessage());
		}
	}

	/**
	 * The default is true when the header is absent. Only a value equal to "T", ignoring case,
	 * keeps it true, so "t" gives true while "F" or any other value gives false.
	 */
	private boolean getOverwriteHeader(final HttpServletRequest request) {
		boolean overwrite = true;

		final String overwriteHeader = request.getHeader("Overwrite");
		if (overwriteHeader != null) {
			// Overwrite = T or F
			overwrite = overwriteHeader.equalsIgnoreCase("T");
		}

		return overwrite;
	}

	/**
	 * Rename/move. If the target stays in the same project and folder, only the name is changed, otherwise the item is moved
	 * to the target folder. The Overwrite http header decides whether an existing item with the same name may be overwritten.
	 */
	public void rename(String oldPath, String newPath) throws NoPermissionException, WebResourceRootException, NamingException {
		// Same-path renames are a no-op. The source must exist, must not be a baseline item and
		// must be writable. If project and parent stay the same, a clone is renamed and updated in
		// place; otherwise pasteDocuments moves the item with the move flag true. The DTO is then
		// added to the history.
		if (oldPath.equals(newPath)) {
			return;
		}

		try {
			final UserDto user = getUser();
			final ArtifactRevision<ArtifactDto> reference = find(oldPath, true);
			rejectIfBaseline(reference, "Cannot move/rename baseline items");

			final ParsedPath targetPathParsed = parsePath(newPath);
			final ArtifactRevision<ArtifactDto> newParent = findParent(targetPathParsed);
			rejectIfBaseline(newParent, "Cannot move into baseline");
			ArtifactDto doc = reference.getDto();
			{
				if (!doc.isWritable()) {
					logger.info("User (" + user + ") is not authorized to modify document-id: " + reference);
					throw new NoPermissionException("Permission denied");
				}

				final ProjectDto newProject = targetPathParsed.getRequiredProject();
				if (IdentifiableDto.equals(newProject, doc.getProject())
						&& IdentifiableDto.equals(newParent, doc.getParent())) { // we only change name
					// The clone carries the new name and a cleared comment, so the DTO returned by
					// find is left unchanged.
					doc = doc.clone();
					doc.setName(targetPathParsed.getResourceName());
					doc.setComment(null);
					manager.getArtifactManager().update(getUser(), doc, null, getRequest());
				} else {
					final HttpServletRequest request = getRequest();
					final boolean overwrite = getOverwriteHeader(request);
					manager.pasteDocuments(user, request, newProject, ((newParent != null) ? newParent.getDto() : null), Collections.singletonList(reference), true, overwrite);
				}

				addToHistory(user, doc);
			}
		} catch (java.lang.IllegalArgumentException e) {
			logger.debug("rename(" + oldPath + " to " + newPath + ") illegal", e);
			throw new NoPermissionException(e.getMessage());
		} catch (ArtifactNameConflictException e) {
			logger.debug("rename(" + oldPath + " to " + newPath + ") conflict", e);
			// NameAlreadyBoundException is a NamingException subclass, so a name clash stays
			// within the declared throws but can be told apart from other naming errors.
			throw new NameAlreadyBoundException(e.getMessage());
		} catch (AccessRightsException e) {
			logger.debug("rename(" + oldPath + " to " + newPath + ") denied", e);
			throw new NoPermissionException(e.getMessage());
		} catch (CopyToSubdirectoryException ex) {
			logger.debug("rename(" + oldPath + " to " + newPath + ") illegal", ex);
			throw new NamingException(ex.getMessage());
		} catch (ChangeVetoedException e) {
			logger.debug("rename(" + oldPath + " to " + newPath + ") denied", e);
			throw new NamingException(e.getMessage());
		}
	}

	/**
	 * The target must exist and must not be a baseline item; it is removed as a one-element list.
	 * Argument and access errors become NoPermissionException, and a vetoed change becomes
	 * NamingException.
	 */
	public void delete(String relativePath) throws NamingException {
		try {
			final ArtifactRevision<ArtifactDto> target = find(relativePath, true);
			rejectIfBaseline(target, "Cannot remove baseline items");
			manager.getArtifactManager().remove(getUser(), Collections.singletonList(target), getRequest());
		} catch (java.lang.IllegalArgumentException e) {
			logger.debug("delete(" + relativePath + ") denied", e);
			throw new NoPermissionException(e.getMessage());
		} catch (AccessRightsException e) {
			logger.debug("delete(" + relativePath + ") denied", e);
			throw new NoPermissionException(e.getMessage());
		} catch (ChangeVetoedException e) {
			logger.debug("delete(" + relativePath + ") denied", e);
			throw new NamingException(e.getMessage());
		}
	}
}
