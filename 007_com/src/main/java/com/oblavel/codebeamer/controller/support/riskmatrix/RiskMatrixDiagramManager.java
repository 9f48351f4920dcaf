/*
 * Builds a risk matrix as a grid of table cells from tracker items, and stores display settings
 * for each tracker. Links between requirement items and risk items are gathered from a requirement
 * tracker's reference fields or from the items that refer to a risk tracker's items. Each link
 * becomes a pair whose left side is the kind named by the command's count-based-on value.
 * populateTableModel places each pair in the cell whose likelihood and severity option ids match
 * the risk's values, then counts items per cell and colors each cell by the product of its two
 * values. Axis orientation and per-cell color overrides live in a JSON tracker attribute that
 * saveConfiguration writes and getConfig reads back.
 */
package com.oblavel.codebeamer.controller.support.riskmatrix;

import com.calsanix.jspwiki.plugin.PluginException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.support.riskmatrix.config.RiskMatrixColorException;
import com.oblavel.codebeamer.controller.support.riskmatrix.config.RiskMatrixConfig;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.text.html.TableModel;
import com.oblavel.codebeamer.text.html.TableModel.Cell;
import com.oblavel.codebeamer.wiki.plugins.riskmatrixdiagram.RiskMatrixDiagramCommand;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class RiskMatrixDiagramManager {

	/**
	 * Accepted reduction names; getValue tests only "before" and "after", so any other string,
	 * including "afterthenbefore", takes the after-then-before branch.
	 */
	public static final List<String> REDUCTIONS = Collections.unmodifiableList(Arrays.asList("before", "after", "afterthenbefore"));
	public static final String DEFAULT_REDUCTION = "before";
	/**
	 * Accepted count-based-on values; the code compares only against DEFAULT_COUNT_BASED_ON, so
	 * anything other than "requirement" is treated as risk-based.
	 */
	public static final List<String> COUNT_BASED_ON_VALUES = Collections.unmodifiableList(Arrays.asList("requirement", "risk"));
	public static final String DEFAULT_COUNT_BASED_ON = "requirement";
	/**
	 * Background and foreground colors keyed by the lower bound of likelihood × severity;
	 * floorEntry picks the band, so products 0–2 use the first entry, 3–14 the second, and 15 and
	 * up the third.
	 */
	public static TreeMap<Integer, Pair<String, String>> defaultColorIntervals = new TreeMap<Integer, Pair<String, String>>() {{
		put(0, Pair.of("#58dba0", "black"));
		put(3, Pair.of("#ffd9ab", "black"));
		put(15, Pair.of("#e57579", "black"));
	}};

	/**
	 * Tracker types that count as requirement trackers, both when classifying the diagram's
	 * tracker and when filtering the items that refer to a risk.
	 */
	public static List<TrackerTypeDto> allowedRequirementTrackerTypes = new ArrayList<TrackerTypeDto>(){{
		add(TrackerTypeDto.REQUIREMENT);
		add(TrackerTypeDto.USERSTORY);
		add(TrackerTypeDto.EPIC);
	}};

	/**
	 * Tracker attribute key whose value holds the JSON form of RiskMatrixConfig.
	 */
	public static final String RISK_MATRIX_CONFIGURATION = "riskMatrixConfiguration";

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private MessageSource messageSource;

	/**
	 * Passing null relations makes the main overload look them up; html false yields plain-text
	 * cell contents.
	 */
	public List<List<Cell>> getTableCellsWithoutHtml(UserDto user, TrackerDto tracker, TrackerDto riskTracker, RiskMatrixDiagramCommand command, Locale locale) throws PluginException {
		return getTableCells(user, tracker, riskTracker, command, null, false, locale);
	}
	public List<List<Cell>> getTableCells(UserDto user, TrackerDto tracker, TrackerDto riskTracker, RiskMatrixDiagramCommand command, Locale locale) throws PluginException {
		return getTableCells(user, tracker, riskTracker, command, null, true, locale);
	}
	/**
	 * Takes relations computed by the caller so they are not looked up again.
	 */
	public List<List<Cell>> getTableCellsWithoutHtml(UserDto user, TrackerDto tracker, TrackerDto riskTracker, RiskMatrixDiagramCommand command, List<Pair<TrackerItemDto, TrackerItemDto>> relations, Locale locale) throws PluginException {
		return getTableCells(user, tracker, riskTracker, command, relations, false, locale);
	}
	public List<List<Cell>> getTableCells(UserDto user, TrackerDto tracker, TrackerDto riskTracker, RiskMatrixDiagramCommand command, List<Pair<TrackerItemDto, TrackerItemDto>> relations, Locale locale) throws PluginException {
		return getTableCells(user, tracker, riskTracker, command, relations, true, locale);
	}
	/**
	 * Relations stay an empty list in demo mode, so the grid is built from axis options only.
	 * Returns null when populateTableModel finds no usable risk tracker.
	 */
	public List<List<Cell>> getTableCells(UserDto user, TrackerDto tracker, TrackerDto riskTracker, RiskMatrixDiagramCommand command, List<Pair<TrackerItemDto, TrackerItemDto>> relations, boolean html, Locale locale) throws PluginException {
		if (relations == null) {
			relations = new ArrayList<>();
			if (!command.isDemoMode()) {
				relations = findRelations(user, tracker, riskTracker, command);
			}
		}
		TableModel tableModel = populateTableModel(user, relations, command, tracker, html, locale);
		return (tableModel == null) ? null : tableModel.getCells();
	}
	/**
	 * Side effect: when the tracker is a risk tracker, the command's risk tracker id is set to it.
	 * Trackers of any other type yield an empty list.
	 */
	public List<Pair<TrackerItemDto, TrackerItemDto>> findRelations(UserDto user, TrackerDto tracker, TrackerDto riskTracker, RiskMatrixDiagramCommand command) {
		String countBasedOn = command.getCountBasedOn().toLowerCase();
		List<Pair<TrackerItemDto, TrackerItemDto>> relations = new ArrayList<>();
		// A branch is type-checked through the tracker it belongs to, but items are still read
		// from the branch itself.
		TrackerDto trackerToTypecheck = tracker.isBranch() ? BranchSupport.getInstance().findTrackerOfBranch(user, tracker) : tracker;
		TrackerTypeDto trackerType = trackerToTypecheck.getType();
		if (allowedRequirementTrackerTypes.contains(trackerType)) {
			// find risks from requirement tracker (requirement.risks)
			relations.addAll(findRelationsByRequirementTracker(user, tracker, riskTracker, countBasedOn));
		} else if (trackerType.equals(TrackerTypeDto.RISK)) {
			// find requirements from risk tracker (risk.requirements)
			command.setRiskTrackerId(tracker.getId());
			relations.addAll(findRelationsByRiskTracker(user, tracker, countBasedOn));
		}
		return relations;
	}
	/**
	 * In requirement mode with no relations and no demo mode there is nothing to draw, so null is
	 * returned. Otherwise the tracker of the first relation's risk item wins over the provided
	 * one. If the chosen tracker is not a risk tracker, the result is also null.
	 */
	public TrackerDto getRiskTracker(List<Pair<TrackerItemDto, TrackerItemDto>> relations, RiskMatrixDiagramCommand command, TrackerDto providedTracker, boolean basedOnRequirement) {
		if (relations.isEmpty() && basedOnRequirement && !command.isDemoMode()) {
			return null;
		}
		TrackerDto riskTracker = providedTracker;
		if (!command.isDemoMode() && !relations.isEmpty()) {
			// Only the first pair is inspected; the pair layout depends on count mode, with the
			// risk on the right for requirement-based counting and on the left otherwise.
			riskTracker = basedOnRequirement ? relations.get(0).getRight().getTracker() : relations.get(0).getLeft().getTracker();
		}
		if (!riskTracker.isRisk()) {
			return null;
		}
		return riskTracker;
	}
	private TableModel populateTableModel(UserDto user, List<Pair<TrackerItemDto, TrackerItemDto>> relations, RiskMatrixDiagramCommand command, TrackerDto providedTracker, boolean html, Locale locale) throws PluginException {
		// Any count-based-on value other than "requirement", in any letter case, selects
		// risk-based counting.
		boolean basedOnRequirement = command.getCountBasedOn().toLowerCase().equals(DEFAULT_COUNT_BASED_ON); // otherwise based on risk
		TrackerDto riskTracker = getRiskTracker(relations, command, providedTracker, basedOnRequirement);
		if (riskTracker == null) {
			return null;
		}
		List<RiskMatrixColorException> colorExceptions = null;
		boolean defaultReverseAxis = false;
		// Any failure reading the configuration is swallowed, leaving no color exceptions and a
		// non-reversed default axis.
		try {
			RiskMatrixConfig config = getConfig(riskTracker);
			colorExceptions = getColorExceptions(config);
			defaultReverseAxis = getDefaultReverseAxis(config);
		} catch (Exception e) {}
		TableModel tableModel = new TableModel();
		Set<Integer> riskIdsWithoutValues = new LinkedHashSet<>();
		Boolean reverseAxis = command.isReverseAxis();
		// An unset reverse-axis flag is filled from the stored default and written back to the
		// command, so later readers of the command see the value actually used.
		if (reverseAxis == null) {
			reverseAxis = defaultReverseAxis;
			command.setReverseAxis(defaultReverseAxis);
		}
		// Rows run from the highest option id down, so larger values appear at the top; columns
		// keep the ascending order of the TreeMap returned by getChoiceOptions.
		Map<Integer, String> yAxisIntervals = new TreeMap<Integer, String>(Collections.reverseOrder());
		// getChoiceOptions throws PluginException when the tracker has no options for an axis, and
		// that aborts the whole diagram.
		yAxisIntervals.putAll(reverseAxis ? getSeverityIntervals(riskTracker, locale) : getLikelihoodIntervals(riskTracker, locale));
		Map<Integer, String> xAxisIntervals = reverseAxis ? getLikelihoodIntervals(riskTracker, locale) : getSeverityIntervals(riskTracker, locale);
		// Only risk-based counting loads every item of the risk tracker, so risks with no linked
		// requirement still show in their cell.
		List<TrackerItemDto> allRiskItems = Collections.EMPTY_LIST;
		if (!basedOnRequirement) {
			allRiskItems = trackerItemManager.findByTracker(user, Collections.singletonList(riskTracker), null);
		}
		// Each row holds a label cell followed by one field cell per x-axis option; startNewRow
		// ends the row.
		for (Entry<Integer, String> yAxisInterval : yAxisIntervals.entrySet()) {
			String cellContent = html ? "<b>" + yAxisInterval.getKey().toString() + "</b> " + StringEscapeUtils.escapeHtml4(StringUtils.trim(yAxisInterval.getValue())) : (yAxisInterval.getKey().toString() + " " + StringUtils.trim(yAxisInterval.getValue()));
			tableModel.addTableCell(new Cell(cellContent).setCSSstyle("yAxisLabel"));
			for (Entry<Integer, String> xAxisInterval : xAxisIntervals.entrySet()) {
				List<Integer> riskItemIds = new ArrayList<>();
				List<Integer> itemIds = new ArrayList<>();
				// Every relation is re-evaluated for every cell. riskIdsWithoutValues is a set, so
				// a risk missing a value is recorded once despite the repeats.
				for (Pair<TrackerItemDto, TrackerItemDto> pair : relations) {
					TrackerItemDto riskItem = basedOnRequirement ? pair.getRight() : pair.getLeft();
					TrackerItemDto requirementItem = basedOnRequirement ? pair.getLeft() : pair.getRight();
					Integer xAxisItemValue = reverseAxis ? getLikelihoodValue(riskItem, command.getReduction()) : getSeverityValue(riskItem, command.getReduction());
					Integer yAxisItemValue = reverseAxis ? getSeverityValue(riskItem, command.getReduction()) : getLikelihoodValue(riskItem, command.getReduction());
					// A null or zero likelihood or severity marks the risk as lacking values; it
					// can never match an option key of 0 only if no such option exists.
					if (xAxisItemValue == null || xAxisItemValue.equals(0) || yAxisItemValue == null || yAxisItemValue.equals(0)) {
						riskIdsWithoutValues.add(riskItem.getId());
					}
					if (yAxisInterval.getKey().equals(yAxisItemValue) && xAxisInterval.getKey().equals(xAxisItemValue)) {
						Integer requirementId = requirementItem.getId();
						// Ids are deduplicated per cell, so a requirement linked to two risks in
						// the same cell counts once.
						if (!itemIds.contains(requirementId)) {
							itemIds.add(requirementId);
						}
						Integer riskId = riskItem.getId();
						// Risk ids are collected only in risk-based mode; in requirement mode the
						// cell shows just the requirement count.
						if (!basedOnRequirement && !riskItemIds.contains(riskId)) {
							riskItemIds.add(riskId);
						}
					}
				}
				if (!basedOnRequirement) {
					for (TrackerItemDto allRiskItem : allRiskItems) {
						Integer allRiskItemId = allRiskItem.getId();
						Integer xAxisItemValue = reverseAxis ? getLikelihoodValue(allRiskItem, command.getReduction()) : getSeverityValue(allRiskItem, command.getReduction());
						Integer yAxisItemValue = reverseAxis ? getSeverityValue(allRiskItem, command.getReduction()) : getLikelihoodValue(allRiskItem, command.getReduction());
						if (xAxisItemValue == null || xAxisItemValue.equals(0) || yAxisItemValue == null || yAxisItemValue.equals(0)) {
							riskIdsWithoutValues.add(allRiskItemId);
						}
						if (yAxisInterval.getKey().equals(yAxisItemValue) && xAxisInterval.getKey().equals(xAxisItemValue) && !riskItemIds.contains(allRiskItemId)) {
							riskItemIds.add(allRiskItemId);
						}
					}
				}
				Cell cell = new Cell(getCellContentHtml(itemIds, riskItemIds, html));
				cell.setCSSstyle("field");
				Integer yAxisValue = yAxisInterval.getKey();
				Integer xAxisValue = xAxisInterval.getKey();
				// Axis values are mapped back to likelihood and severity so that colors and data
				// attributes do not depend on orientation.
				Integer likelihoodValue = reverseAxis ? xAxisValue : yAxisValue;
				Integer severityValue = reverseAxis ? yAxisValue : xAxisValue;
				setColorDataForCell(cell, likelihoodValue, severityValue, colorExceptions);
				cell.setData("likelihood", likelihoodValue);
				cell.setData("severity", severityValue);
				tableModel.addTableCell(cell);
			}
			tableModel.startNewRow();
		}
		// The bottom row starts with an empty corner cell under the row labels, then the x-axis
		// labels.
		tableModel.addTableCell(new Cell("").setCSSstyle("xAxisLabel"));
		for (Entry<Integer, String> xAxisInterval : xAxisIntervals.entrySet()) {
			String cellContent = html ? "<b>" + xAxisInterval.getKey().toString() + "</b> " + StringEscapeUtils.escapeHtml4(StringUtils.trim(xAxisInterval.getValue())) : (xAxisInterval.getKey().toString() + " " + StringUtils.trim(xAxisInterval.getValue()));
			tableModel.addTableCell(new Cell(cellContent).setCSSstyle("xAxisLabel"));
		}
		// The final row holds a single cell: empty when every risk had values, otherwise a
		// localized warning with the count of risks missing values.
		tableModel.startNewRow();
		String cellContent = "";
		if (!riskIdsWithoutValues.isEmpty()) {
			cellContent = html ? (
					"<span class=\"warning\">"
						+ messageSource.getMessage("tracker.riskMatrix.without.values", null, locale) + ": "
						+ "<span title=\"" + messageSource.getMessage("tracker.riskMatrix.without.values.tooltip", null, locale) + "\" class=\"item\" data-item-ids=\"" + StringUtils.join(riskIdsWithoutValues) + "\">" + riskIdsWithoutValues.size() + "</span>"
					+ "</span>"
				) : (messageSource.getMessage("tracker.riskMatrix.without.values", null, locale) + ": " + riskIdsWithoutValues.size());
		}
		tableModel.addTableCell(new Cell(cellContent));
		return tableModel;
	}
	/**
	 * Returns "" for an empty cell. Otherwise the count reads "risks / requirements" when risk ids
	 * exist; for example, risks [7, 9] and requirements [1, 2, 3] give "2 / 3". The HTML span
	 * carries the risk ids when present, otherwise the requirement ids.
	 */
	private String getCellContentHtml(List<Integer> itemIds, List<Integer> riskItemIds, boolean html) {
		if (itemIds.isEmpty() && riskItemIds.isEmpty()) {
			return "";
		}
		String count = "";
		if (!riskItemIds.isEmpty()) {
			count += Integer.valueOf(riskItemIds.size()).toString() + " / ";
		}
		count += Integer.valueOf(itemIds.size()).toString();
		return html ? "<span class='item' data-item-ids='" + (riskItemIds.isEmpty() ? StringUtils.join(itemIds) : StringUtils.join(riskItemIds)) + "'>" + count + "</span>" : count;
	}
	/**
	 * Scans every dynamic-choice field of every item in the tracker. Each referenced item is
	 * reloaded with findById to read its tracker. With no riskTracker given, any item in a
	 * RISK-type tracker is accepted; otherwise only items from that exact tracker are accepted.
	 */
	private List<Pair<TrackerItemDto, TrackerItemDto>> findRelationsByRequirementTracker(UserDto user, TrackerDto tracker, TrackerDto riskTracker, String countBasedOn) {
		List<Pair<TrackerItemDto, TrackerItemDto>> relations = new ArrayList<>();
		TrackerDto trackerToTypecheck = tracker.isBranch() ? BranchSupport.getInstance().findTrackerOfBranch(user, tracker) : tracker;
		// The layout comes from the type-checked (base) tracker, while items are fetched by the
		// original tracker id.
		TrackerLayoutDto layout = trackerManager.getBasicLayout(trackerToTypecheck.getId());
		List<TrackerItemDto> requirements = trackerItemManager.findByTracker(user, Collections.singletonList(tracker.getId()), null);
		for (TrackerItemDto requirement : requirements) {
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				if (field.isDynamicChoice()) {
					Object values = field.getValue(requirement);
					// Only list-valued fields are read; single references and non-item entries are
					// skipped.
					if (values != null && values instanceof List) {
						for (Object value : (List<?>) values) {
							if (value != null && value instanceof TrackerItemDto) {
								TrackerItemDto item = (TrackerItemDto) value;
								TrackerItemDto riskItem = trackerItemManager.findById(user, item.getId());
								TrackerDto itemTracker = riskItem.getTracker();
								if (itemTracker != null) {
									TrackerTypeDto itemType = itemTracker.getType();
									if (riskTracker == null) {
										if (itemType != null && itemType.equals(TrackerTypeDto.RISK)) {
											// Pair order follows the count mode: requirement first
											// for requirement-based counting, risk first
											// otherwise, which matches how populateTableModel
											// unpacks the pair.
											if (countBasedOn.equals(DEFAULT_COUNT_BASED_ON)) {
												relations.add(Pair.of(requirement, riskItem));
											} else {
												relations.add(Pair.of(riskItem, requirement));
											}
										}
									} else if (itemTracker.equals(riskTracker)) {
										if (countBasedOn.equals(DEFAULT_COUNT_BASED_ON)) {
											relations.add(Pair.of(requirement, riskItem));
										} else {
											relations.add(Pair.of(riskItem, requirement));
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return relations;
	}
	/**
	 * Reports whether any field of the tracker's layout may point at risks. A field qualifies if a
	 * reference filter of tracker-item type has a name that parses to the RISK type id, or if it
	 * references a tracker that is a risk tracker. Returns false when there is no layout.
	 */
	public boolean hasTrackerRiskRelation(UserDto user, TrackerDto tracker) {
		TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker.getId());
		if (layout != null) {
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				Collection<? extends ReferenceFilterDto> referenceFilters = field.getReferenceFilters();
				if (referenceFilters != null && !referenceFilters.equals(Collections.EMPTY_LIST)) {
					for (ReferenceFilterDto referenceFilter : referenceFilters) {
						if (referenceFilter != null) {
							if (EntityCache.TRACKER_ITEM_TYPE.equals(referenceFilter.getTypeId())) {
								try {
									// Filter names that are not numeric are ignored, and the
									// search moves on to the filter's reference.
									Integer typeId = Integer.valueOf(referenceFilter.getName());
									if (TrackerTypeDto.RISK.getId().equals(typeId)) {
										return true;
									}
								} catch (NumberFormatException e) { }
							}
							ReferenceDto reference = referenceFilter.getReference();
							if (reference != null) {
								TrackerDto referenceTracker = trackerManager.findById(user, reference.getId());
								if (referenceTracker != null && referenceTracker.isRisk()) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}
	/**
	 * For each risk in the tracker, the items that refer to it are fetched, restricted to the
	 * allowed requirement tracker types. A risk with no referring requirement adds no pair.
	 */
	private List<Pair<TrackerItemDto, TrackerItemDto>> findRelationsByRiskTracker(UserDto user, TrackerDto tracker, String countBasedOn) {
		List<Pair<TrackerItemDto, TrackerItemDto>> relations = new ArrayList<>();
		List<TrackerItemDto> risks = trackerItemManager.findByTracker(user, Collections.singletonList(tracker.getId()), null);
		for (TrackerItemDto risk : risks) {
			List<TrackerItemDto> requirements = trackerItemDao.getReferringIssues(user, risk.getId(), null, allowedRequirementTrackerTypes, null, null, 0);
			if (!requirements.isEmpty()) {
				for (TrackerItemDto requirement : requirements) {
					if (countBasedOn.equals(DEFAULT_COUNT_BASED_ON)) {
						relations.add(Pair.of(requirement, risk));
					} else {
						relations.add(Pair.of(risk, requirement));
					}
				}
			}
		}
		return relations;
	}
	/**
	 * Maps each option id of the given choice field to its name. The ids are the axis values that
	 * item values are compared with. Throws PluginException with a localized message when the
	 * field has no options. The TreeMap returns the ids in ascending order.
	 */
	private TreeMap<Integer, String> getChoiceOptions(TrackerDto tracker, Integer choiceFieldId, Locale locale) throws PluginException {
		Map<Integer, String> options = new HashMap<>();
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceFields = trackerManager.getTrackerChoiceOptions(tracker);
		final Map<Object, TrackerChoiceOptionDto> choiceOptions = choiceFields.get(TrackerLayoutLabelDto.getChoiceFieldId(choiceFieldId));
		if (choiceOptions != null) {
			for (Entry<Object, TrackerChoiceOptionDto> entry : choiceOptions.entrySet()) {
				TrackerChoiceOptionDto choiceOption = entry.getValue();
				options.put(choiceOption.getId(), choiceOption.getName());
			}
		}
		if (options.isEmpty()) {
			throw new PluginException(messageSource.getMessage("tracker.riskMatrix.missing.fields.warning", null, locale) + ": " + tracker.toString());
		}
		return new TreeMap<Integer, String>(options);
	}
	/**
	 * Choice field 0 supplies the likelihood axis and field 1 the severity axis, matching
	 * getLabel.
	 */
	private TreeMap<Integer, String> getLikelihoodIntervals(TrackerDto riskTracker, Locale locale) throws PluginException {
		return getChoiceOptions(riskTracker, 0, locale);
	}
	private TreeMap<Integer, String> getSeverityIntervals(TrackerDto riskTracker, Locale locale) throws PluginException {
		return getChoiceOptions(riskTracker, 1, locale);
	}
	public String getLikelihoodLabel(TrackerDto tracker) {
		return getLabel(tracker, 0);
	}
	public String getSeverityLabel(TrackerDto tracker) {
		return getLabel(tracker, 1);
	}
	/**
	 * Falls back to "Likelihood" or "Severity" when the layout, the field or its name is missing.
	 */
	private String getLabel(TrackerDto tracker, int choiceFieldId) {
		int fieldId = TrackerLayoutLabelDto.getChoiceFieldId(choiceFieldId);
		String label = choiceFieldId == 0 ? "Likelihood" : "Severity";
		TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker.getId());
		if (layout == null) {
			return label;
		}
		TrackerLayoutLabelDto field = layout.getField(fieldId);
		if (field == null) {
			return label;
		}
		return field.getName() == null ? label : field.getName();
	}
	/**
	 * A missing attribute or JSON that fails to parse yields a default RiskMatrixConfig instead of
	 * an error.
	 */
	public RiskMatrixConfig getConfig(TrackerDto tracker) throws ParseException {
		RiskMatrixConfig config = new RiskMatrixConfig();
		String value = (String) tracker.getAttributeAs(RISK_MATRIX_CONFIGURATION, 0);
		if (value != null) {
			ObjectMapper mapper = new ObjectMapper();
			TypeReference<RiskMatrixConfig> valueType = new TypeReference<RiskMatrixConfig>() {};
			try {
				config = mapper.readValue(value, valueType);
			} catch (Exception e) {
				return config;
			}
		}
		return config;
	}
	/**
	 * Collapses an empty list to null, so callers can test only for null; any exception while
	 * reading also gives null.
	 */
	public List<RiskMatrixColorException> getColorExceptions(RiskMatrixConfig config) {
		try {
			List<RiskMatrixColorException> colorExceptions = config.getColorExceptions();
			if (colorExceptions == null || colorExceptions.isEmpty()) {
				return null;
			}
			return colorExceptions;
		} catch (Exception e) {
			return null;
		}
	}
	public boolean getDefaultReverseAxis(RiskMatrixConfig config) {
		try {
			return config.isDefaultReverseAxis();
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * The default color comes from the product band. For example, likelihood 2 × severity 4 = 8
	 * falls in the band starting at 3. bgColorByDefault keeps that default while backgroundColor
	 * and foregroundColor may be overridden. A later matching exception overwrites an earlier one.
	 */
	private void setColorDataForCell(Cell cell, Integer likelihoodValue, Integer severityValue, List<RiskMatrixColorException> colorExceptions) {
		// Both values come from option keys, which are never null here, so the unboxing multiply
		// has operands.
		Integer riskValue = likelihoodValue * severityValue;
		Entry<Integer, Pair<String, String>> entry = defaultColorIntervals.floorEntry(riskValue);
		if (entry != null) {
			Pair<String, String> colors = entry.getValue();
			if (colors != null) {
				cell.setData("bgColorByDefault", colors.getLeft());
				cell.setData("backgroundColor", colors.getLeft());
				cell.setData("foregroundColor", colors.getRight());
			}
		}
		if (colorExceptions != null) {
			for (RiskMatrixColorException colorException : colorExceptions) {
				if (colorException.getLikelihoodValue().equals(likelihoodValue) && colorException.getSeverityValue().equals(severityValue)) {
					cell.setData("backgroundColor", colorException.getBackgroundColor());
					cell.setData("foregroundColor", colorException.getForegroundColor());
				}
			}
		}
	}
	/**
	 * Likelihood is read from custom field 4 before reduction and custom field 8 after reduction;
	 * severity uses fields 5 and 9.
	 */
	private Integer getLikelihoodValue(TrackerItemDto risk, String reduction) {
		return getValue(risk, 4, 8, reduction);
	}
	private Integer getSeverityValue(TrackerItemDto risk, String reduction) {
		return getValue(risk, 5, 9, reduction);
	}
	/**
	 * Values are parsed as floats and truncated, so "3.7" gives 3. A null field counts as 0, and a
	 * non-numeric string makes Float.parseFloat throw NumberFormatException. In the fallback mode,
	 * an after value of 0 falls back to the before value; for example, before 3 and after 0 give
	 * 3, and before 3 and after 2 give 2.
	 */
	private Integer getValue(TrackerItemDto risk, int beforeValueIndex, int afterValueIndex, String reduction) {
		String beforeReduction = risk.getCustomField(beforeValueIndex);
		String afterReduction = risk.getCustomField(afterValueIndex);
		Integer beforeReductionValue = beforeReduction != null ? (int) Float.parseFloat(beforeReduction) : 0;
		Integer afterReductionValue = afterReduction != null ? (int) Float.parseFloat(afterReduction) : 0;
		if (reduction.toLowerCase().equals("before")) {
			return beforeReductionValue;
		} else if (reduction.toLowerCase().equals("after")) {
			return afterReductionValue;
		} else {
			if (afterReductionValue.equals(0)) {
				return beforeReductionValue;
			} else {
				return afterReductionValue;
			}
		}
	}
	/**
	 * Replaces the whole stored configuration; a null reverseAxis is saved as false. The attribute
	 * is set on the object returned by tracker.clone() and then persisted with
	 * trackerManager.update, so the result can be read back by getConfig.
	 */
	public void saveConfiguration(UserDto user, TrackerDto tracker, Boolean reverseAxis, JsonNode colorData) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException, JsonProcessingException {
		List<RiskMatrixColorException> colorExceptionsMap = populateColorExceptionsMap(colorData);
		tracker = (TrackerDto) tracker.clone();
		RiskMatrixConfig config = new RiskMatrixConfig();
		config.setDefaultReverseAxis(Boolean.TRUE.equals(reverseAxis));
		config.setColorExceptions(colorExceptionsMap);
		ObjectMapper mapper = new ObjectMapper();
		String value = mapper.writeValueAsString(config);
		tracker.setAttribute(RISK_MATRIX_CONFIGURATION, value);
		trackerManager.update(user, tracker, null);
	}
	/**
	 * A non-array node yields an empty list. Each array element must provide likelihood, severity,
	 * backgroundColor and color keys; "color" becomes the foreground color.
	 */
	private List<RiskMatrixColorException> populateColorExceptionsMap(JsonNode colorData) {
		List<RiskMatrixColorException> result = new ArrayList<>();
		if (colorData.isArray()) {
			for (JsonNode field : colorData) {
				RiskMatrixColorException colorException = new RiskMatrixColorException();
				colorException.setLikelihoodValue(field.get("likelihood").asInt());
				colorException.setSeverityValue(field.get("severity").asInt());
				colorException.setBackgroundColor(field.get("backgroundColor").asText());
				colorException.setForegroundColor(field.get("color").asText());
				result.add(colorException);
			}
		}
		return result;
	}
}
