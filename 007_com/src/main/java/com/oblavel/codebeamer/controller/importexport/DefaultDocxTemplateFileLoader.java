/*
 * Finds Word (.docx) templates for each entity type through three maps keyed by class. The maps
 * give a document-management directory path, a default template file name and a single-entity
 * default file name. Each lookup walks a map in insertion order and takes the first key that is
 * the entity class or one of its supertypes. Template content comes first from the mapped
 * document-management directory through the inherited helpers. If that yields null or throws, a
 * default file is read from the web application's docxtemplates folder.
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

public class DefaultDocxTemplateFileLoader extends SpecialDocumentManagementDirectory implements IDocxTemplateFileLoader {
	private static final Logger logger = Logger.getLogger(DefaultDocxTemplateFileLoader.class);

	public DefaultDocxTemplateFileLoader() {
		// message bundle key prefix
		this.setDirectoryMessageCodePrefix("tracker.issues.exportToWord.template.directory.description.wiki.");
	}

	/**
	 * A null real path becomes an empty path, which fails the directory check and leads to the
	 * fallback. The fallback is resolved against the working directory and is returned without a
	 * check, so callers test it again.
	 */
	private File getDocxTemplateDirectory(HttpServletRequest request) {
		ServletContext servletContext = request.getSession().getServletContext();
		String path = servletContext.getRealPath("docxtemplates");
		File dir = new File(path != null ? path : "");
		if (dir.exists() && dir.isDirectory()) {
			logger.info("Finding docx templates in dir <" + dir.getAbsolutePath() + ">");
			return dir;
		}
		File fallbackDir = new File("./web/docxtemplates/");
		logger.info("Can not find docxtemplates directory on real path <" + dir.getAbsolutePath() + ">, trying file system dir: <" + fallbackDir.getAbsolutePath() + ">");
		return fallbackDir;
	}

	/**
	 * findInClassMap returns the first matching key in iteration order, so the LinkedHashMap's
	 * insertion order decides which supertype wins.
	 */
	private Map<Class,String> documentManagementTemplateDirectories = new LinkedHashMap<Class,String>();

	private Map<Class,String> defaultTemplateFileNames = new LinkedHashMap<Class,String>();

	/**
	 * Tried only for single-entity exports, and before defaultTemplateFileNames.
	 */
	private Map<Class,String> defaultSingleEntiyTemplateFileNames = new LinkedHashMap<Class,String>();

	public Map<Class,String> getDocumentManagementTemplateDirectories() {
		return documentManagementTemplateDirectories;
	}

	public void setDocumentManagementTemplateDirectories(Map<Class,String> documentManagementTemplateDirectories) {
		this.documentManagementTemplateDirectories = documentManagementTemplateDirectories;
	}

	public Map<Class,String> getDefaultTemplateFileNames() {
		return defaultTemplateFileNames;
	}

	public void setDefaultTemplateFileNames(Map<Class,String> defaultTemplateFileNames) {
		this.defaultTemplateFileNames = defaultTemplateFileNames;
	}

	public Map<Class,String> getDefaultSingleEntiyTemplateFileNames() {
		return defaultSingleEntiyTemplateFileNames;
	}

	public void setDefaultSingleEntiyTemplateFileNames(Map<Class,String> defaultSingleEntiyTemplateFileNames) {
		this.defaultSingleEntiyTemplateFileNames = defaultSingleEntiyTemplateFileNames;
	}

	/**
	 * Returns an open stream that the caller must close, paired with the file name. Returns null
	 * when the directory is missing or holds no .docx file.
	 */
	protected Pair<? extends InputStream, String> getDefaultDocxTemplateFile(HttpServletRequest request, Class entityType, boolean singleEntity) throws IOException {
		File dir = getDocxTemplateDirectory(request);
		if (dir.exists() && dir.isDirectory()) {
			String defaultTemplateName = null;
			if (singleEntity) {
				defaultTemplateName = findInClassMap(defaultSingleEntiyTemplateFileNames, entityType);
			}
			if (defaultTemplateName == null) {
				defaultTemplateName = findInClassMap(defaultTemplateFileNames, entityType);
			}
			// A type that matches neither map fails here, even if the directory holds templates,
			// instead of reaching the first-file search below.
			if (defaultTemplateName == null) {
				throw new IllegalArgumentException("Can not find default Word template for type <" + entityType + ">");
			}
			File templateFile = new File(dir, defaultTemplateName);
			if (templateFile.exists()) {
				return Pair.of(new FileInputStream(templateFile), defaultTemplateName);
			} else {
				logger.warn("Can not find template file <" + defaultTemplateName + "> in dir <" + dir + ">, using first file");
			}
			// The name test ignores case, so TEMPLATE.DOCX is accepted. The first name from
			// File.list is used, and that order is unspecified, so the chosen file can differ
			// between systems.
			String[] files = dir.list(new FilenameFilter() {
				@Override
				public boolean accept(File file, String name) {
					return name.toLowerCase().endsWith(".docx");
				}
			});
			if (files.length == 0) {
				return null;
			}
			File f = new File(dir, files[0]);
			return Pair.of(new FileInputStream(f), f.getName());
		}
		return null;
	}

	/**
	 * Example: with entries in order {Object.class -> "a", String.class -> "b"}, a lookup for
	 * String returns "a" because Object is assignable from String. More specific keys must
	 * therefore be inserted first.
	 */
	private String findInClassMap(Map<Class,String> classToStringMap, Class entityType) {
		for (Map.Entry<Class,String> entry : classToStringMap.entrySet()) {
			if (entry.getKey().isAssignableFrom(entityType)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Null when no key matches, and that null is passed unchanged to the inherited directory
	 * helpers.
	 */
	protected String getDirPath(Class entityType) {
		String dirPath = findInClassMap(documentManagementTemplateDirectories, entityType);
		if (logger.isDebugEnabled()) {
			logger.debug("Path used for entity type <" +entityType + "> is <" +dirPath + ">");
		}
		return dirPath;
	}

	/**
	 * Uses the same class-to-path lookup as listing, reading and upload, so all of them act on one
	 * directory per type.
	 */
	protected ArtifactDto findOrCreateDocumentManagementTemplateDirectory(HttpServletRequest request, Class entityType) {
		String dirPath = getDirPath(entityType);
		return findOrCreateDocumentManagementDirectory(request, dirPath);
	}

	protected List<ArtifactDto> getDocxTemplateArtifacts(HttpServletRequest request, Class entityType) {
		String dirPath = getDirPath(entityType);
		return super.getDirContents(request, dirPath, null);
	}

	@SuppressWarnings({ "unchecked", "cast" })
	@Override
	public List<DescribeableDto> getDocxTemplateNames(HttpServletRequest request, Class entityType) {
		List<ArtifactDto> templates = getDocxTemplateArtifacts(request, entityType);
		if (templates != null) {
			// Sorts the returned list in place by ArtifactDto's natural ordering.
			Collections.sort(templates);
		}
		// A null listing becomes the immutable empty list, so callers need no null check.
		// Otherwise the same sorted list is returned, cast through List<?>.
		return templates == null ? Collections.EMPTY_LIST : (List<DescribeableDto>) (List<?>)templates;
	}

	@Override
	public Pair<? extends InputStream, String> getDocxTemplateContent(HttpServletRequest request, Class entityType, String templateName, boolean singleEntityExport) throws IOException {
		// Every Throwable from the document-management lookup is logged and swallowed so that the
		// default template is used instead. A null result also falls through to the default.
		try {
			String dirPath = getDirPath(entityType);
			Pair<? extends InputStream, String> content = getArtifactContent(request, dirPath, templateName);
			if (content != null) {
				return content;
			}
		} catch (Throwable th) {
			// error retrieving from document management, fall back to the default template
			logger.warn("Could not fetch content for <" + templateName + ">, using default template instead", th);
		}
		// singleEntityExport only decides here which default map is tried first. The result can
		// still be null.
		return getDefaultDocxTemplateFile(request, entityType, singleEntityExport);
	}

	@Override
	public String getDocxTemplateManagementUrl(HttpServletRequest request, Class entityType) {
		String dirPath = getDirPath(entityType);
		return getDirectoryUrl(request, dirPath);
	}


	/**
	 * Uploads to the same mapped path that getDocxTemplateNames lists from, so an uploaded
	 * template then appears in that listing.
	 */
	protected ArtifactDto uploadDocxTemplate(HttpServletRequest request, Class entityType, String name, InputStream content)
			throws ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
		String dirPath = getDirPath(entityType);
		return uploadFileToDir(request, dirPath, name, content);
	}



}
