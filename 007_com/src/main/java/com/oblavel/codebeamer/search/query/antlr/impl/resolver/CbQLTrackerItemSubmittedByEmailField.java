/*
 * Resolves a query field that selects tracker items by their submitter's email addresses. resolve
 * accepts only equality, inequality and null checks. For value comparisons it scans every user's
 * emails for a case-insensitive literal substring of each given value, then builds a choice
 * criterion on the submitter label from the matching user ids. For result columns it joins the
 * users table on the item's submitter and projects the email, and group values map back to a user
 * found by that email.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class CbQLTrackerItemSubmittedByEmailField extends CbQLAbstractResolver {

	/**
	 * Serves as the query attribute name and as the field name in value errors.
	 */
	private static String SUBMITTED_BY = "submittedByEmail";

	private static final Integer LABEL_ID = CbQLTrackerLayoutLabelDto.CbQLExtraField.SUBMITTED_BY_EMAIL.getId();

	@Override
	public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
		// Any other operator is rejected before the query context is read.
		if (!CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator)
				&& !CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator)
				&& !CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator)
				&& !CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator)) {
			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}

		UserDto user = (UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER);
		TrackerLayoutLabelDto field = new TrackerLayoutLabelDto();
		// the "submitted by" label
		field.setId(6);
		// The second argument is true only for NOT_EQ and IS_NOT_NULL; EQ and IS_NULL pass false.
		TrackerItemChoiceCriterion crit = new TrackerItemChoiceCriterion(user, CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator) || CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator));

		// EQ and NOT_EQ resolve their values to user ids; if no user matches, an empty list is
		// passed. The null checks pass null instead of values.
		if (!CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator) && !CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator)) {
			final List<String> submitters = getSubmitterId(cbQLValue);
			crit.addLabelReferenceValues(field, submitters);
		} else {
			crit.addLabelReferenceValues(field, null);
		}
		return new CbQLCriterion(crit.getExpression());
	}

	@Override
	public Integer getFieldId() {
		return LABEL_ID;
	};

	@Override
	protected String getFieldName() {
		return SUBMITTED_BY;
	}

	/**
	 * Returns the ids of users with at least one email containing any given value, ignoring case.
	 * For example, the value "ann" matches an email containing "ANN" anywhere. A null input gives
	 * an empty list.
	 */
	private List<String> getSubmitterId(List<String> expressions) {
		if (expressions == null) {
			return new ArrayList<String>();
		}
		try {
			Set<String> submitters = new HashSet<String>();
			if (!CollectionUtils.isEmpty(expressions)) {
				List<Pattern> patterns = new ArrayList<Pattern>();
				for (String exp : expressions) {
					// Blank values are dropped. If every value is blank, no users are scanned and
					// the result is empty.
					String e = StringUtils.trimToNull(exp);
					if (e != null) {
						// Quoting makes characters such as "." literal, so find below works as a
						// plain substring test.
						patterns.add(Pattern.compile(Pattern.quote(e), Pattern.CASE_INSENSITIVE));
					}
				}

				if (!patterns.isEmpty()) {
					// Loads all users, so the work grows with users times patterns times emails.
					for (UserDto user : userDao.findAll()) {
						for (Pattern p : patterns) {
							List<String> emails = user.getEmails();
							if (!CollectionUtils.isEmpty(emails)) {
								for (String email : emails) {
									if (email != null) {
										Matcher m = p.matcher(email);
										if (m.find()) {
											// The set keeps one id per user when several patterns
											// or emails of that user match.
											submitters.add(user.getId().toString());
										}
									}
								}
							}
						}
					}
				}
			}

			return new ArrayList<String>(submitters);

		} catch (Exception e) {
			throw new WrongFieldValueException(SUBMITTED_BY, StringUtils.join(expressions, ","));
		}
	}

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		// No grouping function is supported here; any non-blank one throws.
		if (!StringUtils.isBlank(groupingFunction)) {
			throw new UnsupportedGroupingFunction(cbQLVariable, groupingFunction);
		}
		CbQLProjectionWrapper wrapper = new CbQLProjectionWrapper(cbQLVariable, this);
		wrapper.setProjection(new CbQLCriterion(" USER_SUB_EMAIL.email "));

		// With an inner join, items whose submitter has no users row drop out of the results.
		wrapper.setJoinCriterion(new CbQLCriterion(" INNER JOIN users USER_SUB_EMAIL ON TASK.submitted_by = USER_SUB_EMAIL.id "));

		return wrapper;
	}

	@Override
	public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
		// Searches by email only; with several matches the first is used, and with none the group
		// value is null.
		List<UserDto> userResult = userDao.findByNameOrEmail(null, value.toString());
		return userResult.size() > 0 ? userResult.get(0) : null;
	}

	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// Orders by the column for label 6 without regard to case; the flag is true only when the
		// direction is ASC.
		return new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort(TrackerItemRestrictions.getSqlOrderByName(6)), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable,
			Integer fieldId, QueryContext queryContext) {
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, LABEL_ID,
				"tracker.field.Submitted by.label");

		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(SUBMITTED_BY);
		// Uses the field type registered under key 5 in the widget support map.
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(5));
		ret.setCustomField(false);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		// Marked as a dedicated reference field only if LABEL_ID appears in the shared reference
		// id set.
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(LABEL_ID));

		ret.setGroupByAble(false);
		ret.setOrderByAble(false);
		return ret;
	}

}
