package com.oblavel.codebeamer.scm;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Writes an 'hgrc' file and make it suitable for codeBeamer project. This class can run as a {@link Runnable} which can be registered as a new thread.
 *
 */
public class HgConfigurationWriter implements Runnable {

	/**
	 * Logger for this class
	 */
	private static final Logger logger = Logger.getLogger(HgConfigurationWriter.class);

	private static final ProjectManager projectManager = ProjectManager.getInstance();

	public static final String DENY_READ = "deny_read";
	
	public static final String ALLOW_READ = "allow_read";

	public static final String DENY_PUSH = "deny_push";
	
	public static final String ALLOW_PUSH = "allow_push";

	private ThreadPoolTaskExecutor threadPoolTaskExecutor;

	private ProjectPreferencesDto preferences;

	/**
	 * Default config file name.
	 */
	public static final String hgConfigFileName = "hgrc";

	/**
	 * Mercurial configuration: section name mapped to the items of that section.
	 */
	protected Map<String, Map<String, String>> hgConfig;

	/**
	 * Location of the (mutable) actual hgrc file.
	 */
	protected File config;

	/**
	 * codeBeamer extension location. Can be a directory or file.
	 */
	private String cbExtensionPath = null;

	private int projectId = -1;

	/**
	 * Reads the hgrc at the given location (or creates a default configuration) and sets the project id.
	 *
	 * @param config the hgrc file or its directory
	 * @param projectId
	 */
	public HgConfigurationWriter(File config, int projectId) {
		super();
		// Resolving the file and loading or building the map must come first, because setProjectId
		// writes into sections that only exist once hgConfig is populated.
		validateConfig(config);
		// This replaces the projectid and web permission items read from an existing hgrc with
		// values computed for this project.
		setProjectId(projectId);
	}

	/**
	 * Write hgrc to any location specified
	 *
	 * @param out {@link Writer}
	 * @return line count
	 * @throws IOException
	 */
	public synchronized int write(Writer out) throws IOException {
		int lineCount = 0;
		if (hgConfig != null) {
			try {
				// Falls back to "\n" when the line.separator property is absent.
				String eol = StringUtils.defaultString(System.getProperty("line.separator"), "\n");

				// HashMap order means sections and items are written in no fixed order, not the
				// order they were read.
				for (String section : hgConfig.keySet()) {
					Map<String, String> items = hgConfig.get(section);
					out.write("[" + section + "]" + eol);
					lineCount++;

					for (String item : items.keySet()) {
						out.write(item + " = " + items.get(item) + eol);
						lineCount++;
					}
				}
			} finally {
				// The writer is closed only when there is a configuration; with a null hgConfig it
				// is left open and 0 is returned.
				out.close();
			}
		}
		return lineCount;
	}

	/**
	 * Write hgrc file. We may use a thread here if possible. See: {@link HgConfigurationWriter#run()}.
	 * This will overwrite the original file.
	 */
	public synchronized void write() {
		try {
			// iff we have the assign the Task, use it.
			if (threadPoolTaskExecutor != null) {
				threadPoolTaskExecutor.execute(this);
			} else {
				// otherwise run it as usual
				run();
			}
		} catch (TaskRejectedException ex) {
		} catch (RejectedExecutionException ex) {
		}
	}

	/**
	 * Search an {@code itemName} from all sections (in first occurrence) and return the value.
	 *
	 * @param itemName
	 * @return {@code item} value or NULL if hgrc does not contains item
	 */
	public String findItemValue(String itemName) {
		// Matching is case-insensitive on item names only; with several matches the first found in
		// HashMap order wins.
		for (String section : hgConfig.keySet()) {
			Map<String, String> items = hgConfig.get(section);

			for (String item : items.keySet()) {
				if (StringUtils.equalsIgnoreCase(item, itemName)) {
					return items.get(item);
				}
			}
		}

		return null;
	}

