/*
 * Converts a cbQL query string into a CbQLCriteria of SQL fragments by parsing it with the
 * generated ANTLR lexer and parser, then walking the tree with visitor methods that each return a
 * CbQLParseContext holding an expression string, tracker and project id sets, and projection
 * wrappers for HAVING. convertCbQL is the entry point: it first rewrites include expressions
 * through a listener and recurses on the new text, then visitParse builds the WHERE criteria
 * followed by either a plain ORDER BY or the SELECT, GROUP BY, ORDER BY and HAVING pieces. Field
 * names are mapped by Spring-supplied CbQLResolver beans tried in priority order, and function
 * calls by CbQLFunctionResolver beans. Visits share state through queryContext parameters and its
 * function stack, plus per-instance alias counters that are never reset.
 */
package com.oblavel.codebeamer.search.query.antlr.impl;

import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.search.query.antlr.CbQLConverter;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriteria;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLFunctionResolver;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.CbQLQueryHandler;
import com.oblavel.codebeamer.search.query.antlr.CbQLResolver;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.generated.cbQLBaseVisitor;
import com.oblavel.codebeamer.search.query.antlr.generated.cbQLLexer;
import com.oblavel.codebeamer.search.query.antlr.generated.cbQLParser;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.DuplicatedAliasException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.InvalidIncludeExpressionException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.InvalidProjectionParameter;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.MissingClauseException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.TooManyGroupingExpressionForAggregateOrderException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.TooManyTrackerCustomFieldGroupException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedHavingExpression;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongCbQLException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongDateException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldNameException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFunctionNameException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongOrderByFieldNameException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongQueryInIncludeException;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLOrderbyResolver;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLOrderbyResolver.ORDER_DIRECTION;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLOrderbyResolver.SPECIAL_ORDER_BY_FILTER;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLTrackerItemAbstractSimpleDateFieldResolver;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLTrackerItemCustomFieldResolver;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLTrackerItemEstimationResolver;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFunctionDto;
import com.oblavel.codebeamer.utils.CaseInsensitiveHashMap;
import com.oblavel.codebeamer.utils.Common;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * Tree visitor whose result type is CbQLParseContext: every visit method builds a fresh context,
 * and parent rules combine their children's expression strings, id sets and having wrappers into
 * their own.
 */
public class CbQlToCriteriaImpl extends cbQLBaseVisitor<CbQLParseContext> implements CbQLConverter<CbQLCriteria> {

	/**
	 * Prefix used in the COALESCE of an aggregate order, joined directly to the upper-cased alias,
	 * so alias_1000 gives NULL_GROUP_VALUE_HOLDERALIAS_1000.
	 */
	public static final String NULL_GROUP_VALUE_HOLDER ="NULL_GROUP_VALUE_HOLDER";
	
	/**
	 * Operator string handed to the resolvers for BETWEEN, with the two bounds as the value list,
	 * lower bound first.
	 */
	private static final String BETWEEN = "BETWEEN";
	/**
	 * Joins the factors of a conditional term, with a space on each side.
	 */
	private static final String AND = "AND";
	/**
	 * Joins the terms of a conditional expression, with a space on each side.
	 */
	private static final String OR = "OR";
	/**
	 * Accepted as a function name by isValidFunctionName, compared case-insensitively.
	 */
	private static final String EXISTS = "EXISTS";
	public static final Logger log = Logger.getLogger(CbQlToCriteriaImpl.class);
	/**
	 * One lock shared by the lazy initialisation of both static resolver lists.
	 */
	private static final Object MUTEX = new Object();

	private ApplicationContext appContext;
	private QueryContext queryContext;
	/**
	 * Used to render parsed and computed dates as database date literals.
	 */
	private DatabaseProvider db = DatabaseProviderFactory.getProvider();

	/**
	 * Counter behind getNextAlias, giving alias_0, alias_1 and so on; it is post-incremented and
	 * never reset, so every alias issued by one instance is distinct.
	 */
	private int sequence = 0;
	/**
	 * Counter for grouping-function aliases; it starts at 1000 so aggregate aliases (alias_1000,
	 * alias_1001) stay apart from ordinary ones until the ordinary counter itself reaches 1000.
	 */
	private int groupingFunctionAlias = 1000;

	/**
	 * Static, so the lists are built from the application context of whichever instance asks
	 * first, and every later instance reuses them.
	 */
	private static List<CbQLResolver> resolvers = null;
	private static List<CbQLFunctionResolver> functions = null;

	/**
	 * Stores the servlet request in the shared queryContext under SERVLET_REQUEST, where resolvers
	 * that receive queryContext can read it.
	 */
	public CbQlToCriteriaImpl(final ApplicationContext appContext, QueryContext queryContext, HttpServletRequest request) {
		this.appContext = appContext;
		this.queryContext = queryContext;

		queryContext.addParameter(QueryContext.PARAM_TYPE.SERVLET_REQUEST, request);
	}

	//TODO Preload if possible in Spring????
	public Collection<CbQLResolver> getResolvers() {
		// Double-checked lazy initialisation under MUTEX: the null check is repeated inside the
		// lock so two threads racing past the first check build the list only once.
		if (resolvers == null) {
			synchronized (MUTEX) {
				if (resolvers == null) {
					// Every CbQLResolver bean in the context is collected, then sorted ascending
					// by getPriority, so a resolver with priority 5 is tried before one with
					// priority 10 in getCbQLResolver, where the first match wins.
					resolvers = new ArrayList<CbQLResolver>(appContext.getBeansOfType(CbQLResolver.class).values());
					Collections.sort(resolvers, new Comparator<CbQLResolver>() {
						@Override
						public int compare(CbQLResolver o1, CbQLResolver o2) {
							return o1.getPriority() - o2.getPriority();
						}
					});
					// The published list is read-only, so callers iterating it cannot reorder or
					// change the shared static list.
					resolvers = Collections.unmodifiableList(resolvers);
				}
			}
		}
		return resolvers;
	}

	/**
	 * Same lazy scheme as getResolvers, but the list is not sorted, so function resolvers are
	 * tried in the order the context returns the beans.
	 */
	private Collection<CbQLFunctionResolver> getCbQLFunctionResolvers() {
		if (functions == null) {
			synchronized (MUTEX) {
				if (functions == null) {
					functions = new ArrayList<CbQLFunctionResolver>(appContext.getBeansOfType(CbQLFunctionResolver.class).values());
				}
			}
		}
		return functions;
	}

	/**
	 * Looked up from the context on every call rather than cached.
	 */
	private CbQLOrderbyResolver getOrderByResolver() {
		return appContext.getBean(CbQLOrderbyResolver.class);
	}

	private CbQLCriterion resolve(String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
		return resolve(cbQLVariable, cbQLOperator, cbQLValue, false);
	}

	/**
	 * Unescapes the variable and each value, then asks the first resolver that claims the
	 * unescaped name to build the criterion. A missing resolver and a resolver returning null both
	 * end in WrongFieldNameException carrying the original, still-escaped name.
	 */
	private CbQLCriterion resolve(String cbQLVariable, String cbQLOperator, List<String> cbQLValue, boolean onlyWithResolver) {
		CbQLCriterion ret = null;
		String unEscapedVariable =   CbQLStringUtil.trimAndUnEscapeLiteral(cbQLVariable);
		List<String> unEscaped = new ArrayList<String>(cbQLValue.size());

		for (String currentValue : cbQLValue ) {
			unEscaped.add(CbQLStringUtil.trimAndUnEscapeLiteral(currentValue));
		}
		CbQLResolver resolver = getCbQLResolver(unEscapedVariable);
		if (resolver != null) {
			ret =  resolver.resolve(queryContext, unEscapedVariable, cbQLOperator, unEscaped);
		}
		if (ret == null) {
			throw new WrongFieldNameException(cbQLVariable);
		}
		return ret;
	}


	/**
	 * Linear search over the priority-sorted resolvers; returns the first that accepts the name,
	 * or null when none does.
	 */
	public CbQLResolver getCbQLResolver(String unEscapedVariable) {
		CbQLResolver resolver = null;
		for (CbQLResolver cbQLResolver : getResolvers()) {
			if (cbQLResolver.resolvable(queryContext, unEscapedVariable)) {
				resolver = cbQLResolver;
				break;
			}
		}
		return resolver;
	}

	/**
	 * Same search as the name-based overload, but matching on a numeric field id.
	 */
	public CbQLResolver getCbQLResolver(Integer fieldId) {
		CbQLResolver resolver = null;
		for (CbQLResolver cbQLResolver : getResolvers()) {
			if (cbQLResolver.resolvable(queryContext, fieldId)) {
				resolver = cbQLResolver;
				break;
			}
		}
		return resolver;
	}

	/**
	 * Returns the first function resolver that accepts the function DTO, or null; callers turn
	 * null into WrongFunctionNameException or a false validity check.
	 */
	private CbQLFunctionResolver getCbQLFunctionResolver(CbQLFunctionDto cbQLFunctionDto) {
		CbQLFunctionResolver resolver = null;
		for (CbQLFunctionResolver cbQLFunctionResolver : getCbQLFunctionResolvers()) {
			if (cbQLFunctionResolver.resolvable(queryContext, cbQLFunctionDto)) {
				resolver = cbQLFunctionResolver;
				break;
			}
		}
		return resolver;
	}

	@Override
	public CbQLParseContext visitArithmetic_primary(cbQLParser.Arithmetic_primaryContext ctx) {
		CbQLParseContext cbqlContext = new CbQLParseContext();

        if(ctx.NUMBER() != null) {
            CbQLCriterion criterion = new CbQLCriterion(ctx.NUMBER().toString());
            cbqlContext.setCriterion(criterion);
        } else if(ctx.simple_arithmetic_expression() != null) {
            CbQLParseContext exprContext = visit(ctx.simple_arithmetic_expression());
            CbQLCriterion criterion = new CbQLCriterion("(" + exprContext.getCriterion().getExpression() + ")");
            cbqlContext.setCriterion(criterion);
        }

		return cbqlContext;
	}

	@Override
	public CbQLParseContext visitArithmetic_factor(cbQLParser.Arithmetic_factorContext ctx) {
		CbQLParseContext ret = new CbQLParseContext();
		CbQLCriterion criterion = null;

		if(ctx.string_expression() != null) {
			CbQLParseContext stringCtx = visit(ctx.string_expression());
			criterion = new CbQLCriterion(stringCtx.getCriterion().getExpression());
		} else if(ctx.arithmetic_primary() != null) {
			TerminalNode minus = ctx.MINUS();
			CbQLParseContext stringCtx = visit(ctx.arithmetic_primary());
			criterion = new CbQLCriterion((minus == null ? "" : "-") + stringCtx.getCriterion().getExpression());
		} 
		ret.setCriterion(criterion);
		return ret;
	}

