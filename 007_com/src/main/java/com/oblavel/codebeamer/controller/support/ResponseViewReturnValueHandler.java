/*
 * Puts itself at the front of the adapter's return value handler list at startup, so that its
 * support check runs before the built-in handlers for every handler method. For methods carrying
 * ResponseView, it sets the view name to "response:" plus the annotation value and stores the
 * return value under "return". ResponseViewResolver later picks that view name out by its prefix.
 * The adapter must already be injected when afterPropertiesSet runs.
 */
package com.oblavel.codebeamer.controller.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.HandlerMethodReturnValueHandlerComposite;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * A return value handler that handles methods annotated with {@link ResponseView}. It registers itself as the first
 * return value handler of the {@link RequestMappingHandlerAdapter}.
 * 
 * @see com.oblavel.codebeamer.controller.support.ResponseViewResolver#resolveViewName
 */
public class ResponseViewReturnValueHandler implements HandlerMethodReturnValueHandler, InitializingBean {
	@Autowired
	private RequestMappingHandlerAdapter adapter;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		List<HandlerMethodReturnValueHandler> handlers = null;
		
		HandlerMethodReturnValueHandlerComposite returnValueHandlers = new HandlerMethodReturnValueHandlerComposite().addHandlers(adapter.getReturnValueHandlers());
		if (returnValueHandlers != null) {
			handlers = returnValueHandlers.getHandlers();
			if (handlers == null || handlers.isEmpty()) {
				handlers = Collections.singletonList((HandlerMethodReturnValueHandler)this);
			} else {
				// Works on a copy, so the insert does not change the composite's own list.
				handlers = new ArrayList<HandlerMethodReturnValueHandler>(handlers);
				// Index 0 puts this handler ahead of the others, such as a ResponseBody handler.
				handlers.add(0, this);
			}
		} else {
			handlers = Collections.singletonList((HandlerMethodReturnValueHandler)this);
		}
		
		// Replaces the adapter's whole handler list with the reordered one.
		adapter.setReturnValueHandlers(handlers);
	}

	@Override
	public boolean supportsReturnType(MethodParameter returnType) {
		// Only the method annotation decides; the return type itself is ignored.
		return returnType.getMethodAnnotation(ResponseView.class) != null;
	}

	@Override
	public void handleReturnValue(Object returnValue, MethodParameter returnType, ModelAndViewContainer mavContainer,
			NativeWebRequest webRequest) throws Exception {
		ResponseView view = returnType.getMethodAnnotation(ResponseView.class);
		
		if (view != null) {
			// An empty value gives "response:", which ResponseViewResolver trims to a null view
			// name.
			mavContainer.setViewName("response:" + StringUtils.defaultString(view.value()));
			mavContainer.addAttribute("return", returnValue);
		}
	}
}
