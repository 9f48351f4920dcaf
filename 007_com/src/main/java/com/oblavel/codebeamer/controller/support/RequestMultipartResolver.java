package com.oblavel.codebeamer.controller.support;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * A MultipartResolver that decides on multipart requests by their content type only.
 */
public class RequestMultipartResolver extends CommonsMultipartResolver {
	public RequestMultipartResolver() {
		super();
	}

	public RequestMultipartResolver(ServletContext servletContext) {
		super(servletContext);
	}

	/**
	 * A request is multipart only if its content type starts with "multipart/".
	 */
	@Override
	public boolean isMultipart(HttpServletRequest request) {
		// Only the content type decides, ignoring the HTTP method; a null request or content type
		// is not multipart.
		return request != null && StringUtils.startsWithIgnoreCase(request.getContentType(), "multipart/");
	}
}