	@Override
	public CbQLParseContext visitSimple_arithmetic_expression(cbQLParser.Simple_arithmetic_expressionContext ctx) {
		CbQLParseContext ret = new CbQLParseContext();

		List<cbQLParser.Arithmetic_factorContext> factors = ctx.arithmetic_factor();
		List<cbQLParser.Arithmetic_opContext> ops = ctx.arithmetic_op();
		CbQLParseContext factorCtx = null;
		StringBuilder sb = new StringBuilder();

		for(int i = 0; i<factors.size(); i++) {
			factorCtx = visit(factors.get(i));
			sb.append(factorCtx.getCriterion().getExpression());
			if(ops.size() > i) {
				sb.append(ops.get(i).children.get(0));
			}
		}

		CbQLCriterion criterion = new CbQLCriterion(sb.toString());

		ret.setCriterion(criterion);
		return ret;
	}

	@Override
	public CbQLParseContext visitBetween_expression(cbQLParser.Between_expressionContext ctx) {
		CbQLParseContext ret = new CbQLParseContext();
		List<? extends ParserRuleContext> rules = ctx.datetime_expression();

		String betweenField = visit(ctx.string_expression()).getCriterion().getExpression();
		List<String> betweenValues = new ArrayList<String>(2);
		try {
			betweenValues.add(visit(rules.get(0)).getCriterion().getExpression());
			betweenValues.add(visit(rules.get(1)).getCriterion().getExpression());
		} catch (WrongDateException e) {
		    throw new WrongFieldValueException(betweenField, e.getDateValue());
        }
		CbQLCriterion criterion = resolve(betweenField, BETWEEN, betweenValues, true);
		ret.setCriterion(criterion);
		return ret;
	}

	@Override
	public CbQLParseContext visitDatetime_expression(cbQLParser.Datetime_expressionContext ctx) {
		CbQLParseContext ret = new CbQLParseContext();
		CbQLCriterion criterion = null;

		if(ctx.STRINGLITERAL() != null) {
			String dateString = ctx.STRINGLITERAL().toString();
			try {
				Date date = CbQLDateUtil.parse(CbQLStringUtil.trimLiteral(dateString));
				criterion = new CbQLCriterion(db.databaseString(date));
			} catch (ParseException e) {
			    throw new WrongDateException(dateString);
			}
		} else if(ctx.functions_returning_datetime() != null) {
			criterion = visit(ctx.functions_returning_datetime()).getCriterion();
		}

		ret.setCriterion(criterion);
		return ret;
	}

	@Override
	public CbQLParseContext visitFunctions_returning_datetime(cbQLParser.Functions_returning_datetimeContext ctx) {
		CbQLParseContext ret = new CbQLParseContext();

		UserDto user = (UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER);
		TimeZone timeZone = user.getTimeZone();

		Calendar cal = Calendar.getInstance();

		// Neither NOW nor the short form, so the start/end, next/previous and part-of-date
		// keywords, with the optional count, define the date.
		if(ctx.NOW()==null && ctx.shortDateExpression() == null) {
			TerminalNode startOrEnd = (TerminalNode) ctx.startEndDate().getChild(0);
			TerminalNode nextOrPrev = (TerminalNode) ctx.nextPrevDate().getChild(0);
			TerminalNode partOfDate = (TerminalNode) ctx.partOfDate().getChild(0);

			cal = CbQLDateUtil.resolveDateExpression(startOrEnd, nextOrPrev, ctx.NUMBER(), partOfDate);
		}
		if(ctx.shortDateExpression() != null) {
			// The sign defaults to "+" unless a MINUS token is present.
			String sign = ctx.shortDateExpression().MINUS() != null ? "-" : "+";
			cal = CbQLDateUtil.resolveShortDateExpression(
					sign,
					ctx.shortDateExpression().NUMBER().toString(),
					ctx.shortDateExpression().shortDatePart().getText(),
					timeZone);
		}

		CbQLCriterion criterion = new CbQLCriterion(db.databaseString(cal.getTime()));
		ret.setCriterion(criterion);
		return ret;
	}


	@Override
	public CbQLParseContext visitComparison_expression(cbQLParser.Comparison_expressionContext ctx) {
		CbQLParseContext ret = new CbQLParseContext();
		List<ParserRuleContext> subContext = new ArrayList<ParserRuleContext>(2);

		if (ctx.expressionField() != null && ctx.expressionField().string_expression() != null) {
			subContext.add(ctx.expressionField().string_expression());
		}
		if(ctx.string_expression() != null) {
			subContext.add(ctx.string_expression());
		}
		if(ctx.simple_arithmetic_expression() != null) {
			subContext.add(ctx.simple_arithmetic_expression());
		}
		if(ctx.datetime_expression() != null) {
			subContext.add(ctx.datetime_expression());
		}
		if(ctx.includeExpression() != null) {
			subContext.add(ctx.includeExpression());
		}

		CbQLParseContext parseCtx = visit(subContext.get(0));

		// RESOLVED_DATE tells resolvers whether the value is already a database date string; the
		// identity check only passes when the right-hand operand is the datetime subtree. The
		// finally block removes the flag so it never leaks into a later comparison.
		if (subContext.size() > 1 && subContext.get(1) == ctx.datetime_expression()) {
			queryContext.addParameter(QueryContext.PARAM_TYPE.RESOLVED_DATE, Boolean.TRUE);
		} else {
			queryContext.addParameter(QueryContext.PARAM_TYPE.RESOLVED_DATE, Boolean.FALSE);
		}

		CbQLCriterion criterion = null;

		try {
			// With no comparison operator the rule is an IS [NOT] NULL test, and the operator is
			// built from the tokens and lower-cased, so IS NOT NULL becomes "is not null".
			String operator = ctx.comparison_operator() != null ? ctx.comparison_operator().children.get(0).toString() : null;
			if (operator == null) {
				operator = ctx.IS().toString() + " " + (ctx.NOT() != null ? ctx.NOT().toString() + " " : "") + ctx.NULL().toString();
				operator = operator.toLowerCase();
			}
			String variable = parseCtx.getCriterion().getExpression();

			CbQLResolver resolver = getCbQLResolver(variable);
			CbQLFunctionDto functionDto = getFunction(ctx.expressionField());

			// Estimation values get a single value. A positive short date expression goes through
			// resolveShortTime, an arithmetic expression uses its text, IS NULL uses the operator
			// itself, and anything else throws WrongFieldValueException. A quoted date, or a short
			// form with a minus sign, reaches neither branch and leaves the value list empty.
			if (resolver != null && resolver instanceof CbQLTrackerItemEstimationResolver) {
				// special case, for some reason the atomic value in "Estimation > ..." has to be converted to HHMM
				final List<String> valueHolder = new ArrayList<String>(1);

				if (ctx.datetime_expression() != null
						&& ctx.datetime_expression().functions_returning_datetime() != null) {
					cbQLParser.ShortDateExpressionContext shortContext = ctx.datetime_expression().functions_returning_datetime().shortDateExpression();
					if (shortContext != null && shortContext.MINUS() == null) {
						valueHolder.add(CbQLDateUtil.resolveShortTime(shortContext.NUMBER().toString(), shortContext.shortDatePart().getText()));
					}
				} else if (ctx.simple_arithmetic_expression() != null) {
					valueHolder.add(visit(ctx.simple_arithmetic_expression()).getCriterion().getExpression());
				} else if (ctx.IS() != null) {
					valueHolder.add(operator);
				} else {
					throw new WrongFieldValueException(variable, null);
				}

				// In the having phase the field is projected with the function on top of
				// queryContext's function stack and given a fresh alias. The wrapper is stored
				// under its field name so visitHavingClause can add the projection to the inner
				// select, and the clause compares against that alias.
				if (isHavingPhase()) {
					CbQLProjectionWrapper projectionCriteria = resolver.getProjectionCriteria(variable, queryContext.peekCbQLFunction() != null ? queryContext.peekCbQLFunction().getFunctionName() : null);
					projectionCriteria.setAlias(getNextAlias());
					ret.getHavingWrappers().put(projectionCriteria.getField(), projectionCriteria);
					criterion = resolver.buildHavingClause(queryContext, projectionCriteria.getAlias(),
							variable, ctx.comparison_operator().children.get(0).toString(), valueHolder, functionDto);
				} else {
					criterion = resolve(variable, operator, valueHolder);
				}

			} else {
				
				List<String> values = null;
				// With two operands the value is the rendered right-hand side; otherwise this is
				// an IS [NOT] NULL test and the operator string is passed as the value too.
				if (subContext.size() == 2) {
					values =  Collections.singletonList(visit(subContext.get(1)).getCriterion().getExpression());
				} else {
					values =  Collections.singletonList(operator);
				}
				
				if (isHavingPhase()) {
					//this isn't where .. phase but an having ... phase
					CbQLProjectionWrapper projectionCriteria;
					// Custom-field resolvers build their projection through specialProjection with
					// the quote-trimmed name; every other resolver uses the generic
					// getProjectionCriteria.
					if (resolver instanceof CbQLTrackerItemCustomFieldResolver) {
						projectionCriteria = ((CbQLTrackerItemCustomFieldResolver) resolver).specialProjection(queryContext, CbQLStringUtil.trimLiteral(variable), queryContext.peekCbQLFunction() != null ? queryContext.peekCbQLFunction().getFunctionName() : null);
					} else {
						projectionCriteria = resolver.getProjectionCriteria(variable, queryContext.peekCbQLFunction() != null ? queryContext.peekCbQLFunction().getFunctionName() : null);
					}
					projectionCriteria.setAlias(getNextAlias());
					ret.getHavingWrappers().put(projectionCriteria.getField(), projectionCriteria);
					criterion = resolver.buildHavingClause(queryContext, projectionCriteria.getAlias(),
							variable, operator,
							values, functionDto);

					// A resolver that cannot express this comparison in HAVING returns null, which
					// is reported with the field and function name.
					if (criterion == null) {
						throw new UnsupportedHavingExpression(variable, functionDto.getFunctionName());
					}
					
				} else {
					// Ordinary WHERE phase: the field, operator and single value are resolved into
					// a criterion.
					criterion = resolve(parseCtx.getCriterion().getExpression(), operator, values);
				}
			}
		} finally {
			queryContext.removeParameter(QueryContext.PARAM_TYPE.RESOLVED_DATE);
		}

		ret.setCriterion(criterion);
		return ret;
	}

