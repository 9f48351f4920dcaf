package com.oblavel.codebeamer.wiki.plugins.command;

import java.util.List;
import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractTimeIntervalDisplayOptionCommand;
import com.oblavel.codebeamer.wiki.plugins.command.enums.ArtifactType;

/**
 * Parameters of the artifact count trends chart: the projects (by id, or by tag when no id is given)
 * and the type of the artifacts counted (none: documents and wiki pages).
 */
public class ArtifactCountTrendsCommand extends AbstractTimeIntervalDisplayOptionCommand {

	/**
	 * Ids take precedence; tag is the fallback only while no id is given.
	 */
	private List<Integer> projectId;
	private List<String> tag;
	/**
	 * No default; while null, both documents and wiki pages are counted.
	 */
	private ArtifactType type;

	public List<Integer> getProjectId() {
		return projectId;
	}

	public void setProjectId(List<Integer> projectId) {
		this.projectId = projectId;
	}

	public List<String> getTag() {
		return tag;
	}

	public void setTag(List<String> tag) {
		this.tag = tag;
	}

	public ArtifactType getType() {
		return type;
	}

	public void setType(ArtifactType type) {
		this.type = type;
	}
}
