/*
 * Maps path names onto documents and directories stored in the database. The first name component
 * is a project name, resolved through the shared projectMapping under a lock on it.
 * getObjectRecordId turns the remaining components into a record id. Most operations resolve that
 * id first and load the artifact for the user given at construction. They then hand the change to
 * the artifact or document manager, and each checked manager exception becomes a NamingException
 * that carries only its message. Uploaded content is first spooled to a temporary file so its
 * length can be measured, and that file is deleted in a finally block.
 */
package com.oblavel.codebeamer.servlet.webdav.cbprovider;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.CopyToSubdirectoryException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.docs.DocumentManager;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.servlet.docs.InternalTechnicalException;
import com.oblavel.codebeamer.servlet.docs.ObjectNotExistsException;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;
import org.apache.naming.resources.Resource;
import org.apache.naming.resources.ResourceAttributes;

/**
 * Access to document resources stored in the database.
 * 
 */
public class CbDbAccessor extends CbFileAccessor {

	private static Logger log = Logger.getLogger(CbDbAccessor.class);

	/**
	 * Identity used for every permission-aware call; each operation re-reads the user with
	 * Acl.findUser instead of caching the DTO.
	 */
	private Integer userId;
	/**
	 * Passed only to getDocumentById in lookup.
	 */
	private String remoteAddr; 
	/**
	 * The managers and DAOs are static singletons, shared by every accessor instance and every
	 * thread.
	 */
	private static final DocumentManager documentManager = DocumentManager.getInstance();
	private static final ProjectDao projectDao = ProjectDaoImpl.getInstance();
	private static final ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();
    private static final ArtifactManager artifactManager = ArtifactManager.getInstance();

	public CbDbAccessor(CbProjectMapping projectMapping, Integer userId, String remoteAddr, String databaseName) {
		super(projectMapping);

		this.userId = userId;
		this.remoteAddr = remoteAddr;
	}

	@Override
	public Resource lookup(Name path) throws NamingException {
		// Returns null, not an exception, both when the path does not resolve and when the
		// document no longer exists; only a technical failure is reported as
		// NameNotFoundException.
		try {
			//select record id from data base
			Integer objectId = getObjectRecordId(path);
			if (objectId == null) {
				log.error("Resource <" + path + "> not found");
				return null;
			}

			Resource file = documentManager.getDocumentById(objectId, userId, remoteAddr, false, true);
			return file;
		} catch (ObjectNotExistsException e) {
			return null;
		} catch (InternalTechnicalException e) {
			throw new NameNotFoundException(e.getMessage());
		}
	}

