/*
 * Provides two interchangeable ways to remove files: Deleting removes a file or directory
 * outright, while Renaming moves a file aside by appending ".del" and can later find such renamed
 * files again.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

enum DeleteStrategies implements IDeleteStrategy {
	Deleting() {
		@Override
		public boolean deleteFile(File f) {
			// deleteQuietly returns false instead of throwing and removes directories with their
			// contents.
			return FileUtils.deleteQuietly(f);
		}
	},
	Renaming() {
		private static final String DELETED_EXTENSION = "del";
		
		private File getTrashFile(File f) {
			return new File(f.getParentFile(), f.getName() + "." + DELETED_EXTENSION);
		}

		private boolean exists(File f) {
			return f != null && f.exists();
		}
		
		// Looks first for "name.del" beside the file, then for the file inside a renamed parent;
		// e.g. /a/b/x finds /a/b/x.del, or else /a/b.del/x.
		@Override
		public File findInTrash(File f) {
			if (f == null) {
				return null;
			}

			File deleted = getTrashFile(f);
			if (exists(deleted)) {
				return deleted;
			} else {
				File deletedParent = getTrashFile(f.getParentFile());
				if (exists(deletedParent)) {
					deleted = new File(deletedParent, f.getName());
					if (exists(deleted)) {
						return deleted;
					}
				}
			}
			
			return null;
		}
		
		@Override
		public boolean deleteFile(File f) {
			if (f == null || ! f.exists()) {
				return false;
			}
			
			final File target = getTrashFile(f);

			// renameTo reports failure by returning false rather than throwing; both outcomes are
			// logged at info level.
			final boolean success = f.renameTo(target);
			log.info((success ? "Renamed" : "Failed to rename") + " file " + f + " to " + target);

			return success;
		}
	};

	private final static Logger log = Logger.getLogger(DeleteStrategies.class);
	
	@Override
	public boolean deleteDirIfEmpty(File dir) {
		// File.delete refuses non-empty directories, so this succeeds only for an empty one, under
		// both strategies.
		final boolean result = dir.delete();
		return result;
	}
	
	/**
	 * Default for strategies without a trash: Deleting always reports nothing found.
	 */
	public File findInTrash(File f) {
		return null;
	}
}
