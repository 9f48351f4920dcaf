/*
 * Aggregates request statistics over fixed collection periods. finishRequest adds every request
 * whose URI is not excluded to a holder. getMonitoringData drains that holder and reduces its
 * contents to a single RequestAggregatedInfoDto. The DTO is serialized to JSON as one monitoring
 * log entry. Because each drain empties the holder, every request is counted in exactly one
 * period.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.request;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.oblavel.codebeamer.persistence.dto.MonitoringLogDto;
import com.oblavel.codebeamer.security.AccessLogFilter;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Monitoring data provider for the {@link RequestAggregatedInfoDto}.
 * This implementation aggregates the request information for a fixed period of time
 */
public class RequestAggregatedInfoProvider extends AbstractRequestInfoProvider<RequestAggregatedInfoDto> {
    /**
     * Shared instance created when the class loads; callers reach it through getInstance.
     */
    private static final RequestAggregatedInfoProvider instance = new RequestAggregatedInfoProvider();
    private static final Logger logger = Logger.getLogger(RequestAggregatedInfoProvider.class);
    /**
     * Buffer of finished requests shared between the request threads that add to it and the
     * collector that drains it.
     */
    private ReadWriteLockDataHolder<RequestInfoDto> requestHolder = new ReadWriteLockDataHolder<>();
    /**
     * isExcluded dereferences this without a check, so setExcludePattern must run before the first
     * request is tracked.
     */
    private Pattern excludeUrl;

    public static RequestAggregatedInfoProvider getInstance() {
        return instance;
    }

    @Override
    public String getUniqueName() {
        return "requestAggregatedInfo";
    }

    /**
     * Returns null for excluded URIs, so callers must accept a null DTO.
     */
    @Override
    public RequestInfoDto startRequest(Long requestId, HttpServletRequest request, HttpServletResponse response) {
        RequestInfoDto requestInfoDto = null;
        if(!isExcluded(request.getRequestURI())) {
            requestInfoDto = super.startRequest(requestId, request, response);
        }
        return requestInfoDto;
    }

    /**
     * Repeats the exclusion test on the same URI, so the null DTO returned by startRequest for an
     * excluded request is never dereferenced here.
     */
    @Override
    public void finishRequest(RequestInfoDto requestInfoDto, HttpServletRequest request, HttpServletResponse response) {
        if(!isExcluded(request.getRequestURI())) {
            super.finishRequest(requestInfoDto, request, response);
            long requestDuration = requestInfoDto.getEndDate().getTime() - requestInfoDto.getStartDate().getTime();
            // The check is strict: with an interval of 3000, a request of 3000 ms is not slow and
            // one of 3001 ms is.
            if(AccessLogFilter.slowStatementDurationInterval < requestDuration) {
                requestInfoDto.setSlowRequest(true);
            }
            requestHolder.add(requestInfoDto);
        }
    }

    @Override
    protected Class<RequestAggregatedInfoDto> getFindResultClass() {
        return RequestAggregatedInfoDto.class;
    }

