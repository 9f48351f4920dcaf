/*
 * Exports the results of a CbQL query, optionally in a planner release or backlog context, as an
 * xlsx file. GET shows the export form with projects, xlsx templates and a fresh upload
 * conversation id. POST runs the query, then either fills a template, uploaded or stored, or
 * builds a workbook from a column layout. The file is written to a temp file, moved into
 * TempStorageService, and a download page is shown. On failure, POST returns to the form through
 * showExport with an error message. projectTemplatesAjax lists template names for another project,
 * using the same getTemplates filter.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.importexport.ExportStatistics;
import com.oblavel.codebeamer.controller.importexport.ITemplateFileLoader;
import com.oblavel.codebeamer.controller.importexport.RoundtripExportCommand;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.PlannerSupport;
import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageController;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageService;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.search.query.antlr.CbQLQueryHandler;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;
import com.oblavel.codebeamer.text.excel.AbstractTemplateRenderer;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;
import com.oblavel.codebeamer.text.excel.QueryTrackerLayoutRenderer;
import com.oblavel.codebeamer.ui.view.table.QueryResultTrackerLayoutDecorator;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class QueriesExportController {

	private static final Logger logger = Logger.getLogger(QueriesExportController.class);

	/**
	 * Shared static mapper, used only to serialize the template names in projectTemplatesAjax.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	private static final String EXPORT_DOWNLOAD_JSP = "/queries/exportDownload.jsp";

	private static final String EXPORT_JSP = "/queries/export.jsp";
	/**
	 * Holds only "xlsx"; getTemplates compares it with a lower-cased extension, so "Report.XLSX"
	 * is kept.
	 */
	private static final List<String> SUPPORTED_TEMPLATE_EXTENSIONS = new ArrayList<String>() {{add("xlsx");}};
	/**
	 * Used as the paging size of every export query, so one export holds at most this many rows.
	 */
	public static final int MAX_EXPORT_COUNT = 10000;

	/**
	 * Taken from the singleton, not injected like the other dependencies.
	 */
	private ProjectManager projectManager = ProjectManager.getInstance();

	@Autowired
	private QueryConditionWidgetSupport queryConditionWidgetSupport;

	@Autowired
	private CbQLManager cbqlManager;

	@Autowired
	@Qualifier("TRACKER_ITEM")
	private CbQLQueryHandler<TrackerItemDto> cbqlQueryHandler;

	@Autowired
	@Qualifier("TRACKER_ITEM_GROUP")
	private CbQLQueryHandler<CbQLGroupByResultDto> cbqlGroupQueryHandler;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private ITemplateFileLoader templateFileLoader;

	@Autowired
	private transient UploadStorage uploadStorage;

	@Autowired
	private DtoFieldRenderers trackerItemFieldRenderers;

	@Autowired
	private PlannerSupport plannerSupport;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	/**
	 * Also called directly by export to show the form again with a message. The unannotated
	 * errorMsg is bound by Spring like an optional request parameter.
	 */
	@RequestMapping(value = "/proj/queries/export.spr", method = RequestMethod.GET)
	public ModelAndView showExport(HttpServletRequest request,
			@RequestParam (required = false) Integer queryId,
			@RequestParam (required = false) String cbQl,
			@RequestParam (required = false) String fields,
			@RequestParam (required = false) Integer releaseId,
			@RequestParam (required = false) Integer releaseTrackerId,
			@RequestParam (required = false) Boolean sprintHistory,
			String errorMsg) {

		UserDto user = ControllerUtils.getCurrentUser(request);

		Map<String, Object> projects = queryConditionWidgetSupport.getProjectsModel(user, null);

		if (StringUtils.isNotEmpty(errorMsg)) {
			GlobalMessages.getInstance(request).error(errorMsg);
		}
		
		// The projects map is looked up by the Long key 0, not by position, so this is null when
		// the map is empty or has no such key.
		request.setAttribute("PROJECT_DTO", projects.size() > 0 ? projects.get((long)0) : null);
		 
		Map<String, Object> model = new HashMap<String, Object>();

		List<DescribeableDto> templates = getTemplates(request);

		model.put("cbQl", cbQl);
		model.put("fields", fields);
		model.put("queryId", queryId);
		model.put("projects", projects);
		model.put("templateNames", templates);
		model.put("releaseId", releaseId);
		model.put("releaseTrackerId", releaseTrackerId);
		model.put("sprintHistory", sprintHistory);
		// A new id is made each time the form is shown; the POST sends it back as
		// officeExportUploadConversationId to find uploaded templates.
		model.put("uploadConversationId", UploadStorage.newConversationId());

		return new ModelAndView(EXPORT_JSP, model);
	}

	@RequestMapping(value = "/proj/queries/export.spr", method = RequestMethod.POST)
	public ModelAndView export(HttpServletRequest request, HttpServletResponse response,
			@RequestParam (required = false) Integer queryId,
			@RequestParam (required = false) String cbQl,
			@RequestParam (required = false) Integer excelExport,
			@RequestParam (required = false) Integer project,
			@RequestParam (required = false) String template,
			@RequestParam (required = false) String officeExportUploadConversationId,
			@RequestParam (required = false) String fields,
			@RequestParam (required = false) Integer releaseId,
			@RequestParam (required = false) Integer releaseTrackerId,
			@RequestParam (required = false) Boolean sprintHistory) {

		UserDto user = ControllerUtils.getCurrentUser(request);
		request.setAttribute("export", Boolean.TRUE);

		QueriesResult result;
		CbQLManager.PagingParams pagingParams = new CbQLManager.PagingParams(MAX_EXPORT_COUNT);

		// The plain query runs only when neither release parameter is given; otherwise the planner
		// variants below order the results.
		if (releaseId == null && releaseTrackerId == null) {
			result = cbqlManager.runQuery(request, cbQl, pagingParams);
		} else {
			List<TrackerItemDto> releaseOrder = plannerSupport.getReleaseOrder(user, releaseId, releaseTrackerId);
			ProjectDto releaseProject = plannerSupport.getProject(user, releaseId, releaseTrackerId);
			// Without a project the planner queries cannot run, so the form is shown again with a
			// message and nothing is exported.
			if (releaseProject == null) {
				logger.warn("Cannot detect project - releseId=" + releaseId + ", releaseTrackerId=" + releaseTrackerId);
				String errorMsg = SimpleMessageResolver.getInstance(request).getMessage("planner.no.project.error");
				return showExport(request, queryId, cbQl, fields, releaseId, releaseTrackerId, sprintHistory, errorMsg);
			}

			Map<Integer, List<Object>> groupOrders = new HashMap<>();
			// Group orders are built only for grouped queries; containsIgnoreCase is false for a
			// null cbQl.
			if (StringUtils.containsIgnoreCase(cbQl, "GROUP BY")) {
				List<Pair<Integer, Integer>> groupFieldIds = plannerSupport.getGroupFieldIds(user, request, cbQl);
				for (Pair<Integer, Integer> groupFieldId : groupFieldIds) {
					// A releaseId of -1 selects the backlog: for example releaseId=-1 uses
					// getBacklogGroupOrder for each grouping field, while any other value uses
					// getGroupOrder.
					groupOrders.put(groupFieldId.getLeft(), releaseId != null && releaseId.equals(-1)
							? plannerSupport.getBacklogGroupOrder(releaseProject, groupFieldId.getLeft())
							: plannerSupport.getGroupOrder(releaseProject, groupFieldId.getLeft()));
				}
			}

			// The backlog query gets no release order, only the project and group orders.
			result = (releaseId != null && releaseId.equals(-1) && releaseProject != null)
					? cbqlManager.runPlannerBacklogQuery(request, cbQl, pagingParams, releaseProject, groupOrders)
					: cbqlManager.runPlannerQuery(request, cbQl, pagingParams, releaseOrder, releaseProject, groupOrders);
		}

		PaginatedDtoList<TrackerItemDto> items = result.getTrackerItems();

		try {
			ExportStatistics stats = new ExportStatistics();
			// The count recorded is the full list size reported by the query.
			stats.setEntitiesExported(items.getFullListSize());
			stats.getStopWatch().start();

			String extension = "xlsx";
			String fileName = getExportFileName(user, queryId, extension);
			// The suffix is used as given, without a dot; the file is read and deleted in
			// showExportFileDownloadDialog.
			File exportResult = File.createTempFile("cbxls", extension);
			FileOutputStream out = new FileOutputStream(exportResult);
			UploadStorage.UploadConversation templateUpload = uploadStorage.getConversation(user, officeExportUploadConversationId, request);

			// See isTemplateExport: an uploaded file takes precedence over a stored template name.
			if (isTemplateExport(excelExport, templateUpload, template, items.getList())) {
				InputStream templateStream;
				if (!templateUpload.isEmpty()) {
					// Only the first entry of the upload map is used, so with several uploads the
					// choice follows the map's iteration order.
					Map.Entry<String, File> uploadedFile = templateUpload.getFilesMap().entrySet().iterator().next();
					templateStream = new FileInputStream(uploadedFile.getValue());
				} else {
					// The chosen project is put on the request as PROJECT_DTO before the stored
					// template is loaded, as projectTemplatesAjax does before listing templates.
					request.setAttribute("PROJECT_DTO", projectManager.findById(user, project));
					templateStream = templateFileLoader.getTemplateContent(request, TrackerItemDto.class,
							template, false, RoundtripExportCommand.ExportKind.excelExport).getLeft();
				}
				// A renderer bean is fetched from the context on each export.
				AbstractTemplateRenderer excelTemlateRenderer = applicationContext.getBean(AbstractTemplateRenderer.class);
				excelTemlateRenderer.render(templateStream, items.getList(), out,
						new ActionData<>(request));
			} else {

				// Backlog exports use no single tracker id; other exports ask the manager for it
				// from the query.
				Integer oneTrackerId = releaseId != null && releaseId.equals(-1)
						? null
						: cbqlManager.getOneTrackerId(request, cbQl, user);
				List<TrackerLayoutLabelDto> layout = new ArrayList<>();

				// Explicit fields override the saved query's layout. Only in that other branch can
				// a missing sprintHistory flag be taken from the saved query.
				if (StringUtils.isNotBlank(fields)) {
					layout = queryConditionWidgetSupport.parseLayout(request, fields, user,
							request.getLocale(), oneTrackerId);
				} else {
					CbQLDto query = queryId != null ? cbqlManager.findById(user, queryId) : null;
					layout = cbqlManager.getQueryLayout(request, query, user, request.getLocale(), oneTrackerId);
					if (sprintHistory == null && query != null) {
						sprintHistory = query.getSprintHistory();
					}
				}

				String userAlias = UserManager.getInstance().getAliasName(user);
				// The header date follows the user's own date-time format.
				String date = user.getDateTimeFormat().format(new Date());
				String headerText = SimpleMessageResolver.getInstance(request).getMessage(
						"queries.export.excel.header", date, userAlias);

				QueryTrackerLayoutRenderer renderer = new QueryTrackerLayoutRenderer(applicationContext, headerText);
				QueryResultTrackerLayoutDecorator decorator = new QueryResultTrackerLayoutDecorator(trackerItemFieldRenderers,
						result, null, request, false);
				renderer.setDecorator(decorator);
				renderer.setExportRatings(false);
				// Sprint history columns are filled only when the flag is true and there is at
				// least one item to look up.
				if (Boolean.TRUE.equals(sprintHistory)
						&& result != null && result.getTrackerItems() != null
						&& CollectionUtils.isNotEmpty(result.getTrackerItems().getList())) {
					List<Integer> itemIds = PersistenceUtils.grabIds(result.getTrackerItems().getList());
					// 31: id of the release reference field
					Map<Integer, List<VersionReferenceDto>> releaseFieldValues = trackerItemManager.getReferenceFieldHistory(
							user, itemIds, 31, true);
					renderer.setReleaseFieldValues(releaseFieldValues);
					renderer.setExportSprintHistory(true);
				}
				renderer.setLayout(layout);
				XSSFWorkbook wb = new XSSFWorkbook();
				wb.createSheet("Export");

				// Any release context adds a rank column, and backlog exports also get per-item
				// ranks from the release tracker.
				if (releaseId != null || releaseTrackerId != null) {
					renderer.setExportRank(true);
					if (releaseId != null && releaseId.equals(-1)) {
						TrackerDto releaseTracker = trackerManager.findById(user, releaseTrackerId);
						Map<Integer, Integer> backlogRanks = plannerSupport.getItemIdsAndRanksForBacklog(releaseTracker, PersistenceUtils.grabIds(result.getTrackerItems().getList()));
						renderer.setBacklogRanks(backlogRanks);
					}
					// This runs after the backlog branch, so when cbQl lacks "ORDER BY rank"
					// (ignoring case) the ranks become an empty map. For example, releaseId=-1
					// with "... ORDER BY priority" ends with no backlog ranks.
					if (!StringUtils.containsIgnoreCase(cbQl, "ORDER BY rank")) {
						renderer.setBacklogRanks(new HashMap<Integer, Integer>());
					}
				}
				renderer.render(wb, items.getList(), request);
				// The template branch writes to out through its renderer; this branch saves the
				// workbook to out explicitly.
				POIExcelUtils.saveWorkbook(out, wb);
			}

			stats.getStopWatch().stop();
			// extension is fixed to "xlsx" above, so the spreadsheetml type is the one chosen
			// here.
			return showExportFileDownloadDialog(request, exportResult, fileName, stats,
					"xls".equalsIgnoreCase(extension)
							? "application/vnd.ms-excel"
							: "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		} catch (Throwable th) {
			logger.warn("Unexpected error during export", th);
			String errorMsg = SimpleMessageResolver.getInstance(request).getMessage("queries.export.excel.error");
			return showExport(request, queryId, cbQl, fields, releaseId, releaseTrackerId, sprintHistory, errorMsg);
		}
	}
	
	@RequestMapping(value = "/proj/queries/projectTemplates.spr", method = RequestMethod.GET)
	@ResponseBody
	public String projectTemplatesAjax(HttpServletRequest request, @RequestParam Integer projectId) throws JsonProcessingException {

		UserDto user = ControllerUtils.getCurrentUser(request);
		
		request.setAttribute("PROJECT_DTO", projectManager.findById(user, projectId));
		List<DescribeableDto> templates = getTemplates(request);

		// Only names are returned, giving a JSON array such as ["a.xlsx","b.xlsx"].
		String[] templateNames = new String[templates.size()];
		int i = 0;
		for (DescribeableDto template : templates) {
			templateNames[i++] = template.getName();
		}

		return mapper.writeValueAsString(templateNames);
	}

	private boolean isTemplateExport(Integer excelExport, UploadStorage.UploadConversation templateUpload, String template, List<TrackerItemDto> items) {
		// Template export is chosen only for code 3. For example, code 3 with no upload, template
		// "t.xlsx" and zero items gives false, so the layout export runs instead.
		return excelExport != null
			&& excelExport == 3
			&& (!templateUpload.isEmpty()
				|| (StringUtils.isNotBlank(template) && items.size() > 0)); // a stored template needs at least one item
	}

	private String getExportFileName(UserDto user, Integer queryId, String extension) {
		// For example, saved query 5 named "Bugs" gives "BugsExport.xlsx"; a null, zero or
		// negative id, or a blank name, keeps "queryExport.xlsx".
		String result = "queryExport." + extension;
		if (queryId != null && queryId > 0) {
			CbQLDto query = cbqlManager.findById(user, queryId);
			if (query != null && StringUtils.isNotBlank(query.getName())) {
				result = query.getName() + "Export." + extension;
			}
		}
		return result;
	}

	private static ModelAndView showExportFileDownloadDialog(HttpServletRequest request, File exportFile,
			String fileName, ExportStatistics stats, String mimeType) throws IOException {
		// The whole file is held in memory from here on, so the temp file can be deleted at once.
		byte[] data = Common.readFileToByteArray(exportFile);
		exportFile.delete();

		TempStorageService.StoreData resultData = new TempStorageService.StoreData(data, mimeType);
		resultData.setFileName(fileName);

		// TempStorageService is looked up in the dispatcher servlet's context for each call, as
		// this static method has no injected fields.
		TempStorageService tempStorageService = ControllerUtils.getSpringDispatcherServletContext(request).getBean(TempStorageService.class);
		String tempStorageId = tempStorageService.storeData(resultData);
		// The download URL is made from the context path plus the storage id, so the page can
		// fetch the stored bytes later.
		String downloadUrl = request.getContextPath() + TempStorageController.getUrl(tempStorageId);

		logger.info("Export statistics:" + stats);
		GlobalMessages gm = GlobalMessages.getInstance(request);
		gm.info("tracker.issues.exportToWord.export.result",
				stats.getEntitiesExported(), stats.getCommentsExported(), stats.getImagesExported(),
				stats.getTime(), downloadUrl, fileName, "");

		ModelAndView mav = new ModelAndView(EXPORT_DOWNLOAD_JSP);
		ModelMap model = mav.getModelMap();
		model.put("downloadUrl", downloadUrl);
		// The model carries the raw bytes as well as the URL.
		model.put("data", data);

		return mav;
	}

	public List<DescribeableDto> getTemplates(HttpServletRequest request) {
		// removeIf edits the loader's list in place, so that list must support removal.
		List<DescribeableDto> templates = templateFileLoader.getTemplateNames(request, TrackerItemDto.class);


		//Filter list of templates against supported extensions.
		Iterables.removeIf(templates, new Predicate<DescribeableDto>() {

			@Override
			public boolean apply(DescribeableDto template) {
				// A name with no extension gives an empty string, which is not supported, so that
				// template is removed.
				String extension = FilenameUtils.getExtension(template.getName()).toLowerCase();
				return !SUPPORTED_TEMPLATE_EXTENSIONS.contains(extension);
			}
		});

		return templates;
	}

}
