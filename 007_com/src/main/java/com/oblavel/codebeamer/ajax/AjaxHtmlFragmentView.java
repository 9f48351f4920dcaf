package com.oblavel.codebeamer.ajax;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

/**
 * This view render wraps a simple HTML fragment into an XML element, so it can be
 * easily retrieved in the client side. Used mainly, when the server side returns with a HTML chunk
 * to refresh a part of the page on the client side.
 */
public class AjaxHtmlFragmentView implements View {

	public AjaxHtmlFragmentView() {
		super();
	}

	public AjaxHtmlFragmentView(String htmlFragment) {
		this.htmlFragment = htmlFragment;
	}

	private String htmlFragment;

	public String getHtmlFragment() {
		return htmlFragment;
	}

	public void setHtmlFragment(String htmlFragment) {
		this.htmlFragment = htmlFragment;
	}

	@Override
	public String getContentType() {
		return "text/xml";
	}

	@Override
	public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// The fragment goes inside a CDATA section so its markup reaches the client as text, not
		// parsed XML; a null fragment is written as the text "null".
		String buffer = "<html><![CDATA[" + htmlFragment + "]]></html>";
		response.getOutputStream().write(buffer.getBytes("UTF-8"));
		// The content type is set after the body is written, so it only takes effect if the
		// response is not yet committed.
		response.setContentType(getContentType());
	}

}