	/**
	 * Returns a DTO holding only the name of the function applied to the compared field, taken
	 * from a STRING or MIN token, or null when the field has no function.
	 */
	private CbQLFunctionDto getFunction(cbQLParser.ExpressionFieldContext expressionFieldContext) {
		CbQLFunctionDto ret = null;
		if(expressionFieldContext != null && expressionFieldContext.cbQLFunctionName() != null) {
			String functionName;
			if(expressionFieldContext.cbQLFunctionName().STRING() != null) {
				functionName = expressionFieldContext.cbQLFunctionName().STRING().toString();
			} else {
				functionName = expressionFieldContext.cbQLFunctionName().MIN().toString();
			}
			ret = new CbQLFunctionDto(functionName);
		}
		return ret;
	}

	@Override
	public CbQLParseContext visitString_expression(cbQLParser.String_expressionContext ctx) {
		CbQLParseContext ret = new CbQLParseContext();
		ParseTree expr = ctx.children.get(0);

		CbQLCriterion criterion;

		if(expr instanceof TerminalNode) {
			criterion = new CbQLCriterion(expr.toString());
		} else {
			criterion = visit(expr).getCriterion();
		}
		ret.setCriterion(criterion);
		return ret;
	}

	@Override
	public CbQLParseContext visitConditional_primary(cbQLParser.Conditional_primaryContext ctx) {
		CbQLParseContext ret = new CbQLParseContext();
		CbQLCriterion criterion = null;



		String cbQLFunctionName = null;
		if(ctx.cbQLFunctionName() != null) {
			if(ctx.cbQLFunctionName().STRING() != null) {
				cbQLFunctionName = ctx.cbQLFunctionName().STRING().toString();
			} else {
				cbQLFunctionName = ctx.cbQLFunctionName().MIN().toString();
			}
		}

		// Depth before the optional push; after the body the stack is expected to be exactly one
		// deeper.
		int stackSize = queryContext.getStackSize();
		try {
			if (cbQLFunctionName != null) {
				if (isValidFunctionName(cbQLFunctionName)) {
					queryContext.pushCbQLFunction(new CbQLFunctionDto(cbQLFunctionName));
				} else {
					throw new WrongFunctionNameException(cbQLFunctionName);
				}
			}

			if(ctx.simple_cond_expression()!= null) {
				CbQLParseContext simplCond = visit(ctx.simple_cond_expression());
				criterion = simplCond.getCriterion();
				ret.getHavingWrappers().putAll(simplCond.getHavingWrappers());
			} else if(ctx.conditional_expression()!= null){
				CbQLParseContext cond = visit(ctx.conditional_expression());
				criterion = new CbQLCriterion("(" + cond.getCriterion().getExpression() + ")");
				criterion.setUsedTrackerIds(cond.getCriterion().getUsedTrackerIds());
				criterion.setUsedProjectIds(cond.getCriterion().getUsedProjectIds());
		
			} else if(ctx.cbQLFunctionName() != null) {
				// Each parameter's raw text is unescaped before the DTO is built, and the name is
				// unescaped too, so resolvers compare plain values.
				List<String> functionParameters = new ArrayList<String>();
				for(cbQLParser.CbQLFunctionParameterContext functionParameter : ctx.cbQLFunctionParameter()) {
					functionParameters.add(CbQLStringUtil.trimAndUnEscapeLiteral(visit(functionParameter).getCriterion().getExpression()));
				}
				CbQLFunctionDto functionDto = new CbQLFunctionDto(CbQLStringUtil.trimAndUnEscapeLiteral(cbQLFunctionName), functionParameters);
				CbQLFunctionResolver functionResolver = getCbQLFunctionResolver(functionDto);
				if (functionResolver != null) {
					criterion = functionResolver.resolve(queryContext, functionDto);
				} else {
					throw new WrongFunctionNameException(functionDto.getFunctionName());
				}
			}
		} finally {
			if (cbQLFunctionName != null) {
				// A depth mismatch is only logged. The pop happens only if the top entry still
				// carries this function's name, so an unexpected entry is left in place rather
				// than removing the wrong function.
				if (queryContext.getStackSize() - 1 != stackSize) {
					log.warn("Something modify the cbQL function stack!");
				}
				if ( queryContext.peekCbQLFunction()!=null && queryContext.peekCbQLFunction().getFunctionName().equals(cbQLFunctionName)) {
					queryContext.popCbQLFunction();
				}
			}
		}

		ret.setCriterion(criterion);
		return ret;
	}