	@Override
	public void rename(Name oldPath, Name newPath) throws NamingException {
		// Renaming onto the same path returns at once, so no update or history entry is written.
		if (oldPath.equals(newPath)) {
			return;
		}

		try {
			Integer recordId = getObjectRecordId(oldPath);
			// An unresolvable source path is logged and the method returns normally, so the caller
			// sees no error.
			if (recordId == null) {
				log.error("sql rename: can't update object table, record not found <" + oldPath + ">");
				return;
			}
			log.info("sql rename: " + "update record "+recordId+" from <" + oldPath + "> to <" + newPath + "> size: " + newPath.size());
			Integer newParentId = null;
			// A parent is resolved only when a directory sits between project and name. For
			// example, proj/a/b.doc (size 3) looks up proj/a, while proj/b.doc (size 2) leaves
			// newParentId null, which moves the document to the project's top level.
			if (newPath.size() > 2) {
				Name parentName = newPath.getPrefix(newPath.size() - 1);
				log.debug("Parent name: <"+parentName+">");
				newParentId = getObjectRecordId(newPath.getPrefix(newPath.size() - 1));
			}

			int newProjectId = -1;
			// projectMapping is shared between threads, so every access to it here and below is
			// synchronized on it.
			synchronized (projectMapping)
			{
				String newProjectName = newPath.get(0);
				newProjectId = projectMapping.getProjectIdForProject(newProjectName);
			}
			String newName = newPath.get(newPath.size() - 1);
			UserDto user = Acl.findUser(userId.intValue());
			ArtifactDto doc = artifactDao.findById(user, recordId);
			// Write permission is checked on the loaded artifact before anything is changed.
			if (!doc.isWritable()) {
				log.warn("User (id: " + userId + " is not authorized to modify document-id: " + recordId);
				throw new NamingException("Permission denied");
			}
			ProjectDto targetProject = projectDao.findById(Integer.valueOf(newProjectId));
			// Within the same project the document is reparented and renamed in place; a null or
			// non-positive parent id clears the parent. Across projects the document is pasted
			// into the target project's directory instead.
			if (IdentifiableDto.equals(targetProject, doc.getProject())) {
				if (newParentId != null && newParentId > 0) {
					ArtifactDto parent = artifactDao.findById(user, newParentId);
					doc.setParent(parent);
				}
				else {
					doc.setParent(null);
				}
				doc.setName(newName);
				artifactManager.update(user, doc, null);				
			} else {
				ArtifactDto targetDir = newParentId == null ? null : artifactDao.findById(newParentId);
				List<ArtifactDto> documents = new ArrayList<ArtifactDto>();
				documents.add(doc);
				documentManager.pasteDocuments(user, targetProject, targetDir, documents, true);
			}
			// The history entry uses the document's current project and is skipped only if an
			// exception was thrown earlier.
			History.add(user, 5, doc.getId(), doc.getProject() != null ? doc.getProject().getId() : null);
		} catch (InternalTechnicalException e) {
			throw new NamingException(e.getMessage());
		} catch (AccessRightsException e) {
			throw new NamingException(e.getMessage());
		} catch (ArtifactNameConflictException e) {
			throw new NamingException(e.getMessage());
		} catch (DocumentSccException e) {
			throw new NamingException(e.getMessage());
		} catch (CopyToSubdirectoryException ex) {
			throw new NamingException(ex.getMessage());
		} catch (ChangeVetoedException ex) {
			throw new NamingException(ex.getMessage());
		}
	}

	@Override
	public void unbind(Name path) throws NamingException {
		try {
			Integer recordId = getObjectRecordId(path);
			// A missing record is logged and returns without error, so deleting a nonexistent path
			// looks successful.
			if (recordId == null) {
				log.error("sql unbind: can't update object table, record not found <" + path + ">");
				return;
			}

			log.info("sql unbind: record: " + recordId + " path <" + path + ">");
			UserDto user = Acl.findUser(userId.intValue());
			ArtifactDto doc = artifactDao.findById(user, recordId);
			// Delete permission is checked on the artifact before it is removed.
			if (!doc.isWritable()) {
				log.warn("User (id: " + userId + " is not authorized to delete document-id: " + recordId);
				throw new NamingException("Permission denied");
			}
			artifactManager.remove(user, doc.getId(), null);			
		} catch (InternalTechnicalException e) {
			throw new NamingException(e.getMessage());
		} catch (AccessRightsException e) {
			throw new NamingException(e.getMessage());
		} catch (ChangeVetoedException e) {
			throw new NamingException(e.getMessage());
		}
	}

	/**
	 * Looks up the database record id of the object at the given path.
	 * The first path element is the project name, the last one is the
	 * resource name and the elements in between form the resource path.
	 * For example
	 *    <projectName>/dir1/dir2/filename.doc
	 * is looked up with resource path dir1/dir2 and resource name filename.doc.
	 */
	private Integer getObjectRecordId(Name path) throws InternalTechnicalException {
		Integer selectId;
		dumpPath(path);
		// The path must have at least one component, because get(0) would throw on an empty name.
		// With exactly one component, resourceName is the project name itself and resourcePath is
		// null.
		int size = path.size();
		String projectName = path.get(0);
		String resourceName = path.get(size - 1);
		int projectId;
		synchronized (projectMapping) {
			projectId = projectMapping.getProjectIdForProject(projectName);
		}
		String resourcePath = getDataBaseResourcePath(path);
		if (log.isDebugEnabled()) {
			log.debug("Name <" + path + "> projectName <" + projectName + "> resourcePath <" + resourcePath
					+ "> resourceName <" + resourceName + ">");
		}

		// Returns null when no record matches; every caller treats null as "not found".
		selectId = documentManager.getRecordId(projectId, resourcePath, resourceName);
		return selectId;
	}

