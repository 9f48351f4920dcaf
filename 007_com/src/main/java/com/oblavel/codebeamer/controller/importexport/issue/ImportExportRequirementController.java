/*
 * Serves the export of tracker items to Word, Excel or MS Project files. It also accepts uploads
 * of rendered Word files and serves downloads of the default roundtrip template. A GET renders the
 * export configuration page. A POST initialises the RoundtripExportCommand from the request,
 * builds an ExportHierarchyProvider and a Velocity context from the command's requirements, and
 * then dispatches on the export kind to the Word, Excel or MS Project branch. Each branch writes a
 * temporary file and hands it to showExportFileDownloadDialog. That method loads the file into
 * memory, deletes it, puts the bytes into TempStorageService and returns a download page. The
 * command is closed in a finally block on every path once it has been initialised.
 */
package com.oblavel.codebeamer.controller.importexport.issue;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.importexport.DefaultTemplateFileLoader;
import com.oblavel.codebeamer.controller.importexport.DocxMergeFieldExporter;
import com.oblavel.codebeamer.controller.importexport.DocxRoundtripExporter;
import com.oblavel.codebeamer.controller.importexport.ExcelExportOptions;
import com.oblavel.codebeamer.controller.importexport.ExportStatistics;
import com.oblavel.codebeamer.controller.importexport.ITemplateFileLoader;
import com.oblavel.codebeamer.controller.importexport.IssueReferencesBuilder;
import com.oblavel.codebeamer.controller.importexport.RoundtripExportCommand;
import com.oblavel.codebeamer.controller.importexport.TooManyItemsDocxExportException;
import com.oblavel.codebeamer.controller.review.ReviewControllerSupport;
import com.oblavel.codebeamer.controller.support.CommaStringToIntegerListPropertyEditor;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageController;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageService;
import com.oblavel.codebeamer.importer.msproject.MSProjectExporter;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.trackeritems.IssueFields;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemCommentStatusDto;
import com.oblavel.codebeamer.persistence.dto.ReviewItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.text.docx.Comment;
import com.oblavel.codebeamer.text.excel.AbstractTemplateRenderer;
import com.oblavel.codebeamer.text.excel.DecoratedTrackerLayoutRenderer;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DownloadUtils;
import com.oblavel.codebeamer.utils.FancyDateFormat;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.velocity.VelocityContext;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * All fields are autowired collaborators or constants, so nothing tied to one request is kept on
 * the controller. Each export builds its own command state, hierarchy provider and context.
 */
@Controller
public class ImportExportRequirementController {
	private static final Logger logger = Logger.getLogger(ImportExportRequirementController.class);

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private AssociationManager associationManager;

	/**
	 * Attached by initBinder only to binding targets whose class it supports.
	 */
	@Autowired
	private ImportExportRequirementValidator validator;

	@Autowired
	private ITemplateFileLoader templateFileLoader;

	@Autowired
	private TrackerViewManager trackerViewManager;

	@Autowired
	private ReviewControllerSupport reviewControllerSupport;

	@Autowired
	private ReviewSupport reviewSupport;

	@Autowired
	private QueryConditionWidgetSupport queryConditionWidgetSupport;

	/**
	 * Used only by uploadRenderedExportDocx, to find or create the folder that receives uploaded
	 * Word files.
	 */
	@Autowired
	private DefaultTemplateFileLoader specialDocMgmtDir;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	/**
	 * View for the configuration page. Besides the GET handler, it is also returned after binding
	 * errors, failed exports, an over-limit Word export and every upload.
	 */
	private static final String EXPORT_CONFIG_JSP = "/bugs/importing/roundTripExport.jsp";

	/**
	 * Both the GET and the POST handler answer on this URL and on LEGACY_URL.
	 */
	public static final String MY_URL = "/exportRequirementsAsOffice.spr";

	@Deprecated
	private static final String LEGACY_URL = "/exportRequirementsAsDocx.spr";

	/**
	 * The validator is set only when the bound target's class is supported, so binders for other
	 * model objects stay unvalidated. The editor turns a comma separated value of the taskIds
	 * property into a List of Integers.
	 */
	@InitBinder
	protected void initBinder(WebDataBinder binder) {
		if (binder.getTarget() != null && validator.supports(binder.getTarget().getClass())) {
			binder.setValidator(validator);
		}

		binder.registerCustomEditor(List.class, "taskIds", new CommaStringToIntegerListPropertyEditor());
	}

