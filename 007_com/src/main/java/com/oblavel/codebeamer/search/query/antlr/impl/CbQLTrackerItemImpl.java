/*
 * Answers CbQL searches for tracker items. findByCbQL parses the query string into a CbQLCriteria
 * through CbQlToCriteriaImpl and rejects queries that carry GROUP BY, HAVING or SELECT clauses. It
 * then hands the criteria, plus the tracker and project ids the query referenced, to
 * trackerItemDao, which returns one page of items. Options such as hidden trackers, result fields,
 * full-text search and branch item handling are read from the QueryContext on every call, so the
 * handler keeps no per-query state. An older path that first resolves the trackers the user may
 * view sits alongside.
 */
package com.oblavel.codebeamer.search.query.antlr.impl;

import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriteria;
import com.oblavel.codebeamer.search.query.antlr.CbQLQueryHandler;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedClauseException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongCbQLException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * CbQL query handler for tracker items
 *
 */
@Component("TRACKER_ITEM")
public class CbQLTrackerItemImpl extends AbstractCbQLQueryHandler<TrackerItemDto> {

	private static final Logger logger = Logger.getLogger(CbQLTrackerItemImpl.class);

    /**
     * Read only by the legacy path, which uses it to list the trackers the user may view.
     */
    @Autowired
    TrackerDao trackerDao;

    @Override
    public PaginatedDtoList<TrackerItemDto> findByCbQL(HttpServletRequest request, String cbQL, QueryContext context, int pageNumber, int pageSize) throws WrongCbQLException {
        // The USER parameter is cast without a type check, so any value other than a UserDto fails
        // here with ClassCastException.
        final UserDto user = (UserDto) context.getParameter(QueryContext.PARAM_TYPE.USER);

        // A new visitor is built on each call because its constructor binds it to this request and
        // context.
        final CbQlToCriteriaImpl symbolVisitor =
            new CbQlToCriteriaImpl(this.appContext, context, request);
        CbQLCriteria result = symbolVisitor.convertCbQL(cbQL);

        // Every unsupported clause is collected before throwing, so a query with both GROUP BY and
        // SELECT reports [GROUPBY, SELECT] in one exception rather than only the first one found.
        if (result.isHasGroupByClause() || result.isHasHavingClause() || result.isHasSelectClause()) {
            List<CbQLQueryHandler.CbQLClause> unsupportedClause = new ArrayList<CbQLQueryHandler.CbQLClause>();
            if (result.isHasGroupByClause()) {
                unsupportedClause.add(CbQLQueryHandler.CbQLClause.GROUPBY);
            }
            if (result.isHasHavingClause()) {
                unsupportedClause.add(CbQLQueryHandler.CbQLClause.HAVING);
            }
            if (result.isHasSelectClause()) {
                unsupportedClause.add(CbQLQueryHandler.CbQLClause.SELECT);
            }
            throw new UnsupportedClauseException(unsupportedClause);
        }

        // The guard keeps the string concatenation, including rendering the criteria, from running
        // when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("cbQL " + cbQL);
            logger.debug("sql " + result.getCriteria());
        }
        // Runtime failures from the data layer are logged with the CbQL text that caused them and
        // then rethrown unchanged, so callers still receive the original exception.
        try {
            return getTrackerItemDtoPaginatedDtoList(context, pageNumber, pageSize, user, result, result.getUsedTrackerIds(), result.getUsedProjectIds());
        }
        catch (RuntimeException re) {
            logger.warn("Error while execute the following query : " + cbQL + " " + re.getMessage(), re);
            throw re;
        }
    }

    /**
     * Filters by an explicit tracker id list: it fetches the trackers where the user holds
     * issue_view or issue_view_not_own, with the two bits ORed into one mask. When hidden trackers
     * are requested, the tracker types widen and the Boolean.TRUE argument becomes null.
     */
    @Deprecated
    private PaginatedDtoList<TrackerItemDto> getTrackerItemDtoPaginatedDtoListLegacy(QueryContext context, int pageNumber, int pageSize, final UserDto user,
                                                                          Criteria result) {
        int necessaryTrackerPermissions = TrackerPermission.issue_view_not_own.bit() | TrackerPermission.issue_view.bit();
        Object hiddenTrackersParam = context.getParameter(QueryContext.PARAM_TYPE.HIDDEN_TRACKERS);
        boolean hiddenTrackers = false;
        if (hiddenTrackersParam != null && hiddenTrackersParam instanceof Boolean) {
            hiddenTrackers = ((Boolean) hiddenTrackersParam).booleanValue();
        }
        return this.trackerItemDao.findByCriteria(user,
                this.trackerDao.findTrackerIdsWhereUserHasAccess(user, null, getTrackerTypes(hiddenTrackers), (hiddenTrackers ? null : Boolean.TRUE), null, necessaryTrackerPermissions), result,
                EnumSet.of(TrackerItemDto.Flag.Deleted), pageNumber, pageSize);
    }

    private PaginatedDtoList<TrackerItemDto> getTrackerItemDtoPaginatedDtoList(QueryContext context, int pageNumber, int pageSize, final UserDto user,
            CbQLCriteria result, Set<Integer> usedTrackerIds, Set<Integer> usedProjectIds) {
        // A missing or non-Boolean HIDDEN_TRACKERS value counts as false.
        Object hiddenTrackersParam = context.getParameter(QueryContext.PARAM_TYPE.HIDDEN_TRACKERS);
        boolean hiddenTrackers = false;
        if (hiddenTrackersParam != null && hiddenTrackersParam instanceof Boolean) {
            hiddenTrackers = ((Boolean) hiddenTrackersParam).booleanValue();
        }

        // Deleted is the only item flag passed. The tracker and project ids gathered while parsing
        // go along with the requested result fields so the DAO can narrow the query, and the three
        // Boolean context parameters pass straight through.
        return this.trackerItemDao.findByCbQlCriteria(user, result,
                EnumSet.of(TrackerItemDto.Flag.Deleted), pageNumber, pageSize,
                getTrackerTypes(hiddenTrackers), (hiddenTrackers ? null : Boolean.TRUE), usedTrackerIds, usedProjectIds, prepareFields((List) context.getParameter(QueryContext.PARAM_TYPE.RESULT_FIELDS)),
                context.getBooleanParameter(QueryContext.PARAM_TYPE.FULL_TEXT_SEARCH),
                context.getBooleanParameter(QueryContext.PARAM_TYPE.SHOW_BRANCH_ITEMS), context.getBooleanParameter(QueryContext.PARAM_TYPE.ONLY_BRANCH_ITEMS));
    }
}
