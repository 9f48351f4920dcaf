/*
 * Handles the isSuspected and isNotSuspected functions by passing their single field-name
 * parameter to ordinary field resolution. A CbQlToCriteriaImpl is built from the Spring context,
 * the query context and the request stored in it, and it finds the resolver for that field. That
 * resolver is then asked for an equality criterion with a null value list, and its result is
 * returned as is.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver.function;

import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLFunctionResolver;
import com.oblavel.codebeamer.search.query.antlr.CbQLResolver;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQlToCriteriaImpl;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldNameException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFunctionParameterValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFunctionDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Filter by Suspected flag.
 */
@Component
public class SuspectedFunction implements CbQLFunctionResolver {

	@Autowired
	ApplicationContext context;

	@Override
	public CbQLCriterion resolve(QueryContext queryContext, CbQLFunctionDto cbQLFunctionDto) {

		// Exactly one parameter, the field name, is allowed; none or several raise a parameter
		// error naming the function.
		if ((cbQLFunctionDto.getParameters() == null) || (cbQLFunctionDto.getParameters().size() != 1)) {
			throw new WrongFunctionParameterValueException(cbQLFunctionDto.getFunctionName(), cbQLFunctionDto.getParameters() == null ? null : StringUtils.join(
					cbQLFunctionDto.getParameters(), "1"));
		}

		String field = cbQLFunctionDto.getParameters().get(0);

		// A new CbQlToCriteriaImpl is created on each call, using the servlet request taken from
		// the query context, and is used only to look up the resolver for the field name.
		CbQLResolver resolver = new CbQlToCriteriaImpl(context, queryContext, (HttpServletRequest) queryContext.getParameter(QueryContext.PARAM_TYPE.SERVLET_REQUEST))
				.getCbQLResolver(field);
		// A field name with no resolver, such as a misspelt one, is reported as a wrong field
		// name.
		if (resolver == null) {
			throw new WrongFieldNameException(field);
		}

		// The chosen resolver gets the field name, the = operator and a null value list.
		return resolver.resolve(queryContext, field, CbQLOperator.EQ.getCbQlOp(), null);
	}

	@Override
	public boolean resolvable(QueryContext queryContext, CbQLFunctionDto cbQLFunctionDto) {
		// Both function names are matched ignoring case.
		return "isSuspected".equalsIgnoreCase(cbQLFunctionDto.getFunctionName()) || "isNotSuspected".equalsIgnoreCase(cbQLFunctionDto.getFunctionName());

	}

}
