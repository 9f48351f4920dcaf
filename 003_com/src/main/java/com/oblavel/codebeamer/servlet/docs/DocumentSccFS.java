package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.GenericCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.FileLockInterruptionException;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Stores each document as a directory of numbered revision files beside a "properties" file, an
 * optional "temp" file and a "lock" file, grouped under the project repository root by document
 * id.
 */
public class DocumentSccFS extends DocumentScc {

	private static final Logger log = Logger.getLogger(DocumentSccFS.class);

	/** Document propertyfile. */
	private static final String PROPERTIES_FILE = "properties";
	private static final String NAME_PROPERTY = "name";
	private static final String DIRECTORY_PROPERTY = "directory";
	private static final String PROJ_ID_PROPERTY = "proj_id";
	private static final String ID_PROPERTY = "id";
	private static final String REVISION_PROPERTY = "revision";
	private static final String TEMP_OWNER_PROPERTY = "tempOwner";

	/** Temp document file saved for edited documents */
	private static final String TEMP_FILE = "temp";

	private static final ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();
	private static final ArtifactManager artifactManager = ArtifactManager.getInstance();

	/**
	 * Splits document ids into two directory levels so no directory holds more than 1000 entries;
	 * id 12345 maps to "12/345".
	 */
	private static final int FILES_PRO_DIRECTORY = 1000;
	/**
	 * Written after the thread name in the lock file, so the holder of a lock can be read from
	 * disk.
	 */
	private static final byte[] lineSeparator = System.getProperty("line.separator").getBytes();

	/**
	 * Used by purge so that only the numbered revision files are parsed as integers; "properties",
	 * "temp" and "lock" must never reach parseInt.
	 */
	private static final RevisionFileFilter revisionFileFilter = new RevisionFileFilter();


	@Override
	public void init(ProjectDto project) {
		//the FS doesn't need this
	}

	@Override
	public File getDocumentRootDir(Integer projectId) {
		return getDocRepository(projectId, null);
	}


	@Override
	public boolean exists(UserDto user, ArtifactDto document, String revision) throws DocumentSccException {
		// Goes through checkout, so this check also records a history entry with code 4 and throws
		// when no revision can be resolved.
		return checkout(user, document, revision).exists();
	}

	@Override
	public void checkinTemp(UserDto user, ArtifactDto document, ActionData actionData) throws DocumentSccException {
		File documentDir = getDocumentDir(document);

		// Temporary content can only be saved after the first checkin has created the document
		// directory.
		if (!documentDir.exists()) {
			throw new DocumentSccException("Cannot save temporary content for new artifacts.");
		}

		File tempFile = getTempDocument(document);

		try {
			final FileLock fileLock = lockDocDir(documentDir);
			try {
				// The first user to save temporary content stays its owner; later saves keep that
				// owner.
				if (document.getAdditionalInfo().getTempOwner() == null) {
					document.getAdditionalInfo().setTempOwner(user);
				}

				//delete existing temp file
				if (tempFile.exists()) {
					if (log.isDebugEnabled()) {
						log.debug("Temporary file found. Remove it. <" + tempFile + ">");
					}

					// The old temp file is deleted before copying, so the copy never leaves stale
					// bytes of a longer earlier draft behind.
					tempFile.delete();
				}

				//save the temp file
				long size = Common.copyStream(actionData.getInput(), new FileOutputStream(tempFile));

				if (log.isDebugEnabled()) {
					log.debug(size + " bytes copied to <" + tempFile + "> ");
				}

				//create the fs properties for further storing
				storeDocumentProperties(document, false);

			} finally {
				// Always released, even when the copy or the properties write fails, so the next
				// caller is not stuck waiting 30 seconds.
				unlockDocDir(fileLock);
			}
		} catch (IOException ex) {
			throw new DocumentSccException(ex);
		}
	}

