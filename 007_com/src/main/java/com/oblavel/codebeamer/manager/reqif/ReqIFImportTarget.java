/*
 * Describes one import destination inside a project: the project, a folder artifact, a source name
 * and the artifacts already there, keyed by name. The source name is looked up among those
 * contents to find the configuration file, and a parsed configuration can be attached to the
 * target. Contents are held in a TreeMap, so getContents returns them ordered by name.
 */
package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Represents an import target within a project.
 */
public class ReqIFImportTarget extends NamedDto implements ProjectAwareDto {

	private ProjectDto project;
	private String source;
	private ArtifactDto folder;

	private Map<String, ArtifactDto> contents;
	private ProjectImportConfiguration sourceImportConfig;

	/**
	 * Creates an import target
	 * 
	 * @param project
	 * @param name
	 * @param source
	 * @param folder
	 * @param contents
	 */
	public ReqIFImportTarget(ProjectDto project, String name, String source, ArtifactDto folder, Map<String, ArtifactDto> contents) {
		// project must not be null, because its id is read for the superclass before any field is
		// set.
		super(project.getId(), name);
		this.project = project;
		this.source = source;
		this.folder = folder;
		// A TreeMap argument is kept as the same object, so later changes by the caller show here;
		// any other map is copied into a new TreeMap, and null gives an empty one.
		this.contents = contents instanceof TreeMap ? contents : (contents != null ? new TreeMap<String, ArtifactDto>(contents) : new TreeMap<String, ArtifactDto>());
	}

	@Override
	public ProjectDto getProject() {
		return project;
	}

	public String getSource() {
		return source;
	}

	public boolean hasSourceConfigFile() {
		// Returns false when source is null, because exists rejects null names.
		return this.exists(source);
	}

	public ArtifactDto getSourceConfigFile() {
		return this.get(source);
	}

	public ProjectImportConfiguration getSourceImportConfig() {
		return sourceImportConfig;
	}

	public void setSourceImportConfig(ProjectImportConfiguration specImportConfig) {
		this.sourceImportConfig = specImportConfig;
	}

	public ArtifactDto getFolder() {
		return folder;
	}

	public void setFolder(ArtifactDto folder) {
		this.folder = folder;
	}

	public Collection<ArtifactDto> getContents() {
		return contents.values();
	}

	public boolean exists(String name) {
		return name != null && contents.containsKey(name);
	}

	public ArtifactDto get(String name) {
		return name != null ? contents.get(name) : null;
	}

	public ArtifactDto add(ArtifactDto entry) {
		ArtifactDto replaced = null;

		// An entry with a name already present replaces the old one, which is returned; a null or
		// unnamed entry is ignored and null is returned.
		if (entry != null && entry.getName() != null) {
			replaced = contents.put(entry.getName(), entry);
		}

		return replaced;
	}
}
