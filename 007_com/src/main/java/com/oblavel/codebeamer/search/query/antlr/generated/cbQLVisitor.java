package com.oblavel.codebeamer.search.query.antlr.generated;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link cbQLParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface cbQLVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link cbQLParser#parse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParse(cbQLParser.ParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#whereClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitWhereClause(cbQLParser.WhereClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#selectClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectClause(cbQLParser.SelectClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#groupByClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGroupByClause(cbQLParser.GroupByClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#havingClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitHavingClause(cbQLParser.HavingClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#orderByClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOrderByClause(cbQLParser.OrderByClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#conditional_expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConditional_expression(cbQLParser.Conditional_expressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#conditional_term}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConditional_term(cbQLParser.Conditional_termContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#conditional_factor}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConditional_factor(cbQLParser.Conditional_factorContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#conditional_primary}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConditional_primary(cbQLParser.Conditional_primaryContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#simple_cond_expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSimple_cond_expression(cbQLParser.Simple_cond_expressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#comparison_expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComparison_expression(cbQLParser.Comparison_expressionContext ctx);
	/**
	 * Visit a parse tree produced by the {@code ExpressionField}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionField(cbQLParser.ExpressionFieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#between_expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBetween_expression(cbQLParser.Between_expressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#likeExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLikeExpression(cbQLParser.LikeExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#in_expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIn_expression(cbQLParser.In_expressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#simple_arithmetic_expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSimple_arithmetic_expression(cbQLParser.Simple_arithmetic_expressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#existsExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExistsExpression(cbQLParser.ExistsExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#includeExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIncludeExpression(cbQLParser.IncludeExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#arithmetic_factor}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArithmetic_factor(cbQLParser.Arithmetic_factorContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#arithmetic_primary}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArithmetic_primary(cbQLParser.Arithmetic_primaryContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#datetime_expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDatetime_expression(cbQLParser.Datetime_expressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#functions_returning_datetime}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFunctions_returning_datetime(cbQLParser.Functions_returning_datetimeContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#shortDateExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitShortDateExpression(cbQLParser.ShortDateExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#string_expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitString_expression(cbQLParser.String_expressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#arithmetic_op}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArithmetic_op(cbQLParser.Arithmetic_opContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#comparison_operator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComparison_operator(cbQLParser.Comparison_operatorContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#tableName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTableName(cbQLParser.TableNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#fieldName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFieldName(cbQLParser.FieldNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#orderByDirection}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOrderByDirection(cbQLParser.OrderByDirectionContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#orderByField}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOrderByField(cbQLParser.OrderByFieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#alias}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAlias(cbQLParser.AliasContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#groupingFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGroupingFunction(cbQLParser.GroupingFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#groupingFunctionName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGroupingFunctionName(cbQLParser.GroupingFunctionNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#projectionParam}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProjectionParam(cbQLParser.ProjectionParamContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#groupByParam}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGroupByParam(cbQLParser.GroupByParamContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#name}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitName(cbQLParser.NameContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#cbQLFunctionName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCbQLFunctionName(cbQLParser.CbQLFunctionNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#cbQLFunctionParameter}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCbQLFunctionParameter(cbQLParser.CbQLFunctionParameterContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#inParam}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInParam(cbQLParser.InParamContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#startEndDate}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStartEndDate(cbQLParser.StartEndDateContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#nextPrevDate}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNextPrevDate(cbQLParser.NextPrevDateContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#partOfDate}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPartOfDate(cbQLParser.PartOfDateContext ctx);
	/**
	 * Visit a parse tree produced by {@link cbQLParser#shortDatePart}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitShortDatePart(cbQLParser.ShortDatePartContext ctx);
}
