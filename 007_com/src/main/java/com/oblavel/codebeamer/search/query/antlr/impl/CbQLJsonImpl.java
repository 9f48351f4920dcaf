/*
 * Translates cbQL query text into a JSON tree and back. convertCbQL(String) parses the text with
 * the generated ANTLR lexer and parser, then walks the parse tree as a visitor. Every visit method
 * writes into the ObjectNode on top of a shared stack, and a parent pushes a fresh node, visits a
 * child, pops it and attaches it as left, right or value. While the tree is built, each referenced
 * field gets serialized metadata from the first matching CbQLResolver bean, OR chains on one
 * simple id field are merged into an IN filter, and the where clause may be rebuilt for a single
 * tracker id and extended with project.id filters. convertCbQL(JsonNode) writes such a tree back
 * as cbQL text, and the static replaceReferredIds rewrites project, tracker and item ids in a tree
 * through remapping tables.
 */
package com.oblavel.codebeamer.search.query.antlr.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.query.antlr.CbQLConverter;
import com.oblavel.codebeamer.search.query.antlr.CbQLResolver;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.generated.cbQLBaseVisitor;
import com.oblavel.codebeamer.search.query.antlr.generated.cbQLLexer;
import com.oblavel.codebeamer.search.query.antlr.generated.cbQLParser;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldNameException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongOrderByFieldNameException;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLAbstractResolver;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLAbstractTrackerLevelChoiseFieldResolver;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLOrderbyResolver;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLTrackerItemCustomFieldResolver;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLTrackerItemSimpleIdField;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFieldType;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;
import com.oblavel.codebeamer.search.query.antlr.model.TrackerLevelField;
import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * Can convert the cbQL string to json and json to string
 * 
 */
public class CbQLJsonImpl extends cbQLBaseVisitor<CbQLJsonContext> implements CbQLConverter<JsonNode> {

	private static final Logger logger = Logger.getLogger(CbQLJsonImpl.class);

	/**
	 * One mapper shared by all instances; here it only creates object and array nodes and
	 * serializes the extra field information.
	 */
	private static final ObjectMapper jsonMapper = new ObjectMapper();

	/**
	 * Keys of the JSON tree: a condition node holds operator with left and right children, a leaf
	 * holds value, and flags such as parenthesis or cbQLFunction change how convertCbQLPart writes
	 * the node back.
	 */
	private static final String OPERATOR_ATTR = "operator";

	public static final String LEFT_SIDE_ATTR = "left";

	public static final String RIGHT_SIDE_ATTR = "right";

	public static final String VALUE_ATTR = "value";

	public static final String EXTRA_INFORMATION_ATTR = "extraInformation";

	private static final String PARENTHESIS_ATTR = "parenthesis";

	private static final String ORDER_BY_ATTR = "orderBy";

	private static final String SELECT_CLAUSE_ATTR = "select";

	private static final String PROJECTION_FUNCTION = "function";

	private static final String GROUP_BY_CLAUSE_ATTR = "groupBy";

	public static final String WHERE_ATTR = "where";

	private static final String FIELD_ATTR = "field";

	private static final String ALIAS_ATTR = "alias";

	private static final String ORDER_BY_DIRECTION_ATTR = "direction";

	/**
	 * Operator spellings compared with the operator attribute; IN, AND, OR and BETWEEN are also
	 * written into nodes built here.
	 */
	private final static String IN = "IN";

	private final static String EXISTS = "EXISTS";

	private final static String OR = "OR";

	private final static String AND = "AND";

	private final static String BETWEEN = "BETWEEN";

	/**
	 * Clause keywords written by the JSON-to-text conversion.
	 */
	private final static String ORDER_BY = "ORDER BY";
	
	private final static String GROUP_BY = "GROUP BY";

	private final static String SELECT = "SELECT";

	/**
	 * Key for a function name stored on a condition, order-by entry or function-call node;
	 * convertCbQLPart writes it as name(...) around the node's content.
	 */
	private static final String CBQL_FUNCTION = "cbQLFunction";

	/**
	 * Work stack of the visitor: a visit method fills the node on top, while the caller pushes a
	 * fresh node before visiting a child and pops it to attach it, so every push needs its
	 * matching pop or later visits write into the wrong node.
	 */
	private Stack<ObjectNode> stack = new Stack<>();

	/** Spring application context because of the used resolvers. */
	private ApplicationContext applicationContext;
	/** Context for the query conversion. */
	private QueryContext queryContext;

	/**
	 * Both arguments are used for resolver lookups; the query context is also written to, since
	 * postProcessWhereClause stores a tracker id in it for later extra information lookups.
	 */
	public CbQLJsonImpl(ApplicationContext applicationContext, QueryContext context) {
		this.applicationContext = applicationContext;
		this.queryContext = context;
	}

	/**
	 * Builds a right-nested binary tree for operands joined by one operator, consuming the list
	 * from its head. One operand is visited straight into the current node, except for IS NULL and
	 * IS NOT NULL, where the node gets the operator and the operand as its left side only.
	 * Example: operands a, b, c with OR give {operator OR, left a, right {operator OR, left b,
	 * right c}}.
	 */
	private void iterateContextList(List<? extends ParseTree> contextList, String operator) {
		if(contextList.size() == 1) {
			if(CbQLOperator.IS_NOT_NULL.getCbQlOp().equalsIgnoreCase(operator) || 
					CbQLOperator.IS_NULL.getCbQlOp().equalsIgnoreCase(operator)) {
				ObjectNode jsonNode = stack.peek();

				jsonNode.put(OPERATOR_ATTR, operator);
				stack.push(jsonMapper.createObjectNode());
				// The operand is built in a fresh node that becomes the left side, so a null test
				// has no right side.
				visit(contextList.remove(0));
				jsonNode.set(LEFT_SIDE_ATTR, stack.pop());
			} else {
				visit(contextList.remove(0));
			}
		} else {
			// The current node becomes the operator node; its children are built in fresh nodes
			// pushed above it.
			ObjectNode jsonNode = stack.peek();
			jsonNode.put(OPERATOR_ATTR, operator);

			stack.push(jsonMapper.createObjectNode());
			visit(contextList.remove(0));
			jsonNode.set(LEFT_SIDE_ATTR, stack.pop());

			stack.push(jsonMapper.createObjectNode());
			// With more than one operand left, the recursion builds the remainder as the right
			// subtree inside the node just pushed.
			if(contextList.size() > 1) {
				iterateContextList(contextList, operator);
				jsonNode.set(RIGHT_SIDE_ATTR, stack.pop());
			} else {
				visit(contextList.remove(0));
				jsonNode.set(RIGHT_SIDE_ATTR, stack.pop());
			}

			// The top of the stack is this OR node again, and inner OR levels were merged first,
			// so id = 1 OR id = 2 OR id = 3 first turns the inner pair into id IN (2,3) and this
			// level then gives id IN (1,2,3).
			if(OR.equals(operator)) {
				tryToRallySimpleIdFilter(stack.peek());
			}
		}
	}

	/**
	 * Stores the text of the first child token as the leaf value; nothing is pushed, so the caller
	 * must have prepared the node on top.
	 */
	@Override
	public CbQLJsonContext visitFieldName(cbQLParser.FieldNameContext ctx) {
		ObjectNode jsonNode = stack.peek();
		jsonNode.put(VALUE_ATTR, ctx.children.get(0).toString());

		return new CbQLJsonContext(jsonNode);
	}

	/**
	 * Fills a leaf value from one of three forms: a literal token kept as written, a plain field
	 * name through visitFieldName, or a qualified table.field name.
	 */
	@Override
	public CbQLJsonContext visitString_expression(cbQLParser.String_expressionContext ctx) {
			ParseTree expr = ctx.children.get(0);
			if(expr instanceof TerminalNode) {
				ObjectNode jsonNode = stack.peek();
				jsonNode.put(VALUE_ATTR, expr.toString());
			} else if(ctx.fieldName() != null) {
				visit(expr);
			} else if(ctx.name() != null) {
				// a.b
				String fieldString = getNameExpression(ctx.name());

				ObjectNode jsonNode = stack.peek();
				jsonNode.put(VALUE_ATTR, fieldString.toString());
			}

			return new CbQLJsonContext(stack.peek());

	}

	/**
	 * Joins the first token of the table name and of the field name with a dot, e.g. table t and
	 * field f give t.f.
	 */
	private String getNameExpression(cbQLParser.NameContext nameContext) {
		String fieldString = nameContext.tableName().getChild(0).toString();
		fieldString = fieldString + "." + nameContext.fieldName().getChild(0).toString();
		return fieldString;
	}

