/*
 * Stores a project's preferences as name/value rows keyed by the project id, and rebuilds the
 * preferences object from those rows. createAndUpdate flattens the object into rows, writing only
 * non-blank strings, true flags and one row per file group, and inserts them in one batch inside a
 * transaction. On update it first deletes the project's old rows. findByProjectId reads the rows
 * back and dispatches on each row name, parsing file group rows from whitespace-separated tokens.
 * Because false flags are never written, a false flag is read back only as the absence of its row.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dto.FileGroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiablePropertyValueDto;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * iBATIS {@link ProjectPreferencesDao} implementation
 */
public class ProjectPreferencesDaoImpl extends AbstractDao implements ProjectPreferencesDao {
	private static final Logger logger = Logger.getLogger(ProjectPreferencesDaoImpl.class);

	/**
	 * The list of source directories to ignore (pref.name)
	 */
	private static final String IGNORED_DIRECTORIES = "ignoreddirs";
	
	/**
	 * The source code package URL (pref.name)
	 */
	private static final String SOURCE_PACKAGE_URL = "packageURL";
	
	/**
	 * The list of C/C++ macros (pref.name)
	 */
	private static final String C_MACRO = "C-MACRO";
	
	/**
	 * Prefix for all file groups.
	 */
	private static final String FILEGROUP = "FILEGROUP-";
	
	/**
	 * The cross reference flag (pref.name)
	 */
	private static final String XREF = "xref";
	
	/**
	 * The source code symbols flag (pref.name)
	 */
	private static final String SOURCE_CODE_SYMBOLS = "symbols";
	
	/**
	 * The truncate sources flag (pref.name)
	 */
	private static final String TRUNCATE_SOURCES = "truncate_sources";
	
	/**
	 * Eagerly created shared instance that getInstance returns.
	 */
	private static final ProjectPreferencesDao instance = new ProjectPreferencesDaoImpl();

	public static ProjectPreferencesDao getInstance() {
		return instance;
	}

