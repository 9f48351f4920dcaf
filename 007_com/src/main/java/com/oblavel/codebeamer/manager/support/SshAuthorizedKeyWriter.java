package com.oblavel.codebeamer.manager.support;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.GitConfig;
import com.oblavel.codebeamer.config.HgConfig;
import com.oblavel.codebeamer.persistence.dao.UserKeyDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserKeyDto;
import com.oblavel.codebeamer.scm.ssh.SSHPublicKeyEncoder;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * SSHAuthorizedKeysWriter writes the keys found in table {@code UserKey} with type 'SSH' to the detected 'authorized_keys' file,
 * after the manually maintained keys. Every managed entry is prefixed with {@code command="...scm-ssh"}
 */
public class SshAuthorizedKeyWriter extends AbstractAuthFileWriter {
	/** the log. */
	private static final Logger logger = Logger.getLogger(SshAuthorizedKeyWriter.class);
		
	public static final String AUTHORIZED_KEYS_FILE_NAME = "authorized_keys";
	public static final String PROPERTY_NAME_AKF = "AuthorizedKeysFile";
	public static final String HEADER_SEPARATOR = "#CodeBeamer";
	
	public static final String SCRIPT_NAME = "scm-ssh";
	
	private static final String NEW_LINE = "\n";
	private static final String COMMAND = "command=\"";
	
	private static final String CYGWIN_HOME_DIR = "home";
	
	private File authorizedKeysFile = null;
	private UserKeyDao userKeyDao;
	private CBPaths cbPaths;
	
	public SshAuthorizedKeyWriter() {
		super();
		// The home path is normalised before it is substituted for %h in the sshd_config path.
		String userHome = clear(System.getProperty("user.home"));
		String userName = System.getProperty("user.name");
		this.authorizedKeysFile = findAuthorizedKeyFile(userHome, userName);
	}
	
	@Override
	protected boolean isWriteable() {
		GitConfig gitConfig = getGitConfig();
		HgConfig hgConfig = getHgConfig();
		return !Common.isWinPlatform() || gitConfig.isSshSupportOnWindows() || hgConfig.isSshSupportOnWindows(); 
	}
	
