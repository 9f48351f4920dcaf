/*
 * Answers two GET health-check endpoints: a plain liveness ping, and a cluster ping whose HTTP
 * status carries the server's cluster role. The cluster ping reads the cluster configuration,
 * checks a time-limited test status held on the shared ServerStatus bean, then records a touch
 * through the server-mode decider before it looks at master status. Only a disabled cluster or a
 * master server gets 200; test mode, a failed touch or backup role all get 503. Every cluster
 * response carries a HealthCheckStatus built from the same ServerStatus, plus the mode the server
 * was configured with.
 */
package com.oblavel.codebeamer.controller.healthcheck;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.cluster.ClusterConfig;
import com.oblavel.codebeamer.context.cluster.ServerStatus;
import com.oblavel.codebeamer.context.cluster.ServerTestStatus;
import com.oblavel.codebeamer.manager.cluster.ServerMode;
import com.oblavel.codebeamer.manager.cluster.ServerModeDeciderManager;
import com.oblavel.codebeamer.utils.MessageFormatterUtil;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class HealthCheckController {

	private static final Logger logger = Logger.getLogger(HealthCheckController.class);

	@Autowired
	private ServerModeDeciderManager serverModeDeciderService;

	@Autowired
	private ServerStatus serverStatus;

	@RequestMapping(value = "/hc/ping.spr", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<Void> healthCheckPing() throws Exception {
		// There is no body and no checks, so any request that reaches this handler gets 200.
		return new ResponseEntity<Void>(HttpStatus.OK);
	}

	@RequestMapping(value = "/hc/cluster/ping.spr", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<HealthCheckStatus> healthCheckClusterPing() throws Exception {
		ClusterConfig clusterConfig = Config.getClusterConfig();
		// With clustering off, the response is 200 with clusterEnabled false and a null mode, and
		// neither the test status nor the decider is touched.
		if (!clusterConfig.isClusterEnabled()) {
			return new ResponseEntity<HealthCheckStatus>(new HealthCheckStatus(serverStatus, false), HttpStatus.OK);
		}
		ServerMode mode = clusterConfig.getServerConfig().getMode();
		// check test mode first
		if (isTestMode()) {
			logger.trace(MessageFormatterUtil.format("Server({}) is running in test mode", clusterConfig.getServerConfig().getId()));
			// While a test window is active the answer is 503 whatever the master state is, and
			// the test status is left in place.
			return new ResponseEntity<HealthCheckStatus>(new HealthCheckStatus(serverStatus, mode), HttpStatus.SERVICE_UNAVAILABLE);
		}
		// clear test status
		serverStatus.clearTestStatus();
		// don't change cluster status if can't save change
		try {
			// Any exception from touch is logged at trace level only and turns the response into
			// 503 with the BACKUP message, even on a master server.
			serverModeDeciderService.touch();
		} catch (Exception e) {
			logger.trace(MessageFormatterUtil.format("Last update cannot be saved, Server({}) is running in BACKUP mode",
					clusterConfig.getServerConfig().getId()), e);
			return new ResponseEntity<HealthCheckStatus>(new HealthCheckStatus(serverStatus, mode), HttpStatus.SERVICE_UNAVAILABLE);
		}

		// This is the only cluster-enabled path that returns 200; backup servers get 503 with the
		// same body shape.
		if (serverStatus.isMasterServer()) {
			logger.trace(MessageFormatterUtil.format("Server({}) is running in MASTER mode", clusterConfig.getServerConfig().getId()));
			return new ResponseEntity<HealthCheckStatus>(new HealthCheckStatus(serverStatus, mode), HttpStatus.OK);
		} else {
			logger.trace(MessageFormatterUtil.format("Server({}) is running in BACKUP mode", clusterConfig.getServerConfig().getId()));
			return new ResponseEntity<HealthCheckStatus>(new HealthCheckStatus(serverStatus, mode), HttpStatus.SERVICE_UNAVAILABLE);
		}
	}

	/**
	 * Test mode lasts from startedAt for duration minutes: started at 10:00 with duration 15, it
	 * reports true until 10:15 and false after. Any exception while reading the status, such as a
	 * null test status, counts as not in test mode.
	 */
	private boolean isTestMode() {
		try {
			ServerTestStatus testStatus = serverStatus.getTestStatus();
			// BooleanUtils.isTrue treats a null running flag as false, so the time check only runs
			// when the flag is explicitly true.
			return BooleanUtils.isTrue(testStatus.getRunning())
					&& new DateTime(testStatus.getStartedAt()).plusMinutes(testStatus.getDuration()).isAfterNow();
		} catch (Exception e) {
			return false;
		}
	}
}