	/**
	 * {@inheritDoc}
	 */
	public void create(final ProjectPreferencesDto preferences) {
		createAndUpdate(preferences, false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void update(final ProjectPreferencesDto preferences) {
		createAndUpdate(preferences, true);
	}
	
	/**
	 * With isDelete true, used by update, the project's existing rows are deleted first, so the
	 * inserted rows replace them rather than add to them. If the preferences, their project or the
	 * project id is null, nothing is written and no error is raised.
	 */
	public void createAndUpdate(final ProjectPreferencesDto preferences, final boolean isDelete) {
		if (preferences != null && preferences.getProject() != null && preferences.getProject().getId() != null) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transactionStatus) throws Exception {
					final Integer projectId = preferences.getProject().getId();
					final List<IdentifiablePropertyValueDto> prefs = new ArrayList<IdentifiablePropertyValueDto>();
					if (isDelete) {
						delete("deleteProjectPreferences", projectId);
					}
					
					if (StringUtils.isNotBlank(preferences.getMacros())) {
						prefs.add(new IdentifiablePropertyValueDto(projectId, C_MACRO, preferences.getMacros()));
					}
					
					if (StringUtils.isNotBlank(preferences.getIgnoredSourceDirs())) {
						prefs.add(new IdentifiablePropertyValueDto(projectId, IGNORED_DIRECTORIES, preferences.getIgnoredSourceDirs()));
					}
					
					if (StringUtils.isNotBlank(preferences.getPackageURL())) {
						prefs.add(new IdentifiablePropertyValueDto(projectId, SOURCE_PACKAGE_URL, preferences.getPackageURL()));
					}
					
					// Xref is written only when source code symbols are on, so an xref flag set
					// with symbols off is dropped and reads back as unset. Flags are stored as
					// "true" via String.valueOf, which booleanValueOf accepts.
					if (preferences.isSourceCodeSymbols()) {
						prefs.add(new IdentifiablePropertyValueDto(projectId, SOURCE_CODE_SYMBOLS, String.valueOf(preferences.isSourceCodeSymbols())));
						if (preferences.isXref()) {
							prefs.add(new IdentifiablePropertyValueDto(projectId, XREF, String.valueOf(preferences.isXref())));
						}
					}
					
					if (preferences.isTruncateSources()) {
						prefs.add(new IdentifiablePropertyValueDto(projectId, TRUNCATE_SOURCES, String.valueOf(preferences.isTruncateSources())));
					}
					
					List<FileGroupDto> fileGroups = preferences.getSourceFileGroups();
					if (fileGroups != null && fileGroups.size() > 0) {
						for (final FileGroupDto fg : preferences.getSourceFileGroups()) {
				            final String type = fg.getType();
				            // Stored as "type program description extensions" split on whitespace
				            // by findByProjectId, which takes the tokens between the program and
				            // the last one as the description.
				            final String desc = type + " " + fg.getProgram() + " " + fg.getDescription() + " "
				                    + fg.getExtensions();
				            // Example: type "java", program "javac", description "Java sources",
				            // extensions "*.java" gives the row name "FILEGROUP-java" and the
				            // value "java javac Java sources *.java".
				            prefs.add(new IdentifiablePropertyValueDto(projectId, FILEGROUP + type, desc));
				        }
					}
					
					// All collected rows go to the database in one batch call. On update with
					// nothing to store, the project is left with no preference rows.
					batch(transactionStatus, 1, prefs.size(), "createProjectPreferences", prefs);
					return null;
				}
			});
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void deleteByProjectId(final Integer projectId) {
		delete("deleteProjectPreferences", projectId);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ProjectPreferencesDto findByProjectId(final Integer projectId) {
		// Returns null only for a null id. Otherwise it returns an object whose project holds just
		// the id, even when no rows are found.
		ProjectPreferencesDto result = null;
		if (projectId != null) {
			result = new ProjectPreferencesDto();
			result.setProject(new ProjectDto(projectId, null));
			
			List<IdentifiablePropertyValueDto> prefs = findListById("findProjectPreferences", projectId);
			if (prefs != null && prefs.size() > 0) {
				for (IdentifiablePropertyValueDto pref : prefs) {
					String name = pref.getName();
					String value = pref.getValue();
					
					if (C_MACRO.equals(name)) {
						result.setMacros(value);
					} else if (IGNORED_DIRECTORIES.equals(name)) {
						result.setIgnoredSourceDirs(value);
					} else if (SOURCE_PACKAGE_URL.equals(name)) {
						result.setPackageURL(value);
					} else if (name.startsWith(FILEGROUP)) {
						// Tracing "java javac Java sources *.java": the first four tokens give
						// type "java", parser "javac", desc "Java" and extensions "sources". The
						// loop then folds "sources" into desc and takes "*.java" as extensions. A
						// value with fewer than four tokens makes nextToken throw, and that group
						// is skipped.
						StringTokenizer st = new StringTokenizer(value);
						try {
							final String type = st.nextToken();
				            final String parser = st.nextToken();
				            String desc = st.nextToken();
				            String extensions = st.nextToken();
				            // a description holding spaces gives more tokens: all but the last one are the description
				            while (st.hasMoreTokens()) {
				            	desc = desc + " " + extensions;
				            	extensions = st.nextToken();
				            }
				            // The constructor takes (type, desc, extensions, parser), which is not
				            // the order the tokens are stored in.
				            final FileGroupDto fg = new FileGroupDto(type, desc, extensions, parser);
				            List<FileGroupDto> fileGroups = result.getSourceFileGroups();
				            // The list is created lazily, so the result's file group list stays
				            // null when no file group row parses.
				            if (fileGroups == null) {
				            	result.setSourceFileGroups(fileGroups = new ArrayList<FileGroupDto>());
				            }
				            fileGroups.add(fg);
						} catch(NoSuchElementException ex) {
							// Only the bad row is skipped; the loop continues with the remaining
							// rows.
							logger.warn("Invalid pattern <" + value + "> proj-id: " + projectId);
						}
					} else if (XREF.equals(name)) {
						result.setXref(booleanValueOf(value));
					} else if (SOURCE_CODE_SYMBOLS.equals(name)) {
						result.setSourceCodeSymbols(booleanValueOf(value));
					} else if (TRUNCATE_SOURCES.equals(name)) {
						result.setTruncateSources(booleanValueOf(value));
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Source repositories are no longer project preferences (see ScmRepositoryDao).
	 */
	public List<ProjectPreferencesDto> findAllWithManagedRepository(boolean onlyLocal) {
		// Always throws; no query is made.
		throw new UnsupportedOperationException();
	}

	/**
	 * Source repositories are no longer project preferences (see ScmRepositoryDao).
	 */
	public List<ProjectPreferencesDto> findAllWithScmType(String scmType) {
		throw new UnsupportedOperationException();
	}

	/**
	 * True only for "1" or "true" in any letter case. Anything else, including null, is false.
	 */
	private boolean booleanValueOf(final String string) {
		return "1".equals(string) || "true".equalsIgnoreCase(string);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Logger getLogger() {
		return logger;
	}
}
