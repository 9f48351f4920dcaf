/*
 * Wraps a tracker view's raw criteria as a commons-collections Predicate over tracker items. The
 * constructor parses the expression once into an EL ValueExpression against the basic layout of
 * the given tracker. evaluate reads the layout of each item's own tracker and evaluates the stored
 * expression against the item. The static factory returned by getFactory builds a predicate only
 * for tracker-type views that have an entity id, and returns null when parsing throws.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;

import java.io.Serializable;

import javax.el.ValueExpression;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TrackerItemFilterPredicate implements Serializable, Predicate {

	private static final Logger log = Logger.getLogger(TrackerItemFilterPredicate.class);

	private static final TrackerLayoutDao layoutDao = TrackerLayoutDaoImpl.getInstance();

	private static final TrackerViewDto.PredicateFactory factory =
		new TrackerViewDto.PredicateFactory() {

			public Predicate createPredicate(TrackerViewDto view) {
				Predicate result = null;

				if (view != null && TrackerViewDto.TRACKER_VIEW_TYPE.equals(view.getTypeId()) && view.getEntityId() != null) {
					try {
						result = new TrackerItemFilterPredicate(view.getEntityId(), view.getRawCriteria());
					} catch (Throwable ex) {
						log.warn("Parsing " + view + " failed", ex);
					}
				}

				return result;
			}
		};

	/**
	 * Stays null when the tracker id is null or the expression is blank, in which case evaluate
	 * returns false for every object.
	 */
	private ValueExpression expr;

	public static TrackerViewDto.PredicateFactory getFactory() {
		return factory;
	}

	public TrackerItemFilterPredicate(Integer trackerId, String expression) {
		if (trackerId != null && StringUtils.isNotBlank(expression)) {
			expr = TrackerItemFilterEL.parse(layoutDao.getBasicLayout(trackerId), expression);
		}
	}

	@Override
	public boolean evaluate(Object object) {
		// Objects that are not tracker items and items without a tracker id are rejected with
		// false.
		if (expr != null && object instanceof TrackerItemDto) {
			final TrackerItemDto item = (TrackerItemDto)object;

			if (item.getTracker() != null && item.getTracker().getId() != null) {
				return TrackerItemFilterEL.evaluate(layoutDao.getBasicLayout(item.getTracker().getId()), item, expr);
			}
		}

		return false;
	}

}