	/**
	 * Each IN parameter becomes a leaf whose value is its first child's text; visitIn_expression
	 * pushes a fresh node for each one.
	 */
	@Override
	public CbQLJsonContext visitInParam(cbQLParser.InParamContext ctx) {
		ObjectNode jsonNode = stack.peek();
		jsonNode.put(VALUE_ATTR, ctx.getChild(0).toString());

		return new CbQLJsonContext(stack.peek());
	}

	/**
	 * Encodes a relative date as one compact text value. A short date gives sign, number and part,
	 * e.g. a MINUS with NUMBER 3 yields "-3" followed by the part text; otherwise the optional
	 * start/end token, the next/prev token, an optional number and the date part are joined; NOW
	 * keeps its token text.
	 */
	@Override
	public CbQLJsonContext visitFunctions_returning_datetime(cbQLParser.Functions_returning_datetimeContext ctx) {
		StringBuilder value = new StringBuilder();
		if(ctx.shortDateExpression() != null){
			// Without a MINUS token the sign defaults to plus.
			String sign = (ctx.shortDateExpression().MINUS() != null ? "-" : "+");
			value.append(sign).append(ctx.shortDateExpression().NUMBER().toString()).append(ctx.shortDateExpression().shortDatePart().getText());
		} else if(ctx.NOW() == null){
			// The start/end part is optional, while the next/prev token and the date part are read
			// in every case of this branch.
			TerminalNode startOrEnd = ctx.startEndDate() != null ? (TerminalNode) ctx.startEndDate().getChild(0) : null;
			TerminalNode nextOrPrev = (TerminalNode) ctx.nextPrevDate().getChild(0);
			TerminalNode partOfDate = (TerminalNode) ctx.partOfDate().getChild(0);
			if(startOrEnd != null) {
				value.append(startOrEnd.toString());
			}
			value.append(nextOrPrev.toString());
			if(ctx.NUMBER() != null){
				value.append(ctx.NUMBER().toString());
			}
			value.append(partOfDate.toString());
		} else {
			value.append(ctx.NOW().toString());
		}
		stack.peek().put(VALUE_ATTR, value.toString());

		return new CbQLJsonContext(stack.peek());
	}

	/**
	 * A string literal is stored as written; any other form is delegated to the visitor of its
	 * first child, which fills the same node.
	 */
	@Override
	public CbQLJsonContext visitDatetime_expression(cbQLParser.Datetime_expressionContext ctx) {
			if(ctx.STRINGLITERAL() != null) {
				stack.peek().put(VALUE_ATTR, ctx.STRINGLITERAL().toString());
			} else {
				visit(ctx.getChild(0));
			}

			return new CbQLJsonContext(stack.peek());

	}

	/**
	 * A number becomes the leaf value; a bracketed sub-expression sets the parenthesis flag, so
	 * convertCbQLPart writes the brackets back, and is built into the same node.
	 */
	@Override
	public CbQLJsonContext visitArithmetic_primary(cbQLParser.Arithmetic_primaryContext ctx) {
			if(ctx.NUMBER() != null) {
				stack.peek().put(VALUE_ATTR, ctx.NUMBER().toString());
			} else if(ctx.simple_arithmetic_expression() != null) {
				stack.peek().put(PARENTHESIS_ATTR, true);
				visit(ctx.simple_arithmetic_expression());
			}

			return new CbQLJsonContext(stack.peek());

	}

	/**
	 * Delegates to a string expression or a primary; a leading minus is prepended to the value the
	 * primary wrote into the node on top.
	 */
	@Override
	public CbQLJsonContext visitArithmetic_factor(cbQLParser.Arithmetic_factorContext ctx) {
			if(ctx.string_expression() != null) {
				visit(ctx.string_expression());
			} else if(ctx.arithmetic_primary() != null) {
				TerminalNode minus = ctx.MINUS();
				visit(ctx.arithmetic_primary());
				if(minus != null) {
					stack.peek().put(VALUE_ATTR, minus.toString() + stack.peek().get(VALUE_ATTR));
				}
			}

			return new CbQLJsonContext(stack.peek());

	}

	/**
	 * A binary form has operand, operator and operand as children 0 to 2; the operator text is the
	 * first token inside child 1, and both operands go through iterateContextList as a two-item
	 * list.
	 */
	@Override
	public CbQLJsonContext visitSimple_arithmetic_expression(cbQLParser.Simple_arithmetic_expressionContext ctx) {
			if(ctx.getChildCount() > 1) {
				List<ParseTree> contexts = new ArrayList<>(2);
				contexts.add(ctx.getChild(0));
				contexts.add(ctx.getChild(2));
				iterateContextList(contexts, ctx.getChild(1).getChild(0).toString());

			} else {
				visit(ctx.getChild(0));
			}

			return new CbQLJsonContext(stack.peek());

	}

	/**
	 * Builds a LIKE or NOT LIKE node; the tokens are upper-cased and joined with a space, so not
	 * like is stored as "NOT LIKE".
	 */
	@Override
	public CbQLJsonContext visitLikeExpression(cbQLParser.LikeExpressionContext ctx) {

		ObjectNode likeNode = stack.peek();
		likeNode.put(OPERATOR_ATTR, (ctx.NOT() != null ? ctx.NOT().toString().toUpperCase() + " " : "") + ctx.LIKE().toString().toUpperCase());

		stack.push(jsonMapper.createObjectNode());
		visit(ctx.string_expression());

		likeNode.set(LEFT_SIDE_ATTR, stack.pop());

		// The left side must resolve to a known field; otherwise addExtraFieldInformation throws
		// WrongFieldNameException.
		addExtraFieldInformation((ObjectNode) likeNode.get(LEFT_SIDE_ATTR), likeNode.get(LEFT_SIDE_ATTR).get(VALUE_ATTR).asText());

		// only one parameter (not an in clause) is supported at LIKE expression
		ObjectNode rightSide = jsonMapper.createObjectNode();
		if(ctx.STRINGLITERAL() != null) {
			rightSide.put(VALUE_ATTR, ctx.STRINGLITERAL().toString());
		} else if(ctx.includeExpression() != null) {
			// The include expression is built in a scratch node and only its value text is copied
			// to the right side.
			stack.push(jsonMapper.createObjectNode());
			visit(ctx.includeExpression());
			rightSide.set(VALUE_ATTR, stack.pop().get(VALUE_ATTR));
		}
		
		likeNode.set(RIGHT_SIDE_ATTR, rightSide);

		return new CbQLJsonContext(stack.peek());
		
	}

	/**
	 * Attaches resolver metadata for a field as a JSON string under extraInformation. rank and
	 * backlog, compared without case, get none; any other name needs a resolver or
	 * WrongFieldNameException is thrown.
	 */
	private void addExtraFieldInformation(ObjectNode jsonNode, String fieldName) {
		if(fieldName != null && 
				(fieldName.equalsIgnoreCase("rank") ||
						fieldName.equalsIgnoreCase("backlog"))) {
			return;
		}

		CbQLResolver resolver = getResolver(applicationContext, queryContext, fieldName);

		if(resolver == null) {
			throw new WrongFieldNameException(fieldName);
		}

		// Project and tracker come from the field name and the current user; any exception here
		// leaves both null and the lookup goes on without them.
		Integer projectId;
		Integer trackerId;
		try {
			TrackerLevelField resolveResult = CbQLAbstractResolver.resolveProjectAndTracker(fieldName, 
					(UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER));
			projectId = resolveResult.getProjectDto() != null ? resolveResult.getProjectDto().getId() : null;
			trackerId = resolveResult.getTrackerDto() != null ? resolveResult.getTrackerDto().getId() : null;
		} catch (Exception e) {
			projectId = null;
			trackerId = null;
		}
		
		// Without a tracker in the name, this falls back to the tracker id that
		// postProcessWhereClause stores when the where clause filters exactly one tracker; that
		// parameter may also be absent.
		if(trackerId == null) {
			trackerId = (Integer) queryContext.getParameter(QueryContext.PARAM_TYPE.TRACKER_ID_TO_EXTRA_INFO);
		}

		CbQLTrackerLayoutLabelDto extraInformation = resolver.getTrackerField(projectId, trackerId, fieldName, null, queryContext);

		// The metadata is stored as serialized text, not as a nested object; a serialization error
		// is logged and the attribute is left out.
		try {
			jsonNode.put(EXTRA_INFORMATION_ATTR, jsonMapper.writeValueAsString(extraInformation));
		} catch (JsonProcessingException e) {
			logger.warn(e.getMessage(), e);
		}
	}

