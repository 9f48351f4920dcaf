/*
 * Turns an incoming email aimed at a wiki page into comments on that page. accepts looks the
 * target up by id as the sender and, if it is a wiki page, stores it in a field that
 * processEmailPart and processAttachment later use, so accepts must return true before either is
 * called. Each body part becomes a comment in format "H" for HTML and "W" otherwise, and each
 * attachment becomes a "W" comment carrying the stream and its file name. A vetoed change is
 * logged as a warning and not rethrown.
 */
package com.oblavel.codebeamer.inbox.processors;

import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.manager.ArtifactCommentManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import org.apache.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Wiki page comment creation processor.
 * 
 */
class WikiPageProcessor extends SimpleEmailProcessor {

	private final static Logger log = Logger.getLogger(WikiPageProcessor.class);

	private ArtifactCommentManager artifactCommentManager = ArtifactCommentManager.getInstance();
	private ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();
	/**
	 * One mock request is created per processor and passed to every comment creation call.
	 */
	final MockHttpServletRequest request = new MockHttpServletRequest();
	private WikiPageDto wikiPageDto;

	public boolean accepts(IdentifiableDto target, ReceivedMailBean mailBean) {
		if (target instanceof ArtifactDto) {
			final ArtifactDto artifact = artifactDao.findById(getSender(), target.getId());
			if (artifact instanceof WikiPageDto) {
				this.wikiPageDto = (WikiPageDto) artifact;
				return true;
			}
		}

		return false;
	}

	/**
	 * Create a wiki page comment from the passed <code>emailPart</code>
	 */
	protected boolean processEmailPart(ReceivedMailBean.Part emailPart) throws IllegalArgumentException {
		final String format = (emailPart.isHTML() ? "H" : "W");
		try {
			artifactCommentManager.createWikiPageComment(request, getSender(), wikiPageDto, emailPart.getBody(), format, null, null);
		} catch (ChangeVetoedException ex) {
			//log it here to make sure this exception get always logged !!!
			log.warn(ex.getMessage());
		}
		// Returns true even when the change was vetoed, so the part still counts as handled.
		return true; // always handled
	}

	/**
	 * Create/update a wiki page comment attachment.
	 */
	protected void processAttachment(String text, BinaryStreamDto bs) throws IllegalArgumentException {
		try {
			artifactCommentManager.createWikiPageComment(request, getSender(), wikiPageDto, text, "W", bs, bs.getFileName());
		} catch (ChangeVetoedException ex) {
			//log it here to make sure this exception get always logged !!!
			log.warn(ex.getMessage());
		}
	}

}
