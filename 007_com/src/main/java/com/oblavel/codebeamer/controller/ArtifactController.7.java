package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.controller.support.ArtifactControllerSupport;
import com.oblavel.codebeamer.controller.support.BaselineArtifactCategorizingPredicates;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.ScheduledJobManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ScheduledJobDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.DirectoryDiff;
import com.oblavel.codebeamer.ui.view.BaselineRenderer;
import com.oblavel.codebeamer.ui.view.table.DocumentListDecorator;
import com.oblavel.codebeamer.ui.view.table.FancyDateDecorator;
import com.oblavel.codebeamer.utils.DurationFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller to show artifacts (documents, wikis and files)
 */
@Controller
public class ArtifactController extends AbstractJsonController {

	public static final Logger logger = Logger.getLogger(ArtifactController.class);

	/**
	 * Access to the database.
	 */
	@Autowired
	private ArtifactDaoImpl artifactDao;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private EntityReferenceManager entityReferenceManager;

	@Autowired
	private BaselineArtifactCategorizingPredicates artifactPredicates;

	@Autowired
	private ArtifactControllerSupport support;

	@Autowired
	private ScheduledJobManager scheduledJobManager;

	@Autowired
	private BaselineRenderer baselineRenderer;

	public static final Predicate<ArtifactDto> Writable = new Predicate<ArtifactDto>() {
		public boolean apply(ArtifactDto artifact) {
			// Null artifacts are rejected instead of causing an exception.
			return artifact != null && artifact.isWritable();
		};
	};

	/**
	 * Accepts documents with permissions that are writable or whose project is administered by the user.
	 */
	public class AdministrableDocumentWithPermissions implements Predicate<ArtifactDto> {
		private EntityCache cache;

		public AdministrableDocumentWithPermissions(UserDto user) {
			this.cache = EntityCache.getInstance(user);
		}

		public AdministrableDocumentWithPermissions (EntityCache cache) {
			this.cache = cache;
		}

		public boolean apply(ArtifactDto document) {
			// Artifacts that are not documents with permissions are never accepted, however much
			// access the user has.
			if (DocumentWithPermissions.apply(document)) {
				ProjectDto project = document.getProject();
				// A document without a project, or a predicate built without a cache, can only
				// pass by being writable.
				return document.isWritable() || (project != null && cache != null && cache.isProjectAdmin(project.getId()));
			} else {
				return false;
			}
		};
	}