	/**
	 * Keeps the include reference as one text value: the INCLUDE token, then in brackets the
	 * optional STRING followed by a colon, and the NUMBER.
	 */
	@Override
	public CbQLJsonContext visitIncludeExpression(cbQLParser.IncludeExpressionContext ctx) {

		ObjectNode includeNode = stack.peek();
		includeNode.put(VALUE_ATTR, ctx.INCLUDE().toString() + "[" + (ctx.STRING() == null ? "" : ctx.STRING().getText() + ":")+ctx.NUMBER().toString() + "]");

		return new CbQLJsonContext(includeNode);
	}

	/**
	 * Builds IN or NOT IN with the field on the left and, on the right, an array with one leaf per
	 * parameter in source order, followed by the include expression if present. Example: a IN (1,
	 * 2) gives right {value: [{value 1}, {value 2}]}.
	 */
	@Override
	public CbQLJsonContext visitIn_expression(cbQLParser.In_expressionContext ctx) {

		ObjectNode inNode = stack.peek();
		inNode.put(OPERATOR_ATTR, (ctx.NOT() != null ? ctx.NOT().toString().toUpperCase() + " " : "") + ctx.IN().toString().toUpperCase());

		stack.push(jsonMapper.createObjectNode());
		visit(ctx.string_expression());

		inNode.set(LEFT_SIDE_ATTR, stack.pop());

		addExtraFieldInformation((ObjectNode) inNode.get(LEFT_SIDE_ATTR), inNode.get(LEFT_SIDE_ATTR).get(VALUE_ATTR).asText());

		ArrayNode jsonInParams = jsonMapper.createArrayNode();
		List<cbQLParser.InParamContext> inParams = ctx.inParam();
		for (Iterator<cbQLParser.InParamContext> iterator = inParams.iterator(); iterator.hasNext();) {
			cbQLParser.InParamContext inParam =  iterator.next();

			stack.push(jsonMapper.createObjectNode());
			visit(inParam);

			jsonInParams.add(stack.pop());
		}

		if(ctx.includeExpression() != null) {
			stack.push(jsonMapper.createObjectNode());
			visit(ctx.includeExpression());

			jsonInParams.add(stack.pop());	
		}

		ObjectNode right = jsonMapper.createObjectNode();
		right.set(VALUE_ATTR, jsonInParams);
		inNode.set(RIGHT_SIDE_ATTR, right);

		return new CbQLJsonContext(stack.peek());
		
	}

	/**
	 * BETWEEN keeps the field on the left; the datetime bounds form an AND node on the right built
	 * by iterateContextList, so f BETWEEN x AND y gives right {operator AND, left x, right y}.
	 */
	@Override
	public CbQLJsonContext visitBetween_expression(cbQLParser.Between_expressionContext ctx) {

		ObjectNode betweenNode = stack.peek();
		betweenNode.put(OPERATOR_ATTR, BETWEEN);

		stack.push(jsonMapper.createObjectNode());
		visit(ctx.getChild(0));

		betweenNode.set(LEFT_SIDE_ATTR, stack.pop());
		
		addExtraFieldInformation((ObjectNode) betweenNode.get(LEFT_SIDE_ATTR), betweenNode.get(LEFT_SIDE_ATTR).get(VALUE_ATTR).asText());

		stack.push(jsonMapper.createObjectNode());
		iterateContextList(ctx.datetime_expression(), AND);

		betweenNode.set(RIGHT_SIDE_ATTR, stack.pop());

		return new CbQLJsonContext(stack.peek());
	}

	/**
	 * EXISTS and NOT EXISTS carry the nested condition as their only child, on the left;
	 * convertCbQLPart writes it in parentheses and writes no right side.
	 */
	@Override
	public CbQLJsonContext visitExistsExpression(cbQLParser.ExistsExpressionContext ctx) {

		ObjectNode existsNode = stack.peek();
		existsNode.put(OPERATOR_ATTR, (ctx.NOT() != null ? ctx.NOT().toString().toUpperCase() + " " : "") + ctx.EXISTS().toString().toUpperCase());

		stack.push(jsonMapper.createObjectNode());
		visit(ctx.conditional_expression());

		existsNode.set(LEFT_SIDE_ATTR, stack.pop());

		return new CbQLJsonContext(stack.peek());
		
	}

	/**
	 * A comparison has its operands at children 0 and 2 with the operator between them. Without an
	 * operator it is a null test whose operator is built from IS, the optional NOT and NULL in
	 * lower case, e.g. "is not null", with a single operand, so iterateContextList stores only a
	 * left side.
	 */
	@Override
	public CbQLJsonContext visitComparison_expression(cbQLParser.Comparison_expressionContext ctx) {
		List<ParseTree> contexts = new ArrayList<>(2);
		contexts.add(ctx.getChild(0));
		
		String operator = null;

		if(ctx.comparison_operator() != null) {
			operator = ctx.comparison_operator().children.get(0).toString();
		}

		if(operator == null) {
			operator = ctx.IS().toString() + " " + (ctx.NOT() != null ? ctx.NOT().toString() + " " : "") + ctx.NULL().toString();
			operator = operator.toLowerCase();
		} else {
			contexts.add(ctx.getChild(2));
		}
		
		iterateContextList(contexts, operator);
		
		// The left operand is checked as a field after every comparison, so a comparison whose
		// left side resolves to no field throws WrongFieldNameException.
		addExtraFieldInformation((ObjectNode) stack.peek().get(LEFT_SIDE_ATTR), stack.peek().get(LEFT_SIDE_ATTR).get(VALUE_ATTR).asText());
		
		return new CbQLJsonContext(stack.peek());
		
	}

	/**
	 * Fills the current node from the single condition child.
	 */
	@Override
	public CbQLJsonContext visitSimple_cond_expression(cbQLParser.Simple_cond_expressionContext ctx) {

		visit(ctx.getChild(0));
		
		return new CbQLJsonContext(stack.peek());
		
	}

	/**
	 * Handles four alternatives: a simple condition, optionally wrapped by a function name; a
	 * bracketed condition flagged with parenthesis; a bare function call; or an include
	 * expression.
	 */
	@Override
	public CbQLJsonContext visitConditional_primary(cbQLParser.Conditional_primaryContext ctx) {

		if(ctx.simple_cond_expression() != null) {
			visit(ctx.simple_cond_expression());

			// The function name is stored on the condition node itself, so convertCbQLPart writes
			// it as name(condition).
			if(ctx.cbQLFunctionName() != null) {
				String cbQLFunctionName = ctx.cbQLFunctionName().STRING().toString();
				ObjectNode currentElement = stack.peek();
				currentElement.put(CbQLJsonImpl.CBQL_FUNCTION, cbQLFunctionName);
			}
		} else if(ctx.conditional_expression() != null) {
			stack.peek().put(PARENTHESIS_ATTR, true);
			visit(ctx.conditional_expression());
		} else if(ctx.cbQLFunctionName() != null) {
			String cbQLFunctionName = ctx.cbQLFunctionName().STRING().toString();
			ObjectNode currentElement = stack.peek();
			currentElement.put(CbQLJsonImpl.CBQL_FUNCTION, cbQLFunctionName);

			// Parameters are kept as raw token texts in a value array; convertCbQLPart writes them
			// comma separated inside the function's parentheses and adds no brackets of its own.
			if(ctx.cbQLFunctionParameter() != null) {
				ArrayNode paramArray = jsonMapper.createArrayNode();
				for (cbQLParser.CbQLFunctionParameterContext cbQLFunctionParameterContext : ctx.cbQLFunctionParameter()) {
					ObjectNode paramNode = jsonMapper.createObjectNode();
					paramNode.put(VALUE_ATTR, cbQLFunctionParameterContext.getChild(0).toString());
					paramArray.add(paramNode);
				}

				currentElement.set(VALUE_ATTR, paramArray);
			}
		} else if(ctx.includeExpression() != null) {
			visit(ctx.includeExpression());
		}
		
		return new CbQLJsonContext(stack.peek());
		
	}

	/**
	 * Delegates to the primary, which fills the same node.
	 */
	@Override
	public CbQLJsonContext visitConditional_factor(cbQLParser.Conditional_factorContext ctx) {

		visit(ctx.conditional_primary());
		return new CbQLJsonContext(stack.peek());
		
	}

	/**
	 * Factors are joined by AND into a right-nested tree; a single factor produces no AND node.
	 */
	@Override
	public CbQLJsonContext visitConditional_term(cbQLParser.Conditional_termContext ctx) {

		iterateContextList(ctx.conditional_factor(), AND);
		
		return new CbQLJsonContext(stack.peek());
		
	}

