package com.oblavel.codebeamer.scm.handler;

import java.io.File;

/**
 * An event of an SCM operation, passed to a {@link ScmEventHandler}: the action done on a file.
 */
public class ScmEvent {
	private String action;
	private File file;

	/**
	 * @return the action, e.g. "update"
	 */
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	@Override
	public String toString() {
		// Either part may be null and then shows as "null", for example "update null".
		return action + " " + file;
	}
}