	/**
	 * A name is valid if any function resolver accepts it, if it equals EXISTS ignoring case, or
	 * if it matches, ignoring case, any name of a date-part or date-truncation function in the
	 * date resolver's enums.
	 */
	private boolean isValidFunctionName(String cbQLFunctionName) {
		CbQLFunctionDto functionDto = new CbQLFunctionDto(CbQLStringUtil.trimAndUnEscapeLiteral(cbQLFunctionName));
		CbQLFunctionResolver functionResolver = getCbQLFunctionResolver(functionDto);
		if (functionResolver != null) {
			return true;
		}

		if (EXISTS.equalsIgnoreCase(cbQLFunctionName)) {
			return true;
		}

		for(CbQLTrackerItemAbstractSimpleDateFieldResolver.DatePartEnum datePartEnum : CbQLTrackerItemAbstractSimpleDateFieldResolver.DatePartEnum.values()) {
			for (String currentDatePartFunction : datePartEnum.getNames()) {
				if (currentDatePartFunction.equalsIgnoreCase(cbQLFunctionName)) {
					return true;
				}
			}
		}
		for(CbQLTrackerItemAbstractSimpleDateFieldResolver.DateTruncateFunction dateTruncateFunction : CbQLTrackerItemAbstractSimpleDateFieldResolver.DateTruncateFunction.values()) {
			for (String dateTruncateFunctionName : dateTruncateFunction.getNames()) {
				if (dateTruncateFunctionName.equalsIgnoreCase(cbQLFunctionName)) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public CbQLParseContext visitCbQLFunctionParameter(cbQLParser.CbQLFunctionParameterContext ctx) {
		CbQLParseContext ret = new CbQLParseContext();
		CbQLCriterion criterion = new CbQLCriterion(ctx.getChild(0).toString());

		ret.setCriterion(criterion);
		return ret;
	}

	@Override
	public CbQLParseContext visitConditional_factor(cbQLParser.Conditional_factorContext ctx) {
		CbQLParseContext ret = new CbQLParseContext();
		CbQLParseContext condPrimary = visit(ctx.conditional_primary());
		ret.setCriterion(condPrimary.getCriterion());
		ret.setHavingWrappers(condPrimary.getHavingWrappers());
		return ret;
	}

	@Override
	public CbQLParseContext visitSimple_cond_expression(cbQLParser.Simple_cond_expressionContext ctx) {
		return visit(ctx.children.get(0));
	}

	@Override
	public CbQLParseContext visitConditional_term(cbQLParser.Conditional_termContext ctx) {
		CbQLParseContext ret = new CbQLParseContext();
		StringBuilder sb = new StringBuilder();
		List<cbQLParser.Conditional_factorContext> terms = ctx.conditional_factor();
		Set<Integer> trackerIds = null;
		Set<Integer> projectIds = null;
		for(int i= 0; i< terms.size(); i++) {
			CbQLParseContext subResult = visit(terms.get(i));
			sb.append(subResult.getCriterion().getExpression());
			ret.getHavingWrappers().putAll(subResult.getHavingWrappers());
			if(i<terms.size()-1){
				sb.append(" ").append(AND).append(" ");
			}
			if (!subResult.getCriterion().getUsedTrackerIds().isEmpty()) {
				if (trackerIds == null) {
					trackerIds = new HashSet<Integer>();
					trackerIds.addAll(subResult.getCriterion().getUsedTrackerIds());
				} else {
					trackerIds.retainAll(subResult.getCriterion().getUsedTrackerIds());
				}
			}
			if (!subResult.getCriterion().getUsedProjectIds().isEmpty()) {
				if (projectIds == null) {
					projectIds = new HashSet<Integer>();
					projectIds.addAll(subResult.getCriterion().getUsedProjectIds());
				} else {
					projectIds.retainAll(subResult.getCriterion().getUsedProjectIds());
				}
			}
		}
		CbQLCriterion criterion = new CbQLCriterion(sb.toString());
		criterion.setUsedTrackerIds(trackerIds);
		criterion.setUsedProjectIds(projectIds);
		ret.setCriterion(criterion);
		return ret;
	}

	@Override
	public CbQLParseContext visitIn_expression(cbQLParser.In_expressionContext ctx) {
		CbQLParseContext ret = new CbQLParseContext();
		List<cbQLParser.InParamContext> inClauseElements = ctx.inParam();
		if(ctx.includeExpression() != null ) {
            String inParamString = visit(ctx.includeExpression()).getCriterion().getExpression();
            try {
				String tmpInExpression = "item.id in (" + inParamString + ")";
				cbQLLexer lexer = new cbQLLexer(new ANTLRInputStream(tmpInExpression));
	    	    cbQLParser parser = new cbQLParser(new CommonTokenStream( lexer ) );
	    	    parser.setBuildParseTree(true);
	    	    CbQLErrorListener errorListener = new CbQLErrorListener(tmpInExpression);
	            parser.addErrorListener(errorListener);

	    	    cbQLParser.In_expressionContext tmpParsedInClause = parser.in_expression();
				if (errorListener.getCbQLException() != null || tmpParsedInClause.includeExpression() != null ) {
	    	    	throw errorListener.getCbQLException();
	    	    }
				inClauseElements =  tmpParsedInClause.inParam();
            } catch (Exception e) {
                throw new InvalidIncludeExpressionException(inParamString);
            }
        }

        List<String> inClauseParams = new ArrayList<String>(inClauseElements.size());
		for (int i=0; i< inClauseElements.size(); i++) {
			inClauseParams.add(visit(inClauseElements.get(i)).getCriterion().getExpression());
		}

		// IN maps to the equality operator and NOT IN to the inequality operator, with every
		// listed value passed to the resolver in one call.
		CbQLCriterion criterion = resolve(visit(ctx.string_expression()).getCriterion().getExpression(), ctx.NOT() == null ? CbQLOperator.EQ.getCbQlOp() : CbQLOperator.NOT_EQ.getCbQlOp(), inClauseParams);

		ret.setCriterion(criterion);
		return ret;
	}

	@Override
	public CbQLParseContext visitConditional_expression(cbQLParser.Conditional_expressionContext ctx) {
		CbQLParseContext ret = new CbQLParseContext();
		StringBuilder sb = new StringBuilder();
		List<cbQLParser.Conditional_termContext> terms =ctx.conditional_term();
		Set<Integer> trackerIds = new HashSet<Integer>();
		Set<Integer> projectIds = new HashSet<Integer>();
		for(int i= 0; i< terms.size(); i++) {
			CbQLParseContext subResult = visit(terms.get(i));
			sb.append(subResult.getCriterion().getExpression());
			ret.getHavingWrappers().putAll(subResult.getHavingWrappers());
			if(i<terms.size()-1){
				sb.append(" ").append(OR).append(" ");
			}
			if (!subResult.getCriterion().getUsedTrackerIds().isEmpty() && trackerIds != null) {
					trackerIds.addAll(subResult.getCriterion().getUsedTrackerIds());
			} else if (subResult.getCriterion().getUsedTrackerIds().isEmpty()) {
				trackerIds = null;
			}
			if (!subResult.getCriterion().getUsedProjectIds().isEmpty() && projectIds != null) {
				projectIds.addAll(subResult.getCriterion().getUsedProjectIds());
			} else if (subResult.getCriterion().getUsedProjectIds().isEmpty()) {
				projectIds = null;
			}
		}
		CbQLCriterion criterion = new CbQLCriterion(sb.toString());
		ret.setCriterion(criterion);
		criterion.setUsedTrackerIds(trackerIds);
		criterion.setUsedProjectIds(projectIds);
		return ret;
	}

	@Override
	public CbQLParseContext visitLikeExpression(cbQLParser.LikeExpressionContext ctx) {
		CbQLParseContext ret = new CbQLParseContext();

		StringBuilder sb = new StringBuilder();
		if (ctx.NOT() != null) {
			sb.append("NOT ");
		}
		sb.append("LIKE");

		String variable = visit(ctx.string_expression()).getCriterion().getExpression();
		String value;
		if (ctx.STRINGLITERAL() != null) {
			value =  ctx.STRINGLITERAL().toString();
		} else {
			value = visit(ctx.includeExpression()).getCriterion().getExpression();
		}
		CbQLCriterion crit = resolve(variable, sb.toString(), Collections.singletonList(value));

		ret.setCriterion(crit);
		return ret;
	}

	@Override
	public CbQLParseContext visitName(cbQLParser.NameContext ctx) {
		CbQLParseContext ret = new CbQLParseContext();

		StringBuilder sb = new StringBuilder(ctx.tableName().getChild(0).toString());
		sb.append(".").append(ctx.fieldName().getChild(0).toString());

		String cbQlVariable = sb.toString();
		if (getCbQLResolver(CbQLStringUtil.trimAndUnEscapeLiteral(cbQlVariable)) == null) {
			throw new WrongFieldNameException(cbQlVariable);
		}
		CbQLCriterion criterion = new CbQLCriterion(cbQlVariable);

		ret.setCriterion(criterion);
		return ret;
	}

	@Override
	public CbQLParseContext visitTableName(cbQLParser.TableNameContext ctx) {
		CbQLParseContext ret = new CbQLParseContext();
		CbQLCriterion criterion = new CbQLCriterion(ctx.children.get(0).toString());
		ret.setCriterion(criterion);
		return ret;
	}

	@Override
	public CbQLParseContext visitFieldName(cbQLParser.FieldNameContext ctx) {
		CbQLParseContext ret = new CbQLParseContext();
		String fieldName = ctx.children.get(0).toString();
		String unEscapedVariable = CbQLStringUtil.trimAndUnEscapeLiteral(fieldName);
		if (getCbQLResolver(unEscapedVariable) == null) {
			throw new WrongFieldNameException(fieldName);
		}
		CbQLCriterion criterion = new CbQLCriterion(fieldName);
		ret.setCriterion(criterion);
		return ret;
	}

	@Override
	public CbQLParseContext visitInParam(cbQLParser.InParamContext ctx) {
		StringBuilder sb = new StringBuilder();
		if(ctx.STRING()!=null){
			sb.append("'").append(ctx.STRING()).append("'");
		} else if(ctx.STRINGLITERAL()!=null){
			sb.append(ctx.STRINGLITERAL().toString());
		} else {
			sb.append(ctx.NUMBER().toString());
		}

		CbQLParseContext ret = new CbQLParseContext();
		CbQLCriterion criterion = new CbQLCriterion(sb.toString());
		ret.setCriterion(criterion);
		return ret;
	}

	@Override
	public CbQLParseContext visitExistsExpression(cbQLParser.ExistsExpressionContext ctx) {
		String innerSelect = visit(ctx.conditional_expression()).getCriterion().getExpression();
		String taskTableAlias = getNextAlias().toUpperCase();
		String trackerTableAlias = getNextAlias().toUpperCase();
		String projectTableAlias = getNextAlias().toUpperCase();
		String referenceTableAlias = getNextAlias().toUpperCase();

		// The leading space lets a TASK., TRACKER. or PROJECT. prefix at the very start match the
		// pattern, which needs one whitespace or non-word character before the prefix.
		innerSelect = " " + innerSelect;
		// Repoints the inner condition at the subquery's own tables, so " TASK.status = 1" becomes
		// " ALIAS_3.status = 1". The match is case-sensitive, and the correlation clauses are
		// appended only afterwards, so their TASK.id still refers to the outer query's row.
		innerSelect = innerSelect.replaceAll("([\\s\\W])TASK\\.", "$1" + taskTableAlias + ".");
		innerSelect = innerSelect.replaceAll("([\\s\\W])TRACKER\\.", "$1" + trackerTableAlias + ".");
		innerSelect = innerSelect.replaceAll("([\\s\\W])PROJECT\\.", "$1" + projectTableAlias + ".");



		StringBuilder sb = new StringBuilder();
		if (ctx.NOT() != null) {
			sb.append(" NOT ");
		}
		sb.append(" EXISTS(");

		sb.append("SELECT 1 FROM task ").append(taskTableAlias);
		sb.append(" INNER JOIN object_reference ").append(referenceTableAlias);
		sb.append(" ON ").append(referenceTableAlias).append(".from_id = ").append(taskTableAlias).append(".id ");
		sb.append(" INNER JOIN object ").append(referenceTableAlias).append("_o ON ");
		sb.append(referenceTableAlias).append("_o.id = ").append(referenceTableAlias).append(".assoc_id AND ")
				.append(referenceTableAlias).append("_o.deleted = 0");
		sb.append(" INNER JOIN task_type ").append(trackerTableAlias);
		sb.append(" ON ").append(trackerTableAlias).append(".id = ").append(taskTableAlias).append(".type_id ");
		sb.append(" INNER JOIN project ").append(projectTableAlias);
		sb.append(" ON ").append(projectTableAlias).append(".proj_id = ").append(trackerTableAlias).append(".proj_id ");
		sb.append(" WHERE ").append(innerSelect);
		sb.append(" AND ").append(referenceTableAlias).append(".to_id = ").append("TASK.id");

		sb.append(" UNION ALL ");

		sb.append("SELECT 1 FROM task ").append(taskTableAlias);
		sb.append(" INNER JOIN object_reference ").append(referenceTableAlias);
		sb.append(" ON ").append(referenceTableAlias).append(".to_id = ").append(taskTableAlias).append(".id ");
		sb.append(" INNER JOIN object ").append(referenceTableAlias).append("_o ON ");
		sb.append(referenceTableAlias).append("_o.id = ").append(referenceTableAlias).append(".assoc_id AND ")
				.append(referenceTableAlias).append("_o.deleted = 0");
		sb.append(" INNER JOIN task_type ").append(trackerTableAlias);
		sb.append(" ON ").append(trackerTableAlias).append(".id = ").append(taskTableAlias).append(".type_id ");
		sb.append(" INNER JOIN project ").append(projectTableAlias);
		sb.append(" ON ").append(projectTableAlias).append(".proj_id = ").append(trackerTableAlias).append(".proj_id ");
		sb.append(" WHERE ").append(innerSelect);
		sb.append(" AND ").append(referenceTableAlias).append(".from_id = ").append("TASK.id");

		sb.append(")");



		CbQLParseContext ret = new CbQLParseContext();
		ret.setCriterion(new CbQLCriterion(sb.toString()));
		return ret;
	}

	/**
	 * Case-insensitive placeholders in an included item's description, replaced with that item's
	 * project id and tracker id.
	 */
	public static final Pattern  includeProjectIdPattern = Pattern.compile("\\$\\{currentProjectId\\}", Pattern.CASE_INSENSITIVE);
	public static final Pattern  includeTrackerIdPattern = Pattern.compile("\\$\\{currentTrackerId\\}", Pattern.CASE_INSENSITIVE);

	@Override
	public CbQLParseContext visitIncludeExpression(cbQLParser.IncludeExpressionContext ctx) {
		return getIncludeExpressionResult(queryContext, ctx);
	}

	public static CbQLParseContext getIncludeExpressionResult(QueryContext queryContext,
			cbQLParser.IncludeExpressionContext ctx) {
		Integer referredItemId = Common.tryToCreateInteger(ctx.NUMBER().toString().trim());
		if (referredItemId == null) {
			throw new InvalidIncludeExpressionException(ctx.NUMBER().toString());
		}
		TerminalNode objectType = ctx.STRING();
        UserDto user = (UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER);
        String description;

        if (objectType == null || objectType.getText().equalsIgnoreCase("item")) {
			TrackerItemDto item = TrackerItemDaoImpl.getInstance().findById(user, referredItemId);
			if (item == null) {
				throw new InvalidIncludeExpressionException(ctx.NUMBER().toString());
			}

			//macro substitution
			description = item.getDescription();
			if (StringUtils.isBlank(description)){
				throw new InvalidIncludeExpressionException(ctx.NUMBER().toString());
			}
			description = includeProjectIdPattern.matcher(description).replaceAll(item.getTracker().getProject().getId().toString());
			description = includeTrackerIdPattern.matcher(description).replaceAll(item.getTracker().getId().toString());
		} else {
			ArtifactDto artifact = ArtifactDaoImpl.getInstance().findById(user, referredItemId);
			
			if (artifact == null ||  !artifact.isA(29)) {
				throw new InvalidIncludeExpressionException(objectType + ":" + ctx.NUMBER().toString());
			} else {
				description = CbQLManager.narrow(artifact).getQuery();
			}
        }

		CbQLParseContext ret = new CbQLParseContext();
		ret.setCriterion(new CbQLCriterion(description));
		return ret;
	}

	@Override
	public CbQLParseContext visitWhereClause(cbQLParser.WhereClauseContext ctx) {
		CbQLParseContext result = visit(ctx.conditional_expression());
		if (queryContext.getParameter(QueryContext.PARAM_TYPE.EXTERNAL_ITEM_ID_FILTER) != null &&
				queryContext.getParameter(QueryContext.PARAM_TYPE.EXTERNAL_ITEM_ID_FILTER) instanceof Criterion) {
			String originalExpression = result.getCriterion().getExpression();
			CbQLCriterion criterion = new CbQLCriterion("(" + originalExpression + ") AND (" + ((Criterion)queryContext.getParameter(QueryContext.PARAM_TYPE.EXTERNAL_ITEM_ID_FILTER)).getExpression() + " ) ");
			criterion.setUsedTrackerIds(result.getCriterion().getUsedTrackerIds());
			criterion.setUsedProjectIds(result.getCriterion().getUsedProjectIds());
			result.setCriterion(criterion);
			
		}
		return result;
	}

	@Override
	public CbQLParseContext visitOrderByClause(cbQLParser.OrderByClauseContext ctx) {
		return visitOrderByClause(ctx, null);
	}

	/**
	 * This is called from where... order by clause
	 */
	public CbQLParseContext visitOrderByClause(cbQLParser.OrderByClauseContext ctx, Set<Integer> usedTrackerIds) {
		return visitOrderByClause(ctx, null, null, null, null, usedTrackerIds);
	}
	
	private CbQLParseContext visitOrderByClause(cbQLParser.OrderByClauseContext ctx, Map<String, CbQLProjectionWrapper> groupByFieldWrappers, Map<String, CbQLProjectionWrapper> groupByAliasWrappers, List<String>groupByAliases,  Map<String, CbQLProjectionWrapper> aggregationWrappers) {
		return visitOrderByClause(ctx, groupByFieldWrappers, groupByAliasWrappers, groupByAliases, aggregationWrappers, null);
	}

	/**
	 * Builds ORDER BY orders and the predefined group comparators into a new root criteria. Each
	 * order-by field is classified as a special filter, an aggregate order, a grouped field or a
	 * simple field. Then, for every GROUP BY alias in GROUP BY order, an order and a comparator
	 * are chosen, and finally the simple orders are appended after the group orders.
	 */
	private CbQLParseContext visitOrderByClause(cbQLParser.OrderByClauseContext ctx, Map<String, CbQLProjectionWrapper> groupByFieldWrappers, Map<String, CbQLProjectionWrapper> groupByAliasWrappers, List<String>groupByAliases,  Map<String, CbQLProjectionWrapper> aggregationWrappers, Set<Integer> usedTrackerIds) {
		CbQLParseContext ret = new CbQLParseContext();
		CbQLCriteria criteria = new CbQLCriteria();
		ret.setRootCriteria(criteria);
		CbQLOrderbyResolver orderByResolver = getOrderByResolver();

		
		//Make it case insensitive everywhere
		if (groupByAliasWrappers != null) {
			groupByAliasWrappers = new CaseInsensitiveHashMap<CbQLProjectionWrapper>(groupByAliasWrappers);
		} else {
			groupByAliasWrappers = Collections.emptyMap();
		}
		if (groupByFieldWrappers != null) {
			groupByFieldWrappers = new CaseInsensitiveHashMap<CbQLProjectionWrapper>(groupByFieldWrappers);
		} else {
			groupByFieldWrappers = Collections.emptyMap();
		}
		groupByAliases = (groupByAliases == null) ? Collections.emptyList() : new ArrayList<String>(groupByAliases);
		Map<String, Order> groupByOrder = new CaseInsensitiveHashMap<Order>();
		List<Order> simpleOrder = new ArrayList<Order>();
		LinkedHashMap<SPECIAL_ORDER_BY_FILTER, String> specialOrderByFilters = new LinkedHashMap<CbQLOrderbyResolver.SPECIAL_ORDER_BY_FILTER, String>();

		if (ctx != null) {
			// Child 0 is the leading keyword. Each field may be followed by a direction child,
			// which is consumed by the extra increment, and then by one separator child, which the
			// double increment skips.
			for (int i = 1; i < ctx.children.size(); i++, i++) {
				cbQLParser.OrderByFieldContext fieldContext = (cbQLParser.OrderByFieldContext) ctx.children.get(i);
				String direction = ORDER_DIRECTION.ASC.getValue();
				if (i + 1 < ctx.children.size() && ctx.children.get(i + 1) instanceof cbQLParser.OrderByDirectionContext) {
					direction = ctx.children.get(i + 1).getChild(0).toString();
					i++;
				}

				String field = null;
				String function = null;
	
				if (fieldContext.name() != null) {
					field = visit(fieldContext.name()).getCriterion().getExpression();
				} else if (fieldContext.STRING() != null) {
					field = fieldContext.getChild(0).toString();
				} else if (fieldContext.groupingFunction() != null) {
					if(fieldContext.groupingFunction().groupingFunctionName().STRING() != null) {
						function = fieldContext.groupingFunction().groupingFunctionName().STRING().toString();
					} else {
						function = fieldContext.groupingFunction().groupingFunctionName().MIN().toString();
					}
					// A grouping function in ORDER BY must have exactly one parameter, which is a
					// bare word or a quoted literal, or a qualified name. Anything else is
					// rejected as fn().
					if ( fieldContext.groupingFunction().cbQLFunctionParameter() != null
							&& ( fieldContext.groupingFunction().cbQLFunctionParameter().size() == 1 
							|| fieldContext.groupingFunction().name() != null)) {				
					
						if (fieldContext.groupingFunction().cbQLFunctionParameter().size() == 1) {
							if (fieldContext.groupingFunction().cbQLFunctionParameter().get(0).STRING() != null) {
								field = (fieldContext.groupingFunction().cbQLFunctionParameter().get(0).STRING()).toString();
							} else if (fieldContext.groupingFunction().cbQLFunctionParameter().get(0).STRINGLITERAL() != null) {
								field = CbQLStringUtil.trimLiteral((fieldContext.groupingFunction().cbQLFunctionParameter().get(0).STRINGLITERAL()).toString());
							}
						} else {
							field = visit(fieldContext.groupingFunction().name()).getCriterion().getExpression();
						}
					} else {
						throw new WrongOrderByFieldNameException(function + "()");
					}
				} else {
					field = CbQLStringUtil.trimLiteral(fieldContext.getChild(0).toString());
				}
				
				//Normal order by field
				CbQLProjectionWrapper groupByWrapper = groupByFieldWrappers.get(field);

				if (groupByWrapper == null) {
					//alias
					groupByWrapper = groupByAliasWrappers.get(field);
				}
				
				// Special filter names are only recorded here, with the group alias or null, and
				// turned into comparators after the loop. A known grouping function must match a
				// selected aggregate under the key function+field, and that key is case-sensitive
				// because aggregationWrappers is a plain HashMap.
				SPECIAL_ORDER_BY_FILTER specialOrderBy = SPECIAL_ORDER_BY_FILTER.findByName(field);
				if (specialOrderBy != null) {
					specialOrderByFilters.put(specialOrderBy, groupByWrapper != null ? groupByWrapper.getAlias() : null);
				} else if(StringUtils.isNotBlank(function) && CbQLGroupingFunction.safeValueOf(function) != null && StringUtils.isNotBlank(field)) {
					CbQLProjectionWrapper wrapper = (aggregationWrappers != null) ? aggregationWrappers.get(function + field) : null;
					if(wrapper == null) {
						throw new WrongOrderByFieldNameException(function + "("+ field+ ")");
					}
					// aggregateOrder
					criteria.setAggregateOrder(true);
					queryContext.addParameter(QueryContext.PARAM_TYPE.AGGREGATE_ORDER, Boolean.TRUE);
					// Orders on the outer DIST_TASK column with nulls replaced by the placeholder;
					// for example alias_1000 ascending gives COALESCE(DIST_TASK.alias_1000,
					// NULL_GROUP_VALUE_HOLDERALIAS_1000). The boolean is true only when the
					// direction is ASC.
					criteria.addOrder(new Order("COALESCE(DIST_TASK." + wrapper.getAlias() + ", " + NULL_GROUP_VALUE_HOLDER + wrapper.getAlias().toUpperCase() + ")", ORDER_DIRECTION.ASC.equals(ORDER_DIRECTION.getInstance(direction))));
				} else if (groupByWrapper != null) {
					//Order by related elements to latter apply this comparators. This should be used to handle order by field related order directions.
					CbQLResolver resolver = groupByWrapper.getResolver();
					Order resolvedOrder = null;
					if (resolver != null) {
						resolvedOrder =  resolver.resolveOrderByAlias(groupByWrapper, queryContext, ORDER_DIRECTION.getInstance(direction));
						if (resolvedOrder == null) {
							resolvedOrder =  resolver.resolveOrder(groupByWrapper.getField(), queryContext, ORDER_DIRECTION.getInstance(direction));
						}
					}
					if (resolvedOrder == null) {
						resolvedOrder =  orderByResolver.resolveOrderByField(groupByWrapper.getField(), direction);
					}
					if (resolvedOrder == null) {
						resolvedOrder = new Order(groupByWrapper.getAlias(), ORDER_DIRECTION.ASC.equals(ORDER_DIRECTION.getInstance(direction)));
					}
					groupByOrder.put(groupByWrapper.getAlias(), resolvedOrder);
					
					// unfortunately we cannot only order by group by we also have order by the row's related scope (I.E. in having clause we selected column A  but we order by Column B in some of the CbQL functions)
					if (resolver != null && resolver.isDateField(field, queryContext)) {
						resolveSimpleOrder(orderByResolver, simpleOrder, direction, field, usedTrackerIds);
					}
				} else {
					resolveSimpleOrder(orderByResolver, simpleOrder, direction, field, usedTrackerIds);
				}
			}
		}
	
		
		
		//Now we have all the group by fields related comparators in the order specified, so build the comparator tree
		CbQLPredefinedComparator rootPredefinedComparator = null;
		List<CbQLPredefinedComparator> specialComparators = new ArrayList<CbQLPredefinedComparator>();
		boolean hasNotDefaultPredefinedOrder = false;
		// Walks the aliases in GROUP BY order. An alias the user did not order by gets an
		// ascending default from its resolver, or else a case-insensitive sort on the alias,
		// prefixed with DIST_TASK. when an aggregate order is active.
		for (String currentGroupByAlias : groupByAliases) {
			Order currentOrder = groupByOrder.get(currentGroupByAlias);
			if (currentOrder == null) {
				//also the grouped is not enhanced.
				if (groupByAliasWrappers.get(currentGroupByAlias) != null) {
					CbQLResolver resolver = groupByAliasWrappers.get(currentGroupByAlias).getResolver();
					if (resolver != null) {
						currentOrder =  resolver.resolveOrderByAlias(groupByAliasWrappers.get(currentGroupByAlias), queryContext, ORDER_DIRECTION.ASC);
						if (currentOrder == null) {
							currentOrder =  resolver.resolveOrder(groupByAliasWrappers.get(currentGroupByAlias).getField(), queryContext, ORDER_DIRECTION.ASC);
						} else if (criteria.isAggregateOrder() ) { //We have to use an alias and not a field name, if we have aggregate order!
							currentOrder = new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort(currentOrder.getExpression()), currentOrder.isAsc());
						}
					} 
				}
				
				if (currentOrder == null) {
					if (criteria.isAggregateOrder() ) { //We have to use an alias and not a field name, if we have aggregate order!
						currentOrder = new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort("DIST_TASK." + groupByAliasWrappers.get(currentGroupByAlias).getAlias()), true);
					} else {
					    currentOrder = new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort(groupByAliasWrappers.get(currentGroupByAlias).getAlias()), true);
					}
				}
			}
		
			if (groupByAliasWrappers.get(currentGroupByAlias) != null) {
				CbQLResolver resolver = groupByAliasWrappers.get(currentGroupByAlias).getResolver();
				// A resolver-specific comparator replaces the SQL order for this alias, which is
				// why currentOrder is cleared; otherwise the DEFAULT filter's comparator is
				// chained. Comparators are linked by addLast onto the first one found, in GROUP BY
				// order.
				CbQLPredefinedComparator comparator = resolver.getGroupPredefinedComparator(groupByAliasWrappers.get(currentGroupByAlias), queryContext, currentGroupByAlias, specialOrderByFilters.keySet());
				if (comparator == null) {
					comparator = CbQLOrderbyResolver.SPECIAL_ORDER_BY_FILTER.DEFAULT.getGroupPredefinedComparator(queryContext, currentGroupByAlias, specialOrderByFilters.keySet());
				} else {
					hasNotDefaultPredefinedOrder = true;
					currentOrder = null; //We cannot use any other order, because we will use the ordering based on group and the sub order is already here!
				}

				if (comparator != null) {
					if (rootPredefinedComparator == null) {
						rootPredefinedComparator = comparator;
					} else {
						rootPredefinedComparator.addLast(comparator);
					}
					if (comparator.getSpecialComparator() != null) {
						specialComparators.add(comparator.getSpecialComparator());
					}
				}
			}
			
			if (currentOrder != null) {
				criteria.addOrder(currentOrder);
			}
		}

		boolean hasSpecialNotUsedOrder = false;

		//Special comparators
		for (CbQLPredefinedComparator specialComparator : specialComparators) {
			rootPredefinedComparator.addLast(specialComparator);
			hasSpecialNotUsedOrder = true;
		}
		criteria.setPredefinedGroupComparator(rootPredefinedComparator);

		// A special filter without a group alias, in a query with no GROUP BY, becomes the
		// no-group comparator, and the last such filter wins. Every other filter extends the group
		// chain, or starts it if none exists.
		if (specialOrderByFilters != null) {
			for (Map.Entry<SPECIAL_ORDER_BY_FILTER, String> specialOrderByFilterEntry : specialOrderByFilters.entrySet()) {
				if (specialOrderByFilterEntry.getValue() == null && (groupByAliases == null || groupByAliases.isEmpty())) {
					criteria.setPredefinedNoGroupComparator(specialOrderByFilterEntry.getKey().getNoGroupPredefinedComparator(queryContext));
				} else {
					hasSpecialNotUsedOrder = true;
					if (criteria.getPredefinedGroupComparator() == null) {
						criteria.setPredefinedGroupComparator(specialOrderByFilterEntry.getKey().getGroupPredefinedComparator(queryContext, specialOrderByFilterEntry.getValue(), Collections.<SPECIAL_ORDER_BY_FILTER> emptySet()));
					} else {
						criteria.getPredefinedGroupComparator().addLast(specialOrderByFilterEntry.getKey().getGroupPredefinedComparator(queryContext, specialOrderByFilterEntry.getValue(), Collections.<SPECIAL_ORDER_BY_FILTER> emptySet()));
					}
				}
			}
		}

		// A chain made only of DEFAULT comparators is dropped, so the predefined group comparator
		// is kept only when a resolver-specific or special comparator took part.
		if (!hasSpecialNotUsedOrder && !hasNotDefaultPredefinedOrder) {
			criteria.setPredefinedGroupComparator(null);
		}
		
		// With no simple order, rows fall back to TASK.id descending (the false flag). This also
		// applies in grouped queries, where it is appended after the group orders.
		if (simpleOrder.isEmpty()) {
			simpleOrder.add(new Order("TASK.id", false));
		}
		criteria.addOrders(simpleOrder);
		return ret;
	}

