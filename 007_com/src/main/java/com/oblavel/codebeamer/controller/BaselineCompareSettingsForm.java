package com.oblavel.codebeamer.controller;

import java.util.Arrays;
import java.util.List;

/**
 * Settings of a baseline comparison: the two baselines to compare, in the order they are compared.
 */
public class BaselineCompareSettingsForm {

	private Integer baseline1;
	private Integer baseline2;

	public Integer getBaseline1() {
		return baseline1;
	}

	public void setBaseline1(Integer baseline1) {
		this.baseline1 = baseline1;
	}

	public Integer getBaseline2() {
		return baseline2;
	}

	public void setBaseline2(Integer baseline2) {
		this.baseline2 = baseline2;
	}

	/**
	 * @return the two orders the baselines can be compared in: (baseline1, baseline2) and (baseline2, baseline1)
	 */
	public List<List<Integer>> getOrderSelectItems() {
		// Example: baseline1 = 5 and baseline2 = 9 give [[5, 9], [9, 5]]. Unset baselines appear
		// as null entries, and the lists have a fixed size.
		return Arrays.asList(Arrays.asList(baseline1, baseline2), Arrays.asList(baseline2, baseline1));
	}
}
