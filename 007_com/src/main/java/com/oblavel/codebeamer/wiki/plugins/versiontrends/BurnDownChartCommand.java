package com.oblavel.codebeamer.wiki.plugins.versiontrends;

/**
 * Parameters of the burn down chart: which lines are drawn besides the release's trend (by default
 * the burn down and the ideal line).
 */
public class BurnDownChartCommand extends BurnTrendsCommand {

	/**
	 * By default only the burn down and the ideal line are drawn.
	 */
	private boolean showBurnDown = true;
	/**
	 * showVelocity and showNew also decide whether BurnDownChartPlugin counts closed or resolved
	 * items in the data.
	 */
	private boolean showVelocity = false;
	private boolean showNew = false;
	private boolean showIdealLine = true;

	public boolean isShowBurnDown() {
		return showBurnDown;
	}

	public void setShowBurnDown(boolean showBurnDown) {
		this.showBurnDown = showBurnDown;
	}

	public boolean isShowVelocity() {
		return showVelocity;
	}

	public void setShowVelocity(boolean showVelocity) {
		this.showVelocity = showVelocity;
	}

	public boolean isShowNew() {
		return showNew;
	}

	public void setShowNew(boolean showNew) {
		this.showNew = showNew;
	}

	public boolean isShowIdealLine() {
		return showIdealLine;
	}

	public void setShowIdealLine(boolean showIdealLine) {
		this.showIdealLine = showIdealLine;
	}
}
