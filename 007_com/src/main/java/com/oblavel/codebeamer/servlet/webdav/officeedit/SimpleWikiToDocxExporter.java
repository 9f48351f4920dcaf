/*
 * Supplies the wiki page text for the Office-edit roundtrip export by downloading the page through
 * WikiPageManager, using the user and request fields of the base class set up from the constructor
 * arguments.
 */
package com.oblavel.codebeamer.servlet.webdav.officeedit;

import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

public class SimpleWikiToDocxExporter extends AbstractOfficeEditRoundtripExporter<WikiPageDto> {

	/**
	 * Spring injects this field, so it stays null and loadContent fails unless the instance has
	 * been wired.
	 */
	@Autowired
	private WikiPageManager wikiPageManager;

	public SimpleWikiToDocxExporter(HttpServletRequest request, VelocityContext velocityContext) {
		super(request, velocityContext);
	}

	@Override
	protected String loadContent(WikiPageDto input) {
		return wikiPageManager.download(user, input, new ActionData(request));
	}
}
