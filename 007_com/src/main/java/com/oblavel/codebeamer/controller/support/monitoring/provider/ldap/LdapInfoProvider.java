package com.oblavel.codebeamer.controller.support.monitoring.provider.ldap;

import com.oblavel.codebeamer.controller.support.monitoring.provider.AbstractMonitoringDataProvider;
import com.oblavel.codebeamer.persistence.dto.MonitoringLogDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongBinaryOperator;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Class is responsible for collecting all tracked {@link LdapInfoDto}
 * and aggregating the incoming data into {@link LdapInfoDto}.
 * (Count of ldap user logins in specific interval and the longest LDAP user authentication)
 */
@Component
public class LdapInfoProvider extends AbstractMonitoringDataProvider<LdapInfoDto> {

	private static final Logger logger = Logger.getLogger(LdapInfoProvider.class);

	private AtomicInteger ldapAuthenticationCount = new AtomicInteger(0);
	private AtomicLong maxLdapAuthDuration = new AtomicLong(0);

	@Override
	protected Class<LdapInfoDto> getFindResultClass() {
		return LdapInfoDto.class;
	}

	@Override
	public String getUniqueName() {
		return "ldapInfoProvider";
	}

	/**
	 * Function to be called from all external instances in order to keep {@link LdapInfoDto} in memory.
	 *
	 * @param ldapAuthDuration the execution time of the successful ldap login
	 */
	public void addNewLdapLogin(long ldapAuthDuration) {
		ldapAuthenticationCount.incrementAndGet();
		// The maximum is updated atomically, so concurrent logins cannot overwrite a larger value
		// with a smaller one.
		maxLdapAuthDuration.getAndAccumulate(ldapAuthDuration, new LongBinaryOperator() {
			@Override
			public long applyAsLong(long left, long right) {
				return left > right ? left : right;
			}
		});
	}

	/**
	 * Aggregated the data stored into one single {@link MonitoringLogDto#details}.
	 * It returns a {@link LdapInfoDto} object.
	 *
	 * @param currentDate the timestamp of monitoring data
	 * @return an aggregated {@link MonitoringLogDto#details}
	 */
	@Override
	public List<MonitoringLogDto> getMonitoringData(Date currentDate) {
		List<MonitoringLogDto> result = new ArrayList<>(1);
		// Each counter is reset with its own getAndSet, so a login arriving between the two resets
		// can put its duration in this interval and its count in the next.
		LdapInfoDto ldapInfoDto = new LdapInfoDto(currentDate, maxLdapAuthDuration.getAndSet(0L), ldapAuthenticationCount.getAndSet(0));
		try {
			result.add(createMonitorLogWith(currentDate, jsonMapper.writeValueAsString(ldapInfoDto)));
		} catch (Exception e) {
			// On failure the counters are already reset, so this interval's data is dropped and an
			// empty list is returned.
			logger.error(e.getMessage(), e);
		}
		return result;
	}

}
