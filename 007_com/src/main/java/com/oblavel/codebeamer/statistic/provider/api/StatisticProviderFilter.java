/*
 * Times each HTTP request once installation is finished. It opens a per-thread query log and
 * starts records in a slow-request provider and an aggregated provider, keyed by the request id.
 * It then runs the rest of the chain and finishes both records. Before installation completes,
 * requests pass straight through with no measurement.
 */
package com.oblavel.codebeamer.statistic.provider.api;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.monitoring.provider.query.QueryLogHelper;
import com.oblavel.codebeamer.controller.support.monitoring.provider.request.RequestAggregatedInfoProvider;
import com.oblavel.codebeamer.controller.support.monitoring.provider.request.RequestInfoDto;
import com.oblavel.codebeamer.controller.support.monitoring.provider.request.RequestInfoProviderSave;
import com.oblavel.codebeamer.controller.support.monitoring.provider.request.SlowRequestInfoProvider;
import com.oblavel.codebeamer.security.AccessLogFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Provides the possibility to measure the response time of the different requests.
 */
public class StatisticProviderFilter extends OncePerRequestFilter {

    private static final Logger logger = Logger.getLogger(StatisticProviderFilter.class);

    /**
     * Both providers are singletons fetched once per filter instance and shared by every request
     * it handles.
     */
    private RequestInfoProviderSave slowRequestInfoProvider = SlowRequestInfoProvider.getInstance();
    private RequestInfoProviderSave requestAggregatedInfoProvider = RequestAggregatedInfoProvider.getInstance();
	
    /**
	 * {@inheritDoc}
	 */
	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        if (Config.isInstallationFinished()) {
            try {
                QueryLogHelper.initRequestThreadLocal();
                Long requestId = (long)AccessLogFilter.getOrCreateRequestId(request);
                RequestInfoDto slowRequestInfo = null;
                RequestInfoDto aggregateRequestInfo = null;
                // Start failures are only logged, so the request is still served. If the first
                // start throws, the second is skipped and its record stays null when passed to
                // finishRequest.
                try {
                    slowRequestInfo = slowRequestInfoProvider.startRequest(requestId, request, response);
                    aggregateRequestInfo = requestAggregatedInfoProvider.startRequest(requestId, request, response);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                try {
                    chain.doFilter(request, response);
                } finally {
                    // Caught here so a finishing error cannot replace an exception thrown by the
                    // chain, which then propagates unchanged.
                    try {
                        slowRequestInfoProvider.finishRequest(slowRequestInfo, request, response);
                        requestAggregatedInfoProvider.finishRequest(aggregateRequestInfo, request, response);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            } finally {
                // Clears the per-thread query log even when the chain or the providers fail, so a
                // reused thread does not carry it into its next request.
                QueryLogHelper.clearRequestThreadLocal();
            }
        } else {
            chain.doFilter(request, response);
        }
	
	}
}
