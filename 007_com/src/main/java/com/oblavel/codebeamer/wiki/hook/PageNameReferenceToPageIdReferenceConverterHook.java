package com.oblavel.codebeamer.wiki.hook;

import com.calsanix.jspwiki.WikiContext;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Converts a PageName reference to Page ID reference (<code>[JSPWiki webpage]</code> -&gt; <code>[JSPWiki webpage|WIKIPAGE:123456]</code>),
 * except if it starts with <code>WIKIPAGE</code> already or its a camel-case word.
 * 
 */
public class PageNameReferenceToPageIdReferenceConverterHook extends AbstractMarkupModifierHook {

	private static final Logger log = Logger.getLogger(PageNameReferenceToPageIdReferenceConverterHook.class);
	
	private boolean heuristic;
	
	/**
	 * Default constructor, <code>heuristic</code> mode is turned off.
	 */
	public PageNameReferenceToPageIdReferenceConverterHook() {
		this(false);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param heuristic
	 *        indicates whether the heuristic mode is enabled or not. If turned on, this markup hook tries to resolve unresolved page names
	 *        in a mangled form and logs such links to warn the legacy wiki curator that he/she need to revise such links manually. 
	 */
	public PageNameReferenceToPageIdReferenceConverterHook(boolean heuristic) {
		this.heuristic = heuristic;
	}
	
	
	@Override
	public String mutate(WikiContext context, String source) {
		// leave Page ID references and camel-case links unmodified
		if (source.startsWith("WIKIPAGE:") || isCamelCaseLink(context)) {
			return source;
		}
		
		CodeBeamerWikiContext codeBeamerWikiContext = (CodeBeamerWikiContext) context;
		ProjectDto project = codeBeamerWikiContext.getProject();
		UserDto user = codeBeamerWikiContext.getUser();

		// normalizing tha page name
		source = ArtifactManager.normalizedName(source);

		WikiPageDto referencedWikiPage = null;
		WikiPageManager wikiPageManager = WikiPageManager.getInstance();
		if (project == null) {
			referencedWikiPage = wikiPageManager.findPersonalPageByUserAndName(user, source);
		} else {
			referencedWikiPage = wikiPageManager.findByProjectAndName(user, project.getId(), source);
		}

		if (heuristic && referencedWikiPage == null) {
			String mangledName = StringUtils.replaceChars(source, "", null);
			referencedWikiPage = project == null ? wikiPageManager.findPersonalPageByUserAndName(user, mangledName) : wikiPageManager.findByProjectAndName(null, project.getId(), mangledName);
			log.warn("Unable to resolve wiki page name reference: [" + source + "] (mangled form: [" + mangledName + "])");
		}
		if (referencedWikiPage != null) {
			addChange(codeBeamerWikiContext, source + "|WIKIPAGE:" + referencedWikiPage.getId());
		}
		return source;
	}
}