	/**
	 * Checkin data
	 */
	@Override
	public void checkin(ArtifactDto document, ActionData actionData) throws DocumentSccException {

		File documentDir = getDocumentDir(document);

		// mkdirs returns true only when it creates the directory, so isNew is false for every
		// document that already has stored revisions.
		boolean isNew = documentDir.mkdirs();

		if (!documentDir.isDirectory()) {
			final String msg = "Directory " + documentDir.getAbsolutePath() + " doesn't exist";
			log.error(msg);
			throw new DocumentSccException(msg);
		}

		if (log.isDebugEnabled()) {
			log.debug("Document id: " + document.getId() + " name: <" + document.getName() + "> isNew: " + isNew + " dir: <" + documentDir.getAbsolutePath() + ">");
		}
		try {
			final FileLock fileLock = lockDocDir(documentDir);
			try {
				final Object data = actionData.getData();
				final File tempContent = getTempDocument(document);
				InputStream in = null;
				boolean fromTemp = false;

				// A data map holding the key "tempContent" commits the saved temp file instead of
				// the request stream, and the temp file must exist.
				if (data instanceof Map && ((Map) data).containsKey("tempContent")) {
					if (!tempContent.exists()) {
						throw new DocumentSccException("Temporary artifact content not found.");
					}
					if (log.isDebugEnabled()) {
						log.debug("Checkin temporary artifact content <" + tempContent + ">");
					}
					in = new FileInputStream(tempContent);
					fromTemp = true;
				} else {
					in = actionData.getInput();
				}

				// Content is staged under a fixed name inside the locked directory, so two
				// checkins of the same document cannot overwrite each other's staging file.
				File tmpfile = new File(documentDir, "copyStream.tmp");

				long size = Common.copyStream(in, new FileOutputStream(tmpfile));

				//create the additional informations if it's necessary
				if (document.getAdditionalInfo() == null) {
					document.setAdditionalInfo(new ArtifactAdditionalInfoDto());
				}
				//set object size
				document.getAdditionalInfo().setObjectLength(new Long(size));

				// A missing or non-numeric revision becomes -1 and is treated as a first checkin
				// with revision "1".
				int oldRevision = NumberUtils.toInt(document.getAdditionalInfo().getRevision(), -1);
				if (oldRevision <= 0) {
					//this is the first revision
					oldRevision = 1;
					document.getAdditionalInfo().setRevision(Integer.toString(oldRevision));
				} else {
					//check the content
					if (FileUtils.contentEquals(new File(documentDir, Integer.toString(oldRevision)), tmpfile)) {
						//no change, delete the temp file
						tmpfile.delete();
						return;
					}
				}

				//clean TempOwnerId
				if (fromTemp) {
					document.getAdditionalInfo().setTempOwner(null);
				}


				//store the properties with the new revision
				storeDocumentProperties(document, !isNew);

				final File outfile = new File(documentDir, document.getAdditionalInfo().getRevision());

				//delete the file if exists
				outfile.delete();

				tmpfile.renameTo(outfile);
				tmpfile.delete();

				if (fromTemp) {
					tempContent.delete();
				}

				Number keptHistoryEntries = document.getAdditionalInfo().getKeptHistoryEntries();
				// History is purged only when a positive number of kept entries is set; null or
				// zero keeps every revision.
				if (keptHistoryEntries != null && keptHistoryEntries.intValue() > 0) {
					purge(document);
				}
			} finally {
				unlockDocDir(fileLock);
			}
		} catch (IOException ex) {
			throw new DocumentSccException(ex);
		}
	}


	/**
	 * Checkout a document. Don't copy the content to the given output stream.
	 */
	@Override
	public File checkout(UserDto user, ArtifactDto document) throws DocumentSccException {

		return checkout(user, document, (String) null);
	}