	/**
	 * Besides serving GET requests, this is re-entered by the POST handler for binding errors, for
	 * Word exports over the item limit and for caught failures. In those cases it receives a
	 * command that was already initialised, and it initialises and closes it again.
	 */
	@RequestMapping(value = { MY_URL, LEGACY_URL }, method = { RequestMethod.GET })
	public ModelAndView exportRequirementsUI(HttpServletRequest request, HttpServletResponse response,
			@ModelAttribute("command") RoundtripExportCommand command,
			BindingResult bindingResult) throws Exception {
		ModelAndView mav = new ModelAndView(EXPORT_CONFIG_JSP);

		command.setMinimal(true);
		command.init(request);
		try {
			// A baseline view forces the export kind to simpleWordExport, and a global info
			// message names the baseline so the user sees why.
			if (command.getBaseline() != null) {
				logger.info("Because looking at a baseline only a read-only export is possible");
				GlobalMessages.getInstance(request).info("tracker.issues.exportToWord.exporting.baseline", command.getBaseline().getName());
				command.setExportKind(RoundtripExportCommand.ExportKind.simpleWordExport);
			}

			// The entity type passed here is TestCase, TestRun or TrackerItemDto, as chosen by
			// getExportEntityType.
			command.getTemplateSelection().initModel(request, getExportEntityType(command.getTracker()), mav.getModel());

			// For test case trackers the description flag defaults to on.
			// setupExcelRoundtripExportLayout then appends the description field to the Excel
			// columns.
			if (command.getTracker() != null && command.getTracker().isA(TrackerTypeDto.TESTCASE)) {
				command.setAddDescriptionToExcelExport(true);
			}

			logger.info("Configuring export requirements for:" + command);
			mav.addObject("command", command);
		} finally {
			// Runs even if preparing the model throws, while the command object itself still stays
			// in the model for the view.
			command.close();
		}

		return(mav);
	}

	/**
	 * Exports the requirements of the tracker as a Word, Excel or MS Project file
	 * and returns a {@link ModelAndView} offering the result for download.
	 */
	@RequestMapping(value = { MY_URL, LEGACY_URL }, method = { RequestMethod.POST })
	public ModelAndView exportRequirements(HttpServletRequest request, HttpServletResponse response,
			@ModelAttribute("command") RoundtripExportCommand command,
			BindingResult bindingResult) throws Exception {
		// With binding errors nothing is exported; the configuration page is shown again with the
		// same command and binding result.
		if (bindingResult != null && bindingResult.hasErrors()) {
			return(exportRequirementsUI(request, response, command, bindingResult));
		}

		try {
			// Prepare the export command for export using request & tracker info
			logger.info("Exporting requirements for: " + command);
			// The command is initialised here and closed by the inner finally, whichever branch
			// returns and whether or not it throws.
			command.init(request);

			try {
				Class exportEntityType = getExportEntityType(command.getTracker());
				// If the chosen template is a MergeField template, that still has to be used!
				Pair<String, InputStream> template = command.getTemplateSelection().getTemplate(request, exportEntityType, false, true, command.getExportKind());
				// A template whose file name starts with "cb-mm" is handed to
				// DocxMergeFieldExporter without building a hierarchy or context. For example,
				// base name "Reqs" on a non-simple export yields "Reqs Roundtrip.docx". The
				// statistics object stays empty because that exporter supplies none.
				if (template != null) {
					String templateFileName = template.getLeft();
					if (templateFileName.startsWith("cb-mm")) {
						File exportFile = new DocxMergeFieldExporter().export(request, command, exportEntityType);
						String exportFileName = command.getDefaultFileBaseName();
						if (!command.isSimpleExport()) {
							exportFileName += " Roundtrip";
						}
						exportFileName += ".docx";
						ExportStatistics exportStatistics = new ExportStatistics();
						return showExportFileDownloadDialog(request, exportFile, exportFileName, exportStatistics, "application/msword");

					}
				}
				// The keys of getItemsToReleaseIds form the item set used by every branch below,
				// so an item absent from the hierarchy is not exported.
				ExportHierarchyProvider hiearchyProvider = new ExportHierarchyProvider(command.getRequirements(), command.getParagraphReNumbering());
				Set<TrackerItemDto> items = hiearchyProvider.getItemsToReleaseIds().keySet();
				//Set up the velocity context based on the selected requirements
				VelocityContext htmlPartContext = createExportContext(command, hiearchyProvider);
				// Excel kinds are checked first, then MS Project, so the item limit applies only
				// to Word. The comparison is strictly greater: with a limit of 500, exactly 500
				// items still export, while 501 send the user back to the configuration page with
				// no file.
				if (command.getExportKind() == RoundtripExportCommand.ExportKind.excelExport ||
						command.getExportKind() == RoundtripExportCommand.ExportKind.roundtripExcelExport) {
					return exportIssuesAsExcel(request, response, command, items, hiearchyProvider);
				} else if(command.getExportKind() == RoundtripExportCommand.ExportKind.msprojectExport) {
					return exportIssuesAsMSProject(request, response, command, items);
				}else if (items != null && items.size() > getMaxAllowedWordExportItemCount()) {
					return exportRequirementsUI(request, response, command, bindingResult);
				}

				return exportIssuesAsWord(request, command, htmlPartContext, items, hiearchyProvider);
			} finally {
				command.close();
			}
		}
		catch (Throwable th) {
			// Any Throwable, including failures in init or template lookup, is logged, reported as
			// a global error message, and answered with the configuration page rather than an
			// error response.
			logger.warn("Unexpected exception during export", th);
			GlobalMessages.getInstance(request).error("tracker.issues.exportToOffice.error", GlobalMessages.getMessage(th, false));
			return exportRequirementsUI(request, response, command, bindingResult);
		}
	}

