/*
 * Bridges Office-Edit WebDAV requests to codeBeamer entities: it renders wiki pages, issue
 * descriptions, issue comments and wiki notes as DOCX files, and writes edited uploads back as
 * wiki content, artifact content, issue descriptions or new comment attachment groups. Each
 * operation parses the request path with OfficeUtils into a target type and an entity id, then
 * calls the matching manager. The acting user comes from an attribute on the current request, so
 * setUser must run earlier in the same request. Generated DOCX files are kept in the shared
 * officeEditCache under keys that include a modification timestamp. Failures are logged and
 * recorded on the request instead of being thrown.
 */
package com.oblavel.codebeamer.servlet.webdav.officeedit;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.oblavel.codebeamer.controller.dndupload.DocxToWikiPageContentConverter;
import com.oblavel.codebeamer.controller.support.AddAttachmentSupport;
import com.oblavel.codebeamer.flow.roundtrip.Attacher;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.webdav.base.AbstractCBWebResourceRoot;
import com.oblavel.codebeamer.servlet.webdav.base.AbstractCBWebdavServlet;
import com.oblavel.codebeamer.servlet.webdav.officeedit.resources.IOfficeEditWebResource;
import com.oblavel.codebeamer.text.docx.AttachmentReferences;
import com.oblavel.codebeamer.text.docx.DocxImages;
import com.oblavel.codebeamer.text.docx.DocxParsingContext;
import com.oblavel.codebeamer.text.docx.DocxRoundtripImporter;
import com.oblavel.codebeamer.text.docx.DocxToWiki;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.ehcache.WithCache;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.catalina.WebResource;
import org.apache.catalina.WebResourceSet;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;

/**
 * The web resource root for codeBeamer artifacts which are accessed with Office-Edit functionality
 */
public class OfficeEditWebResourceRoot extends AbstractCBWebResourceRoot {

	public final static Logger logger = Logger.getLogger(OfficeEditWebResourceRoot.class);

	public OfficeEditWebResourceRoot(ApplicationContext ctx) throws Exception {
		super(ctx);
	}

	@Override
	protected WebResourceSet createMainResourceSet() {
		return new OfficeEditWebResourceSet(this);
	}

	/**
	 * Request attribute name under which setUser stores the acting user and getUser reads it back;
	 * it is scoped to the single current request.
	 */
	private static final String USER_ATTR = OfficeEditWebResourceRoot.class.getName() + "_user";
	/**
	 * Revision comment put on artifacts saved through updateDocument.
	 */
	public static final String UPDATE_BY_OFFICEEDIT = "Update by office-edit!";

	/**
	 * Map, that stores the comment file name (usually the id) as a key and the comment id as a value
	 */
	private final Map<String, Integer> commentCache = new ConcurrentHashMap<>();

	/**
	 * Lazily built once by getDefaultEmptyCommentFile and then shared by every request that has no
	 * existing comment to render.
	 */
	private File defaultEmptyCommentFile = null;

	@Autowired private ArtifactManager artifactManager;
	@Autowired private TrackerItemManager trackerItemManager;
	@Autowired private WikiPageManager wikiPageManager;
	@Autowired private DocxToWikiPageContentConverter docxToWikiPageContentConverter;
	@Autowired private AddAttachmentSupport addAttachmentSupport;
	
	/**
	 * Holds generated or uploaded DOCX files keyed by entity id plus timestamp; the null checks in
	 * updateWiki and close allow it to be absent.
	 */
	@Autowired
	@Qualifier("officeEditCache")
	private Cache officeEditCache;

	/**
	 * @param path webapp path
	 * @return finds a document by path. Throws NameNotFoundException if nothing found or nothing selected
	 * @throws NamingException
	 */
	public ArtifactRevision<ArtifactDto> findDocument(String path) throws NamingException {
		final OfficeEditUriParsed parsed = OfficeUtils.parseOfficeEditUri(path);
		return findDocument(parsed);
	}

	/**
	 * Loads the latest visible revision of the artifact with the parsed id as the request user; it
	 * never returns null, because a missing revision or DTO becomes a NameNotFoundException.
	 */
	public ArtifactRevision<ArtifactDto> findDocument(OfficeEditUriParsed parsedPath) throws NamingException {
		Integer documentId = parsedPath.id;
		ArtifactRevision<ArtifactDto> document = artifactManager.getArtifactDao().findRevision(getUser(), documentId);
		if (document == null || (document.getDto() == null)) {
			throw new NameNotFoundException(parsedPath.toString());
		}
		return document;
	}