	@Override
	public void createDirectory(Name path) throws NamingException {
		dumpPath(path);
		String projectName = path.get(0);
		String directoryName = path.get(path.size()-1);
		int projectId;
		synchronized (projectMapping) {
			projectId = projectMapping.getProjectIdForProject(projectName);
		}

		try {
			// The parent id is null when the new directory sits directly under the project.
			Integer parentId = getParentId(path, projectId);
			UserDto user = Acl.findUser(userId.intValue());
			ArtifactDto dir = new ArtifactDto();
			dir.setName(directoryName);
			dir.setTypeId(2);
			dir.setLastModifiedBy(user);
			dir.setParent(artifactDao.findById(parentId));
			dir.setProject(projectDao.findById(Integer.valueOf(projectId)));
			// Fresh additional-info and status objects are attached so the new DTO carries
			// non-null nested objects when it is handed to update.
			dir.setAdditionalInfo(new ArtifactAdditionalInfoDto());
			dir.getAdditionalInfo().setStatus(new ArtifactStatusDto());
			// The new DTO has no id yet and is passed to update with no action data, since a
			// directory has no content.
			artifactManager.update(user, dir, null);
		} catch(InternalTechnicalException ex) {
			throw new NamingException(ex.getMessage());
		} catch (AccessRightsException e) {
			throw new NamingException(e.getMessage());
		} catch (ArtifactNameConflictException e) {
			throw new NamingException(e.getMessage());
		} catch (DocumentSccException e) {
			throw new NamingException(e.getMessage());
		} catch (ChangeVetoedException e) {
			throw new NamingException(e.getMessage());
		}
	}

	@Override
	public void createFile(Name path, InputStream stream) throws NamingException {
		dumpPath(path);
		String projectName = path.get(0);
		String fileName = path.get(path.size() - 1);
		File f = null;
		int projectId;
		synchronized (projectMapping) {
			projectId = projectMapping.getProjectIdForProject(projectName);
		}

		try {
			try {
				// The incoming stream is copied to disk so that f.length() can supply the object
				// length and a fresh stream can be reopened for the manager.
				f = File.createTempFile("cbdav", null);
				FileOutputStream fos = new FileOutputStream(f);
				// The FileOutputStream is not closed here, so the copy relies on copyStream to
				// flush it. An IOException aborts the creation with a NamingException.
				Common.copyStream(stream, fos);
				// The caller's stream has been fully consumed, so it is replaced with one reading
				// the temporary copy, and that copy is what gets stored.
				stream = new FileInputStream(f);
			} catch (IOException ex) {
				throw new NamingException(ex.getMessage());
			}

			// The parent is resolved from the path prefix; null places the file at the project's
			// top level.
			Integer parentId = getParentId(path, projectId);
			ArtifactDto file = new ArtifactDto();
			file.setName(fileName);
			file.setTypeId(1);
			UserDto user = Acl.findUser(userId.intValue());
			file.setLastModifiedBy(user);
			file.setParent(artifactDao.findById(parentId));
			file.setProject(projectDao.findById(Integer.valueOf(projectId)));
			file.setAdditionalInfo(new ArtifactAdditionalInfoDto());
			file.getAdditionalInfo().setObjectLength(new Long(f.length()));
			artifactManager.update(user, file, new ActionData(null, null, stream, null));
			History.add(user, 5, file.getId(), file.getProject() != null ? file.getProject().getId() : null);
		} catch (InternalTechnicalException e) {
			throw new NamingException(e.getMessage());
		} catch (AccessRightsException e) {
			throw new NamingException(e.getMessage());
		} catch (ArtifactNameConflictException e) {
			throw new NamingException(e.getMessage());
		} catch (DocumentSccException e) {
			throw new NamingException(e.getMessage());
		} catch (ChangeVetoedException e) {
			throw new NamingException(e.getMessage());
		} finally {
			// The temporary file is removed whether the upload succeeded or failed; f stays null
			// only if createTempFile itself threw.
			if (f != null) {
				f.delete();
			}
		}

	}

