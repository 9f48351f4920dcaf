/*
 * Renders a wiki reference to a tracker item as a link built from an interwiki link template,
 * optionally followed by a table of the item's field values. render(context, item) reads a
 * stereotype from a label of the form <<name>> and resolves a link template. It then takes a
 * Format from a page attribute or from the template body, with template-body Formats cached in the
 * static formats map. getLayout narrows the item's layout to the fields the Format selects, and
 * getDecorator supplies localized labels and display values for the table. A per-thread set of
 * item ids stops an item from being rendered again inside its own rendering. The link model is a
 * DynamicTrackerItemModel, which fills in any key it has not been given from the item's layout
 * fields on first access.
 */
package com.oblavel.codebeamer.wiki.refs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ReferenceElement;
import com.oblavel.codebeamer.wiki.config.InterWikiLinkTemplate;
import com.oblavel.codebeamer.wiki.config.WikiConfig;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;
import org.springframework.context.MessageSource;

public class TrackerItemReference extends ReferenceElement<TrackerItemDto> {

    private static final Logger logger = Logger.getLogger(TrackerItemReference.class);

    /**
     * Inline CSS for label cells, used only when the format gives neither a per-field nor a
     * format-wide label class or style.
     */
    public static final String LABEL_STYLE = "margin-left: 1em; white-space: nowrap; font-weight: bold; background-color: #EEEEEE; text-align: right;";

    public static final String VALUE_STYLE = "min-width: 15em;";

    /** thread-local list of tracker items that are currently being rendered in order to prevent recursive inclusions */
    private static final ThreadLocal<Set<Integer>> ActiveItems = new ThreadLocal<Set<Integer>>() {
        // Each thread starts with its own empty set, so ids marked active by one thread's render
        // are never seen by another thread.
        protected Set<Integer> initialValue() {
            return new HashSet<Integer>(8);
        }
    };

    /**
     * Options for the field table: a name, an include/exclude mode, a list of field tokens
     * (Integer ids, or Strings that did not resolve to an id), and key=value properties held in
     * the inherited map, such as columns, table.class or per-field keys like Summary.colspan.
     */
    public static class Format extends HashMap<String, String> {

        private String name;

        /**
         * Stays the shared empty list unless a non-empty field list is supplied, so getFields
         * never returns null.
         */
        private List<?> fields = Collections.emptyList();

        private boolean exclude = false;

        /**
         * A null or empty list keeps the empty default; a non-empty list is stored by reference.
         */
        public Format(String name, boolean exclude, List<?> fields) {
            super(2);
            this.name = name;
            this.exclude = exclude;
            if (fields != null && fields.size() > 0) {
                this.fields = fields;
            }
        }