	/**
	 * Set section value in hgrc.
	 *
	 * @param section
	 * @param itemName
	 * @param itemValue
	 * @param create override value in hgrc
	 * @return return false if there was no value or create flag were false.
	 */
	public boolean setItemValue(String section, String itemName, String itemValue, boolean create) {
		Map<String, String> sectionMap = hgConfig.get(section);

		if (sectionMap != null) {
			// Without create, only existing items are overwritten; a missing section always yields
			// false.
			if (create || sectionMap.containsKey(itemName)) {
				sectionMap.put(itemName, itemValue);
				return true;
			}
		}

		return false;
	}

	/**
	 * Set or override the {@code itemValue} in the {@code section} section. If there was no section specified, it
	 * returns false.
	 *
	 * @param section the name of the section.
	 * @param itemName the name of the item.
	 * @param itemValue the value of the item.
	 *
	 * @return {@code true} if the value was set, {@code false} if the section does not exist.
	 */
	public boolean setItemValue(String section, String itemName, String itemValue) {
		return setItemValue(section, itemName, itemValue, true);
	}
	
	/**
	 * Remove item from hgConfig
	 *
	 * @param section the name of the section.
	 * @param itemName the name of the item.
 	 *
 	 * @return {@code true} if item was in section, {@code false} if not.
	 */
	public boolean removeItem(String section, String itemName) {
		Map<String, String> sectionMap = hgConfig.get(section);

		if (sectionMap != null) {
			return sectionMap.remove(itemName) != null;
		}
		return false;
	}

	/**
	 * File or directory path.
	 *
	 * @return the cbExtensionPath
	 */
	public String getCbExtensionPath() {
		return cbExtensionPath;
	}

	/**
	 * File or directory path.
	 *
	 * @param cbExtensionPath the cbExtensionPath to set
	 */
	public void setCbExtensionPath(String cbExtensionPath) {
		this.cbExtensionPath = cbExtensionPath;
		// The path is stored with forward slashes in the hgrc, e.g. C:\cb\ext becomes C:/cb/ext.
		setItemValue("extensions", "codebeamer", getCbExtensionPath().replace('\\', '/'));
	}

	/**
	 * File or directory path. Ignored if it does not exist.
	 *
	 * @param cbExtensionPath the cbExtensionPath to set
	 */
	public void setCbExtensionPath(File cbExtensionPath) {
		if (cbExtensionPath != null && cbExtensionPath.exists()) {
			setCbExtensionPath(cbExtensionPath.getAbsolutePath());
			// Repeats the set already done by the String overload.
			setItemValue("extensions", "codebeamer", getCbExtensionPath().replace('\\', '/'));
		}
	}


	public void setProjectId(int projectId) {
		// Ids of zero or below skip the lookup, and the permissions then fall back to the defaults
		// that need no project.
		ProjectDto project = projectId > 0 ? projectManager.findById(null, projectId) : null;
		this.projectId = projectId;
		setItemValue("codebeamer", "projectid", Integer.toString(projectId));

		// When we set the project id, we also update the push/read permission at the same time
		removeItem("web", DENY_PUSH);
		removeItem("web", ALLOW_PUSH);

		String[] push = getScmCommitPermission(project);
		setItemValue("web", push[0], push[1]);
		
		removeItem("web", DENY_READ);
		removeItem("web", ALLOW_READ);
		
		String[] pull = getScmViewPermission(project);
		setItemValue("web", pull[0], pull[1]);
	}