	public Set<UserKeyDto> getManuallyMaintainedKeys() {
		Set<UserKeyDto> keys = new LinkedHashSet<UserKeyDto>();

		if (authorizedKeysFile != null && authorizedKeysFile.isFile()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(authorizedKeysFile));
				try {
					String line;
					
					// Reading stops at the first HEADER_SEPARATOR line. Everything after it was
					// written by writeContent and is regenerated on every write.
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						if (line.startsWith(HEADER_SEPARATOR))
							break;
						// Lines starting with command=" are skipped as well, so managed entries
						// above the header are not copied back as manual keys.
						if (line.length()==0 || line.startsWith("#") || line.startsWith(COMMAND))
							continue;
						
						try {
							UserKeyDto key = SSHPublicKeyEncoder.parsePublicSSHKey(line);
							keys.add(key);
						} catch (ParseException ex) {
							logger.warn("Could not parse <" + line + ">", ex);
						}
					}
				} finally {
					reader.close();
				}
			} catch (IOException ex) {
				logger.warn("Error reading " + authorizedKeysFile.getAbsolutePath(), ex);
			}
		}
		
		return keys;
	}
	
	@Override
	protected long writeContent(BufferedWriter out) throws Exception {
		long writtenLines = 0;
		String scriptPath = discoverScriptPath();

		// Manual keys are written before the header. They stay in the set, so a database key equal
		// to a manual key is skipped later.
		Set<UserKeyDto> keys = getManuallyMaintainedKeys();
		for (UserKeyDto key : keys) {
			out.write(SSHPublicKeyEncoder.encodePublicSSHKey(key));
			out.write(NEW_LINE);
		}
		
		// The path is quoted with single quotes so that a directory containing spaces stays one
		// argument of the forced command.
		scriptPath = "'" + scriptPath + "/" + SCRIPT_NAME + "'";
		
		out.write(HEADER_SEPARATOR);
		out.write(NEW_LINE);
		// The returned count covers the header lines and the managed keys, but not the manual keys
		// written above them.
		++writtenLines;
		out.write("#" + new Date());
		out.write(NEW_LINE);
		++writtenLines;
		
		List<UserKeyDto> keyList = userKeyDao.findAll(null, null, null, "SSH");
		for (UserKeyDto key : keyList) {
			UserDto user = key.getUser();
			// Keys of users who are not activated are left out, which removes their SSH access on
			// the next write.
			if(!user.isActivated()){
				continue;
			}

			String sshKeyString = SSHPublicKeyEncoder.encodePublicSSHKey(key);
			if (StringUtils.isNotBlank(sshKeyString)) {
				// avoid writing the same key twice
				if (!keys.add(key)) {
					logger.warn("User " + user + " <" + sshKeyString + "> is already used, skipping it.");
					continue;
				}
				
				out.write(COMMAND);
				out.write(scriptPath);
				out.write(" '");
				out.write(user.getId().toString());
				// The user id becomes the script argument. The options stop forwarding and pty
				// allocation for managed keys.
				out.write("'\",no-port-forwarding,no-X11-forwarding,no-agent-forwarding,no-pty ");
				out.write(sshKeyString);
				out.write(NEW_LINE);

				++writtenLines;
			}
		}
		
		return writtenLines;
	}

	@Override
	protected String getDirectoryPermission() {
		// Owner-only permissions are used on the directory and the file.
		return "700";
	}

	@Override
	protected String getFilePermission() {
		return "600";
	}

	/**
	 * Returns a string without a slash at its end
	 * @param userHome
	 * @return a clear string without a slash at its end
	 */
	private static String clear(String userHome) {
		// A trailing "?" is removed before a trailing "/". For example "/home/cb/ " becomes
		// "/home/cb".
		String clearedUserHome = StringUtils.removeEnd(StringUtils.trim(userHome), "?");
		clearedUserHome = StringUtils.removeEnd(StringUtils.trim(clearedUserHome), "/");
		clearedUserHome = StringUtils.trim(clearedUserHome);
		return clearedUserHome;
	}
	
	private GitConfig getGitConfig() {
		return Config.getGitConfig();
	}
	
	private HgConfig getHgConfig() {
		return Config.getHgConfig();
	}
	
	/**
	 * Tries the find out where the authorized_keys file resides. 
	 * Windows: It tries to parse the homedir of the cygwin-users and tries to find there the file.
	 * Linux: It tries to parse the config file /etc/ssh/sshd_config. If not found there, use the user home.
	 * 
	 * @param userHome   The user home
	 * @param userName   The user name(login name, SAM-Account name) of the current user (don't know the display name)
	 * @return the file. This can be {@code null}.
	 */
	private File findAuthorizedKeyFile(String userHome, String userName) {
		File location = findAuthorizedKeysFileFromConfig();

		// The configured path wins only if it already exists as a writable file. On Windows
		// without SSH support enabled, the result stays null.
		if (location == null) {
			if (Common.isWinPlatform() && (getGitConfig().isSshSupportOnWindows() || getHgConfig().isSshSupportOnWindows())) {
				location = findAuthorizedKeysFileOnWindows();
			} else if (!Common.isWinPlatform()) {
				location = findAuthorizedKeysFileOnLinux(userHome, userName);
			}
		}

		logger.info("authorized_keys file used by writer: <" + location + ">");
		return location;
	}

	private File findAuthorizedKeysFileFromConfig() {
		String path = Config.getAuthorizedKeysFile();
		if (path != null)
		{
			path = trimKeyFileName(path);
			File f = new File(path);
			if (f.isFile() && f.canWrite()) {
				logger.info("using authorized keys file <" + f + "> from config");
				return f;
			}
		}
		return null;
	}

	private File findAuthorizedKeysFileOnLinux(String userHome, String userName) {
		String sshUserDir = userHome + File.separator + ".ssh";
		
		File location = new File(sshUserDir, AUTHORIZED_KEYS_FILE_NAME);
		
		// find the real sshd config file and use the file from there
		File sshdConfig = new File("/etc/ssh/sshd_config");
		if (sshdConfig != null && sshdConfig.isFile()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(sshdConfig));
				try {
					String line;
					
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						// Commented lines are skipped here, so only an active AuthorizedKeysFile
						// value is picked up. When several match, the last one wins.
						if (line.length()<1 || line.startsWith("#"))
							continue;
						
						if (line.indexOf(PROPERTY_NAME_AKF)==-1)
							continue;
						
						String path = StringUtils.trimToEmpty(StringUtils.substringAfter(line, PROPERTY_NAME_AKF));
						// sshd takes a list of files, the first one is written; a relative path is
						// taken from the user's home, as sshd does.
						path = path.startsWith("\"") ? StringUtils.substringBetween(path, "\"") : StringUtils.substringBefore(path.replace('\t', ' '), " ");
						String authorizedKeys = resolveConfigPath(path, userHome, userName);
						if (!StringUtils.isEmpty(authorizedKeys)) {
							authorizedKeys = trimKeyFileName(authorizedKeys);
							location = new File(authorizedKeys).isAbsolute() ? new File(authorizedKeys) : new File(userHome, authorizedKeys);
						}
					}
				} finally {
					reader.close();
				}
			} catch (IOException ex) {
				logger.warn("Unable to access sshd-config: " + ex.getMessage());
			}
		}
		
		return location;
	}

	private File findAuthorizedKeysFileOnWindows() {
		//%cygwininstallpath%\home\<user>\.ssh\authorized_keys
		String cygwinInstallPath = Config.getCygwinInstallPath();
		// When no Cygwin install path is configured, "c:\cygwin" is used.
		if (StringUtils.trimToNull(cygwinInstallPath) == null) {
			cygwinInstallPath = "c:\\cygwin";
		}
		File homes = new File(cygwinInstallPath, CYGWIN_HOME_DIR);
		if (homes.isDirectory()) {
			File[] userHomes = homes.listFiles();	
			if (userHomes != null) {
				// The first writable authorized_keys file found under any Cygwin user home is
				// used. The order depends on listFiles.
				for (File uh : userHomes) {
					if (uh.isDirectory()) {
						File authorizedKeyFile = new File(uh, ".ssh/" + AUTHORIZED_KEYS_FILE_NAME);
						if (authorizedKeyFile.isFile() && authorizedKeyFile.canWrite()) {
							return authorizedKeyFile;
						}
					}
				}
			}
		}
		return null;
	}
	
	private String trimKeyFileName(String name) {
		name = StringUtils.trim(name);
		// One pair of surrounding double quotes is removed, and the text is trimmed again
		// afterwards.
		name = StringUtils.removeStart(StringUtils.removeEnd(name, "\""), "\"");
		name = StringUtils.trim(name);
		return name;
	}
		
	/**
	 * Expands the %h/%H and %u/%U tokens of an sshd_config path value.
	 * 
	 * @param path  The variable from the ssh/sshd-config file.
	 * @param userHome
	 * @param userName
	 * @return the processed path
	 */
	private String resolveConfigPath(String path, String userHome, String userName) {
		//remove any comment from the end
		if (StringUtils.contains(path, "#")) {
			// Anything after '#' is cut off, which also affects paths that contain '#'.
			path = StringUtils.substringBefore(path, "#");
		}
		
		// Both cases of each token are replaced. For example "%h/.ssh/keys" becomes
		// "/home/cb/.ssh/keys".
		path = StringUtils.replace(path, "%h", userHome);
		path = StringUtils.replace(path, "%H", userHome);
		path = StringUtils.replace(path, "%u", userName);
		path = StringUtils.replace(path, "%U", userName);
		return path;
	}

	/**
	 * Discovers the {@code SCRIPT_NAME} in the scmloop directory and returns the directory containing it.
	 * 
	 * @return the path of the directory of the script
	 */
	private String discoverScriptPath() {
		String scriptPath = cbPaths.getManagedScmRepositoryTopDir().getAbsolutePath() + File.separator + "scmloop" + File.separator + "ssh";
		File scriptFile = new File(scriptPath, SCRIPT_NAME);
		boolean exists = scriptFile.isFile();
		// A missing script only produces a warning. The path is still written into the entries.
		if (!exists) {
			logger.warn("File <" +  scriptFile + " does not exist");
		}

		if (Common.isWinPlatform() && (getGitConfig().isSshSupportOnWindows() || getHgConfig().isSshSupportOnWindows())) {
			scriptPath = Common.convertToCygwinPath(scriptPath);
		}
		
		return scriptPath;
	}
	
	public void setAuthorizedKeysPath(String path) {
		// A blank path leaves the detected file unchanged. A path that is not an existing file is
		// treated as a directory that holds authorized_keys.
		if (StringUtils.trimToNull(path) == null) {
			return;	//Do not override automatic detected location with null value.
		}
		File authorizedKeys = new File(path);
		if (authorizedKeys.isFile()) {
			this.authorizedKeysFile = authorizedKeys;
		} else if (authorizedKeys.isDirectory()) {
			this.authorizedKeysFile = new File(authorizedKeys, AUTHORIZED_KEYS_FILE_NAME);
		} else {
			this.authorizedKeysFile = new File(authorizedKeys, AUTHORIZED_KEYS_FILE_NAME);
		}
	}
	
	public void setUserKeyDao(UserKeyDao userKeyDao) {
		this.userKeyDao = userKeyDao;
	}


	/**
	 * Set the Paths.
	 * 
	 * @param cbPaths The paths.
	 */
	public void setCbPaths(CBPaths cbPaths) {
		this.cbPaths = cbPaths;
	}

	@Override
	protected String getEncoding() {
		return null;
	}

	@Override
	public File getFile() {
		return this.authorizedKeysFile;
	}
}
