package com.oblavel.codebeamer.wiki.plugins.command;

import java.util.List;
import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractTimeIntervalDisplayOptionCommand;
import com.oblavel.codebeamer.wiki.plugins.command.enums.Activity;

/**
 * Parameters of the artifact activity trends chart: the documents and wiki pages (by id, or by tag
 * when no id is given) and the activity counted per period (reads or updates).
 */
public class ArtifactActivityTrendsCommand extends AbstractTimeIntervalDisplayOptionCommand {

	private List<Integer> artifactId;
	/**
	 * Tags are the fallback, used only while no artifact id is given.
	 */
	private List<String> tag;
	/**
	 * Updates are counted unless another activity is set; it is null only if null is set.
	 */
	private Activity activity = Activity.UPDATE;

	public List<Integer> getArtifactId() {
		return artifactId;
	}

	public void setArtifactId(List<Integer> artifactId) {
		this.artifactId = artifactId;
	}

	public List<String> getTag() {
		return tag;
	}

	public void setTag(List<String> tag) {
		this.tag = tag;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