	/**
	 * Terms are joined by OR, which is the operator at which iterateContextList tries to merge
	 * simple id filters.
	 */
	@Override
	public CbQLJsonContext visitConditional_expression(cbQLParser.Conditional_expressionContext ctx) {
			iterateContextList(ctx.conditional_term(), OR);

			return new CbQLJsonContext(stack.peek());

	}

	/**
	 * Two operators are mergeable when identical, when both are in the group of = and IN, or when
	 * both are in the group of != and NOT IN; IN forms are compared after upper-casing. Example:
	 * "=" with "in" gives true, "=" with "!=" gives false.
	 */
	private boolean isEqualOperatorToRally(String operator1, String operator2) {
		if(operator1.equals(operator2)) {
			return true;
		}
		
		if(("=".equals(operator1) || IN.equals(operator1.toUpperCase())) && 
				("=".equals(operator2) || IN.equals(operator2.toUpperCase()))) {
			return true;
		}
		
		if(("!=".equals(operator1) || ("NOT " + IN).equals(operator1.toUpperCase())) && 
				("!=".equals(operator2) || ("NOT " + IN).equals(operator2.toUpperCase()))) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Merges an OR of two conditions on the same simple id field into a single IN node.
	 * For example, "id = 3 OR id IN (1,2)" becomes id IN (1,2,3). It returns without change unless
	 * both operators fall in the same equality group and the same field name appears on both left
	 * sides.
	 */
	private void tryToRallySimpleIdFilter(ObjectNode orNode) {
		// Both children must exist and each must be a condition with an operator.
		JsonNode left = orNode.get(LEFT_SIDE_ATTR);
		JsonNode right = orNode.get(RIGHT_SIDE_ATTR);

		if(left == null || right == null) {
			return;
		}
		
		JsonNode leftOp = left.get(OPERATOR_ATTR);
		JsonNode rightOp = right.get(OPERATOR_ATTR);

		if(leftOp == null || rightOp == null || !isEqualOperatorToRally(leftOp.asText(), rightOp.asText())) {
			return;
		}

		// The field must be the same on both sides, ignoring case, and must be accepted by
		// SimpleIdField.safeValueOf.
		String field = null;
		JsonNode leftSideField = left.get(LEFT_SIDE_ATTR);
		JsonNode rightSideField = right.get(LEFT_SIDE_ATTR);
		if(leftSideField != null && rightSideField != null && 
				leftSideField.get(VALUE_ATTR) != null && rightSideField.get(VALUE_ATTR) != null &&
				leftSideField.get(VALUE_ATTR).asText().equalsIgnoreCase(rightSideField.get(VALUE_ATTR).asText()) &&
				CbQLTrackerItemSimpleIdField.SimpleIdField.safeValueOf(leftSideField.get(VALUE_ATTR).asText()) != null) {
			field = leftSideField.get(VALUE_ATTR).asText();
		}

		if(field == null) {
			return;
		}

		// The set drops duplicates, so id = 2 OR id IN (1,2) collects 1 and 2 once each.
		Set<String> valueSet = new HashSet<>();
		collectFieldValues(valueSet, left.get(RIGHT_SIDE_ATTR));
		collectFieldValues(valueSet, right.get(RIGHT_SIDE_ATTR));

		// the merged filter becomes an IN filter; an OR of negations is kept as it is
		final boolean not = "!=".equals(leftOp.asText()) || ("NOT " + IN).equals(leftOp.asText());
		if(not) {
			return;
		}
		orNode.put(OPERATOR_ATTR, (not ? "NOT " : "") + IN);
		// The merged node keeps the left side field of the first condition and replaces both
		// children.
		orNode.set(LEFT_SIDE_ATTR, leftSideField);
		
		ObjectNode newValueNode = jsonMapper.createObjectNode();
		ArrayNode valueArrayNode = jsonMapper.createArrayNode();
		
		List<String> idList = new ArrayList<>(valueSet);
		// Ids are ordered numerically, e.g. 10, 9, 2 become 2, 9, 10; each value must parse with
		// Integer.valueOf, or the comparison throws NumberFormatException.
		Collections.sort(idList, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return Integer.valueOf(o1).compareTo(Integer.valueOf(o2));
			}
		});
		
		for (String currentValue : idList) {
			ObjectNode currentValueNode = jsonMapper.createObjectNode();
			currentValueNode.put(VALUE_ATTR, currentValue);
			valueArrayNode.add(currentValueNode);
		}
		newValueNode.set(VALUE_ATTR, valueArrayNode);
		