	@Override
	public void updateFile(Name path, InputStream stream) throws NamingException {
		File f = null;
		try {
			// The record is resolved before the input is spooled, so for a missing path the stream
			// is never read and the method returns without error.
			Integer recordId = getObjectRecordId(path);
			if (recordId == null) {
				log.error("sql changeFile: can't update object table, record not found <" + path + ">");
				return;
			}

			try {
				f = File.createTempFile("cbdav", null);
				FileOutputStream fos = new FileOutputStream(f);
				Common.copyStream(stream, fos);
				stream = new FileInputStream(f);
			} catch (IOException ex) {
				throw new NamingException(ex.getMessage());
			}

			UserDto user = Acl.findUser(userId);
			// No isWritable check is made here; an AccessRightsException from update is converted
			// like the other manager exceptions.
			ArtifactDto document = artifactDao.findById(recordId);
			ActionData actionData = new ActionData(null, null, stream, null);
			// The object length is set on the DTO before update runs.
			document.getAdditionalInfo().setObjectLength(new Long(f.length()));
			artifactManager.update(user, document, actionData);
			History.add(user, 5, document.getId(), document.getProject() != null ? document.getProject().getId() : null);

			if (log.isInfoEnabled()) {
				log.info("sql changeFile: " + "record id: " + recordId + " <" + path + ">");
			}

		} catch (InternalTechnicalException e) {
			throw new NamingException(e.getMessage());
		} catch (AccessRightsException e) {
			throw new NamingException(e.getMessage());
		} catch (ArtifactNameConflictException e) {
			throw new NamingException(e.getMessage());
		} catch (DocumentSccException e) {
			throw new NamingException(e.getMessage());
		} catch (ChangeVetoedException e) {
			throw new NamingException(e.getMessage());
		} finally {
			if (f != null) {
				f.delete();
			}
		}

	}

	/**
	 * Joins the components between the project name and the final name with '/'. For example,
	 * proj/dir1/dir2/file.doc (size 4) appends dir1/ and dir2/ for i = 1 and 2, then trims the
	 * last slash to give dir1/dir2. A size of 2 or less yields null.
	 */
	private String getDataBaseResourcePath(Name fullPath) {
		int pathSize = fullPath.size();
		if (pathSize - 0 - 2 <= 0) {
			return null;
		}
		StringBuffer buffer = new StringBuffer(255);
		for (int i = 1; i < (pathSize - 1); i++) {
			String part = (String)fullPath.get(i);
			buffer.append(part);
			buffer.append('/');
		}
		// At least one part was appended, because pathSize is at least 3 here, so dropping the
		// trailing '/' never empties the buffer wrongly.
		buffer.setLength(buffer.length()-1);
		return buffer.toString();
	}

	/**
	 * Resolves the path without its last component. For example, proj/dir1/new resolves proj/dir1
	 * to dir1's record id. The result is null both at the top level and when that parent does not
	 * exist.
	 */
	private Integer getParentId(Name fullPath, int projectId) throws InternalTechnicalException {
		int pathSize = fullPath.size();
		if (pathSize - 0 - 2 <= 0) {
			// There are no path elements between the project name and the object name
			return null;
		}

		Name parentPath = fullPath.getPrefix(fullPath.size()-1);
		return getObjectRecordId(parentPath);
	}

