/*
 * Stores artifact file content on disk under a repository root chosen from a forced path, the
 * project's mount point or a shared system "docs" directory. Each artifact gets its own directory
 * derived from its id, holding one file per revision named by its number, a "temp" draft file and
 * a "properties" file that describes the artifact and any draft owner. Operations that write a
 * directory, change its drafts, or list or prune its revisions are serialized per artifact id
 * through lockDocDir/unlockDocDir, which share a static map of ReentrantLocks; each successful
 * lock is released in a finally block. Every deletion goes through a replaceable delete strategy,
 * and bulk removal by predicate walks all project roots found through the injected ProjectDao.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dao.ArtifactFileDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.servlet.docs.DocumentScc;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.GenericCallback;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class ArtifactFileDaoImpl implements ArtifactFileDao, DocumentScc {
	private static final Logger log = Logger.getLogger(ArtifactFileDaoImpl.class);

	private static final String DOCS = "docs";
	private static final String TEMP_FILE = "temp";
	private static final String PROPERTIES_FILE = "properties";

	private static final String NAME_PROPERTY = "name";
	private static final String DIRECTORY_PROPERTY = "directory";
	private static final String PROJ_ID_PROPERTY = "proj_id";
	private static final String ID_PROPERTY = "id";
	private static final String TYPE_PROPERTY = "type";
	private static final String REVISION_PROPERTY = "revision";
	private static final String TEMP_OWNER_PROPERTY = "tempOwner";

	/**
	 * Splits an artifact id into a parent and a child directory, so that no parent holds more than
	 * 1000 artifact directories; for example, id 12345 maps to 12/345.
	 */
	private static final int FILES_PRO_DIRECTORY = 1000;
	/**
	 * Total time in milliseconds that a contested lock is waited for, including any retries after
	 * interrupts.
	 */
	private static final long LOCK_DEADLINE = 30000L;

	/**
	 * Eagerly created shared instance; the protected constructor still allows subclasses.
	 */
	private static final ArtifactFileDaoImpl instance = new ArtifactFileDaoImpl();

	/**
	 * Maps an artifact id to the lock guarding its directory. It is read and changed only while
	 * synchronized on the map itself, and an entry is kept while the lock is held or has waiting
	 * threads.
	 */
	private static final Map<Integer, ReentrantLock> dirLock = new HashMap<Integer, ReentrantLock>();

	/**
	 * Computed on the first call of getSystemDocRepositoryDir and reused afterwards, so later
	 * changes to the configured storage location are not seen.
	 */
	private static File systemDocRepositoryDir = null;

	/**
	 * Must be set before remove(Predicate) is called, because that method iterates
	 * projectDao.findAll().
	 */
	protected ProjectDao projectDao;

	protected ArtifactFileDaoImpl() {
	}

	public static ArtifactFileDaoImpl getInstance() {
		return instance;
	}

	public ProjectDao getProjectDao() {
		return projectDao;
	}

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	/**
	 * Uses the configured document storage location, falls back to the repository directory from
	 * CBPaths, and appends "docs" to either one.
	 */
	public static File getSystemDocRepositoryDir() {
		if (systemDocRepositoryDir == null) {
			File systemRepositoryDir = Config.getDocumentStorageFile();
			if (systemRepositoryDir == null) {
				systemRepositoryDir = CBPaths.getInstance().getRepositoryDir();
			}
			systemDocRepositoryDir = new File(systemRepositoryDir, DOCS);
		}
		return systemDocRepositoryDir;
	}

	@Override
	public File getDocRepository(ProjectDto project) {
		return getDocRepository(project, null);
	}

	/**
	 * A non-blank forced path wins over the project's mount point, which wins over the system
	 * repository. The chosen directory is created with mkdirs when it is missing.
	 */
	protected File getDocRepository(ProjectDto project, String forcedDocRepositoryDir) {
		File docRepositoryDir = null;
		if (StringUtils.isNotBlank(forcedDocRepositoryDir)) {
			docRepositoryDir = new File(forcedDocRepositoryDir);
		} else if (project != null && StringUtils.isNotBlank(project.getMountPoint())) {
			docRepositoryDir = new File(project.getMountPoint());
		} else {
			docRepositoryDir = getSystemDocRepositoryDir();
		}
		if (!docRepositoryDir.exists()) {
			docRepositoryDir.mkdirs();
		}
		return docRepositoryDir;
	}

	/**
	 * The id is split by integer division and remainder; id 999 gives 0/999 and id 12345 gives
	 * 12/345 under projectDir. Nothing on disk is created here.
	 */
	protected File getDocumentDir(File projectDir, int documentId) {
		int majorId = documentId / FILES_PRO_DIRECTORY;
		int minorId = documentId % FILES_PRO_DIRECTORY;
		File majorDir = new File(projectDir, Integer.toString(majorId));
		return new File(majorDir, Integer.toString(minorId));
	}

	/**
	 * Create a Document directory reference object.<br>
	 * - The actual directory may or may not be created to store the artifact content.
	 */
	protected File getDocumentDir(ArtifactDto artifact, String forcedDocRepositoryDir) {
		// Returns null when the artifact or its id is null, and callers take null to mean that
		// nothing can be stored.
		if (artifact != null && artifact.getId() != null) {
			return getDocumentDir(getDocRepository(artifact.getProject(), forcedDocRepositoryDir), artifact.getId());
		}
		return null;
	}

	protected File getDocumentDir(ArtifactDto artifact) {
		return getDocumentDir(artifact, null);
	}

	/**
	 * Saves a temporary (draft) revision of an artifact file.
	 *
	 * @return the temporary file or NULL if no file can be created.
	 */
	@Override
	public File checkinTemp(UserDto user, ArtifactDto document, InputStream data) throws AccessRightsException, IOException {
		// Flow: ensure the directory exists, lock it, enforce draft ownership, replace the temp
		// file, then rewrite the properties with the caller as draft owner.
		File documentDir = getDocumentDir(document);
		if (documentDir != null) {
			ensureDocumentDirExists(documentDir);
			// If the lock cannot be taken within the deadline, the write still goes ahead, and
			// unlock is skipped so that no lock held by another thread is released.
			boolean locked = lockDocDir(document);
			try {
				File tempFile = getTempDocument(documentDir);
				// The owner check runs only when a draft already exists and a user is given. A
				// missing tempOwner property parses to null, which places no restriction on the
				// caller.
				if (tempFile.exists()) {
					if (user != null) {
						Properties props = readDocumentProperties(document);
						Integer tempOwnerId = NumberUtils.createInteger(props.getProperty(TEMP_OWNER_PROPERTY));
						if (tempOwnerId != null && !tempOwnerId.equals(user.getId())) {
							throw new AccessRightsException("User " + user + " cannot overwrite temporary content for " + document + " uploaded by user id=" + tempOwnerId);
						}
					}
					tempFile.delete();
				}
				Common.copyStream(data, new FileOutputStream(tempFile));
				// Records the caller's id as tempOwner; with a null user no owner is written, so
				// any later user may overwrite or read the draft.
				storeDocumentProperties(documentDir, document, user);
				return tempFile;
			} finally {
				if (locked) {
					unlockDocDir(document.getId());
				}
			}
		}
		return null;
	}

	/**
	 * mkdirs returns false for a directory that already exists, so success is judged by
	 * isDirectory instead of by its result.
	 */
	private void ensureDocumentDirExists(File documentDir) throws IOException {
		documentDir.mkdirs();
		if (!documentDir.isDirectory()) {
			String msg = "Could not create directory " + documentDir.getAbsolutePath();
			log.error(msg);
			throw new IOException(msg);
		}
	}

	@Override
	public File checkoutTemp(UserDto user, ArtifactDto document) throws AccessRightsException, IOException {
		File documentDir = getDocumentDir(document);
		File tempFile = getTempDocument(documentDir);
		if (!tempFile.exists()) {
			return null;
		}
		if (user != null) {
			boolean locked = lockDocDir(document);
			try {
				Properties props = readDocumentProperties(document);
				Integer tempOwnerId = NumberUtils.createInteger(props.getProperty(TEMP_OWNER_PROPERTY));
				if (tempOwnerId != null && !tempOwnerId.equals(user.getId())) {
					throw new AccessRightsException("User " + user + " has no access to temporary content for " + document + " uploaded by user id=" + tempOwnerId);
				}
			} finally {
				if (locked) {
					unlockDocDir(document.getId());
				}
			}
		}
		return tempFile;
	}

	@Override
	public void deleteTemp(UserDto user, ArtifactDto document) throws AccessRightsException, IOException {
		File documentDir = getDocumentDir(document);
		File tempFile = getTempDocument(documentDir);
		if (tempFile.exists()) {
			boolean locked = lockDocDir(document);
			try {
				if (user != null) {
					Properties props = readDocumentProperties(document);
					Integer tempOwnerId = NumberUtils.createInteger(props.getProperty(TEMP_OWNER_PROPERTY));
					if (tempOwnerId != null && !tempOwnerId.equals(user.getId())) {
						throw new AccessRightsException("User " + user + " has no access to temporary content for " + document + " uploaded by user id=" + tempOwnerId);
					}
				}
				tempFile.delete();
				storeDocumentProperties(documentDir, document, null);
			} finally {
				if (locked) {
					unlockDocDir(document.getId());
				}
			}
		}
	}

	/**
	 * Replaces how files and directories are removed; the default is DeleteStrategies.Renaming.
	 */
	public void setDeleteStrategy(IDeleteStrategy deleteStrategy) {
		this.deleteStrategy = deleteStrategy;
	}

	private IDeleteStrategy deleteStrategy = DeleteStrategies.Renaming;

	/**
	 * Returns false without calling the strategy for a null or missing file; otherwise it returns
	 * the strategy's result.
	 */
	boolean deleteFile(File f) {
		if (f == null) {
			return false;
		}
		if (!f.exists()) {
			log.info("Not deleting file that does not exist:" + f);
			return false;
		}
		if (log.isDebugEnabled()) {
			log.debug(deleteStrategy + " file:" + f);
		}

		boolean success = deleteStrategy.deleteFile(f);
		if (success) {
			log.info(deleteStrategy + " success on file:" + f);
		}
		return success;
	}

	/**
	 * Returns false for null or for anything that is not a directory; whether a non-empty
	 * directory is left alone is up to the strategy.
	 */
	boolean deleteDirIfEmpty(File dir) {
		if (dir == null) {
			return false;
		}
		if (!dir.isDirectory()) {
			log.info("Not deleting because not a directory:" + dir);
			return false;
		}

		if (log.isDebugEnabled()) {
			log.debug(deleteStrategy + " dir:" + dir);
		}

		boolean success = deleteStrategy.deleteDirIfEmpty(dir);
		if (success) {
			log.info(deleteStrategy + " success on dir:" + dir);
		}
		return success;
	}

	@Override
	public void put(ArtifactDto document, BinaryStreamDto file) throws IOException {
		safePut(document, file, true);
	}

	/**
	 * allowDeleteContent decides what null content means. put passes true, so the current revision
	 * file is deleted; copy and update pass false, so an existing file is kept. The document's id,
	 * type id and version must be non-null, because they are converted with toString.
	 */
	private void safePut(ArtifactDto document, BinaryStreamDto file, boolean allowDeleteContent) throws IOException {
		File documentDir = getDocumentDir(document);
		if (documentDir != null) {
			ensureDocumentDirExists(documentDir);

			if (log.isDebugEnabled()) {
				log.debug("Document id: " + document.getId() + " name: <" + document.getName() + ">  dir: <" + documentDir.getAbsolutePath() + ">");
			}

			boolean locked = lockDocDir(document);
			try {
				// The revision file is named by the version, so version 3 is written to <dir>/3,
				// replacing any earlier content of that revision.
				File outfile = new File(documentDir, document.getVersion().toString());
				InputStream input = (file != null ? file.getInputStream() : null);
				if (input != null) {
					long fileSize = Common.copyStream(input, new FileOutputStream(outfile));
					// The stored byte count returned by copyStream becomes the artifact's file
					// size.
					document.setFileSize(Long.valueOf(fileSize));
				} else {
					if (allowDeleteContent) {
						deleteFile(outfile);
					} else if (outfile.exists()) {
						log.info("Not deleting artifact's file: " + outfile + " because the new artifact content is null: artifact:" + document);
					}
				}

				// The properties are rewritten with no draft owner, and the draft is deleted
				// below, so a completed put supersedes any pending draft.
				storeDocumentProperties(documentDir, document, null);

				// Delete temporary files for the document
				deleteFile(getTempDocument(documentDir));
			} finally {
				if (locked) {
					unlockDocDir(document.getId());
				}
			}
		}
	}

	@Override
	public void copy(VersionReferenceDto<? extends ArtifactDto> source, ArtifactDto target) throws IOException {
		BinaryStreamDto srcRev = null;
		try {
			srcRev = get(source.getDto(), source.getVersion());
		} catch (IOException ex) {
			log.warn("Can not get/copy " + source.getDto() + ":" + source.getVersion(), ex);
		}
		safePut(target, srcRev, false);
	}

	@Override
	public void update(ArtifactDto before, ArtifactDto after, BinaryStreamDto file) throws IOException {
		// Only updates where both sides are present and IdentifiableDto.equals reports the same
		// artifact are handled; anything else is silently ignored.
		if (before == null || after == null || !IdentifiableDto.equals(before, after)) {
			return;
		}

		File oldDocDir = getDocumentDir(before);
		File newDocDir = getDocumentDir(after);

		// Runs when the resolved directory changes, for example after the project's mount point
		// moved. The lock uses before's id, which is also the id released in finally.
		if (oldDocDir != null && oldDocDir.isDirectory() && !oldDocDir.equals(newDocDir)) {
			// the directory is different, copy all files to the new location, and remove old ones
			boolean locked = lockDocDir(before);
			try {
				// The target is cleared first, so the copy does not merge with stale files.
				// copyDirectory preserves file dates, and the old directory is deleted only after
				// the copy returns.
				deleteFile(newDocDir);
				FileUtils.copyDirectory(oldDocDir, newDocDir, true);
				deleteFile(oldDocDir);
			} finally {
				if (locked) {
					unlockDocDir(before.getId());
				}
			}
		}

		// Example: before has version 2, after has version 3, and no stream is given. Revision
		// file 2 is read from after's directory, which now holds the moved files, and is written
		// back as revision 3.
		if ((file == null || file.getInputStream() == null) && IdentifiableDto.compareInteger(before.getVersion(), after.getVersion()) < 0) {
			// no new file content is given, but version is increasing. We need to get,
			// and copy the old version to not to loose it.
			try {
				file = get(after, before.getVersion());
			} catch (IOException ex) {
				log.warn("Failed to get artifact content of " + after + " version " + before.getVersion(), ex);
			}
		}

		safePut(after, file, false);
	}

	@Override
	public BinaryStreamDto get(ArtifactDto artifact) throws IOException {
		return artifact != null ? get(artifact, artifact.getVersion()) : null;
	}

	/**
	 * Returns null when no file exists for the revision. Otherwise the result holds an open
	 * FileInputStream that the caller must close, and its version is the revision argument as
	 * passed, even when checkout substituted the current version for it.
	 */
	public BinaryStreamDto get(ArtifactDto artifact, Integer revision) throws IOException {
		BinaryStreamDto result = null;
		File file = checkout(artifact, revision);
		if (file != null && file.exists()) {
			result = new BinaryStreamDto(artifact.getName(), Long.valueOf(file.length()), new FileInputStream(file));
			result.setId(artifact.getId());
			result.setVersion(revision);
		} else {
			if (log.isDebugEnabled()) {
				log.debug("File content is not found:" + file + " for artifact " + artifact);
			}
			// checkout throws instead of returning null, so file is always set here; the trash
			// lookup only adds an error log when a deleted copy of the missing revision still
			// exists.
			File deleted = DeleteStrategies.Renaming.findInTrash(file);
			if (deleted != null) {
				log.error("The artifact file is still available as deleted here:" + deleted + ", file:" + file + ". How is this possible?", new AssertionError().fillInStackTrace());
			}
		}
		return result;
	}

	@Override
	public File checkout(ArtifactDto document) throws IOException {
		return document != null ? checkout(document, document.getVersion()) : null;
	}

	@Override
	public File checkout(ArtifactDto document, Integer revision) throws IOException {
		File documentDir = getDocumentDir(document);
		if (documentDir == null) {
			throw new IOException("Document " + document + " not checked in");
		}

		if (revision == null || revision.intValue() <= 0) {
			// if the revision is not specified explicitly use the accepted revision of the
			// document
			revision = document.getVersion();

			if (revision == null) {
				throw new IOException("Document " + document + " has no revisions checked in");
			}
		}

		return new File(documentDir, revision.toString());
	}

	@Override
	public boolean exists(ArtifactDto document, Integer revision) throws IOException {
		return checkout(document, revision).exists();
	}

	@Override
	public SortedSet<Integer> listRevisions(ArtifactDto document) {
		RevisionIdCollector collector = new RevisionIdCollector();
		File documentDir = getDocumentDir(document, null);
		if (documentDir != null && documentDir.exists()) {
			boolean locked = lockDocDir(document);
			try {
				documentDir.listFiles(collector);
			} finally {
				if (locked) {
					unlockDocDir(document.getId());
				}
			}
		}
		return collector;
	}

	@Override
	public void removeRevisions(ArtifactDto document, Collection<Integer> revisions) throws IOException {
		File documentDir = getDocumentDir(document, null);
		if (documentDir != null && documentDir.exists() && revisions != null && revisions.size() > 0) {
			boolean locked = lockDocDir(document);
			try {
				for (Integer revision : revisions) {
					// The current version is kept unless the document is marked deleted; null
					// entries are skipped.
					if (revision != null && (document.isDeleted() || !revision.equals(document.getVersion()))) {
						File file = new File(documentDir, revision.toString());
						deleteFile(file);
					}
				}
			} finally {
				if (locked) {
					unlockDocDir(document.getId());
				}
			}
		}
	}

	@Override
	public void remove(ArtifactDto document) {
		File documentDir = getDocumentDir(document);
		deleteFile(documentDir);
	}

	@Override
	public void remove(ProjectDto project, Collection<Integer> documentIds, Map<Integer, Set<Integer>> retainRevisions) {
		// First deletes whole directories for documentIds, then prunes each directory in
		// retainRevisions down to its kept revisions.
		File root = getDocRepository(project);
		if (root != null && root.exists()) {
			if (documentIds != null && documentIds.size() > 0) {
				for (Integer documentId : documentIds) {
					deleteFile(getDocumentDir(root, documentId));
				}
			}

			if (retainRevisions != null && retainRevisions.size() > 0) {
				// One collector is reused and cleared for each document. Example: revisions 1, 2
				// and 3 on disk with {3} retained delete files 1 and 2. Non-numeric files are
				// never collected, so they survive.
				RevisionIdCollector collector = new RevisionIdCollector();
				for (Map.Entry<Integer, Set<Integer>> document : retainRevisions.entrySet()) {
					File documentDir = getDocumentDir(root, document.getKey());
					if (documentDir != null && documentDir.exists()) {
						boolean locked = lockDocDir(document.getKey());
						try {
							collector.clear();
							documentDir.listFiles(collector);
							collector.removeAll(document.getValue());
							for (Integer revision : collector) {
								File file = new File(documentDir, revision.toString());
								deleteFile(file);
							}
						} finally {
							if (locked) {
								unlockDocDir(document.getKey());
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void remove(Predicate<BinaryStreamDto> filter) {
		// A HashSet is used because several projects can resolve to the same root, such as the
		// shared system repository, and each root should be scanned only once.
		Set<File> docRepositories = new HashSet<File>();
		for (ProjectDto project : projectDao.findAll()) {
			File root = getDocRepository(project);
			if (root != null && root.isDirectory()) {
				docRepositories.add(root);
			}
		}

		if (docRepositories.size() > 0) {
			FileFilter documentDirs = new DocumentDirFilter();
			FileFilter documentRevs = new DocumentRevisionFilter();

			for (File docRepository : docRepositories) {
				for (File docDirectory : docRepository.listFiles(documentDirs)) {
					// Combines the parent and child directory names back into the id, so directory
					// 12/345 gives document id 12345.
					int dirId = FILES_PRO_DIRECTORY * Integer.parseInt(docDirectory.getName()); // dir names are number
					for (File document : docDirectory.listFiles(documentDirs)) {
						boolean remove = false;
						// With a null filter every document directory is removed. Otherwise each
						// numeric revision file is offered to the filter as a stream named by its
						// absolute path; one match deletes that file and marks the whole document
						// directory for deletion afterwards.
						if (filter != null) {
							Integer docId = dirId + Integer.parseInt(document.getName());
							for (File revision : document.listFiles(documentRevs)) {
								BinaryStreamDto content = null;
								try {
									String fileName = revision.getAbsolutePath();
									content = new BinaryStreamDto(fileName, Long.valueOf(revision.length()), new FileInputStream(revision));
									content.setId(docId);
									content.setVersion(Integer.valueOf(revision.getName()));

									if (filter.apply(content)) {
										deleteFile(revision);
										remove = true;
									}
								} catch (IOException ex) {
									log.warn("Can not delete file " + revision, ex);
								} finally {
									// The stream opened for the filter is closed here whether or
									// not the filter matched or threw an IOException.
									if (content != null) {
										IOUtils.closeQuietly(content.getInputStream());
									}
								}
							}
						} else {
							remove = true;
						}

						if (remove) {
							deleteFile(document);
						}
					}
					// The parent directory is removed once it has no document directories left.
					deleteDirIfEmpty(docDirectory);
				}
			}
		}
	}

	@Override
	public boolean relocate(ProjectDto project, Collection<Integer> documentIds, String newLocation, GenericCallback callback) throws IOException {
		File oldRoot = getDocRepository(project);
		if (oldRoot != null && oldRoot.exists()) {
			File newRoot = getDocRepository(null, newLocation);
			if (newRoot != null && !newRoot.equals(oldRoot)) {
				Set<File> oldDirs = new LinkedHashSet<File>();
				for (Integer documentId : documentIds) {
					if (documentId != null && documentId.intValue() > 0) {
						File oldDir = getDocumentDir(oldRoot, documentId);
						File newDir = getDocumentDir(newRoot, documentId);

						if (oldDir.exists() && oldDir.isDirectory()) {
							FileUtils.copyDirectory(oldDir, newDir, true);

							// give a chance to show/do something with the DB
							checkDocDirConsistency(oldDir, newDir);
							callCallback(callback);

							oldDirs.add(oldDir);
						}
					}
				}

				// After each old directory is deleted, its parent is removed if that leaves it
				// empty; the callback runs once per copied directory and once per deletion.
				for (File oldDir : oldDirs) {
					deleteFile(oldDir);
					File oldDirParent = oldDir.getParentFile();
					if (oldDirParent != null && oldDirParent.isDirectory()) {
						deleteDirIfEmpty(oldDirParent);
					}
					// give a chance to show/do something with the DB
					callCallback(callback);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Any failure of the callback is swallowed and logged only at debug level, so it never stops a
	 * relocation.
	 */
	private void callCallback(GenericCallback callback) {
		if (callback != null) {
			try {
				callback.doInInvoker(null);
			} catch (Throwable ex) {
				if (log.isDebugEnabled()) {
					log.debug("Failed to call callback:", ex);
				}
			}
		}
	}

	@Override
	public long getUsedStorageSize(ArtifactDto document) {
		return getUsedStorageSize(null, document);
	}

	@Override
	public long getUsedStorageSize(File projectDir, ArtifactDto document) {
		long size = 0;
		if (document != null && document.getId() != null) {
			File documentDir = (projectDir != null ? getDocumentDir(projectDir, document.getId()) : getDocumentDir(document));
			size = sizeOfDirectory(documentDir);
		}
		return size;
	}

	/**
	 * Sums the sizes of the files directly inside a directory.<br>
	 * Exceptions are ignored.
	 */
	protected long sizeOfDirectory(File directory) {
		long size = 0;
		try {
			for (File file : directory.listFiles()) {
				size += file.length();
			}
		} catch (Throwable ex) {
			if (log.isDebugEnabled()) {
				log.debug(ex.toString(), ex);
			}
		}
		return size;
	}

	/**
	 * The file is rewritten as a whole each time, so calling without tempOwner erases any
	 * previously recorded draft owner. The id, type id and version must be non-null.
	 */
	private void storeDocumentProperties(File documentDir, ArtifactDto document, UserDto tempOwner) throws IOException {
		File propertiesFile = new File(documentDir, PROPERTIES_FILE);
		if (log.isDebugEnabled()) {
			log.debug("Property file: <" + propertiesFile.getAbsolutePath() + ">");
		}

		Properties prop = new Properties();
		prop.setProperty(ID_PROPERTY, document.getId().toString());
		prop.setProperty(TYPE_PROPERTY, document.getTypeId().toString());
		prop.setProperty(REVISION_PROPERTY, document.getVersion().toString());

		if (document.getName() != null) {
			prop.setProperty(NAME_PROPERTY, document.getName());
		}

		if (document.getScopeName() != null) {
			prop.setProperty(DIRECTORY_PROPERTY, document.getScopeName());
		}

		if (document.getProject() != null && document.getProject().getId() != null) {
			prop.setProperty(PROJ_ID_PROPERTY, document.getProject().getId().toString());
		}

		if (tempOwner != null && tempOwner.getId() != null) {
			prop.setProperty(TEMP_OWNER_PROPERTY, tempOwner.getId().toString());
		}

		FileOutputStream out = new FileOutputStream(propertiesFile);
		try {
			prop.store(out, null);
		} finally {
			out.close();
		}
	}

	/**
	 * Any read failure, such as a missing file, is logged and returns empty Properties, which the
	 * ownership checks treat as having no owner.
	 */
	private Properties readDocumentProperties(ArtifactDto document) {
		File documentDir = getDocumentDir(document);
		File propertiesFile = new File(documentDir, PROPERTIES_FILE);
		if (log.isDebugEnabled()) {
			log.debug("Read property file: <" + propertiesFile.getAbsolutePath() + ">");
		}

		Properties prop = new Properties();
		try {
			InputStream in = new FileInputStream(propertiesFile);
			try {
				prop.load(in);
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			log.warn("Cannot read property file:" + document, ex);
		}
		return prop;
	}

	/**
	 * Locks the document's directory by the document id.
	 *
	 * The goal is to synchronize operations on the same document directory,
	 * while allowing different directories to be updated concurrently.
	 *
	 * @param doc
	 *            the document for which the directory should be locked
	 * @return true if the locking was successful.
	 */
	protected boolean lockDocDir(ArtifactDto doc) {
		return lockDocDir(doc != null ? doc.getId() : null);
	}

	/**
	 * Ids that are null or non-positive are never locked, and false is returned for them. Fast
	 * path: with no map entry, a new lock is created, registered and taken while the map monitor
	 * is held, so lock() cannot block there. Otherwise the existing lock is waited on until the
	 * 30-second deadline.
	 */
	protected boolean lockDocDir(Integer docId) {
		boolean locked = false;
		if (docId != null && docId.intValue() > 0) {
			ReentrantLock lock = null;
			// the re-entrant lock object stored in the static map must be unique
			// by document id
			synchronized (dirLock) {
				if ((lock = dirLock.get(docId)) == null) {
					dirLock.put(docId, lock = new ReentrantLock());
					lock.lock();
					locked = true;
				}
			}

			// A thread that already holds this id's lock also comes here; tryLock then succeeds at
			// once because the lock is reentrant, and each such success needs its own unlockDocDir
			// call.
			if (!locked) {
				// the lock is already acquired (by an other request probably)
				boolean interrupted = false;
				long deadline = System.currentTimeMillis() + LOCK_DEADLINE;
				do {
					interrupted = false;
					try {
						// The wait is recomputed from the fixed deadline, so interrupts shorten
						// rather than restart it; a non-positive remaining time makes tryLock
						// return at once.
						locked = lock.tryLock(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
					} catch (InterruptedException ex) {
						interrupted = true;
					}
				} while (interrupted && System.currentTimeMillis() < deadline);

				if (locked) {
					// The holder may have dropped the entry before this thread queued; keep the map
					// pointing at the lock held here, or retry if another lock replaced it.
					synchronized (dirLock) {
						ReentrantLock current = dirLock.get(docId);
						if (current == null) {
							dirLock.put(docId, lock);
						} else if (current != lock) {
							lock.unlock();
							locked = false;
						}
					}
					if (!locked) {
						// The acquired lock was no longer the registered one and has been
						// released, so the whole procedure is retried against the current map
						// state.
						return lockDocDir(docId);
					}
				}

				if (!locked) {
					log.warn(new StringBuilder().append("Could not acquire directory lock for [").append(docId).append("] within ").append(LOCK_DEADLINE / 1000L).append("s.").toString());
				}
			}
		}
		return locked;
	}

	/**
	 * Unlocks the lock of the document's directory.
	 * <p>
	 * This method cleans up the locks map by removing unused locks.
	 *
	 * @param docId
	 *            the id of the document for which the directory should be unlocked
	 */
	protected void unlockDocDir(Integer docId) {
		// An entry is removed only when the lock has no holder and no waiting threads, so waiters
		// keep finding the same lock object. If unlock throws, for example because the calling
		// thread does not hold the lock, the error is logged and the entry is dropped.
		if (docId != null && docId.intValue() > 0) {
			synchronized (dirLock) {
				ReentrantLock lock = dirLock.get(docId);
				if (lock != null) {
					try {
						lock.unlock();
						if (!lock.isLocked() && !lock.hasQueuedThreads()) {
							dirLock.remove(docId);
						}
					} catch (Throwable ex) {
						log.error("Exception during unlockDocDir(" + docId + ")", ex);
						dirLock.remove(docId);
					}
				} else {
					log.warn("unlockDocDir(" + docId + "): Lock not found");
				}
			}
		}
	}

	/**
	 * Check the artifact directory content for possible inconsistencies between 2 directories.
	 * Primarily checks if the number of file in both directories and the size of those are equals.
	 */
	protected static void checkDocDirConsistency(File oldDir, File newDir) {
		log.debug("Consisteny checking \"" + oldDir + "\" against \"" + newDir + "\"");

		String[] oldFileNames = oldDir.list();
		String[] newFileNames = newDir.list();

		if (oldFileNames == null) {
			throw new IllegalStateException(oldDir + " is not a dir");
		}
		if (newFileNames == null) {
			throw new IllegalStateException(newDir + " is not a dir");
		}
		if (oldFileNames.length != newFileNames.length) {
			throw new IllegalStateException("Number of files in " + oldDir + " (" + oldFileNames.length + ") and " + newDir + " (" + newFileNames.length + ") is different");
		}

		long oldFileSize = 0l;
		long newFileSize = 0l;
		for (int i = 0; i < oldFileNames.length; i++) {
			File oldFile = new File(oldDir, oldFileNames[i]);
			File newFile = new File(newDir, newFileNames[i]);

			if (oldFile.isDirectory()) {
				throw new IllegalStateException("Unexpected directory in old repository: " + oldFile);
			}
			if (newFile.isDirectory()) {
				throw new IllegalStateException("Unexpected directory in new repository: " + newFile);
			}

			if (!ArrayUtils.contains(newFileNames, oldFileNames[i])) {
				throw new IllegalStateException("Cannot find old file " + oldFileNames[i] + " in " + newDir);
			}

			if (!ArrayUtils.contains(oldFileNames, newFileNames[i])) {
				throw new IllegalStateException("Cannot find new file " + newFileNames[i] + " in " + oldDir);
			}

			oldFileSize += oldFile.length();
			newFileSize += newFile.length();
		}

		if (oldFileSize != newFileSize) {
			throw new IllegalStateException("Total filesize in " + oldDir + " (" + oldFileSize + ") and " + newDir + " (" + newFileSize + ") is different");
		}

		log.debug("No problems found during consistency check.");
	}

	private File getTempDocument(File documentDir) {
		return new File(documentDir, TEMP_FILE);
	}

	/**
	 * Being a TreeSet, it returns revisions in ascending order. accept collects every numeric name
	 * as a side effect, and its return value only tells listFiles what to keep.
	 */
	public static class RevisionIdCollector extends TreeSet<Integer> implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			if (StringUtils.isNumeric(name)) {
				add(NumberUtils.createInteger(name));
				return true;
			}
			return false;
		}
	};

	/**
	 * Accepts numeric-named directories and is used both for the parent level, such as 12, and the
	 * artifact level, such as 345.
	 */
	public static class DocumentDirFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			return file != null && file.isDirectory() && StringUtils.isNumeric(file.getName());
		}
	};

	/**
	 * Accepts only numeric-named regular files, so the "temp" and "properties" files are never
	 * treated as revisions.
	 */
	public static class DocumentRevisionFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			return file != null && file.isFile() && StringUtils.isNumeric(file.getName());
		}
	}

}