		orNode.set(RIGHT_SIDE_ATTR, newValueNode);
	}

	/**
	 * Adds the text of a right side's value to the set: each element's value for an array, or the
	 * single text otherwise; a missing node or value adds nothing.
	 */
	private void collectFieldValues(Set<String> valueSet, JsonNode valueNode) {
		if(valueNode == null || valueNode.get(VALUE_ATTR) == null) {
			return;
		}

		if(valueNode.get(VALUE_ATTR).isArray()) {
			ArrayNode valueArray = (ArrayNode) valueNode.get(VALUE_ATTR);

			for (JsonNode jsonNode : valueArray) {
				valueSet.add(jsonNode.get(VALUE_ATTR).asText());
			}
		} else {
			valueSet.add(valueNode.get(VALUE_ATTR).asText());
		}
	}

	/**
	 * Walks the children from index 1 in steps of two, so separators are skipped, and takes one
	 * extra step when a direction follows a field. Example: children [c0, f1, DESC, comma, f2]
	 * read f1 with DESC at index 1, move to 2, then to 4 for f2 with the default ASC.
	 */
	@Override
	public CbQLJsonContext visitOrderByClause(cbQLParser.OrderByClauseContext ctx) {
		ObjectNode orderByNode = stack.peek();
		ArrayNode orderByElements = jsonMapper.createArrayNode();
		for (int i = 1; i < ctx.children.size(); i++, i++) {
			cbQLParser.OrderByFieldContext fieldContext = (cbQLParser.OrderByFieldContext) ctx.children.get(i);

			String direction = CbQLOrderbyResolver.ORDER_DIRECTION.ASC.getValue();
			// A direction is taken only when the next child is a direction context, as the text of
			// its first token.
			if(i+1 < ctx.children.size() && ctx.children.get(i + 1) instanceof cbQLParser.OrderByDirectionContext) {
				direction = ctx.children.get(i + 1).getChild(0).toString();
				i++;
			}
			
			// The entry is a qualified table.field, a grouping function over one parameter or a
			// name, or a plain token.
			String field = null;
			String function = null;
			if(fieldContext.name() != null) {
				cbQLParser.NameContext nameContext = fieldContext.name();
				field = nameContext.tableName().getChild(0).toString();
				field = field + "." + nameContext.fieldName().getChild(0).toString();
			} else if(fieldContext.groupingFunction() != null) {
				// The function name is either a STRING token or the MIN token.
				if(fieldContext.groupingFunction().groupingFunctionName().STRING() != null) {
					function = fieldContext.groupingFunction().groupingFunctionName().STRING().toString();
				} else {
					function = fieldContext.groupingFunction().groupingFunctionName().MIN().toString();
				}
				
				// A grouping function needs exactly one parameter or a name argument; otherwise
				// WrongOrderByFieldNameException is thrown with the function name followed by ().
				if(fieldContext.groupingFunction().cbQLFunctionParameter() != null && 
						(fieldContext.groupingFunction().cbQLFunctionParameter().size() == 1 || 
						fieldContext.groupingFunction().name() != null)) {
					
					if(fieldContext.groupingFunction().cbQLFunctionParameter().size() == 1) {						
						if(fieldContext.groupingFunction().cbQLFunctionParameter().get(0).STRING() != null) {
							field = fieldContext.groupingFunction().cbQLFunctionParameter().get(0).STRING().toString();
						} else if(fieldContext.groupingFunction().cbQLFunctionParameter().get(0).STRINGLITERAL() != null) {
							field = fieldContext.groupingFunction().cbQLFunctionParameter().get(0).STRINGLITERAL().toString();
						}
					} else {
						cbQLParser.NameContext nameContext = fieldContext.groupingFunction().name();
						field = nameContext.tableName().getChild(0).toString();
						field = field + "." + nameContext.fieldName().getChild(0).toString();						
					}
				} else {
					throw new WrongOrderByFieldNameException(function + "()");
				}
				
			} else {
				field = fieldContext.getChild(0).toString();
			}

			// Each entry holds field, optional function and direction, plus extra information, so
			// the field must resolve unless it is rank or backlog.
			ObjectNode orderByElementNode = jsonMapper.createObjectNode();
			orderByElementNode.put(FIELD_ATTR, field);
			if(function != null) {
				orderByElementNode.put(CbQLJsonImpl.CBQL_FUNCTION, function);
			}
			orderByElementNode.put(ORDER_BY_DIRECTION_ATTR, direction);
			addExtraFieldInformation(orderByElementNode, field);

			orderByElements.add(orderByElementNode);
		}

		orderByNode.set(VALUE_ATTR, orderByElements);

		return new CbQLJsonContext(stack.peek());
	}

	/**
	 * Builds one projection entry per select parameter with field, optional function, alias and
	 * extra information.
	 */
	@Override
	public CbQLJsonContext visitSelectClause(cbQLParser.SelectClauseContext ctx) {
		ObjectNode selectNode = stack.peek();
		ArrayNode selectElements = jsonMapper.createArrayNode();
		for (cbQLParser.ProjectionParamContext projectionParamContext : ctx.projectionParam()) {
			String function = null;
			String field = null;
			String functionNumber = null;
			List<String> functionParameters = new ArrayList<>();
			if(projectionParamContext.groupingFunction() != null) {
				if(projectionParamContext.groupingFunction().groupingFunctionName().STRING() != null) {
					function = projectionParamContext.groupingFunction().groupingFunctionName().STRING().toString();
				} else {
					function = projectionParamContext.groupingFunction().groupingFunctionName().MIN().toString();
				}
				
				if(projectionParamContext.groupingFunction().name() != null) {
					field = getNameExpression(projectionParamContext.groupingFunction().name());
				} else {
					// Without a name, the first parameter decides: a number is kept as
					// functionNumber and stays in the list, while other text becomes the field and
					// is removed, leaving the rest as extra parameters. Example: f(x, y) gives
					// field x and parameter y; f(1) gives number 1.
					List<cbQLParser.CbQLFunctionParameterContext> parameters = projectionParamContext.groupingFunction().cbQLFunctionParameter();
					if(NumberUtils.isCreatable(parameters.get(0).getChild(0).toString())) {
						functionNumber = parameters.get(0).getChild(0).toString();
					} else {
						field = parameters.get(0).getChild(0).toString();
						parameters.remove(0);
					}
					
					if(!parameters.isEmpty()) {
						for (cbQLParser.CbQLFunctionParameterContext parameter : parameters) {
							functionParameters.add(parameter.getChild(0).toString());
						}
					}
				}
			} else if(projectionParamContext.STRING() != null) {
				field = projectionParamContext.STRING().toString();
			} else if(projectionParamContext.STRINGLITERAL() != null) {
				field = projectionParamContext.STRINGLITERAL().toString();
			} else if (projectionParamContext.name() != null) {
				field = getNameExpression(projectionParamContext.name());
			}
			
			ObjectNode projectionElement = jsonMapper.createObjectNode();
			projectionElement.put(FIELD_ATTR, field);
			// Extra information is looked up only for a named field; a projection holding only a
			// number has none.
			if(field != null) {
				addExtraFieldInformation(projectionElement, field);
			}
			
			if(projectionParamContext.alias() != null) {
				if(projectionParamContext.alias().STRING() != null) {
					projectionElement.put(ALIAS_ATTR, projectionParamContext.alias().STRING().toString());
				} else {
					projectionElement.put(ALIAS_ATTR, projectionParamContext.alias().STRINGLITERAL().toString());
				}
			}
			
			if(!StringUtils.isBlank(function)) {
				projectionElement.put(PROJECTION_FUNCTION, function);
			}
			
			// A numeric argument overrides the field attribute; otherwise remaining parameters
			// replace it with an array of {field} objects, so f(x, y) ends with field [{field y}]
			// after the extra information for x was attached.
			if(!StringUtils.isBlank(functionNumber)) {
				projectionElement.put(FIELD_ATTR, functionNumber);
			} else if(!functionParameters.isEmpty()) {
				ArrayNode parameters = jsonMapper.createArrayNode();
				for (String functionParameter : functionParameters) {
					ObjectNode currentParam = jsonMapper.createObjectNode();
					currentParam.put(FIELD_ATTR, functionParameter);
					parameters.add(currentParam);
				}
				
				projectionElement.set(FIELD_ATTR, parameters);
			}
			
			selectElements.add(projectionElement);
		}

		selectNode.set(VALUE_ATTR, selectElements);

		return new CbQLJsonContext(stack.peek());
	}

	/**
	 * visitParse calls this directly with the select clause already built, so aliases can be
	 * resolved. Each entry keeps the text as written, and extra information is added only when
	 * that text matches a select alias or field.
	 */
	public CbQLJsonContext visitGroupByClause(cbQLParser.GroupByClauseContext ctx, ObjectNode selectClause) {
		ObjectNode groupByNode = stack.peek();
		ArrayNode groupByElements = jsonMapper.createArrayNode();
		for (cbQLParser.GroupByParamContext groupByParamContext : ctx.groupByParam()) {
			ObjectNode groupByElement = jsonMapper.createObjectNode();
			// A group-by parameter is a STRING token or, failing that, a string literal.
			String fieldOrAlias = groupByParamContext.STRING() == null ? groupByParamContext.STRINGLITERAL().toString() : groupByParamContext.STRING().toString();
			String field = findFieldFromSelectClause(fieldOrAlias, selectClause);
			
			groupByElement.put(FIELD_ATTR, fieldOrAlias);
			if (field != null) {
				addExtraFieldInformation(groupByElement, field);
			}
			
			groupByElements.add(groupByElement);
		}
		
		groupByNode.set(VALUE_ATTR, groupByElements);
		
		return new CbQLJsonContext(stack.peek());
	}

	/**
	 * Returns the field of the first select entry whose alias equals the text; only when no alias
	 * matches does it look for an entry whose field equals the text. Matching is case-sensitive,
	 * and the result is null with no match or no select clause. Example: SELECT COUNT(x) AS c with
	 * GROUP BY c yields x.
	 */
	private String findFieldFromSelectClause(String fieldOrAlias, ObjectNode selectClause) {
		String field = null;
		if(selectClause != null) {
			JsonNode selectElements = selectClause.get(VALUE_ATTR);
			
			if(selectElements != null && selectElements instanceof ArrayNode) {
				Iterator<JsonNode> it = ((ArrayNode) selectElements).iterator();
				while(it.hasNext() && field == null) {
					JsonNode currentSelectClause = it.next();
					JsonNode aliasAttr = currentSelectClause.get(ALIAS_ATTR);
					if(aliasAttr != null && aliasAttr.asText().equals(fieldOrAlias)) {
						field = currentSelectClause.get(FIELD_ATTR) != null ? currentSelectClause.get(FIELD_ATTR).asText() : null;
					}
				}
				
				if(field == null) {
					it = ((ArrayNode) selectElements).iterator();
					while(it.hasNext() && field == null) {
						JsonNode currentSelectClause = it.next();
						JsonNode fieldAttr = currentSelectClause.get(FIELD_ATTR);
						if(fieldAttr != null && fieldAttr.asText().equals(fieldOrAlias)) {
							field = fieldAttr.asText();
						}
					}
				}
			}
		}
		
		return field;
	}

	/**
	 * The where clause fills the current node straight from its conditional expression.
	 */
	@Override
	public CbQLJsonContext visitWhereClause(cbQLParser.WhereClauseContext ctx) {

		return visit(ctx.conditional_expression());
		
	}

	/**
	 * Builds the root object with where, orderBy, select and groupBy keys, each clause in a
	 * freshly pushed node. The where clause comes first, so the tracker id stored while it is
	 * post-processed is used for the extra information of later clauses; select precedes group by
	 * because group-by aliases are looked up in it.
	 */
	@Override
	public CbQLJsonContext visitParse(cbQLParser.ParseContext ctx) {
		ObjectNode queryObject = jsonMapper.createObjectNode();

		stack.push(jsonMapper.createObjectNode());
		visit(ctx.whereClause());
		
		ObjectNode whereClause = stack.pop();
		whereClause = postProcessWhereClause(whereClause, ctx.whereClause());
		queryObject.set(WHERE_ATTR, whereClause);

		stack.push(jsonMapper.createObjectNode());
		if(ctx.orderByClause() != null) {
			visit(ctx.orderByClause());

			ObjectNode orderByClause = stack.pop();
			queryObject.set(ORDER_BY_ATTR, orderByClause);
		}

		stack.push(jsonMapper.createObjectNode());
		ObjectNode selectClause = null;
		if(ctx.selectClause() != null) {
			visit(ctx.selectClause());

			selectClause = stack.pop();
			queryObject.set(SELECT_CLAUSE_ATTR, selectClause);
		}
		
		stack.push(jsonMapper.createObjectNode());
		if(ctx.groupByClause() != null) {
			visitGroupByClause(ctx.groupByClause(), selectClause);
			
			ObjectNode groupByClause = stack.pop();
			queryObject.set(GROUP_BY_CLAUSE_ATTR, groupByClause);
		}
		
		// The root is returned through the stack as well, pushed and popped at once.
		stack.push(queryObject);

		return new CbQLJsonContext(stack.pop());
	}

	/**
	 * When the where clause filters tracker.id with IN over exactly one id, e.g. tracker.id IN (5)
	 * AND x = 1, that id is stored in the query context and the where clause is visited again, so
	 * its extra information is computed for that tracker. Missing project ids are added afterwards
	 * in every case.
	 */
	private ObjectNode postProcessWhereClause(ObjectNode whereClause, cbQLParser.WhereClauseContext whereClauseContext) {
		ObjectNode ret = whereClause;
		Set<String> trackerIds = new HashSet<>();
		try {
			findSimpleIdFields(whereClause, trackerIds, new HashSet<ObjectNode>(), CbQLTrackerItemSimpleIdField.SimpleIdField.TRACKER_ID);
			if(trackerIds.size() == 1) {
				queryContext.addParameter(QueryContext.PARAM_TYPE.TRACKER_ID_TO_EXTRA_INFO, Common.tryToCreateInteger(trackerIds.iterator().next()));
				
				stack.push(jsonMapper.createObjectNode());
				visit(whereClauseContext);
				
				ret = stack.pop();
			}
		} catch (Exception e) {
			// if any exception then execute the origin whereclause
		}

		ret = addMissingProjectIds(ret);
		return ret;
	}

	/**
	 * Makes the where tree name the projects of its filtered trackers. Without a tracker.id IN
	 * filter the tree is returned unchanged. Existing project.id values are merged with the
	 * projects of the trackers found and sorted numerically, e.g. tracker.id IN (7) with tracker 7
	 * in project 2 becomes project.id IN (2) AND tracker.id IN (7).
	 */
	private ObjectNode addMissingProjectIds(ObjectNode rootClause) {
		ObjectNode ret = rootClause;
		// if there is no filter for tracker id then not something to do in this function
		try {
			// get the tracker ids from the query
			Set<String> trackerIds = new HashSet<String>();
			findSimpleIdFields(rootClause, trackerIds, new HashSet<ObjectNode>(), CbQLTrackerItemSimpleIdField.SimpleIdField.TRACKER_ID);
			
			if(trackerIds.isEmpty()) {
				return ret;
			}
			
			// get the project id from the query
			Set<String> projectIds = new HashSet<String>();
			Set<ObjectNode> projectIdNodes = new HashSet<ObjectNode>();
			findSimpleIdFields(rootClause, projectIds, projectIdNodes, CbQLTrackerItemSimpleIdField.SimpleIdField.PROJECT_ID);
			
			// Two or more project.id filters raise an exception, which the catch turns into
			// returning the tree unchanged.
			if(projectIdNodes.size() > 1) {
				throw new RuntimeException("Too many project.id filter.");
			}
			
			Set<Integer> trackerIdInt = new HashSet<Integer>(trackerIds.size());
			for (String trackerId : trackerIds) {
				trackerIdInt.add(Integer.valueOf(trackerId));
			}
			List<TrackerDto> trackers = TrackerDaoImpl.getInstance().findById(trackerIdInt);
			
			if(trackers == null || trackers.isEmpty()) {
				return rootClause;
			}
			
			for (TrackerDto tracker : trackers) {
				projectIds.add(tracker.getProject().getId().toString());
			}
			
			ArrayNode valueArrayNode = jsonMapper.createArrayNode();
			List<String> projectIdList = new ArrayList<>(projectIds);
			Collections.sort(projectIdList, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return Integer.valueOf(o1).compareTo(Integer.valueOf(o2));
				}
			});
			
			for (String currentValue : projectIdList) {
				ObjectNode currentValueNode = jsonMapper.createObjectNode();
				currentValueNode.put(VALUE_ATTR, currentValue);
				valueArrayNode.add(currentValueNode);
			}
			
			// A single existing project.id IN node gets the merged list in place; otherwise the
			// tree is wrapped as AND(project.id IN list, tree).
			if(projectIdNodes.size() == 1) {
				ObjectNode projectIdNode = projectIdNodes.iterator().next();
				
				((ObjectNode) projectIdNode.get(RIGHT_SIDE_ATTR)).set(VALUE_ATTR, valueArrayNode);
			} else {
				ObjectNode projectIdNode = jsonMapper.createObjectNode();
				projectIdNode.put(OPERATOR_ATTR, IN);
				ObjectNode leftSideData = jsonMapper.createObjectNode();
				leftSideData.put(VALUE_ATTR, CbQLTrackerItemSimpleIdField.SimpleIdField.PROJECT_ID.getCbQlVariable());
				// The added project.id leaf gets extra information like a parsed field.
				addExtraFieldInformation(leftSideData, CbQLTrackerItemSimpleIdField.SimpleIdField.PROJECT_ID.getCbQlVariable());
				projectIdNode.set(LEFT_SIDE_ATTR, leftSideData);
				ObjectNode rightSideData = jsonMapper.createObjectNode();
				rightSideData.set(VALUE_ATTR, valueArrayNode);
				projectIdNode.set(RIGHT_SIDE_ATTR, rightSideData);
				
				ret = jsonMapper.createObjectNode();
				ret.put(OPERATOR_ATTR, AND);
				ret.set(LEFT_SIDE_ATTR, projectIdNode);
				ret.set(RIGHT_SIDE_ATTR, rootClause);
			}
		} catch (Exception e) {
			// just ignore the exceptions
		}
		
		return ret;
	}

	/**
	 * Collects the ids of IN filters on the given simple id field, and their nodes, descending
	 * only through AND nodes, so conditions below OR or other operators are not searched. The
	 * field must equal the variable exactly, and any operator other than IN on it throws.
	 */
	private void findSimpleIdFields(ObjectNode rootClause, Set<String> foundIds, Set<ObjectNode> foundNodes, CbQLTrackerItemSimpleIdField.SimpleIdField simpleIdField) {
		if(rootClause == null) {
			return;
		}
		
		ObjectNode left = (ObjectNode) rootClause.get(LEFT_SIDE_ATTR);
		ObjectNode right = (ObjectNode) rootClause.get(RIGHT_SIDE_ATTR);
		
		if(rootClause.get(OPERATOR_ATTR) != null) {
			if(AND.equals(rootClause.get(OPERATOR_ATTR).asText())) {
				findSimpleIdFields(left, foundIds, foundNodes, simpleIdField);
				findSimpleIdFields(right, foundIds, foundNodes, simpleIdField);
			} else if(left != null && right != null) {
				JsonNode fieldValueNode = left.get(VALUE_ATTR);
				
				if(fieldValueNode != null && simpleIdField.getCbQlVariable().equals(fieldValueNode.asText())) {
					if(IN.equalsIgnoreCase(rootClause.get(OPERATOR_ATTR).asText())) {
						collectFieldValues(foundIds, right);

						foundNodes.add(rootClause);
					} else {
						throw new RuntimeException("Supported operator: " + IN);
					}
				}
			}
		}
	}

	/**
	 * Blank input yields an empty object. Otherwise the text is lexed and parsed with the error
	 * listener attached; an exception recorded by the listener is logged and thrown before any
	 * visiting, and the root node comes from visitParse.
	 */
	@Override
	public JsonNode convertCbQL(String cbQL) {
		if(!StringUtils.isBlank(cbQL)){
			cbQLLexer lexer = new cbQLLexer(new ANTLRInputStream(cbQL));
			cbQLParser parser = new cbQLParser(new CommonTokenStream(lexer));
			parser.setBuildParseTree(true);
			CbQLErrorListener errorListener = new CbQLErrorListener(cbQL);
			parser.addErrorListener(errorListener);
			ParseTree tree = parser.parse();
			if(errorListener.getCbQLException() != null) {
			    logger.warn("Invalid cbQL:"+cbQL + "\n" + errorListener.getCbQLException().getMessage(), errorListener.getCbQLException());
				throw errorListener.getCbQLException();
			}
			CbQLJsonContext result = visit(tree);

			return result.getCurrentNode();
		}

		return jsonMapper.createObjectNode();
	}

	/**
	 * Writes clauses in the order SELECT, WHERE, GROUP BY, ORDER BY. The WHERE keyword follows
	 * only a select clause, so a tree without select yields bare condition text. Example: select
	 * [{field a, function COUNT, alias c}] with where {value x} gives "SELECT COUNT(a) AS c WHERE
	 * x".
	 */
	public String convertCbQL(JsonNode objectNode){
		StringBuilder sb = new StringBuilder();

		JsonNode selectClause = objectNode.get(SELECT_CLAUSE_ATTR);
		if(selectClause != null){
			// The select keyword and list are written only when the value is an array.
			if(selectClause.get(VALUE_ATTR).isArray()){
				sb.append(SELECT.toUpperCase()).append(" ");

				ArrayNode groupByElements = (ArrayNode)selectClause.get(VALUE_ATTR);
				for (int i = 0; i < groupByElements.size(); i++) {
					if(i != 0){
						sb.append(", ");
					}
					JsonNode currentElement = groupByElements.get(i);
					if(currentElement.get(PROJECTION_FUNCTION) != null) {
						sb.append(currentElement.get(PROJECTION_FUNCTION).asText()).append("(");
					}
					sb.append(currentElement.get(FIELD_ATTR).asText());
					if(currentElement.get(PROJECTION_FUNCTION) != null) {
						sb.append(")");
					}
					
					if(currentElement.get("alias") != null) {
						sb.append(" AS ").append(currentElement.get("alias").asText());
					}
				}
			}
			sb.append(" ").append(WHERE_ATTR.toUpperCase()).append(" ");
		}

		JsonNode whereClause = objectNode.get(WHERE_ATTR);
		if(whereClause != null){
			convertCbQLPart(whereClause, sb);
		}
		
		JsonNode groupByClause = objectNode.get(GROUP_BY_CLAUSE_ATTR);
		// Group-by entries are written by their field text only, comma separated.
		if(groupByClause != null && groupByClause.get(VALUE_ATTR).isArray()){
			sb.append(" ").append(GROUP_BY).append(" ");
			ArrayNode groupByElements = (ArrayNode)groupByClause.get(VALUE_ATTR);
			for (int i = 0; i < groupByElements.size(); i++) {
				if(i != 0){
					sb.append(", ");
				}
				JsonNode currentElement = groupByElements.get(i);
				sb.append(currentElement.get(FIELD_ATTR).asText());
			}
		}

		JsonNode orderByClause = objectNode.get(ORDER_BY_ATTR);
		// Order-by entries are written as field or function(field), followed by the direction when
		// present.
		if(orderByClause != null && orderByClause.get(VALUE_ATTR).isArray()){
			sb.append(" ").append(ORDER_BY).append(" ");
			ArrayNode orderByElements = (ArrayNode)orderByClause.get(VALUE_ATTR);
			for (int i = 0; i < orderByElements.size(); i++) {
				if(i != 0){
					sb.append(", ");
				}
				JsonNode currentElement = orderByElements.get(i);
				if(currentElement.get(CBQL_FUNCTION) != null) {
					sb.append(currentElement.get(CBQL_FUNCTION).asText()).append("(");
				}
				sb.append(currentElement.get(FIELD_ATTR).asText());
				if(currentElement.get(CBQL_FUNCTION) != null) {
					sb.append(")");
				}
				if(currentElement.get(ORDER_BY_DIRECTION_ATTR) != null) {
					sb.append(" ").append(currentElement.get(ORDER_BY_DIRECTION_ATTR).asText());
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Writes one node recursively: a parenthesis flag wraps the output in brackets and a function
	 * name wraps it as name(...). Operator nodes write left, the upper-cased operator and right;
	 * leaves write their text value or an array as a comma list. Example: {operator in, left
	 * {value id}, right {value [{value 1}, {value 2}]}} gives "id IN (1,2)".
	 */
	public void convertCbQLPart(JsonNode objectNode, StringBuilder sb){
		JsonNode parenthesis = objectNode.get(PARENTHESIS_ATTR);
		if(parenthesis != null && parenthesis.asBoolean()){
			sb.append("(");
		}

		JsonNode operator = objectNode.get(OPERATOR_ATTR);
		if(objectNode.get(CBQL_FUNCTION) != null) {
			sb.append(objectNode.get(CBQL_FUNCTION).asText()).append("(");
		}

		if(operator != null){
			JsonNode leftSide = objectNode.get(LEFT_SIDE_ATTR);
			JsonNode rightSide = objectNode.get(RIGHT_SIDE_ATTR);

			if(!operator.asText().toUpperCase().contains(EXISTS)){ // NOT EXISTS is also matched here
				convertCbQLPart(leftSide, sb);
				sb.append(" ").append(operator.asText().toUpperCase());
			} else {
				sb.append(operator.asText().toUpperCase()).append(" (");
				convertCbQLPart(leftSide, sb);
				sb.append(")");
			}

			// An IN whose right side holds a single text value, as after replaceReferredIds
			// collapses it to one id, gets its parentheses added here; array values bring their
			// own.
			boolean singleIn = false;
			if(operator.asText().toUpperCase().contains(IN)){
				if(rightSide != null && rightSide.get(VALUE_ATTR) != null && !rightSide.get(VALUE_ATTR).isArray()){
					singleIn = true;
				}
			}

			if(singleIn){
				sb.append(" (");
			} else if(rightSide != null){
				sb.append(" ");
			}

			if(!operator.asText().toUpperCase().contains(EXISTS)) { // the right side is not written for exists
				if(rightSide != null){
					convertCbQLPart(rightSide, sb);
				}
			}

			if(singleIn){
				sb.append(")");
			}
		} else {
			JsonNode value = objectNode.get(VALUE_ATTR);
			if(value != null){
				if(value.isTextual()){
					sb.append(value.asText());
				} else if(value.isArray()){
					ArrayNode arrayNode = (ArrayNode) value;

					// Function parameter arrays rely on the parentheses written for the function
					// name, so none are added here.
					if(objectNode.get(CBQL_FUNCTION) == null){
						sb.append("(");
					}
					for (int i = 0; i < arrayNode.size(); i++) {
						if(i != 0){
							sb.append(",");
						}

						sb.append(arrayNode.get(i).get(VALUE_ATTR).asText());
					}
					if(objectNode.get(CBQL_FUNCTION) == null){
						sb.append(")");
					}
				}
			}
		}

		if(objectNode.get(CBQL_FUNCTION) != null) {
			sb.append(")");
		}

		if(parenthesis != null  && parenthesis.asBoolean()){
			sb.append(")");
		}
	}

	/**
	 * Fetches every CbQLResolver bean from the context on each call, orders them by ascending
	 * priority and returns the first that accepts the variable, or null when none does.
	 */
	private static CbQLResolver getResolver(ApplicationContext appContext, QueryContext queryContext, String cbQLVariable) {
		CbQLResolver result = null;

		List<CbQLResolver> resolvers = new ArrayList<>(appContext.getBeansOfType(CbQLResolver.class).values());
		Collections.sort(resolvers, new Comparator<CbQLResolver>() {
			@Override
			public int compare(CbQLResolver o1, CbQLResolver o2) {
				return o1.getPriority() - o2.getPriority();
			}
		});

		for (CbQLResolver resolver : resolvers) {
			if(resolver.resolvable(queryContext, cbQLVariable)) {
				result = resolver;
				break;
			}
		}

		return result;
	}

	/**
	 * Walks a query tree and rewrites referenced ids through refs, which maps an entity cache type
	 * to a map from old id to new id, and returns true when some numeric value found no new id. A
	 * node is treated as a condition when it has an object left side with a value, and either a
	 * right side value or a null test; other nodes are searched through their children.
	 */
	public static boolean replaceReferredIds(JsonNode currentElement, Map<Integer, Map<Integer, Integer>> refs, ApplicationContext applicationContext, QueryContext queryContext,
			HttpServletRequest request) {
		boolean containsInvalidId = false;
		JsonNode left = currentElement.get(LEFT_SIDE_ATTR);
		JsonNode right = currentElement.get(RIGHT_SIDE_ATTR);
		JsonNode operator = currentElement.get(OPERATOR_ATTR);
		
		boolean isAField = false;
		if(left != null && left instanceof ObjectNode && 
				((right != null && right instanceof ObjectNode) || 
						(operator != null && operator instanceof TextNode))) {
			
			JsonNode leftValue = left.get(VALUE_ATTR);
			JsonNode rightValue = right != null ? right.get(VALUE_ATTR) : null;
			
			boolean isNullOp = operator != null && operator instanceof TextNode && 
					(operator.asText().equalsIgnoreCase(CbQLOperator.IS_NULL.getCbQlOp()) || 
							operator.asText().equalsIgnoreCase(CbQLOperator.IS_NOT_NULL.getCbQlOp()));
			
			if(leftValue != null && (rightValue != null || isNullOp)) {
				isAField = true;
				
				// Only numeric values are remapped; for an array each element's value is checked
				// on its own.
				String field = CbQLStringUtil.trimLiteral(leftValue.asText());
				List<String> oldValues = new ArrayList<String>();
				if(rightValue != null) {
					if(rightValue.isArray()) {
						ArrayNode arrayNode = (ArrayNode) rightValue;
						for (int i = 0; i < arrayNode.size(); i++) {
							String value = CbQLStringUtil.trimLiteral(arrayNode.get(i).get(VALUE_ATTR).asText());
							if(NumberUtils.isCreatable(value)) {
								oldValues.add(value);
							}
						}
					} else if(NumberUtils.isCreatable(CbQLStringUtil.trimLiteral(rightValue.asText()))){
						oldValues.add(CbQLStringUtil.trimLiteral(rightValue.asText()));
					}
				}
				
				CbQLFieldType type = null;
				// The PROJECT_ID, TRACKER_ID and ITEM_ID simple fields map to the project, tracker
				// and tracker item types; any other field takes the type of its resolver.
				CbQLTrackerItemSimpleIdField.SimpleIdField simpleIdField = CbQLTrackerItemSimpleIdField.SimpleIdField.safeValueOf(field);
				if(CbQLTrackerItemSimpleIdField.SimpleIdField.PROJECT_ID == simpleIdField) {
					type = CbQLFieldType.PROJECT;
				} else if(CbQLTrackerItemSimpleIdField.SimpleIdField.TRACKER_ID == simpleIdField) {
					type = CbQLFieldType.TRACKER;
				} else if(CbQLTrackerItemSimpleIdField.SimpleIdField.ITEM_ID == simpleIdField) {
					type = CbQLFieldType.TRACKER_ITEM;
				} else {
					CbQLResolver resolver = getResolver(applicationContext, queryContext, field);
	
					if(resolver != null) {
						type = resolver.getTypeOfValue();

						// Tracker-level choice and custom fields embed project and tracker ids in
						// their name; numeric segments are remapped and the name is quoted again.
						// Example: 10.20.status with project 10 to 15 and tracker 20 to 25 becomes
						// '15.25.status'.
						if(resolver instanceof CbQLAbstractTrackerLevelChoiseFieldResolver || 
								resolver instanceof CbQLTrackerItemCustomFieldResolver) {
							String[] splitVariable = field.split("\\.");
							String projectNameId = null, trackerNameId = null, realField = null;
							if(splitVariable.length == 3) {
								projectNameId = splitVariable[0];
								trackerNameId = splitVariable[1];
								realField = splitVariable[2];
							} else if(splitVariable.length == 2) {
								trackerNameId = splitVariable[0];
								realField = splitVariable[1];
							}
							
							if(projectNameId != null && NumberUtils.isCreatable(projectNameId)) {
								Map<Integer, Integer> typeRewriteIds = refs.get(EntityCache.PROJECT_TYPE);
								if(typeRewriteIds != null) {
									Integer newValue = typeRewriteIds.get(Integer.valueOf(projectNameId));

									if(newValue != null) {
										projectNameId = newValue.toString();
									}
								}
							}
							
							if(trackerNameId != null && NumberUtils.isCreatable(trackerNameId)) {
								Map<Integer, Integer> typeRewriteIds = refs.get(EntityCache.TRACKER_TYPE);
								if(typeRewriteIds != null) {
									Integer newValue = typeRewriteIds.get(Integer.valueOf(trackerNameId));

									if(newValue != null) {
										trackerNameId = newValue.toString();
									}
								}
							}
							
							if(realField != null) {
								field = "'";
								if(projectNameId != null) {
									field += projectNameId + ".";
								}
								field += trackerNameId + "." + realField + "'";
							} else {
								field = "'" + CbQLStringUtil.trimLiteral(field) + "'";
							}
						}
					}
				}
				
				((ObjectNode)left).set(VALUE_ATTR, new TextNode(field));

				// Values are remapped only when numeric values exist and the type has an entity
				// cache type; an old id without a new one is skipped and flags the result.
				if(!oldValues.isEmpty() && type != null && type.getEntityCacheType() != null) {
					List<Integer> newValues = new ArrayList<Integer>();
					Map<Integer, Integer> typeRewriteIds = refs.get(type.getEntityCacheType());
					
					if(typeRewriteIds != null) {
						for (String currentOldValue : oldValues) {
							Integer newValue = typeRewriteIds.get(Common.tryToCreateInteger(currentOldValue));
	
							if(newValue != null) {
								newValues.add(newValue);
							} else {
								logger.debug("Missing new id in query reference rewrite for:" + currentOldValue);
								containsInvalidId = true;
								
								continue;
							}
						}
					}
					
					// Fewer than two new ids become a single text value, empty when none mapped;
					// otherwise the original array is cleared and refilled. Example: IN (1, 2)
					// where only 1 maps to 11 gives the text 11.
					if(newValues.size() < 2) {
						((ObjectNode)right).put(VALUE_ATTR, newValues.isEmpty() ? "" : String.valueOf(newValues.get(0)));
					} else {
						ArrayNode arrayNode = (ArrayNode) rightValue;
						arrayNode.removeAll();
						
						for (Integer newValue : newValues) {
							ObjectNode paramNode = jsonMapper.createObjectNode();
							paramNode.put(VALUE_ATTR, String.valueOf(newValue));
							arrayNode.add(paramNode);
						}
						
						((ObjectNode)right).set(VALUE_ATTR, arrayNode);
					}
				}
			}
		}
		
		// Nodes that are not conditions are searched through all their children; the select and
		// order-by clauses, recognized by identity, instead have each entry's field name rewritten
		// the same way.
		if(!isAField) {
			Iterator<JsonNode> subElements = currentElement.elements();
			
			JsonNode selectClause = currentElement.get(SELECT_CLAUSE_ATTR);
			JsonNode orderByClause = currentElement.get(ORDER_BY_ATTR);
			while (subElements.hasNext()) {
				JsonNode nextSubElement = subElements.next();

				if (((nextSubElement == selectClause) || (nextSubElement == orderByClause)) &&
						(nextSubElement.get(VALUE_ATTR) != null) &&
						nextSubElement.get(VALUE_ATTR).isArray()) {
					ArrayNode fieldArray = (ArrayNode) nextSubElement.get(VALUE_ATTR);
					for (JsonNode currentFieldNode : fieldArray) {
						if(currentFieldNode.get(FIELD_ATTR) != null) {
							String field = CbQLStringUtil.trimLiteral(currentFieldNode.get(FIELD_ATTR).asText());
							
							CbQLResolver resolver = getResolver(applicationContext, queryContext, field);
							
							if(resolver != null && (resolver instanceof CbQLAbstractTrackerLevelChoiseFieldResolver || 
									resolver instanceof CbQLTrackerItemCustomFieldResolver)) {
								String[] splitVariable = field.split("\\.");
								String projectNameId = null, trackerNameId = null, realField = null;
								if(splitVariable.length == 3) {
									projectNameId = splitVariable[0];
									trackerNameId = splitVariable[1];
									realField = splitVariable[2];
								} else if(splitVariable.length == 2) {
									trackerNameId = splitVariable[0];
									realField = splitVariable[1];
								}
								
								if(projectNameId != null && NumberUtils.isCreatable(projectNameId)) {
									Map<Integer, Integer> typeRewriteIds = refs.get(EntityCache.PROJECT_TYPE);
									if(typeRewriteIds != null) {
										Integer newValue = typeRewriteIds.get(Integer.valueOf(projectNameId));
	
										if(newValue != null) {
											projectNameId = newValue.toString();
										}
									}
								}
								
								if(trackerNameId != null && NumberUtils.isCreatable(trackerNameId)) {
									Map<Integer, Integer> typeRewriteIds = refs.get(EntityCache.TRACKER_TYPE);
									if(typeRewriteIds != null) {
										Integer newValue = typeRewriteIds.get(Integer.valueOf(trackerNameId));
	
										if(newValue != null) {
											trackerNameId = newValue.toString();
										}
									}
								}
								
								if(realField != null) {
									field = "'";
									if(projectNameId != null) {
										field += projectNameId + ".";
									}
									field += trackerNameId + "." + realField + "'";
								} else {
									field = "'" + field + "'";
								}
								((ObjectNode)currentFieldNode).put(FIELD_ATTR, field);
							}
						}
					}

					continue;
				}
				
				// Every sibling is visited, even after an invalid id has been found.
				containsInvalidId = replaceReferredIds(nextSubElement, refs, applicationContext, queryContext, request) || containsInvalidId;
			}
		}

		return containsInvalidId;
	}
}
