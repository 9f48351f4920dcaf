/*
 * Renders the chart-type picker for a chart widget. Each request copies a fixed table of chart
 * thumbnails, marks the copy whose mode equals the attribute's current mode and gives each copy a
 * localized title describing the query grouping that chart needs. The list, the current mode, the
 * picker script URL, the widget editor endpoint and the dashboard id go into a Velocity context
 * for the chart-editor-rendering-mode template. getTitleKey maps each entry's grouping support to
 * a message key.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.google.common.collect.ImmutableMap;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ChartEditorRenderingModeAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.ChartEditorRenderingMode;
import com.oblavel.codebeamer.dashboard.component.widgets.common.editor.shared.ChartImageDto;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renders a chart editor rendering mode field editor.
 *
 *
 */
@Component
@Qualifier("chartEditorRenderingModeRenderer")
public class ChartEditorRenderingModeRenderer implements WidgetEditorFieldRenderer<ChartEditorRenderingModeAttribute> {

    private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

    private static final String CHART_SELECTOR_JS_URL = "/js/dashboard/chartSelector.js";

    private static final String TEMPLATE = "chart-editor-rendering-mode-editor.vm";

    /**
     * Each entry holds an image path, a mode, the flag that render sets to true for the current
     * mode, a comma list of supported group counts, whether date grouping is supported, and an
     * empty title that render replaces. All seven modes differ, so at most one copy is ever
     * selected.
     */
    private static final ChartImageDto[] DEFAULT_CHART_IMAGES = {
            new ChartImageDto(
                "/images/newskin/dashboard/thumbnails/icon_barchart.png",
                ChartEditorRenderingMode.SIMPLE_BAR_CHART,
                false,
                "1,2,3",
                false,
                StringUtils.EMPTY
            ),
            new ChartImageDto(
                "/images/newskin/dashboard/thumbnails/icon_barchart_stacked.png",
                ChartEditorRenderingMode.STACKED_BAR_CHART,
                false,
                "2",
                false,
                StringUtils.EMPTY
             ),
            new ChartImageDto(
                "/images/newskin/dashboard/thumbnails/icon_barchart_multi.png",
                ChartEditorRenderingMode.MULTI_BAR_CHART,
                false,
                "2",
                false,
                StringUtils.EMPTY
            ),
            new ChartImageDto(
                "/images/newskin/dashboard/thumbnails/icon_piechart.png",
                ChartEditorRenderingMode.PIE_CHART,
                false,
                "1,2,3",
                false,
                StringUtils.EMPTY
            ),
            new ChartImageDto(
                "/images/newskin/dashboard/thumbnails/icon_areachart.png",
                ChartEditorRenderingMode.AREA_CHART,
                false,
                StringUtils.EMPTY,
                true,
                StringUtils.EMPTY
            ),
            new ChartImageDto(
                "/images/newskin/dashboard/thumbnails/icon_gauge.png",
                ChartEditorRenderingMode.GAUGE_CHART,
                false,
                "1",
                false,
                StringUtils.EMPTY
            ),
            new ChartImageDto(
                "/images/newskin/dashboard/thumbnails/icon_speedometer.png",
                ChartEditorRenderingMode.SPEEDOMETER_CHART,
                false,
                "1",
                false,
                StringUtils.EMPTY
            )
    };

    /**
     * Lookup is by the exact supportedGroups string. "1" (gauge, speedometer) and "2" (stacked,
     * multi bar) get a title. "1,2,3" (simple bar, pie) is not a key, so those charts get an empty
     * title.
     */
    private static final Map<String, String> TITLE_MAPPING = ImmutableMap.of(
        "1", "widget.editor.disabled.value.GROUPED_BY_ONE_ATTRIBUTE.title",
        "2", "widget.editor.disabled.value.GROUPED_BY_TWO_ATTRIBUTE.title",
        "1,2", "widget.editor.disabled.value.GROUPED.title"
    );

    /**
     * Used for any entry that supports date groups, regardless of its supportedGroups string.
     */
    private static final String GROUPED_BY_DATE_TITLE_KEY = "widget.editor.disabled.value.GROUPED_BY_DATE.title";

