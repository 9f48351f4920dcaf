/*
 * Records timing, database-pool, thread and memory figures for each HTTP request, for monitoring
 * providers to build on. startRequest creates a RequestInfoDto with the URI, start time, id,
 * current user and a first snapshot of server state. finishRequest fills the same object with the
 * end time, a second snapshot and the number of SQL queries the request logged. Subclasses decide
 * which finished requests to keep and how to turn them into monitoring log entries.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.request;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.monitoring.provider.AbstractMonitoringDataProvider;
import com.oblavel.codebeamer.controller.support.monitoring.provider.query.QueryLogHelper;
import com.oblavel.codebeamer.controller.support.monitoring.provider.query.SqlCommand;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.rdbms.DataSourceFactory;
import com.oblavel.codebeamer.utils.SystemInfoUtils;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base implementation of the {@link RequestInfoProviderSave} interface
 */
public abstract class AbstractRequestInfoProvider<FindResult> extends AbstractMonitoringDataProvider<FindResult> implements RequestInfoProviderSave {
    /**
     * Injected source of the SQL commands logged for the current request; finishRequest reads it
     * to fill the query count, and subclasses may read it for more.
     */
    @Autowired
    protected QueryLogHelper queryLogHelper;

    /**
     * Builds a new DTO from the request alone, so the caller must hold on to it and pass it back
     * to finishRequest.
     */
    @Override
    public RequestInfoDto startRequest(Long requestId, HttpServletRequest request, HttpServletResponse response) {
        RequestInfoDto requestInfoDto = new RequestInfoDto();
        long startTime = System.currentTimeMillis();
        requestInfoDto.setUrl(request.getRequestURI());
        requestInfoDto.setStartDate(new Date(startTime));
        requestInfoDto.setRequestId(requestId);
        requestInfoDto.setStartDetails(createRequestInfoDetails(request));
        // Requests without a logged-in user get a null user id instead of failing on the missing
        // user.
        requestInfoDto.setUserId(ControllerUtils.getCurrentUser(request) != null ? ControllerUtils.getCurrentUser(request).getId() : null);
        return requestInfoDto;
    }

    /**
     * Changes the DTO it is given in place and returns nothing; the end date is taken here, so end
     * minus start gives the request's duration in milliseconds.
     */
    @Override
    public void finishRequest(RequestInfoDto requestInfoDto, HttpServletRequest request, HttpServletResponse response) {
        requestInfoDto.setEndDate(new Date());
        requestInfoDto.setFinishDetails(createRequestInfoDetails(request));
        List<SqlCommand> queries = queryLogHelper.getRequestQueries();
        // A null query list counts as 0 queries, so queriesCount is never left unset.
        requestInfoDto.setQueriesCount(queries != null ? queries.size() : 0);
    }

    /**
     * Takes a point-in-time snapshot: servlet path, active and idle pool connections, active and
     * available threads, and free, max and total memory in MB. It runs once at start and once at
     * finish, which lets the aggregated provider average two samples per request.
     */
    private RequestInfoDto.RequestInfoDetails createRequestInfoDetails(HttpServletRequest request) {
        RequestInfoDto.RequestInfoDetails details = new RequestInfoDto.RequestInfoDetails();
        details.setServletPath(request.getServletPath());
        DataSourceFactory.DatabaseConnectionInfo dbInfo = DataSourceFactory.DatabaseConnectionInfo.get(DataAccessSupport.getInstance());
        details.setActiveConnections(dbInfo.getActive());
        details.setIdleConnections(dbInfo.getIdle());
        SystemInfoUtils.ThreadInfo threadInfo = SystemInfoUtils.getThreadInfo();
        details.setActiveThreads(threadInfo.getActiveThreadCount());
        details.setAvailableThreads(threadInfo.getAvailableThreadCount());
        SystemInfoUtils.MemoryInfo memoryInfo = new SystemInfoUtils.MemoryInfo();
        details.setFreeMemory(memoryInfo.getFreeMb());
        details.setMaxMemory(memoryInfo.getMaxMb());
        details.setTotalMemory(memoryInfo.getTotalMb());
        details.setCommittedVirtualMemorySize(memoryInfo.getComittedVirtualMemorySize());
        return details;
    }
}