	/**
	 * Show the permissions page of the selected artifacts
	 *
	 * @param request
	 * @return
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/proj/doc/permissions.spr", method = RequestMethod.GET)
	public String showMultipleArtifactPermissions(HttpServletRequest request,
				@RequestParam(value = "selectedArtifactIds") Integer[] artifactIds,
				Model model) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The artifacts are loaded for the current user, so the lookup works with that user's
		// access.
		List<ArtifactDto> artifacts = artifactDao.findById(user, Arrays.asList(artifactIds));
		ProjectDto project = getProject(artifacts);
		addArtifactPermissions(request, user, project, artifacts, model.asMap());
		model.addAttribute("referrer", request.getHeader("referer"));
		addMetaInfo(model, artifacts);
		return "/docs/multiDocumentPermissions.jsp";
	}

	/**
	 * Sets specified permissions for specified documents.
	 * 
	 * @param arguments
	 *            the argument descriptor.
	 * 
	 * @throws AccessRightsException
	 */
	@ResponseView
	@RequestMapping(value = "/docs/ajax/permissions.spr", method = RequestMethod.POST)
	public void setArtifactPermissions(HttpServletRequest request, @RequestBody JsonNode arguments) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		if ((arguments != null) && (arguments.isObject())) {
			// The requested ids are first filtered down to documents the user may administer. If
			// none remain, nothing is changed.
			List<ArtifactDto> artifacts = artifactDao.findById(user, getObjectIds(arguments.get("artifacts")));
			// Only administrable documents with permissions
			artifacts = allThatAre(artifacts, new AdministrableDocumentWithPermissions(user));
			if ((artifacts != null) && (artifacts.size() > 0)) {
				@SuppressWarnings("unchecked")
				List<AccessPermissionDto> accessPermissions = getAccessPermissions(arguments.get("permissions"));
				boolean recursive = getBoolean(arguments.get("recursive"), null);
				// The recursive flag is passed on to the manager along with the permissions.
				artifactManager.setAccessPermissions(artifacts, accessPermissions, recursive);
			}
		}
	}

	/**
	 * Show the notifications page of the selected artifacts
	 * 
	 * @param request
	 * @return
	 * @throws AccessRightsException
	 */
	@RequestMapping(value = "/proj/doc/notifications.spr", method = RequestMethod.GET)
	public String showMultipleArtifactNotifications(HttpServletRequest request,
				@RequestParam(value = "selectedArtifactIds") Integer[] artifactIds,
				Model model) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		List<ArtifactDto> artifacts = artifactDao.findById(user, Arrays.asList(artifactIds));
		ProjectDto project = getProject(artifacts);
		addArtifactNotifications(request, user, project, artifacts, model.asMap());
		model.addAttribute("referrer", request.getHeader("referer"));
		addMetaInfo(model, artifacts);

		// Flag whether the selection contains directories and/or non-directories
		if (artifacts != null) {
			for (ArtifactDto artifact : artifacts) {
				if (!artifact.isDirectory()) {
					model.addAttribute("notOnlyDirectory", Boolean.TRUE);
				}
				else {
					model.addAttribute("hasDirectory", Boolean.TRUE);
				}
			}
		}

		// The page lets the user change permissions if they administer the project or can write at
		// least one selected artifact. When the selection spans no single project, only the
		// writable check can grant it.
		model.addAttribute("canModifyPermission", Boolean.valueOf(((project != null) && (EntityCache.getInstance(user).isProjectAdmin(project.getId())))
					|| atLeastOneIs(artifacts, Writable)));
		return "/docs/multiDocumentNotification.jsp";
	}

	/**
	 * Sets specified notifications for specified documents.
	 * 
	 * @param arguments
	 *            the argument descriptor.
	 * 
	 * @throws AccessRightsException
	 */
	@ResponseView
	@RequestMapping(value = "/docs/ajax/notifications.spr", method = RequestMethod.POST)
	public void setArtifactNotifications(HttpServletRequest request, @RequestBody JsonNode arguments) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		if ((arguments != null) && (arguments.isObject())) {
			EntityCache cache = EntityCache.getInstance(user);
			List<ArtifactDto> artifacts = artifactDao.findById(user, getObjectIds(arguments.get("artifacts")));
			// Only administrable documents with permissions
			artifacts = allThatAre(artifacts, new AdministrableDocumentWithPermissions(cache));
			if ((artifacts != null) && (artifacts.size() > 0)) {
				ProjectDto project = getProject(artifacts);
				// With no common project there is no project to check permissions against, so
				// subscribing oneself and subscribing others are both allowed.
				boolean canSubscribeSelf = (project == null) || (project != null && cache.hasPermission(project, ProjectPermission.document_subscribe));
				boolean canSubscribeOthers = (project == null) || (project != null && cache.hasPermission(project, ProjectPermission.document_subscribe_others));
				if (canSubscribeSelf || canSubscribeOthers) {
					List<ReferableDto> notifyOnRead = entityReferenceManager.getEntityReferenceResolver().resolveList(user, getString(arguments.get("notifyOnRead"), null));
					List<ReferableDto> notifyOnWrite = entityReferenceManager.getEntityReferenceResolver().resolveList(user, getString(arguments.get("notifyOnWrite"), null));
					if (canSubscribeOthers) {
						// This capacity is only an upper bound. A subscriber listed for both
						// reading and writing shares one entry, so the map can end up smaller.
						final int maxSize = notifyOnRead.size() + notifyOnWrite.size();
						Map<ReferenceDto<ReferableDto>, ArtifactNotificationConfigDto> subscribers = new HashMap<ReferenceDto<ReferableDto>, ArtifactNotificationConfigDto>(maxSize);
						if ((notifyOnRead != null) && (notifyOnRead.size() > 0)) {
							ArtifactNotificationConfigDto subscription;
							// Common notification object
							for (ReferableDto subscriber : notifyOnRead) {
								// getSubscription returns the one config kept per subscriber in
								// the map. A subscriber in both lists therefore ends up holding
								// both the read flag and the write flag.
								subscription = getSubscription(subscribers, subscriber);
								subscription.subscribe(1);
							}
						}

						if ((notifyOnWrite != null) && (notifyOnWrite.size() > 0)) {
							ArtifactNotificationConfigDto subscription;
							// Common notification object
							for (ReferableDto subscriber : notifyOnWrite) {
								subscription = getSubscription(subscribers, subscriber);
								subscription.subscribe(2);
							}
						}

						// There is one notification per artifact and subscriber pair. For example,
						// 3 artifacts and 4 distinct subscribers give 12 entries.
						List<ArtifactNotificationConfigDto> notifications = new ArrayList<ArtifactNotificationConfigDto>(artifacts.size() * subscribers.size());
						// Need to create separate notification object for each artifact
						for (ArtifactDto artifact : artifacts) {
							for (ArtifactNotificationConfigDto subscription : subscribers.values()) {
								// Each artifact gets its own copy, because calling setArtifact on
								// the shared template would leave every entry pointing at the last
								// artifact.
								ArtifactNotificationConfigDto notification = new ArtifactNotificationConfigDto(subscription);
								notification.setArtifact(artifact);
								notifications.add(notification);
							}
						}

						// Now create/update/delete notifications ...
						artifactDao.setArtifactNotificationConfig(artifacts, notifications);
					} else {
						// Artifact settings for only current user.
						List<ArtifactNotificationConfigDto> notifications = new ArrayList<ArtifactNotificationConfigDto>(artifacts.size());
						for (ArtifactDto artifact : artifacts) {
							ArtifactNotificationConfigDto notification = new ArtifactNotificationConfigDto();
							notification.setArtifact(artifact);
							notification.setUser(user);

							// The user only gets the read flag when they appear in the resolved
							// read list. If they appear in neither list, a config with no flags is
							// still sent.
							if (notifyOnRead.contains(user)) {
								notification.subscribe(1);
							}

							if (notifyOnWrite.contains(user)) {
								notification.subscribe(2);
							}
							notifications.add(notification);
						}
	
						// Now create/update/delete notifications ...
						artifactDao.setNotificationConfig(notifications);
					}
				}
			}
		}
	}

	/**
	 * Parse the given interval and return it formatted, at least {@code minMillis} milliseconds long.
	 *
	 * @param request
	 *            HttpServletRequest
	 * @param interval
	 *            The interval to check.
	 * @param minMillis
	 *            The minimum length of the interval.
	 * @return {@link String}
	 */
	@ResponseView
	@RequestMapping(value = "/docs/ajax/jobInterval.spr", method = RequestMethod.GET)
	public String checkInterval(HttpServletRequest request,
				@RequestParam(value = "interval") String interval,
				@RequestParam(value = "minMillis", required = false) Long minMillis) throws Exception {
		DurationFormat format = new DurationFormat(request.getLocale());
		Number millis = format.parse(interval);
		String result = null;
		if (millis != null) {
			// The parsed duration is raised to at least minMillis before formatting. For example,
			// 30000 ms with minMillis 60000 is formatted as 60000 ms. If the text cannot be
			// parsed, null is returned.
			result = format.format((minMillis != null) ? Math.max(millis.longValue(), minMillis.longValue()) : millis.longValue());
		}
		return result;
	}

	/**
	 * Provides all scheduled jobs of an object and their last and next execution times.
	 *
	 * @param objectId
	 *            the id that has jobs scheduled.
	 * @return the map of scheduled jobs and their last and next execution times.
	 */
	@ResponseView
	@RequestMapping(value = "/docs/ajax/jobSchedules.spr", method = RequestMethod.GET)
	public Map<String, Map<String, Object>> getJobSchedules(HttpServletRequest request, @RequestParam(value = "objectId") Integer objectId) {
		// When the object has no jobs, an empty map is returned rather than null.
		Map<String, Map<String, Object>> result = Collections.emptyMap();
		List<ScheduledJobDto> scheduled = scheduledJobManager.getScheduledJobs(objectId);
		if ((scheduled != null) && (scheduled.size() > 0)) {
			FancyDateDecorator decorator = new FancyDateDecorator(request);
			result = new HashMap<String, Map<String, Object>>(scheduled.size());
			for (ScheduledJobDto job : scheduled) {
				// Each job maps to its last and next run time, both formatted for the request's
				// locale. The LinkedHashMap keeps the keys in insertion order for the response.
				Map<String, Object> schedule = new LinkedHashMap<String, Object>(4);
				schedule.put("lastAt", decorator.formatDate(job.getLastAt()));
				schedule.put("nextAt", decorator.formatDate(job.getNextAt()));
				result.put(job.getName(), schedule);
			}
		}
		return result;
	}

	/**
	 * Runs a {@link ScheduledJobDto} immediately.
	 *
	 * @param job
	 *            the name of the job.
	 * @return the map of the job's last and next execution time.
	 * @throws Exception
	 */
	@ResponseView
	@RequestMapping(value = "/docs/ajax/runJobImmediately.spr", method = RequestMethod.POST)
	public Map<String, Object> runJobImmediately(HttpServletRequest request, @RequestBody NamedDto job) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		
		Map<String, Object> schedule = null;
		// A null result leaves the response body null.
		ScheduledJobDto scheduled = scheduledJobManager.runImmediately(request, user, job, null);
		if (scheduled != null) {
			FancyDateDecorator decorator = new FancyDateDecorator(request);
			schedule = new LinkedHashMap<String, Object>(4);
			schedule.put("lastAt", decorator.formatDate(scheduled.getLastAt()));
			schedule.put("nextAt", decorator.formatDate(scheduled.getNextAt()));
		}
		return schedule;
	}

	/**
	 * Runs a {@link ScheduledJobDto} immediately in the background.
	 *
	 * @param job
	 *            the name of the job.
	 * @throws RejectedExecutionException
	 */
	@ResponseView
	@RequestMapping(value = "/docs/ajax/startJobInBackground.spr", method = RequestMethod.POST)
	public void startJobInBackground(HttpServletRequest request, @RequestBody NamedDto job) throws RejectedExecutionException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		scheduledJobManager.runInBackground(request, user, job, null);
	}

	/**
	 * Show baseline compare page
	 * 
	 * @param request
	 * @param docId
	 * @param baseline1
	 * @param baseline2
	 * @param model
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/proj/doc/compareBaselines.spr", method = RequestMethod.GET)
	public String compareBaselines(HttpServletRequest request,
				@RequestParam(value = "doc_id", required = false) Integer docId,
				@RequestParam(value = "baseline1", required = true) Integer baseline1,
				@RequestParam(value = "baseline2", required = true) Integer baseline2,
				Model model) throws Exception {

		UserDto user = ControllerUtils.getCurrentUser(request);

		VersionReferenceDto<ArtifactDto> left = null;
		VersionReferenceDto<ArtifactDto> right = null;

		if (docId != null) {
			// Compare two revisions of the given document
			left = new VersionReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE,
					docId, baseline1);
			right = new VersionReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE,
					docId, baseline2);
		} else {
			// Without a document id, the two baseline ids themselves are compared as artifacts,
			// with no version given.
			left = new VersionReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE,
					baseline1, null);
			right = new VersionReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE,
					baseline2, null);
		}

		final DirectoryDiff diff = artifactDao.compareBaselines(left, right);
		// The revisions of the diffed artifacts are loaded here, before the tabs and stats below
		// read them.
		artifactDao.findRevisions(user, diff.getDiffs());

		// checkHead replaces a missing side of the comparison with the head tag, so the page
		// always has two sides to render.
		model.addAttribute("first", checkHead(request, user, diff.getFirst()));
		model.addAttribute("second", checkHead(request, user, diff.getSecond()));
		model.addAttribute("noDifference", Boolean.valueOf(diff.getDiffs().isEmpty()));

		// The "Total" tab accepts any diff that matches at least one of the six category
		// predicates below.
		final Predicate<DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> allFilteredPredicate = Predicates.or(new Predicate[] {artifactPredicates.getWorkItemPredicate(), artifactPredicates.getWikiPredicate(), artifactPredicates.getDocumentPredicate(),
				artifactPredicates.getProjectPredicate(), artifactPredicates.getReportPredicate(), artifactPredicates.getScmPredicate()});

		List<ArtifactControllerSupport.BaselineCompareCategoryTab> tabs = new ArrayList<ArtifactControllerSupport.BaselineCompareCategoryTab>();

		tabs.add(new ArtifactControllerSupport.BaselineCompareCategoryTab("allFilteredDiffs", "all-filtered-tab", "Total", allFilteredPredicate, false));
		tabs.add(new ArtifactControllerSupport.BaselineCompareCategoryTab("workItemDiffs", "work-items-tab", "Trackers", artifactPredicates.getWorkItemPredicate()));
		tabs.add(new ArtifactControllerSupport.BaselineCompareCategoryTab("wikiDiffs", "wikis-tab", "Wikis", artifactPredicates.getWikiPredicate()));
		tabs.add(new ArtifactControllerSupport.BaselineCompareCategoryTab("documentDiffs", "documents-tab", "Documents", artifactPredicates.getDocumentPredicate()));
		tabs.add(new ArtifactControllerSupport.BaselineCompareCategoryTab("projectDiffs", "projects-tab", "Projects", artifactPredicates.getProjectPredicate()));
		tabs.add(new ArtifactControllerSupport.BaselineCompareCategoryTab("reportDiffs", "reports-tab", "Reports", artifactPredicates.getReportPredicate()));
		tabs.add(new ArtifactControllerSupport.BaselineCompareCategoryTab("scmDiffs", "scm-tab", "SCM", artifactPredicates.getScmPredicate()));

		for (ArtifactControllerSupport.BaselineCompareCategoryTab tab : tabs) {
			// Every tab gets a model attribute, but only the active tab gets a real page of
			// results. The others get an empty placeholder page.
			model.addAttribute(tab.getModelAttributeName(), support.getPaginatedListOfArtifacts(request, diff, getCurrentPage(request, tab.getId()), tab.getPredicate()));
		}

		model.addAttribute("tabs", tabs);
		// The stats are computed over the whole diff and all tabs, not over the single page being
		// shown.
		model.addAttribute("stats", support.createStats(diff, tabs));
		model.addAttribute("diffTypes", Arrays.asList(DirectoryDiff.ArtifactDiff.Type.values()));
		model.addAttribute("baselineRenderer", baselineRenderer);
		model.addAttribute("baselineDecorator", new DocumentListDecorator(request));

		return "/admin/project/baselines/compare.jsp";
	}

	/**
	 * Download the given artifacts (directories recursively) as a zip file written to the response object
	 *
	 * @param request
	 * @param response
	 * @param artifactIds
	 */
	@RequestMapping(value = "/artifacts/zip", produces = "application/zip", method = { RequestMethod.GET })
	public void downloadFiles(HttpServletRequest request, HttpServletResponse response,
				@RequestParam(value = "artifactIds", required = true) List<Integer> artifactIds) throws IOException {

		UserDto user = ControllerUtils.getCurrentUser(request);

		ZipOutputStream zipOutputStream = null;
		try {
			// The status and headers are set before anything is written. Once zip bytes have been
			// sent, a later failure cannot change the status. It is only logged, and the client
			// receives whatever part of the archive was written.
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType(request.getServletContext().getMimeType("files.zip"));
			response.addHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", "files.zip"));
			response.setHeader("accept-ranges", "none");

			zipOutputStream = new ZipOutputStream(response.getOutputStream());
			// Every entry uses compression, so entries do not need their size or CRC set up front.
			zipOutputStream.setMethod(ZipOutputStream.DEFLATED);

			// Each selected id becomes a top-level entry, starting from the empty parent path.
			for (Integer artifactId : artifactIds) {
				ArtifactDto selectedArtifact = artifactManager.findById(user, artifactId);
				writeZipEntry(user, "", selectedArtifact, zipOutputStream);
			}

		} catch (Exception ex) {
			logger.warn("Error occurred when tried to create zip file!", ex);
		} finally {
			// Closing the zip stream writes the central directory. That runs even after an error,
			// so a partly written archive is still ended.
			IOUtils.closeQuietly(zipOutputStream);
		}
	}

	private void writeZipEntry(UserDto user, String parent, ArtifactDto artifact, ZipOutputStream zipOutputStream) {
		// Directories are written as an empty entry and then their children, recursively.
		// Everything else is written as file content.
		if (ArtifactManager.DIR.equals(artifact.getTypeId())) {
			// The trailing "/" is what marks a directory entry in a zip. It also becomes the
			// prefix for the child entries, for example "a/b/file.txt".
			StringBuilder parentPath = new StringBuilder(parent).append(artifact.getName()).append("/");

			try {
				zipOutputStream.putNextEntry(new ZipEntry(parentPath.toString()));
			} catch (Exception ex) {
				logger.warn(String.format("Error occurred when tried to create %s folder in zip.", parentPath));
			} finally {
				// The entry is closed even if opening it failed, so the stream is ready for the
				// next entry.
				try {
					zipOutputStream.flush();
				} catch (Exception ex) {
					logger.warn("Flushing zip stream failed!", ex);
				}

				try {
					if (zipOutputStream != null) {
						zipOutputStream.closeEntry();
					}
				} catch (Exception ex) {
					logger.warn("Error occurred when tried to close zip entry.", ex);
				}
			}

			// The children are visited after the folder entry is closed, so each child opens its
			// own entry on a closed stream.
			List<ArtifactDto> children = artifactManager.findByParent(user, artifact.getId());
			for (ArtifactDto child : children) {
				writeZipEntry(user, parentPath.toString(), child, zipOutputStream);
			}

		} else {
			BinaryStreamDto dto = artifactDao.getFileContent(user, artifact.getId());
			// Artifacts with no file content are left out of the archive without any log message.
			if (dto != null) {
				InputStream in = null;

				try {
					// The entry is named after the stored file name, not the artifact name, under
					// the parent's path.
					zipOutputStream.putNextEntry(new ZipEntry(parent + dto.getFileName()));

					in = dto.getInputStream();
					// copyLarge streams the content, so large files are not held in memory.
					IOUtils.copyLarge(in, zipOutputStream);
				} catch (Exception ex) {
					logger.warn(String.format("Error occurred when tried to zip %s artifact.", dto.getFileName()), ex);
				} finally {
					try {
						zipOutputStream.flush();
					} catch (Exception ex) {
						logger.warn("Flushing zip failed!", ex);
					}
					// Closing the entry here, even after a failed copy, lets the next sibling
					// entry still be added.
					try {
						if (zipOutputStream != null) {
							zipOutputStream.closeEntry();
						}
					} catch (Exception ex) {
						logger.warn("Error occurred when tried to close zip entry", ex);
					}

					// The content stream is closed last, after its entry, whether or not the copy
					// succeeded.
					IOUtils.closeQuietly(in);
				}
			}
		}
	}

	/**
	 * Return the current page for the given tab.
	 * The page will be taken from the request <b>only</b> for the active tab specified by <code>orgDitchnetTabPaneId</code>.
	 * If the tab is currently not active, returns an empty paginated list.
	 *
	 * @param request the request from which the pages are calculated
	 * @param tabId the tab identifier
	 * @return the current page of the tab
	 */
	private PaginatedDtoList<Object> getCurrentPage(HttpServletRequest request, String tabId) {
		// The request parameter names which tab is active. Page parameters are only applied to
		// that tab.
		final String currentTabId = request.getParameter("orgDitchnetTabPaneId");
		if (tabId.equals(currentTabId)) {
			// The active tab uses the page parameters from the request with 50 rows per page.
			return ControllerUtils.getCurrentPage(request, 50);
		}

		// An inactive tab gets an empty first page with the same page size of 50 and a total of 0.
		return new PaginatedDtoList<Object>(1, 50, Collections.emptyList(), 0);
	}

	/**
	 * A null revision stands for the current state and is replaced with the head tag. A revision
	 * that is not null is returned unchanged.
	 */
	protected ArtifactRevision<? extends ArtifactDto> checkHead(HttpServletRequest request, UserDto user, ArtifactRevision<? extends ArtifactDto> revision) {
		if (revision == null) {
			revision = new ArtifactRevision<ArtifactDto>(artifactManager.getHeadTag(request, user, null),
					null,
					null);
		}

		return revision;
	}
}