	/**
	 * Checkout the given revision of a document.
	 * Copy doesn't copy the content to the given output stream.
	 */
	@Override
	public File checkout(UserDto user, ArtifactDto document, String revision) throws DocumentSccException {

		String revisionToCheckout = null;

		//check the revision string
		if (!(NumberUtils.toInt(revision) > 0)) {
			//invalid or no revision string specified, check the additional informations
			if (document.getAdditionalInfo() == null) {
				//no additional information, throw exception
				final String msg = "No additional information is availabe for document #" + document.getId() + " type: " + document.getTypeId();
				log.error("checkout: " + msg);
				throw new DocumentSccException(msg);
			} else {

				//check pending approvals
				if (document.getAdditionalInfo().hasRevisionPendingApprovals()) {
					//checkout the published revision
					revisionToCheckout = document.getAdditionalInfo().getPublishedRevision();
				} else {
					//no pending approval, checkout the last revision
					revisionToCheckout = document.getAdditionalInfo().getRevision();
				}
			}
		} else {
			//yes, explicit version specified
			revisionToCheckout = revision;
		}

		if (revisionToCheckout == null || revisionToCheckout.length() == 0) {
			//no revision specified or the additional informations doesn't contain the revision (?!?)
			final String msg = "Revision is not set for document #" + document.getId();
			log.error("checkout: " + msg);
			throw new DocumentSccException(msg);
		}


		File documentDir = getDocumentDir(document);

		File file = new File(documentDir, revisionToCheckout);

		// Every checkout is logged in the artifact history with code 4, including calls from
		// exists and the copying overloads.
		artifactManager.addHistoryEntry(user, document, null, revisionToCheckout, 4);

		return file;
	}

	/**
	 * Checkout a document and copy its content to the given file *outfile*.
	 */
	@Override
	public void checkout(UserDto user, ArtifactDto document, File outfile) throws DocumentSccException {
		checkout(user, document, null, outfile);
	}

	/**
	 * Checkout the given revision of a document and copy its content
	 * to the given file *outfile*.
	 */
	@Override
	public void checkout(UserDto user, ArtifactDto document, String revision, File outfile) throws DocumentSccException {

		try {

			File file = checkout(user, document, revision);
			// The false flag means the copy does not keep the source file's modification date.
			FileUtils.copyFile(file, outfile, false);

		} catch (IOException ex) {
			throw new DocumentSccException(ex);
		}
	}

	/**
	 * Return the temporary content file of the specified document, or null if there is none.
	 */
	@Override
	public File checkoutTemp(UserDto user, ArtifactDto document) throws DocumentSccException {

		File tempFile = null;

		if (document.getAdditionalInfo() != null) {
			tempFile = getTempDocument(document);

			// The temp owner is read back from the properties file, so it does not depend on the
			// owner currently set on the DTO.
			if (tempFile.exists()) {
				//read the properties
				Properties prop = readDocumentProperties(document);

				if (prop != null) {
					//get temp owner from file system properties
					String owner = prop.getProperty(TEMP_OWNER_PROPERTY);

					//set foundTempOwner to the document
					document.getAdditionalInfo().setTempOwner(Acl.findUser(owner));
				}

			} else {
				tempFile = null;
				// No temp file on disk means nobody owns temporary content, so a stale owner on
				// the DTO is cleared.
				document.getAdditionalInfo().setTempOwner(null);
			}
		}

		return tempFile;
	}

	/**
	 * Delete the temp file.
	 */
	@Override
	public void deleteTemp(UserDto user, ArtifactDto document) throws DocumentSccException {
		final File tempFile = getTempDocument(document);

		if (tempFile.exists()) {
			tempFile.delete();
		}

		//clear the temp owner
		document.getAdditionalInfo().setTempOwner(null);
	}

	/**
	 * Delete the given document.
	 */
	@Override
	public void delete(ArtifactDto document) {
		final File documentDir = getDocumentDir(document);
		FileUtils.deleteQuietly(documentDir);
	}