	/**
	 * Returns null until setUser has been called for the current request.
	 */
	public static UserDto getUser() {
		return (UserDto) (getRequest().getAttribute(USER_ATTR));
	}

	public static void setUser(UserDto user) {
		getRequest().setAttribute(USER_ATTR, user);
	}

	protected static final HttpServletRequest getRequest() {
		return AbstractCBWebdavServlet.getRequest();
	}

	/**
	 * @return the parsed uri from the current request
	 */
	private OfficeEditUriParsed getCurrentRequestParsedUri() {
		String requestURI = getCurrentRequestURI();
		return OfficeUtils.parseOfficeEditUri(requestURI);
	}

	private String getCurrentRequestURI() {
		return getRequest().getRequestURI();
	}

	/**
	 * Returns null when the path targets something other than an artifact, or when the lookup
	 * fails (the failure is logged), so callers treat null as "not a document".
	 */
	protected ArtifactRevision<ArtifactDto> getCurrentDocument() {
		OfficeEditUriParsed parsed = getCurrentRequestParsedUri();
		try {
			if (parsed.operation.getTargetType() != OfficeEditTarget.TargetType.Artifact) {
				return null;
			}
			return findDocument(parsed);
		} catch (Exception ex) {
			logger.warn("Can not find document:" + parsed, ex);
			return null;
		}
	}

	/**
	 * Lookup failures are logged and turned into a null result instead of an exception.
	 */
	public TrackerItemDto findTrackerItem(String path) {
		final OfficeEditUriParsed parsed = OfficeUtils.parseOfficeEditUri(path);
		try {
			Integer id = parsed.id;
			return trackerItemManager.findById(getUser(), id);
		} catch (Exception e) {
			logger.warn("TrackerItem not found: " + parsed, e);
			return null;
		}
	}

	/**
	 * True only for a resolved artifact that is either not writable or whose version the manager
	 * reports as not editable; anything else, including failed lookups, counts as editable here.
	 */
	public boolean isNotEditable() {
		final UserDto user = getUser();
		final OfficeEditUriParsed parsed = getCurrentRequestParsedUri();
		try {
			ArtifactRevision<ArtifactDto> document = getCurrentDocument();
			if (document == null) {
				// it is probably a tracker-item - at this level, we do not check
				return false;
			}
			return !(document.getDto().isWritable() && artifactManager.isArtifactVersionEditable(user, document));
		} catch (Exception e) {
			logger.warn("Document not found: " + parsed, e);
			return false;
		}
	}

	private static OfficeEditUriParsed getParsedPath(WebResource resource) {
		return OfficeUtils.parseOfficeEditUri(resource.getWebappPath());
	}

	/* Update wiki. */
	public boolean updateWiki(IOfficeEditWebResource resource, InputStream input, boolean overwrite) {
		final OfficeEditUriParsed parsed = getParsedPath(resource);
		File tempFile = null;
		boolean success = false;

		try {
			Integer wikiId = parsed.id;
			WikiPageDto wikiPage = wikiPageManager.findById(getUser(), wikiId);

			// the actual DOCX --> wiki + images conversion should be done here:
			try {
				tempFile = createTempFileFromInputStream(input, "docx");
				success = docxToWikiPageContentConverter.createOrUpdateWikiPageContentFromDocx(getUser(), wikiPage, tempFile.getName(), tempFile, getRequest(),
					DocxToWikiPageContentConverter.ImportMethod.OVERWRITE);

				if (!success) {
					setRequestNotCompleted(new Exception("Importing file failed!"));
					logger.error("Importing file failed: " + parsed);
				} else if (officeEditCache != null) {
					// The key is built from the page DTO loaded before the import, using its id
					// and last-modified time.
					String cacheKey = getWikiContentCacheKey(wikiPage);
					officeEditCache.put(new Element(cacheKey, tempFile));
				}

				return success;
			} catch (Exception ex) {
				setRequestNotCompleted(ex);
				logger.error("Could not read " + parsed + " stream content ", ex);
			}
		} finally {
			// Deletion is skipped on success because the cache entry still refers to this file.
			if (!success) {
				FileUtils.deleteQuietly(tempFile);
			}
		}
		return false;
	}

