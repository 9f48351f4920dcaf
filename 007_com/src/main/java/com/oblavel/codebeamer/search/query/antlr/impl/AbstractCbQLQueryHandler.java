package com.oblavel.codebeamer.search.query.antlr.impl;

import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.search.query.antlr.CbQLQueryHandler;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongCbQLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Base class for the query goals.
 *
 * @param <T> type of the found artifacts
 */
public abstract class AbstractCbQLQueryHandler<T extends BaseDto> implements CbQLQueryHandler<T> {

    @Autowired
    ApplicationContext appContext;

    @Autowired
    CbQLManager cbQLManager;

    @Autowired
    TrackerItemDao trackerItemDao;

    /**
     * Fetch the stored CbQLDto by its id and find artifacts by its query.
     * The hidden trackers flag of the stored query is put into the QueryContext on the way.
     *
     * @param request               current request
     * @param queryId               CbQLDto ID of stored query
     * @param queryContext          search context
     * @param pageNumber            page number
     * @param pageSize              page size
     * @return artifacts page fetched by queryId, or an empty page if no such query is found
     */
    @SuppressWarnings("unchecked")
    @Override
    public PaginatedDtoList<T> findByCbQL(final HttpServletRequest request, final Integer queryId, final QueryContext queryContext,
            final int pageNumber, final int pageSize) throws WrongCbQLException {
        // The user stored under the USER parameter is passed to the manager lookup; a missing or
        // non-UserDto value fails here before any query runs.
        final UserDto user = (UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER);
        final CbQLDto query = cbQLManager.findById(user, queryId);

        PaginatedDtoList<T> result;
        if (query == null) {
            // An unknown query id yields an empty page that keeps the requested page number and
            // size, with a total of zero, rather than an error.
            result = new PaginatedDtoList<>(pageNumber, pageSize, Collections.<T> emptyList(), 0);
        } else {
            // The hidden trackers flag must be set before delegating, because the string-based
            // search reads it from the same context.
            queryContext.addParameter(QueryContext.PARAM_TYPE.HIDDEN_TRACKERS, query.getHiddenTrackers());
            result = findByCbQL(request, query.getQuery(), queryContext, pageNumber, pageSize);
        }

        return result;
    }

    /**
     * Tracker kinds to search; repositories are included only when hidden trackers are requested.
     */
    protected Collection<?> getTrackerTypes(boolean hiddenTrackers) {
        Collection<?> ret;
        if (hiddenTrackers) {
            ret = Arrays.asList(TrackerTypeDto.Kind.Tracker, TrackerTypeDto.Kind.Category, TrackerTypeDto.Kind.Repository);
        } else {
            ret = Arrays.asList(TrackerTypeDto.Kind.Tracker, TrackerTypeDto.Kind.Category);
        }
        return ret;
    }

    /**
     * Keeps only positive field ids, in their original order. A null list stays null rather than
     * becoming empty, so callers can tell "no list" from "no positive ids".
     */
    protected List<Integer> prepareFields(List<Integer> fields) {
        List<Integer> result = null;
        if (fields != null) {
            result = new ArrayList<>();
            for (Integer field : fields) {
                // Unboxing here throws NullPointerException if the list holds a null element.
                if (field > 0) {
                    result.add(field);
                }
            }
        }
        return result;
    }
}
