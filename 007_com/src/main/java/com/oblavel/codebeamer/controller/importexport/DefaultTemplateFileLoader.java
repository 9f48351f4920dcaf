/*
 * Supplies export templates per entity type: user templates live in a document-management
 * directory, and bundled defaults come from the web application's docxtemplates folder. All four
 * class maps are searched with findInClassMap, which takes the first entry whose key class is
 * assignable from the entity type, so entry order decides between overlapping keys.
 * getTemplateContent tries the stored artifact first and falls back to getDefaultTemplateFile when
 * the artifact is missing or its fetch throws. Directory lookup, creation, listing and upload are
 * delegated to the SpecialDocumentManagementDirectory superclass using the path mapped for the
 * entity type.
 */
package com.oblavel.codebeamer.controller.importexport;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * {@link ITemplateFileLoader} which enables storing the templates in codeBeamer document management system.
 * Each type of exports has its own template directory.
 * Default templates are looked up in the docx template directory by the filenames in {@link #defaultDocxTemplateFileNames}.
 */
public class DefaultTemplateFileLoader extends SpecialDocumentManagementDirectory implements ITemplateFileLoader {

	private static final Logger logger = Logger.getLogger(DefaultTemplateFileLoader.class);

	public DefaultTemplateFileLoader() {
		// Sets the prefix the superclass uses for its directory description message codes.
		setDirectoryMessageCodePrefix("tracker.issues.exportToWord.template.directory.description.wiki.");
	}

	/**
	 * Insertion-ordered maps matter because findInClassMap returns the first assignable key.
	 */
	private Map<Class, String> documentManagementTemplateDirectories = new LinkedHashMap<>();

	private Map<Class, String> defaultDocxTemplateFileNames = new LinkedHashMap<>();
	private Map<Class, String> defaultXlsxTemplateFileNames = new LinkedHashMap<>();
	private Map<Class, String> defaultSingleEntiyTemplateFileNames = new LinkedHashMap<>();


	/**
	 * Uses the web application's real path for docxtemplates when it is an existing directory;
	 * otherwise it uses ./web/docxtemplates relative to the working directory. The returned
	 * directory may still not exist, so callers check it.
	 */
	private File getTemplateDirectory(HttpServletRequest request) {
		// try to locate template directory in web-application
		ServletContext servletContext = request.getSession().getServletContext();
		String path = servletContext.getRealPath("docxtemplates");
		File dir = new File(path);
		if (dir.exists() && dir.isDirectory()) {
			// Logged at info level on every call.
			logger.info("Finding templates in dir <" + dir.getAbsolutePath() + ">");
		} else {
			// fall back to "./web/docxtemplates/" dir
			File dir2 = new File("./web/docxtemplates/");
			logger.info("Can not find docxtemplates directory on real path <" + dir.getAbsolutePath() + ">, trying file system dir: <" + dir2.getAbsolutePath() + ">");
			dir = dir2;
		}
		return dir;
	}

	public Map<Class, String> getDocumentManagementTemplateDirectories() {
		return documentManagementTemplateDirectories;
	}


	public void setDocumentManagementTemplateDirectories(Map<Class, String> documentManagementTemplateDirectories) {
		this.documentManagementTemplateDirectories = documentManagementTemplateDirectories;
	}

	public Map<Class, String> getDefaultDocxTemplateFileNames() {
		return defaultDocxTemplateFileNames;
	}


	public void setDefaultDocxTemplateFileNames(Map<Class, String> defaultTemplateFileNames) {
		this.defaultDocxTemplateFileNames = defaultTemplateFileNames;
	}


	public Map<Class, String> getDefaultXlsxTemplateFileNames() {
		return defaultXlsxTemplateFileNames;
	}


	public void setDefaultXlsxTemplateFileNames(Map<Class, String> defaultXlsxTemplateFileNames) {
		this.defaultXlsxTemplateFileNames = defaultXlsxTemplateFileNames;
	}


	public Map<Class, String> getDefaultSingleEntiyTemplateFileNames() {
		return defaultSingleEntiyTemplateFileNames;
	}


	public void setDefaultSingleEntiyTemplateFileNames(Map<Class, String> defaultSingleEntiyTemplateFileNames) {
		this.defaultSingleEntiyTemplateFileNames = defaultSingleEntiyTemplateFileNames;
	}


	/**
	 * Get the default template which is in the docxtemplates folder of the web-application.
	 */
	protected Pair<? extends InputStream, String> getDefaultTemplateFile(HttpServletRequest request, Class entityType, boolean singleEntity, RoundtripExportCommand.ExportKind exportKind) throws IOException {
		File dir = getTemplateDirectory(request);
		if (dir.exists() && dir.isDirectory()) {
			String defaultTemplateName = null;
			// A single-entity template is tried first; with no match the choice falls back to the
			// map for the export kind.
			if (singleEntity) {
				defaultTemplateName = findInClassMap(defaultSingleEntiyTemplateFileNames, entityType);
			}
			if (defaultTemplateName == null) {
				// Excel exports use the xlsx map and get null when nothing matches, roundtrip
				// Excel exports never get a default, and every other kind uses the docx map.
				if (exportKind.equals(RoundtripExportCommand.ExportKind.excelExport)) {
					defaultTemplateName = findInClassMap(defaultXlsxTemplateFileNames, entityType);
					if (defaultTemplateName == null) {
						return null;
					}
				} else if (exportKind.equals(RoundtripExportCommand.ExportKind.roundtripExcelExport)) {
					return null;
				} else {
					defaultTemplateName = findInClassMap(defaultDocxTemplateFileNames, entityType);
				}
			}
			if (defaultTemplateName == null) {
				// Only the docx-map path can get here without a name, so an unmapped type throws
				// instead of returning null.
				throw new IllegalArgumentException("Can not find default Word template for type <" + entityType + ">");
			}
			File templateFile = new File(dir, defaultTemplateName);
			if (templateFile.exists()) {
				// The caller receives an open stream and is responsible for closing it.
				return Pair.of(new FileInputStream(templateFile), defaultTemplateName);
			} else {
				// When the mapped file is missing, the first file ending in .docx
				// (case-insensitive) is used; File.list gives no order, so "first" is whatever the
				// file system returns.
				logger.warn("Can not find template file <" + defaultTemplateName + "> in dir <" + dir + ">, using first file");
				// try to find some docx template file
				String[] files = dir.list(new FilenameFilter() {
					@Override
					public boolean accept(File file, String name) {
						return name.toLowerCase().endsWith(".docx");
					}
				});
				if (files.length == 0) {
					return null;
				} else {
					File f = new File(dir, files[0]);
					return Pair.of(new FileInputStream(f), f.getName());
				}
			}
		}
		// A missing template directory yields null, not an exception.
		return null;
	}


	/**
	 * Returns the value of the first key that is the type itself or a supertype; a key of
	 * Object.class matches every type, so it belongs last in the map.
	 */
	private String findInClassMap(Map<Class, String> classToStringMap, Class entityType) {
		for (Map.Entry<Class, String> entry : classToStringMap.entrySet()) {
			if (entry.getKey().isAssignableFrom(entityType)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Return the path of the directory in docmgt which contains the templates for this entity type.
	 */
	protected String getDirPath(Class entityType) {
		// Null when no configured class matches the entity type.
		String dirPath = findInClassMap(documentManagementTemplateDirectories, entityType);
		if (logger.isDebugEnabled()) {
			logger.debug("Path used for entity type <" + entityType + "> is <" + dirPath + ">");
		}
		return dirPath;
	}

	/**
	 * Return the directory for the entity. Create it if it does not exists
	 */
	protected ArtifactDto findOrCreateDocumentManagementTemplateDirectory(HttpServletRequest request, Class entityType) {
		String dirPath = getDirPath(entityType);
		// The superclass creates the directory at this path when it does not exist yet.
		return findOrCreateDocumentManagementDirectory(request, dirPath);
	}

	protected List<ArtifactDto> getTemplateArtifacts(HttpServletRequest request, Class entityType) {
		String dirPath = getDirPath(entityType);
		return super.getDirContents(request, dirPath, null);
	}

	@Override
	public List<DescribeableDto> getTemplateNames(HttpServletRequest request, Class entityType) {
		List<? extends DescribeableDto> templates = getTemplateArtifacts(request, entityType);
		if (templates == null) {
			return Collections.emptyList();
		}
		// The superclass's list is sorted in place by the elements' natural ordering before it is
		// returned.
		Collections.sort(templates);
		return (List<DescribeableDto>) templates;
	}

	@Override
	public Pair<? extends InputStream, String> getTemplateContent(HttpServletRequest request, Class entityType, String templateName, boolean singleEntityExport, RoundtripExportCommand.ExportKind exportKind) throws IOException {
		try {
			String dirPath = getDirPath(entityType);
			// A null result falls through to the default template, just as a failure does.
			Pair<? extends InputStream, String> content = getArtifactContent(request, dirPath, templateName);
			if (content != null) {
				return content;
			}
		} catch (Throwable th) {
			// Any Throwable, errors included, is logged as a warning and replaced by the default
			// template.
			logger.warn("Could not fetch content for <" + templateName + ">, using default template instead", th);
		}
		return getDefaultTemplateFile(request, entityType, singleEntityExport, exportKind);
	}

	@Override
	public String getTemplateManagementUrl(HttpServletRequest request, Class entityType) {
		String dirPath = getDirPath(entityType);
		// The link points at the document-management directory mapped for this entity type.
		return getDirectoryUrl(request, dirPath);
	}

	protected ArtifactDto uploadTemplate(HttpServletRequest request, Class entityType, String name, InputStream content) throws ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
		String dirPath = getDirPath(entityType);
		// Naming conflicts, access failures and vetoes propagate to the caller unchanged.
		return uploadFileToDir(request, dirPath, name, content);
	}


}
