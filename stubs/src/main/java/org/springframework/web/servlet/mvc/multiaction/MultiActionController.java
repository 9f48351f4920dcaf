/*
 * Stand-in for org.springframework.web.servlet.mvc.multiaction.MultiActionController of Spring
 * Framework 3.2 (removed in Spring 5): dispatches a request to the public method of the subclass
 * that the method name resolver names. Handler methods take (HttpServletRequest,
 * HttpServletResponse) and return a ModelAndView or void (the response is then written by the
 * method itself); a request naming no handler method gets a 404. Only the members that the
 * project's controllers use.
 */
package org.springframework.web.servlet.mvc.multiaction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class MultiActionController extends AbstractController {

	private final MethodNameResolver methodNameResolver = new InternalPathMethodNameResolver();

	private final Map<String, Method> handlerMethods = new HashMap<String, Method>();

	public MultiActionController() {
		for (Method method : getClass().getMethods()) {
			Class<?>[] params = method.getParameterTypes();
			Class<?> returnType = method.getReturnType();
			// Spring 3.2 also accepted a third session or command parameter and Map or String
			// returns; such methods are not handlers here.
			if (params.length == 2 && params[0] == HttpServletRequest.class && params[1] == HttpServletResponse.class
					&& (returnType == ModelAndView.class || returnType == void.class)
					&& !"handleRequest".equals(method.getName())) {
				this.handlerMethods.put(method.getName(), method);
			}
		}
	}

	public final MethodNameResolver getMethodNameResolver() {
		return this.methodNameResolver;
	}

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = this.methodNameResolver.getHandlerMethodName(request);
		Method method = (methodName != null ? this.handlerMethods.get(methodName) : null);
		if (method == null) {
			logger.warn("No handler method '" + methodName + "' in " + getClass().getName() + " for " + request.getRequestURI());
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}
		try {
			return (ModelAndView) method.invoke(this, request, response);
		}
		catch (InvocationTargetException ex) {
			Throwable cause = ex.getTargetException();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw (Error) cause;
		}
	}
}
