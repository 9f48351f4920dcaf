package com.oblavel.codebeamer.search.query.antlr.generated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.config.DatabaseConfig;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriteria;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLErrorListener;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQlToCriteriaImpl;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongCbQLException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldNameException;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLAbstractResolver;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLOrderbyResolver;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLTrackerItemSubmittedByEmailField;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLTrackerItemSimpleIdField;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLTrackerItemSummaryField;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The parser generated from cbQL.g4, wired as CbQLJsonImpl.convertCbQL and CbQlToCriteriaImpl.convertCbQL wire it,
 * and the project's visitor CbQlToCriteriaImpl on top of it.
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

	private static StaticApplicationContext appContext;

	/**
	 * What CbQLManager hands the project's visitor: the application context it takes its resolvers from (here only the
	 * field resolvers these queries use, which need no database), and DatabaseProviderFactory's provider for the SQL
	 * dialect, made from a Derby connection URL as DataSourceFactory makes it before the beans (CbQLOrderbyResolver reads
	 * it when its class is set up).
	 */
	@BeforeAll
	public static void resolvers() throws Exception {
		appContext = new StaticApplicationContext();
		appContext.registerSingleton("itemIds", CbQLTrackerItemSimpleIdField.class);
		appContext.registerSingleton("summary", CbQLTrackerItemSummaryField.class);
		appContext.registerSingleton("orderBy", CbQLOrderbyResolver.class);
		DatabaseConfig derby = new DatabaseConfig();
		derby.setConnectionURL("jdbc:derby:memory:cbql");
		Method initializeProvider = DatabaseProviderFactory.class.getDeclaredMethod("initializeProvider", DatabaseConfig.class, ApplicationContext.class);
		initializeProvider.setAccessible(true);
		initializeProvider.invoke(null, derby, appContext);
		appContext.refresh();
	}

	/** As CbQLManager.convertToCbqlCriteria converts a query. */
	private static CbQLCriteria toCriteria(String cbQL) {
		QueryContext queryContext = new QueryContext();
		queryContext.addParameter(QueryContext.PARAM_TYPE.USER, new UserDto());
		return new CbQlToCriteriaImpl(appContext, queryContext, new MockHttpServletRequest()).convertCbQL(cbQL);
	}

	@Test
	public void projectVisitorTurnsQueriesIntoCriteria() {
		CbQLCriteria where = toCriteria("item.id IN (1, 2) AND (summary LIKE '%it\\'s%' OR project.id = 3) ORDER BY summary DESC");
		assertEquals("TASK.id  IN (1,2) AND ( LOWER(TASK.summary)  LIKE '%it''s%'  OR TRACKER.proj_id = 3) AND 1 = 1", where.getCriteria());
		assertEquals("LOWER(TASK.summary) DESC NULLS FIRST ", where.getOrderBy());
		assertEquals(Set.of(), where.getUsedProjectIds()); // the OR branch without a project leaves the projects open

		CbQLCriteria grouped = toCriteria("SELECT summary, count(item.id) AS 'Items' WHERE project.id IN (3) GROUP BY summary "
				+ "ORDER BY count(item.id) DESC");
		assertEquals("TRACKER.proj_id = 3 AND 1 = 1", grouped.getCriteria());
		assertEquals(Set.of(3), grouped.getUsedProjectIds());
		assertEquals("( TASK.summary ) AS alias_0 , ( TASK.id ) AS alias_1000", grouped.getSelectClause().getExpression());
		assertEquals("(alias_0) AS alias_0 , count(alias_1000) AS alias_1000", grouped.getOuterSelect().getExpression());
		assertEquals(" GROUP BY alias_0", grouped.getGroupByClause().getExpression());
		assertEquals(CbQLGroupingFunction.COUNT, grouped.getGroupingFunctionsByAlias().get("Items"));
		assertTrue(grouped.getOrderBy().startsWith("COALESCE(DIST_TASK.alias_1000, "), grouped.getOrderBy());

		assertEquals("AND", assertThrows(WrongCbQLException.class, () -> toCriteria("item.id IN (1 AND summary LIKE 'x'")).getToken());
		assertThrows(WrongFieldNameException.class, () -> toCriteria("noSuchField = 1"));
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

	@Test
	public void aggregateOrderWithoutGroupBy() {
		CbQLCriteria counted = toCriteria("SELECT count(item.id) AS 'Items' WHERE project.id IN (3) ORDER BY count(item.id) DESC");
		assertEquals("TRACKER.proj_id = 3 AND 1 = 1", counted.getCriteria());
		assertTrue(counted.isAggregateOrder());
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

	@Test
	public void submittedByEmailFindsAnAddressWithAPlus() throws Exception {
		UserDto bond = new UserDto();
		bond.setId(7);
		bond.setEmail("james+bond@example.com");
		CbQLTrackerItemSubmittedByEmailField field = new CbQLTrackerItemSubmittedByEmailField();
		Field userDao = CbQLAbstractResolver.class.getDeclaredField("userDao");
		userDao.setAccessible(true);
		userDao.set(field, Proxy.newProxyInstance(UserDao.class.getClassLoader(), new Class<?>[] { UserDao.class }, (proxy, method, args) -> List.of(bond)));
		Method getSubmitterId = CbQLTrackerItemSubmittedByEmailField.class.getDeclaredMethod("getSubmitterId", List.class);
		getSubmitterId.setAccessible(true);
		assertEquals(List.of("7"), getSubmitterId.invoke(field, List.of("james+bond@example.com")));
	}
}