	/**
	 * Folder path handed to findOrCreateDocumentManagementDirectory, so it is created on first
	 * upload if missing.
	 */
	private final String WORD_EXPORT_FOLDER = ".codeBeamer/Word Export Distributed";

	/**
	 * Stores the raw request body as a new document in the project's upload folder. A non-numeric
	 * project_id makes Integer.parseInt throw before anything is stored.
	 */
	@RequestMapping(value = "/uploadRenderedExportDocx.spr", method = { RequestMethod.POST })
	public ModelAndView uploadRenderedExportDocx(HttpServletRequest request, @RequestParam(value = "project_id", required = true) String projectId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto projectDto = this.projectManager.findById(user, Integer.parseInt(projectId));

		// The project is put on the request as PROJECT_DTO before the folder lookup, which
		// receives the same request.
		request.setAttribute("PROJECT_DTO", projectDto);
		ArtifactDto directory = this.specialDocMgmtDir.findOrCreateDocumentManagementDirectory(request, WORD_EXPORT_FOLDER);
		ArtifactDto upload = new ArtifactDto();
		DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
		// The name follows "word-export-dd-MM-yyyy HH:mm:ss-<user name>.docx". Its second
		// precision means two uploads by one user within the same second get the same name.
		String fileName = "word-export-" + dateTimeFormatter.format(LocalDateTime.now()) + "-" + user.getName() + ".docx";
		upload.setName(fileName);
		upload.setProject(directory.getProject());
		upload.setParent(directory);
		upload.setTypeId(1);
		// Failures while creating the artifact are only logged, and the configuration view is
		// returned either way.
		try {
			this.artifactManager.create(user, upload, new BinaryStreamDto(fileName, null, request.getInputStream()), request);
		} catch (Exception e) {
			logger.warn(e);
		}

		return new ModelAndView(EXPORT_CONFIG_JSP);
	}

	/**
	 * Read from Config on each call and compared in exportRequirements with a strict greater-than.
	 */
	private int getMaxAllowedWordExportItemCount() {
		return Config.getMaxAllowedWordExportItemCount();
	}

