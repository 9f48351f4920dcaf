package com.oblavel.codebeamer.wiki.plugins.riskmatrixdiagram;

import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractTrackerKeyWikiPluginCommand;

/**
 * Command of Risk Matrix Diagram plugin.
 */
public class RiskMatrixDiagramCommand extends AbstractTrackerKeyWikiPluginCommand {

	/**
	 * This is checked as a reference id on import along with "trackerId".
	 */
	private Integer riskTrackerId;
	
	private String riskTrackerKey;

	/**
	 * Reduction of values. Default: "before".
	 */
	private String reduction = "before";

	/**
	 * Count based on. Default: "requirement".
	 */
	private String countBasedOn = "requirement";

	/**
	 * Demo mode flag; in demo mode no relations are looked up for the diagram.
	 */
	private boolean demoMode = false;

	/**
	 * Reverse axis flag to show likelihood on X axis and severity on Y axis.
	 */
	private Boolean reverseAxis;
	
	/**
	 * Defaults to true; the template reads it to decide whether the mitigation requirement warning
	 * is shown.
	 */
	private boolean showMitigationReqWarning = true;

	/**
	 * The title shown above the diagram (the risk matrix page names each of its diagrams).
	 */
	private String title;


	/**
	 * Get riskTracker id from risk matrix diagram plugin.
	 * 
	 * @return riskTracker
	 */
	public Integer getRiskTrackerId() {
		return riskTrackerId;
	}

	/**
	 * Set riskTracker id in risk matrix diagram plugin.
	 */
	public void setRiskTrackerId(Integer riskTrackerId) {
		this.riskTrackerId = riskTrackerId;
	}
	
	/**
	 * Get riskTracker key from risk matrix diagram plugin.
	 * 
	 * @return riskTrackerKey
	 */
	public String getRiskTrackerKey() {
		return riskTrackerKey;
	}

	/**
	 * Set riskTracker key in risk matrix diagram plugin.
	 */
	public void setRiskTrackerKey(String riskTrackerKey) {
		this.riskTrackerKey = riskTrackerKey;
	}

	/**
	 * Get reduction.
	 * 
	 * @return reduction
	 */
	public String getReduction() {
		return reduction;
	}

	/**
	 * Set reduction.
	 */
	public void setReduction(String reduction) {
		this.reduction = reduction;
	}

	/**
	 * Get countBasedOn.
	 * 
	 * @return countBasedOn
	 */
	public String getCountBasedOn() {
		return countBasedOn;
	}

	/**
	 * Set countBasedOn.
	 */
	public void setCountBasedOn(String countBasedOn) {
		this.countBasedOn = countBasedOn;
	}

	/**
	 * Getter for demoMode.
	 * @return demoMode
	 */
	public boolean isDemoMode() {
		return demoMode;
	}

	/**
	 * Setter for demoMode.
	 * @param demoMode
	 */
	public void setDemoMode(boolean demoMode) {
		this.demoMode = demoMode;
	}

	/**
	 * Getter of reverseAxis. If set to false, severity will be on X axis, otherwise likelihood.
	 * @return reverseAxis
	 */
	public Boolean isReverseAxis() {
		return reverseAxis;
	}

	/**
	 * Setter of reverseAxis.
	 * @param reverseAxis
	 */
	public void setReverseAxis(Boolean reverseAxis) {
		this.reverseAxis = reverseAxis;
	}

	public boolean isShowMitigationReqWarning() {
		return showMitigationReqWarning;
	}

	public void setShowMitigationReqWarning(boolean showMitigationReqWarning) {
		this.showMitigationReqWarning = showMitigationReqWarning;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
