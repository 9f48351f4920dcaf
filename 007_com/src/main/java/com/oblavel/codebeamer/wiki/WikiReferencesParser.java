/*
 * Collects the references found in wiki markup by running CodeBeamerWikiMarkupParser over it with
 * reference resolution turned off, then gathering each non-null ReferenceDto from its reference
 * elements. An optional baseline is pushed as page context for the duration of a parse and popped
 * afterwards, so the markup is read against that baseline.
 */
package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.filters.StringInputStream;
import org.springframework.context.ApplicationContext;

/**
 * Wiki markup parser what collects the references like [TASK:123].
 */
public class WikiReferencesParser {

	private static final Logger logger = Logger.getLogger(WikiReferencesParser.class);
	private CodeBeamerWikiContext wikiContext;
	/**
	 * Set only when the owner is an ArtifactRevision or through setBaseline; null means no page
	 * context is pushed.
	 */
	private Baseline baseline;

	public WikiReferencesParser(UserDto user, ApplicationContext applicationContext, VersionReferenceDto<? extends IdentifiableDto> ownerOfWiki) {
		// Builds a mock request from the Spring context for use outside a web request.
		this(user, ControllerUtils.createMockRequestWithSpringContext(applicationContext), ownerOfWiki);
	}
	
	public WikiReferencesParser(UserDto user, HttpServletRequest request, VersionReferenceDto<? extends IdentifiableDto> ownerOfWiki) {
		this.wikiContext = new CodeBeamerWikiContext(request, ownerOfWiki.getDto(), user);
		if(ownerOfWiki instanceof ArtifactRevision) {
			this.baseline = ((ArtifactRevision)ownerOfWiki).getBaseline();
		}	
	}
	
	/**
	 * @return the baseline
	 */
	public Baseline getBaseline() {
		return this.baseline;
	}


	/**
	 * @param baseline the baseline to set
	 * @return the intance itself
	 */
	public WikiReferencesParser setBaseline(Baseline baseline) {
		this.baseline = baseline;
		return this;
	}

	/**
	 * Leaves the baseline null unless setBaseline is called.
	 */
	public WikiReferencesParser(CodeBeamerWikiContext wikiContext) {
		this.wikiContext = wikiContext;
	}
	
	public Collection<ReferenceDto<?>> parse(String markup) {
		if(!StringUtils.isBlank(markup)) {
			return parse(new StringInputStream(markup));
		} else {
			// Blank input yields a new empty list without running the parser.
			return new ArrayList<ReferenceDto<?>>();
		}
		
	}
	
	@SuppressWarnings("unchecked")
	public Collection<ReferenceDto<?>> parse(InputStream markup) {
		// The linked set drops duplicate references, by ReferenceDto equality, and keeps the order
		// of first appearance.
		Collection<ReferenceDto<?>> refs = new LinkedHashSet<ReferenceDto<?>>();
		if (baseline != null) {
			ProviderUtils.pushPageContext(baseline);
		}

		try {
			CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(wikiContext, new InputStreamReader(markup, "UTF-8"));
			parser.setResolveReferences(false);
			// Called after reference resolution is switched off, so a subclass may change that
			// setting or return a different parser.
			parser = setupParser(parser);
			
			parser.parse();

			Collection<?extends ReferenceElement<?>> refsElems = parser.getReferences();
			if (refsElems != null) {
				for (ReferenceElement refElem : refsElems) {
					ReferenceDto<?> ref = refElem.getReference();
					if (ref != null) {
						refs.add(ref);
					}
				}
			}
		} catch (Throwable th) {
			if (logger.isDebugEnabled()) {
				logger.debug("Failed to parse markup", th);
			}
		} finally {
			if (baseline != null) {
				// Popped in finally so the page context pushed above is removed even when parsing
				// fails.
				ProviderUtils.popPageContext(baseline);
			}
		}

		return refs;
	}

	/**
	 * Hook for subclasses to configure the parser before parsing.
	 * 
	 * @param parser the parser to set up
	 * @return the parser to use
	 */
	protected CodeBeamerWikiMarkupParser setupParser(CodeBeamerWikiMarkupParser parser) {
		return parser;
	}
	


}