	/**
	 * Replaces an artifact's content with the uploaded bytes and returns false, with the reason
	 * recorded on the request, for baselines, copy failures or update errors.
	 */
	public boolean updateDocument(IOfficeEditWebResource resource, InputStream input, boolean overwrite) {
		final OfficeEditUriParsed parsed = getParsedPath(resource);
		File tempFile = null;
		try {
			ArtifactRevision<ArtifactDto> target = findDocument(parsed);

			ArtifactDto document = target.getDto();

			// A revision that carries a baseline is read-only, so the update is refused before
			// anything is copied.
			if (target.getBaseline() != null) {
				setRequestNotCompleted("Cannot update baseline item");
				return false;
			}

			BinaryStreamDto content = null;
			try {
				// With a null input stream no temp file is made and content stays null, so the
				// update below runs with no new content.
				tempFile = createTempFileFromInputStream(input, null);
				if (tempFile != null) {
					content = BinaryStreamDtoHelper.createFromFile(tempFile, false, null);
				} else if (input != null) {
					// the copy failed, and the failure is already recorded on the request
					return false;
				}
			} catch (IOException ex) {
				setRequestNotCompleted(ex);
				logger.error("Could not read " + parsed + " stream content", ex);
				return false;
			}
			// The DTO is cloned so the comment is set on a copy and the object returned by the DAO
			// is left unchanged.
			document = document.clone();
			document.setComment(UPDATE_BY_OFFICEEDIT);

			artifactManager.update(getUser(), document, content, getRequest());
			// Records the update in the user's navigation history, passing the project id when the
			// artifact has a project.
			History.add(getUser(), EntityCache.ARTIFACT_TYPE, document.getId(), null, document.getProject() != null ? document.getProject().getId() : null);

			return true;
		} catch (Exception e) {
			logger.debug("rebind(" + parsed + ") failed", e);
			setRequestNotCompleted(e);

			return false;
		}
		finally {
			FileUtils.deleteQuietly(tempFile);
		}
	}
	
	/**
	 * Converts the uploaded DOCX into wiki markup, stores it as the issue description and attaches
	 * any new images. If the issue is not found it returns true without changing anything. The
	 * extracted image files are deleted in the finally block whatever the outcome.
	 */
	public boolean updateIssueDescription(IOfficeEditWebResource resource, InputStream input, boolean overwrite) {
		final OfficeEditUriParsed parsed = getParsedPath(resource);
		final Integer issueId = parsed.id;

		Map<String, File> attachments = Collections.EMPTY_MAP;
		try {
			try {
				TrackerItemDto issue = trackerItemManager.findById(getUser(), issueId);
				if (issue != null) {
					// The attacher is created before parsing because the importer uses it to match
					// images already attached to the issue.
					final Attacher attacher = Attacher.create(issue, applicationContext);
					Pair<String, Map<String, File>> updatedMarkupAndNewAttachments = parseDocxResource(input, issue.getDescription(), issue, attacher);

					attachments = updatedMarkupAndNewAttachments.getRight();

					final UserDto user = getUser();
					ActionData actionData = new ActionData<>(getRequest());
					// The clone receives the new description, so the DTO returned by findById is
					// not modified.
					issue = issue.clone();
					issue.setDescription(updatedMarkupAndNewAttachments.getLeft());

					trackerItemManager.update(user, issue, actionData);
					// Images are attached after the description update, using the same ActionData.
					attacher.addAttachments(user, attachments, actionData);
				}

				return true;
			} catch (Exception e) {
				logger.warn("updateIssueDescription(" + issueId + ") failed", e);
				setRequestNotCompleted(e);

				return false;
			}
		} finally {
			cleanupFiles(attachments);
		}
	}
	
