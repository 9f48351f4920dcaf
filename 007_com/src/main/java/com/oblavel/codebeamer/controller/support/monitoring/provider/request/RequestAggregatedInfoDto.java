/*
 * Holds one summary of all requests collected over an interval: counts, worst and average response
 * time, the request with the most SQL queries, and averaged thread and connection figures.
 * RequestAggregatedInfoProvider fills it and serializes it to JSON through the getters. Unknown
 * properties are ignored when JSON is read back into it.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

/**
 * DTO object that contains the aggregated information for a fixed time interval
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class RequestAggregatedInfoDto implements BaseDto {
    /**
     * The number of requests that was processed during the fixed time interval;
     */
    private int requestCount = 0;

    /**
     * The worst response time for all request processed during the fixed interval of time
     */
    private long maxRequestTime;

    /**
     * The average response time for all requests processed during the fixed interval of time
     */
    private long averageResponseTime = 0;

    /**
     * The url with the worst response time
     */
    private String maxUrl;

    /**
     * The id of the request with the worst response time
     */
    private Long maxRequestId;

    /**
     * Number of requests whose servlet path at start begins with "/rest"; the provider raises it
     * with a get followed by a set.
     */
    private int restRequestCount = 0;

    /**
     * Number of requests marked slow in finishRequest, meaning their duration was strictly greater
     * than AccessLogFilter.slowStatementDurationInterval.
     */
    private int slowRequestCount = 0;

    /**
     * Starts as the construction time, but the provider replaces it with the collection date
     * passed to getMonitoringData.
     */
    private Date createdAt = new Date();

    /**
     * Truncated integer mean of queries per request; for example, 7 queries over 2 requests gives
     * 3.
     */
    private int averageQueryCount;

    /**
     * Highest query count seen in the interval. Because the comparison is strict, the first
     * request with that count keeps the entry.
     */
    private int maxQueryCount;

    /**
     * Id of the request that set maxQueryCount.
     */
    private Long maxQueryCountRequestId;

    /**
     * URL of the request that set maxQueryCount.
     */
    private String maxQueryCountRequestUrl;

    /**
     * Each average below covers two samples per request (start and finish), so the sum is divided
     * by twice the request count and truncated.
     */
    private int averageActiveThreadCount;

    /**
     * Mean of available threads over the start and finish samples of every request in the
     * interval.
     */
    private int averageAvailableThreadCount;

    /**
     * Mean of active pool connections over the start and finish samples of every request in the
     * interval.
     */
    private int averageActiveDbConnection;

    /**
     * Mean of idle pool connections over the start and finish samples of every request in the
     * interval.
     */
    private int averageIdleDbConnection;

    /**
     * Boxes the primitive, so it never returns null.
     */
    public Integer getRequestCount() {
        return requestCount;
    }

    /**
     * A null argument is stored as 0, since the field is a primitive int.
     */
    public void setRequestCount(Integer requestCount) {
        this.requestCount = requestCount != null ? requestCount : 0;
    }

    public long getMaxRequestTime() {
        return maxRequestTime;
    }

    public void setMaxRequestTime(long maxRequestTime) {
        this.maxRequestTime = maxRequestTime;
    }

    public String getMaxUrl() {
        return maxUrl;
    }

    public void setMaxUrl(String maxUrl) {
        this.maxUrl = maxUrl;
    }

    /**
     * Called by the provider once for each request it aggregates.
     */
    public void incrementRequestCount() {
        requestCount++;
    }

    /**
     * Called by the provider only for requests that have the slow flag set.
     */
    public void incrementSlowRequestCount() {
        slowRequestCount++;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public long getAverageResponseTime() {
        return averageResponseTime;
    }

    public void setAverageResponseTime(long averageResponseTime) {
        this.averageResponseTime = averageResponseTime;
    }

    public void setMaxRequestId(Long maxRequestId) {
        this.maxRequestId = maxRequestId;
    }

    public Long getMaxRequestId() {
        return maxRequestId;
    }

    public int getRestRequestCount() {
        return restRequestCount;
    }

    public void setRestRequestCount(int restRequestCount) {
        this.restRequestCount = restRequestCount;
    }

    public int getSlowRequestCount() {
        return slowRequestCount;
    }

    public void setSlowRequestCount(int slowRequestCount) {
        this.slowRequestCount = slowRequestCount;
    }

    public void setAverageQueryCount(int averageQueryCount) {
        this.averageQueryCount = averageQueryCount;
    }

    public int getAverageQueryCount() {
        return averageQueryCount;
    }

    public Long getMaxQueryCountRequestId() {
        return maxQueryCountRequestId;
    }

    public void setMaxQueryCountRequestId(Long maxQueryCountRequestId) {
        this.maxQueryCountRequestId = maxQueryCountRequestId;
    }

    public String getMaxQueryCountRequestUrl() {
        return maxQueryCountRequestUrl;
    }

    public void setMaxQueryCountRequestUrl(String maxQueryCountRequestUrl) {
        this.maxQueryCountRequestUrl = maxQueryCountRequestUrl;
    }

    public int getMaxQueryCount() {
        return maxQueryCount;
    }

    public void setMaxQueryCount(int maxQueryCount) {
        this.maxQueryCount = maxQueryCount;
    }

    public int getAverageActiveThreadCount() {
        return averageActiveThreadCount;
    }

    public void setAverageActiveThreadCount(int averageActiveThreadCount) {
        this.averageActiveThreadCount = averageActiveThreadCount;
    }

    public int getAverageAvailableThreadCount() {
        return averageAvailableThreadCount;
    }

    public void setAverageAvailableThreadCount(int averageAvailableThreadCount) {
        this.averageAvailableThreadCount = averageAvailableThreadCount;
    }

    public int getAverageActiveDbConnection() {
        return averageActiveDbConnection;
    }

    public void setAverageActiveDbConnection(int averageActiveDbConnection) {
        this.averageActiveDbConnection = averageActiveDbConnection;
    }

    public int getAverageIdleDbConnection() {
        return averageIdleDbConnection;
    }

    public void setAverageIdleDbConnection(int averageIdleDbConnection) {
        this.averageIdleDbConnection = averageIdleDbConnection;
    }
}
