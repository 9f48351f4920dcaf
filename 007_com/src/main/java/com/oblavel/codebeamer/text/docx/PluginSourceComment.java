package com.oblavel.codebeamer.text.docx;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.utils.Base64;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.docx4j.wml.SdtContent;
import org.docx4j.wml.SdtElement;

/**
 * Plugin source are processed in a specific way when we convert DOCX files to wiki markup:
 *
 * 1. during the convertion process we substitute the contents (=output) of the associated plugin with the full
 * signature of the plugin ('<' and '>') with the creation of a comment associated with a plugin invocation.
 * 2. at the end of the parsing process, when all (parsed) comments are available to the system, we substitute all
 * the contents of the relevant plugin calls with the original signature of that plugin
 *
 * this is processed like that because we can only know the content of a plugin call during the parsing process and
 * we set up the comments with their contents where we discover inline comments, tables, headings or bookmarks. so
 * during the parsing process, we do not alter the plugin contents, only mark them with a comment. At the end of the
 * parsing process we modify those by substituting their contents with the appropriate comment text.
 */
public class PluginSourceComment {
	private static final Logger logger = Logger.getLogger(PluginSourceComment.class);

	/** This is the comment author to be attached to the Comment generated from the plugin '<...>' signature */
	public static final String PLUGIN_SOURCE_AUTHOR = "pluginSource";

	/**
	 * The SDT tag of the element holding the encoded original plugin source
	 */
	public static final String ORIGINAL_PLUGIN_SOURCE = "originalPluginSource";

	/**
	 * Encode the original plugin source.
	 *
	 * @param pluginSource is the original plugin source with surrounding delimiters.
	 * @return Base64 encoded version of the original plugin source so that it can be safely included in our HTML structure.
	 */
	public static String encodeOriginalPluginSource(String pluginSource) {
		// The plugin source travels Base64 encoded inside an SDT so the markup text survives the
		// round trip through Word.
		String encoded = Base64.encode(pluginSource);
		return encoded;
	}

	/**
	 * Decode the Base64 encoded plugin source.
	 *
	 * @param encodedPluginSource may contain Base 64 encoded plugin source
	 * @return the decoded plugin source, or null if it can not be decoded
	 */
	public static String decodeOriginalPluginSource(String encodedPluginSource) {
		try {
			return Base64.decodeToString(encodedPluginSource);
		} catch (Exception ex) {
			logger.warn("Can not decode plugin source from <" + encodedPluginSource + ">", ex);
			// Returns null on failure, so getOriginalPluginSource can be null even when the tagged
			// SDT was found.
			return null;
		}
	}

	/**
	 * extracts a plugin source as metadata information from the Word wrapper elements if present
	 */
	public static class OriginalPluginSourceCapturingNodeVisitor implements Traversals.NodeVisitor {

		private String originalPluginSource;

		public String getOriginalPluginSource() {
			return originalPluginSource;
		}

		@Override
		public void enter(Object o, Traversals traversals) {
			String sdtTag = DocxUtils.getSdtTag(o);
			if (sdtTag != null && ORIGINAL_PLUGIN_SOURCE.equals(sdtTag)) {
				// get the original plugin source
				SdtElement sdtElement = (SdtElement) o;
				SdtContent content = sdtElement.getSdtContent();
				String encodedSource = DocxUtils.extractText(content);
				originalPluginSource = decodeOriginalPluginSource(encodedSource);

				// do not process the children elements (we already processed the content)
				if (logger.isDebugEnabled()) {
					logger.debug("Content/Children of the plugin source SDT element is skipped, should not be processed!");
				}
				// The encoded text has already been read, so children are skipped to keep it out
				// of the normal text output.
				traversals.skipChildren();
			}
		}

		@Override
		public void leave(Object o, Traversals traversals) {
			// noop
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}

	/**
	 * Check if this comment is marked as a plugin source comment
	 */
	public static boolean isPluginSourceComment(Comment comment) {
		if (comment != null && PLUGIN_SOURCE_AUTHOR.equals(comment.getAuthor())) {
			return true;
		}

		return false;
	}

	/** MS Word sets/changes date attributes when the plugin source comment changed */
	public static boolean isChangedPluginSourceComment(Comment comment) {
		return comment != null && comment.getDate() != null;
	}

