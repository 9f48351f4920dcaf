package com.oblavel.codebeamer.text.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import info.bliki.htmlcleaner.ContentToken;
import info.bliki.htmlcleaner.TagNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HtmlToWikiEmptyContentTest {

	private static List<String> paragraphContent(HtmlToWikiConverter.IEmptyContentHandler handler) throws Exception {
		// The whitespace run between </b> and <i> is what the handler receives. Returned
		// unchanged, it comes out as one space.
		TagNode body = HtmlToWikiConverter.parseHtml("<p><b>a</b>  \n <i>b</i></p>", handler).getBodyNode();
		List<String> result = new ArrayList<>();
		// These are the children of the body's first node, the <p>. Text is shown quoted and tags
		// by name.
		for (Object child : ((TagNode) body.getChildren().get(0)).getChildren()) {
			result.add(child instanceof ContentToken ? "'" + ((ContentToken) child).getContent() + "'" : ((TagNode) child).getName());
		}
		return result;
	}

	@Test
	void whitespaceBetweenTagsBecomesWhatTheHandlerReturns() throws Exception {
		assertEquals("[b, ' ', i]", paragraphContent(content -> content).toString());
		assertEquals("[b, '_', i]", paragraphContent(content -> "_").toString());
		// null drops it, as the ReqIF import asks
		assertEquals("[b, i]", paragraphContent(content -> null).toString());
	}
}
