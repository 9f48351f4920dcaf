package com.oblavel.codebeamer.controller;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.TrackerItemcontrollerSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TestResultContextDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.utils.DurationFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.arquillian.smart.testing.parser.junit.JUnitTestResultParser;
import org.arquillian.smart.testing.spi.TestResult;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartRequest;

/**
 * REST API Controller for {@link TrackerItemDto}s.
 */
@Controller
public class TrackerItemController extends AbstractJsonController {

	private static Logger logger = Logger.getLogger(TrackerItemController.class);


	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private XUnitUploader xUnitUploader;

	@Autowired
	private TrackerItemcontrollerSupport trackerItemcontrollerSupport;

	@RequestMapping(value = "/item/{itemId}/comment", method = RequestMethod.PUT)
	@ResponseView
	public void updateTrackerItemComment(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId,
			@RequestView("TrackerItemComment") final ArtifactDto comment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException,
			IOException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = getTrackerItem(request, itemId);

		ArtifactDto attachment = getTrackerItemAttachment(item, (comment != null) ? comment.getId() : null);
		List<ArtifactDto> group = getTrackerItemAttachmentGroup(item, attachment);

		List<ArtifactPlusContent> attachments = getAttachments(request);
		if (attachments != null && attachments.size() > 0) {
			Map<String, ArtifactDto> lookup = NamedDto.createLookupMap(group);
			for (ArtifactPlusContent uploaded : attachments) {
				ArtifactDto metadata = uploaded.getArtifact();

				// Uploads are matched to the existing group members by file name. Removing each
				// match from the lookup leaves behind only the members that were not replaced, and
				// those are re-saved later with just the new description.
				ArtifactDto existing = lookup.remove(metadata.getName());
				if (existing != null) { //update existing attachment
					// A matched upload takes on a clone of the existing artifact's metadata, so it
					// replaces that attachment instead of creating a new one. The clone keeps the
					// stored artifact unchanged until the manager saves it.
					metadata = existing.clone();
					uploaded.setArtifact(metadata);
				} else { //upload as new attachment
					// A new file joins the comment group by copying the parent, owner and creation
					// time of the addressed attachment.
					metadata.setParent(attachment.getParent());
					metadata.setOwner(attachment.getOwner());
					metadata.setCreatedAt(attachment.getCreatedAt());
				}

				metadata.setDescription(comment.getDescription());
				metadata.setDescriptionFormat(comment.getDescriptionFormat());
				// The comment is cleared on every artifact that is sent. Only the description and
				// its format carry the comment text.
				metadata.setComment(null);
			}
			// Only the group members not replaced by an upload remain here to have their
			// description updated.
			group = new ArrayList<>(lookup.values());
		} else {
			//update description of the existing attachment group
			attachments = new ArrayList<>(group.size());
		}

		//update description of the existing attachment(s)
		for (ArtifactDto artifact : group) {
			// The artifact is cloned so that the description change applies only to the copy
			// handed to the manager.
			artifact = artifact.clone();
			artifact.setDescription(comment.getDescription());
			artifact.setDescriptionFormat(comment.getDescriptionFormat());
			artifact.setComment(null);

			attachments.add(new ArtifactPlusContent(artifact, null));
		}

		trackerItemManager.addAttachments(user, item.getId(), attachments, null, new ActionData<>(request));
	}

	@RequestMapping(value = "/item/{itemId}/comment/{artifactId}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteTrackerItemComment(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId,
			@PathVariable("artifactId") final Integer artifactId) throws IllegalArgumentException, AccessRightsException,
			ChangeVetoedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = getTrackerItem(request, itemId);

		final ArtifactDto attachment = getTrackerItemAttachment(item, artifactId);
		final List<ArtifactDto> group = getTrackerItemAttachmentGroup(item, attachment);

