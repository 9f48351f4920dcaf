package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ProjectPreferencesDto implements ProjectAwareDto {
	/**
	 * Project these source settings belong to; may be null until set.
	 */
	private ProjectDto project;
	private String macros;
	/**
	 * Starts as an empty list, but the setter accepts null and stores the given list as is, so
	 * callers share it.
	 */
	private List<FileGroupDto> sourceFileGroups = new ArrayList<FileGroupDto>();
	private String packageURL;
	/**
	 * Ignored directories are kept as a single string; its splitting is left to the reader.
	 */
	private String ignoredSourceDirs;
	/**
	 * These flags default to false and are plain booleans, so they are never null.
	 */
	private boolean xref = false;
	private boolean sourceCodeSymbols = false;
	private boolean truncateSources = false;

	/**
	 * @return the project
	 */
	public ProjectDto getProject() {
		return project;
	}

	/**
	 * @param project the project to set
	 */
	public void setProject(ProjectDto project) {
		this.project = project;
	}

	/**
	 * @return the macros
	 */
	public String getMacros() {
		return macros;
	}

	/**
	 * @param macros the macros to set
	 */
	public void setMacros(String macros) {
		this.macros = macros;
	}

	/**
	 * @return the sourceFileGroups
	 */
	public List<FileGroupDto> getSourceFileGroups() {
		return sourceFileGroups;
	}

	/**
	 * @param fileGroups the sourceFileGroups to set
	 */
	public void setSourceFileGroups(List<FileGroupDto> fileGroups) {
		sourceFileGroups = fileGroups;
	}

	/**
	 * @return the packageURL
	 */
	public String getPackageURL() {
		return packageURL;
	}

	/**
	 * @param packageURL the packageURL to set
	 */
	public void setPackageURL(String packageURL) {
		this.packageURL = packageURL;
	}

	/**
	 * @return the ignoredSourceDirs
	 */
	public String getIgnoredSourceDirs() {
		return ignoredSourceDirs;
	}

	/**
	 * @param ignoredDirs the ignoredSourceDirs to set
	 */
	public void setIgnoredSourceDirs(String ignoredDirs) {
		ignoredSourceDirs = ignoredDirs;
	}

	/**
	 * @return the xref
	 */
	public boolean isXref() {
		return xref;
	}

	/**
	 * @param xref the xref to set
	 */
	public void setXref(boolean xref) {
		this.xref = xref;
	}

	/**
	 * @return the truncateSources
	 */
	public boolean isTruncateSources() {
		return truncateSources;
	}

	/**
	 * @param truncateSources the truncateSources to set
	 */
	public void setTruncateSources(boolean truncateSources) {
		this.truncateSources = truncateSources;
	}

	public boolean isSourceCodeSymbols() {
		return sourceCodeSymbols;
	}

	public void setSourceCodeSymbols(boolean parseSourceCodeSymbols) {
		this.sourceCodeSymbols = parseSourceCodeSymbols;
	}
}
