package com.oblavel.codebeamer.manager.report.schedule;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.List;
import java.util.Map;

/**
 * The data of a scheduled report (query subscription) job, stored as JSON with the job: the
 * recipients, the minimum number of results to send the report, and the frequency.
 */
public class ReportScheduleJobDataDto implements BaseDto {

	/**
	 * Recipient user ids; together with roleIds and groupIds they make up the recipients.
	 */
	private List<Integer> userIds;
	/**
	 * The ids of the recipient roles, by project id.
	 */
	private Map<Integer, List<Integer>> roleIds;
	private List<Integer> groupIds;
	/**
	 * The report is only sent if the query has more results than this, if set.
	 */
	private Integer resultThreshold;
	private ReportScheduleFrequencyDataDto frequencyData;

	/**
	 * The getters return the stored collections themselves, so changing them changes this DTO.
	 */
	public List<Integer> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Integer> userIds) {
		this.userIds = userIds;
	}

	public Map<Integer, List<Integer>> getRoleIds() {
		return roleIds;
	}

	public void setRoleIds(Map<Integer, List<Integer>> roleIds) {
		this.roleIds = roleIds;
	}

	public List<Integer> getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(List<Integer> groupIds) {
		this.groupIds = groupIds;
	}

	public Integer getResultThreshold() {
		return resultThreshold;
	}

	public void setResultThreshold(Integer resultThreshold) {
		this.resultThreshold = resultThreshold;
	}

	public ReportScheduleFrequencyDataDto getFrequencyData() {
		return frequencyData;
	}

	public void setFrequencyData(ReportScheduleFrequencyDataDto frequencyData) {
		this.frequencyData = frequencyData;
	}
}
