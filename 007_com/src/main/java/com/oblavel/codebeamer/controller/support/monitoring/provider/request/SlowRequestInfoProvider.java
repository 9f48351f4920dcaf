/*
 * Keeps full details of requests that ran longer than the slow threshold or logged slow SQL
 * queries. finishRequest completes the DTO and stores a kept request, together with its slow
 * queries and parameters, in a holder. getMonitoringData drains the holder and turns each kept
 * request into its own JSON log entry.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.request;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.oblavel.codebeamer.controller.support.monitoring.provider.query.SqlCommand;
import com.oblavel.codebeamer.persistence.dto.MonitoringLogDto;
import com.oblavel.codebeamer.security.AccessLogFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Monitoring data provider for the {@link RequestInfoDto}.
 * This implementation saves only the requests that have a response time greater then {@link AccessLogFilter#slowStatementDurationInterval}
 * or that executed slow queries
 */
public class SlowRequestInfoProvider extends AbstractRequestInfoProvider<RequestInfoDto> {
    /**
     * Declared before the instance, so the logger is set when the constructor runs during class
     * loading.
     */
    private static final Logger logger = Logger.getLogger(SlowRequestInfoProvider.class);
    private static final SlowRequestInfoProvider instance = new SlowRequestInfoProvider();
    /**
     * Buffer filled by finishRequest and emptied on each getMonitoringData call.
     */
    private ReadWriteLockDataHolder<RequestInfoDto> requestHolder = new ReadWriteLockDataHolder<>();

    @Override
    public String getUniqueName() {
        return "slowRequestInfo";
    }

    @Override
    protected Class<RequestInfoDto> getFindResultClass() {
        return RequestInfoDto.class;
    }

    /**
     * Unlike the aggregated provider, this applies no URL exclusion, so every request passed in is
     * checked.
     */
    @Override
    public void finishRequest(RequestInfoDto requestInfoDto, HttpServletRequest request, HttpServletResponse response) {
        super.finishRequest(requestInfoDto, request, response);
        long requestDuration = requestInfoDto.getEndDate().getTime() - requestInfoDto.getStartDate().getTime();
        List<SqlCommand> slowQueries = queryLogHelper.getSlowRequestQueries();
        // A request is kept if its duration is strictly above the interval or it logged at least
        // one slow query. This requires getSlowRequestQueries to return a non-null list.
        if (AccessLogFilter.slowStatementDurationInterval < requestDuration || slowQueries.size() > 0) {
            requestInfoDto.setSlowQueries(slowQueries);
            requestInfoDto.saveRequestParameters(request);
            requestHolder.add(requestInfoDto);
        }
    }


    /**
     * One log entry per kept request, all stamped with the same collection date.
     */
    @Override
    public List<MonitoringLogDto> getMonitoringData(Date currentDate) {
        List<RequestInfoDto> requestData = requestHolder.removeAll();
        List<MonitoringLogDto> result = new ArrayList<>(requestData.size());

        for (RequestInfoDto currentRequestData : requestData) {
            result.add(createMonitorLogWith(currentDate, buildDetails(currentRequestData)));
        }

        return result;
    }

    /**
     * If serialization fails, the error is logged and the entry is still created, with an empty
     * details string.
     */
    private String buildDetails(RequestInfoDto currentRequestData) {
        try {
            return jsonMapper.writeValueAsString(currentRequestData);
        } catch (JsonProcessingException e) {
            logger.error(e.getMessage(), e);
            return "";
        }
    }

    public static SlowRequestInfoProvider getInstance() {
        return instance;
    }
}
