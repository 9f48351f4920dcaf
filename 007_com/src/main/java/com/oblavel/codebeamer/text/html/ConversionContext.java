/*
 * Holds the wiki context, including user and owner scope, for one HTML-to-wiki conversion. The
 * static accessor reaches the current instance through HtmlToWikiConverter.get(), so it yields
 * null whenever no converter or no context is available there.
 */
package com.oblavel.codebeamer.text.html;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import javax.servlet.http.HttpServletRequest;

/**
 * Conversion context object keeping requests singletons
 */
public class ConversionContext {

	/**
	 * Tell the current HTML to wiki conversion context's wiki context, if any, else null
	 */
	public static CodeBeamerWikiContext getCurrentWikiContext() {
		ConversionContext ctx = getCurrentContext();
		return ctx == null ? null : ctx.getWikiContext();
	}
	
	private static ConversionContext getCurrentContext() {
		// Both calls to get() are made, and the first one guards the second against null.
		return (HtmlToWikiConverter.get() == null) ? null : HtmlToWikiConverter.get().getConversionContext();
	}
	
	private CodeBeamerWikiContext wikiContext;
	
	/**
	 * The arguments are passed to CodeBeamerWikiContext in a different order: request, scope,
	 * user.
	 */
	public ConversionContext(HttpServletRequest request, UserDto user, IdentifiableDto wikiScope) {
		this(new CodeBeamerWikiContext(request, wikiScope, user));
	}
	
	public ConversionContext(CodeBeamerWikiContext wikiContext) {
		this.wikiContext = wikiContext;
	}


	public UserDto getUser() {
		return wikiContext.getUser();
	}
	
	public IdentifiableDto getWikiScope() {
		return wikiContext.getOwner();
	}

	public CodeBeamerWikiContext getWikiContext() {
		return wikiContext;
	}

	@Override
	public String toString() {
		// Goes through getUser and getWikiScope, so it needs a non-null wikiContext.
		return "ConversionContext[user=" + getUser() + ", scope=" + getWikiScope() + "]";
	}
	
}
