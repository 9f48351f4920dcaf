package com.oblavel.codebeamer.search.query.antlr.generated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oblavel.codebeamer.search.query.antlr.impl.CbQLErrorListener;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongCbQLException;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.junit.jupiter.api.Test;

/**
 * The parser generated from cbQL.g4, wired as CbQLJsonImpl.convertCbQL and CbQlToCriteriaImpl.convertCbQL wire it,
 * with the visitor and listener of this package.
 */
public class CbQLGrammarTest {

	private static cbQLParser.ParseContext parse(String cbQL) {
		cbQLLexer lexer = new cbQLLexer(new ANTLRInputStream(cbQL));
		cbQLParser parser = new cbQLParser(new CommonTokenStream(lexer));
		parser.setBuildParseTree(true);
		CbQLErrorListener errorListener = new CbQLErrorListener(cbQL);
		parser.addErrorListener(errorListener);
		cbQLParser.ParseContext tree = parser.parse();
		if (errorListener.getCbQLException() != null) {
			throw errorListener.getCbQLException();
		}
		return tree;
	}

	/** Names the conditions, functions and clauses the visitor is called for, in order. */
	private static final class ConditionVisitor extends cbQLBaseVisitor<List<String>> {
		@Override
		protected List<String> defaultResult() {
			return new ArrayList<String>();
		}

		@Override
		protected List<String> aggregateResult(List<String> aggregate, List<String> nextResult) {
			aggregate.addAll(nextResult);
			return aggregate;
		}

		@Override
		public List<String> visitConditional_expression(cbQLParser.Conditional_expressionContext ctx) {
			List<String> result = visitChildren(ctx);
			if (ctx.conditional_term().size() > 1) {
				result.add("OR/" + ctx.conditional_term().size());
			}
			return result;
		}

		@Override
		public List<String> visitConditional_term(cbQLParser.Conditional_termContext ctx) {
			List<String> result = visitChildren(ctx);
			if (ctx.conditional_factor().size() > 1) {
				result.add("AND/" + ctx.conditional_factor().size());
			}
			return result;
		}

		@Override
		public List<String> visitIn_expression(cbQLParser.In_expressionContext ctx) {
			List<String> result = defaultResult();
			result.add(ctx.string_expression().getText() + (ctx.NOT() != null ? " NOT" : "") + " IN " + ctx.inParam().size());
			return result;
		}

		@Override
		public List<String> visitComparison_expression(cbQLParser.Comparison_expressionContext ctx) {
			List<String> result = defaultResult();
			result.add(ctx.expressionField().getText() + " " + (ctx.comparison_operator() != null ? ctx.comparison_operator().getText() : ctx.NOT() != null ? "IS NOT NULL" : "IS NULL"));
			return result;
		}

		@Override
		public List<String> visitConditional_primary(cbQLParser.Conditional_primaryContext ctx) {
			List<String> result = visitChildren(ctx);
			if (ctx.cbQLFunctionName() != null) {
				result.add(ctx.cbQLFunctionName().STRING() + "(" + ctx.cbQLFunctionParameter().size() + ")");
			}
			return result;
		}

		@Override
		public List<String> visitGroupByClause(cbQLParser.GroupByClauseContext ctx) {
			List<String> result = defaultResult();
			result.add("GROUP BY " + ctx.groupByParam(0).getText());
			return result;
		}

		@Override
		public List<String> visitOrderByClause(cbQLParser.OrderByClauseContext ctx) {
			List<String> result = defaultResult();
			result.add("ORDER BY " + ctx.getChildCount());
			return result;
		}
	}

