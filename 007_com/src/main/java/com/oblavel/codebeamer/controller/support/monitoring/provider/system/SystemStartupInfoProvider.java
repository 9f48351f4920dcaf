/*
 * Emits the startup date as a monitoring log entry at most once per provider instance. The date is
 * read from the injected initializer, wrapped in a SystemStartupInfoDto, written as JSON with the
 * inherited jsonMapper and logged under that same date. Once the startupDate field is set, every
 * later call returns an empty list.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.system;

import com.oblavel.codebeamer.context.CodebeamerApplicationInitializer;
import com.oblavel.codebeamer.controller.support.monitoring.provider.AbstractMonitoringDataProvider;
import com.oblavel.codebeamer.persistence.dto.MonitoringLogDto;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SystemStartupInfoProvider extends AbstractMonitoringDataProvider<SystemStartupInfoDto> {

	private static final Logger logger = Logger.getLogger(SystemStartupInfoProvider.class);

	@Autowired
	private CodebeamerApplicationInitializer initializer;

	private Date startupDate;

	@Override
	protected Class<SystemStartupInfoDto> getFindResultClass() {
		return SystemStartupInfoDto.class;
	}

	@Override
	public String getUniqueName() {
		return "systemStartupInfo";
	}

	@Override
	public List<MonitoringLogDto> getMonitoringData(Date currentDate) {
		// Both lists this method can return are immutable, so callers must copy one before adding
		// to it.
		List<MonitoringLogDto> result = Collections.emptyList();
		if(startupDate == null) {
			// The field is assigned before serialization. If the initializer still returns null,
			// it stays null and the next call tries again. If writing the JSON throws, the date is
			// already cached, so the failure is only logged and never retried.
			startupDate = initializer.getStartupDate();
			if (startupDate != null) {
				try {
					SystemStartupInfoDto info = new SystemStartupInfoDto( startupDate);
					result = Collections.singletonList(createMonitorLogWith(startupDate, jsonMapper.writeValueAsString(info)));
				} catch (Exception e) {
					logger.warn(e.getMessage(), e);
				}
			}
		}
		return result;
	}
}
