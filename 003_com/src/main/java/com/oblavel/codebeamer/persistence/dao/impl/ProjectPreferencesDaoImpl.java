/*
 * Stores a project's preferences as one name/value row per setting, keyed by project id, and
 * rebuilds preference objects from those rows. Writing flattens the repository settings, boolean
 * flags, macros, ignored directories, package URL and file groups into one map per row. An update
 * deletes the project's existing rows in the same transaction before inserting. Reading groups
 * rows by project id and routes each row on its name to the matching setter. Repository URLs under
 * the install directory are stored with a ${CB_HOME} placeholder that is expanded on load.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dto.FileGroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ProjectPreferencesDaoImpl extends AbstractDao implements ProjectPreferencesDao {

	private static final Logger logger = Logger.getLogger(ProjectPreferencesDaoImpl.class);

	private static final String SCM_PREFIX = "SCM-";
	private static final String SCM_PASSWORD = "SCM-password";
	private static final String SCM_SYNC_MODE = "SCM-synchronization";
	private static final String SCM_REPOSITORY = "SCM-repository";
	private static final String SCM_TAG = "SCM-tag";
	private static final String SCM_PACKAGE = "SCM-package";
	private static final String SCM_HOST = "SCM-host";
	private static final String SCM_PROTOCOL = "SCM-protocol";
	private static final String SCM_PORT = "SCM-port";
	private static final String SCM_USER = "SCM-user";
	private static final String SCM_INCREMENTAL_HISTORY_IMPORT = "SCM-incremental-history-import";
	private static final String SCM_COMMIT_NEEDS_ROLE = "SCM-commit-needs-role";
	private static final String SCM_COMMIT_ONLY_WITH_TASK_ID = "SCM-commit-only-with-task_id";
	private static final String IGNORED_DIRECTORIES = "ignoreddirs";
	private static final String SOURCE_PACKAGE_URL = "packageURL";

	private static final String C_MACRO = "C-MACRO";
	private static final String FILEGROUP = "FILEGROUP-";
	private static final String XREF = "xref";
	private static final String SOURCE_CODE_SYMBOLS = "symbols";

	private static final String CB_HOME_VAR = "${CB_HOME}";
	private static final String TRUNCATE_SOURCES = "truncate_sources";
	private static final ProjectPreferencesDao instance = new ProjectPreferencesDaoImpl();

	public static ProjectPreferencesDao getInstance() {
		return instance;
	}

	@Override
	public void create(ProjectPreferencesDto preferences) {
		createAndUpdate(preferences, false);
	}

	@Override
	public void update(ProjectPreferencesDto preferences) {
		createAndUpdate(preferences, true);
	}

	/**
	 * With isDelete true, every stored row of the project is removed before the insert, so update
	 * fully replaces the settings; create only inserts. Null preferences is a no-op, but
	 * getProject() must be non-null.
	 */
	public void createAndUpdate(ProjectPreferencesDto preferences, boolean isDelete) {
		if (preferences == null) {
			return;
		}
		// Cross-reference is only kept when symbols are enabled; forcing it false here means no
		// xref row is written.
		if (!preferences.isSourceCodeSymbols()) {
			preferences.setXref(false);
		}
		Integer projectId = preferences.getProject().getId();
		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			Map<String, Object> values = null;
			ScmRepositoryDto repository = preferences.getRepository();
			//if the local managed repository was selected, we should not store the user and password
			if(repository != null && repository.isLocalManagedRepository()) {
				// This clears user and password on the caller's own repository object, not on a
				// copy, so the caller sees them as null after the call.
				repository.setUser(null);
				repository.setPassword(null);
			}
			if (repository != null) {
				if (StringUtils.isNotBlank(repository.getSynchronizationMethod())) {
					values = new HashMap<String, Object>();
					data.add(values);
					values.put(SCM_SYNC_MODE, repository.getSynchronizationMethod());
				}
				if (StringUtils.isNotBlank(repository.getRepositoryURL())) {
					values = new HashMap<String, Object>();
					data.add(values);
					// Example: an install dir of C:\cb becomes C:/cb, so a URL C:/cb/repo/svn is
					// stored as ${CB_HOME}/repo/svn; only the first occurrence is replaced, and
					// load() reverses it with the install dir current at that time.
					values.put(SCM_REPOSITORY, StringUtils.replaceOnce(repository.getRepositoryURL(), CBPaths.getInstance().getCbInstallDir().replace('\\', '/'), CB_HOME_VAR));
					// These three flags are written only when a repository URL is present and only
					// when true; a false flag produces no row, so load() leaves the object's
					// default.
					if (repository.isIncrementalHistoryImport()) {
						values = new HashMap<String, Object>();
						data.add(values);
						values.put(SCM_INCREMENTAL_HISTORY_IMPORT, Boolean.toString(repository.isIncrementalHistoryImport()));
					}
					if (repository.isCommitNeedsRole()) {
						values = new HashMap<String, Object>();
						data.add(values);
						values.put(SCM_COMMIT_NEEDS_ROLE, Boolean.TRUE);
					}
					if (repository.isCommitOnlyWithTaskId()) {
						values = new HashMap<String, Object>();
						data.add(values);
						values.put(SCM_COMMIT_ONLY_WITH_TASK_ID, Boolean.TRUE);
					}
				}
				if (StringUtils.isNotBlank(repository.getTag())) {
					values = new HashMap<String, Object>();
					data.add(values);
					values.put(SCM_TAG, repository.getTag());
				}
				if (StringUtils.isNotBlank(repository.getSourcePackage())) {
					values = new HashMap<String, Object>();
					data.add(values);
					values.put(SCM_PACKAGE, repository.getSourcePackage());
				}
				if (StringUtils.isNotBlank(repository.getHost())) {
					values = new HashMap<String, Object>();
					data.add(values);
					values.put(SCM_HOST, repository.getHost());
				}
				if (StringUtils.isNotBlank(repository.getProtocol())) {
					values = new HashMap<String, Object>();
					data.add(values);
					values.put(SCM_PROTOCOL, repository.getProtocol());
				}
				// The port is stored as a decimal string; load() parses it back and silently drops
				// a value that is not a number.
				if (repository.getPort() != null) {
					values = new HashMap<String, Object>();
					data.add(values);
					values.put(SCM_PORT, repository.getPort().toString());
				}
				if (StringUtils.isNotBlank(repository.getUser())) {
					values = new HashMap<String, Object>();
					data.add(values);
					values.put(SCM_USER, repository.getUser());
				}
				if (StringUtils.isNotBlank(repository.getPassword())) {
					values = new HashMap<String, Object>();
					data.add(values);
					values.put(SCM_PASSWORD, repository.getPassword());
				}
			}
			if (StringUtils.isNotBlank(preferences.getMacros())) {
				values = new HashMap<String, Object>();
				data.add(values);
				values.put(C_MACRO, preferences.getMacros());
			}
			if (StringUtils.isNotBlank(preferences.getIgnoredSourceDirs())) {
				values = new HashMap<String, Object>();
				data.add(values);
				values.put(IGNORED_DIRECTORIES, preferences.getIgnoredSourceDirs());
			}
			if (StringUtils.isNotBlank(preferences.getPackageURL())) {
				values = new HashMap<String, Object>();
				data.add(values);
				values.put(SOURCE_PACKAGE_URL, preferences.getPackageURL());
			}
			if (preferences.isXref()) {
				values = new HashMap<String, Object>();
				data.add(values);
				values.put(XREF, Boolean.TRUE);
			}
			if (preferences.isSourceCodeSymbols()) {
				values = new HashMap<String, Object>();
				data.add(values);
				values.put(SOURCE_CODE_SYMBOLS, Boolean.TRUE);
			}
			if (preferences.isTruncateSources()) {
				values = new HashMap<String, Object>();
				data.add(values);
				values.put(TRUNCATE_SOURCES, Boolean.TRUE);
			}
			// The row name is FILEGROUP- plus the group type, so two groups of the same type
			// produce two rows with the same name; load() ignores the suffix and reads the type
			// from the value.
			for (FileGroupDto fg : preferences.getSourceFileGroups()) {
				String type = fg.getType();
				// Stored as four space-separated fields, and load() splits them on whitespace. A
				// program or extensions value that contains a space will not read back as the
				// same field; load() takes all tokens between program and the last one as the description.
				String desc = type + " " + fg.getProgram() + " " +  fg.getDescription() + " " + fg.getExtensions();
				values = new HashMap<String, Object>();
				data.add(values);
				values.put(FILEGROUP + type, desc);
			}

			// set name, value and projectId in all maps
			for(Map<String, Object> m : data) {
				for(Map.Entry<String, Object> entry : m.entrySet()) {
					if(entry.getKey() != null && entry.getValue() != null) {
						m.put("name", entry.getKey());
						m.put("value", entry.getValue().toString());
					}
				}
				m.put("projectId", projectId);
			}

		    String sqlId = "createProjectPreferences";
		    if (logger.isDebugEnabled()) {
		        logger.debug(sqlId + " params(" + data.size() + ")");
		    }
			// The delete and the insert share one transaction; if anything fails before
			// commitTransaction, endTransaction in the finally block ends it without a commit, so
			// the old rows are not lost.
			sqlMap.startTransaction();
			if(isDelete) {
				sqlMap.delete("deleteProjectPreferences", projectId);
			}
			// With no settings at all, update still deletes the old rows and inserts nothing.
			if(!data.isEmpty()) {
				sqlMap.insert(sqlId, data);
			}
			sqlMap.commitTransaction();
		} catch (SQLException ex) {
			logger.error("iBATIS exception", ex);
			// SQL errors are logged and rethrown as the unchecked PersistenceException; an error
			// while ending the transaction is only logged.
			throw new PersistenceException(ex);
		} finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				logger.fatal("iBATIS exception", ex);
			}
		}
	}

	@Override
	public void deleteByProjectId(Integer projectId) {
		super.delete("deleteProjectPreferences", projectId);
	}

	@Override
	public List<ProjectPreferencesDto> findAllWithManagedRepository(boolean onlyLocal) {
		// Exactly one of the two filter flags is sent: isLocalManaged when onlyLocal is set,
		// otherwise isManaged.
		Map<String, Object> params = new HashMap<String, Object>(2);
		if (onlyLocal) {
			params.put("isLocalManaged", Boolean.TRUE);
		} else {
			params.put("isManaged", Boolean.TRUE);
		}

		// LinkedHashMap keeps projects in the order their first row appears in the query result.
		Map<Integer, ProjectPreferencesDto> projectTable = new LinkedHashMap<Integer, ProjectPreferencesDto>();

		List<Map<String, Object>> data = super.findList("findProjectPreferences", params);
		if (data != null && !data.isEmpty()) {
			load(projectTable, data);
		}

		return new ArrayList<ProjectPreferencesDto>(projectTable.values());
	}

	@Override
	public List<ProjectPreferencesDto> findAllWithScmType(String scmType) {
		// A blank type returns an immutable empty list without querying; the type is lower-cased
		// before it is sent.
		List<ProjectPreferencesDto> found = Collections.emptyList();
		if (StringUtils.isNotBlank(scmType)) {
			Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("scmType", scmType.toLowerCase());

			Map<Integer, ProjectPreferencesDto> projectTable = new LinkedHashMap<Integer, ProjectPreferencesDto>();

			List<Map<String, Object>> data = super.findList("findProjectPreferences", params);
			if (data != null && !data.isEmpty()) {
				load(projectTable, data);
			}

			found = new ArrayList<ProjectPreferencesDto>(projectTable.values());
		}
		return found;
	}

	@Override
	public ProjectPreferencesDto findByProjectId(Integer projectId) {
		if (projectId == null) {
			return null;
		}
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("projectId", projectId);
		List<Map<String, Object>> result = super.findList("findProjectPreferences", params);
		if (result != null && !result.isEmpty()) {
			Map<Integer, ProjectPreferencesDto> projectTable = new LinkedHashMap<Integer, ProjectPreferencesDto>();
			load(projectTable, result);
			ProjectPreferencesDto preferences = projectTable.get(projectId);
			return preferences;
		}
		//returns an empty object which has projectId set
		ProjectPreferencesDto pref  = new ProjectPreferencesDto();
		ProjectDto project = new ProjectDto();
		project.setId(projectId);
		pref.setProject(project);
		return pref;
	}

	private void load(Map<Integer, ProjectPreferencesDto> projectTable, List<Map<String, Object>> data) {
		// The install dir is normalized to forward slashes exactly as in createAndUpdate, so the
		// placeholder round-trips.
		String CB_HOME = CBPaths.getInstance().getCbInstallDir().replace('\\', '/');

		for (Map<String, Object> labelAndValue : data) {
			Integer projectId = (Integer) labelAndValue.get("projectId");

			ProjectPreferencesDto preferences = projectTable.get(projectId);
			// The first row seen for a project creates its object with an empty repository and
			// takes the project name and sync options from that row; later rows only add settings.
			if (preferences == null) {
				preferences = new ProjectPreferencesDto();
				projectTable.put(projectId, preferences);

				preferences.setRepository(new ScmRepositoryDto());
				ProjectDto project = new ProjectDto();
				project.setId(projectId);
				project.setName((String) labelAndValue.get("projectName"));
				project.setSyncOptions((String) labelAndValue.get("projectSyncoptions"));
				preferences.setProject(project);
			}

			String name = (String) labelAndValue.get("name");
			String value = null;
			// The value may arrive as a String or a byte array, decoded with the platform default
			// charset; any other type becomes null and then an empty string.
			Object rawValue = labelAndValue.get("value");
			if(rawValue instanceof String) {
				value = (String)rawValue;
			} else if(rawValue instanceof byte[]) {
				value = new String((byte[])rawValue);
			}

			// A row without a name is skipped, but its project has already been added to the
			// table.
			if(name == null) {
				continue;
			}
			if(value == null) {
				value = "";
			}

			if (SCM_SYNC_MODE.equals(name)) { //synchronization method
				preferences.getRepository().setSynchronizationMethod(value);
			} else if (SCM_REPOSITORY.equals(name)) { //repositoryURL
				preferences.getRepository().setRepositoryURL(StringUtils.replaceOnce(value, CB_HOME_VAR, CB_HOME));
			} else if (SCM_TAG.equals(name)) { //tag
				preferences.getRepository().setTag(value);
			} else if (SCM_PACKAGE.equals(name)) { //package
				preferences.getRepository().setSourcePackage(value);
			} else if (SCM_HOST.equals(name)) { //host
				preferences.getRepository().setHost(value);
			} else if (SCM_PROTOCOL.equals(name)) { //protocol
				preferences.getRepository().setProtocol(value);
			} else if (SCM_PORT.equals(name)) { //port
				// An empty or non-numeric port throws here and leaves the port unset.
				try {
					preferences.getRepository().setPort(new Integer(value));
				} catch (Exception ex) { // ignored
				}
			} else if (SCM_USER.equals(name)) { //user
				preferences.getRepository().setUser(value);
			} else if (SCM_PASSWORD.equals(name)) { //password
				preferences.getRepository().setPassword(value);
			} else if(SCM_INCREMENTAL_HISTORY_IMPORT.equals(name)) { //incrementalHistoryImport
				preferences.getRepository().setIncrementalHistoryImport(booleanValueOf(value));
			} else if(SCM_COMMIT_NEEDS_ROLE.equals(name)) { //commitNeedsRole
				preferences.getRepository().setCommitNeedsRole(booleanValueOf(value));
			} else if(SCM_COMMIT_ONLY_WITH_TASK_ID.equals(name)) { //commitOnlyWithTaskId
				preferences.getRepository().setCommitOnlyWithTaskId(booleanValueOf(value));
			} else if (C_MACRO.equals(name)) { // Any C-MACRO
				preferences.setMacros(value);
			} else if (IGNORED_DIRECTORIES.equals(name)) { // ignored directories
				preferences.setIgnoredSourceDirs(value);
			} else if (SOURCE_PACKAGE_URL.equals(name)) { // Package URL
				preferences.setPackageURL(value);
			} else if (name.startsWith(FILEGROUP)) { //filegroup
				// Rows with fewer than four tokens are logged and skipped. Tokens between the second
				// and the last one form the description.
				StringTokenizer st = new StringTokenizer(value);
				try {
					// Type Parser Desc Extensions
					String type = st.nextToken();
					String parser = st.nextToken();
					String desc = st.nextToken();
					String extensions = st.nextToken();
					// Example: "java javac Java source .java" gives type java, parser javac,
					// description "Java source" and extensions .java, because each extra token
					// shifts the previous last token into the description.
					while (st.hasMoreTokens()) {
						desc = desc + " " + extensions;
						extensions = st.nextToken();
					}
					FileGroupDto fg =  new FileGroupDto(type, desc, extensions, parser);
					preferences.getSourceFileGroups().add(fg);
				} catch (NoSuchElementException ex) {
					logger.warn("Invalid pattern <" + value + "> proj-id: " + projectId);
				}
			} else if(XREF.equals(name)) { //xref
				preferences.setXref(booleanValueOf(value));
			} else if(SOURCE_CODE_SYMBOLS.equals(name)){ //symbols
				preferences.setSourceCodeSymbols(booleanValueOf(value));
			} else if (TRUNCATE_SOURCES.equals(name)) {
				preferences.setTruncateSources(booleanValueOf(value));
			}
		}
	}

	/**
	 * Only "1" or "true" in any case count as true; anything else, including the empty string used
	 * for a missing value, is false.
	 */
	private boolean booleanValueOf(String string) {
		return "1".equals(string) ||  "true".equalsIgnoreCase(string);
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