    /**
     * Always gives one entry, even for an empty period (zero counts). If JSON serialization fails,
     * it logs the error and returns an empty list, and the drained requests are not reported.
     */
    @Override
    public List<MonitoringLogDto> getMonitoringData(Date currentDate) {
        List<RequestInfoDto> requests = requestHolder.removeAll();
        RequestAggregatedInfoDto aggregatedInfo = calculateAggregatedInfo(requests, currentDate);

        try {
            return Collections.singletonList(createMonitorLogWith(currentDate, jsonMapper.writeValueAsString(aggregatedInfo)));
        } catch (JsonProcessingException e) {
            logger.error(e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * Builds the summary in one pass over the requests. The first request sets the max fields, and
     * later ones replace them only when strictly larger, so the earliest request wins ties. Sums
     * are divided once the loop ends.
     */
    private RequestAggregatedInfoDto calculateAggregatedInfo(List<RequestInfoDto> requests, Date currentDate) {
        RequestAggregatedInfoDto aggregatedInfo = null;
        long averageResponseTime = 0;
        int averageQueryCount = 0;
        int averageActiveThreadCount = 0;
        int averageAvailableThreadCount = 0;
        int averageActiveDbConnection = 0;
        int averageIdleDbConnection = 0;

        for (RequestInfoDto currentRequest : requests) {
            long requestTime = currentRequest.getEndDate().getTime() - currentRequest.getStartDate().getTime();
            if (aggregatedInfo == null) {
                aggregatedInfo = new RequestAggregatedInfoDto();
                aggregatedInfo.setMaxUrl(currentRequest.getUrl());
                aggregatedInfo.setMaxRequestTime(requestTime);
                aggregatedInfo.setMaxRequestId(currentRequest.getRequestId());
                aggregatedInfo.setMaxQueryCount(currentRequest.getQueriesCount());
                aggregatedInfo.setMaxQueryCountRequestId(currentRequest.getRequestId());
                aggregatedInfo.setMaxQueryCountRequestUrl(currentRequest.getUrl());
            } else {
                if (aggregatedInfo.getMaxRequestTime() < requestTime) {
                    aggregatedInfo.setMaxUrl(currentRequest.getUrl());
                    aggregatedInfo.setMaxRequestId(currentRequest.getRequestId());
                    aggregatedInfo.setMaxRequestTime(requestTime);
                }
            }

            // Also runs for the first request, where the values are equal and nothing changes.
            if (aggregatedInfo.getMaxQueryCount() < currentRequest.getQueriesCount()) {
                aggregatedInfo.setMaxQueryCount(currentRequest.getQueriesCount());
                aggregatedInfo.setMaxQueryCountRequestId(currentRequest.getRequestId());
                aggregatedInfo.setMaxQueryCountRequestUrl(currentRequest.getUrl());
            }
            averageResponseTime += requestTime;
            averageQueryCount += currentRequest.getQueriesCount();
            aggregatedInfo.incrementRequestCount();
            if (currentRequest.getSlowRequest()) {
                aggregatedInfo.incrementSlowRequestCount();
            }
            // Classifies REST requests by the servlet path captured at start.
            if (currentRequest.getStartDetails().getServletPath().startsWith("/rest")) {
                aggregatedInfo.setRestRequestCount(aggregatedInfo.getRestRequestCount() + 1);
            }
            // Adds both the start and the finish sample, which is why the divisors below are
            // doubled.
            averageActiveThreadCount += currentRequest.getStartDetails().getActiveThreads() + currentRequest.getFinishDetails().getActiveThreads();
            averageAvailableThreadCount += currentRequest.getStartDetails().getAvailableThreads() + currentRequest.getFinishDetails().getAvailableThreads();
            averageActiveDbConnection += currentRequest.getStartDetails().getActiveConnections() + currentRequest.getFinishDetails().getActiveConnections();
            averageIdleDbConnection += currentRequest.getStartDetails().getIdleConnections() + currentRequest.getFinishDetails().getIdleConnections();
        }
        // Integer division truncates. For example, response times of 100 and 250 give 175, and
        // active-thread samples of 10, 12, 14 and 15 give 51 / 4 = 12. A size check guards every
        // division against an empty list.
        averageResponseTime = requests.size() > 0 ? averageResponseTime / requests.size() : 0;
        averageQueryCount = requests.size() > 0 ? averageQueryCount / requests.size() : 0;
        averageActiveThreadCount = requests.size() > 0 ? averageActiveThreadCount / (requests.size()*2) : 0;
        averageAvailableThreadCount = requests.size() > 0 ? averageAvailableThreadCount / (requests.size()*2) : 0;
        averageActiveDbConnection = requests.size() > 0 ? averageActiveDbConnection / (requests.size()*2) : 0;
        averageIdleDbConnection = requests.size() > 0 ? averageIdleDbConnection / (requests.size()*2) : 0;

        // With no requests, a fresh DTO with zero counts is used; its max URL and request ids stay
        // null.
        if (aggregatedInfo == null) {
            aggregatedInfo = new RequestAggregatedInfoDto();
            aggregatedInfo.setRequestCount(0);
            aggregatedInfo.setMaxRequestTime(0);
            aggregatedInfo.setAverageResponseTime(0);
        }

        aggregatedInfo.setAverageResponseTime(averageResponseTime);
        aggregatedInfo.setAverageQueryCount(averageQueryCount);
        aggregatedInfo.setCreatedAt(currentDate);
        aggregatedInfo.setAverageActiveDbConnection(averageActiveDbConnection);
        aggregatedInfo.setAverageAvailableThreadCount(averageAvailableThreadCount);
        aggregatedInfo.setAverageActiveThreadCount(averageActiveThreadCount);
        aggregatedInfo.setAverageIdleDbConnection(averageIdleDbConnection);
        return aggregatedInfo;
    }

    /**
     * Compiles the pattern that isExcluded applies to every request URI; an invalid expression
     * fails here with a PatternSyntaxException.
     */
    public void setExcludePattern(String path) {
        excludeUrl = Pattern.compile(path);
    }

    /**
     * Uses matches(), so the whole URI must match; the pattern "/x/.*" excludes "/x/y" but not
     * "/a/x/y".
     */
    private boolean isExcluded(String url) {
        return excludeUrl.matcher(url).matches();
    }
}