	/**
	 * Appends one order for a plain field. A custom-field resolver needs exactly one used tracker
	 * id when the set is known, and a null set skips the check. When no resolver gives an order,
	 * the generic order-by resolver is used.
	 */
	private void resolveSimpleOrder(CbQLOrderbyResolver orderByResolver, List<Order> simpleOrder, String direction,
			String field, Set<Integer> usedTrackerIds) {
		CbQLResolver resolver = getCbQLResolver(field);
		Order resolvedOrder = null;
		if (resolver != null) {
			if (usedTrackerIds != null && usedTrackerIds.size() != 1 && resolver instanceof CbQLTrackerItemCustomFieldResolver) {
				throw new TooManyTrackerCustomFieldGroupException();
			} else {
				resolvedOrder = resolver.resolveOrder(field, queryContext, ORDER_DIRECTION.getInstance(direction));
			}
		}
		if (resolvedOrder == null) {
			resolvedOrder =  orderByResolver.resolveOrderByField(field, direction);
		}
		simpleOrder.add(resolvedOrder);
	}

	/**
	 * Builds the inner select of projections AS internal aliases, the outer select that applies
	 * grouping functions to those aliases, the joins, the extra selections and the GROUP BY list.
	 * Every plain projection must be consumed by GROUP BY, so a SELECT without GROUP BY may only
	 * hold aggregates; for example select summary, count(id) group by status fails because summary
	 * is left over.
	 */
	public CbQLCriteria visitSelectGroupOrderByClause(cbQLParser.SelectClauseContext selectCtx, cbQLParser.GroupByClauseContext groupByCtx, cbQLParser.OrderByClauseContext orderByClauseContext, Set<Integer> usedTrackerIds) {
		StringBuilder outerSelectSb = new StringBuilder();
		StringBuilder selectSb = new StringBuilder();
		StringBuilder joinSb = new StringBuilder();
		StringBuilder selectionSb = new StringBuilder();

		Map<String, CbQLProjectionWrapper> wrapperMapByField = new HashMap<String, CbQLProjectionWrapper>();
		Map<String, CbQLProjectionWrapper> wrapperMapByAlias = new HashMap<String, CbQLProjectionWrapper>();
		Map<String, CbQLGroupingFunction> groupingFunctionsByAlias = new HashMap<String, CbQLGroupingFunction>();
		Map<String, CbQLProjectionWrapper> aggregationWrappers = new HashMap<String, CbQLProjectionWrapper>();

		// User-facing aliases are kept in a case-insensitive map stored on queryContext, keyed by
		// internal alias; it is created on first use so later stages of the same query can read
		// it.
		Map<String, String> originalAliases = (Map<String, String>) queryContext.getParameter(QueryContext.PARAM_TYPE.ORIGINAL_ALIASES);
		if (originalAliases == null) {
			// TODO what about CORBA API?
			originalAliases = new CaseInsensitiveHashMap<String>();
			queryContext.addParameter(QueryContext.PARAM_TYPE.ORIGINAL_ALIASES, originalAliases);
		}
		// Maps each user alias to its internal alias, for duplicate detection and so GROUP BY can
		// refer to a projection by its user alias. This map is case-sensitive.
		Map<String, String> newAliases = new HashMap<String, String>();

		int usedProjectionParams = 0;
		for (int i = 0; i < selectCtx.projectionParam().size(); i++) {
			cbQLParser.ProjectionParamContext projection = selectCtx.projectionParam(i);
			String field = null;
			String functionNumber = null;

			String function = null;
			List<String> functionParameters = new ArrayList<String>();
			if (projection.groupingFunction() != null) {
				if (projection.groupingFunction().groupingFunctionName().STRING() != null) {
					function = projection.groupingFunction().groupingFunctionName().STRING().toString();
				} else {
					function = projection.groupingFunction().groupingFunctionName().MIN().toString();
				}
				if (projection.groupingFunction().name() != null) {
					field = visit(projection.groupingFunction().name()).getCriterion().getExpression();
				} else {

					List<cbQLParser.CbQLFunctionParameterContext> parameters = projection.groupingFunction().cbQLFunctionParameter();
					// A numeric first parameter, as in count(1), becomes functionNumber and no
					// field is resolved. Otherwise it is the quote-trimmed field name, and any
					// remaining parameters are collected as function parameters.
					String firstParameter = visit(parameters.get(0)).getCriterion().getExpression();
					parameters.remove(0);
					if (NumberUtils.isNumber(firstParameter)) {
						functionNumber = firstParameter;
					} else {
						field = CbQLStringUtil.trimLiteral(firstParameter);
					}
					if (!parameters.isEmpty()) {
						for (cbQLParser.CbQLFunctionParameterContext parameter : parameters) {
							functionParameters.add(visit(parameter).getCriterion().getExpression());
						}
					}
				}
			} else if (projection.STRING() != null) {
				field = projection.STRING().toString();
			} else if (projection.STRINGLITERAL() != null) {
				field = projection.STRINGLITERAL().toString();
			} else if (projection.name() != null) {
				field = visit(projection.name()).getCriterion().getExpression();
			}

			CbQLProjectionWrapper wrapper = null;
			if (field != null) {
				String unEscapedVariable = CbQLStringUtil.trimAndUnEscapeLiteral(field);
				CbQLResolver resolver = getCbQLResolver(unEscapedVariable);
				if (resolver == null) {
					throw new WrongFieldNameException(unEscapedVariable);
				}
				// The grouping function is pushed while the projection is built so resolvers can
				// read it from the stack, and it is popped in finally under the same depth and
				// name checks as in visitConditional_primary.
				int stackSize = queryContext.getStackSize();
				try {
					if (function != null) {
						queryContext.pushCbQLFunction(new CbQLFunctionDto(function, functionParameters));
					}
					
					// The used tracker ids must not be null here. A custom-field projection is
					// allowed only when the WHERE clause narrowed the query to exactly one
					// tracker.
					if (usedTrackerIds.size() != 1 && (resolver instanceof CbQLTrackerItemCustomFieldResolver)) {
						throw new TooManyTrackerCustomFieldGroupException();
					} else {
	
					if (resolver instanceof CbQLTrackerItemCustomFieldResolver) {
						wrapper = ((CbQLTrackerItemCustomFieldResolver) resolver).specialProjection(queryContext, unEscapedVariable, function);
					} else {
						wrapper = resolver.getProjectionCriteria(unEscapedVariable, function);
					}
					}
				} finally {
					if (function != null) {
						if (queryContext.getStackSize() - 1 != stackSize) {
							log.warn("Something modify the cbQL function stack!");
						}
						if (queryContext.peekCbQLFunction() != null && queryContext.peekCbQLFunction().getFunctionName().equals(function)) {
							queryContext.popCbQLFunction();
						}
					}
				}
			} else if (functionNumber != null) {
				// A numeric-only function argument projects the number itself, so count(1) selects
				// "(1)" under its alias.
				wrapper = new CbQLProjectionWrapper(functionNumber);
				wrapper.setProjection(new CbQLCriterion(functionNumber));
			} else {
				throw new RuntimeException();
			}

			CbQLCriterion join = wrapper.getJoinCriterion();
			if (join != null) {
				joinSb.append(" ").append(join.getExpression()).append(" ");
			}

			if (wrapper.getSelection() != null) {
				selectionSb.append(" ").append(wrapper.getSelection().getExpression()).append(" ");
			}
			// Aggregates draw aliases from the counter starting at 1000, plain projections from
			// the one starting at 0.
			if (CbQLGroupingFunction.safeValueOf(function) != null) {
				wrapper.setAlias(getNextGroupingFunctionAlias());
			}
			else {
				wrapper.setAlias(getNextAlias());
			}
			if (function != null && CbQLGroupingFunction.safeValueOf(function) != null) {
				// Indexed by function name plus field so ORDER BY can find the aggregate; a
				// numeric argument leaves field null, so the key becomes the function name
				// followed by "null".
				aggregationWrappers.put(function + field, wrapper);
			}


			// A projection is always given an alias and, when it is an aggregate, registered
			// above. It is emitted into the select lists unless it is an aggregate and
			// REMOVE_GROUP_BY_PARTS is TRUE.
			if (function == null || CbQLGroupingFunction.safeValueOf(function) == null || queryContext.getParameter(QueryContext.PARAM_TYPE.REMOVE_GROUP_BY_PARTS) == null || !((Boolean)queryContext.getParameter(QueryContext.PARAM_TYPE.REMOVE_GROUP_BY_PARTS)).booleanValue()) {

			if (usedProjectionParams > 0) {
				selectSb.append(" , ");
				outerSelectSb.append(" , ");
			}

			if (!StringUtils.isBlank(function) && CbQLGroupingFunction.safeValueOf(function) != null) {
				outerSelectSb.append(function);
			}

			selectSb.append("(").append(wrapper.getProjection().getExpression()).append(")");

			// Records the user's alias for this projection, unescaping a quoted one, or the
			// internal alias when none is given.
			if (projection.alias() != null) {
				if (projection.alias().STRING() != null) {
					originalAliases.put(wrapper.getAlias(), projection.alias().STRING().toString());
				} else {
					originalAliases.put(wrapper.getAlias(), CbQLStringUtil.trimAndUnEscapeLiteral(projection.alias().STRINGLITERAL().toString()));
				}
			} else {
				originalAliases.put(wrapper.getAlias(), wrapper.getAlias());
			}

			// Two projections with the same user alias are rejected, so "summary AS s, status AS
			// s" fails on the second one.
			if (newAliases.containsKey(originalAliases.get(wrapper.getAlias()))) {
				throw new DuplicatedAliasException(originalAliases.get(wrapper.getAlias()));
			}
			newAliases.put(originalAliases.get(wrapper.getAlias()), wrapper.getAlias());
			
			if (function != null && CbQLGroupingFunction.safeValueOf(function) != null) {
				groupingFunctionsByAlias.put(originalAliases.get(wrapper.getAlias()), CbQLGroupingFunction.safeValueOf(function));
			}

			if (wrapperMapByAlias.containsKey(wrapper.getAlias())) {
				throw new DuplicatedAliasException(wrapper.getAlias());
			}
			// Only plain projections wait in these maps for a matching GROUP BY entry; aggregates
			// never need one.
			if (StringUtils.isBlank(function) || CbQLGroupingFunction.safeValueOf(function) == null) {
				wrapperMapByAlias.put(wrapper.getAlias(), wrapper);
				wrapperMapByField.put(wrapper.getField(), wrapper);
			}
			selectSb.append(" AS ").append(wrapper.getAlias());

			// The outer select wraps the inner alias and keeps the same name, with any grouping
			// function name written directly before the opening parenthesis, so SUM gives
			// SUM(alias_1000) AS alias_1000.
			outerSelectSb.append("(").append(wrapper.getAlias()).append(") AS ").append(wrapper.getAlias());
			usedProjectionParams++;
		}
			
		}

		CbQLCriteria ret = new CbQLCriteria();

		Map<String, CbQLProjectionWrapper> allWrapperMapByField = new HashMap<String, CbQLProjectionWrapper>(wrapperMapByField);
		Map<String, CbQLProjectionWrapper> allWrapperMapByAlias = new HashMap<String, CbQLProjectionWrapper>(wrapperMapByAlias);

		// Each GROUP BY entry is matched by internal alias, then by field, then by user alias
		// through newAliases. A match is removed from the pending maps; an unselected field is
		// resolved, joined and added to both select lists under a fresh alias.
		if (groupByCtx != null && groupByCtx.groupByParam() != null) {
			StringBuilder groupByBuilder = new StringBuilder(" GROUP BY ");
			
			for (int i = 0; i < groupByCtx.groupByParam().size(); i++) {
				cbQLParser.GroupByParamContext currentGroupByParam = groupByCtx.groupByParam(i);
				String fieldOrAlias = null;
				if (currentGroupByParam.STRING() != null) {
					fieldOrAlias = currentGroupByParam.STRING().toString();
				} else if (currentGroupByParam.STRINGLITERAL() != null) {
					fieldOrAlias = CbQLStringUtil.trimAndUnEscapeLiteral(currentGroupByParam.STRINGLITERAL().toString());
				}
				String unEscapedVariable = CbQLStringUtil.trimAndUnEscapeLiteral(fieldOrAlias);
				CbQLProjectionWrapper wrapper = wrapperMapByAlias.get(unEscapedVariable);
				if (wrapper == null) {
					wrapper = wrapperMapByField.get(unEscapedVariable);
				}
				//Group by and order by may use the alias names, let's check is a valid name.
				if (wrapper == null) {
					wrapper = wrapperMapByAlias.get(newAliases.get(unEscapedVariable));
				}

				if (wrapper == null) {
					CbQLResolver resolver = getCbQLResolver(unEscapedVariable);
					if (resolver == null) {
						throw new WrongFieldNameException(unEscapedVariable);
					}
					wrapper = resolver.getProjectionCriteria(unEscapedVariable, null);
					CbQLCriterion join = wrapper.getJoinCriterion();
					if (join != null) {
						joinSb.append(" ").append(join.getExpression()).append(" ");
					}
					wrapper.setAlias(getNextAlias());

					if (usedProjectionParams > 0) {
						selectSb.append(" , ");
						outerSelectSb.append(" , ");
					}
					selectSb.append("(").append(wrapper.getProjection().getExpression()).append(")");
					selectSb.append(" AS ").append(wrapper.getAlias());
					outerSelectSb.append("(").append(wrapper.getAlias()).append(") AS ").append(wrapper.getAlias());
					originalAliases.put(wrapper.getAlias(), wrapper.getAlias());
					newAliases.put(wrapper.getAlias(), wrapper.getAlias());
				} else {
					wrapperMapByAlias.remove(wrapper.getAlias());
					wrapperMapByField.remove(wrapper.getField());
				}
				if (i > 0) {
					groupByBuilder.append(" , ");
				}
				
				// GROUP BY uses internal aliases, and the criteria records them upper-cased; the
				// all-wrapper maps also gain the entries that exist only in GROUP BY, for ORDER BY
				// and HAVING.
				groupByBuilder.append(wrapper.getAlias());
				ret.addGroupByAlias(wrapper.getAlias().toUpperCase());
				allWrapperMapByField.put(wrapper.getField(), wrapper);
				allWrapperMapByAlias.put(wrapper.getAlias(), wrapper);
			}

			// With REMOVE_GROUP_BY_PARTS set to TRUE, neither the GROUP BY clause nor the alias
			// map is stored, although the aliases are still recorded.
			if (queryContext.getParameter(QueryContext.PARAM_TYPE.REMOVE_GROUP_BY_PARTS)==null || !((Boolean)queryContext.getParameter(QueryContext.PARAM_TYPE.REMOVE_GROUP_BY_PARTS)).booleanValue()) { 
				
			
			ret.setGroupByClause(new CbQLCriterion(groupByBuilder.toString()));
			ret.setWrappersByAlias(allWrapperMapByAlias);
			}
			
		}

		// ORDER BY is resolved against every selected or grouped wrapper, the upper-cased group
		// aliases and the aggregates, and its orders and comparators are copied onto the result.
		CbQLCriteria orderResult = visitOrderByClause(orderByClauseContext, allWrapperMapByField, allWrapperMapByAlias, ret.getGroupByAliases(), aggregationWrappers).getRootCriteria();
		ret.addOrders(orderResult.getOrder());
		ret.setAggregateOrder(orderResult.isAggregateOrder());
		ret.setPredefinedGroupComparator(orderResult.getPredefinedGroupComparator());
		ret.setPredefinedNoGroupComparator(orderResult.getPredefinedNoGroupComparator());		
		// An aggregate order is only supported with a single GROUP BY expression. The group-by
		// context may be missing here when the query has no GROUP BY clause.
		if (orderResult.isAggregateOrder() && groupByCtx != null && groupByCtx.groupByParam().size() > 1) {
			throw new TooManyGroupingExpressionForAggregateOrderException();
		}
		
		// Leftover entries are plain projections that never appeared in GROUP BY; they are
		// reported by field name and no select pieces are stored.
		if (wrapperMapByAlias.isEmpty() && wrapperMapByField.isEmpty()) {
			ret.setSelectClause(new CbQLCriterion(selectSb.toString()));
			ret.setOuterSelect(new CbQLCriterion(outerSelectSb.toString()));
			ret.setJoin(new CbQLCriterion(joinSb.toString()));
			ret.setGroupingFunctionsByAlias(groupingFunctionsByAlias);
			ret.setGroupingSelection(new CbQLCriterion(selectionSb.toString()));
		} else {
			throw new InvalidProjectionParameter(wrapperMapByField.keySet());
		}
		return ret;
	}