        /**
         * Decodes a format definition that looks like:
         * "+Status,5,Summary,name=Key" or "+table.border=1"
         */
        public Format(String name, String definition) {
            super(4);
            this.name = name;

            // A leading "-" selects exclude mode and a leading "+" selects include mode, and the
            // sign is stripped before tokenizing; with no sign the mode stays at its default of
            // include. Example: "-5,Summary" gives exclude=true and the tokens 5 and Summary.
            definition = StringUtils.trimToNull(definition);
            if (definition != null) {
                if (definition.startsWith("-")) {
                    exclude = true;
                    definition = StringUtils.trimToNull(definition.substring(1));
                } else if (definition.startsWith("+")) {
                    exclude = false;
                    definition = StringUtils.trimToNull(definition.substring(1));
                }

                if (definition != null) {
                    StringTokenizer parser = new StringTokenizer(definition, ",");
                    List<Object> tokens = new ArrayList<Object>(parser.countTokens());
                    while (parser.hasMoreTokens()) {
                        String token = StringUtils.trimToNull(parser.nextToken());
                        if (token == null) {
                            continue;
                        }

                        // Tokens containing "=" are properties: "table.border=1" stores
                        // table.border -> 1, "key=" removes any earlier value for that key, and
                        // "=x" is ignored because its key is empty.
                        int sepIdx = token.indexOf("=");
                        if (sepIdx != -1) {
                            String key = StringUtils.trimToNull(token.substring(0, sepIdx));
                            String value = StringUtils.trimToNull(token.substring(sepIdx + 1));
                            if (key == null) {
                                continue;
                            }

                            if (value != null) {
                                put(key, value);
                            } else {
                                remove(key);
                            }
                        } else {
                            /* try to see if token is a field id or a known field name */
                            Integer fieldId = null;
                            try {
                                fieldId = Integer.parseInt(token);
                            } catch (NumberFormatException ex) {
                                // Reached only when the token is not numeric; a name that the
                                // translator does not know stays a String, which getLayout matches
                                // by field name or label.
                                fieldId = TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(token);
                            }
                            if (fieldId != null) {
                                tokens.add(fieldId);
                            } else {
                                tokens.add(token);
                            }
                        }
                    }

                    // The token list replaces the default only when at least one field token was
                    // found, and it is wrapped as unmodifiable because Formats are shared through
                    // the formats cache and page attributes.
                    if (tokens.size() > 0) {
                        fields = Collections.unmodifiableList(tokens);
                    }
                }
            }
        }

        public String getName() {
            return name;
        }

        public List<?> getFields() {
            return fields;
        }

        public boolean isExclude() {
            return exclude;
        }

        /**
         * Tries three keys in turn: the field label plus the suffix, then the field property plus
         * the suffix, then the field id plus the suffix, and returns the first non-null value.
         * Example: for ".colspan" on a field labelled Summary with id 3, it tries
         * "Summary.colspan", then the property key, then "3.colspan". It returns null if the field
         * or the property is null.
         */
        public String getFieldProperty(TrackerLayoutLabelDto field, String property) {
            String value = null;
            if (field != null && property != null) {
                if ((value = get(field.getLabel() + property)) == null) {
                    if ((value = get(field.getProperty() + property)) == null) {
                        value = get(field.getId() + property);
                    }
                }
            }
            return value;
        }

    }

    /**
     * Shared across threads and requests through a synchronized map; the first definition stored
     * under a name is the one kept.
     */
    protected static final Map<String, Format> formats = Collections.synchronizedMap(new HashMap<String, Format>());

    /**
     * URL anchor passed to the link rendering by render(context, item); the public five-argument
     * render passes null instead.
     */
    private String anchor;

    public TrackerItemReference(String definition, VersionReferenceDto<? extends TrackerItemDto> reference, String anchor) {
        super(definition, reference);
        this.anchor = anchor;
    }

    @SuppressWarnings("unchecked")
    public VersionReferenceDto<? extends TrackerItemDto> getReference() {
        // Narrows the inherited reference to its tracker-item type through a raw cast, which is
        // why the unchecked warning is suppressed.
        return (VersionReferenceDto) super.getReference();
    }

    /**
     * Tries the given stereotype first, then the item's lowercased type name, then a generic key
     * chosen from the tracker type: "changeset" for repository types, "item" for category types
     * and "issue" otherwise. It returns WikiConfig.MISSING_TEMPLATE rather than null. The final
     * fallback reads item.getTracker(), so the item needs a tracker.
     */
    public InterWikiLinkTemplate getTemplate(CodeBeamerWikiContext context, TrackerItemDto item, String stereotype) {
        InterWikiLinkTemplate template = getTemplate(context, stereotype, null);
        if (template == null && item != null && (template = getTemplate(context, StringUtils.lowerCase(item.getTypeName()), null)) == null) {
            TrackerTypeDto type = item.getTracker().getType();
            stereotype = TrackerTypeDto.isRepositoryType(type) ? "changeset"
                    : (TrackerTypeDto.isCategoryType(type) ? "item" : "issue");
            template = getTemplate(context, stereotype, null);
        }
        return (template != null ? template : WikiConfig.MISSING_TEMPLATE);
    }

