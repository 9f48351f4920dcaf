/*
 * Contract for deleting a file, or a directory only if empty.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import java.io.File;

public interface IDeleteStrategy {

	boolean deleteFile(final File file);

	boolean deleteDirIfEmpty(final File dir);

}