	/**
	 * Must run with IS_HAVING_PHASE set, so comparisons produce having wrappers instead of WHERE
	 * criteria. Every group alias gives an equality join between TASK and gr and a result column.
	 * Having fields that are already group fields reuse the group projection without an alias,
	 * while the others are projected under their own aliases along with their joins.
	 */
	private void visitHavingClause(cbQLParser.HavingClauseContext havingClauseContext, CbQLCriteria criteria) {

		CbQLParseContext conditionalResult = visit(havingClauseContext.conditional_expression());

		Map<String, CbQLProjectionWrapper> havingWrappers = conditionalResult.getHavingWrappers();
		Map<String, CbQLProjectionWrapper> groupBySelectAliases = criteria.getWrappersByAlias();

		StringBuilder havingInnerSelectProjection = new StringBuilder();
		StringBuilder havingJoin = new StringBuilder();
		StringBuilder havingGroupItemJoin = new StringBuilder();
		StringBuilder havingSelectResult = new StringBuilder();


		if (groupBySelectAliases != null) {
			for (CbQLProjectionWrapper wrapper : groupBySelectAliases.values()) {
				if (havingGroupItemJoin.length() > 0) {
					havingGroupItemJoin.append(" AND ");
					havingSelectResult.append(",");
				}
				havingGroupItemJoin.append(" TASK.").append(wrapper.getAlias()).append(" = ").append("gr.").append(wrapper.getAlias()).append(" ");
				havingSelectResult.append("TASK.").append(wrapper.getAlias());

				//the group by field is the order by field and it is used already in the group by
				CbQLProjectionWrapper existingFieldInGroupOrSelect = havingWrappers.remove(wrapper.getField());
				if (existingFieldInGroupOrSelect != null) {
					if (havingInnerSelectProjection.length() > 0) {
						havingInnerSelectProjection.append(",");
					}
					havingInnerSelectProjection.append(existingFieldInGroupOrSelect.getProjection().getExpression());
				}
			}
		}

		for (CbQLProjectionWrapper wrapper : havingWrappers.values()) {

			if (havingInnerSelectProjection.length() > 0) {
				havingInnerSelectProjection.append(",");
			}
			havingInnerSelectProjection.append(wrapper.getProjection().getExpression()).append(" AS ").append(wrapper.getAlias()).append(" ");

			if (wrapper.getJoinCriterion() != null) {
				havingJoin.append(wrapper.getJoinCriterion().getExpression());
			}
		}

		if (havingJoin.length() > 0) {
			criteria.setHavingJoin(new CbQLCriterion(havingJoin.toString()));
		}
		// The condition text was built against aliases by the resolvers' buildHavingClause calls,
		// and is only prefixed here.
		StringBuilder havingClause = new StringBuilder(" HAVING ");
		havingClause.append(conditionalResult.getCriterion().getExpression());
		criteria.setHavingClause(new CbQLCriterion(havingClause.toString()));
		if (havingInnerSelectProjection.length() > 0) {
			criteria.setHavingInnerSelectProjection(new CbQLCriterion(havingInnerSelectProjection.toString()));
		}
		criteria.setHavingGroupItemJoin(new CbQLCriterion(havingGroupItemJoin.toString()));
		criteria.setHavingSelectResult(new CbQLCriterion(havingSelectResult.toString()));
	}

