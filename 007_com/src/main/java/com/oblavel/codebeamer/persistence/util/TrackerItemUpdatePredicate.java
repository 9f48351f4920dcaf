/*
 * Filters tracker item updates by a boolean EL condition built from the raw criteria of a change
 * filter view. The shared factory converts those criteria to EL text, compiles it against a sample
 * update, and wraps the compiled expression in a predicate. Each call to apply builds a fresh EL
 * context whose resolver reads field values from the update being tested, so one predicate can
 * serve many updates.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;

import java.io.Serializable;
import java.util.Arrays;

import javax.el.ELContext;
import javax.el.ValueExpression;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.binding.expression.el.DefaultELContext;

/**
 * Implementation of {@link FilterPredicate} that matches {@link TrackerItemUpdateDto}s based on a condition.
 */
public class TrackerItemUpdatePredicate implements Serializable, FilterPredicate<TrackerItemUpdateDto> {

	public static final Logger log = Logger.getLogger(TrackerItemUpdatePredicate.class);
	
	private ValueExpression expression;
	
	public TrackerItemUpdatePredicate(ValueExpression expression) {
		super();
		this.expression = expression;
	}

	/**
	 * Returns true if {@code object} is a {@link TrackerItemUpdateDto} that matches the condition.
	 */
	@Override
	public boolean evaluate(Object object) {
		// Any other type, null included, fails the instanceof test and gives false.
		return object instanceof TrackerItemUpdateDto ? apply((TrackerItemUpdateDto)object) : false;
	}
	
	/**
	 * Returns true if {@code changes} matches the condition.
	 */
	@Override
	public boolean apply(TrackerItemUpdateDto changes) {
		// Returns false without evaluating when the expression, the update or its layout is
		// missing. Only a result equal to Boolean.TRUE counts, so a null or non-boolean result
		// means no match.
		if (expression != null && changes != null && changes.getLayout() != null) {
			ELContext context = new DefaultELContext(new TrackerItemFilterEL.FieldValueResolver(changes.getLayout(), changes, null), 
					null, 
					TrackerItemFilterEL.functionMapper);
			Object result = expression.getValue(context);
			return Boolean.TRUE.equals(result);
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return expression.getExpressionString();
	}
	
	/**
	 * The {@link com.oblavel.codebeamer.persistence.dto.TrackerViewDto.PredicateFactory} instance.
	 */
	public static final TrackerViewDto.PredicateFactory factory = new TrackerViewDto.PredicateFactory() {

		private final String[] beforeNames = new String[] {"that", "was", "old", "before"};

		// Maps a criteria variable to an EL variable name: "that", "was", "old" and "before" in
		// any letter case mean "before", and every other value, blank or null included, means
		// "after".
		public String getVariable(String var) {
			if (StringUtils.isNotBlank(var)) {
				for (String check : beforeNames) {
					if (var.equalsIgnoreCase(check)) {
						return "before";
					}
				}
			}
			return "after";
		}

		/**
		 * Creates a {@link TrackerItemUpdatePredicate} matching a {@link TrackerViewDto} of type
		 * {@link TrackerViewDto#ISSUE_CHANGES_FILTER} based on the "rawcriteria" field.
		 */
		@Override
		public TrackerItemUpdatePredicate createPredicate(TrackerViewDto view) {
			TrackerItemUpdatePredicate result = null;
			// Only change-filter views with a parent get a predicate. The parent id selects the
			// tracker layout that supplies the fields and the sample item.
			if (view != null && TrackerViewDto.ISSUE_CHANGES_FILTER.equals(view.getViewTypeId()) && view.getParent() != null) {
				try {
					TrackerLayoutDto tracker = TrackerLayoutDaoImpl.getInstance().getBasicLayout(view.getParent().getId());
					TrackerItemDto item = TrackerItemFilterEL.createTestItem(tracker);
					// sample update (summary and priority changed) used to validate the expression
					TrackerItemUpdateDto update = new TrackerItemUpdateDto(tracker, 
							item, 
							item, 
							null, 
							Arrays.asList(new TrackerItemHistoryEntryDto[] {
									new TrackerItemHistoryEntryDto(item, item.getVersion(), tracker.getField(3), "xxx", item.getName()),
									new TrackerItemHistoryEntryDto(item, item.getVersion(), tracker.getField(2), "Low", "Normal")
							})); 
					// Emits this.modified(fieldId) for operators starting with 'd', skipping
					// fields without an id. All other operators go to addCondition, with the
					// variable mapped through getVariable.
					TrackerItemFilterEL.Converter converter = new TrackerItemFilterEL.Converter() {
						
						@Override
						public void add(TrackerItemFieldValueExpression expression) {
							if (expression != null && expression.getField() != null) {
								if (!StringUtils.isEmpty(expression.getOperator()) && expression.getOperator().charAt(0) == 'd') {
									if (expression.getField().getId() != null) {
										next()
											.append("this.modified(")
											.append(expression.getField().getId())
											.append(")");
									}
								} else {
									addCondition(getVariable(expression.getVariable()), 
											expression.getField(), 
											expression.isNot(),
											expression.getOperator(), 
											expression.getValue());
								}
							}
						}
					};
					TrackerItemFilterExpression.parse(tracker, view.getRawCriteria(), converter);
					String exprStr = converter.getExpression();
					// Blank converted text leaves result null, so criteria that produce no
					// condition produce no predicate.
					if (StringUtils.isNotBlank(exprStr)) {
						// The context built on the sample update supplies the resolver and
						// function mapper while the text is compiled into a Boolean-typed
						// expression.
						ELContext context = new DefaultELContext(new TrackerItemFilterEL.FieldValueResolver(tracker, update, null), null, TrackerItemFilterEL.functionMapper);
						ValueExpression expression = TrackerItemFilterEL.expressionFactory.createValueExpression(context, exprStr, Boolean.class);
						result = new TrackerItemUpdatePredicate(expression);
					}
				} catch(Throwable ex) {
					// Any failure, even an Error, is only logged, and the method then returns
					// null, so callers must handle a missing predicate.
					log.warn("Parsing " + view + " failed", ex);
				}
			}
			return result;
		}
	};

}