	/**
	 * Copies the stream to a temp file, converts the DOCX to wiki markup, then lets
	 * DocxRoundtripImporter compare it with originalWiki. Images already attached to wikiOwner are
	 * rewritten to point at their attachments, and the remaining images are returned as new files
	 * keyed by file name. Only the temp DOCX is deleted here; deleting the returned image files is
	 * the caller's job.
	 */
	public Pair<String, Map<String, File>> parseDocxResource(InputStream data, String originalWiki, IdentifiableDto wikiOwner, Attacher attacher) throws IOException, Docx4JException {
		File tempFile = null;

		try {
			final UserDto user = getUser();

			tempFile = createTempFileFromInputStream(data, null);

			final DocxParsingContext ctx = new DocxParsingContext(getRequest(), applicationContext, user);

			final DocxToWiki docxToWiki = new DocxToWiki(tempFile, ctx);
			docxToWiki.convert();
			final String markup = docxToWiki.getMarkup();
			final List<AttachmentReferences.AttachmentReference> attachmentRefs = docxToWiki.getAttachmentReferences().getReferences();
			
			final CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(getRequest(), wikiOwner, user);
			final Pair<String, List<DocxImages.Image>> updatedMarkupAndNewAttachments =
					DocxRoundtripImporter.rewriteAlreadyAttachedImagesAndFindReferencedImages(user, markup, originalWiki, wikiContext, attacher, attachmentRefs);

			return Pair.of(updatedMarkupAndNewAttachments.getLeft(), imageListToMap(updatedMarkupAndNewAttachments));
		} finally {
			FileUtils.deleteQuietly(tempFile);
		}
	}
	
	/**
	 * Keys each image file by its bare file name; if two images share a name, the later one
	 * replaces the earlier.
	 */
	private Map<String, File> imageListToMap(Pair<String, List<DocxImages.Image>> updatedMarkupAndNewAttachments) {
		final Map<String, File> files = new HashMap<>();
		
		final List<DocxImages.Image> images = updatedMarkupAndNewAttachments.getRight();
		for (final DocxImages.Image image: images) {
			final File file = image.getImageFile();
			files.put(file.getName(), file);
		}
		
		return files;
	}
	
	private void cleanupFiles(final Map<String, File> files) {
		if (files != null) {
			for (File file: files.values()) {
				FileUtils.deleteQuietly(file);
			}
		}
	}
	
	/**
	 * Saves the uploaded DOCX as an issue comment by adding a new attachment group whose
	 * description is the converted markup in format "W". It starts from the existing comment
	 * (cloned) or from an empty one. The new group id is then remembered under the file-name key
	 * so a later save or read of the same comment file finds it.
	 */
	public boolean updateIssueComment(IOfficeEditWebResource resource, InputStream input, boolean overwrite) {
		final OfficeEditUriParsed parsedPath = getParsedPath(resource);
		Map<String, File> files = Collections.EMPTY_MAP;
		try {
			try {
				final Integer issueId = parsedPath.id;
				final UserDto user = getUser();
				TrackerItemDto issue = trackerItemManager.findById(user, issueId);
				ArtifactDto comment = getComment(parsedPath, issue);

				if (issue != null) {
					if (comment == null) {
						comment = new ArtifactDto();
					} else {
						comment = comment.clone();
					}
					
					final Attacher attacher = Attacher.create(issue, applicationContext);
					// The existing comment text is passed as the original wiki, so images already
					// referenced there are matched rather than treated as new.
					Pair<String, Map<String, File>> updatedMarkupAndNewAttachments = parseDocxResource(input, comment.getDescription(), issue, attacher);
					final String markup = updatedMarkupAndNewAttachments.getLeft();
					files = updatedMarkupAndNewAttachments.getRight();

					final String markupValue = markup;
					// The callback sets the converted markup and the "W" format on the comment
					// artifact that the support class prepares.
					final List<ArtifactPlusContent> attachments = addAttachmentSupport.preapareIssueAttachmentGroup(issue, comment, files, new Function<ArtifactDto, Void>() {

						@Override
						public Void apply(ArtifactDto input) {
							input.setDescription(markupValue);
							input.setDescriptionFormat("W");
							return null;
						}
					});
					final TrackerItemAttachmentGroup newAttachment = trackerItemManager.addAttachments(user, issue.getId(), attachments, null, new ActionData<>(getRequest()));
					
					// The key is the part of the file name after "comment-", for example "ab12"
					// for comment-ab12.docx, and getComment consults this map for keys that are
					// not attachment ids.
					commentCache.put(getCommentRandomString(parsedPath.originalPath), newAttachment.getId());
				}

				return true;
			} catch (Exception e) {
				logger.warn("updateIssueComment(" + parsedPath + ") failed", e);
				setRequestNotCompleted(e);

				return false;
			}
		} finally {
			cleanupFiles(files);
		}
	}