	@Override
	public CbQLParseContext visitParse(cbQLParser.ParseContext ctx) {
		if (ctx.selectClause() == null && ctx.groupByClause() != null) {
			throw new MissingClauseException(Collections.singletonList(CbQLQueryHandler.CbQLClause.SELECT));
		}

		CbQLParseContext ret = new CbQLParseContext();
		CbQLParseContext whereResult = visit(ctx.whereClause());

		CbQLCriteria criteria;
		// The ORDER BY-only path builds the root criteria directly; with SELECT or GROUP BY,
		// ordering is built later inside visitSelectGroupOrderByClause, and setOrders replaces the
		// order list.
		if (ctx.orderByClause() != null && ctx.groupByClause() == null && ctx.selectClause() == null) {
			CbQLParseContext orderByResult = visitOrderByClause(ctx.orderByClause(), whereResult.getCriterion().getUsedTrackerIds());
			criteria = orderByResult.getRootCriteria();
		} else {
			criteria = new CbQLCriteria();
		}

		criteria.add(whereResult.getCriterion());
		criteria.add(new Criterion("1 = 1"));

		ret.setRootCriteria(criteria);
		ret.setCriterion(whereResult.getCriterion());

		criteria.setUsedTrackerIds(whereResult.getCriterion().getUsedTrackerIds());
		criteria.setUsedProjectIds(whereResult.getCriterion().getUsedProjectIds());

		if (ctx.selectClause() != null || ctx.groupByClause() != null) {
			CbQLCriteria selectAndGroupResult = visitSelectGroupOrderByClause(ctx.selectClause(), ctx.groupByClause(), ctx.orderByClause(), criteria.getUsedTrackerIds());

			criteria.setGroupByClause(selectAndGroupResult.getGroupByClause());
			criteria.setJoin(selectAndGroupResult.getJoin());
			criteria.setSelectClause(selectAndGroupResult.getSelectClause());
			criteria.setOuterSelect(selectAndGroupResult.getOuterSelect());
			criteria.setGroupByAliases(selectAndGroupResult.getGroupByAliases());
			criteria.setOrders(selectAndGroupResult.getOrder());
			criteria.setWrappersByAlias(selectAndGroupResult.getWrappersByAlias());
			criteria.setGroupingFunctionsByAlias(selectAndGroupResult.getGroupingFunctionsByAlias());
			criteria.setGroupingSelection(selectAndGroupResult.getGroupingSelection());
			criteria.setAggregateOrder(selectAndGroupResult.isAggregateOrder());

			// The having-phase flag is set only while HAVING is visited, and is removed in finally
			// so a failure cannot leave later comparisons building having wrappers.
			if (ctx.havingClause() != null) {
				try {
					queryContext.addParameter(QueryContext.PARAM_TYPE.IS_HAVING_PHASE, Boolean.TRUE);

					visitHavingClause(ctx.havingClause(), criteria);
				} finally {
					queryContext.removeParameter(QueryContext.PARAM_TYPE.IS_HAVING_PHASE);
				}
			}
			// Set after HAVING so the comparator chain from the select and group step is the one
			// kept.
			criteria.setPredefinedGroupComparator(selectAndGroupResult.getPredefinedGroupComparator());

		}

		return ret;
	}