	/**
	 * Identify tagged comments and locations and substitute them with the original plugin calls.
	 *
	 * @param markup the markup parsed including the plugins' output.
	 * @param locationMarkers the location markers found in the markup.
	 * @param commentLoader loads {@link Comment} items as they were persisted.
	 * @param commentsHandler the handler providing the comments.
	 * @return the markup with the plugins' output replaced by their sources
	 */
	public static String replacePluginsWithSources(String markup, LocationMarkers locationMarkers, final CommentLoader commentLoader,
			CommentsHandler commentsHandler) {

		if (commentLoader == null) {
			return markup;
		}

		final Set<BigInteger> pluginSourceCommentIds = new HashSet<BigInteger>();
		String modified = locationMarkers.processMarkers(markup,
				new Function<LocationMarkers.MarkerMatch, LocationMarkers.Command>() {
					@Override
					public LocationMarkers.Command apply(LocationMarkers.MarkerMatch input) {
						// Only markers whose callback is a comment marker and whose comment has
						// the plugin source author are removed; all others stay in the text.
						if (input != null && input.callback instanceof CommentsHandler.CommentMarker) {
							CommentsHandler.CommentMarker commentMarker = (CommentsHandler.CommentMarker) input.callback;
							Comment comment = commentMarker.loadComment(commentLoader);

							boolean pluginSourceComment = isPluginSourceComment(comment);
							if (pluginSourceComment) {
								pluginSourceCommentIds.add(comment.getId());

								return LocationMarkers.Command.REMOVE_MARKER_AND_EXECUTE_CALLBACK;
							}
						}

						return LocationMarkers.Command.SKIP;
					}
				});

		// Keeps only the comments whose markers were found above, dropping plugin source comments
		// whose locations are gone.
		List<Comment> comments = commentsHandler.getComments(commentLoader);
		comments = Lists.newArrayList(Iterables.filter(comments, new Predicate<Comment>() {

			@Override
			public boolean apply(Comment input) {
				return pluginSourceCommentIds.contains(input.getId());
			}
		}));

		if (logger.isDebugEnabled()) {
			logger.debug("Replacing plugins' output with their sources:" + comments);
		}

		modified = replacePluginsWithSources(modified, comments);

		return modified;
	}

	/**
	 * Replace plugins in markup with the comments' content, when comment is detected as plugin-source type
	 *
	 * @param markup the output of the HTML processing, which contains the contents of plugins instead of the original plugin calls
	 * @param pluginSourceComments a list of comments, derived from the corresponding attachment, and detected as plugin-source type
	 * @return the modified text
	 */
	private static String replacePluginsWithSources(String markup, List<Comment> pluginSourceComments) {
		if (pluginSourceComments == null || pluginSourceComments.isEmpty()) {
			return markup;
		}

		// Replaces from the last comment back so earlier start/end offsets stay valid while the
		// text length changes; this assumes the list is ordered by position.
		pluginSourceComments = Lists.reverse(pluginSourceComments);

		StringBuffer modified = new StringBuffer(markup);
		for (Comment comment : pluginSourceComments) {
			String pluginSource = getPluginSource(comment);

			if (comment.getStart() != null && comment.getEnd() != null) {
				int start = comment.getStart();
				int end = comment.getEnd();

				if (logger.isDebugEnabled()) {
					String toBeRemoved = modified.substring(start, end);
					logger.debug("Replacing plugins' output <" + toBeRemoved + ">\n---> with original plugin source <" + pluginSource
							+ ">");
				}

				// The end offset is exclusive here, as in StringBuffer.replace.
				modified.replace(start, end, pluginSource);
			}
		}

		return modified.toString();
	}

	private static String getPluginSource(Comment comment) {
		// A comment with a date is handled as changed here: its original source wins when it is
		// not blank, otherwise the content is used.
		if (isChangedPluginSourceComment(comment)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Plugin source comment is not changed, keeping original source if possible:" + comment);
			}

			if (!StringUtils.isBlank(comment.getOriginalPluginSource())) {
				return comment.getOriginalPluginSource();
			}
		} else {
			logger.info("Plugin source comment is changed, applying changes:" + comment);
		}

		String wiki = comment.getContent();
		if (wiki == null || wiki.isEmpty()) {
			return "";
		}

		// if starts with ~, then it's escaped
		if (wiki.startsWith("~")) {
			return wiki.substring(1);
		}

		return wiki;
	}
}
