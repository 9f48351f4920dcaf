/*
 * Serves the bubble chart page for a release, where each open or closed issue of the release is a
 * bubble placed by two numeric fields and sized by a third. getChart takes the three field ids and
 * the showClosed flag from the form; if none are given, it falls back to settings stored in a
 * per-release cookie as URL-encoded JSON. It loads the release's issues, puts the locale-sorted
 * list of selectable fields into the model, and, once dimensions are known, adds the chart markup
 * and a per-issue colour legend. computePossibleFields is used twice: once for the field list and
 * once to look up the axis labels.
 */
package com.oblavel.codebeamer.controller.agile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.chart.ChartDataCalculator;
import com.oblavel.codebeamer.chart.renderer.BubbleChartSupport;
import com.oblavel.codebeamer.chart.renderer.HashColorSupplier;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.utils.CookieUtils;

import java.awt.Color;
import java.net.URLDecoder;
import java.text.Collator;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class BubbleChartController {
	private static final Logger logger = Logger.getLogger(BubbleChartController.class);

	/**
	 * Placeholders are filled in order: release id, x, y and size field ids (%d), showClosed (%b),
	 * then the x and y labels (%s). For example, release 5 with fields 10, 12 and 14, showClosed
	 * false and labels A and B gives "releaseId='5' xAxisFieldId='10' yAxisFieldId='12'
	 * bubbleSizeFieldId='14' ... showClosed='false' xAxisLabel='A' yAxisLabel='B'".
	 */
	private static final String CHART_MARKUP_TEMPLATE = "[{BubbleVisualization releaseId='%d' xAxisFieldId='%d' yAxisFieldId='%d' bubbleSizeFieldId='%d' width='700' height='350' showClosed='%b' xAxisLabel='%s' yAxisLabel='%s'}]";
	private static final String JSP = "/agile/bubbleChart.jsp";
	// field ids that are never offered as chart dimensions
	private static final List<Integer> IGNORED_FIELDS = Lists.newArrayList(Integer.valueOf(0), Integer.valueOf(85));
	/**
	 * One cookie per release, e.g. task id 42 reads the cookie "codebeamer.agile.bubbleChart.42".
	 */
	private static final String COOKIE_NAME_TEMPLATE = "codebeamer.agile.bubbleChart.%d";

	@Autowired
	private ChartDataCalculator chartDataCalculator;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@ModelAttribute("command")
	public final BubbleChartForm getForm() {
		return new BubbleChartForm();
	}

	@RequestMapping(value="/bubblechart/chart.spr", method = RequestMethod.GET)
	public String getChart(final HttpServletRequest request, @ModelAttribute("command") final BubbleChartForm form, final Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// The cookie is consulted only when the request carries no dimension ids, so explicit
		// request values take precedence over stored ones.
		if (!form.hasDimensionIds()) {
			readSettings(request, form);
		}

		Collection<TrackerItemDto> issues = chartDataCalculator.getIssuesByRelease(user, form.getTask_id(), true);

		populateModel(request, model, user, form.getTask_id(), issues);

		if (form.hasDimensionIds()) {
			String xLabel = "";
			String yLabel = "";

			// The labels stay empty strings when the release has no issues, because there are then
			// no fields to match the ids against.
			if (!issues.isEmpty()) {
				List<TrackerLayoutLabelDto> fields = computePossibleFields(issues, user);
				for (TrackerLayoutLabelDto field : fields) {
					if (field.getId().equals(form.getxAxisFieldId())) {
						xLabel = field.getLabel();
					} else if (field.getId().equals(form.getyAxisFieldId())) {
						yLabel = field.getLabel();
					}
				}
			}

			String markup = String.format(CHART_MARKUP_TEMPLATE,
							form.getTask_id(),
							form.getxAxisFieldId(),
							form.getyAxisFieldId(),
							form.getBubbleSizeFieldId(),
							form.isShowClosed(),
							xLabel,
							yLabel);

			model.addAttribute("chart", markup);

			// Closed issues are dropped only after the markup is built, so this filter affects
			// only the colour legend.
			if (!form.isShowClosed()) {
				issues = filterClosed(issues);
			}

			Map<TrackerItemDto, String> colorMap = buildLegend(user, form, issues);

			model.addAttribute("colorMap", colorMap);
		}

		return JSP;
	}

	private List<TrackerItemDto> filterClosed(Collection<TrackerItemDto> issues) {
		List<TrackerItemDto> onlyOpen = Lists.newArrayList(Collections2.filter(issues, new Predicate<TrackerItemDto>() {
			@Override
			public boolean apply(TrackerItemDto issue) {
				return !issue.isResolvedOrClosed();
			}
		}));
		return onlyOpen;
	}

	private Map<TrackerItemDto, String> buildLegend(UserDto user, final BubbleChartForm form, final Collection<TrackerItemDto> issues) {
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

		Map<TrackerItemDto, String> colorMap = new HashMap<TrackerItemDto, String>();
		for (TrackerItemDto issue : issues) {
			boolean anyNull = isAnyNull(form, fieldHandler, issue);

			// Issues lacking a value for any of the three dimensions get no legend entry.
			if (anyNull) {
				continue;
			}

			String rgb = computeRgb(issue);

			colorMap.put(issue, rgb);
		}
		return colorMap;
	}

	/**
	 * Resolves each of the three form field ids against the issue's own layout and reports whether
	 * any of the three values comes back null.
	 */
	private boolean isAnyNull(final BubbleChartForm form, TrackerItemFieldHandler fieldHandler, TrackerItemDto issue) {
		TrackerLayoutLabelDto xField = fieldHandler.getItemFieldById(issue, form.getxAxisFieldId());
		TrackerLayoutLabelDto yField = fieldHandler.getItemFieldById(issue, form.getyAxisFieldId());
		TrackerLayoutLabelDto bubbleSizeField = fieldHandler.getItemFieldById(issue, form.getBubbleSizeFieldId());

		Number x = BubbleChartSupport.getFieldValue(issue, xField);
		Number y = BubbleChartSupport.getFieldValue(issue, yField);
		Number bubbleSize = BubbleChartSupport.getFieldValue(issue, bubbleSizeField);

		boolean anyNull = x == null || y == null || bubbleSize == null;
		return anyNull;
	}

	private String computeRgb(TrackerItemDto issue) {
		Color color = new HashColorSupplier().getColor(issue);
		// getRGB packs alpha into the top byte, and substring(2) cuts off its two hex digits. For
		// an opaque red, 0xFFFF0000 becomes "ffff0000" and then "ff0000".
		String rgb = Integer.toHexString(color.getRGB());
		rgb = rgb.substring(2, rgb.length());
		return rgb;
	}

	private void populateModel(HttpServletRequest request, Model model, UserDto user, Integer releaseId, Collection<TrackerItemDto> issues) {
		TrackerItemDto release = trackerItemManager.findById(user, releaseId);

		List<TrackerLayoutLabelDto> possibleFields = computePossibleFields(issues, user);

		final Collator collator = Collator.getInstance(ControllerUtils.getLocale(request));
		// Sorting uses a Collator for the request's locale, so labels are ordered by that
		// language's rules rather than by raw character codes.
		Collections.sort(possibleFields, new Comparator<TrackerLayoutLabelDto>() {
			@Override
			public int compare(TrackerLayoutLabelDto field1, TrackerLayoutLabelDto field2) {
				return collator.compare(field1.getLabel(), field2.getLabel());
			}
		});

		model.addAttribute("possibleFields", possibleFields);
		model.addAttribute("task_id", releaseId);
		model.addAttribute("subject", release);
	}

	private List<TrackerLayoutLabelDto> computePossibleFields(final Collection<TrackerItemDto> issues, UserDto user) {
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

		// A set gathers the fields of all the issues' layouts, so a field occurring in several
		// layouts collapses into one entry under the set's equality. An empty issue collection
		// yields an empty list.
		Set<TrackerLayoutLabelDto> fieldUnion = new HashSet<TrackerLayoutLabelDto>();

		for (TrackerItemDto issue : issues) {
			ReadOnlyLayoutDto layout = fieldHandler.getItemLayout(issue);
			TrackerLayoutDto filteredLayout = fieldHandler.filterFields(layout, issue, 1);
			List<TrackerLayoutLabelDto> fields = filteredLayout.getFields();
			fieldUnion.addAll(fields);
		}

		List<TrackerLayoutLabelDto> possibleFields = Lists.newArrayList(Collections2.filter(fieldUnion, new Predicate<TrackerLayoutLabelDto>() {
			@Override
			public boolean apply(TrackerLayoutLabelDto field) {
				// Only fields whose input type is 1 or 2 are kept, minus the ids in
				// IGNORED_FIELDS.
				if (field.getInputType() != 1 && field.getInputType() != 2) {
					return false;
				}
				return !IGNORED_FIELDS.contains(field.getId());
			}
		}));
		return possibleFields;
	}

	private void readSettings(HttpServletRequest request, BubbleChartForm form) {
		Map<String, Object> values = readCookie(request, form.getTask_id());

		// A null map, meaning there was no cookie or it could not be parsed, leaves the form
		// unchanged.
		if (values != null) {
			form.setxAxisFieldId((Integer)values.get("xAxisFieldId"));
			form.setyAxisFieldId((Integer)values.get("yAxisFieldId"));
			form.setBubbleSizeFieldId((Integer)values.get("bubbleSizeFieldId"));
			form.setShowClosed((Boolean)values.get("showClosed"));
		}
	}

	private Map<String, Object> readCookie(HttpServletRequest request, Integer taskId) {
		// Despite its name, getCookieName returns the cookie's value, or whatever CookieUtils
		// yields when the cookie is absent.
		String storedValue = getCookieName(request, taskId);

		return deodeSettings(storedValue);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> deodeSettings(String storedValue) {
		Map<String, Object> values = null;

		if (storedValue != null) {
			try {
				// The stored value is URL-decoded first and then parsed as a JSON object into a
				// map.
				String decoded = URLDecoder.decode(storedValue, "utf-8");

				ObjectMapper mapper = new ObjectMapper();
				values = mapper.readValue(decoded, Map.class);
			} catch (Exception e) {
				// Any decoding or parsing failure is logged at debug level only and leads to a
				// null result, which the caller treats as "no stored settings".
				logger.debug("couldn't parse stored value <" + storedValue + ">", e);
			}
		}
		return values;
	}

	private String getCookieName(HttpServletRequest request, Integer taskId) {
		return CookieUtils.getCookieValue(request, String.format(COOKIE_NAME_TEMPLATE, taskId));
	}
}
