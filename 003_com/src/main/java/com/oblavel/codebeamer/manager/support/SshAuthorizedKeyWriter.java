/*
 * Regenerates the sshd authorized_keys file so each SSH key of an activated user runs the scm-ssh
 * script with that user's id as a forced command. The file location is resolved once, when the
 * class loads, from the AuthorizedKeysFile setting in sshd_config, falling back to
 * ~/.ssh/authorized_keys. setAuthorizedKeysPath can override it, and because the location is
 * static, the override applies to every instance. Any text above the "#CodeBeamer" marker is kept
 * on each rewrite. The marker, a timestamp and one line per key are then written after it. The
 * class supplies its base class with the target file, permissions, encoding, a writability check
 * and writeContent.
 */
package com.oblavel.codebeamer.manager.support;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.GitConfig;
import com.oblavel.codebeamer.persistence.dao.UserKeyDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserKeyDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.scm.ant.Environment;
import com.oblavel.codebeamer.scm.ssh.SSHPublicKeyEncoder;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class writes SSH Keys (from CodeBeamer specific format) into the SSH file in an OpenSSH format.
 *
 */
public class SshAuthorizedKeyWriter extends AbstractAuthFileWriter {
	private static final Logger logger = Logger.getLogger(SshAuthorizedKeyWriter.class);

	public static final String AUTHORIZED_KEYS_FILE_NAME = "authorized_keys";
	public static final String PROPERTY_NAME_AKF = "AuthorizedKeysFile";
	public static final String HEADER_SEPARATOR = "#CodeBeamer";
	public static final String SCRIPT_NAME = "scm-ssh";


	/**
	 * Static fields are initialised in textual order, so UserHome, UserName and gitConfig below
	 * are set before the static block calls findAuthorizedKeyFile.
	 */
	private static File authorizedKeysFile = null;
	private static String UserHome = System.getProperty("user.home");
	private static String UserName = System.getProperty("user.name");
	private static GitConfig gitConfig = Config.getGitConfig();

	private UserKeyDao userKeyDao;
	private CBPaths cbPaths;

	static {
		authorizedKeysFile = findAuthorizedKeyFile();
	}

	/**
	 * Permissions of the given directory
	 * @return "700"
	 */
	@Override
	protected String getDirectoryPermission() {
		return "700";
	}

	/**
	 * Permissions of the written file
	 * @return "600"
	 */
	@Override
	protected String getFilePermission() {
		return "600";
	}