	/**
	 * returns true if codebeamer extension can be located.
	 *
	 * @return true if {@code cbExtensionPath} is file or there is codebeamer.py under the {@code cbExtensionPath}.
	 */
	public boolean isCBExtensionValid() {
		if (cbExtensionPath != null) {
			File cbExtensionFile = new File(cbExtensionPath);

			// A file only counts when it ends in ".py"; a directory counts only if it holds
			// codebeamer.py.
			if (cbExtensionFile.isFile() && cbExtensionFile.getName().endsWith(".py")) {
				return true;
			} else if (cbExtensionFile.isDirectory()) {
				cbExtensionFile = new File(cbExtensionFile, "codebeamer.py");

				if (cbExtensionFile.isFile()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Resolves the hgrc location and loads it. A default configuration is created if there is none.
	 *
	 * @param newConfig
	 */
	private void validateConfig(File newConfig) {
		if (newConfig != null && newConfig.isDirectory()) {
			File hgrc = new File(newConfig, hgConfigFileName);
			this.config = hgrc;
		} else {
			this.config = newConfig;
		}

		// lets turn a "hgrc" into map
		if (config.exists()) {
			readConfigToMap(config);
		}

		// An existing but empty or unreadable hgrc is treated the same as a missing one.
		if (hgConfig == null || hgConfig.isEmpty()) {
			createConfigToMap();
		}
	}

	/**
	 * Read the actual config to a {@link Map} structure.
	 * @param configFile the {@link File} object, cannot be null.
	 */
	protected void readConfigToMap(File configFile) {
		// The map is replaced even if reading fails, leaving it empty so the caller falls back to
		// the default configuration.
		hgConfig = new HashMap<String, Map<String, String>>();

		try {
			List<String> lines = FileUtils.readLines(configFile, Config.getCharaterEncoding());

			String lastSection = "";
			for (String line : lines) {
				line = StringUtils.trimToEmpty(line);

				if (StringUtils.startsWith(line, "#") || StringUtils.startsWith(line, ";")) {
					continue;
				}

				if (StringUtils.startsWith(line, "[") && StringUtils.endsWith(line, "]")) {
					String sectionName = StringUtils.substringBetween(line, "[", "]");
					hgConfig.put(sectionName, new HashMap<>());
					lastSection = sectionName;
				}

				// Only lines whose '=' sits at index 2 or later are items, so a name needs at
				// least two characters; "a=1" is ignored. A line that is both a section header and
				// has an '=' is treated as both.
				if (StringUtils.indexOf(line, '=') > 1) {
					// Items before any section header go under the "" section, which only exists
					// if a header named "" was seen; otherwise this map is null and put throws.
					Map<String, String> sectionItems = hgConfig.get(lastSection);

					String name = StringUtils.trimToEmpty(StringUtils.substringBefore(line, "="));
					String value = StringUtils.trimToEmpty(StringUtils.substringAfter(line, "="));

					sectionItems.put(name, value);
				}
			}
		} catch (IOException ex) {
			logger.error("Unable to read hgrc from <" + configFile.getAbsolutePath() + ">", ex);
		}
	}

	/**
	 * Builds the default [extensions], [hooks], [codebeamer] and [web] sections; projectId is
	 * still -1 here when called from the constructor.
	 */
	protected void createConfigToMap() {

		hgConfig = new HashMap<String, Map<String, String>>();

		// new configuration
		// [extensions]
		Map<String, String> items = new HashMap<>();
		if (isCBExtensionValid()) {
			items.put("codebeamer", cbExtensionPath.replace('\\', '/'));
		} else {
			items.put("codebeamer", "");
		}

		hgConfig.put("extensions", items);

		// [hooks]
		items = new HashMap<>();
		items.put("pretxncommit", "python:codebeamer.hook_handler");
		items.put("commit", "python:codebeamer.hook_handler");
		items.put("pretxnchangegroup", "python:codebeamer.hook_handler");
		items.put("changegroup", "python:codebeamer.hook_handler");

		hgConfig.put("hooks", items);

		// [codebeamer]
		items = new HashMap<>();
		items.put("projectid", Integer.toString(projectId));
		// The hook posts commit information to this URL under the codeBeamer base URL.
		items.put("cburl", Config.getLocationURL().getCodeBeamerBaseUrl(true) + "/sccCommitInfo");

		hgConfig.put("codebeamer", items);

		// [web]
		ProjectDto project = projectId > 0 ? projectManager.findById(null, projectId) : null;
		
		items = new HashMap<>();
		items.put("push_ssl", Boolean.FALSE.toString());
		String[] push = getScmCommitPermission(project);
		items.put(push[0], push[1]);
		
		String[] pull = getScmViewPermission(project);
		items.put(pull[0], pull[1]);
		items.put("encoding", Config.getSCCCharaterEncoding("hg"));

		hgConfig.put("web", items);
	}

	/**
	 * Write into the actual hgConfig target file.
	 */
	@Override
	public void run() {
		long beginTime = System.currentTimeMillis();
		long writtenLines = 0;

		if (config != null) {
			// The new content goes to a temp file in the same directory first, so the rename stays
			// on one file system and the old hgrc is only removed after writing succeeded.
			try {
				// If the target does not exist, this creates a directory at the config path
				// itself, not just its parents.
				if (!config.exists()) {
					config.mkdirs();
				}

				File tempFile = File.createTempFile("cbhg", null, Common.getCanonicalFile(config).getParentFile());
				Writer writer = new BufferedWriter(new FileWriter(tempFile));
				// write(Writer) always closes the writer, so no close is needed here even when
				// writing throws.
				writtenLines = write(writer);
				// Delete precedes rename because renameTo may fail when the target exists on some
				// platforms; a failed rename leaves no hgrc and the temp file behind.
				config.delete();
				tempFile.renameTo(config);
			} catch (IOException ex) {
				logger.error("Writing " + config.getAbsolutePath() + " failed", ex);
			}

			long endTime = System.currentTimeMillis();
			NumberFormat numberFormat = NumberFormat.getInstance();
			logger.info("Wrote " + numberFormat.format(writtenLines) + " lines into: " + config.getAbsolutePath() + " elapsed: " + numberFormat.format(endTime - beginTime) + " ms.");
		}
	}

	public void setThreadPoolTaskExecutor(ThreadPoolTaskExecutor threadPoolTaskExecutor) {
		this.threadPoolTaskExecutor = threadPoolTaskExecutor;

	}

	public void setPreferences(ProjectPreferencesDto preferences) {
		this.preferences = preferences;
	}

	private String[] getScmViewPermission(ProjectDto project) {
		// Default denies read to everyone; with hg serve started, read is allowed to "*".
		String[] result = new String[]{DENY_READ, "*"};
		
		if (Config.isStartHgServe()) {
			result[0] = ALLOW_READ;
		} else if (project != null) {
			Set<String> names = getNamesOfUsersWithProjectPermission(project, "scm_view");
			// An empty member list keeps deny_read = *, so no one reads rather than everyone.
			if (names.size() > 0) {
				result[0] = ALLOW_READ;
				result[1] = StringUtils.join(names, ",");
			}
		}
		
		return result;
	}
	
	private String[] getScmCommitPermission(ProjectDto project) {
		// When roles are not required, push becomes allow_push = *; with roles required but no
		// project or no members, it stays deny_push = *.
		String[] result = new String[]{DENY_PUSH, "*"};
		boolean commitNeedsRole = true;

		if (preferences != null && preferences.getRepository() != null) {
			commitNeedsRole = preferences.getRepository().isCommitNeedsRole();
		}

		if (commitNeedsRole) {
			Set<String> names = project != null ? getNamesOfUsersWithProjectPermission(project, "scm_commit") : Collections.<String>emptySet();
			if (names.size() > 0) {
				result[0] = ALLOW_PUSH;
				result[1] = StringUtils.join(names, ",");
			}
		} else {
			result[0] = ALLOW_PUSH;

		}

		return result;
	}

	/**
	 * @param project
	 * @param permission
	 * @return the names of the project members having the given permission
	 */
	private static Set<String> getNamesOfUsersWithProjectPermission(ProjectDto project, String permission) {
		Map<UserDto, Set<RoleDto>> users = projectManager.findMembersWithPermission(project, true, new String[] { permission } );
		// A null or empty result gives an immutable empty set.
		if (users != null && users.size() > 0) {
			return PersistenceUtils.grabNames(users.keySet());
		}
		
		return Collections.emptySet();
	}
}
