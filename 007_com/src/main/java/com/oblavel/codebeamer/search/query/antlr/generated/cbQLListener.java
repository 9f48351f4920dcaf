package com.oblavel.codebeamer.search.query.antlr.generated;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link cbQLParser}.
 */
public interface cbQLListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link cbQLParser#parse}.
	 * @param ctx the parse tree
	 */
	void enterParse(cbQLParser.ParseContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#parse}.
	 * @param ctx the parse tree
	 */
	void exitParse(cbQLParser.ParseContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#whereClause}.
	 * @param ctx the parse tree
	 */
	void enterWhereClause(cbQLParser.WhereClauseContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#whereClause}.
	 * @param ctx the parse tree
	 */
	void exitWhereClause(cbQLParser.WhereClauseContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#selectClause}.
	 * @param ctx the parse tree
	 */
	void enterSelectClause(cbQLParser.SelectClauseContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#selectClause}.
	 * @param ctx the parse tree
	 */
	void exitSelectClause(cbQLParser.SelectClauseContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#groupByClause}.
	 * @param ctx the parse tree
	 */
	void enterGroupByClause(cbQLParser.GroupByClauseContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#groupByClause}.
	 * @param ctx the parse tree
	 */
	void exitGroupByClause(cbQLParser.GroupByClauseContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#havingClause}.
	 * @param ctx the parse tree
	 */
	void enterHavingClause(cbQLParser.HavingClauseContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#havingClause}.
	 * @param ctx the parse tree
	 */
	void exitHavingClause(cbQLParser.HavingClauseContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#orderByClause}.
	 * @param ctx the parse tree
	 */
	void enterOrderByClause(cbQLParser.OrderByClauseContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#orderByClause}.
	 * @param ctx the parse tree
	 */
	void exitOrderByClause(cbQLParser.OrderByClauseContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#conditional_expression}.
	 * @param ctx the parse tree
	 */
	void enterConditional_expression(cbQLParser.Conditional_expressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#conditional_expression}.
	 * @param ctx the parse tree
	 */
	void exitConditional_expression(cbQLParser.Conditional_expressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#conditional_term}.
	 * @param ctx the parse tree
	 */
	void enterConditional_term(cbQLParser.Conditional_termContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#conditional_term}.
	 * @param ctx the parse tree
	 */
	void exitConditional_term(cbQLParser.Conditional_termContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#conditional_factor}.
	 * @param ctx the parse tree
	 */
	void enterConditional_factor(cbQLParser.Conditional_factorContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#conditional_factor}.
	 * @param ctx the parse tree
	 */
	void exitConditional_factor(cbQLParser.Conditional_factorContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#conditional_primary}.
	 * @param ctx the parse tree
	 */
	void enterConditional_primary(cbQLParser.Conditional_primaryContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#conditional_primary}.
	 * @param ctx the parse tree
	 */
	void exitConditional_primary(cbQLParser.Conditional_primaryContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#simple_cond_expression}.
	 * @param ctx the parse tree
	 */
	void enterSimple_cond_expression(cbQLParser.Simple_cond_expressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#simple_cond_expression}.
	 * @param ctx the parse tree
	 */
	void exitSimple_cond_expression(cbQLParser.Simple_cond_expressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#comparison_expression}.
	 * @param ctx the parse tree
	 */
	void enterComparison_expression(cbQLParser.Comparison_expressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#comparison_expression}.
	 * @param ctx the parse tree
	 */
	void exitComparison_expression(cbQLParser.Comparison_expressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#expressionField}.
	 * @param ctx the parse tree
	 */
	void enterExpressionField(cbQLParser.ExpressionFieldContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#expressionField}.
	 * @param ctx the parse tree
	 */
	void exitExpressionField(cbQLParser.ExpressionFieldContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#between_expression}.
	 * @param ctx the parse tree
	 */
	void enterBetween_expression(cbQLParser.Between_expressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#between_expression}.
	 * @param ctx the parse tree
	 */
	void exitBetween_expression(cbQLParser.Between_expressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#likeExpression}.
	 * @param ctx the parse tree
	 */
	void enterLikeExpression(cbQLParser.LikeExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#likeExpression}.
	 * @param ctx the parse tree
	 */
	void exitLikeExpression(cbQLParser.LikeExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#in_expression}.
	 * @param ctx the parse tree
	 */
	void enterIn_expression(cbQLParser.In_expressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#in_expression}.
	 * @param ctx the parse tree
	 */
	void exitIn_expression(cbQLParser.In_expressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#simple_arithmetic_expression}.
	 * @param ctx the parse tree
	 */
	void enterSimple_arithmetic_expression(cbQLParser.Simple_arithmetic_expressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#simple_arithmetic_expression}.
	 * @param ctx the parse tree
	 */
	void exitSimple_arithmetic_expression(cbQLParser.Simple_arithmetic_expressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#existsExpression}.
	 * @param ctx the parse tree
	 */
	void enterExistsExpression(cbQLParser.ExistsExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#existsExpression}.
	 * @param ctx the parse tree
	 */
	void exitExistsExpression(cbQLParser.ExistsExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#includeExpression}.
	 * @param ctx the parse tree
	 */
	void enterIncludeExpression(cbQLParser.IncludeExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#includeExpression}.
	 * @param ctx the parse tree
	 */
	void exitIncludeExpression(cbQLParser.IncludeExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#arithmetic_factor}.
	 * @param ctx the parse tree
	 */
	void enterArithmetic_factor(cbQLParser.Arithmetic_factorContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#arithmetic_factor}.
	 * @param ctx the parse tree
	 */
	void exitArithmetic_factor(cbQLParser.Arithmetic_factorContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#arithmetic_primary}.
	 * @param ctx the parse tree
	 */
	void enterArithmetic_primary(cbQLParser.Arithmetic_primaryContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#arithmetic_primary}.
	 * @param ctx the parse tree
	 */
	void exitArithmetic_primary(cbQLParser.Arithmetic_primaryContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#datetime_expression}.
	 * @param ctx the parse tree
	 */
	void enterDatetime_expression(cbQLParser.Datetime_expressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#datetime_expression}.
	 * @param ctx the parse tree
	 */
	void exitDatetime_expression(cbQLParser.Datetime_expressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#functions_returning_datetime}.
	 * @param ctx the parse tree
	 */
	void enterFunctions_returning_datetime(cbQLParser.Functions_returning_datetimeContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#functions_returning_datetime}.
	 * @param ctx the parse tree
	 */
	void exitFunctions_returning_datetime(cbQLParser.Functions_returning_datetimeContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#shortDateExpression}.
	 * @param ctx the parse tree
	 */
	void enterShortDateExpression(cbQLParser.ShortDateExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#shortDateExpression}.
	 * @param ctx the parse tree
	 */
	void exitShortDateExpression(cbQLParser.ShortDateExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#string_expression}.
	 * @param ctx the parse tree
	 */
	void enterString_expression(cbQLParser.String_expressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#string_expression}.
	 * @param ctx the parse tree
	 */
	void exitString_expression(cbQLParser.String_expressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#arithmetic_op}.
	 * @param ctx the parse tree
	 */
	void enterArithmetic_op(cbQLParser.Arithmetic_opContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#arithmetic_op}.
	 * @param ctx the parse tree
	 */
	void exitArithmetic_op(cbQLParser.Arithmetic_opContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#comparison_operator}.
	 * @param ctx the parse tree
	 */
	void enterComparison_operator(cbQLParser.Comparison_operatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#comparison_operator}.
	 * @param ctx the parse tree
	 */
	void exitComparison_operator(cbQLParser.Comparison_operatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#tableName}.
	 * @param ctx the parse tree
	 */
	void enterTableName(cbQLParser.TableNameContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#tableName}.
	 * @param ctx the parse tree
	 */
	void exitTableName(cbQLParser.TableNameContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#fieldName}.
	 * @param ctx the parse tree
	 */
	void enterFieldName(cbQLParser.FieldNameContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#fieldName}.
	 * @param ctx the parse tree
	 */
	void exitFieldName(cbQLParser.FieldNameContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#orderByDirection}.
	 * @param ctx the parse tree
	 */
	void enterOrderByDirection(cbQLParser.OrderByDirectionContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#orderByDirection}.
	 * @param ctx the parse tree
	 */
	void exitOrderByDirection(cbQLParser.OrderByDirectionContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#orderByField}.
	 * @param ctx the parse tree
	 */
	void enterOrderByField(cbQLParser.OrderByFieldContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#orderByField}.
	 * @param ctx the parse tree
	 */
	void exitOrderByField(cbQLParser.OrderByFieldContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#alias}.
	 * @param ctx the parse tree
	 */
	void enterAlias(cbQLParser.AliasContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#alias}.
	 * @param ctx the parse tree
	 */
	void exitAlias(cbQLParser.AliasContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#groupingFunction}.
	 * @param ctx the parse tree
	 */
	void enterGroupingFunction(cbQLParser.GroupingFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#groupingFunction}.
	 * @param ctx the parse tree
	 */
	void exitGroupingFunction(cbQLParser.GroupingFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#groupingFunctionName}.
	 * @param ctx the parse tree
	 */
	void enterGroupingFunctionName(cbQLParser.GroupingFunctionNameContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#groupingFunctionName}.
	 * @param ctx the parse tree
	 */
	void exitGroupingFunctionName(cbQLParser.GroupingFunctionNameContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#projectionParam}.
	 * @param ctx the parse tree
	 */
	void enterProjectionParam(cbQLParser.ProjectionParamContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#projectionParam}.
	 * @param ctx the parse tree
	 */
	void exitProjectionParam(cbQLParser.ProjectionParamContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#groupByParam}.
	 * @param ctx the parse tree
	 */
	void enterGroupByParam(cbQLParser.GroupByParamContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#groupByParam}.
	 * @param ctx the parse tree
	 */
	void exitGroupByParam(cbQLParser.GroupByParamContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#name}.
	 * @param ctx the parse tree
	 */
	void enterName(cbQLParser.NameContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#name}.
	 * @param ctx the parse tree
	 */
	void exitName(cbQLParser.NameContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#cbQLFunctionName}.
	 * @param ctx the parse tree
	 */
	void enterCbQLFunctionName(cbQLParser.CbQLFunctionNameContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#cbQLFunctionName}.
	 * @param ctx the parse tree
	 */
	void exitCbQLFunctionName(cbQLParser.CbQLFunctionNameContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#cbQLFunctionParameter}.
	 * @param ctx the parse tree
	 */
	void enterCbQLFunctionParameter(cbQLParser.CbQLFunctionParameterContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#cbQLFunctionParameter}.
	 * @param ctx the parse tree
	 */
	void exitCbQLFunctionParameter(cbQLParser.CbQLFunctionParameterContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#inParam}.
	 * @param ctx the parse tree
	 */
	void enterInParam(cbQLParser.InParamContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#inParam}.
	 * @param ctx the parse tree
	 */
	void exitInParam(cbQLParser.InParamContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#startEndDate}.
	 * @param ctx the parse tree
	 */
	void enterStartEndDate(cbQLParser.StartEndDateContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#startEndDate}.
	 * @param ctx the parse tree
	 */
	void exitStartEndDate(cbQLParser.StartEndDateContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#nextPrevDate}.
	 * @param ctx the parse tree
	 */
	void enterNextPrevDate(cbQLParser.NextPrevDateContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#nextPrevDate}.
	 * @param ctx the parse tree
	 */
	void exitNextPrevDate(cbQLParser.NextPrevDateContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#partOfDate}.
	 * @param ctx the parse tree
	 */
	void enterPartOfDate(cbQLParser.PartOfDateContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#partOfDate}.
	 * @param ctx the parse tree
	 */
	void exitPartOfDate(cbQLParser.PartOfDateContext ctx);
	/**
	 * Enter a parse tree produced by {@link cbQLParser#shortDatePart}.
	 * @param ctx the parse tree
	 */
	void enterShortDatePart(cbQLParser.ShortDatePartContext ctx);
	/**
	 * Exit a parse tree produced by {@link cbQLParser#shortDatePart}.
	 * @param ctx the parse tree
	 */
	void exitShortDatePart(cbQLParser.ShortDatePartContext ctx);
}