	/**
	 * Collects per-item extras into maps: last review item, review statistics and optional sprint
	 * history. The anonymous exporter below captures these maps and reads them for each entity
	 * while rendering. The exporter runs at minimum thread priority, and its statistics feed the
	 * download page.
	 */
	private ModelAndView exportIssuesAsWord(HttpServletRequest request,
			RoundtripExportCommand command,
			VelocityContext htmlPartContext,
			Set<TrackerItemDto> items,
			ExportHierarchyProvider hiearchyProvider
	) throws IOException, InvalidFormatException, Docx4JException,
			MessagingException, DatatypeConfigurationException, TooManyItemsDocxExportException {
		final RoundtripExportCommand.ParagraphReNumbering paragraphReNumbering = command.getParagraphReNumbering();

		final UserDto user = ControllerUtils.getCurrentUser(request);

		// Both maps stay empty unless reviews are exported, so the per-entity lookups below then
		// fall through to null values.
		final Map<Integer, Map<UserDto, ReviewItemCommentStatusDto.ReviewCommentStatus>> itemReviewStats = new HashMap();
		Map<Integer, ReviewItemDto> lastReviewItemPerItem = new HashMap();
		// Loaded only when getSprintHistory() is Boolean.TRUE, so null counts as off. The result
		// is keyed by item id.
		Map<Integer, List<VersionReferenceDto>> releaseFieldValues =
				Boolean.TRUE.equals(command.getSprintHistory()) ?
						this.trackerItemManager.getReferenceFieldHistory(user, PersistenceUtils.grabIds(items), Integer.valueOf(31), true) : null;

		if (command.isExportReviews()) {
			// The last review item per item has to be found first, because the statistics are
			// computed from that map.
			lastReviewItemPerItem.putAll(this.reviewControllerSupport.getLastReviewItemPerItems(user, items, false));
			itemReviewStats.putAll(this.reviewControllerSupport.getLastItemReviewStats(user, lastReviewItemPerItem));
		}

		// Exporting review comments also switches on comment export in general. buildComments
		// below then appends the last review's attachments to the item's own.
		if ((command.isExportReviews()) && (command.isExportReviewComments())) {
			command.setExportComments(true);
		}

		// Without a current user, the configured default date-time pattern and a null time zone
		// are used.
		final String datePattern = user != null ? user.getDateTimeFormatPattern() : Config.getDateTimeFormat();
		final MessageSource texts = ControllerUtils.getMessageSource(request);
		final Locale locale = request.getLocale();
		final TimeZone timezone = user != null ? user.getTimeZone() : null;

		DocxRoundtripExporter<TrackerItemDto> docxExporter = new DocxRoundtripExporter<TrackerItemDto>(request, htmlPartContext) {
			// itemReviewStat and lastReview are put for every entity, as null when the item has no
			// data. requirementId, the signer entries and sprintHistory are added only when their
			// conditions hold.
			protected void setupContextForEntity(HttpServletRequest request, TrackerItemDto entity, VelocityContext ctx) {
				super.setupContextForEntity(request, entity, ctx);

				// The ReleaseId from the hierarchy is exposed only when the renumbering option
				// shows paragraph numbers.
				if ((paragraphReNumbering.showParagraphNumbers()) && (hiearchyProvider != null)) {
					ReleaseId releaseId = hiearchyProvider.getReleaseId(entity);
					ctx.put("requirementId", releaseId);
				}

				if (itemReviewStats.containsKey(entity.getId())) {
					Map<UserDto, ReviewItemCommentStatusDto.ReviewCommentStatus> itemStat = itemReviewStats.get(entity.getId());
					ctx.put("itemReviewStat", itemStat);
				} else {
					ctx.put("itemReviewStat", null);
				}

				if (lastReviewItemPerItem.containsKey(entity.getId())) {
					ReviewItemDto lastReviewItem = lastReviewItemPerItem.get(entity.getId());
					TrackerItemDto lastReview = lastReviewItem.getReview();
					// The review is reloaded by id from the per-user EntityCache and wrapped in a
					// ReviewDto, which supplies signer and signing date.
					ReviewDto lastReviewDto = new ReviewDto(EntityCache.getInstance(user).getTrackerItem(lastReview.getId()));
					ctx.put("lastReview", lastReviewDto);
					// Submission and signing dates are formatted with the same pattern, time zone,
					// locale and messages as chosen above.
					ctx.put("submissionDate", FancyDateFormat.getInstance(datePattern, timezone, locale, texts).format(lastReview.getSubmittedAt()));

					if (lastReviewDto.getSignedBy() != null) {
						UserDto signedByUser = EntityCache.getInstance(user).getUser(lastReviewDto.getSignedBy());
						ctx.put("signedByUser", signedByUser);

						ctx.put("signedByDate", FancyDateFormat.getInstance(datePattern, timezone, locale, texts).format(lastReviewDto.getSignedAt()));
					}
				} else {
					ctx.put("lastReview", null);
				}

				if (releaseFieldValues != null) {
					ctx.put("sprintHistory", releaseFieldValues.get(entity.getId()));
				}
			}

			// Heading level is three plus the hierarchy level: level 0 maps to heading 3 and level
			// 2 to heading 5. Items unknown to the hierarchy get null.
			public Integer getHeadingLevel(TrackerItemDto entity) {
				Integer level = hiearchyProvider.getLevel(entity);
				if (level == null) {
					return null;
				}

				return Integer.valueOf(3 + level.intValue());
			}

			@Override
			protected List<Pair<Comment, ArtifactDto>> buildComments(TrackerItemDto issue) {
				List<Pair<Comment, ArtifactDto>> commentsAndArtifacts = new ArrayList();

				List<TrackerItemAttachmentGroup> attachmentGroup = new ArrayList(TrackerItemManager.getAttachments(new TrackerItemRevisionDto(issue, null, null), this.request.getLocale(), true));
				if ((command.isExportReviews()) && (command.isExportReviewComments()) &&
						(lastReviewItemPerItem.containsKey(issue.getId()))) {
					List<TrackerItemAttachmentGroup> reviewComments = ImportExportRequirementController.this.reviewSupport.getAttachments(this.request, (TrackerItemDto) lastReviewItemPerItem.get(issue.getId()));
					attachmentGroup.addAll(reviewComments);
				}
				for (TrackerItemAttachmentGroup group : attachmentGroup) {
					ArtifactDto art = group.getDto();
					if ((art != null) && (StringUtils.isNotEmpty(art.getDescription()))) {
						String author = StringUtils.trimToEmpty(art.getOwner() != null ? art.getOwner().getName() : "");

						Calendar date = java.util.Calendar.getInstance();
						if (art.getCreatedAt() != null) {
							date.setTime(art.getCreatedAt());
						} else {
							date = null;
						}

						String content = art.getDescription();

						Comment comment = new Comment(null, author, date, content);
						comment.setContentFormat(art.getDescriptionFormat());

						commentsAndArtifacts.add(Pair.of(comment, art));
					}
				}

				return commentsAndArtifacts;
			}
		};
		// Options and entity type must be set before useTemplate, which applies the selected
		// template to this exporter. The returned template name then decides the file extension,
		// with docx as the default.
		docxExporter.setExportOptions(command);
		docxExporter.setEntityType(getExportEntityType(command.getTracker()));
		String templateName = command.getTemplateSelection().useTemplate(request, docxExporter, false, command.getExportKind());
		String extension = templateName != null ? FilenameUtils.getExtension(templateName) : null;

		if (extension == null) {
			extension = "docx";
		}

		File exportFile = null;

		// Lowers the request thread to priority 1, Thread.MIN_PRIORITY, while the document is
		// generated. The finally block restores the old value even when the export throws, so the
		// thread keeps no lowered priority afterwards.
		int oldPriority = Thread.currentThread().getPriority();
		try {
			Thread.currentThread().setPriority(1);
			logger.info("The priority of the current thread " + Thread.currentThread() + " will be changed from: " + oldPriority + " to: " + Thread.currentThread().getPriority() + " because of word export.");
			exportFile = docxExporter.export(command.getTracker(), items);
		} finally {
			Thread.currentThread().setPriority(oldPriority);
			logger.info("The priority of the current thread " + Thread.currentThread() + " is restored from: " + 1 + " to: " + Thread.currentThread().getPriority() + " because of word export.");
		}

		// Simple exports keep the plain base name, others get " Roundtrip". With no template, base
		// "Reqs" becomes "Reqs.docx" or "Reqs Roundtrip.docx".
		String fileName = command.getDefaultFileBaseName();
		if (!command.isSimpleExport()) {
			fileName = fileName + " Roundtrip";
		}
		fileName = fileName + "." + extension;

		ModelAndView mav = showExportFileDownloadDialog(request, docxExporter, exportFile, fileName);
		return mav;
	}