	@Test
	public void queriesDispatchToTheVisitorAndListener() {
		assertEquals(List.of("assignedTo =", "workItemStatus =", "workItemStatus =", "OR/2", "AND/2", "ORDER BY 3"),
				parse("(assignedTo = 'current user') AND (workItemStatus = 'Unset' OR workItemStatus = 'InProgress') ORDER BY modifiedAt DESC")
						.accept(new ConditionVisitor()));
		assertEquals(List.of("tracker.id IN 1", "isSuspected(2)", "AND/2"),
				parse("tracker.id IN (12) AND isSuspected(12, 'downstream')").accept(new ConditionVisitor()));
		assertEquals(List.of("project.id IN 1", "workItemStatus NOT IN 2", "ReleaseID IS NOT NULL", "AND/3", "GROUP BY 'Release'"),
				parse("SELECT ReleaseID AS 'Release', COUNT(1) AS COUNT WHERE project.id IN (1) AND workItemStatus NOT IN ('Resolved','Closed') "
						+ "AND ReleaseID IS NOT NULL GROUP BY 'Release'").accept(new ConditionVisitor()));

		// CbQlToCriteriaListener walks the tree for include expressions and the GROUP BY / ORDER BY clauses
		final List<String> walked = new ArrayList<String>();
		new ParseTreeWalker().walk(new cbQLBaseListener() {
			@Override
			public void exitIncludeExpression(cbQLParser.IncludeExpressionContext ctx) {
				walked.add(ctx.STRING() + ":" + ctx.NUMBER());
			}

			@Override
			public void exitOrderByClause(cbQLParser.OrderByClauseContext ctx) {
				walked.add("ORDER BY");
			}
		}, parse("include[1001] OR item.id IN (include[item:1002]) ORDER BY rank"));
		assertEquals(List.of("null:1001", "item:1002", "ORDER BY"), walked);
	}

	@Test
	public void treeHasTheShapeTheImplementationReads() {
		// the ORDER BY readers take child 0 as the keyword, then a field, its optional direction and a ',' in turn
		cbQLParser.OrderByClauseContext orderBy = parse("item.id IN (1) ORDER BY summary DESC, max(storyPoints)").orderByClause();
		assertEquals(5, orderBy.getChildCount());
		assertEquals("ORDER BY", orderBy.getChild(0).getText());
		assertInstanceOf(cbQLParser.OrderByDirectionContext.class, orderBy.getChild(2));
		assertEquals("max", ((cbQLParser.OrderByFieldContext) orderBy.getChild(4)).groupingFunction().groupingFunctionName().getText());

		// "-0d" is a short date (datetime_expression), not the arithmetic -0 followed by a stray d
		cbQLParser.Comparison_expressionContext overdue = comparison("endDate <= -0d");
		assertNull(overdue.simple_arithmetic_expression());
		cbQLParser.ShortDateExpressionContext shortDate = overdue.datetime_expression().functions_returning_datetime().shortDateExpression();
		assertNotNull(shortDate.MINUS());
		assertEquals("d", shortDate.shortDatePart().getText());
		assertNotNull(comparison("estimation > 10min").datetime_expression().functions_returning_datetime().shortDateExpression().shortDatePart().MIN());

		// a quoted value is a string (the resolvers parse dates themselves), a date only in BETWEEN
		cbQLParser.Comparison_expressionContext quoted = comparison("submittedAt > '2020-01-01'");
		assertNull(quoted.datetime_expression());
		assertInstanceOf(TerminalNode.class, quoted.string_expression().getChild(0));

		// START/END, NEXT/PREVIOUS and the unit are single tokens, as CbQLDateUtil.resolveDateExpression reads them
		cbQLParser.Functions_returning_datetimeContext relative = parse("modifiedAt BETWEEN '2020-01-01' AND end previous 2 month")
				.whereClause().conditional_expression().conditional_term(0).conditional_factor(0).conditional_primary()
				.simple_cond_expression().between_expression().datetime_expression(1).functions_returning_datetime();
		assertEquals("end previous 2 month", relative.startEndDate().getText() + " " + relative.nextPrevDate().getText() + " "
				+ relative.NUMBER() + " " + relative.partOfDate().getText());
	}

	private static cbQLParser.Comparison_expressionContext comparison(String cbQL) {
		return parse(cbQL).whereClause().conditional_expression().conditional_term(0).conditional_factor(0).conditional_primary()
				.simple_cond_expression().comparison_expression();
	}

	@Test
	public void malformedQueryFailsWithWrongCbQLException() {
		WrongCbQLException unclosed = assertThrows(WrongCbQLException.class, () -> parse("workItemStatus IN ('Resolved' AND summary LIKE 'x'"));
		assertEquals(1, unclosed.getLine());
		assertEquals(30, unclosed.getCharPositionInLine());
		assertEquals("AND", unclosed.getToken());

		// a character outside the language is reported by the parser, not dropped by the lexer
		assertEquals("#", assertThrows(WrongCbQLException.class, () -> parse("tracker.id = 1 #")).getToken());
		// ORDER BY comes last; a missing value is an error too
		assertThrows(WrongCbQLException.class, () -> parse("item.id IN (1) ORDER BY summary GROUP BY status"));
		assertThrows(WrongCbQLException.class, () -> parse("workItemStatus ="));
	}
}