	@Override
	public void deleteAll(ProjectDto project) {
		final Integer projId = project != null ? project.getId() : null;

		// Only artifacts of these four types are searched, so content of other types under the
		// project root is not removed here.
		final List<Integer> types = new ArrayList<Integer>(4);
		types.add(Integer.valueOf(1));
		types.add(Integer.valueOf(5));
		types.add(Integer.valueOf(6));
		types.add(Integer.valueOf(7));

		final List<Integer> artifactIds = artifactDao.findIdsByProjectAndType(projId, types);
		if (artifactIds != null && !artifactIds.isEmpty()) {
			final File root = getDocRepository(projId, null);
			File dir = null;
			// One DTO is reused; only its id is needed to compute each directory.
			final ArtifactDto doc = new ArtifactDto();
			for (final Integer id : artifactIds) {
				doc.setId(id);
				try {
					if ((dir = getDocumentDir(root, doc)) != null && dir.exists()) {
						final File[] files = dir.listFiles();
						for (final File file : files) {
							file.delete();
						}
						dir.delete();
					}
				} catch (final Throwable ex) {
					log.warn("Could not delete '" + (dir != null ? dir.getAbsolutePath() : id) + "': " + ex);
				}
			}
		}
	}


	/**
	 * Move a document's content to a new location when its project or path changed.
	 * Current Document object is in *oldDocument*, the new location is in *newDocument*.
	 */
	@Override
	public void rename(ArtifactDto oldDocument, ArtifactDto newDocument) throws DocumentSccException {

		if (oldDocument.isDirectory()) {
			//do nothing with a directory
			return;
		}

		final ProjectDto oldProj = oldDocument.getProject();
		final String oldPath = oldDocument.getPath();

		final ProjectDto newProj = newDocument.getProject();
		final String newPath = newDocument.getPath();

		// Content is moved only when the project or path really changed; the reference checks let
		// two nulls or the same object count as equal.
		if ((newProj != oldProj && (newProj == null || !newProj.equals(oldProj))) || (newPath != oldPath && (newPath == null || !newPath.equals(
				oldPath)))) {
			File documentDir = getDocumentDir(newDocument);

			// An existing target directory is left as it is and not overwritten with old content.
			if (documentDir.exists()) {
				//this is on update, do nothing here
			} else {
				File oldDocumentDir = getDocumentDir(oldDocument);

				//copy all the stored content to the new location
				try {
					FileUtils.copyDirectory(oldDocumentDir, documentDir, true);
				} catch (IOException ex) {
					throw new DocumentSccException("Cannot copy directory structure: " + ex.toString(), ex);
				}
			}

			try {
				{
					final FileLock fileLock = lockDocDir(documentDir);
					try {
						// The properties are rewritten under the new location's lock so that they
						// describe the new project and scope.
						storeDocumentProperties(newDocument, false);
					} finally {
						unlockDocDir(fileLock);
					}
				}
			} catch (IOException ex) {
				throw new DocumentSccException(ex);
			}
		}
	}

	/**
	 * return the amount of disk space used by all stored content of the document
	 */
	@Override
	public long getUsedStorageSize(ArtifactDto document) {
		return getUsedStorageSize(null, document);
	}

	@Override
	public long getUsedStorageSize(final File projectDir, final ArtifactDto document) {
		if (document != null && document.getId() != null) {
			File documentDir = (projectDir != null) ? getDocumentDir(projectDir, document) : getDocumentDir(document);
			if (documentDir != null && documentDir.isDirectory()) {
				// Counts every file in the directory: all revisions, properties, temp and lock
				// files.
				return org.apache.commons.io.FileUtils.sizeOfDirectory(documentDir);
			}
		}

		return 0;
	}