		// Deleting a comment removes every attachment in its group, not just the addressed
		// artifact.
		trackerItemManager.removeAttachments(user, item.getId(), group, new ActionData<>(request));
	}

	@RequestMapping(value = "/item/{itemId}/comment/{artifactId}", method = RequestMethod.GET)
	@ResponseView(value = "DescribeableDto")
	public ArtifactDto getTrackerItemComment(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId,
			@PathVariable("artifactId") final Integer artifactId) throws IllegalArgumentException {
		final TrackerItemDto item = getTrackerItem(request, itemId);

		final ArtifactDto attachment = getTrackerItemAttachment(item, artifactId);
		return attachment;
	}

	@RequestMapping(value = "/item/{itemId}/attachment", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public TrackerItemAttachmentGroup addTrackerItemAttachments(final HttpServletRequest request,
			@PathVariable("itemId") final Integer itemId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, IOException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = getTrackerItem(request, itemId);

		List<ArtifactPlusContent> attachments = getAttachments(request);
		return trackerItemManager.addAttachments(user, item.getId(), attachments, null, new ActionData<>(request));
	}

	/**
	 * The ".+" pattern keeps the dots in the path segment, so an attachment name with an
	 * extension, such as "a.txt", arrives whole instead of losing its suffix.
	 */
	@RequestMapping(value = "/item/{itemId}/attachment/{artifactId:.+}", method = RequestMethod.GET)
	public String getTrackerItemAttachmentContent(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId,
			@PathVariable("artifactId") final String artifactIdOrName) throws IllegalArgumentException {
		final TrackerItemDto item = getTrackerItem(request, itemId);
		final ArtifactDto attachment = getTrackerItemAttachment(item, artifactIdOrName);

		// The request is forwarded to the document display URL, passing the item and artifact ids
		// as query parameters.
		return "forward:" + DisplayDocument.buildUrl(attachment.getName()) + "?task_id=" + item.getId() + "&artifact_id=" + attachment.getId();
	}

	@RequestMapping(value = "/item/{itemId}/attachment/{artifactId}", method = RequestMethod.PUT)
	@ResponseView
	public void updateTrackerItemAttachmentContent(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId,
			@PathVariable("artifactId") final Integer artifactId) throws IllegalArgumentException, IOException, AccessRightsException, ChangeVetoedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = getTrackerItem(request, itemId);

		ArtifactDto attachment = getTrackerItemAttachment(item, artifactId);
		BinaryStreamDto content = null;
		// The attachment is cloned before it is changed, and its comment is cleared so that only
		// the content and the name are updated.
		attachment = attachment.clone();
		attachment.setComment(null);

		final List<ArtifactPlusContent> uploads = getAttachments(request);
		// When multipart files are present, only the first one is used and its file name renames
		// the attachment. Otherwise the raw body becomes the content under the current name.
		if (uploads != null && uploads.size() > 0) {
			final ArtifactPlusContent update = uploads.get(0);
			content = update.getContent();
			attachment.setName(update.getArtifact().getName());
		} else { //content sent as the raw request body
			content = BinaryStreamDtoHelper.createFromStream(request.getInputStream());
			content.setFileName(attachment.getName());
		}

		trackerItemManager.addAttachments(user, item.getId(), Collections.singletonList(new ArtifactPlusContent(attachment, content)), null,
				new ActionData<>(request));
	}

	@RequestMapping(value = "/item/{itemId}/attachment/{artifactId}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteTrackerItemAttachment(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId,
			@PathVariable("artifactId") final Integer artifactId) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = getTrackerItem(request, itemId);

		final ArtifactDto attachment = getTrackerItemAttachment(item, artifactId);
		trackerItemManager.removeAttachments(user, item.getId(), Collections.singletonList(attachment), new ActionData<>(request));
	}

	@RequestMapping(value = "/item/{itemId}/children", method = RequestMethod.GET)
	@ResponseView
	public List<TrackerItemDto> getTrackerItemChildren(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = getTrackerItem(request, itemId);
		return trackerItemDao.findSubItems(user, item, null);
	}

	@RequestMapping(value = "/item/{itemId}/children/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView(value = "TrackerItemDetailsPage")
	public PaginatedDtoList<TrackerItemDto> getTrackerItemChildrenPage(final HttpServletRequest request,
			@PathVariable("itemId") final Integer itemId, @PathVariable("pageNo") final int pageNo,
			@RequestParam(value = "pagesize", required = false) final Integer pageSize) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = getTrackerItem(request, itemId);
		// Page numbers below 1 become 1. An explicit page size is clamped to 1 to 500, and the
		// size defaults to 100 when the parameter is absent. For example, pagesize=0 gives 1 and
		// pagesize=800 gives 500.
		final PaginatedDtoList<?> page = new PaginatedDtoList<>(Math.max(1, pageNo),
				(pageSize != null ? Math.max(1, Math.min(pageSize.intValue(), 500)) : 100), null, 0);
		return trackerItemDao.getChildrenPage(user, item, null, null, null, page);
	}

	@RequestMapping(value = "/item/{itemId}/outline", method = RequestMethod.GET)
	@ResponseView(value = "TrackerOutline")
	public List<OutlineNode> getTrackerItemOutline(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId,
			@RequestParam(value = "paragraph", required = false) final Boolean paragraph, @RequestParam(value = "flat", required = false) final Boolean flat,
			@RequestParam(value = "depth", required = false) final Integer depth) {
		final TrackerItemDto item = getTrackerItem(request, itemId);
		// The paragraph and flat parameters count as true only when they are explicitly given as
		// true. A missing parameter means false.
		return getTrackerItemOutline(item, Boolean.TRUE.equals(paragraph), Boolean.TRUE.equals(flat), depth);
	}

	@RequestMapping(value = "/item/{itemId}/lock", method = RequestMethod.PUT)
	@ResponseView
	public void lockTrackerItem(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId, @RequestBody String howLong)
			throws ParseException, IllegalArgumentException, AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = getTrackerItem(request, itemId);

		// A JSON string body arrives wrapped in quotes. The quotes are stripped before the
		// duration is parsed, so both "\"1h\"" and "1h" are accepted.
		if (StringUtils.startsWith(howLong, "\"") && StringUtils.endsWith(howLong, "\"")) {
			howLong = StringUtils.substring(howLong, 1, -1);
		}

		// An empty body falls back to a 10 minute lock. The parsed duration is passed as
		// milliseconds.
		final Number duration = new DurationFormat(request.getLocale()).parse(StringUtils.defaultIfEmpty(howLong, "10min"));
		// When the lock cannot be taken, this check runs to report a lock held by another user.
		if (!trackerItemManager.lock(user, itemId, duration.longValue(), TimeUnit.MILLISECONDS)) {
			trackerItemManager.checkLockedByAnotherUser(request, user, item);
		}
	}

	@RequestMapping(value = "/item/{itemId}/lock", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getTrackerItemLock(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = getTrackerItem(request, itemId);

		// An empty map means the item is not locked. When it is locked, the map holds the lock
		// owner and whether the lock is temporary.
		Map<String, Object> result = Collections.<String, Object> emptyMap(); //not locked

		final ArtifactManager.LockInfo lock = trackerItemManager.getLock(user, item.getId());
		if (lock != null) { //locked
			result = new LinkedHashMap<>(4);
			result.put("lockedBy", EntityCache.getInstance(user).getUser(lock.getUserId()));
			result.put("temporary", lock.isTemporary());
		}
		return result;
	}

	@RequestMapping(value = "/item/{itemId}/lock", method = RequestMethod.DELETE)
	@ResponseView
	public void unlockTrackerItem(final HttpServletRequest request, @PathVariable("itemId") final Integer itemId)
			throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto item = getTrackerItem(request, itemId);
		// As with locking, a failed unlock is followed by the check for a lock held by another
		// user.
		if (!trackerItemManager.unlock(user, item.getId())) {
			trackerItemManager.checkLockedByAnotherUser(request, user, item);
		}
	}

	@RequestMapping(value = "/xunitresults", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public TestResultContextDto createTestResult(final HttpServletRequest request) throws IOException, IllegalArgumentException {
		// Both the context and the result files come from multipart parts, so any other request
		// type is rejected up front.
		if (!(request instanceof MultipartRequest)) {
			throw new IllegalArgumentException("Request must be a multipart request.");
		}

		// The context is read before the upload is unpacked, so a request without context
		// configuration is rejected before any temporary files are created.
		TestResultContextDto context = getTestResultContextFromMultipartRequest(request);

		final File directory = trackerItemcontrollerSupport.unZipFiles(request);
		try {
			// The upload must unpack into an existing directory that contains at least one entry.
			// The cleanup in the finally block still runs when this check throws.
			if (directory == null || !directory.exists() || ArrayUtils.isEmpty(directory.listFiles())) {
				throw new IllegalArgumentException("Request must contain at least one file.");
			}
			final List<File> uploadedFiles = Arrays.asList(directory.listFiles());

			// The parser forwards every full batch straight to the uploader together with this
			// request's context, so results reach the uploader while parsing is still running.
			CustomJUnitTestResultParser parser = new CustomJUnitTestResultParser() {
				@Override
				public void processElements(final List<TestResult> testResults, final int iteration) {
					xUnitUploader.processElements(testResults, iteration, request, context);
				}
			};

			for (File uploadedFile : uploadedFiles) {
				// Zero-length files are skipped before parsing and are logged only at debug level.
				if (uploadedFile.length() == 0) {
					logger.debug(String.format("Skipping empty file: %s", uploadedFile.getName()));
					continue;
				}

				FileInputStream fis = null;
				try {
					fis = new FileInputStream(uploadedFile);
					parser.parse(fis);
				} catch (IOException ex) {
					logger.error(String.format("Could not parse Test Result from file: %s", uploadedFile.getName()), ex);
				} finally {
					IOUtils.closeQuietly(fis);
				}
			}

			// Hands over the final partial batch, which holds fewer than MAX_ELEMENTS results and
			// may be empty. Full batches have already been delivered through the anonymous
			// parser's processElements while each file was parsed.
			xUnitUploader.processElements(parser.getTestResults(), parser.getIteration(), request, context);

		} finally {
			// The temporary unpack directory is removed whether parsing succeeded or not.
			if (directory != null && directory.exists()) {
				try {
					directory.delete();
				} catch (Exception ex) {
					logger.error("Error occurred when tried to delete temporary xunit uploader zip folder.", ex);
				}
			}
		}

		return context;
	}

	private TestResultContextDto getTestResultContextFromMultipartRequest(final HttpServletRequest request) throws IOException {
		if (!(request instanceof MultipartHttpServletRequest)) {
			throw new IllegalArgumentException("request must be a multipart request");
		}

		Map<String, String[]> parameters = request.getParameterMap();
		// At least one request parameter is required to hold the context JSON.
		if (parameters == null || parameters.size() == 0) {
			throw new IllegalArgumentException("request must contain test result context configuration");
		}

		TestResultContextDto context = new TestResultContextDto();
		// Each parameter's first value is parsed as a whole TestResultContextDto, and each parse
		// replaces the previous context. The resulting context therefore comes from the last
		// parameter in the map's iteration order.
		for (Iterator<Map.Entry<String, String[]>> it = parameters.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String[]> param = it.next();

			ObjectMapper mapper = new ObjectMapper();
			try {
				context = mapper.readValue(param.getValue()[0], TestResultContextDto.class);
			} catch (IOException e) {
				logger.error("could not parse request");
				throw e;
			}
		}

		return context;
	}

	/**
	 * JUnit parser that hands over the parsed test cases in batches of {@link #MAX_ELEMENTS} instead of keeping all of them in memory.
	 */
	private static abstract class CustomJUnitTestResultParser extends JUnitTestResultParser {
		/**
		 * Size of one batch. When the buffer reaches exactly this many test cases, they are handed
		 * to processElements and a fresh buffer is started, so at most this many results are held
		 * at once.
		 */
		private static final int MAX_ELEMENTS = 1000;
		/**
		 * Batch counter passed to processElements, starting at 1. It is shared by every file
		 * parsed with this instance, so numbering continues across files instead of restarting per
		 * file.
		 */
		private int iteration = 1;
		private List<TestResult> testResultsBuffer = new ArrayList<>();

		public int getIteration() {
			return iteration;
		}

		@Override
		public Set<TestResult> parse(InputStream junitInputStream) {
			XMLEventReader eventReader = null;
			try {
				XMLInputFactory inputFactory = XMLInputFactory.newInstance();
				// DTD processing and external entities are turned off, so an uploaded XML file
				// cannot pull in outside resources while it is parsed.
				inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
				inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
				eventReader = inputFactory.createXMLEventReader(junitInputStream);

				TestResult currentTestResult = null;
				while (eventReader.hasNext()) {
					XMLEvent event = eventReader.nextEvent();

					if (event.isStartElement()) {
						StartElement startElement = event.asStartElement();

						if ("testcase".equalsIgnoreCase(startElement.getName().getLocalPart())) {

							String name = null;
							String classname = null;
							String duration = null;
							Iterator<Attribute> attributes = startElement.getAttributes();

							while (attributes.hasNext()) {
								Attribute attribute = attributes.next();
								// Attribute names are compared without regard to case.
								String attr = attribute.getName().toString();

								if ("classname".equalsIgnoreCase(attr)) {
									classname = attribute.getValue();
								}
								if ("name".equalsIgnoreCase(attr)) {
									name = attribute.getValue();
								}
								if ("time".equalsIgnoreCase(attr)) {
									duration = attribute.getValue();
								}
							}
							// The time attribute is read as seconds.
							Float durationInSeconds = Float.parseFloat(duration);

							currentTestResult = new TestResult(classname, name, durationInSeconds);
						}

						// Called for every start element, not only testcase. A nested failure,
						// error, skipped or rerunFailure element sets the result on the test case
						// opened most recently.
						setCurrentTestResult(currentTestResult, startElement);
					}

					if (event.isEndElement()) {
						EndElement endElementElement = event.asEndElement();
						if ("testcase".equalsIgnoreCase(endElementElement.getName().getLocalPart())) {
							// The test case is buffered only when its closing tag is reached,
							// after any nested result elements have set its outcome.
							testResultsBuffer.add(currentTestResult);

							if (testResultsBuffer.size() == MAX_ELEMENTS) {
								// The post-increment passes the current batch number and then
								// advances it, so the first full batch is reported as 1 and the
								// remainder later read through getIteration carries the next
								// number.
								processElements(testResultsBuffer, iteration++);
								// A new list replaces the old one rather than clearing it, because
								// processElements may still hold a reference to the batch it was
								// just given.
								testResultsBuffer = new ArrayList<TestResult>();
							}
						}
					}
				}
			} catch (XMLStreamException e) {
				throw new IllegalStateException("Error parsing JUnit Test Result", e);
			} finally {
				if (eventReader != null) {
					try {
						eventReader.close();
					} catch (XMLStreamException e) {
						throw new RuntimeException(e);
					}
				}
			}
			// Results are delivered only through processElements and getTestResults, so the Set
			// result of the overridden parse carries nothing.
			return null;
		}

		public List<TestResult> getTestResults() {
			return testResultsBuffer;
		}

		public abstract void processElements(List<TestResult> testResults, int iteration);

		/**
		 * Maps a child element name to a result, ignoring case. Any other element leaves the
		 * result unchanged. When several of these elements appear under one test case, the last
		 * one wins.
		 */
		private void setCurrentTestResult(TestResult currentTestResult, StartElement startElement) {

			String elName = startElement.getName().getLocalPart();

			if ("failure".equalsIgnoreCase(elName)) {
				currentTestResult.setResult(TestResult.Result.FAILURE);
			}
			if ("error".equalsIgnoreCase(elName)) {
				currentTestResult.setResult(TestResult.Result.ERROR);
			}
			if ("skipped".equalsIgnoreCase(elName)) {
				currentTestResult.setResult(TestResult.Result.SKIPPED);
			}
			if ("rerunFailure".equalsIgnoreCase(elName)) {
				currentTestResult.setResult(TestResult.Result.RE_RUN_FAILURE);
			}
		}
	}
}
