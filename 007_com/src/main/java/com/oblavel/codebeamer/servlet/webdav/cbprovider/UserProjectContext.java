/*
 * Presents each user's accessible projects and their documents as a JNDI directory tree for a
 * WebDAV layer. The first name component selects a project, and later components walk through
 * documents inside it; the empty name is the root, which lists project names. The caller must
 * store the current HttpServletRequest with setRequest before any operation that resolves names,
 * because getUserProjects reads the request's UserProjects attribute from it and returns null
 * otherwise. Reads resolve names through find, which calls DocumentManager.findDocument. Writes go
 * to the artifact manager or pasteDocuments, map manager exceptions onto NamingException subtypes,
 * and some record a History entry.
 */
package com.oblavel.codebeamer.servlet.webdav.cbprovider;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.CopyToSubdirectoryException;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.servlet.docs.DocumentManager;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.naming.resources.Resource;
import org.apache.naming.resources.ResourceAttributes;

/**
 * Instances hold only a path prefix, the environment and the manager; the user, the projects and
 * the request come from the thread-local request, so one instance can serve different users on
 * different threads.
 */
public class UserProjectContext implements DirContext {
	public static final Logger logger = Logger.getLogger(UserProjectContext.class);

	// artifact type ids that are looked up as documents
	public static final List<Integer> FILES = Collections.unmodifiableList(Arrays.asList(
		2,
		1,
		5,
		12
	));
	/**
	 * Request attribute key under which the caller stores the UserProjects object for the current
	 * user; getUserProjects reads it back.
	 */
	public static final String USER_PROJ_ATTR_NAME = "userProjects";
	/**
	 * One parser is shared by all instances, and both getNameParser overloads return it whatever
	 * name they are given.
	 */
	public static final CbNameParser nameParser = CbNameParser.getInstance();

	/**
	 * The same Hashtable reference is handed to every child context created here, so
	 * addToEnvironment on one context is visible in its parent and children.
	 */
	private Hashtable<String, Object> env;
	/**
	 * Either null or a non-blank prefix; child contexts get the parent's prefix followed by the
	 * child's name.
	 */
	private String contextPath;
	private DocumentManager manager;
	/**
	 * One request per thread; the value stays until setRequest is called again on that thread.
	 */
	protected static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();

	public UserProjectContext(String path, Hashtable<String, Object> env, DocumentManager manager) {
		// A blank or whitespace-only path becomes null, so getName then parses names without any
		// prefix.
		this.contextPath = StringUtils.trimToNull(path);
		this.env = env;
		this.manager = manager;
	}

	@Override
	public void close() {
		// No resources are held, so closing has nothing to release.
		return;
	}

	public static void setRequest(HttpServletRequest request) {
		currentRequest.set(request);
	}

	public static HttpServletRequest getRequest() {
		return currentRequest.get();
	}

	public static UserProjects getUserProjects() {
		HttpServletRequest request = getRequest();
		// Returns null when no request is bound to this thread; callers that then use the result
		// fail with a NullPointerException.
		return request != null ? (UserProjects) request.getAttribute(USER_PROJ_ATTR_NAME) : null;
	}

	public static UserDto getUser() {
		UserProjects userProjects = getUserProjects();
		return userProjects != null ? userProjects.getUser() : null;
	}

	@Override
	public NameParser getNameParser(Name name) throws NamingException {
		return nameParser;
	}

	@Override
	public NameParser getNameParser(String name) throws NamingException {
		return nameParser;
	}

	@Override
	public Hashtable<String, Object> getEnvironment() {
		return env;
	}

	@Override
	public Object addToEnvironment(String propName, Object propVal) {
		// Hashtable rejects null keys and values, so a null name or value is ignored and null is
		// returned instead of being passed to put.
		return propName != null && propVal != null ? env.put(propName, propVal) : null;
	}

	@Override
	public Object removeFromEnvironment(String propName) {
		return propName != null ? env.remove(propName) : null;
	}

	public DocumentManager getManager() {
		return manager;
	}