	@Override
	public NameClassPair[] list(Name path) throws NamingException {
		dumpPath(path);

		// Should be the all projects available
		if (path.isEmpty()) {
			// Project name
			return super.list(path);
		}

		try {
			Integer dir_id = null;

			// A bare project name leaves dir_id null, and the project's top level is then listed
			// with -1 as the parent id.
			if (path.size() > 1) {
				dir_id = getObjectRecordId(path);
			}

			int object_id = (dir_id == null) ? -1 : dir_id.intValue();
			String projectName = path.get(0);
			int projectId = -1;
			synchronized (projectMapping) {
				projectId  = projectMapping.getProjectIdForProject(projectName);
			}
			// A negative id from the mapping means the project is unknown or not accessible.
			if (projectId < 0) {
				throw new NamingException("Project <"+projectName+"> not accessible");
			}

			NameClassPair[] ncpairs = new NameClassPair[0];
			List<ArtifactDto> attributes = documentManager.getDocumentAttributesByParentId(projectId, object_id, userId, false);

			ncpairs = new NameClassPair[attributes.size()];
			int counter = 0;
			for (Iterator<ArtifactDto> it = attributes.iterator();it.hasNext();) {
				ArtifactDto at = it.next();
				// Each entry's class name comes from Class.toString, so it reads "class " followed
				// by CbDirContext's or Resource's name, telling directories from files.
				if (at.isDirectory()) {
					ncpairs[counter] = new NameClassPair(at.getName(), CbDirContext.class.toString());
				} else {
					ncpairs[counter] = new NameClassPair(at.getName(), Resource.class.toString());
				}
				counter++;
			}
			return ncpairs;
		} catch (InternalTechnicalException ex) {
			log.error("list", ex);
			throw new NamingException(ex.getMessage());
		}
	}

	@Override
	public boolean isDirectory(Name path) throws NamingException {
		ResourceAttributes attr = getAttributes(path);
		return attr.isCollection();
	}

	@Override
	public ResourceAttributes getAttributes(Name path) throws NameNotFoundException {
		dumpPath(path);

		// The root and bare project names are reported as collections without touching the
		// database.
		if (path.size() < 2) {
			ResourceAttributes top = new ResourceAttributes();
			top.setCollection(true);
			return top;
		}

		try {

			Integer object_id = null;
			// Java monitors are reentrant, so the lock taken again inside getObjectRecordId does
			// not block.
			synchronized (projectMapping) {
				object_id = getObjectRecordId(path);
			}

			if (object_id == null) {
				log.debug("getAttributes path: <" + path + "> not found");
				throw new NameNotFoundException(path.toString());
			}

			ArtifactDto document = documentManager.getDocumentById(object_id, userId);

			// A missing or unreadable document is raised as InternalTechnicalException and then
			// caught below, so the client sees "not found" rather than a permission error.
			if (document == null || !document.isReadable()) {
				String msg = "Document (id: " + object_id + ") cannot be access by user (id: " + userId + ")";
				log.warn(msg);
				throw new InternalTechnicalException(msg);
			}

			ResourceAttributes dc = new ResourceAttributes();
			dc.setName(document.getName());
			dc.setCollection(document.isDirectory());
			dc.setCreationDate(document.getCreatedAt());
			// Documents never modified report their creation time as last-modified.
			Date lastModified = document.getLastModifiedAt() == null ? document.getCreatedAt() : document.getLastModifiedAt();
			dc.setLastModified(lastModified.getTime());
			ArtifactAdditionalInfoDto info = document.getAdditionalInfo();
			// A content length of 0 is reported when there is no additional info or no stored
			// length, for example for a directory.
			long length = 0;
			if (info != null) {
				length = (info.getObjectLength() == null) ? 0 : info.getObjectLength();
			}
			dc.setContentLength(length);
			return dc;
		} catch (InternalTechnicalException e) {
			throw new NameNotFoundException(e.getMessage());
		}
	}

	/**
	 * Performs a search by delegating to the parent accessor.
	 * @param path
	 * @param pattern
	 * @param recursive
	 * @throws NamingException 
	 */	
	@Override
	public SearchResult[] search(Name path, String pattern, boolean recursive) throws NamingException {
		dumpPath(path);
		return super.search(path, pattern, recursive);
	}

}
