/*
 * Carries the data kept for one HTTP request, serialized as JSON by the monitoring providers: URL,
 * user, start and end dates, query count, slow flag, optional slow queries and request parameters,
 * and two RequestInfoDetails snapshots. startRequest creates the object and finishRequest
 * completes it. Duration is always derived as end date minus start date, not stored.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oblavel.codebeamer.controller.support.monitoring.provider.query.SqlCommand;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Per-request monitoring record; it is created with only the start fields set, and the end date,
 * finish details and query count stay empty until finishRequest runs.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class RequestInfoDto implements BaseDto {

    /**
     * Id given by the caller of startRequest; the aggregated summary uses it to point at the
     * slowest request and at the request with the most queries.
     */
    private Long requestId;
    /**
     * The url of the request
     */
    private String url;

    /**
     * This request user id
     */
    private Integer userId;

    /**
     * The starting date of the request
     */
    private Date startDate;

    /**
     * The end date of the request
     */
    private Date endDate;

    /**
     * The slow queries for the current request
     */
    private List<SqlCommand> slowQueries;

    /**
     * Set only by RequestAggregatedInfoProvider; SlowRequestInfoProvider keeps requests without
     * setting it.
     */
    private boolean slowRequest;

    /**
     * Filled only by saveRequestParameters, which SlowRequestInfoProvider calls for the requests
     * it keeps; otherwise null.
     */
    private Map<String, String[]> requestParameters;

    /**
     * Number of SQL commands logged during the request, or 0 when the query log returned null.
     */
    private int queriesCount;

    /**
     * Snapshot taken in finishRequest.
     */
    private RequestInfoDetails finishDetails;
    /**
     * Snapshot taken in startRequest; its servlet path decides whether the aggregate counts the
     * request as a REST call.
     */
    private RequestInfoDetails startDetails;


    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public void setFinishDetails(RequestInfoDetails finishDetails) {
        this.finishDetails = finishDetails;
    }

    public RequestInfoDetails getFinishDetails() {
        return finishDetails;
    }

    public void setStartDetails(RequestInfoDetails startDetails) {
        this.startDetails = startDetails;
    }

    public RequestInfoDetails getStartDetails() {
        return startDetails;
    }

    public void setSlowQueries(List<SqlCommand> slowQueries) {
        this.slowQueries = slowQueries;
    }

    public List<SqlCommand> getSlowQueries() {
        return slowQueries;
    }

    public void setSlowRequest(boolean slowRequest) {
        this.slowRequest = slowRequest;
    }

    /**
     * Returns the same flag as isSlowRequest.
     */
    public boolean getSlowRequest() {
        return slowRequest;
    }

    /**
     * Stores the map returned by the servlet request's getParameterMap; it is called after the
     * request has been handled.
     */
    public void saveRequestParameters(HttpServletRequest request) {
        requestParameters = request.getParameterMap();
    }

    /**
     * Returns the same flag as getSlowRequest.
     */
    public boolean isSlowRequest() {
        return slowRequest;
    }

    public Map<String, String[]> getRequestParameters() {
        return requestParameters;
    }

    public void setRequestParameters(Map<String, String[]> requestParameters) {
        this.requestParameters = requestParameters;
    }

    public void setQueriesCount(int queriesCount) {
        this.queriesCount = queriesCount;
    }

    public int getQueriesCount() {
        return queriesCount;
    }

    /**
     * Used to keep the request information when the request starts and when it ends.
     * Information include: the active db connections, the active threads and the memory information
     */
    public static class RequestInfoDetails implements BaseDto {
        /**
         * The servlet path of the request
         */
        private String servletPath;

        /**
         * Active connections in the data source pool when the snapshot was taken.
         */
        private int activeConnections;

        /**
         * Idle connections in the data source pool when the snapshot was taken.
         */
        private int idleConnections;

        /**
         * Active thread count reported by SystemInfoUtils.getThreadInfo.
         */
        private int activeThreads;

        /**
         * Available thread count reported by SystemInfoUtils.getThreadInfo.
         */
        private int availableThreads;

        /**
         * Filled from MemoryInfo.getFreeMb, so it is in MB.
         */
        private long freeMemory;

        /**
         * Filled from MemoryInfo.getMaxMb, so it is in MB.
         */
        private long maxMemory;

        /**
         * Filled from MemoryInfo.getTotalMb, so it is in MB.
         */
        private long totalMemory;

        /**
         * Filled from MemoryInfo.getComittedVirtualMemorySize.
         */
        private long committedVirtualMemorySize;

        public RequestInfoDetails() {
            super();
        }

        public void setServletPath(String servletPath) {
            this.servletPath = servletPath;
        }

        public String getServletPath() {
            return servletPath;
        }

        public void setActiveConnections(int activeConnections) {
            this.activeConnections = activeConnections;
        }

        public int getActiveConnections() {
            return activeConnections;
        }

        public void setIdleConnections(int idleConnections) {
            this.idleConnections = idleConnections;
        }

        public int getIdleConnections() {
            return idleConnections;
        }

        public void setActiveThreads(int activeThreads) {
            this.activeThreads = activeThreads;
        }

        public int getActiveThreads() {
            return activeThreads;
        }

        public void setAvailableThreads(int availableThreads) {
            this.availableThreads = availableThreads;
        }

        public int getAvailableThreads() {
            return availableThreads;
        }

        public void setFreeMemory(long freeMemory) {
            this.freeMemory = freeMemory;
        }

        public long getFreeMemory() {
            return freeMemory;
        }

        public void setMaxMemory(long maxMemory) {
            this.maxMemory = maxMemory;
        }

        public long getMaxMemory() {
            return maxMemory;
        }

        public void setTotalMemory(long totalMemory) {
            this.totalMemory = totalMemory;
        }

        public long getTotalMemory() {
            return totalMemory;
        }

        public void setCommittedVirtualMemorySize(long committedVirtualMemorySize) {
            this.committedVirtualMemorySize = committedVirtualMemorySize;
        }

        public long getCommittedVirtualMemorySize() {
            return committedVirtualMemorySize;
        }
    }
}
