/*
 * Serves review exports over HTTP. A GET on the docx URL builds the export options page, while a
 * POST on that URL or a GET on the export URL runs the export itself. The export checks the user's
 * group permission, loads the review at the requested revision, and has the review support build a
 * ReviewExportParameters bundle that both exporters read. The command's export kind picks the
 * path: the Excel kind writes a temporary .xlsx file, and any other kind goes through the Word
 * exporter on copies of the reviewed items. Both paths end at the same review-specific download
 * view.
 */
package com.oblavel.codebeamer.controller.review.export;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.importexport.RoundtripExportCommand;
import com.oblavel.codebeamer.controller.importexport.TooManyItemsDocxExportException;
import com.oblavel.codebeamer.controller.review.ReviewControllerSupport;
import com.oblavel.codebeamer.controller.support.AbstractExportController;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.log4j.Logger;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Review export controller.
 */
@Controller
public class ReviewExportController extends AbstractExportController {

	/** Class level logger. */
	private static final Logger logger = Logger.getLogger(ReviewExportController.class);

	/**
	 * View holding the export options, returned by the GET handler.
	 */
	private static final String EXPORT_CONFIG_JSP = "/reviews/includes/reviewExportOptions.jsp";

	@Autowired
	private ReviewControllerSupport reviewControllerSupport;

	@Autowired
	private TrackerItemManager trackerItemManager;

	private static final String DEFAULT_WORD_EXTENSION = ".docx";

	/**
	 * Return with the name of the export options view.
	 */
	@RequestMapping(value = "/reviews/exportReviewAsDocx.spr", method = RequestMethod.GET)
	public String exportReviewUI(HttpServletRequest request, HttpServletResponse response, @ModelAttribute("command") ExportReviewCommand command, Model model,
			BindingResult bindingResult) throws Exception {
		// Current user, used below only to load the review item shown on the options page.
		UserDto user = ControllerUtils.getCurrentUser(request);

		Map<String, Object> modelMap = model.asMap();
		// Lets the template selection add its choices for ReviewWordExporter into a map view of
		// the model; the next step copies that map back, so the attributes end up in the model.
		command.getTemplateSelection().initModel(request, ReviewWordExporter.class, modelMap);

		model.addAllAttributes(modelMap);

		logger.info("Configuring export requirements for:" + command);

		model.addAttribute("command", command);

		// The review is loaded as a plain tracker item by id and wrapped in a ReviewDto for the
		// page; unlike the export path, no revision is used here.
		TrackerItemDto review = trackerItemManager.findById(user, command.getReviewId());
		model.addAttribute("review", new ReviewDto(review));

		return EXPORT_CONFIG_JSP;
	}

	@RequestMapping(value = "/reviews/exportReviewAsDocx.spr", method = RequestMethod.POST)
	public String exportReviewToDocx(HttpServletRequest request, HttpServletResponse response, @ModelAttribute("command") ExportReviewCommand command,
			Model model, BindingResult bindingResult) throws Exception {

		// The POST from the options form runs the same export as the GET export URL, so both share
		// one code path.
		return exportReview(request, response, command, model);
	}

	@RequestMapping(value = "/reviews/exportReview.spr", method = RequestMethod.GET)
	public String exportReview(HttpServletRequest request, HttpServletResponse response, @ModelAttribute("command") ExportReviewCommand form, Model model)
			throws Exception {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		// Runs before the review is looked up, so the group permission is checked whatever review
		// id is sent.
		reviewControllerSupport.checkPermissionUserGroupPermission(user, false);

		final Optional<ReviewDto> reviewOptional = reviewControllerSupport.findReview(user, form.getReviewId(), form.getRevision());
		// An empty result is treated as lack of access: an AccessRightsException naming the user
		// and review id is thrown and nothing is exported.
		if (!reviewOptional.isPresent()) {
			throw new AccessRightsException("User " + user + " has no permission to access the review with id: " + form.getReviewId());
		}
		final ReviewDto review = reviewOptional.get();
		model.addAttribute("review", review);

		// Bundles the review items, stats, per-user comment statuses and references; both
		// exporters read their review data from this one object.
		final ReviewExportParameters reviewExportParameters = reviewControllerSupport.buildReviewExportParameters(request, form, user, review);

		// Only the excelExport kind takes the Excel branch; every other kind, a null one included,
		// falls through to Word.
		if (form.getExportKind() == RoundtripExportCommand.ExportKind.excelExport) {
			final ReviewExcelExporter exporter = new ReviewExcelExporter(request, reviewExportParameters);

			// The workbook is written to a fresh temp file, and its .xlsx suffix lets the servlet
			// context derive the MIME type from the path below.
			File result = File.createTempFile("reviewExport", ".xlsx");
			FileOutputStream outputStream = new FileOutputStream(result);
			exporter.export(outputStream);
			final String mimeType = request.getSession().getServletContext().getMimeType(result.getAbsolutePath());
			return showExcelExportFileDownloadDialog(request, model, result, getDefaultExcelFileName(review), mimeType);
		} else {
			return exportToWord(request, form, model, reviewExportParameters);
		}
	}

