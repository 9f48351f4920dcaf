package com.oblavel.codebeamer.wiki.hook;

import com.calsanix.jspwiki.WikiContext;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import org.apache.commons.lang.StringUtils;

/**
 * Converts a reference to an attachment of the page by its name to a reference by the attachment's
 * artifact id (<code>[Page/file.doc]</code> -&gt; <code>[file.doc|CB:/displayDocument/file.doc?artifact_id=123&amp;doc_id=456]</code>,
 * 123 being the attachment's and 456 the page's id). References by id and names that are no attachment
 * of the page stay unmodified.
 */
public class AttachmentIdToArtifactIdConverterHook extends AbstractMarkupModifierHook {

	@Override
	public String mutate(WikiContext context, String source) {
		CodeBeamerWikiContext codeBeamerWikiContext = (CodeBeamerWikiContext) context;
		String name = source.trim();
		// References already made by id ("CB:"), escaped with "!", or on a context whose owner is
		// no artifact are returned untouched.
		if (name.startsWith("CB:") || name.startsWith("!") || !(codeBeamerWikiContext.getOwner() instanceof ArtifactDto)) {
			return source;
		}
		// Only the last path segment names the attachment, e.g. Page/file.doc becomes file.doc.
		if (name.indexOf('/') != -1) {
			name = StringUtils.substringAfterLast(name, "/");
		}

		ArtifactDto page = (ArtifactDto) codeBeamerWikiContext.getOwner();
		ProjectDto project = codeBeamerWikiContext.getProject();
		// The name is looked up in the page's scope; without a project, null is passed as its id.
		ArtifactDto attachment = ArtifactDaoImpl.getInstance().findByScopeAndName(codeBeamerWikiContext.getUser(), page.getId(),
				project != null ? project.getId() : null, name, Boolean.FALSE);
		if (attachment != null) {
			// The source itself is returned unchanged; the replacement is recorded through
			// addChange.
			addChange(codeBeamerWikiContext, name + "|CB:" + DisplayDocument.buildUrl(name, attachment.getId()) + "&doc_id=" + page.getId());
		}
		return source;
	}
}