	public boolean moveProjectDocs(UserDto user, Integer projectId, String newLocation, GenericCallback callback) {

		final List<Integer> types = new ArrayList<Integer>();
		types.add(Integer.valueOf(1));
		types.add(Integer.valueOf(5));
		types.add(Integer.valueOf(6));
		types.add(Integer.valueOf(7));

		// Loads artifacts of these four types for the project.
		List<ArtifactDto> artifacts = artifactDao.findByProjectAndType(null, projectId, types);
		boolean succeeded = false;
		log.info("Starting relocation for project-id: " + projectId + " (" + artifacts.size() + " artifacts)");

		if (newLocation == null) {
			// Without a target, content moves back to the default repository root.
			newLocation = getDocRepository(null, null).getAbsolutePath();
		}

		try {
			// All directories are copied and verified before anything is deleted, so a failure
			// part way leaves every original in place.
			for (ArtifactDto d : artifacts) {
				File oldDir = getDocumentDir(d);
				File newDir = getDocumentDir(d, newLocation);
				log.info("Copying <" + d.getName() + "> type: " + d.getTypeId() + " " + oldDir + " -> " + newDir);
				FileUtils.copyDirectory(oldDir, newDir, true);
				checkDocDirConsistency(oldDir, newDir);
				callback.doInInvoker(null);
			}

			for (ArtifactDto d : artifacts) {
				File oldDir = getDocumentDir(d);

				log.info("Removing: " + oldDir);
				FileUtils.deleteQuietly(oldDir);

				//remove the parent folder too if it became empty
				File oldDirParent = oldDir.getParentFile();
				if (oldDirParent != null && oldDirParent.isDirectory()) {
					// File.delete does not remove a directory that still has entries, so the
					// major-id parent disappears only when it became empty.
					oldDirParent.delete();
				}

				callback.doInInvoker(null);
			}

			succeeded = true;
		} catch (Exception ex) {
			log.error("Unable to copy document files, relocation cancelled", ex);
		}

		log.info("Relocation completed " + ((succeeded) ? "successfully" : "with failure"));

		return succeeded;
	}


	protected File getDocumentDir(final ArtifactDto artifact) {
		return getDocumentDir(artifact, null);
	}

	/**
	 * returns the document directory
	 */
	protected File getDocumentDir(final ArtifactDto artifact, String forcedDocRepositoryDir) {

		final ProjectDto project = artifact.getProject();
		//forcedDocRepositoryDir allows storing document content in an alternative directory structure
		final File root = getDocRepository(project != null ? project.getId() : null, forcedDocRepositoryDir);

		final File dir = getDocumentDir(root, artifact);

		return dir;
	}

	/**
	 * returns the document directory
	 */
	protected File getDocumentDir(final File projectDir, final ArtifactDto artifact) {

		// The id must be set; a null id throws NullPointerException here.
		final int documentId = artifact.getId().intValue();

		final int majorId = (int) (documentId / FILES_PRO_DIRECTORY);

		final int minorId = documentId % FILES_PRO_DIRECTORY;

		final File majorDir = new File(projectDir, Integer.toString(majorId));

		final File dir = new File(majorDir, Integer.toString(minorId));

		return dir;
	}