    private final TemplateRenderer templateRenderer;

    /**
     * Constructs the chart editor rendering mode field renderer.
     *
     * @param templateRenderer Velocity template renderer
     */
    @Autowired
    public ChartEditorRenderingModeRenderer(TemplateRenderer templateRenderer) {
        Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
        this.templateRenderer = templateRenderer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String render(WidgetEditorFieldRenderingContext renderingContext, ChartEditorRenderingModeAttribute widgetAttribute) {
        // Render builds new DTOs from these shared static entries instead of altering them, so
        // state from one request never leaks into another.
        List<ChartImageDto> defaultChartImageDtos = Collections.unmodifiableList(Arrays.asList(DEFAULT_CHART_IMAGES));
        // This value must be non-null because equals is called on it for each entry.
        ChartEditorRenderingMode chartEditorRenderingMode = widgetAttribute.getValue();

        List<ChartImageDto> chartImageDtos = new ArrayList<>(defaultChartImageDtos.size());

        for (ChartImageDto defaultChartImageDto : defaultChartImageDtos) {
            String titleKey = getTitleKey(defaultChartImageDto);

            String title = StringUtils.EMPTY;
            // Text is looked up only for a non-blank key, with an empty default.
            if (StringUtils.isNotBlank(titleKey)) {
                title = renderingContext.getLocalizedTextRetriever().getText(renderingContext.getRequest().getLocale(), titleKey, StringUtils.EMPTY);
            }

            // Only the selected flag and the computed title differ from the default entry. When
            // the mode is INITIAL or not in the table, no entry is selected.
            if (chartEditorRenderingMode.equals(defaultChartImageDto.getMode())) {
                chartImageDtos.add(new ChartImageDto(
                    defaultChartImageDto.getImageUrl(),
                    defaultChartImageDto.getMode(),
                    true,
                    defaultChartImageDto.getSupportedGroups(),
                    defaultChartImageDto.isSupportsDateGroups(),
                    title
                ));
            } else {
                chartImageDtos.add(new ChartImageDto(
                    defaultChartImageDto.getImageUrl(),
                    defaultChartImageDto.getMode(),
                    false,
                    defaultChartImageDto.getSupportedGroups(),
                    defaultChartImageDto.isSupportsDateGroups(),
                    title
                ));
            }
        }

        VelocityContext contex = new VelocityContext();

        contex.put("contextPath", renderingContext.getRequest().getContextPath());
        contex.put("chartImages", chartImageDtos);
        ChartEditorRenderingMode renderingMode = widgetAttribute.getValue();
        // INITIAL is sent as an empty string, so the template sees no chosen mode.
        contex.put("chartEditorRenderingMode", ChartEditorRenderingMode.INITIAL.equals(renderingMode) ? StringUtils.EMPTY : renderingMode.toString());
        contex.put("label", renderingContext.getLocalizedFieldLabel());

        contex.put("chartEditorRenderingModeJsUrl", renderingContext.getRequest().getContextPath() +
                                                    UrlVersioned.buildUrl(CHART_SELECTOR_JS_URL));
        // AJAX endpoint URL built from the context path, passed together with the dashboard id
        // below.
        contex.put("getEditorUrl", renderingContext.getRequest().getContextPath() + "/ajax/dashboard/widgetEditor.spr");
        contex.put("dashboardId", renderingContext.getDashboard().getId());
        return templateRenderer.renderTemplateOnPath(TEMPLATE,
                    contex,
                    new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCapableOfRenderingAttribute(WidgetAttribute widgetAttribute) {
        return widgetAttribute instanceof ChartEditorRenderingModeAttribute;
    }

    private final String getTitleKey(ChartImageDto chartImageDto) {
        String result = StringUtils.EMPTY;

        // Date support is checked first and wins. AREA_CHART has an empty supportedGroups string,
        // so only this branch gives it a title.
        if (chartImageDto.isSupportsDateGroups()) {
            result = GROUPED_BY_DATE_TITLE_KEY;
        } else if (TITLE_MAPPING.containsKey(chartImageDto.getSupportedGroups())) {
            result = TITLE_MAPPING.get(chartImageDto.getSupportedGroups());
        }

        return result;
    }
}
