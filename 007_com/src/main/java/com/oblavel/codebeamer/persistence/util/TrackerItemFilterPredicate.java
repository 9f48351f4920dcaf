/*
 * Decides whether a tracker item matches a boolean EL expression. The constructor parses the
 * expression once, against the basic layout of the given tracker. apply then evaluates the stored
 * expression against the basic layout of the item's own tracker. evaluate passes plain objects to
 * apply, and judges update records by their after-state. The static factory builds these
 * predicates from tracker views.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;

import java.io.Serializable;

import javax.el.ValueExpression;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Filters a {@link TrackerItemDto} object based on the boolean expression parameter
 * passed in the constructor.
 *
 */
public class TrackerItemFilterPredicate implements Serializable, FilterPredicate<TrackerItemDto> {

    private static final Logger log = Logger.getLogger(TrackerItemFilterPredicate.class);
    private static final TrackerLayoutDao layoutDao = TrackerLayoutDaoImpl.getInstance();

    public static final TrackerViewDto.PredicateFactory factory = new TrackerViewDto.PredicateFactory() {
        @Override
        public Predicate createPredicate(TrackerViewDto view) {
            Predicate result = null;
            // Only tracker-type views with a parent get a predicate, and the parent's id serves as
            // the tracker id for parsing.
            if (view != null && TrackerViewDto.TRACKER_VIEW_TYPE.equals(view.getViewTypeId()) && view.getParent() != null) {
                try {
                    result = new TrackerItemFilterPredicate(view.getParent().getId(), view.getRawCriteria());
                } catch (Throwable ex) {
                    // Any parse failure is logged and swallowed, so the factory returns null
                    // rather than throwing.
                    log.warn("Parsing " + view + " failed", ex);
                }
            }
            return result;
        }
    };

	private ValueExpression expr;

	public TrackerItemFilterPredicate(Integer trackerId, String expression) {
		super();
		// With no tracker id or a blank expression, expr stays null and every item is rejected.
		if (trackerId != null && StringUtils.isNotBlank(expression)) {
	        expr = TrackerItemFilterEL.parse(layoutDao.getBasicLayout(trackerId), expression);
		}
	}

	@Override
	public boolean evaluate(Object object) {
		if (object instanceof TrackerItemDto) {
			return apply((TrackerItemDto)object);
		} else if (object instanceof TrackerItemUpdateDto) {
			// An update is matched by the item's state after the change.
			return apply(((TrackerItemUpdateDto)object).getAfter());
		}
        return false;
	}

	@Override
	public boolean apply(TrackerItemDto item) {
        if (expr != null && item != null && item.getTracker() != null && item.getTracker().getId() != null) {
            return TrackerItemFilterEL.evaluate(layoutDao.getBasicLayout(item.getTracker().getId()), item, expr);
        }
        return false;
	}

	@Override
	public String toString() {
		return expr != null ? expr.getExpressionString() : null;
	}
}