    /**
     * The definition is parsed only on the first lookup of a name, and only if it is non-blank.
     * Later calls with a different definition under the same name get the first Format. A null
     * name returns null, and a blank definition on a miss returns null without caching anything.
     */
    public static Format getFormat(String name, String definition) {
        Format format = null;

        if (name != null && (format = formats.get(name)) == null) {
            if ((definition = StringUtils.trimToNull(definition)) != null) {
                formats.put(name, format = new Format(name, definition));
            }
        }

        return format;
    }

    /**
     * One decorator is created per wiki context and stored as the context variable
     * "trackerItemDecorator", and init runs only when it is created. initRow rebinds it to the
     * given item on every call, so the result reflects the last item passed in.
     */
    public static TrackerSimpleLayoutDecorator getDecorator(CodeBeamerWikiContext context, TrackerItemDto item) {
        TrackerSimpleLayoutDecorator decorator = (TrackerSimpleLayoutDecorator) context.getVariable("trackerItemDecorator");
        if (decorator == null) {
            context.setVariable("trackerItemDecorator", decorator = new TrackerSimpleLayoutDecorator());
            decorator.init(context.getHttpRequest(), context.getUser(), context.getLocale());
        }
        decorator.initRow(item, 0, 0);

        return decorator;
    }

    /**
     * Exclude mode with tokens keeps the layout's field order. Include mode builds the fields in
     * token order, finding Integer tokens by id and other tokens by name, and drops tokens that
     * match no field. Example: the tokens 5 and "Summary" give field 5 followed by Summary,
     * whatever their order in the layout.
     */
    public static TrackerLayoutDto getLayout(CodeBeamerWikiContext context, TrackerItemDto item, Format format) {
        TrackerLayoutDto layout = getDecorator(context, item).getLayout(item);
        if (format != null) {
            List<?> tokens = format.getFields();
            // Exclusion removes a field if either its id or its label appears in the tokens; with
            // no tokens the full layout is kept, in both modes.
            if (format.isExclude()) {
                if (tokens != null && tokens.size() > 0) {
                    List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(layout.getFields().size());
                    for (TrackerLayoutLabelDto field : layout.getFields()) {
                        if (!tokens.contains(field.getId()) && !tokens.contains(field.getLabel())) {
                            fields.add(field);
                        }
                    }
                    layout = new TrackerLayoutDto(item.getTracker(), fields);
                }
            } else if (tokens != null && tokens.size() > 0) {
                List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(tokens.size());
                for (Object token : tokens) {
                    if (token != null) {
                        TrackerLayoutLabelDto field = (token instanceof Integer ? layout.getField((Integer) token)
                                : layout.getFieldByName(token.toString()));
                        if (field != null) {
                            fields.add(field);
                        }
                    }
                }
                layout = new TrackerLayoutDto(item.getTracker(), fields);
            }
        }
        return layout;
    }

    /**
     * True only for labels written as <<name>>, the same test render uses to pick up a stereotype.
     */
    public boolean hasStereotype() {
        String stereotype = getLabel();
        return (stereotype != null && stereotype.startsWith("<<") && stereotype.endsWith(">>"));
    }

