package com.oblavel.codebeamer.context;

import java.beans.FeatureDescriptor;
import java.util.Iterator;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.PageContext;

/**
 * Resolves the top-level identifiers of EL expressions to the page, request, session or application
 * attribute of that name, searched in this order, like the container's scoped attribute resolver, but
 * without trying an identifier that no attribute has as a class name: a missing attribute is null.
 */
public class CustomScopedAttributeELResolver extends ELResolver {

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		// Handles only top-level identifiers (null base). Otherwise the property is left
		// unresolved, so the next resolver in the chain can try it.
		if (base == null && property != null) {
			context.setPropertyResolved(true);
			// findAttribute searches the page, request, session and application scopes in turn and
			// gives null if none holds the name. Marking the property resolved stops later
			// resolvers from trying the name another way.
			return getPageContext(context).findAttribute(property.toString());
		}
		return null;
	}

	@Override
	public Class<?> getType(ELContext context, Object base, Object property) {
		if (base == null && property != null) {
			context.setPropertyResolved(true);
			return Object.class;
		}
		return null;
	}

	/**
	 * Sets the attribute in the scope that already holds it, else in the page scope.
	 */
	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		if (base == null && property != null) {
			context.setPropertyResolved(true);
			PageContext pageContext = getPageContext(context);
			String name = property.toString();
			int scope = pageContext.getAttributesScope(name);
			// getAttributesScope gives 0 when no scope holds the name, and the page scope is then
			// used.
			pageContext.setAttribute(name, value, scope != 0 ? scope : PageContext.PAGE_SCOPE);
		}
	}

	@Override
	public boolean isReadOnly(ELContext context, Object base, Object property) {
		if (base == null && property != null) {
			context.setPropertyResolved(true);
		}
		// Always writable. For a top-level identifier the property is also claimed as resolved.
		return false;
	}

	@Override
	public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
		return null;
	}

	@Override
	public Class<?> getCommonPropertyType(ELContext context, Object base) {
		// Top-level identifiers are names, so the type is String. Below the top level this
		// resolver gives no answer.
		return base == null ? String.class : null;
	}

	private static PageContext getPageContext(ELContext context) {
		// Requires an EL context that carries a JSP context. Otherwise getContext gives null.
		return (PageContext) context.getContext(JspContext.class);
	}
}
