package com.oblavel.codebeamer.scm.provider.cvs;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepositoryWithHost;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.CVSPass;

/**
 * A CVS repository: the access method ("local", "pserver", "ext", ...), the server, the repository
 * path and the module.
 */
public class CvsScmProviderRepository extends ScmProviderRepositoryWithHost {

	public static final String LOCAL = "local";
	public static final String PSERVER = "pserver";

	private final String transport;
	private final String module;

	/**
	 * The pass file written by the last {@link #getPasswordFile()} call, passed to cvs by
	 * {@link #getEnv()}.
	 */
	private File passwordFile;

	/**
	 * @param transport the access method, "local" if blank
	 * @param port the server port, none if not positive
	 */
	public CvsScmProviderRepository(String transport, String user, String password, String host, int port, String path, String module) {
		// A blank transport falls back to local.
		this.transport = StringUtils.defaultIfEmpty(StringUtils.trimToNull(transport), LOCAL);
		setUser(StringUtils.trimToNull(user));
		setPassword(StringUtils.trimToNull(password));
		setHost(host);
		// Ports of 0 or less are not stored.
		if (port > 0) {
			setPort(port);
		}
		setPath(StringUtils.trimToNull(path));
		this.module = StringUtils.trimToNull(module);
	}

	public String getTransport() {
		return transport;
	}

	public String getModule() {
		return module;
	}

	public boolean isLocal() {
		return LOCAL.equals(transport);
	}

	/**
	 * @return the CVSROOT without password, e.g. ":pserver:joe@cvs.example:2401/var/cvs" or ":local:/var/cvs"
	 */
	public String getCvsRoot() {
		return getCvsRootWithUserAndPassword(false);
	}

	/**
	 * @return the CVSROOT with the user and the password, e.g. ":pserver:joe:secret@cvs.example:/var/cvs"
	 */
	public String getCvsRootWithUserAndPassword() {
		return getCvsRootWithUserAndPassword(true);
	}

	/**
	 * @param withPassword whether the password (if any) is put after the user
	 */
	public String getCvsRootWithUserAndPassword(boolean withPassword) {
		// The port follows the host colon directly, e.g. ":pserver:joe@h:2401/var/cvs". Without a
		// port it reads ":pserver:joe@h:/var/cvs".
		StringBuilder root = new StringBuilder(":").append(transport).append(':');
		if (!isLocal()) {
			if (getUser() != null) {
				root.append(getUser());
				if (withPassword && getPassword() != null) {
					root.append(':').append(getPassword());
				}
				root.append('@');
			}
			root.append(StringUtils.defaultString(getHost())).append(':');
			if (getPort() > 0) {
				root.append(getPort());
			}
		}
		root.append(StringUtils.defaultString(getPath()));
		return root.toString();
	}

	/**
	 * Writes a new cvs pass file with the (scrambled) password of this repository. The caller deletes
	 * the file after running cvs with {@link #getEnv()}.
	 *
	 * @return the pass file, or null if the repository is not accessed by "pserver" with a password
	 */
	public File getPasswordFile() throws ScmRepositoryException {
		// Reset first, so a call that writes no file leaves getEnv returning null rather than an
		// earlier call's file.
		passwordFile = null;
		if (PSERVER.equals(transport) && getPassword() != null) {
			try {
				File file = File.createTempFile("cvspass", null);
				CVSPass pass = new CVSPass();
				pass.setProject(new Project());
				// The pass file entry is keyed by the CVSROOT without password, the same root
				// passed to cvs.
				pass.setCvsroot(getCvsRoot());
				pass.setPassword(getPassword());
				pass.setPassfile(file);
				pass.execute();
				passwordFile = file;
			} catch (IOException | BuildException ex) {
				throw new ScmRepositoryException(ex);
			}
		}
		return passwordFile;
	}

	/**
	 * @return the environment entries for running cvs: the pass file written by
	 *         {@link #getPasswordFile()}, or null if there is none
	 */
	public String[] getEnv() {
		// Returns null unless getPasswordFile wrote a file, so call getPasswordFile before this.
		return passwordFile == null ? null : new String[] { "CVS_PASSFILE=" + passwordFile.getAbsolutePath() };
	}

	@Override
	public String getProvider() {
		return ScmRepositoryType.cvs.name();
	}

	@Override
	public String toString() {
		// Never includes the password, e.g. ":pserver:joe@h:/var/cvs:proj".
		return getCvsRoot() + (module == null ? "" : ":" + module);
	}
}