    public void render(CodeBeamerWikiContext context, TrackerItemDto item) {
        if (item != null && item.getTracker() != null) {
            Set<Integer> activeItemIds = ActiveItems.get();
            // add returns false when this item's id is already active on this thread, meaning the
            // item is being rendered further up the same call stack, so control goes to the
            // warning branch instead of recursing.
            if (activeItemIds.add(item.getId())) {
                try {
                    String stereotype = getLabel();
                    InterWikiLinkTemplate template;
                    Format body = null;

                    // The page attribute is keyed by the full "<<name>>" label. A string
                    // definition found there is parsed once and written back as a Format, so later
                    // references on the same page reuse the parsed object.
                    if (stereotype != null && stereotype.startsWith("<<") && stereotype.endsWith(">>")) {
                        /* maybe found a customized template */
                        if (context.isRenderStereoTypes()) {
                            Object definition = null;
                            if ((definition = context.getPage().getAttribute(stereotype)) != null) {
                                if (definition instanceof Format) {
                                    body = (Format) definition;
                                } else {
                                    body = new Format(stereotype, definition.toString());
                                    context.getPage().setAttribute(stereotype, body);
                                }
                            }
                            // Strips the angle brackets, so "<<short>>" becomes "short" for the
                            // template lookup.
                            stereotype = stereotype.substring(2, stereotype.length() - 2);
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Skipping rendering stereotype " + stereotype + " on " + item);
                            }
                            // With stereotype rendering disabled, any page format found is not
                            // used, and getTemplate falls through to the type-based templates.
                            stereotype = null;
                        }
                    } else {
                        stereotype = null;
                    }

                    /* see whether there is a stereotyped link template defined. If not, fall back to the default one for the item type */
                    template = getTemplate(context, item, stereotype);

                    // The link is written only when there is no stereotype or the resolved
                    // template is the stereotype's own rather than a fallback, and only when it
                    // has a non-blank link. A stereotype without its own link template therefore
                    // produces only the field table.
                    if ((stereotype == null || stereotype.equals(template.getKey()))
                            && StringUtils.isNotBlank(template.getLink())) {
                        /* set the link */
                        render(context, anchor, item, template, null, null);
                    }

                    if (body == null) {
                        // The template body serves as the format definition and is cached under
                        // the template key; a blank body yields null and no table.
                        body = getFormat(template.getKey(), template.getBody());
                    }
                    if (body != null) {
                        /* if part of the definition refer to an extension template then render it */
                        final TrackerLayoutDto layout = getLayout(context, item, body);
                        final TrackerSimpleLayoutDecorator decorator = getDecorator(context, item);

                        int rows = 0;
                        int cols = 0;
                        // colsPerRow counts HTML cells, and each field takes a label cell plus a
                        // value cell, so the default of 5 columns gives 10 cells. A missing or
                        // non-numeric "columns" value also gives 5.
                        int colsPerRow = NumberUtils.toInt(body.get("columns"), 5) * 2;
                        String styleClass;
                        Element table = new Element("table");
                        // table.class takes precedence, and table.style is applied only when no
                        // class is set.
                        if ((styleClass = body.get("table.class")) != null) {
                            table.setAttribute("class", styleClass);
                        } else if ((styleClass = body.get("table.style")) != null) {
                            table.setAttribute("style", styleClass);
                        }
                        table.setAttribute("cellspacing", "1").setAttribute("cellpadding", "2");
                        Element row = new Element("tr").setAttribute("valign",
                                StringUtils.defaultString(body.get("tr.valign"), "middle"));
                        String labelStyle = StringUtils.defaultString(body.get("label.style"), LABEL_STYLE);
                        String labelClass = body.get("label.class");
                        String valueStyle = StringUtils.defaultString(body.get("value.style"), VALUE_STYLE);
                        String valueClass = body.get("value.class");
                        for (TrackerLayoutLabelDto field : layout.getFields()) {
                            // Fields with these ids never appear in the table, whatever the format
                            // selects.
                            switch (field.getId().intValue()) {
                            case 78:
                            case 80:
                            case 82:
                            case 83:
                            case 84:
                            case 86:
                            case 99:
                                // skip these
                                break;

                            default: {
                                String label = decorator.getText("tracker.field." + field.getLabel() + ".label",
                                        field.getLabel());
                                Object value = decorator.getRenderValue(field, !context.getTruncateTable());
                                // The width in field columns comes from the format's per-field
                                // ".colspan" property, or from the layout's colspan when that
                                // property is absent or below 1, and otherwise stays 0.
                                int columns = NumberUtils.toInt(body.getFieldProperty(field, ".colspan"));
                                if (columns < 1 && field.getColspan() != null) {
                                    columns = field.getColspan().intValue();
                                }
                                // The value cell spans columns*2-1 cells so that label plus value
                                // occupy columns*2 cells. It is clamped to at least 1 and at most
                                // colsPerRow-1 so the label still fits. Example: with colsPerRow
                                // 10, colspan 2 gives 3, colspan 0 gives 1, and colspan 7 gives
                                // 13, which is clamped to 9.
                                int colspan = Math.min(Math.max(1, columns * 2 - 1), colsPerRow - 1);
                                String newline = body.getFieldProperty(field, ".newline");
                                // A per-field ".newline" property overrides the layout's break-row
                                // flag; any value other than "true" in any letter case counts as
                                // false.
                                Boolean newRow = (newline != null ? Boolean.valueOf(newline) : field.getBreakRow());

                                // A field needs 1+colspan cells, so this wraps when cols+1+colspan
                                // would exceed colsPerRow. Example: colsPerRow 10, cols 8, colspan
                                // 1 gives 9, so the field fits. A forced break is honoured only on
                                // a non-empty row, so no empty rows are produced.
                                if ((cols + colspan) >= colsPerRow || (cols > 0 && Boolean.TRUE.equals(newRow))) {
                                    /* new row */
                                    table.addContent(row);
                                    rows++;
                                    row = new Element("tr").setAttribute("valign", StringUtils.defaultString(
                                            body.get("tr.valign"), "middle"));
                                    cols = 0;
                                }

                                Element label_td = new Element("td");
                                // Class lookup order is the per-field ".label.class", then the
                                // format-wide label.class; the inline style is used only when
                                // neither is set.
                                if ((styleClass = StringUtils.defaultString(body.getFieldProperty(field, ".label.class"),
                                        labelClass)) != null) {
                                    label_td.setAttribute("class", styleClass);
                                } else {
                                    label_td.setAttribute("style", StringUtils.defaultString(
                                            body.getFieldProperty(field, ".label.style"), labelStyle));
                                }
                                label_td.setText(label + ": ");
                                row.addContent(label_td);
                                cols++;

                                Element value_td = new Element("td").setAttribute("colspan", Integer.toString(colspan));
                                // Value cells use the same order as label cells: the per-field
                                // ".value.class", then value.class, and otherwise a style.
                                if ((styleClass = StringUtils.defaultString(body.getFieldProperty(field, ".value.class"),
                                        valueClass)) != null) {
                                    value_td.setAttribute("class", styleClass);
                                } else {
                                    value_td.setAttribute("style", StringUtils.defaultString(
                                            body.getFieldProperty(field, ".value.style"), valueStyle));
                                }
                                value_td.setText(value != null ? value.toString() : "");
                                row.addContent(value_td);
                                cols += colspan;
                                break;
                            }
                            }
                        }

                        // Flushes the last partly filled row. The table is added only if it has at
                        // least one row, so a format that selects no displayable fields emits no
                        // empty table.
                        if (cols > 0) {
                            table.addContent(row);
                            rows++;
                        }

                        if (rows > 0) {
                            addContent(table);
                        }

                        // The description is shown only when it is non-blank and the narrowed
                        // layout still contains the description field; a break separates it from
                        // the table when a table was written.
                        if (StringUtils.isNotBlank(item.getDescription()) && layout.getField(TrackerLayoutLabelDto.DESCRIPTION_LABEL_ID) != null) {
                            if (rows > 0) {
                                addContent(new Element("br"));
                            }
                            addContent(decorator.getDescription());
                        }
                    }
                } finally {
                    // Removing the id in finally frees the item even if rendering throws, so later
                    // references to the same item that are not nested still render.
                    activeItemIds.remove(item.getId());
                }
            } else {
                /* inline recursion detected: write a warning instead */
                setAttribute("class", "wiki-warning");
                // The label is HTML-escaped before being placed in the warning text.
                setText(getText(context, "wiki.link.recursion",
                        "Attempt to recursivley include information via the link stereotype {0}, that is already present",
                        StringEscapeUtils.escapeHtml(getLabel())));
            }
        }
    }

    public Map<String, Object> render(CodeBeamerWikiContext context, TrackerItemDto item, InterWikiLinkTemplate template, String prefixText, String suffixText) {
        // Renders the link without a URL anchor.
        return render(context, null, item, template, prefixText, suffixText);
    }

    public Map<String, Object> render(CodeBeamerWikiContext context, String urlAnchor, TrackerItemDto item, InterWikiLinkTemplate template, String prefixText, String suffixText) {
        TrackerDto tracker = item.getTracker();
        String cssClass = (item.isClosed() ? "closedItem" : null);
        // A DynamicTrackerItemModel lets templates refer to any item field by name, beyond the
        // fixed keys put below; the filled model is returned to the caller.
        Map<String, Object> model = new DynamicTrackerItemModel(context.getUser(), item);

        model.put("id", item.getId());
        model.put("interwikiLink", item.getInterwikiLink());
        model.put("baseUrl", item.getUrlLink());

        model.put("summary", getSummary(context, item));
        // skipAlias is set only for labels starting with "ISSUE" when there is no prefix text and
        // either the summary is not readable or the item has no name. The anchor is passed to the
        // template only in that case.
        if (getLabel() != null && getLabel().startsWith("ISSUE") && prefixText == null
                && shouldSkipAlias(context.getUser(), item)) {
            model.put("skipAlias", Boolean.TRUE);
            if (urlAnchor != null) {
                model.put("urlAnchor", urlAnchor);
            }
        }
        model.put("description", item.getDescription());
        model.put("modified", context.formatUserAndDate(item.getModifier(), item.getModifiedAt()));
        model.put("submitted", context.formatUserAndDate(item.getSubmitter(), item.getSubmittedAt()));

        model.put("tracker.name", tracker.getName());
        model.put("tracker.key", tracker.getKeyName());
        model.put("tracker.project.name", (tracker.getProject() != null ? tracker.getProject().getName() : "--"));
        model.put(
                "priority",
                StringUtils.defaultIfEmpty(
                        (item.getNamedPriority() != null ? item.getNamedPriority().getName() : null), "--"));
        model.put("status", StringUtils.defaultIfEmpty((item.getStatus() != null ? item.getStatus().getName() : null),
                "--"));
        model.put("completed", formatTrackerItemSpentEstimatedHours(context, item));
        // Release items always show "--". Other items show their branch name, or the localized
        // master-branch text when a request with a message source is available, and "--"
        // otherwise.
        if (item.isA(TrackerTypeDto.RELEASE)) {
            model.put("branch", "--");
        } else {
            String branchPlaceholder = "--";
            if (context.getHttpRequest() != null) {
                MessageSource messageSource = ControllerUtils.getMessageSource(context.getHttpRequest());
                if (messageSource != null) {
                    Locale locale = context.getHttpRequest() != null ? context.getHttpRequest().getLocale() : null;
                    branchPlaceholder = (messageSource.getMessage("tracker.branching.master.name", null, locale));
                }
            }
            model.put("branch", (item.getBranch() != null ? item.getBranch().getName() : branchPlaceholder));
        }

        renderLinkTemplate(context, urlAnchor, cssClass, template, prefixText, suffixText, model);
        return model;
    }

    /**
    * Return tracker item summary (or a special text if not readable).
    */
    private String getSummary(CodeBeamerWikiContext context, TrackerItemDto item) {
        // When the summary is readable, the ReqIf summary is returned if it is non-blank;
        // otherwise the result is "[key and id] " plus a no-summary text. When it is unreadable,
        // the result is the key and id plus a not-readable text. The English literals are used
        // when there is no message source or no locale.
        MessageSource messageSource = ControllerUtils.getMessageSource(context.getHttpRequest());
        Locale locale = context.getHttpRequest() != null ? context.getHttpRequest().getLocale() : null;
        if (isSummaryReadable(context.getUser(), item)) {
            if (StringUtils.isNotBlank(item.getReqIfSummary())) {
                return item.getReqIfSummary();
            }
            return "[" + item.getKeyAndId() + "] "
                    + (messageSource != null && locale != null ? (messageSource.getMessage("tracker.view.layout.document.no.summary", null, locale)) : "[No Summary]");
        }
        return "[" + item.getKeyAndId() + "] "
                + (messageSource != null && locale != null ? (messageSource.getMessage("tracker.view.layout.document.summary.not.readable", null, locale))
                        : "[Summary not readable]");
    }

    /**
    * @return true if the summary is not readable or the item has no name
    */
    private boolean shouldSkipAlias(UserDto user, TrackerItemDto item) {
        boolean summaryReadable = isSummaryReadable(user, item);
        if (!summaryReadable) {
            return true;
        }
        if (item.getName() == null) {
            return true;
        }
        return false;
    }

    private boolean isSummaryReadable(UserDto user, TrackerItemDto item) {
        // Readability is decided by the field handler built on the user's entity cache, checking
        // the item's name field.
        EntityCache cache = EntityCache.getInstance(user);
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);

        return resolver.isFieldReadable(item, TrackerSimpleLayoutDecorator.NAME_LABEL_ID);
    }

    protected static String formatTrackerItemSpentEstimatedHours(CodeBeamerWikiContext context, TrackerItemDto trackerItem) {
        if (trackerItem.getSpentEstimatedHours() == null) {
            return "N/A";
        }
        // Formats the spent-to-estimated ratio as a percentage in the context locale; for example
        // 0.75 gives "75%" in an English locale, and null gives "N/A".
        return NumberFormat.getPercentInstance(context.getLocale()).format(trackerItem.getSpentEstimatedHours());
    }

    /**
     * Map whose get resolves keys it does not hold from the item's layout fields, using the given
     * user's view of the layout.
     */
    public static class DynamicTrackerItemModel extends HashMap<String, Object> {

        private UserDto user;

        private TrackerItemDto item;

        private TrackerLayoutDto layout = null;

        public DynamicTrackerItemModel(UserDto user, TrackerItemDto item) {
            this.user = user;
            this.item = item;
        }

        public TrackerLayoutDto getLayout() {
            if (layout == null) {
                // The layout is loaded at most once per model; a null result is replaced by an
                // empty layout, so field lookups then find nothing and return null.
                if ((layout = TrackerItemManager.getInstance().getLayout(user, item, Boolean.TRUE)) == null) {
                    layout = new TrackerLayoutDto(null, Collections.EMPTY_LIST);
                }
            }
            return layout;
        }

        public Object get(Object key) {
            Object value = super.get(key);
            // Keys that were put explicitly, including those put with null values, are returned
            // without lookup because of the containsKey check.
            if (value == null && key != null && !containsKey(key)) {
                String property = StringUtils.trimToNull(key.toString());
                if (property != null) {
                    TrackerLayoutLabelDto field = null;
                    // Known property names are translated to a label id first, and only names the
                    // translator does not know are matched by field name.
                    Integer fieldId = TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(property);
                    if (fieldId != null) {
                        field = getLayout().getField(fieldId);
                    } else {
                        field = getLayout().getFieldByName(property);
                    }
                    if (field != null) {
                        value = field.getValue(item);
                    }
                }
                // The result is stored under the key's string form even when it is null, so a
                // repeated miss for a String key skips the layout lookup.
                put(key.toString(), value);
            }
            return value;
        }

    }

}