	public Name getName(String name) throws NamingException {
		// The prefix and the name are joined by plain concatenation with no separator added, so
		// any separator between them must already be in one of the two strings.
		return nameParser.parse(contextPath != null ? (contextPath + name) : name);
	}

	/**
	 * Find an existing (accessible) document.
	 *
	 * @param name		name of the document.
	 * @return			the <code>ArtifactRevision</code>
	 * @throws NamingException if error or not found or not accessible.
	 */
	public ArtifactRevision<ArtifactDto> find(Name name) throws NamingException {
		// Names of zero or one component are the root or a project, not a document. For example,
		// "proj/dir/a.txt" has three components: the project comes from uProjs.getId, the scope
		// from getScopeName, and the document name "a.txt" is the last component.
		if (name.size() < 2)
			throw new NameNotFoundException(name.toString());
		UserProjects uProjs = getUserProjects();
		Integer projId = uProjs.getId(name);
		if (projId == null) {
			// A project that the user cannot access gives NoPermissionException, not
			// NameNotFoundException.
			throw new NoPermissionException("Project <" + uProjs.getName(name) + "> not accessible");
		}
		String scope = UserProjects.getScopeName(name);
		String docName = name.get(name.size() - 1);

		ArtifactRevision<ArtifactDto> re = manager.findDocument(uProjs.getUser(), projId, scope, docName, FILES);

		// Both a missing revision and a revision without a DTO count as not found, so callers can
		// use getDto() on the result without a null check.
		if (re == null || re.getDto() == null) {
			throw new NameNotFoundException(name.toString());
		}
		return re;
	}

	/**
	 * Find the parent an existing (accessible) document.
	 *
	 * @param name	The name of the item/document which parent will be returned.
	 *
	 * @return the parent revision, or <code>null</code> if the specified item/document is in the root directory.
	 *
	 * @throws NamingException if parent can't be found or is not accessible.
	 */
	public ArtifactRevision<ArtifactDto> getParent(Name name) throws NamingException {
		// With three or more components the parent is a document. For example, "proj/dir/a.txt"
		// looks up "proj/dir", while "proj/a.txt" returns null because its parent is the project
		// root. A parent that cannot be found makes find throw.
		return name.size() > 2 ? find(name.getPrefix(name.size() - 1)) : null;
	}

	@Override
	public Object lookup(String name) throws NamingException {
		return lookup(getName(name));
	}

	@Override
	public Object lookup(Name name) throws NamingException {
		// The empty name resolves to this context itself.
		if (name.isEmpty()) {
			return this;
		}
		UserProjects uProjs = getUserProjects();
		Integer projId = uProjs.getId(name);
		if (projId == null) {
			throw new NoPermissionException("Project <" + uProjs.getName(name) + "> not accessible");
		}
		// A single component names a project root, which has no document behind it, so it becomes
		// a context without calling find.
		if (name.size() == 1) {
			return new UserProjectContext(contextPath != null ? (contextPath + name.toString()) : name.toString(), env, manager);
		}
		ArtifactRevision<ArtifactDto> doc = find(name);
		// Directory documents become child contexts and all other documents become file resources
		// read through the artifact manager.
		if (doc.getDto().isDirectory()) {
			return new UserProjectContext(contextPath != null ? (contextPath + name.toString()) : name.toString(), env, manager);
		}
		return new CbFileResource(uProjs.getUser(), doc, manager.getArtifactManager());
	}

	@Override
	public Attributes getAttributes(String name) throws NamingException {
		return getAttributes(getName(name), null);
	}

	@Override
	public Attributes getAttributes(Name name) throws NamingException {
		return getAttributes(name, null);
	}

