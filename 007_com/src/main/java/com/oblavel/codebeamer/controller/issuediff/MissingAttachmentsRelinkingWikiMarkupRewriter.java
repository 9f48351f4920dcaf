package com.oblavel.codebeamer.controller.issuediff;

import com.calsanix.jspwiki.WikiContext;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.wiki.AbstractWikiMarkupRewriter;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiMarkupParser;
import com.oblavel.codebeamer.wiki.hook.AbstractMarkupModifierHook;

import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;

/**
 * Rewrites a WIKI markup by 'relinking' attachment references missing in the source.
 * 
 * In case of issues, the source entity is the copy and the target is the original one.
 * An attachment reference will be rewritten to refer to the target entity (using its interwiki link) if
 * the attachment doesn't exist in the source entity.
 * 
 */
public class MissingAttachmentsRelinkingWikiMarkupRewriter extends AbstractWikiMarkupRewriter {

	/**
	 * The source entity (in case of issues, the copy).
	 */
	private TrackerItemDto sourceEntity;
	
	/**
	 * The target entity (in case of issues, the original).
	 */
	private TrackerItemDto targetEntity;
	
	/**
	 * Initializes a new instance of {@link MissingAttachmentsRelinkingWikiMarkupRewriter}.
	 * 
	 * @param wikiContext The WIKI context to use.
	 * @param targetEntity The target entity (in case of issues, the original).
	 * @param sourceEntity The source entity (in case of issues, the copy).
	 * @param user The current user.
	 */
	public MissingAttachmentsRelinkingWikiMarkupRewriter(CodeBeamerWikiContext wikiContext, TrackerItemDto targetEntity,
			TrackerItemDto sourceEntity, UserDto user) {
		super(wikiContext);
		
		this.sourceEntity = sourceEntity;
		this.targetEntity = targetEntity;
	}

	/**
	 * Markup modifier hook which does the actually rewriting.
	 * 
	 */
	class MissingAttachmentsRelinkingMarkupModifierHook extends AbstractMarkupModifierHook {
	
		private String targetEntityWikiRef;
		
		/**
		 * Initializes a new instance of {@link MissingAttachmentsRelinkingMarkupModifierHook}.
		 * 
		 * @param targetEntityWikiRef The interwiki reference of the target entity.
		 */
		public MissingAttachmentsRelinkingMarkupModifierHook(String targetEntityWikiRef) {
			this.targetEntityWikiRef = targetEntityWikiRef;
		}

		/* (non-Javadoc)
		 * @see com.oblavel.codebeamer.wiki.hook.MarkupModifierHook#mutate(com.calsanix.jspwiki.WikiContext, java.lang.String)
		 */
		@Override
		public String mutate(WikiContext context, String source) {
			// attachment link
			if (StringUtils.isNotEmpty(source) && source.startsWith("!")) {
				// Removes every '!' in the source, not just the leading one, before comparing with
				// the copy's attachment names.
				final String attachmentName = source.replace("!", "");
				final List<? extends ArtifactDto> attachments = sourceEntity.getAttachments();
				final SortedSet<String> attachmentNames = PersistenceUtils.grabNames(attachments);
				
				// A source entity with no attachment list always has the link rewritten to the
				// target entity.
				if (attachments == null || !attachmentNames.contains(attachmentName)) {
					// prefix with the target entity's reference
					String rewritten = "!" + targetEntityWikiRef + "/" + source.substring(1);
					// The change is recorded through addChange, and the source is still returned
					// unchanged.
					addChange(context, rewritten);
				}
			}
			
			return source;
		}
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.wiki.AbstractWikiMarkupRewriter#setupMarkupModifiers(com.oblavel.codebeamer.wiki.CodeBeamerWikiMarkupParser)
	 */
	@Override
	protected List<AbstractMarkupModifierHook> setupMarkupModifiers(CodeBeamerWikiMarkupParser parser) {
		// The target's interwiki reference is read once per rewrite and shared by every link the
		// hook visits.
		final MissingAttachmentsRelinkingMarkupModifierHook hook = new MissingAttachmentsRelinkingMarkupModifierHook(targetEntity.getInterwikiLink());
		
		// The hook is registered on the parser for attachment links only, so other markup passes
		// through untouched.
		parser.addAttachmentLinkHook(hook);
		return Arrays.asList((AbstractMarkupModifierHook) hook);
	}
}
