package com.oblavel.codebeamer.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.FunctionMapper;
import javax.el.VariableMapper;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.PageContext;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

class CustomScopedAttributeELResolverTest {

	@Test
	void topLevelNamesAreTheAttributesOfTheNearestScope() {
		MockServletContext application = new MockServletContext();
		MockHttpServletRequest request = new MockHttpServletRequest(application);
		MockPageContext page = new MockPageContext(application, request);
		application.setAttribute("user", "everyone");
		request.setAttribute("user", "bond");

		// A bare ELContext with no resolvers or mappers. The resolver under test only needs the
		// JspContext put into it.
		ELContext context = new ELContext() {
			@Override
			public ELResolver getELResolver() {
				return null;
			}

			@Override
			public FunctionMapper getFunctionMapper() {
				return null;
			}

			@Override
			public VariableMapper getVariableMapper() {
				return null;
			}
		};
		// The resolver reaches the scopes through the JspContext key of the EL context.
		context.putContext(JspContext.class, page);
		CustomScopedAttributeELResolver resolver = new CustomScopedAttributeELResolver();

		// Request scope is nearer than application scope, so "bond" wins over "everyone".
		assertEquals("bond", resolver.getValue(context, null, "user"));
		assertTrue(context.isPropertyResolved());
		// a name no scope has is null, not looked up as a class
		context.setPropertyResolved(false);
		// A missing name still marks the property as resolved, so no later resolver tries it as a
		// class name.
		assertNull(resolver.getValue(context, null, "String"));
		assertTrue(context.isPropertyResolved());
		// properties of objects are left to the other resolvers
		context.setPropertyResolved(false);
		// A non-null base is not handled here, and the resolved flag stays false.
		assertNull(resolver.getValue(context, "bond", "length"));
		assertFalse(context.isPropertyResolved());

		// Writing an existing name goes to the scope that holds it, leaving the application value
		// alone. A new name goes to page scope.
		resolver.setValue(context, null, "user", "james");
		resolver.setValue(context, null, "fresh", "new");
		assertEquals("james", request.getAttribute("user"));
		assertEquals("everyone", application.getAttribute("user"));
		assertEquals("new", page.getAttribute("fresh", PageContext.PAGE_SCOPE));
	}
}
