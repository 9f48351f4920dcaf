/*
 * Shared Web Flow steps for import wizards. Each step fetches the flow's ImportForm through
 * getFormObject, acts on it, and returns success or error so the flow picks the next state. The
 * uploaded file is kept in UploadStorage under the form's upload conversation id.
 * createDataListFromFile reads that file into the form's data list, and releaseImportFile closes
 * the form and removes the stored upload. Subclasses supply importData and
 * createPreviewParameterList.
 */
package com.oblavel.codebeamer.flow;

import com.oblavel.codebeamer.controller.dndupload.DocxToWikiPageContentConverter;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.flow.form.ImportForm;
import com.oblavel.codebeamer.flow.importer.ImportField;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.DataBinder;
import org.springframework.web.util.HtmlUtils;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public abstract class AbstractImportAction<T extends ImportForm> extends AbstractFormAction<T> {

	@Autowired
	private UploadStorage uploadStorage;
	@Autowired
	private EntityLabelManager entityLabelManager;

	protected abstract Event importData(RequestContext context) throws Exception;

	@Override
	protected void initBinder(RequestContext context, DataBinder binder) {
		super.initBinder(context, binder);
		// Auto-growing lets binding to nested or indexed form properties create the missing
		// intermediate objects instead of failing on null.
		binder.setAutoGrowNestedPaths(true);
	}

	public Event clearDataList(RequestContext context) throws Exception {
		ImportForm<?, ?> form = (ImportForm<?, ?>)getFormObject(context);
		form.clearDataList();
		return success();
	}

	public Event createDataListFromFile(RequestContext context) throws Exception {
		ImportForm<ImportField, ?> form = (ImportForm<ImportField, ?>)getFormObject(context);
		// The upload info is a pair whose left element is the file name, used for the docx check
		// and for error messages.
		String fileName = form.getUploadFileInfo(getRequest(context), uploadStorage).getLeft();
		try {
			if (form.isWordFormat()) {
				// For Word format, an upload that is not docx ends the step with error and adds no
				// message.
				boolean isDocx = DocxToWikiPageContentConverter.isDocxFile(fileName, getRequest(context), true);
				if (!isDocx) {
					return error();
				}
			}
			Object data = form.createDataList(getRequest(context), uploadStorage);
			if (data == null) {
				getGlobalMessages(context).error("errors.import.file.empty");
				return error();
			}
			return success();
		} catch (Throwable th) {
			logger.warn("File can not be loaded", th);
			String msg = form.isWordFormat() ? "error.word2007.import.failed" : "issue.import.load.error";
			getGlobalMessages(context).error(msg, HtmlUtils.htmlEscape(fileName), HtmlUtils.htmlEscape(th.getMessage()));
			return error();
		}
	}

	protected GlobalMessages getGlobalMessages(RequestContext context) {
		return GlobalMessages.getInstance(getRequest(context));
	}

	public LabelDto tagAffectedIssues(UserDto user, String tag, Collection<TrackerItemDto> importedItems) {
		// With a blank tag or no items, no label is created and null is returned.
		if (StringUtils.isBlank(tag) || importedItems == null || importedItems.isEmpty()) {
			return null;
		}

		try {
			// The label is created or reused once, then applied to each item. A failure partway is
			// logged and yields null, and tags already applied stay in place.
			LabelDto label = entityLabelManager.createLabelIfNotExists(user, tag, false);
			for (TrackerItemDto entity : importedItems) {
				entityLabelManager.setTagApplied(user, label, ReferenceDto.of(entity), true);
			}

			return label;
		} catch (Throwable th) {
			logger.warn("Can not put tag <" + tag + "> on <" + importedItems + "> by <" + user + ">", th);
		}
		return null;
	}

	public Event createOptionLists(RequestContext context) throws Exception {
		ImportForm<?, ?> form = (ImportForm<?, ?>)getFormObject(context);
		HttpServletRequest request = getRequest(context);
		SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
		form.createOptionLists(resolver);
		return success();
	}

	public Event resetImportFieldMap(RequestContext context) throws Exception {
		ImportForm<?, ?> form = (ImportForm<?, ?>)getFormObject(context);
		form.clearMapping();
		return success();
	}

	public Event releaseImportFile(RequestContext context) throws Exception {
		ImportForm<?, ?> form = (ImportForm<?, ?>)getFormObject(context);
		form.close();
		UserDto user = getCurrentUser(context);
		// Discards the stored upload for the current user, after the form has released its own
		// resources.
		uploadStorage.removeConversation(user, form.getUploadConversationId());
		return success();
	}

	public abstract Event createPreviewParameterList(RequestContext context) throws Exception;

	protected String createImportedItemsHtml(HttpServletRequest request, Collection<? extends ReferableDto> importedItems) {
		StringBuilder importedItemsLinks = new StringBuilder();
		for (ReferableDto entity : importedItems) {
			// Links are relative to the web app's context path. The short description is escaped,
			// while the interwiki link used when it is null is appended as is.
			String url = request.getContextPath() + entity.getUrlLink();
			importedItemsLinks
					.append("<a href='" + url + "' target='_blank'>")
					.append(entity.getShortDescription() == null ? entity.getInterwikiLink() :
							HtmlUtils.htmlEscape(entity.getShortDescription()))
					.append("</a>");
		}

		// The wrapper is added after the loop, so an empty collection yields an empty div followed
		// by the clearing div.
		importedItemsLinks.insert(0, "<div class='importResultLinks'>");
		importedItemsLinks.append("</div><div style='clear: both;'></div>");
		return importedItemsLinks.toString();
	}

	public Event validateMapping(RequestContext context) throws Exception {
		ImportForm<?, ?> form = (ImportForm<?, ?>)getFormObject(context);
		// Forcing single mapping first means the required-field check sees the adjusted mapping.
		// Missing names are joined for the warning, e.g. ["Summary","Priority"] becomes
		// "Summary,Priority".
		form.forceSingleMappingIfNecessary();
		List<String> unmappedRequired = form.isAllRequiredFieldMapped();
		if (!CollectionUtils.isEmpty(unmappedRequired)) {
			GlobalMessages gm = getGlobalMessages(context);
			gm.warn("tracker.issues.import.error.unmapped.required.field", StringUtils.join(unmappedRequired, ","));
			return error();
		}
		return success();
	}
}