	/**
	 * Resolves the comment named in the path in two steps: a numeric key, such as "42" from
	 * comment-42.docx, is tried as an attachment id on the issue. If that fails, or the key is not
	 * numeric, the commentCache mapping written by updateIssueComment is used. Returns null for
	 * directory paths or unknown keys.
	 */
	private ArtifactDto getComment(OfficeEditUriParsed parsed, TrackerItemDto issue) {
		final String commentId = getCommentRandomString(parsed.originalPath);
		
		logger.info("Comment id is: " + commentId);
		
		if (NumberUtils.isCreatable(commentId)) {
			try {
				final ArtifactDto attachment = addAttachmentSupport.getAttachment(issue, Integer.valueOf(commentId));
				if (attachment != null) {
					logger.info("Comment found: " + attachment.toString());
					return attachment;
				}
			} catch (Exception e) {
				// not found.
			}
		}

		if (commentId != null) {
			logger.info("Not an existing comment id specified: " + commentId);
			if (commentCache.containsKey(commentId)) {
				Integer cachedId = commentCache.get(commentId);
				logger.info("Comment id is found for key: " + commentId);
				return addAttachmentSupport.getAttachment(issue, cachedId);
			}
		}

		return null;
	}

	/**
	 * Cuts the text between the "comment-" prefix and the last dot from the final path element,
	 * for example "comment-42.docx" gives "42". Directory paths yield null.
	 */
	private String getCommentRandomString(String path) {
		if (!isDirectoryUri(path)) {
			String nameFromUri = OfficeUtils.getNameFromUri(path);
			logger.info("Comment name from uri: " + nameFromUri);
			
			return nameFromUri.substring("comment-".length(), nameFromUri.lastIndexOf("."));
		} else {
			return null;
		}
	}

	/**
	 * Returns null when input is null or copying fails; on failure the partly written file is
	 * deleted and the error is recorded on the request. A null extension lets File.createTempFile
	 * use its default suffix.
	 */
	private File createTempFileFromInputStream(InputStream input, String extension) {
		File tempFile = null;
		try {
			if (input != null) {
				tempFile = File.createTempFile("cbdav", (extension == null) ? null: ("." + extension));
				Common.copyStream(input, new FileOutputStream(tempFile));
			}
		}
		catch (Exception ex) {
			logger.error("Could not read stream content", ex);
			setRequestNotCompleted(ex);
			FileUtils.deleteQuietly(tempFile);
			tempFile = null;
		}
		return tempFile;
	}

	private void setRequestNotCompleted(Exception e) {
		setRequestNotCompleted(e.getMessage());
	}

	/**
	 * Stores the failure message in the "EXCEPTION_IN_DIRCONTEXT" request attribute, where later
	 * steps of the same request can read it.
	 */
	private void setRequestNotCompleted(String message) {
		getRequest().setAttribute("EXCEPTION_IN_DIRCONTEXT", message);
	}

	/**
	 * Returns the wiki page rendered as DOCX, reusing the cached file for the current modification
	 * time (including one stored by updateWiki) and otherwise exporting it through
	 * SimpleWikiToDocxExporter. A missing page gives NameNotFoundException.
	 */
	public File getGeneratedWiki(String path) throws Exception {
		final OfficeEditUriParsed parsed = OfficeUtils.parseOfficeEditUri(path);		
		final WikiPageDto wikiPage = wikiPageManager.findById(getUser(), parsed.id);
		
		if (wikiPage != null) {
			final String cacheKey = getWikiContentCacheKey(wikiPage);
			return getFromCacheOrGenerate(cacheKey, new Supplier<File>() {

				@Override
				public File get() {
					final SimpleWikiToDocxExporter exporter = new SimpleWikiToDocxExporter(getRequest(), new VelocityContext());
					exporter.setUser(getUser());

					try {
						return exporter.export(null, Arrays.asList(wikiPage));
					}
					catch (Exception ex) {
						// Supplier cannot throw checked exceptions, so export failures are wrapped
						// in an unchecked exception.
						throw new CodebeamerRuntimeException(ex);
					}
				}
			});
		}
		
		throw new NameNotFoundException(path.toString());
	}

