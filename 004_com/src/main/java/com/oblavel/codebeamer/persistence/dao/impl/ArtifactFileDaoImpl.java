/*
 * Keeps the file content of artifacts on disk, one directory per artifact id under a repository
 * root. A directory holds one file per revision named by its version number, a "properties" file
 * describing the artifact, an optional "temp" file with a draft upload, and a "lock" file. The
 * root is a forced path, else the project's mount point, else a shared system directory. Most
 * writers take an exclusive lock through lockDocDir and release it with unlockDocDir in a finally
 * block. put writes a revision and rewrites the properties; update moves the directory when its
 * path changes; relocate copies directories to a new root, checks them, then deletes the
 * originals.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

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
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.FileLockInterruptionException;
import java.nio.channels.OverlappingFileLockException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.collections.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.util.io.IOUtils;

/**
 * Shared through getInstance over a protected constructor; projectDao has to be set before
 * remove(Predicate) is called, as that is the only method here that uses it.
 */
public class ArtifactFileDaoImpl implements ArtifactFileDao, DocumentScc {
	static private final Logger log = Logger.getLogger(ArtifactFileDaoImpl.class);
	
	static private final String DOCS = "docs";												// All docs are put to DOCS directory
	static private final String TEMP_FILE = "temp";											// fileName for a temporary file of a document
	static private final String PROPERTIES_FILE = "properties";								// fileName of the default properties file
	static private final String NAME_PROPERTY = "name";										// Name of the document in the document database
	static private final String DIRECTORY_PROPERTY = "directory";							// optional directory name, for example: "mainFolder/2ndLevelFolder/currentDir"
	static private final String PROJ_ID_PROPERTY = "proj_id";								// projects db key or id
	static private final String ID_PROPERTY = "id";
	static private final String TYPE_PROPERTY = "type";										// file type
	static private final String REVISION_PROPERTY = "revision";								// "revision" of the file for multiple file support
	/**
	 * Id of the user who uploaded the temp file; the temp methods refuse a different user while
	 * this key is present.
	 */
	static private final String TEMP_OWNER_PROPERTY = "tempOwner";
	/**
	 * Splits an artifact id into two directory levels, keeping each level at most this many
	 * entries wide.
	 */
	static private final int FILES_PRO_DIRECTORY = 1000;
	/**
	 * Written after the thread name in the lock file so that each locking thread shows as one
	 * line.
	 */
	static private final byte[] lineSeparator = System.getProperty("line.separator").getBytes();				
	
	static private final ArtifactFileDaoImpl instance = new ArtifactFileDaoImpl();
	/**
	 * Filled on the first call of getSystemDocRepositoryDir and reused afterwards, so later
	 * changes to the configured storage location are not picked up.
	 */
	static private File systemDocRepositoryDir = null;

	protected ProjectDao projectDao;
	
	protected ArtifactFileDaoImpl() {
	}
	
	static public ArtifactFileDaoImpl getInstance() {
		return instance;
	}
	