	/**
	 * With a selected template the export goes through the AbstractTemplateRenderer bean using the
	 * prepared scope. Without one, a roundtrip sheet is rendered from the column layout. Errors in
	 * either path are caught here and shown on the configuration page.
	 */
	private ModelAndView exportIssuesAsExcel(
			HttpServletRequest request,
			HttpServletResponse response,
			RoundtripExportCommand command,
			Set<TrackerItemDto> exportIssues,
			IExportHierarchyProvider hiearchyProvider
	) throws Exception {

		Pair<String, InputStream> template = command.getTemplateSelection().getTemplate(
				request, getExportEntityType(command.getTracker()), false, true, command.getExportKind());
		String templateName = template == null ? null : template.getLeft();
		InputStream templateStream = template == null ? null : template.getRight();

		Map<String, Object> scope = createExcelExportScope(request, command, hiearchyProvider);

		logger.info("Using template <" + templateName + "> for Excel export");

		// A template named "plan.xls" gives extension "xls" and the application/vnd.ms-excel MIME
		// type. With no template, the output is "xlsx" with the OpenXML spreadsheet type.
		String extension = "xlsx";
		if (templateName != null)
			extension = FilenameUtils.getExtension(templateName);
		try {
			String fileName = command.getDefaultFileBaseName();
			fileName = fileName + "." + extension;
			ExportStatistics stats = new ExportStatistics();
			stats.setEntitiesExported(exportIssues.size());
			stats.getStopWatch().start();

			// The extension is passed as the suffix without a dot. The temporary file is deleted
			// again by showExportFileDownloadDialog after being read.
			File exportResult = File.createTempFile("cbxls", extension);
			FileOutputStream out = new FileOutputStream(exportResult);

			if (templateStream != null) {
				// The renderer bean's default scope is filled with the whole scope map before
				// rendering the items.
				AbstractTemplateRenderer excelTemlateRenderer = applicationContext.getBean(AbstractTemplateRenderer.class);
				excelTemlateRenderer.getDefaultScope().putAll(scope);
				excelTemlateRenderer.render(templateStream, new ArrayList<>(exportIssues), out, new ActionData<>(request));
			} else {
				logger.info("No template is selected, using roundtrip-export as default Excel");
				@SuppressWarnings("unchecked")
				List<TrackerLayoutLabelDto> layout = (List<TrackerLayoutLabelDto>) scope.get("layout");
				DecoratedTrackerLayoutRenderer renderer = new DecoratedTrackerLayoutRenderer(applicationContext);
				// Interwiki links for references are added for every kind except plain
				// excelExport. Of the two kinds that reach this method, only roundtripExcelExport
				// gets them.
				ExcelExportOptions excelExportOptions =
						new ExcelExportOptions().setAddInterwikiLinkForReferences(command.getExportKind() != RoundtripExportCommand.ExportKind.excelExport)
								.setExportDatesAsUserFormattedStrings(command.isExportDatesAsUserFormattedStrings());

				renderer.setExcelExportOptions(excelExportOptions);
				renderer.setHiearchyProvider(hiearchyProvider);
				renderer.setExportRatings(command.isExportRatings());
				// Sprint history is loaded only for a non-empty item set with the flag set to
				// Boolean.TRUE.
				if (CollectionUtils.isNotEmpty(exportIssues) && Boolean.TRUE.equals(command.getSprintHistory())) {
					UserDto user = ControllerUtils.getCurrentUser(request);
					List<Integer> itemIds = PersistenceUtils.grabIds(exportIssues);
					Map<Integer, List<VersionReferenceDto>> releaseFieldValues = trackerItemManager.getReferenceFieldHistory(user, itemIds, 31, true);
					renderer.setReleaseFieldValues(releaseFieldValues);
					renderer.setExportSprintHistory(true);
				}
				// Adjusts the columns before rendering: an ID column first, plus the description
				// column added or removed by the command's flag.
				layout = setupExcelRoundtripExportLayout(
						(UserDto) scope.get("user"), (TrackerDto) scope.get("tracker"), layout, command);
				renderer.setLayout(layout);
				// The workbook gets a single sheet named "Export", which the renderer fills.
				XSSFWorkbook wb = new XSSFWorkbook();
				wb.createSheet("Export");
				renderer.render(wb, new ArrayList<>(exportIssues), request);
				POIExcelUtils.saveWorkbook(out, wb);
			}

			stats.getStopWatch().stop();
			ModelAndView mav = showExportFileDownloadDialog(request, exportResult, fileName, stats,
					"xls".equalsIgnoreCase(extension) ? "application/vnd.ms-excel" : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			return (mav);
		} catch (Throwable th) {
			logger.warn("Unexpected error during export", th);
			return(showExportError(request, response, command,
					"Unexpected error:" + GlobalMessages.getMessage(th, true)));
		}

	}

	/**
	 * @param request the <code>HttpServletRequest</code>
	 * @param response the <code>HttpServletResponse</code>
	 * @param command the configuration for the export
	 * @param exportIssues the export issues to be exported
	 * @return A <code>ModelAndView</code> for the roundtrip export UI page
	 * @throws Exception in case of an export error
	 */
	private ModelAndView exportIssuesAsMSProject(
			HttpServletRequest request,
			HttpServletResponse response,
			RoundtripExportCommand command,
			Set<TrackerItemDto> exportIssues
	) throws Exception {
		// MS Project output is always XML with MIME type text/xml, whatever template is selected.
		logger.info("Exporting issues as MSProject");

		try {
			String fileName = command.getDefaultFileBaseName();
			final String extension ="xml";
			fileName = fileName + "." + extension;
			final String mimeType = "text/xml";
			ExportStatistics stats = new ExportStatistics();
			stats.setEntitiesExported(exportIssues.size());
			stats.getStopWatch().start();

			File exportResult = File.createTempFile("cbmsproj", "xml");
			FileOutputStream out = new FileOutputStream(exportResult);

			UserDto user = ControllerUtils.getCurrentUser(request);

			// The exporter is created per user and wired from the request's Spring context before
			// its options are set from the command.
			MSProjectExporter exporter = new MSProjectExporter(user);
			ControllerUtils.autoWire(exporter, request);

			exporter.setOptions(command.getMsProjectExportOptions());
			exporter.export(exportIssues, out);

			stats.getStopWatch().stop();
			return showExportFileDownloadDialog(request, exportResult, fileName, stats, mimeType);
		} catch (Throwable th) {
			logger.warn("Unexpected error during export", th);
			return(showExportError(request, response, command,
					"Unexpected error:" + GlobalMessages.getMessage(th, true)));
		}

	}

	/**
	 * Works on a copy, so the caller's list is left unchanged. The ID column is placed first, and
	 * the description field is appended or removed depending on the command's flag.
	 */
	private List<TrackerLayoutLabelDto> setupExcelRoundtripExportLayout(
			final UserDto user, final TrackerDto tracker,
			List<TrackerLayoutLabelDto> layout,
			RoundtripExportCommand command
	) {
		ArrayList<TrackerLayoutLabelDto> modified = new ArrayList<TrackerLayoutLabelDto>(layout);
		{
			// Add always an extra ID column if not already there (id field fixed order is 0)
			TrackerLayoutLabelDto ID = new TrackerLayoutLabelDto();
			ID.setId(0);
			ID.setLabel("ID");
			// remove drops the first element equal to the new ID label before it is inserted at
			// position 0. That gives one leading ID column when TrackerLayoutLabelDto equality
			// matches the existing one.
			modified.remove(ID);
			modified.add(0, ID);
		}
		{
			// 80 is the description field
			if (command.isAddDescriptionToExcelExport()) {
				// The description field is taken from the tracker's full layout and appended at
				// the end only when not already present.
				ReadOnlyLayoutDto fullLayout = TrackerItemFieldHandler.getInstance(user)
						.getTrackerLayout(tracker.getId(), 1);
				TrackerLayoutLabelDto description = fullLayout.getField(TrackerLayoutLabelDto.DESCRIPTION_LABEL_ID);
				if (!modified.contains(description))
					modified.add(description);
			} else {
				// Removes every column whose id is 80, skipping null entries and null ids.
				Iterables.removeIf(modified, new Predicate<TrackerLayoutLabelDto>() {
					@Override
					public boolean apply(TrackerLayoutLabelDto input) {
						return input != null && input.getId() != null &&
								80 == input.getId().intValue();
					}
				});
			}
		}
		return modified;
	}

	/**
	 * Converts the Velocity export context to an ordered map, then adds request, user, command,
	 * view, tracker and layout. Being put later, these entries replace any same-named keys taken
	 * from the context, such as user and tracker.
	 */
	private Map<String, Object> createExcelExportScope(
			HttpServletRequest request, RoundtripExportCommand command, IExportHierarchyProvider hiearchyProvider
	) {
		VelocityContext ctx = createExportContext(command, hiearchyProvider);
		Map<String, Object> scope = new LinkedHashMap<>();
		scope.putAll(TemplateRenderer.convertVelocityContextToMap(ctx));
		scope.put("request", request);
		UserDto user = ControllerUtils.getCurrentUser(request);
		scope.put("user", user);
		scope.put("exportCommand", command);
		TrackerViewDto trackerView = command.getView();
		scope.put("trackerView", trackerView);
		TrackerDto tracker = command.getTracker();
		scope.put("tracker", tracker);
		String cbQLFields = command.getCbQLFields();
		List<TrackerLayoutLabelDto> layout = null;
		// A blank cbQL field string, or one that fails to parse with an IOException, leaves layout
		// null, so the default layout is used.
		if (StringUtils.isNotBlank(cbQLFields)) {
			try {
				layout = queryConditionWidgetSupport.parseLayout(request, cbQLFields, user, request.getLocale(), command.getTracker_id());
			} catch (IOException e) {
				logger.warn("Cannot parse field layout.", e);
			}
		}
		scope.put("layout", layout == null ? getDefaultExcelExportLayout(user, tracker, trackerView, request) : layout);

		return scope;
	}

	/**
	 * Uses the passed view, else the view the manager reports as selected. It takes that view's
	 * fields, or the tracker's flat field list when there is no view. For test case trackers it
	 * then ensures the key test case fields appear.
	 */
	public List<TrackerLayoutLabelDto> getDefaultExcelExportLayout(final UserDto user, final TrackerDto tracker,
																   TrackerViewDto selectedView,
																   HttpServletRequest request) {
		if (selectedView == null) {
			selectedView = this.trackerViewManager.findSelected(user, tracker, request);
		}
		ReadOnlyLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getTrackerLayout(
				tracker.getId(), 1);
		final List<TrackerLayoutLabelDto> layoutList;
		if (selectedView != null)
			layoutList = this.trackerViewManager.getTrackerViewFields(user, request.getLocale(), tracker, selectedView, layout);
		else
			layoutList = layout.getFlatFieldList();
		if (tracker.isA(TrackerTypeDto.TESTCASE)) { // Make sure the important test case fields are included
			return addTestCaseImportantFields(layoutList, layout);
		}
		return layoutList;
	}

	/**
	 * The listed field names are passed to IssueFields.ensureFieldsAppear together with the
	 * tracker layout those fields come from.
	 */
	public List<TrackerLayoutLabelDto> addTestCaseImportantFields(List<TrackerLayoutLabelDto> layoutList, ReadOnlyLayoutDto layout) {
		String[] importantTestCaseFieldsToAdd =
				new String[]{"Name", "Description", "Pre-Action", "Post-Action", "Test Steps", "Test Parameters", "Verifies"};
		return IssueFields.ensureFieldsAppear(layoutList, layout, importantTestCaseFieldsToAdd);
	}

	/**
	 * Adds the message as a global error and re-renders the configuration page with a null binding
	 * result.
	 */
	private ModelAndView showExportError(
			HttpServletRequest request, HttpServletResponse response,
			RoundtripExportCommand command, String messageCode,
			Object... args
	) throws Exception {
		GlobalMessages.getInstance(request).error(messageCode, args);
		return exportRequirementsUI(request, response, command, null);
	}

	/**
	 * Returns a {@link ModelAndView} where the user
	 * can download {@code exportFile}. The name of the file
	 * will be {@code fileName}.
	 *
	 * @param request the current http request
	 * @param docxExporter the exporter providing the export statistics
	 * @param exportFile the {@link File} to download
	 * @param fileName the name of the file
	 * @return the {@link ModelAndView} for file download
	 * @throws IOException
	 */
	public static ModelAndView showExportFileDownloadDialog(
			HttpServletRequest request, DocxRoundtripExporter<?> docxExporter, File exportFile,
			String fileName
	) throws IOException {
		// Always sends the msword MIME type, whatever extension the template produced.
		ExportStatistics stats = docxExporter.getExportStatistics();
		return(showExportFileDownloadDialog(request, exportFile, fileName, stats, "application/msword"));
	}

	/**
	 * Reads the whole file into memory and deletes it before storing the bytes in
	 * TempStorageService. The download URL is the context path plus the temporary storage URL for
	 * the returned id. The statistics are only logged. The model receives both the URL and the raw
	 * bytes.
	 */
	private static ModelAndView showExportFileDownloadDialog(
			HttpServletRequest request, File exportFile, String fileName, ExportStatistics stats, String mimeType
	) throws IOException {
		byte[] data = Common.readFileToByteArray(exportFile);
		exportFile.delete();

		TempStorageService.StoreData resultData = new TempStorageService.StoreData(data, mimeType);
		resultData.setFileName(fileName);

		TempStorageService tempStorageService = ControllerUtils.getSpringDispatcherServletContext(request).getBean(TempStorageService.class);

		String tempStorageId = tempStorageService.storeData(resultData);
		String downloadUrl = request.getContextPath() + TempStorageController.getUrl(tempStorageId);

		logger.info("Export statistics:" + stats);
		GlobalMessages gm = GlobalMessages.getInstance(request);
		gm.info("tracker.issues.exportToWord.export.result.wostat", downloadUrl, fileName, "");

		ModelAndView mav = new ModelAndView("/bugs/importing/roundTripExportDownload.jsp");
		ModelMap model = mav.getModelMap();
		model.put("downloadUrl", downloadUrl);
		model.put("data", data);

		return(mav);
	}

	/**
	 * Creates a {@link VelocityContext} for the word or excel export.
	 *
	 * @param requirementsToExport the {@link RoundtripExportCommand} that contains all information needed for the export
	 * @return A {@link VelocityContext} for the word or excel export.
	 */
	private VelocityContext createExportContext(RoundtripExportCommand requirementsToExport, IExportHierarchyProvider hiearchyProvider) {
		// Collects the associations of all requirements in one findReferences call. It then fills
		// a fresh Velocity context with the tracker, project, user, requirements, hierarchy
		// provider and the reference maps used by the templates.
		UserDto user = requirementsToExport.getUser();
		TrackerDto tracker = requirementsToExport.getTracker();
		Baseline baseline = requirementsToExport.getBaseline();
		SortedMap<ReleaseId, TrackerItemDto> requirements = requirementsToExport.getRequirements();

		// Calculate the references related with the exported requirements
		Map<Integer, Map<String, List<IdentifiableDto>>> incomingAssociationsByIssue = new HashMap<Integer, Map<String, List<IdentifiableDto>>>(requirements.size());
		Map<Integer, Map<String, List<IdentifiableDto>>> outgoingAssociationsByIssue = new HashMap<Integer, Map<String, List<IdentifiableDto>>>(requirements.size());
		Map<Integer, Map<String, List<String>>> urlReferencesByIssue = new HashMap<Integer, Map<String, List<String>>>();
		// The three maps are output parameters that findReferences fills, keyed by issue id.
		associationManager.findReferences(user, requirements.values(), incomingAssociationsByIssue, outgoingAssociationsByIssue, urlReferencesByIssue);

		VelocityContext htmlPartContext = new VelocityContext();
		DocxRoundtripExporter.initVelocityContext(tracker, htmlPartContext, requirementsToExport.getRequest());

		// These entries are put after initVelocityContext, so they win over any same-named entries
		// it sets. The baseline is present only when the command has one.
		htmlPartContext.put("issueReferences", new IssueReferencesBuilder(requirementsToExport));
		if (baseline != null) {
			htmlPartContext.put("baseline", baseline);
		}

		htmlPartContext.put("user", user);
		htmlPartContext.put("project", tracker.getProject());
		htmlPartContext.put("requirementTracker", tracker);
		htmlPartContext.put("tracker", tracker);
		htmlPartContext.put("requirements", requirements);
		htmlPartContext.put("hierarchyProvider", hiearchyProvider);
		htmlPartContext.put("changedRequirementIdMap", requirementsToExport.getChangedRequirementIdMap());
		htmlPartContext.put("incomingAssociationsByIssue", incomingAssociationsByIssue);
		htmlPartContext.put("outgoingAssociationsByIssue", outgoingAssociationsByIssue);

		return htmlPartContext;
	}

	/**
	 * Downloads the default template based on exported {@code entityType}.
	 *
	 * @param request the {@link HttpServletRequest}
	 * @param response the {@link HttpServletResponse}
	 * @param entityType the type of the exported {@link TrackerItemDto}
	 * @param singleEntityExport whether the template is for a single entity export
	 * @throws Exception in case of the template cannot be downloaded
	 */
	@RequestMapping(value = "/downloadDefaultRoundtripTemplate.spr", method = { RequestMethod.GET })
	public void downloadDefaultRoundtripTemplate(
			HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "entityType", required = false) Class entityType,
			@RequestParam(value = "singleEntityExport", required = false) Boolean singleEntityExport
	) throws Exception {
		// Missing parameters default to TrackerItemDto and to a multi-entity template. The
		// template is always loaded for the roundtripWordExport kind, and the pair's right side
		// supplies the file name for the download.
		if (entityType == null)
			entityType = TrackerItemDto.class;
		if (singleEntityExport == null) {
			singleEntityExport = Boolean.FALSE;
		}

		Pair<? extends InputStream, String> defaultTemplate = templateFileLoader.getTemplateContent(request, entityType, null, singleEntityExport, RoundtripExportCommand.ExportKind.roundtripWordExport);

		DownloadUtils.downloadBinaryContent(request, response, defaultTemplate.getRight(), defaultTemplate.getLeft(), null);
	}

	/**
	 * Test case is checked before test run. A null tracker, or one that is neither, maps to
	 * TrackerItemDto.
	 */
	private Class getExportEntityType(TrackerDto tracker) {
		if (tracker != null) {
			if (tracker.isTestCase())
				return TestCase.class;
			if (tracker.isTestRun())
				return TestRun.class;
		}
		return TrackerItemDto.class;
	}

}