	/**
	 * Page id 7 with no last-modified time gives "WikiContent-7-0"; any edit changes the timestamp
	 * and therefore the key, so a stale file is not reused.
	 */
	private String getWikiContentCacheKey(WikiPageDto wikiPage) {
		return "WikiContent-" + wikiPage.getId() + "-" + (wikiPage.getLastModifiedAt() == null ? 0 : wikiPage.getLastModifiedAt().getTime());
	}

	/**
	 * Renders the issue description as DOCX with the issue name as title; the key includes
	 * modifiedAt, so an issue update produces a new key.
	 */
	public File getGeneratedIssueDesc(String path) throws Exception {
		final OfficeEditUriParsed parsed = OfficeUtils.parseOfficeEditUri(path);		
		final TrackerItemDto issue = trackerItemManager.findById(getUser(), parsed.id);
		if (issue != null) {
			String cacheKey = "IssueDescription-" + issue.getId() + "-" + (issue.getModifiedAt() == null ? 0 : issue.getModifiedAt().getTime());
			return getFromCacheOrGenerate(cacheKey, new Supplier<File>() {
	
				@Override
				public File get() {
					VelocityContext velocityContext = new VelocityContext();
					velocityContext.put("Title", issue.getName());
					final IssueDescToDocxExporter exporter = new IssueDescToDocxExporter(getRequest(), velocityContext);
					exporter.setUser(getUser());
	
					try {
						return exporter.export(null, Arrays.asList(issue));
					}
					catch (Exception ex) {
						throw new CodebeamerRuntimeException(ex);
					}
				}
			});
		} else {
			throw new NameNotFoundException(path);
		}
	}

	/**
	 * Uses officeEditCache through WithCache under the given key, with the supplier producing the
	 * file.
	 */
	private File getFromCacheOrGenerate(String cacheKey, Supplier<File> supplier) {
		return new WithCache<String, File>(officeEditCache, cacheKey).call(supplier);
	}
	
	/**
	 * Renders an existing comment by exporting a clone of the issue whose description is replaced
	 * with the comment text. An empty path, a missing issue or an unresolved comment returns the
	 * shared blank comment file, so a new comment can be opened.
	 */
	public File getGeneratedIssueComment(String path) throws Exception {
		if (path.length() > 0) {
			final OfficeEditUriParsed parsed = OfficeUtils.parseOfficeEditUri(path);		
			final TrackerItemDto issue = trackerItemManager.findById(getUser(), parsed.id);
			
			if (issue != null) {
				logger.info("issue found: " + issue.toString());

				final ArtifactDto comment = getComment(parsed, issue);
				if (comment != null) {
					logger.info("comment found: " + comment.toString());

					// The key joins issue id, comment id and issue modifiedAt, for example
					// "IssueComment-5-12-0" when modifiedAt is null.
					String cacheKey = "IssueComment-" + issue.getId() + "-" + comment.getId() + "-" + (issue.getModifiedAt() == null ? 0 : issue.getModifiedAt().getTime());
					return getFromCacheOrGenerate(cacheKey, new Supplier<File>() {
						
						@Override
						public File get() {
							// The clone keeps the cached issue DTO unchanged while its description
							// carries the comment text for the exporter.
							final TrackerItemDto clone = issue.clone();
							clone.setDescription(comment.getDescription());
		
							final VelocityContext velocityContext = new VelocityContext();
							velocityContext.put("Title", clone.getName());
							final IssueDescToDocxExporter exporter = new IssueDescToDocxExporter(getRequest(), velocityContext);
							exporter.setUser(getUser());
		
							try {
								return exporter.export(null, Arrays.asList(clone));
							}
							catch (Exception ex) {
								throw new CodebeamerRuntimeException(ex);
							}
						}
					});
				}
			}
		}
		
		// comment file not found, create new
		return getDefaultEmptyCommentFile();
	}