	/**
	 * store Artifacts properties to the filesystem
	 */
	private String storeDocumentProperties(final ArtifactDto document, final boolean incrementRevision) throws IOException {
		final File documentDir = getDocumentDir(document);
		final File propertiesFile = new File(documentDir, PROPERTIES_FILE);

		if (log.isDebugEnabled()) {
			log.debug("Property file: <" + propertiesFile.getAbsolutePath() + ">");
		}

		final Properties prop = new Properties();

		try {
			final InputStream in = new FileInputStream(propertiesFile);
			try {
				prop.load(in);
			} finally {
				in.close();
			}
		} catch (final IOException ex) {
			//does't exists, will be created
		}

		String revision = prop.getProperty(REVISION_PROPERTY);

		//check the revision property for the very first revision
		if (revision == null || revision.length() == 0) {
			//get it from artifact informations
			revision = document.getAdditionalInfo().getRevision();
		}

		if (incrementRevision) {
			// An unparsable revision counts as 0, so incrementing it gives "1".
			final int rev = NumberUtils.toInt(revision, 0);

			revision = Integer.toString(rev + 1);

			log.info("Document (id: " + document.getId() + ") new revision: <" + revision + "> old revision: <" + document.getAdditionalInfo().getRevision() + ">");
			//set back revision of the document properties
			document.getAdditionalInfo().setRevision(revision);
		}

		prop.setProperty(ID_PROPERTY, document.getId().toString());
		prop.setProperty(REVISION_PROPERTY, revision);

		/* name and scope only informative purpose...*/
		prop.setProperty(NAME_PROPERTY, document.getName());

		//the scope may exist but have null value
		if (document.getScopeName() != null) {
			prop.setProperty(DIRECTORY_PROPERTY, document.getScopeName());
		}

		if (document.getProject() != null && document.getProject().getId() != null) {
			prop.setProperty(PROJ_ID_PROPERTY, document.getProject().getId().toString());
		}

		// A cleared temp owner is not removed from properties that were loaded, so the previous
		// owner id can stay in the file.
		if (document.getAdditionalInfo().getTempOwner() != null) {
			prop.setProperty(TEMP_OWNER_PROPERTY, document.getAdditionalInfo().getTempOwner().getId().toString());
		}

		final FileOutputStream out = new FileOutputStream(propertiesFile);
		try {
			prop.store(out, null);
		} finally {
			out.close();
		}

		return revision;
	}

	/**
	 * read Artifacts filesystem properties from the filesystem
	 */
	private Properties readDocumentProperties(final ArtifactDto document) {

		final File documentDir = getDocumentDir(document);
		final File propertiesFile = new File(documentDir, PROPERTIES_FILE);

		if (log.isDebugEnabled()) {
			log.debug("Read property file: <" + propertiesFile.getAbsolutePath() + ">");
		}

		final Properties prop = new Properties();

		try {
			final InputStream in = new FileInputStream(propertiesFile);
			try {
				prop.load(in);
			} finally {
				in.close();
			}
		} catch (final IOException ex) {
			log.warn("Cannot read property file: " + ex.getMessage());
		}

		// Returns empty Properties rather than null when the file cannot be read.
		return prop;
	}

	/**
	 * purge artifact history based on the number of kept history entries specified
	 */
	private void purge(ArtifactDto document) {
		final int revision = Integer.parseInt(document.getAdditionalInfo().getRevision());
		// With revision 10 and 3 kept entries, revisions 8, 9 and 10 stay and everything below 8
		// is deleted.
		int oldestVersionToKeep = revision - document.getAdditionalInfo().getKeptHistoryEntries().intValue() + 1;

		if (oldestVersionToKeep <= 0) {
			//we have not passed the number of maximum kept entries, nothing to remove
			return;
		}

		if (document.getAdditionalInfo().hasRevisionPendingApprovals()) {
			final int publishedRevision = Integer.parseInt(document.getAdditionalInfo().getPublishedRevision());
			// A published revision awaiting approval is never purged, even when it is older than
			// the kept window.
			oldestVersionToKeep = Math.min(oldestVersionToKeep, publishedRevision);
		}

		final File documentDir = getDocumentDir(document);
		final File[] files = documentDir.listFiles(revisionFileFilter);

		final List<String> revbuf = new ArrayList<String>();
		for (File f : files) {
			final String filename = f.getName();
			int rev = Integer.parseInt(filename);
			if (rev < oldestVersionToKeep) {
				revbuf.add(filename);
				f.delete();
			}
		}

		if (!revbuf.isEmpty()) {
			artifactDao.purgeHistoryToRevision(document, revbuf);
		}
	}