	public ProjectDao getProjectDao() {
		return projectDao;
	}

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}
	
	/**
	 * Appends "docs" to the configured document storage, or to the CBPaths repository directory
	 * when the configuration gives null; the directory is not created here.
	 */
	static public File getSystemDocRepositoryDir() {
		if (systemDocRepositoryDir == null) {
			File systemRepositoryDir = Config.getDocumentStorageFile();
			if (systemRepositoryDir == null)
				systemRepositoryDir = CBPaths.getInstance().getRepositoryDir();
			
			systemDocRepositoryDir = new File(systemRepositoryDir, DOCS);
		}
		return systemDocRepositoryDir;
	}
	
	public File getDocRepository(ProjectDto project) {
		return getDocRepository(project, null);
	}
	
	/**
	 * A blank forced path or mount point counts as absent. mkdir creates only the last path
	 * element, so a root whose parent is missing stays uncreated and is still returned.
	 */
	protected File getDocRepository(ProjectDto projDto, String forcedDocRepositoryDir) {
		File docRepositoryDir = null;
		if (StringUtils.isNotBlank(forcedDocRepositoryDir)) {
			docRepositoryDir = new File(forcedDocRepositoryDir);
		}
		else if (projDto != null && StringUtils.isNotBlank(projDto.getMountPoint())) {
			docRepositoryDir = new File(projDto.getMountPoint());
		}
		else {
			docRepositoryDir = getSystemDocRepositoryDir();
		}
		if (!docRepositoryDir.exists()) {
			docRepositoryDir.mkdir();
		}
		return docRepositoryDir;
	}

	/**
	 * Only builds the path and creates nothing. For example id 12345 gives major 12 and minor 345,
	 * so repositoryDir/12/345; id 7 gives repositoryDir/0/7.
	 */
	protected File getDocumentDir(File repositoryDir, int itemId) {
		int majorId = itemId / FILES_PRO_DIRECTORY;
		int minorId = itemId % FILES_PRO_DIRECTORY;
		
		File majorDir = new File(repositoryDir, Integer.toString(majorId));
		File dir = new File(majorDir, Integer.toString(minorId));
		
		return dir;
	}
	
	/**
	 * Returns null for a missing artifact or id. The call to getDocRepository may create the
	 * repository root as a side effect.
	 */
	protected File getDocumentDir(ArtifactDto artifact, String forcedDocRepositoryDir) {
		if (artifact == null || artifact.getId() == null) {
			return null;
		}
		final File docRepositoryDir = getDocRepository(artifact.getProject(), forcedDocRepositoryDir);
		final File dir = getDocumentDir(docRepositoryDir, artifact.getId().intValue());

		return dir;
	}
	
	protected File getDocumentDir(ArtifactDto artifactDto) {
		return getDocumentDir(artifactDto, null);
	}
	
	/**
	 * 
	 * @param document
	 * @param data
	 * @throws AccessRightsException in case there is an already temporary data uploaded by another user, however a different user uploads another temporary data
	 * @throws IOException
	 */
	@Override
	public File checkinTemp(UserDto user, final ArtifactDto document, final InputStream data) throws AccessRightsException, IOException {
		File documentDir = getDocumentDir(document);
		if(documentDir != null) {
			// mkdirs also returns false when the directory already exists, so success is judged by
			// isDirectory instead.
			documentDir.mkdirs();
			if(!documentDir.isDirectory()) {
				String msg = "Could not create directory " + documentDir.getAbsolutePath();
				log.error(msg);
				throw new IOException(msg);
			}

			// The lock covers the owner check, the replacement of the temp file and the rewrite of
			// the properties, so two uploads to one artifact cannot interleave.
			FileLock fileLock = lockDocDir(documentDir);
			try {
				File tempFile = getTempDocument(documentDir);
				if(tempFile.exists()) {
					// With a null user the owner check is skipped and any existing draft is
					// overwritten.
					if (user != null) {
						// IMPORTANT: we need to get TEMP_OWNER_PROPERTY as well
						Properties props = readDocumentProperties(document);
						Integer tempOwnerId = NumberUtils.createInteger(props.getProperty(TEMP_OWNER_PROPERTY));
						// A missing or unparsable owner entry gives null here, which lets any user
						// replace the draft.
						if (tempOwnerId != null && !tempOwnerId.equals(user.getId())) {
							throw new AccessRightsException("User " + user + " cannot overwrite temporary content for " + document + " uploaded by user id=" + tempOwnerId);
						}
					}
					tempFile.delete();
				}
				Common.copyStream(data, new FileOutputStream(tempFile));
				
				// storeDocumentProperties rebuilds the whole file, so the uploader becomes the
				// recorded owner; with a null user the owner entry is dropped.
				storeDocumentProperties(documentDir, document, user);
				return tempFile;
			}
			finally {
				unlockDocDir(fileLock);
			}
		}
		return null;
	}
	
	@Override
	public File checkoutTemp(UserDto user, final ArtifactDto document) throws AccessRightsException, IOException {
		File documentDir = getDocumentDir(document);
		File tempFile = getTempDocument(documentDir);
		if (!tempFile.exists()) {
			return null;
		}
		
		// A null user gets the draft without locking or any owner check.
		if (user != null) {
			// IMPORTANT: we need to get TEMP_OWNER_PROPERTY as well
			FileLock fileLock = lockDocDir(documentDir);
			try {
				Properties props = readDocumentProperties(document);
				Integer tempOwnerId = NumberUtils.createInteger(props.getProperty(TEMP_OWNER_PROPERTY));
				if (tempOwnerId != null && !tempOwnerId.equals(user.getId())) {
					throw new AccessRightsException("User " + user + " has no access to temporary content for " + document + " uploaded by user id=" + tempOwnerId);
				}
			}
			finally {
				unlockDocDir(fileLock);
			}
		}
		return tempFile;
	}
	
	@Override
	public void deleteTemp(UserDto user, final ArtifactDto document) throws AccessRightsException, IOException {
		File documentDir = getDocumentDir(document);
		File tempFile = getTempDocument(documentDir);
		if (tempFile.exists()) {
			FileLock fileLock = lockDocDir(documentDir);
			try {
				if (user != null) {
					// IMPORTANT: we need to get TEMP_OWNER_PROPERTY as well
					Properties props = readDocumentProperties(document);
					Integer tempOwnerId = NumberUtils.createInteger(props.getProperty(TEMP_OWNER_PROPERTY));
					if (tempOwnerId != null && !tempOwnerId.equals(user.getId())) {
						throw new AccessRightsException("User " + user + " has no access to temporary content for " + document + " uploaded by user id=" + tempOwnerId);
					}
				}
				
				tempFile.delete();
				// Passing null as owner drops the tempOwner entry from the rewritten properties,
				// so later owner checks let any user through.
				storeDocumentProperties(documentDir, document, null);
			}
			finally {
				unlockDocDir(fileLock);
			}
		}
	}
	
	/**
	 * Writes the revision file named after document.getVersion(). A null file or a null stream
	 * deletes that revision file instead, yet the properties are still rewritten and the draft
	 * removed.
	 */
	public void put(final ArtifactDto document, final BinaryStreamDto file) throws IOException {
		File documentDir = getDocumentDir(document);
		if(documentDir != null) {
			documentDir.mkdirs();
			if(!documentDir.isDirectory()) {
				String msg = "Could not create directory " + documentDir.getAbsolutePath();
				log.error(msg);
				throw new IOException(msg);
			}
	
			if(log.isDebugEnabled()) {
				log.debug("Document id: " + document.getId() + " name: <" + document.getName() + ">  dir: <" + documentDir.getAbsolutePath() + ">");
			}

			FileLock fileLock = lockDocDir(documentDir);
			try {
				File outfile = new File(documentDir, document.getVersion().toString());
				InputStream input = (file != null) ? file.getInputStream() : null;
				if (input != null) {
					long fileSize = Common.copyStream(input, new FileOutputStream(outfile));
					// The byte count from the copy is stored back on the passed document.
					document.setFileSize(new Long(fileSize));
				}
				else {
					FileUtils.deleteQuietly(outfile);
				}

				storeDocumentProperties(documentDir, document, null);
				
				// Once we finished saving a temporary document into the repository, we just want to remove the temporary document
				FileUtils.deleteQuietly(getTempDocument(documentDir));
			}
	        finally {
	        	unlockDocDir(fileLock);
	        }
		}
	}
	
	/**
	 * When the source content cannot be read, srcRev stays null, so put deletes the target's
	 * current revision file but still writes its properties.
	 */
	public void copy(VersionReferenceDto<? extends ArtifactDto> source, ArtifactDto target) throws IOException {
        BinaryStreamDto srcRev = null;
        try {
        	srcRev = get(source.getDto(), source.getVersion());
        } catch (IOException ex) {
    		// in case the file of the source document could not be obtained, the target should be checked in anyway
        }
        put(target, srcRev);
	}
	
	/**
	 * Returns without action unless both artifacts are given and IdentifiableDto.equals accepts
	 * them. The move of the directory has to happen first, because the fallback read below looks
	 * in the new directory.
	 */
	public void update(ArtifactDto before, ArtifactDto after, BinaryStreamDto file)
			throws IOException {
		if (before == null || after == null || !IdentifiableDto.equals(before, after)) {
			return;
		}
		File oldDocDir = getDocumentDir(before);
		File newDocDir = getDocumentDir(after);
		
		// if directory or scope has changed, consistently relocate the document directory at once
		if (oldDocDir != null && oldDocDir.isDirectory() && !oldDocDir.equals(newDocDir)) {
			FileLock fileLock = lockDocDir(oldDocDir);
			try {
				// don't worry if the target extist
				FileUtils.deleteQuietly(newDocDir);

				// copy documents in the whole folder to the destination
				FileUtils.copyDirectory(oldDocDir, newDocDir, true);
				
				// remove the old repository
				FileUtils.deleteQuietly(oldDocDir);
			}
			finally {
				unlockDocDir(fileLock);
			}
		}

		// copy the old document if a new one is not given and only the version number has changed
		if (file == null || file.getInputStream() == null) {
			// Example: before is version 3 and after is version 4 with no new content, so file "3"
			// is read from the new directory and stored again as "4".
			if (IdentifiableDto.compareInteger(before.getVersion(), after.getVersion()) < 0) {
				try {
					file = get(after, before.getVersion());
				}
				catch (IOException ex) {
					// could not get the previous version of the file, so we won't store it
				}
			}
		}

		if (file != null && file.getInputStream() != null) {
			put(after, file);
		}
		else if (newDocDir != null && newDocDir.isDirectory()) {
			FileLock fileLock = lockDocDir(newDocDir);
			try {
				// just update the properties, also if no inputstream is given
				storeDocumentProperties(newDocDir, after, null);
			}
	        finally {
	        	unlockDocDir(fileLock);
	        }
		}
	}
	
	public BinaryStreamDto get(final ArtifactDto artifact) throws IOException {
		return (artifact != null) ? get(artifact, artifact.getVersion()) : null;
	}
	
	/**
	 * Returns null when the revision file is missing. The result holds an open FileInputStream
	 * that the caller must close, and its version is the revision as passed, even null or 0.
	 */
	public BinaryStreamDto get(final ArtifactDto artifact, final Integer revision) throws IOException {
	    BinaryStreamDto result = null;
		File file = checkout(artifact, revision);
		if (file != null && file.exists()) {
			// create a new result instead of reusing the 'source' document!
			result = new BinaryStreamDto(artifact.getName(), new Long(file.length()), new FileInputStream(file));
			result.setId(artifact.getId());
			result.setVersion(revision);
		}
		
	    return result;
	}

	public File checkout(ArtifactDto documentDto) throws IOException {
		return (documentDto != null) ? checkout(documentDto, documentDto.getVersion()) : null;
	}
	
	/**
	 * A null or non-positive revision means the current version: revision 0 with document version
	 * 5 gives the file "5". Existence is not checked, and a null id throws.
	 */
	public File checkout(ArtifactDto document, final Integer revision) throws IOException {
		File documentDir = getDocumentDir(document);
		if (documentDir == null) {
			throw new IOException("Document " + document + " not checked in");
		}
		Integer correctedRevision = (revision == null || revision.intValue() <= 0) ? document.getVersion() : revision;
		if (correctedRevision == null) {
			throw new IOException("Document " + document + " has no revisions checked in");
		}
		
		File revisionFile = new File(documentDir, correctedRevision.toString());
		return revisionFile;
	}
	
	public boolean exists(final ArtifactDto document, final Integer revision) throws IOException {
		return checkout(document, revision).exists();
	}
	
	/**
	 * Only numeric names are counted, so lock, properties and temp are skipped. A failure to lock
	 * gives an empty set rather than an exception.
	 */
	public SortedSet<Integer> listRevisions(ArtifactDto document) {
		TreeSet<Integer> revisions = new TreeSet<Integer>();
		File documentDir = getDocumentDir(document, null);
		
		if (documentDir != null && documentDir.exists()) {
			try {
				FileLock fileLock = lockDocDir(documentDir);
				try {
					// Collect revisions
					documentDir.listFiles(new RevisionIdCollector(revisions));
				}
				finally {
					unlockDocDir(fileLock);
				}
			}
			catch (IOException ex) {
				// could not lock directory
			}
		}
		return revisions;
	}

	public void removeRevisions(ArtifactDto document, Collection<Integer> revisions) throws IOException {
		File documentDir = getDocumentDir(document, null);
		
		if (documentDir != null && documentDir.exists()) {
			if (revisions == null || revisions.size() <= 0) {
				return;
			}

			FileLock fileLock = lockDocDir(documentDir);
			try {
				for (Integer revision : revisions) {
					// don't delete current version, unless the document is deleted as well
					if (revision != null && (document.isDeleted() || !revision.equals(document.getVersion()))) {
						File file = new File(documentDir, revision.toString());
						file.delete();
					}
				}
			}
			finally {
				unlockDocDir(fileLock);
			}
		}
	}
	
	/**
	 * Deletes the whole directory without taking the lock; a null directory from a missing id is
	 * ignored by deleteQuietly.
	 */
	public void remove(ArtifactDto document) {
		File documentDir = getDocumentDir(document);
		FileUtils.deleteQuietly(documentDir);
	}
	
	/**
	 * Whole directories of documentIds are deleted first; then for each retainRevisions entry
	 * every numeric revision file not in its set is deleted.
	 */
	public void remove(ProjectDto project, Collection<Integer> documentIds, Map<Integer, Set<Integer>> retainRevisions) {
		File root = getDocRepository(project);
		if (root == null || !root.exists()) {
			return;
		}
		
		if (documentIds != null && documentIds.size() > 0) {
			for (Integer documentId : documentIds) {
				final File documentDir = getDocumentDir(root, documentId.intValue());
				FileUtils.deleteQuietly(documentDir);
			}
		}
		
		if (retainRevisions != null && retainRevisions.size() > 0) {
			// One set and one collector serve all entries, which is why the set is cleared before
			// each listing.
			TreeSet<Integer> existing = new TreeSet<Integer>();
			RevisionIdCollector collector = new ArtifactFileDaoImpl.RevisionIdCollector(existing);
			for (Map.Entry<Integer, Set<Integer>> document : retainRevisions.entrySet()) {
				final File documentDir = getDocumentDir(root, document.getKey().intValue());
				if (documentDir == null || !documentDir.exists()) {
					continue;
				}
				try {
					FileLock fileLock = lockDocDir(documentDir);
					try {
						existing.clear();
						documentDir.listFiles(collector);
						// Example: existing {1, 2, 3} with retained {3} leaves {1, 2}, and those
						// two files are deleted.
						existing.removeAll(document.getValue());
						for (Integer revision : existing) {
							File file = new File(documentDir, revision.toString());
							file.delete();
						}
					}
					finally {
						unlockDocDir(fileLock);
					}
				}
				catch (IOException ex) {
					// could not lock directory
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public void remove(final Predicate filter) {
		// A set, so projects that share a root, such as all those without a mount point, are
		// walked only once; getDocRepository may create roots as a side effect.
		Set<File> docRepositories = new HashSet<File>();
		Collection<ProjectDto> allProjects = projectDao.findAll();
		for (ProjectDto projDto : allProjects) {
			final File root = getDocRepository(projDto);
			if (root != null && root.isDirectory()) {
				docRepositories.add(root);
			}
		}
		
		if (docRepositories.size() > 0) {
			FileFilter documentDirs = new DocumentDirFilter();
			FileFilter documentRevs = new DocumentRevisionFilter();
			
			// Walks root/major/minor/revision files without taking any directory lock.
			for (File docRepository : docRepositories) {
				File[] docSubDirectories = docRepository.listFiles(documentDirs);
				for (File docDirectory : docSubDirectories) {
					// The major directory "12" contributes 12000; adding the minor name "345"
					// below gives artifact id 12345.
					int dirId = FILES_PRO_DIRECTORY * Integer.parseInt(docDirectory.getName());
					File[] docDirs = docDirectory.listFiles(documentDirs);
					for (File document : docDirs) {
						// If no filter is given we start to remove the whole document including the all revisions without any further filtering.
						boolean remove = true;
						if (filter != null) {
							Integer docId = dirId + Integer.parseInt(document.getName());
							File[] revisions = document.listFiles(documentRevs);
							for (File revision : revisions) {
								BinaryStreamDto content = null;
								try {
									InputStream input = new FileInputStream(revision);
									content = new BinaryStreamDto(null, new Long(revision.length()), input);
									content.setId(docId);
									content.setVersion(Integer.valueOf(revision.getName()));
									
									// A revision is deleted when the filter accepts it; one
									// rejected revision keeps the artifact's directory with its
									// properties.
									if (filter.evaluate(content)) {
										FileUtils.deleteQuietly(revision);
									}
									else {
										remove = false;
									}
								}
								catch (IOException ex) {
									// we could not decide, thus retain the revision
								}
								finally {
									if (content != null) {
										IOUtils.closeQuietly(content.getInputStream());
									}
								}
							}
						}
						
						// Without a filter, or when every revision was accepted, the whole
						// artifact directory goes, properties included.
						if (remove) {
							FileUtils.deleteQuietly(document);
						}
					}
					// File.delete fails on a non-empty directory, so the major directory
					// disappears only once all its artifacts are gone.
					docDirectory.delete();
				}
			}
		}
	}
	
	/**
	 * Returns false when the old root is missing or the new root, created through the forced path,
	 * equals it.
	 */
	public boolean relocate(ProjectDto project, Collection<Integer> documentIds, String newLocation, GenericCallback callback)
			throws IOException {
		File oldRoot = getDocRepository(project);
		if (oldRoot == null || !oldRoot.exists()) {
			return false;
		}
		
		File newRoot = getDocRepository(null, newLocation);
		if (newRoot == null || newRoot.equals(oldRoot)) {
			return false;
		}
		
		// Copy each directory to the new location and then delete it from the old.
		for (Integer documentId : documentIds) {
			if (documentId == null || documentId <= 0) {
				continue;
			}
			final File oldDir = getDocumentDir(oldRoot, documentId.intValue());
			final File newDir = getDocumentDir(newRoot, documentId.intValue());
			
			if (oldDir.exists() && oldDir.isDirectory()) {
				// copy documents in the whole folder
				FileUtils.copyDirectory(oldDir, newDir, true);
				
				// check if files in the directories are consistent
				checkDocDirConsistency(oldDir, newDir);
				
				// The callback runs once per copied directory and once per deleted id; anything it
				// throws is swallowed.
				if (callback != null) {
					try {
						callback.doInInvoker(null);
					}
					catch (Throwable ex) {
						// we don't allow callback to stop us
					}
				}
			}
		}
		
		// Delete each directories from the old location that has been successfully copied to the new one.
		for (Integer documentId : documentIds) {
			if (documentId == null || documentId <= 0) {
				continue;
			}
			final File oldDir = getDocumentDir(oldRoot, documentId.intValue());
			FileUtils.deleteQuietly(oldDir);

			final File oldDirParent = oldDir.getParentFile();
			if (oldDirParent != null && oldDirParent.isDirectory()) {
				// Removes the major directory only when it has become empty.
				oldDirParent.delete();
			}
			
			if (callback != null) {
				try {
					callback.doInInvoker(null);
				}
				catch (Throwable ex) {
					// we don't allow callback to stop us
				}
			}
		}
		
		return true;
	}
	
	public long getUsedStorageSize(final ArtifactDto document) {
		return getUsedStorageSize(null, document);
	}
	
	/**
	 * A given projectDir replaces the artifact's own repository root. The size counts every file
	 * in the directory, properties, temp and lock included; 0 when it is absent.
	 */
	public long getUsedStorageSize(File projectDir, final ArtifactDto document) {
		long size = 0L;
		
		if (document != null && document.getId() != null) {
			File documentDir = (projectDir != null) ? getDocumentDir(projectDir, document.getId().intValue()) : getDocumentDir(document);
			if (documentDir != null && documentDir.exists() && documentDir.isDirectory()) {
				size = FileUtils.sizeOfDirectory(documentDir);
			}
		}

		return size;
	}
	
	/**
	 * Stores document properties in properties file in the selected directory
	 * 
	 * @param directory
	 * @param document
	 * @param tempOwner
	 * @throws IOException
	 */
	private void storeDocumentProperties(File directory, ArtifactDto document, UserDto tempOwner) throws IOException {
		File propertiesFile = new File(directory, PROPERTIES_FILE);
		
		if(log.isDebugEnabled()) {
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
		}				
		finally {
			out.close();
		}
	}
	
	/**
	 * Returns an empty Properties when the file cannot be read, so the owner then reads as null
	 * and the temp checks let the user through.
	 */
	private Properties readDocumentProperties(ArtifactDto document) {
		File documentDir = getDocumentDir(document);
		File propertiesFile = new File(documentDir, PROPERTIES_FILE);
		
		if(log.isDebugEnabled()) {
			log.debug("Read property file: <" + propertiesFile.getAbsolutePath() + ">");
		}
		
		Properties prop = new Properties();
		try {
			InputStream in = new FileInputStream(propertiesFile);
			try {
				prop.load(in);
			}
			finally {
				in.close();
			}
		}
		catch (IOException ex) {
			log.warn("Cannot read property file: " + ex.getMessage());
		}
		
		return prop;
	}

	/**
	 * Obtain exclusive lock on the directory. All locked section must be enclosed in a try/finally block and the lock must be 
	 * released by calling unlockDocDir(FileLock).
	 * 
	 * @param dir Directory to lock.
	 * @return File lock for granted lock.
	 * @throws IOException If we cannot lock.
	 */
	static protected FileLock lockDocDir(File dir) throws IOException {
		final File lockFile = new File(dir, "lock");
		// Opening the stream truncates the lock file, clearing any earlier thread name.
		FileOutputStream ostream = new FileOutputStream(lockFile);
		FileChannel channel = ostream.getChannel();
		FileLock fileLock; 
		IOException error = null;
		
		// Write our thread name into lockFile to see who tries to lock, if there is a problem with the locking.
		long deadline = System.currentTimeMillis() + 30*1000; // Allow maximum 30s waiting for the lock.
		do {
			try {
				if (log.isDebugEnabled()) {
					log.debug("Lock Request: " + dir.getName());
				}
				if (channel == null || !channel.isOpen()) {
					ostream = new FileOutputStream(lockFile);
					channel = ostream.getChannel();
				}
				
				// Blocks until other processes release the file. If this JVM already holds a lock
				// on the file, OverlappingFileLockException is thrown instead and retried below.
				fileLock = channel.lock();
				if (log.isDebugEnabled()) {
					log.debug("Locked: " + dir.getName());
				}
				// The thread name shows in the lock file who holds it; unlockDocDir truncates it
				// again.
				String threadName = Thread.currentThread().getName();
				ostream.write(threadName.getBytes());
				ostream.write(lineSeparator);
				ostream.flush();
				
				return fileLock;
			}
			catch (OverlappingFileLockException ex) {
				// Only the first overlap is kept as the reported cause; retries follow every 500
				// ms.
				if (error == null) {
					error = (IOException) new IOException(ex.getMessage()).initCause(ex);
				}
				
				try {
					Thread.sleep(500);
				}
				catch (Exception ex1) {
					//Ignoring an exception when sleeping, until deadline.
				}
			}
			catch (FileLockInterruptionException ex) {
				// Recorded and retried at once while the deadline allows.
				error = ex;
			}
			catch (ClosedChannelException ex) {
				error = ex;
				// Cleared so the next pass reopens the stream and channel.
				ostream = null;
				channel = null;
			}
		} while (System.currentTimeMillis() < deadline);
		
		log.warn("Locking <" + lockFile.getAbsolutePath() + "> failed :" + error);
		// After the deadline the last recorded error is thrown, so callers see an IOException.
		throw error;
	}
	
	/**
	 * Never throws, so it can sit in a finally block without hiding the original exception. A null
	 * lock is ignored.
	 */
	static protected void unlockDocDir(FileLock fileLock) {
		if (fileLock != null) {
			try {
				// Truncating removes the thread name written by lockDocDir.
				fileLock.channel().truncate(0);
			}
			catch (java.io.IOException ex) {
				log.error("IOException", ex);
			}
			try {
				fileLock.release();
			}
			catch (java.io.IOException ex) {
				// we don't do anything if unlocking fails
				// the file descriptor will automatically be released
			}
			try {
				// Closing the channel also closes the file opened in lockDocDir.
				fileLock.channel().close();
			}
			catch (java.io.IOException ex) {
				// we don't do anything if closing of channel fails
			}
		}
	}

	/**
	 * Compares the two flat directories by number of files, names and total byte count; nested
	 * directories are rejected. Example: old files 10, 20 and 5 bytes against new ones of the same
	 * names summing to 34 throws. Names are checked by membership, so listing order does not
	 * matter.
	 */
	static protected void checkDocDirConsistency(File oldDir, File newDir) {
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
			throw new IllegalStateException("Number of files in " + oldDir + " (" + oldFileNames.length + ") and " + newDir + " (" + newFileNames.length +") is different");
		}
		
		long oldFileSize = 0;
		long newFileSize = 0;

		for (int i = 0; i < oldFileNames.length; ++i) {
			final File oldFile = new File(oldDir, oldFileNames[i]);
			final File newFile = new File(newDir, newFileNames[i]);
			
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
	
	// The class to collect all the revision of the document meanwhile the document folder is traversed by a FilenameFilter.
	static public class RevisionIdCollector implements FilenameFilter {
		private TreeSet<Integer> revisions;

		public RevisionIdCollector(TreeSet<Integer> revisions) {
			this.revisions = (revisions != null) ? revisions : new TreeSet<Integer>();
		}
		
		/**
		 * Numeric names become revision ids; the returned flag only affects the array from
		 * listFiles, which callers discard.
		 */
		public boolean accept(File dir, String name) {
			if (StringUtils.isNumeric(name)) {
				revisions.add(NumberUtils.createInteger(name));
				return true;
			}
			return false;			
		}
		
		public TreeSet<Integer> getRevisions() {
			return this.revisions;
		}
	}
	
	// Accepts the numerically named directories of the document repository.
	static public class DocumentDirFilter implements FileFilter {
		public boolean accept(File file) {
			// Matches both the major and the minor level, since both are named by numbers.
			return (file != null && file.isDirectory() && StringUtils.isNumeric(file.getName()));
		}
	}

	// Accepts the numerically named revision files of a document directory.
	static public class DocumentRevisionFilter implements FileFilter {
		public boolean accept(File file) {
			// Excludes lock, properties and temp, whose names are not numeric.
			return (file != null && file.isFile() && StringUtils.isNumeric(file.getName()));
		}
	}
	
	/**
	 * The name "temp" is not numeric, so the revision filters and collectors never pick up the
	 * draft.
	 */
	private File getTempDocument(File documentDir) {
		return new File(documentDir, TEMP_FILE);
	}
}
