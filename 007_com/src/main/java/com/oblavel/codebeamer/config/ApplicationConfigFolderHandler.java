package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;

import org.apache.log4j.Logger;

/**
 * Locates files kept in the application's configuration folder.
 */
public class ApplicationConfigFolderHandler {

	private final static Logger logger = Logger.getLogger(ApplicationConfigFolderHandler.class);

	private static final String PASSWORD_FILE = ".cb_passwords";
	private static final String INDEXER_FILE = "cb-indexer.properties";

	private static final Object INDEXER_MUTEX = new Object();

	/**
	 * Gets the password file for this application.
	 *
	 * @param createIfNotExist if it needs to create the file if not exist.
	 * @return the password file.
	 */
	public static File getPasswordFile(boolean createIfNotExist) throws IOException {
		File configDir = CBPaths.getInstance().getConfigurationDir();
		File passwordFile = new File(configDir, PASSWORD_FILE);
		// The file is created only when it is missing and the caller asked for it; otherwise the
		// returned File may not exist on disk.
		if (!passwordFile.exists() && createIfNotExist) {
			passwordFile.createNewFile();
			try {
				// Restricts the password file to its owner; file systems without POSIX attributes
				// throw UnsupportedOperationException, which is ignored so creation still succeeds
				// there.
				Files.setPosixFilePermissions(passwordFile.toPath(), EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE));
			} catch (UnsupportedOperationException e) {
				// Do nothing here
			}

		}
		return passwordFile;
	}

	public static File getIndexerFile() {
		File configDir = CBPaths.getInstance().getConfigurationDir();

		File indexerFile = new File(configDir, INDEXER_FILE);


		// backward compatibility: move indexer file from CB_HOME dir to configuration dir
		File legacyIndexerFile = new File(CBPaths.getInstance().getCBHomeDir(), INDEXER_FILE);
		// Checked once without the lock and again inside it, so the common case of an existing
		// file takes no lock and concurrent callers do not move or create the file twice.
		if (legacyIndexerFile.exists() && !indexerFile.exists()) {
			// we have to use a lock
			synchronized (INDEXER_MUTEX) {
				if (legacyIndexerFile.exists() && !indexerFile.exists()) {
					// The result of renameTo is not checked, so the returned file may still be
					// absent if the move fails.
					legacyIndexerFile.renameTo(indexerFile); // TODO move file
				}
			}
		} else if (!indexerFile.exists()) {
			try {
				synchronized (INDEXER_MUTEX) {
					if (!indexerFile.exists()) {
						indexerFile.createNewFile();
					}
				}
			} catch (IOException e) {
				logger.error("It is not possible to create indexer file:" + e.getMessage(), e);
				// Wrapped unchecked so callers need not declare IOException; a missing indexer
				// file is treated as fatal here.
				throw new RuntimeException(e); // propagate this further
			}
		}
		return indexerFile;
	}
}