	/**
	 * Exports the review items to Word and shows the download dialog.
	 */
	private String exportToWord(final HttpServletRequest request, final ExportReviewCommand exportOptions, final Model model,
			final ReviewExportParameters reviewExportParameters)
					throws IOException, InvalidFormatException, Docx4JException, MessagingException, DatatypeConfigurationException, TooManyItemsDocxExportException {

		// Options and entity type are set before the template selection is applied to the
		// exporter; setExportOptions also forces versioned links on this same command object.
		final ReviewWordExporter exporter = new ReviewWordExporter(request, reviewExportParameters);
		exporter.setExportOptions(exportOptions);
		exporter.setEntityType(ReviewWordExporter.class);
		exportOptions.getTemplateSelection().useTemplate(request, exporter, false, RoundtripExportCommand.ExportKind.simpleWordExport);

		// The exported items are copies that carry the review items' names and descriptions, not
		// the original items themselves.
		final List<TrackerItemDto> exportedItems = copyDescriptionAndSummaryFromReviewItems(reviewExportParameters);
		final File result = exporter.export(exportOptions.getTracker(), exportedItems);

		// Goes through the download helper that this class overrides, so the review download view
		// is shown; the file name comes from the review in the parameters.
		return showExcelExportFileDownloadDialog(request, model, result, getDefaultWordFileName(reviewExportParameters.getReview()), "application/msword");
	}

	/**
	 * Returns one clone per original item, in the order of the parameters' original item list.
	 * Each clone takes the name and description of the review item mapped to it, and a clone with
	 * no mapped review item keeps the original values. Setting them on the clone rather than on
	 * the original instance leaves the items held in the parameters unchanged.
	 */
	private List<TrackerItemDto> copyDescriptionAndSummaryFromReviewItems(final ReviewExportParameters reviewExportParameters) {
		final List<TrackerItemDto> exportedItems = new ArrayList<>();
		for (TrackerItemDto originalItem : reviewExportParameters.getOriginalItems()) {
			TrackerItemDto clone = originalItem.clone();
			TrackerItemDto reviewItem = reviewExportParameters.getItemToReviewItem().get(originalItem);
			if (reviewItem != null) {
				clone.setName(reviewItem.getName());
				clone.setDescription(reviewItem.getDescription());
			}
			exportedItems.add(clone);
		}
		return exportedItems;
	}

	private String getDefaultWordFileName(final TrackerItemDto dto) {
		// Example: a review named Sprint 5 gives Review-export-for-Sprint 5.docx, and a merge
		// request with that name gives MergeRequest-export-for-Sprint 5.docx.
		final String prefix = new ReviewDto(dto).isMergeRequest() ? "MergeRequest" : "Review";
		return String.format("%s-export-for-%s%s", prefix, dto.getName(), DEFAULT_WORD_EXTENSION);
	}

	/**
	 * The superclass call prepares the download from the file, name and MIME type; its returned
	 * view is dropped in favour of the review download page.
	 */
	@Override
	protected String showExcelExportFileDownloadDialog(HttpServletRequest request, Model model, File exportFile, String fileName, String mimeType)
			throws IOException {
		super.showExcelExportFileDownloadDialog(request, model, exportFile, fileName, mimeType);
		return "/reviews/includes/exportDownload.jsp";
	}

	private String getDefaultExcelFileName(final TrackerItemDto review) {
		// Same prefix rule as the Word name, but the review name follows directly after it, e.g. a
		// merge request named Fix login gives MergeRequest-Fix login.xlsx.
		final String prefix = new ReviewDto(review).isMergeRequest() ? "MergeRequest" : "Review";
		return String.format("%s-%s.xlsx", prefix, review.getName());
	}
}