	/**
	 * Checks the SSHD config file for the location of
	 * the <code>authorized_keys</code> file which will be used by SSHD.<br>
	 * If not found, will return the default (~/.ssh/authorized_keys)
	 *
	 * @return File Instance of the found of the <code>authorized_keys</code> file
	 */
	private static File findAuthorizedKeyFile() {
		// Default result, kept when no sshd_config is found, none can be read, or it holds no
		// usable AuthorizedKeysFile line.
		String sshUserDir = UserHome + File.separator + ".ssh";
		File location = new File(sshUserDir, AUTHORIZED_KEYS_FILE_NAME);
		File sshdConfig = null;
		// On Windows, sshd_config is read only when SSH support is enabled, from the configured
		// Cygwin install. Otherwise sshdConfig stays null and the default is used.
		if (Common.isWinPlatform() && gitConfig.isSshSupportOnWindows()) {
			sshdConfig = new File(gitConfig.getCygwinInstallPath() + "/etc/sshd_config");
		} else if (!Common.isWinPlatform()) {
			sshdConfig = new File("/etc/ssh/sshd_config");
		}

		if (sshdConfig != null && sshdConfig.isFile()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(sshdConfig));
				try {
					String line = null;
					while ((line = reader.readLine()) != null) {
						/*
						If the line does NOT start with a hash (#)
						*/
						if (StringUtils.contains(line, PROPERTY_NAME_AKF) && !StringUtils.startsWith(line, "#")) {
							// Only the first whitespace-separated path after the keyword is used.
							// For example, "AuthorizedKeysFile .ssh/authorized_keys .ssh/other"
							// yields ".ssh/authorized_keys".
							String[] akfPaths = StringUtils.split(StringUtils.substringAfter(line, PROPERTY_NAME_AKF));
							String authorizedKeys = akfPaths.length > 0 ? resolveConfigPath(akfPaths[0]) : "";
							if (StringUtils.isNotEmpty(authorizedKeys)) {
								File akf = new File(authorizedKeys);
								// The loop keeps scanning, so the last matching line wins.
								// Relative paths are taken under the user's home, for example
								// ".ssh/ak" becomes "<home>/.ssh/ak".
								location = (akf.isAbsolute() || StringUtils.startsWith(authorizedKeys, "/")) ? akf : new File(UserHome, authorizedKeys);
							}
						}
					}
				} finally {
					reader.close();
				}
			} catch (IOException ex) {
				// A read failure only logs a warning; the default location, or one found before
				// the failure, is returned.
				logger.warn("Unable to access sshd-config: " + ex.getMessage());
			}
		}
		logger.info("authorized_keys file used by writer: <" + location + ">");
		return location;
	}


	/**
	 * Substitutes sshd's parameterized path notation (%h, %u) to real values
	 *
	 * @param path Path with sshd's notational path-string
	 * @return String path with real path-strings
	 */
	private static String resolveConfigPath(String path) {
		// Drops a trailing comment first, then substitutes. For example, "%h/.ssh/ak #x" with home
		// /home/git becomes "/home/git/.ssh/ak ".
		if (StringUtils.contains(path, "#")) {
			path = StringUtils.substringBefore(path, "#");
		}
		path = StringUtils.replace(path, "%h", UserHome);
		path = StringUtils.replace(path, "%H", UserHome);
		path = StringUtils.replace(path, "%u", UserName);
		path = StringUtils.replace(path, "%U", UserName);
		return path;
	}

	/**
	 * Method able to lookup script-path
	 * @return String Path to the directory of the ssh script (as Cygwin path if SSH is supported on Windows)
	 */
	private String discoverScriptPath() {
		/*
		Check the default location first
		 */
		String scriptPath = cbPaths.getRepositoryDir().getAbsolutePath() + File.separator + "scmloop"
				+ File.separator + "ssh";
		// Default location is <repositoryDir>/scmloop/ssh/scm-ssh; it is used only if that file
		// exists.
		File scriptFile = new File(scriptPath, SCRIPT_NAME);

		if (!scriptFile.isFile()) {
			/*
			Search on PATH
			 */
			scriptPath = Environment.search(SCRIPT_NAME);
			// A search result equal to the bare script name is treated as not found.
			if (SCRIPT_NAME.equals(scriptPath)) {
				return null; //Not found, writing will fail with exception
			}
		}
		if (gitConfig.isSshSupportOnWindows()) {
			// When SSH runs under Cygwin on Windows, the path must be in Cygwin form.
			scriptPath = convertToCygwinPath(scriptPath);
		}
		return scriptPath;
	}

	private String convertToCygwinPath(String scriptPath) {
		// Example: "C:\cb\scmloop\ssh" with mount point "/cygdrive" becomes
		// "/cygdrive/C/cb/scmloop/ssh"; the drive letter keeps its case.
		String drive = StringUtils.substringBefore(scriptPath, ":");
		String absolutePath = StringUtils.replace(StringUtils.substringAfter(scriptPath, ":"), "\\", "/");
		return gitConfig.getCygwinDriveMountPoint() + "/" + drive + absolutePath;
	}

	private String readConstantHeader(File authFile) {
		if (authFile != null && authFile.isFile()) {
			try {
				String content = Common.readFileToString(authFile);
				// Text before the marker is kept on each rewrite; everything from the marker on is
				// regenerated.
				if (StringUtils.contains(content, HEADER_SEPARATOR)) {
					return StringUtils.substringBefore(content, HEADER_SEPARATOR);
				} else {
					// A file that has no marker yet is kept whole, trimmed, as the header, so
					// existing keys survive the first rewrite.
					return StringUtils.trimToEmpty(content);
				}
			} catch (IOException e) {
				logger.warn("Unable to read <" + authFile.getAbsolutePath() + "> file");
				// On a read error the header is empty, so nothing from the old file is carried
				// over.
				return "";
			}
		}
		return "";
	}

	public void setAuthorizedKeysPath(String path) {
		// Blank or null paths are ignored and leave the current location unchanged.
		if (StringUtils.trimToNull(path) != null) {
			File authorizedKeys = new File(path);
			if (authorizedKeys.isFile()) {
				authorizedKeysFile = authorizedKeys;
			} else if (authorizedKeys.isDirectory()) {
				// Any path that is not an existing file, whether it is a directory or does not
				// exist, is treated as a directory holding "authorized_keys".
				authorizedKeysFile = new File(authorizedKeys, "authorized_keys");
			} else {
				authorizedKeysFile = new File(authorizedKeys, "authorized_keys");
			}
		}
	}

	public void setUserKeyDao(UserKeyDao userKeyDao) {
		this.userKeyDao = userKeyDao;
	}

	public void setCbPaths(CBPaths cbPaths) {
		this.cbPaths = cbPaths;
	}

	@Override
	protected String getEncoding() {
		return null; //Use System default
	}

	@Override
	public File getFile() {
		return authorizedKeysFile;
	}

	@Override
	protected boolean isWriteable() {
		// Always writeable off Windows; on Windows only when SSH support is enabled.
		return !Common.isWinPlatform() || gitConfig.isSshSupportOnWindows();
	}

	@Override
	protected long writeContent(BufferedWriter out) throws Exception {
		long writtenLines = 0;
		String scriptPath = discoverScriptPath();

		// The CodebeamerException stops the write before any output is produced.
		if (scriptPath == null) {
			throw new CodebeamerException("Unable to find scm ssh script <" + SCRIPT_NAME + ">");
		}

		scriptPath = "'" + scriptPath + "/" + SCRIPT_NAME + "'";
		// Example line for user id 42: command="'/x/scmloop/ssh/scm-ssh'
		// '42'",no-port-forwarding,no-X11-forwarding,no-agent-forwarding,no-pty followed by the
		// encoded key.
		String template = "command=\""+scriptPath+" "+
				"'${user}'\",no-port-forwarding,no-X11-forwarding,no-agent-forwarding,no-pty ${pubkey}";

		// Reads the current target before new content is written, so the kept header comes from
		// the previous version of the file.
		String header = readConstantHeader(authorizedKeysFile);

		if (!StringUtils.isEmpty(header)) {
			out.write(header);
			out.newLine();
		}

		out.write(HEADER_SEPARATOR);
		out.newLine();
		// The count covers the marker, the timestamp and each key line, but not the kept header.
		writtenLines++;
		out.write("#" + new Date());
		out.newLine();
		writtenLines++;

		List<UserKeyDto> keyList = userKeyDao.findAll(null, null, null, "SSH");
		for (UserKeyDto key : keyList) {
			UserDto user = key.getUser();
			// Keys of users who are not activated are left out, so they lose SSH access at the
			// next rewrite.
			if (user.isActivated()) {
				String sshKeyString = SSHPublicKeyEncoder.encodePublicSSHKey(key);
				// Keys whose encoding is blank are skipped rather than written as empty entries.
				if (StringUtils.isNotBlank(sshKeyString)) {
					String line = StringUtils.replace(template, "${user}", user.getId().toString());
					line = StringUtils.replace(line, "${pubkey}", sshKeyString);
					out.write(line);
					out.newLine();
					writtenLines++;
				}
			}
		}

		return writtenLines;
	}



}