	/**
	 * Renders an artifact revision as DOCX through WikiNoteToDocxExporter; an empty name, or a
	 * lookup that fails inside findDocument, ends in NameNotFoundException.
	 */
	public File getGeneratedWikiNote(String name) throws Exception {
		if (name.length() > 0) {
			final ArtifactRevision<ArtifactDto> wikiNote = findDocument(name);
			if (wikiNote != null) {
				logger.info("wiki note found: " + wikiNote);

				// Revision id, version and last-modified time make up the key, with 0 used when
				// the DTO or its timestamp is missing.
				String cacheKey = "WikiNote-" + wikiNote.getId() + "-" + wikiNote.getVersion() + "-" + (wikiNote.getDto() != null && wikiNote.getDto().getLastModifiedAt() != null ? wikiNote.getDto().getLastModifiedAt().getTime() : 0);
				return getFromCacheOrGenerate(cacheKey, new Supplier<File>() {
					
					@Override
					public File get() {
						final VelocityContext velocityContext = new VelocityContext();
						velocityContext.put("Title", wikiNote.getName());
						final WikiNoteToDocxExporter exporter = new WikiNoteToDocxExporter(getRequest(), velocityContext);
						exporter.setUser(getUser());
	
						try {
							return exporter.export(null, Arrays.asList(wikiNote));
						}
						catch (Exception ex) {
							throw new CodebeamerRuntimeException(ex);
						}
					}
				});
			}
		}
		
		throw new NameNotFoundException(name.toString());
	}

	/**
	 * Synchronized so concurrent first calls export the blank comment only once; later calls
	 * return the same File object.
	 */
	public synchronized File getDefaultEmptyCommentFile() throws Exception {
		if(null == this.defaultEmptyCommentFile) {
			final ArtifactDto comment = new ArtifactDto();
			comment.setDescription("");
			defaultEmptyCommentFile = generateFile("New Comment", comment);
		}
		
		return defaultEmptyCommentFile;
	}

	/**
	 * Exports the given comment through IssueCommentToDocxExporter as the current request user.
	 */
	public File generateFile(String title, ArtifactDto comment) throws Exception {
		final VelocityContext velocityContext = new VelocityContext();
		final IssueCommentToDocxExporter exporter = new IssueCommentToDocxExporter(getRequest(), velocityContext);
		exporter.setUser(getUser());

		return exporter.export(null, Arrays.asList(comment));
	}



	/**
	 * Dispatches on the parsed operation; every supported target currently returns null from
	 * emptyAttributes, and any other operation raises NameNotFoundException.
	 */
	public Attributes getAttributes(String path) throws NamingException {
		final OfficeEditUriParsed parsed = OfficeUtils.parseOfficeEditUri(path);
		final OfficeEditTarget target = parsed.operation;
		if (target == OfficeEditTarget.EditDocument) {
			return getAttributesForDocument(parsed);
		} else if (target == OfficeEditTarget.EditIssueDescription) {
			return getAttributesForIssueDescription(parsed);
		} else if (target == OfficeEditTarget.AddComment) {
			return getAttributesForIssueComment(parsed);
		} else if (target == OfficeEditTarget.EditWiki) {
			return getAttributesForWiki(parsed);
		} else if (target == OfficeEditTarget.EditDocumentWiki) {
			return getAttributesForWikiNote(parsed);
		}

		throw new NameNotFoundException(path);
	}

	private Attributes getAttributesForWiki(OfficeEditUriParsed parsed) {
		return emptyAttributes();
	}

	private Attributes emptyAttributes() {
		return null;
	}

	private Attributes getAttributesForIssueDescription(OfficeEditUriParsed parsed) throws NamingException {
		return emptyAttributes();
	}

	private Attributes getAttributesForIssueComment(OfficeEditUriParsed parsed) throws NamingException {
		return emptyAttributes();
	}

	private Attributes getAttributesForDocument(OfficeEditUriParsed parsed) {
		return emptyAttributes();
	}

	private Attributes getAttributesForWikiNote(OfficeEditUriParsed parsed) {
		return emptyAttributes();
	}


	/**
	 * A last path element containing a dot is treated as a file; one without a dot, or a null
	 * element, counts as a directory.
	 */
	public static boolean isDirectoryUri(String name) {
		final String lastElement = OfficeUtils.getNameFromUri(name);
		if (lastElement != null && lastElement.contains(".")) {
			return false;
		}
		
		return true;
	}

	/**
	 * Empties officeEditCache when it is present; commentCache and the default comment file are
	 * not touched here.
	 */
	public void close() {
		if (officeEditCache != null) {
			officeEditCache.removeAll();
		}
	}

	public ArtifactManager getArtifactManager() {
		return this.artifactManager;
	}

}
