package com.oblavel.codebeamer.text.docx;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Comments;

/**
 * Loads the comments of a DOCX document by id and converts their content to wiki markup.
 * Loaded comments are cached, including the ones not found.
 */
class CommentLoader {
	private static final Logger logger = Logger.getLogger(CommentLoader.class);

	private Map<BigInteger, Comment> comments = new LinkedHashMap<BigInteger, Comment>();

	private WordprocessingMLPackage wordMLPackage;
	private MainDocumentPart documentPart;
	private DocxParsingContext docxParsingContext;
	/**
	 * It visits all nodes as they are parsed and looking for plugin source under them.
	 */
	private PluginSourceComment.OriginalPluginSourceCapturingNodeVisitor originalPluginSourceCapturing;

	public CommentLoader(WordprocessingMLPackage wordMLPackage, DocxParsingContext ctx) {
		super();
		this.wordMLPackage = wordMLPackage;
		this.documentPart = wordMLPackage.getMainDocumentPart();
		this.docxParsingContext = ctx;
	}

	/**
	 * Returns the comment list.
	 *
	 * @param documentPart
	 * @return the list cannot be null
	 */
	public static List<Comments.Comment> getCommentList(MainDocumentPart documentPart) {
		CommentsPart commentsPart = documentPart.getCommentsPart();

		if (commentsPart == null) {
			// The shared empty list is immutable; callers must not add to it.
			return Collections.EMPTY_LIST;
		}

		Comments commentsEl = null;
		try {
			commentsEl = commentsPart.getContents();
		}
		catch (Docx4JException ex) {
			// A part that cannot be read is treated as having no comments.
			logger.debug(ex);
		}


		if (commentsEl != null && commentsEl.getComment() != null) {
			return commentsEl.getComment();
		}

		return Collections.EMPTY_LIST;
	}

	/**
	 * @return <code>null</code> when not found.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Comment loadComment(BigInteger id) {
		logger.info("Loading comment by id:" + id);

		List<Comments.Comment> commentList = getCommentList(documentPart);
		for (Comments.Comment comment : commentList) {
			if (id.equals(comment.getId())) {
				String   author = StringUtils.trimToNull(comment.getAuthor());
				Calendar date   = null;
				if (comment.getDate() != null) {
					XMLGregorianCalendar xmlDate = comment.getDate();
					TimeZone tz = docxParsingContext.getTimeZone();
					// The time zone of the parsing context is used, so the same stored date can
					// give different local times.
					date   = xmlDate.toGregorianCalendar(tz, null, null);
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Comment made by <" + author + "> on " + (date == null ? null : date.getTime()));
				}
				List<Object> elements = comment.getContent();

				DocxToWiki converter = convertCommentDocxObjects(id, elements, documentPart.getCommentsPart());

				if (converter == null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Skipping comment:" + id);
					}
					// no converter, skipping to convert this comment
					return null;
				}

				// The capturing visitor is replaced on each conversion, so the plugin source read
				// below belongs to this comment.
				final String wiki = converter.getMarkup();
				Comment commentFound = new Comment(id, author, date, wiki);

				if (originalPluginSourceCapturing != null) {
					commentFound.setOriginalPluginSource(originalPluginSourceCapturing.getOriginalPluginSource());
				}

				commentFound.setDocxImages(converter.getDocxImages());

				// A null markup drops the comment, and null is then cached for its id.
				if (wiki != null) {
					logger.info("Comment found in docx:" + commentFound);
					return commentFound;
				}
				else if (logger.isDebugEnabled()) {
					logger.debug("Comment is dropped because that is empty:" + commentFound);
				}
				return null;
			}
		}
		logger.info("Comment not found in docx, id:" + id);
		return null;
	}

	/**
	 * Finds a comment by id.
	 *
	 * @return <code>null</code> when not found.
	 */
	public Comment findCommentById(BigInteger id) {
		if (id == null) {
			return null;
		}

		Comment comment = comments.get(id);
		if (comment != null) {
			return comment;
		}

		// 'null' is stored?
		if (comment == null && comments.containsKey(id)) {
			return null;
		}

		comment = loadComment(id);
		// Null results are cached as well, so a missing comment is looked up once.
		comments.put(id, comment);
		return comment;
	}


	/**
	 * Converts a list of docx4j objects into a wikiText.
	 * @param commentId comment Id
	 * @param docxObjects
	 * @param commentPart
	 * @return
	 */
	protected DocxToWiki convertCommentDocxObjects(BigInteger commentId, List<Object> docxObjects, Part commentPart) {
		DocxToWiki commentConverter = new DocxToWiki(wordMLPackage, docxParsingContext);
		// finds "(original) plugin source" of this comment:
		this.originalPluginSourceCapturing = new PluginSourceComment.OriginalPluginSourceCapturingNodeVisitor();
		commentConverter.addNodeVisitor(originalPluginSourceCapturing);

		commentConverter.convert(docxObjects, commentPart);
		return commentConverter;
	}

	public List<Comment> loadComments(Collection<Comment> values) {
		List<Comment> result = new ArrayList<Comment>();

		for (Comment c : values) {
			Comment loaded = findCommentById(c.getId());
			if (loaded != null) {
				// The loaded values are copied into the caller's object, so its fields are kept
				// where the loaded comment has none.
				loaded.copyTo(c);
				result.add(c);
			}
		}

		return result;
	}

	/**
	 * @return the originalPluginSourceCapturing
	 */
	public PluginSourceComment.OriginalPluginSourceCapturingNodeVisitor getOriginalPluginSourceCapturing() {
		return originalPluginSourceCapturing;
	}
}
