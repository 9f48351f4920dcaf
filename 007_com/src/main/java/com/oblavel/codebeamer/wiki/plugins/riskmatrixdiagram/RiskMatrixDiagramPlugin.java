/*
 * Builds the model for a wiki plugin that draws a risk matrix from a tracker and an optional
 * separate risk tracker. populateModel resolves both trackers and has validateParameters check
 * their types and reset unknown option values to defaults. It then obtains relations (skipped in
 * demo mode) and the table cells from RiskMatrixDiagramManager, and sets the axis labels and
 * layout values the template needs. Every failure inside populateModel surfaces as a
 * PluginException.
 */
package com.oblavel.codebeamer.wiki.plugins.riskmatrixdiagram;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.riskmatrix.RiskMatrixDiagramManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.text.html.TableModel;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractTrackerKeyCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.base.ImportableWikiPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.validation.DataBinder;

@Component
public class RiskMatrixDiagramPlugin extends AbstractTrackerKeyCommandWikiPlugin<RiskMatrixDiagramCommand> implements ImportableWikiPlugin {

	private static final String TEMPLATE_FILENAME = "riskMatrixDiagram-plugin.vm";

	public static final String RISK_TRACKER_PARAM = "riskTracker";

	@Autowired
	private RiskMatrixDiagramManager manager;

	public RiskMatrixDiagramCommand createCommand() throws PluginException
	{
		return new RiskMatrixDiagramCommand();
	}
	
	@Override
	protected Map populateModel(DataBinder binder, RiskMatrixDiagramCommand command, Map dummy)
			throws PluginException {
		
		UserDto user = getUser();
		HttpServletRequest request = this.getWikiContext().getHttpRequest();
		MessageSource messageSource = ControllerUtils.getMessageSource(request);
		Locale locale = request.getLocale();
		
		try {
			TrackerDto tracker = this.getTracker(command);
			// The risk tracker is resolved from its own parameter and may be null; validation only
			// checks its type when it is present.
			TrackerDto providedRiskTracker = this.getTracker(command, RISK_TRACKER_PARAM);
			
			this.validateParameters(command, request, tracker, providedRiskTracker);
			
			List<Pair<TrackerItemDto, TrackerItemDto>> relations = new ArrayList<>();
			// Demo mode leaves relations empty, and the cells and risk tracker are still computed
			// from that empty list.
			if (!command.isDemoMode()) {
				relations = this.manager.findRelations(user, tracker, providedRiskTracker, command);
			} 
			List<List<TableModel.Cell>> tableModel = this.manager.getTableCells(user, tracker, providedRiskTracker, command, relations, locale);
			
			Map<String, Object> model = new HashMap<>();
			
			model.put("contextPath", this.getContextPath());
			model.put("command", command);
			model.put("tableModel", tableModel);
			
			// Counts exclude one row and one column of the cell grid, e.g. a 6×6 grid gives rows 5
			// and cols 5.
			model.put("rows", tableModel == null ? 0 : (tableModel.size() - 1));
			model.put("cols", tableModel == null ? 0 : (tableModel.get(0).size() - 1));
			
			// The final flag is true only when the count basis is "requirement" in any letter
			// case; validation has already replaced unknown values with that default.
			TrackerDto riskTracker = this.manager.getRiskTracker(relations, command, tracker, command.getCountBasedOn().toLowerCase().equals("requirement"));
			if (riskTracker == null) {
				throw new PluginException(messageSource.getMessage("tracker.riskMatrix.no.relation.warning", null, locale));
			}
			// Defaults the axis setting before the ternaries below unbox it, which would otherwise
			// throw on null. With false, severity goes on the X axis and likelihood on the Y axis.
			if (command.isReverseAxis() == null) {
				command.setReverseAxis(Boolean.FALSE);
			}
			
			String xAxisLabel = command.isReverseAxis() ? this.manager.getLikelihoodLabel(riskTracker) : this.manager.getSeverityLabel(riskTracker);
			String yAxisLabel = command.isReverseAxis() ? this.manager.getSeverityLabel(riskTracker) : this.manager.getLikelihoodLabel(riskTracker);
			// Looks up a localized field label keyed by the field name and falls back to the raw
			// name when no message exists.
			model.put("xAxisLabel", messageSource.getMessage("tracker.field." + xAxisLabel + ".label", null, xAxisLabel, locale));
			model.put("yAxisLabel", messageSource.getMessage("tracker.field." + yAxisLabel + ".label", null, yAxisLabel, locale));
			
			model.put("initialTrackerType", tracker.getType());
			
			// Y-axis position class depends on export mode
			CodeBeamerWikiContext codebeamerWikiContext = (CodeBeamerWikiContext)this.getWikiContext();
			if (codebeamerWikiContext.isExportMode()) {
				model.put("yAxisExtraClass", "y-axis-position-export");
			} else {
				model.put("yAxisExtraClass", "y-axis-position");
			}
			
			return model;
		} catch (Exception e) {
			throw new PluginException(e.getMessage());
		}
	}

	/**
	 * The main tracker must have a type that is either an allowed requirement tracker type or
	 * RISK; a risk tracker, when given, must be RISK.
	 */
	private void validateParameters(RiskMatrixDiagramCommand command, HttpServletRequest request, TrackerDto tracker, TrackerDto riskTracker) throws PluginException {
		MessageSource messageSource = ControllerUtils.getMessageSource(request);
		Locale locale = request.getLocale();

		if (tracker == null) {
			throw new PluginException(messageSource.getMessage("tracker.riskMatrix.invalid.tracker.warning", null, locale));
		}
		
		TrackerTypeDto type = tracker.getType();
		if (type == null || (
				!RiskMatrixDiagramManager.allowedRequirementTrackerTypes.contains(type) &&
				!type.equals(TrackerTypeDto.RISK))) {
			throw new PluginException(messageSource.getMessage("tracker.riskMatrix.tracker.type.warning", null, locale));
		}
		
		
		if (riskTracker != null) {
			TrackerTypeDto riskType = riskTracker.getType();
			if (riskType == null || !riskType.equals(TrackerTypeDto.RISK)) {
				throw new PluginException(messageSource.getMessage("tracker.riskMatrix.invalid.tracker.type.warning", null, locale));
			}
		}
		
		// Option values are compared in lowercase, so a value whose lowercase form is allowed is
		// kept exactly as written, and any other value is replaced by its default.
		if (!RiskMatrixDiagramManager.REDUCTIONS.contains(command.getReduction().toLowerCase())) {
			command.setReduction("before");
		}
		
		if (!RiskMatrixDiagramManager.COUNT_BASED_ON_VALUES.contains(command.getCountBasedOn().toLowerCase())) {
			command.setCountBasedOn("requirement");
		}
	}

	@Override
	protected String getTemplateFilename() {
		return TEMPLATE_FILENAME;
	}

	@Override
	public Map<String, Integer> getReferenceParameterMappings() {
		// Maps the id parameters to the tracker entity type in EntityCache.
		return new HashMap<String, Integer>() {{
			put("riskTrackerId", EntityCache.TRACKER_TYPE);
			put("trackerId", EntityCache.TRACKER_TYPE);
		}};
	}

}