	@Override
	public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
		return getAttributes(getName(name), attrIds);
	}

	@Override
	public Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
		// The root and project levels are built without any lookup and are always reported as
		// collections; only the project level gets a name, taken from the single component.
		if (name.size() <= 1) {
			ResourceAttributes rattr = new ResourceAttributes();
			if (name.size() == 1)
				rattr.setName(name.get(0));
			rattr.setCollection(true);
			return rattr;
		}
		ArtifactRevision<ArtifactDto> rev = find(name);
		ArtifactDto dto = rev.getDto();
		// A document that find returned is still rejected here if it is not readable.
		if (dto == null || !dto.isReadable())
			throw new NoPermissionException(name.toString());
		ResourceAttributes rattr = new ResourceAttributes();

		rattr.setName(dto.getName());
		rattr.setCollection(dto.isDirectory());
		rattr.setCreationDate(dto.getCreatedAt());
		rattr.setLastModifiedDate(dto.getLastModifiedAt());
		// A missing file size is reported as zero length.
		rattr.setContentLength(dto.getFileSize() != null ? dto.getFileSize().longValue() : 0L);
		return rattr;
	}

	@Override
	public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
		modifyAttributes(getName(name), mods);
	}

	@Override
	public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
		logger.warn("UserProjectContext.modifyAttributes(Name name, ModificationItem[]) not implemented");
		// Only the ModificationItem form and the int/Attributes form exist here, and both throw
		// UnsupportedOperationException after logging.
		throw new UnsupportedOperationException("UserProjectContext.modifyAttributes(Name name, ModificationItem[]) not implemented");
	}

	@Override
	public void modifyAttributes(String name, int mod_op, Attributes attrs) throws NamingException {
		modifyAttributes(getName(name), mod_op, attrs);
	}

	@Override
	public void modifyAttributes(Name name, int mod_op, Attributes attrs) throws NamingException {
		logger.warn("UserProjectContext.modifyAttributes(Name name, int, Attributes) not implemented");
		throw new UnsupportedOperationException("UserProjectContext.modifyAttributes(Name name, int, Attributes) not implemented");
	}

	@Override
	public void bind(String name, Object obj) throws NamingException {
		bind(getName(name), obj, null);
	}

	@Override
	public void bind(String name, Object obj, Attributes attrs) throws NamingException {
		bind(getName(name), obj, attrs);
	}

	@Override
	public void bind(Name name, Object obj) throws NamingException {
		bind(name, obj, null);
	}

	@Override
	public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
		// Only Resource objects carry content that can be stored as a document, so any other
		// object is refused before any work is done.
		if (!(obj instanceof Resource))
			throw new NamingException("UserProjectContext.bind() only allows to bind Resources");
		UserProjects uProjs = getUserProjects();
		File tmpFile = null;
		try {
			String projName = uProjs.getName(name);
			Integer projId = uProjs.getId(name);
			String docName = name.get(name.size() - 1);
			// A null parent places the new file directly in the project root.
			ArtifactRevision<ArtifactDto> parent = getParent(name);
			// Creation is refused under a parent that is a baseline revision or whose DTO is of
			// type 12.
			if (parent != null && (parent.getBaseline() != null || parent.getDto().isA(12))) {
				throw new NamingException("Cannot create file in baseline");
			}
			BinaryStreamDto bin = null;
			try {
				InputStream in = ((Resource)obj).streamContent();
				// A resource without a stream creates the document with no content; a failed read
				// aborts with a NamingException.
				if (in != null) {
					tmpFile = File.createTempFile("cbdav", null);
					Common.copyStream(in, new FileOutputStream(tmpFile));
					bin = BinaryStreamDtoHelper.createFromFile(tmpFile, false, null);
				}
			} catch (IOException e) {
				logger.error("Could not read " + name + " stream content", e);
				throw new NamingException(e.getMessage());
			}
			ArtifactDto newDoc = new ArtifactDto();
			newDoc.setProject(new ProjectDto(projId, projName));
			newDoc.setParent(parent != null ? parent.getDto() : null);
			// New files always get type id 1, whatever type an existing document at that place
			// would have.
			newDoc.setTypeId(1);
			newDoc.setName(docName);
			newDoc.setOwner(uProjs.getUser());
			if (attrs != null) {
				// Plain Attributes are wrapped in ResourceAttributes so that the creation and
				// modification dates can be read through its getters.
				ResourceAttributes rattr = attrs instanceof ResourceAttributes ? (ResourceAttributes)attrs : new ResourceAttributes(attrs);
				newDoc.setCreatedAt(rattr.getCreationDate());
				newDoc.setLastModifiedAt(rattr.getLastModifiedDate());
			}
			manager.getArtifactManager().create(uProjs.getUser(), newDoc, bin, getRequest());
			// The History entry uses the id read from newDoc after create returns.
			History.add(uProjs.getUser(), EntityCache.ARTIFACT_TYPE.intValue(), newDoc.getId(), null, projId);
		} catch (IllegalArgumentException e) {
			logger.debug("bind(" + name + ") illegal",  e);
			throw new NoPermissionException(e.getMessage());
		} catch (AccessRightsException e) {
			logger.debug("bind(" + name + ") denied",  e);
			throw new NoPermissionException(e.getMessage());
		} catch (ArtifactNameConflictException e) {
			logger.debug("bind(" + name + ") conflict",  e);
			throw new NameAlreadyBoundException(e.getMessage());
		} catch (ChangeVetoedException e) {
			logger.debug("bind(" + name + ") denied",  e);
			throw new NamingException(e.getMessage());
		} finally {
			// deleteQuietly accepts null, so this also runs when no stream was read and no
			// temporary file exists.
			FileUtils.deleteQuietly(tmpFile);
		}
	}

	@Override
	public void rebind(String name, Object obj) throws NamingException {
		rebind(getName(name), obj, null);
	}

	@Override
	public void rebind(Name name, Object obj) throws NamingException {
		rebind(name, obj, null);
	}

	@Override
	public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
		rebind(getName(name), obj, attrs);
	}

	@Override
	public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
		if (!(obj instanceof Resource))
			throw new NamingException("UserProjectContext.rebind() only allows to bind Resources");
		UserProjects uProjs = getUserProjects();
		File tmpFile = null;
		try {
			// rebind only replaces the content of an existing document; for a missing name, find
			// throws NameNotFoundException, so rebind never creates a document.
			ArtifactRevision<ArtifactDto> rev = find(name);
			ArtifactDto doc = rev.getDto();
			// Only the document's own revision is checked for a baseline here; the parent is not
			// checked.
			if (rev.getBaseline() != null) {
				throw new NamingException("Cannot update baseline item");
			}
			BinaryStreamDto bin = null;
			try {
				InputStream in = ((Resource)obj).streamContent();
				if (in != null) {
					tmpFile = File.createTempFile("cbdav", null);
					Common.copyStream(in, new FileOutputStream(tmpFile));
					bin = BinaryStreamDtoHelper.createFromFile(tmpFile, false, null);
				}
			} catch (IOException e) {
				logger.error("Could not read " + name + " stream content", e);
				throw new NamingException(e.getMessage());
			}
			// The update is made on a clone with the comment cleared, so the DTO held by rev is
			// not changed by setComment.
			doc = doc.clone();
			doc.setComment(null);
			manager.getArtifactManager().update(uProjs.getUser(), doc, bin, getRequest());
			// The project id comes from the document itself and is null when the document has no
			// project.
			History.add(uProjs.getUser(), EntityCache.ARTIFACT_TYPE.intValue(), doc.getId(), null, doc.getProject() != null ? doc.getProject().getId() : null);
		} catch (IllegalArgumentException e) {
			logger.debug("rebind(" + name + ") illegal",  e);
			throw new NoPermissionException(e.getMessage());
		} catch (AccessRightsException e) {
			logger.debug("rebind(" + name + ") denied",  e);
			throw new NoPermissionException(e.getMessage());
		} catch (ArtifactNameConflictException e) {
			logger.debug("rebind(" + name + ") conflict",  e);
			throw new NameAlreadyBoundException(e.getMessage());
		} catch (ChangeVetoedException e) {
			logger.debug("rebind(" + name + ") denied",  e);
			throw new NamingException(e.getMessage());
		} finally {
			FileUtils.deleteQuietly(tmpFile);
		}
	}

	@Override
	public void rename(String oldName, String newName) throws NamingException {
		// Equal strings return before any parsing, so renaming to the same name is a no-op.
		if (oldName.equals(newName))
			return;
		rename(getName(oldName), getName(newName));
	}

	@Override
	public void rename(Name oldName, Name newName) throws NamingException {
		if (oldName.equals(newName))
			return;
		try {
			UserProjects uProjs = getUserProjects();
			ArtifactRevision<ArtifactDto> rev = find(oldName);
			ArtifactDto doc;
			// The source must not be a baseline revision; the target parent must be neither a
			// baseline revision nor of type 12.
			if (rev.getBaseline() != null) {
				throw new NamingException("Cannot move/rename baseline items");
			}
			ArtifactRevision<ArtifactDto> parent = getParent(newName);

			if (parent != null && (parent.getBaseline() != null || parent.getDto() != null && parent.getDto().isA(12))) {
				throw new NamingException("Cannot move into baseline");
			}
			doc = rev.getDto();
			// A document that is not writable is refused before any update or paste is tried.
			if (!doc.isWritable()) {
				logger.info("User (" + uProjs.getUser() + ") is not authorized to modify document-id: " + rev);
				throw new NoPermissionException("Permission denied");
			}
			String projName = uProjs.getName(newName);
			Integer projId = uProjs.getId(newName);
			ProjectDto tgtProj = new ProjectDto(projId, projName);
			// If IdentifiableDto.equals matches the target project and parent to the document's
			// current ones, only the name changes, through an update on a clone; otherwise the
			// document is moved with pasteDocuments.
			if (IdentifiableDto.equals(tgtProj, doc.getProject()) && IdentifiableDto.equals(parent, doc.getParent())) {
				doc = doc.clone();
				doc.setName(newName.get(newName.size() - 1));
				doc.setComment(null);
				manager.getArtifactManager().update(uProjs.getUser(), doc, null, getRequest());
			} else {
				// The Overwrite header defaults to true when absent; "T" in either case means
				// true, and any other value, for example "F", means false.
				boolean overwrite = true;
				HttpServletRequest request = getRequest();
				String h = request.getHeader("Overwrite");
				if (h != null) {
					if (h.equalsIgnoreCase("T")) {
						overwrite = true;
					} else {
						overwrite = false;
					}
				}

				// The flag true passed here is the same argument that copy passes as false.
				manager.pasteDocuments(uProjs.getUser(), request, tgtProj,
					parent != null ? parent.getDto() : null,
					Collections.singletonList(rev),
					true, overwrite);
			}
			// In the paste branch, doc is still the source DTO, so the history records the source
			// document's id.
			History.add(uProjs.getUser(), EntityCache.ARTIFACT_TYPE.intValue(), doc.getId(), null, projId);
		} catch (IllegalArgumentException e) {
			logger.debug("rename(" + oldName + " to " + newName + ") illegal",  e);
			throw new NoPermissionException(e.getMessage());
		} catch (ArtifactNameConflictException e) {
			logger.debug("rename(" + oldName + " to " + newName + ") conflict",  e);
			throw new NameAlreadyBoundException(e.getMessage());
		} catch (AccessRightsException e) {
			logger.debug("rename(" + oldName + " to " + newName + ") denied",  e);
			throw new NoPermissionException(e.getMessage());
		} catch (CopyToSubdirectoryException e) {
			logger.debug("rename(" + oldName + " to " + newName + ") illegal",  e);
			throw new NamingException(e.getMessage());
		} catch (ChangeVetoedException e) {
			logger.debug("rename(" + oldName + " to " + newName + ") denied",  e);
			throw new NamingException(e.getMessage());
		}
	}

	public void copy(String source, String target) throws NamingException {
		if (source.equals(target))
			return;
		copy(getName(source), getName(target));
	}

	/**
	 * Not part of the DirContext interface; this runs the same target checks and the same
	 * pasteDocuments call as the move branch of rename, but it does not check the source for
	 * baseline or writability and records no History entry.
	 */
	public void copy(Name source, Name target) throws NamingException {
		if (source.equals(target))
			return;
		try {
			UserProjects uProjs = getUserProjects();
			ArtifactRevision<ArtifactDto> rev = find(source);

			ArtifactRevision<ArtifactDto> parent = getParent(target);

			if (parent != null && (parent.getBaseline() != null || parent.getDto() != null && parent.getDto().isA(12))) {
				throw new NamingException("Cannot copy into baseline");
			}
			String projName = uProjs.getName(target);
			Integer projId = uProjs.getId(target);
			ProjectDto tgtProj = new ProjectDto(projId, projName);

			boolean overwrite = true;
			HttpServletRequest request = getRequest();
			String h = request.getHeader("Overwrite");
			if (h != null) {
				if (h.equalsIgnoreCase("T")) {
					overwrite = true;
				} else {
					overwrite = false;
				}
			}

			manager.pasteDocuments(uProjs.getUser(), request, tgtProj,
					parent != null ? parent.getDto() : null,
					Collections.singletonList(rev),
					false, overwrite);
		} catch (IllegalArgumentException e) {
			logger.debug("copy(" + source + " to " + target + ") illegal",  e);
			throw new NoPermissionException(e.getMessage());
		} catch (AccessRightsException e) {
			logger.debug("copy(" + source + " to " + target + ") denied",  e);
			throw new NoPermissionException(e.getMessage());
		} catch (CopyToSubdirectoryException e) {
			logger.debug("copy(" + source + " to " + target + ") illegal",  e);
			throw new NamingException(e.getMessage());
		} catch (ArtifactNameConflictException e) {
			logger.debug("copy(" + source + " to " + target + ") illegal",  e);
			throw new NamingException(e.getMessage());
		}
	}

	@Override
	public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
		return list(getName(name));
	}

	@Override
	public NamingEnumeration list(Name name) throws NamingException {
		UserProjects uProjs = getUserProjects();
		NameClassPair[] array = null;
		int c = 0;
		// The root lists the user's project names, each reported with the class name of this
		// context type.
		if (name.isEmpty()) {
			Set<String> names = uProjs.getNames();
			array = new NameClassPair[names.size()];
			for (String n: names) {
				array[c++] = new NameClassPair(n, UserProjectContext.class.toString());
			}
		} else {
			Integer projId = uProjs.getId(name);
			if (projId == null) {
				throw new NoPermissionException("Project <" + uProjs.getName(name) + "> not accessible");
			}
			// A project root lists with a null parent; deeper names are resolved with find and
			// that revision is passed as the parent.
			ArtifactRevision<ArtifactDto> parent = name.size() > 1 ? find(name) : null;
			List<ArtifactRevision<ArtifactDto>> content = manager.getDirectoryContent(uProjs.getUser(), projId, parent);
			if (content != null && content.size() > 0) {
				List<NameClassPair> cList = new ArrayList<NameClassPair>(content.size());
				for (ArtifactRevision<ArtifactDto> d : content) {
					// Null entries and entries without a DTO are skipped, so cList can be shorter
					// than content.
					if (d != null && d.getDto() != null) {
						ArtifactDto dto = d.getDto();
						cList.add(new NameClassPair(dto.getName(), dto.isDirectory() ? UserProjectContext.class.toString() : Resource.class.toString()));
					}
				}
				// When nothing is listed, array stays null and is handed to CbNamingEnumeration as
				// null.
				if (cList.size() > 0) {
					array = cList.toArray(new NameClassPair[cList.size()]);
				}
			}
		}
		return new CbNamingEnumeration(array);
	}

	@Override
	public NamingEnumeration listBindings(String name)  {
		// Both listBindings overloads throw UnsupportedOperationException without logging.
		throw new UnsupportedOperationException("UserProjectContext.listBindings(String) not implemented");
	}

	@Override
	public NamingEnumeration listBindings(Name name)  {
		throw new UnsupportedOperationException("UserProjectContext.listBindings(Name) not implemented");
	}

	@Override
	public void unbind(String name) throws NamingException {
		unbind(getName(name));
	}

	@Override
	public void unbind(Name name) throws NamingException {
		try {
			ArtifactRevision<ArtifactDto> rev = find(name);
			// Baseline revisions cannot be removed; any other revision is passed to remove as a
			// single-element list.
			if (rev.getBaseline() != null) {
				throw new NamingException("Cannot remove baseline items");
			}
			// getUser() reads the same thread-local UserProjects that the other operations use
			// through uProjs.
			manager.getArtifactManager().remove(getUser(), Collections.singletonList(rev), getRequest());
		} catch (IllegalArgumentException e) {
			logger.debug("unbind(" + name + ") denied",  e);
			throw new NoPermissionException(e.getMessage());
		} catch (AccessRightsException e) {
			logger.debug("unbind(" + name + ") denied",  e);
			throw new NoPermissionException(e.getMessage());
		} catch (ChangeVetoedException e) {
			logger.debug("unbind(" + name + ") denied",  e);
			throw new NamingException(e.getMessage());
		}
	}

	@Override
	public Context createSubcontext(String name) throws NamingException {
		return createSubcontext(getName(name), null);
	}

	@Override
	public Context createSubcontext(Name name) throws NamingException {
		return createSubcontext(name, null);
	}

	@Override
	public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
		return createSubcontext(getName(name), attrs);
	}

	@Override
	public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
		// Creates a directory document and returns a new context for its path. The same baseline
		// and type-12 checks as bind apply to the parent.
		try {
			UserProjects uProjs = getUserProjects();
			String projName = uProjs.getName(name);
			Integer projId = uProjs.getId(name);
			String docName = name.get(name.size() - 1);
			ArtifactRevision<ArtifactDto> parent = getParent(name);
			if (parent != null && (parent.getBaseline() != null || parent.getDto().isA(12))) {
				throw new NamingException("Cannot create directory in baseline");
			}
			ArtifactDto newDir = new ArtifactDto();
			newDir.setProject(new ProjectDto(projId, projName));
			newDir.setParent(parent != null ? parent.getDto() : null);
			newDir.setName(docName);
			// Directories are created with type id 2, one of the ids in FILES, so a later find can
			// match them.
			newDir.setTypeId(2);
			newDir.setOwner(uProjs.getUser());
			manager.getArtifactManager().create(uProjs.getUser(), newDir, null, getRequest());
		} catch (IllegalArgumentException e) {
			logger.debug("createSubcontext(" + name + ") denied",  e);
			throw new NoPermissionException(e.getMessage());
		} catch (AccessRightsException e) {
			logger.debug("createSubcontext(" + name + ") denied",  e);
			throw new NoPermissionException(e.getMessage());
		} catch (ArtifactNameConflictException e) {
			logger.debug("createSubcontext(" + name + ") conflict",  e);
			throw new NameAlreadyBoundException(e.getMessage());
		} catch (ChangeVetoedException e) {
			logger.debug("createSubcontext(" + name + ") denied",  e);
			throw new NamingException(e.getMessage());
		}
		// The child context is built only after create succeeded, because any manager exception
		// above has already been rethrown.
		return new UserProjectContext(contextPath != null ? (contextPath + name.toString()) : name.toString(), env, manager);
	}

	@Override
	public void destroySubcontext(String name) throws NamingException {
		// Both overloads delegate to unbind, so removing a subcontext goes through the same find,
		// baseline check and remove as removing a file.
		unbind(name);
	}

	@Override
	public void destroySubcontext(Name name) throws NamingException {
		unbind(name);
	}

	@Override
	public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes) throws NamingException {
		// Each of the search overloads logs a warning and throws UnsupportedOperationException;
		// none of them reads its arguments.
		logger.warn("search(String, Attributes) not implemented");
		throw new UnsupportedOperationException("UserProjectContext.search(String, Attributes) not implemented");
	}

	@Override
	public NamingEnumeration search(Name name, Attributes matchingAttributes, String[] attributesToReturn) {
		logger.warn("search(Name, Attributes, String[]) not implemented");
		throw new UnsupportedOperationException("UserProjectContext.search(Name, Attributes, String[]) not implemented");
	}

	@Override
	public NamingEnumeration search(Name name, Attributes matchingAttributes) {
		logger.warn("search(Name, Attributes) not implemented");
		throw new UnsupportedOperationException("UserProjectContext.search(Name, Attributes) not implemented");
	}

	@Override
	public NamingEnumeration search(String name, Attributes matchingAttributes, String[] attributesToReturn) {
		logger.warn("search(Name, Attributes, String[]) not implemented");
		throw new UnsupportedOperationException("UserProjectContext.search(String, Attributes, String[]) not implemented");
	}

	@Override
	public NamingEnumeration search(String name, String filterExpr, SearchControls cons) {
		logger.warn("search(String, String, SearchControls) not implemented");
		throw new UnsupportedOperationException("UserProjectContext.search(String, String, SearchControls) not implemented");
	}

	@Override
	public NamingEnumeration search(Name name, String filterExpr, SearchControls cons) {
		logger.warn("search(Name, String, SearchControls) not implemented");
		throw new UnsupportedOperationException("UserProjectContext.search(Name, String, SearchControls) not implemented");
	}

	@Override
	public NamingEnumeration search(String name, String filterExpr, Object[] filterArgs, SearchControls cons) {
		logger.warn("search(String, String, Object[], SearchControls) not implemented");
		throw new UnsupportedOperationException("UserProjectContext.search(String, String, Object[], SearchControls) not implemented");
	}

	@Override
	public NamingEnumeration search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) {
		logger.warn("search(Name, String, Object[], SearchControls) not implemented");
		throw new UnsupportedOperationException("UserProjectContext.search(Name, String, Object[], SearchControls) not implemented");
	}

	@Override
	public Object lookupLink(Name name) {
		// Link lookup is not supported, and both overloads throw after logging.
		logger.warn("lookupLink(Name) not implemented");
		throw new UnsupportedOperationException("UserProjectContext.lookupLink(Name) not implemented");
	}

	@Override
	public Object lookupLink(String name) {
		logger.warn("lookupLink(String) not implemented");
		throw new UnsupportedOperationException("UserProjectContext.lookupLink(String) not implemented");
	}

	@Override
	public Name composeName(Name name, Name prefix) {
		// Name composition is not supported for either overload; callers combine names themselves,
		// as getName does with the context prefix.
		logger.warn("composeName(Name, Name) not implemented");
		throw new UnsupportedOperationException("UserProjectContext.composeName(Name, Name) not implemented");
	}

	@Override
	public String composeName(String name, String prefix) {
		logger.warn("composeName(String, String) not implemented");
		throw new UnsupportedOperationException("UserProjectContext.composeName(String, String) not implemented");
	}

	@Override
	public String getNameInNamespace() {
		// This context cannot report its full name in the namespace; contextPath is used only to
		// build names.
		logger.warn("getNameInNamespace() not implemented");
		throw new UnsupportedOperationException("UserProjectContext.getNameInNamespace() not implemented");
	}

	@Override
	public DirContext getSchema(Name name) {
		// Neither schema access nor schema class definitions are supported; all four methods throw
		// UnsupportedOperationException after logging.
		logger.warn("getSchema(Name) not implemented");
		throw new UnsupportedOperationException("UserProjectContext.getSchema(Name) not implemented");
	}

	@Override
	public DirContext getSchema(String name) {
		logger.warn("getSchema(String) not implemented");
		throw new UnsupportedOperationException("UserProjectContext.getSchema(String) not implemented");
	}

	@Override
	public DirContext getSchemaClassDefinition(Name name) {
		logger.warn("getSchemaClassDefinition(Name)");
		throw new UnsupportedOperationException("UserProjectContext.getSchemaClassDefinition(Name) not implemented");
	}

	@Override
	public DirContext getSchemaClassDefinition(String name) {
		logger.warn("getSchemaClassDefinition(String)");
		throw new UnsupportedOperationException("UserProjectContext.getSchemaClassDefinition(String) not implemented");
	}
}
