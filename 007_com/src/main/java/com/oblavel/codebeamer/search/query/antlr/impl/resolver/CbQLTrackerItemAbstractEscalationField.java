package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;

import java.util.Date;

abstract class CbQLTrackerItemAbstractEscalationField extends CbQLAbstractResolver {

	/**
	 * Correlated on TASK.id, so it only works inside a query that aliases the item table as TASK.
	 */
	public static final String TASK_ESCALATION_SELECT = "SELECT 1 FROM task_escalation_schedule tes WHERE tes.task_id = TASK.id ";

	/**
	 * Return {@link CbQLCriterion} object which contains SQL of escalation evaluation.
	 * @param queryContext the {@link QueryContext}
	 * @param from if from is not null then the due time must be greater or equals of from
	 * @param to if to is not null then the due time must be lower or equals of to
	 * @param levelOperator the operator between the escalation level and the level parameter
	 * @param level if not null, the escalation level to compare with
	 * @param fired if fired is true then the escalation rule must be already fired.
	 * @return the {@link CbQLCriterion} object which contains SQL of escalation evaluation
	 */
	public CbQLCriterion resolveEscalation(QueryContext queryContext, Date from, Date to, String levelOperator, Integer level, boolean fired) {
		// Every condition narrows the same EXISTS, so one schedule row must meet all of them at
		// once.
		StringBuilder sb = new StringBuilder(" EXISTS ( ");
		sb.append(TASK_ESCALATION_SELECT);
		if (from != null) {
			sb.append(" AND tes.due_at >=").append(DatabaseProviderFactory.getProvider().databaseString(from));
		}
		if (to != null) {
			sb.append(" AND tes.due_at <=").append(DatabaseProviderFactory.getProvider().databaseString(to));
		}
		if (level != null) {
			// levelOperator goes into the SQL text as it is given; it must be a valid SQL
			// comparison operator.
			sb.append(" AND tes.esc_level ").append(levelOperator).append(level.toString());
		}
		if (fired) {
			sb.append(" AND tes.fired = 1 ");
		}
		sb.append(")");
		return new CbQLCriterion(sb.toString());
	}


}