	@Override
	public CbQLCriteria convertCbQL(String cbQL) throws WrongCbQLException {
		if (StringUtils.isBlank(cbQL) ) {
			throw new WrongCbQLException(cbQL, 0, 0);
		}
		cbQLLexer lexer = new cbQLLexer(new ANTLRInputStream(cbQL));
		CommonTokenStream tokens = new CommonTokenStream( lexer );

	    cbQLParser parser = new cbQLParser(tokens);

	    parser.setBuildParseTree(true);
	    CbQLErrorListener errorListener = new CbQLErrorListener(cbQL);
        parser.addErrorListener(errorListener);
	    
	    ParseTree tree = parser.parse();
	    if (errorListener.getCbQLException() != null) {
	    	log.warn("Invalid cbQL:" + cbQL + "\n" + errorListener.getCbQLException().getMessage(), errorListener.getCbQLException());
	    	throw errorListener.getCbQLException();
	    }


		// The cheap substring test, which ignores case, avoids walking the tree for queries that
		// cannot contain an include.
		if (cbQL.toLowerCase().contains("include")
				&& hasIncludeContext(tree)) {
			// this piece of code could be used if the cbQL parse tree has at least one "include" node
	    	ParseTreeWalker walker = new ParseTreeWalker();
	        CbQlToCriteriaListener rewriteListener = new CbQlToCriteriaListener(tokens, queryContext);
	        walker.walk(rewriteListener, tree);
	        // When the listener reports a GROUP BY or ORDER BY clause,
	        // WrongQueryInIncludeException is thrown with that type instead of converting the
	        // rewritten text.
	        if (rewriteListener.isHasGroupByClause()) {
	        	throw new WrongQueryInIncludeException(WrongQueryInIncludeException.ErrorType.GroupBy);	
	        } else if (rewriteListener.isHasOrderByClause()) {
            	throw new WrongQueryInIncludeException(WrongQueryInIncludeException.ErrorType.OrderBy);
	        }
	        return convertCbQL(rewriteListener.getNewCbQL());
        }
        CbQLParseContext result = visit(tree);

		return result.getRootCriteria();
	}

	/**
	 * returns true if the parse tree contains include expression in it!
	 */
	private boolean hasIncludeContext(ParseTree tree) {
		if (tree instanceof cbQLParser.IncludeExpressionContext) {
			return true;
		} else if (tree.getChildCount() > 0 ) {
			for (int i = 0; i < tree.getChildCount(); i++) {
				boolean subResult = hasIncludeContext(tree.getChild(i));
				if (subResult) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True only when the flag is present and TRUE; an absent parameter counts as the WHERE phase.
	 */
	public boolean isHavingPhase() {
		return queryContext.getParameter(QueryContext.PARAM_TYPE.IS_HAVING_PHASE) != null && ((Boolean)queryContext.getParameter(QueryContext.PARAM_TYPE.IS_HAVING_PHASE)).booleanValue();
	}

	/**
	 * Post-increment, so the first call returns alias_0.
	 */
	private String getNextAlias() {
		return "alias_" + sequence++;
	}
	private String getNextGroupingFunctionAlias() {
		return "alias_" + groupingFunctionAlias++;
	}
	
}