	/**
	 * Try to locks the dir.
	 *
	 * It waits 30sec at maximum.
	 *
	 * @param dir dir to be locked
	 */
	protected static FileLock lockDocDir(final File dir) throws IOException {

		// Locks a "lock" file inside the document directory, so the directory must already exist.
		final File lockFile = new File(dir, "lock");
		FileOutputStream ostream = new FileOutputStream(lockFile);

		FileChannel channel = ostream.getChannel();
		IOException error = null;
		long deadline = System.currentTimeMillis() + 30 * 1000;

		do {
			try {

				if (log.isDebugEnabled()) {
					log.debug("Lock Request: " + dir.getName());
				}

				//reopen channel if needed
				if (channel == null || !channel.isOpen()) {
					ostream = new FileOutputStream(lockFile);
					channel = ostream.getChannel();
				}

				// Blocks until another process releases the lock; OverlappingFileLockException
				// means this JVM already holds it, and that case is retried every 500 ms.
				FileLock fileLock = channel.lock();
				if (log.isDebugEnabled()) {
					log.debug("Locked: " + dir.getName());
				}

				//write some info to the file;
				final String threadName = Thread.currentThread().getName();

				ostream.write(threadName.getBytes());
				ostream.write(lineSeparator);
				ostream.flush();

				return fileLock;

			} catch (OverlappingFileLockException ex) {
				if (error == null) {
					error = (IOException) new IOException(ex.getMessage()).initCause(ex);
				}
				try {
					Thread.sleep(500);
				} catch (Exception ex1) {
					//do nothing
				}
			} catch (FileLockInterruptionException ex) {
				// An interrupted lock wait loops back to try again until the deadline.
				error = ex;
			} catch (ClosedChannelException ex) {
				error = ex;
				// A closed channel is discarded, and the next attempt opens a fresh stream on the
				// lock file.
				ostream = null;
				channel = null;
			}
		} while (System.currentTimeMillis() < deadline);

		log.warn("Locking <" + lockFile.getAbsolutePath() + "> failed :" + error);

		// If only interruptions happened, error holds the last one; the first overlap error is
		// kept.
		throw error;
	}

	/**
	 * Release fileLock
	 */
	protected static void unlockDocDir(final FileLock fileLock) {
		//release the lock if any
		if (fileLock != null) {
			//try to clean content
			try {
				// The lock file is emptied so the thread name does not outlive the lock.
				fileLock.channel().truncate(0);
			} catch (IOException ex) {
				log.error("IOException", ex);
			}
			try {
				fileLock.release();
			} catch (IOException ex) {
				//do nothing
			}
			try {
				fileLock.channel().close();
			} catch (IOException ex) {
				//do nothing
			}
		}

	}

	/**
	 * Consistency check. Check whether oldDir has the same files as newDir (file sizes included)
	 * @param oldDir Old directory to be compared
	 * @param newDir New directory to be compared
	 */
	protected static void checkDocDirConsistency(final File oldDir, final File newDir) {
		log.debug("Consisteny checking \"" + oldDir + "\" against \"" + newDir + "\"");
		String[] oldFileNames = oldDir.list();
		String[] newFileNames = newDir.list();
		if (oldFileNames == null) {
			throw new IllegalStateException(oldDir + " is not a dir");
		}
		if (newFileNames == null) {
			throw new IllegalStateException(newDir + " is not a dir");
		}
		// Comparing counts first lets the containment checks in both directions prove the two name
		// sets are equal.
		if (oldFileNames.length != newFileNames.length) {
			throw new IllegalStateException(
					"Number of files in " + oldDir + " (" + oldFileNames.length + ") and " + newDir + " (" + newFileNames.length + ") is different");
		}
		long oldFileSize = 0, newFileSize = 0;
		for (int i = 0; i < oldFileNames.length; i++) {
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
		// Sizes are compared only as totals per directory, not file by file.
		if (oldFileSize != newFileSize) {
			throw new IllegalStateException(
					"Total filesize in " + oldDir + " (" + oldFileSize + ") and " + newDir + " (" + newFileSize + ") is different");
		}
		log.debug("No problems found during consistency check.");
	}

	private File getTempDocument(ArtifactDto document) {
		return new File(getDocumentDir(document), TEMP_FILE);
	}
}
