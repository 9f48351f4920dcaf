/*
 * Carries two lists side by side for a monitoring export: slow SQL commands and slow request
 * records. The setters store the given list references as they are, and the getters return those
 * same references, so both fields stay null until set.
 */
package com.oblavel.codebeamer.controller.admin.export;

import com.oblavel.codebeamer.controller.support.monitoring.provider.query.SqlCommand;
import com.oblavel.codebeamer.controller.support.monitoring.provider.request.RequestInfoDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.List;

public class MonitoringExportDto implements BaseDto {

	private List<SqlCommand> slowQueries;
	private List<RequestInfoDto> slowRequests;
	
	public List<SqlCommand> getSlowQueries() {
		return slowQueries;
	}

	public void setSlowQueries(List<SqlCommand> slowQueries) {
		this.slowQueries = slowQueries;
	}

	public List<RequestInfoDto> getSlowRequests() {
		return slowRequests;
	}

	public void setSlowRequests(List<RequestInfoDto> slowRequests) {
		this.slowRequests = slowRequests;
	}

}
