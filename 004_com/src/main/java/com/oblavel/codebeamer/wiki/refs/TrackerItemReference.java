/*
 * Renders a wiki reference to a tracker item as an interwiki link, optionally followed by an HTML
 * table of the item's fields. render(context, item) reads the reference label. A label of the form
 * <<name>> selects a field Format stored as a page attribute, along with a link template.
 * Otherwise the Format comes from the chosen template's body through the shared static cache.
 * getLayout filters the decorator's field layout by that Format, and the table cells are filled
 * with the decorator's rendered values. The link itself is produced by the second render overload
 * from a DynamicTrackerItemModel, whose unknown keys resolve lazily to layout field values.
 */
package com.oblavel.codebeamer.wiki.refs;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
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
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jdom.Element;

public class TrackerItemReference extends ReferenceElement<TrackerItemDto> {

	/**
	 * Default inline styles for label and value cells; render uses them only when no class and no
	 * style is configured for the cell, either globally or per field.
	 */
	public static final String LABEL_STYLE = "margin-left: 1em; white-space: nowrap; font-weight: bold; background-color: #EEEEEE; text-align: right;";
	public static final String VALUE_STYLE = "min-width: 15em;";

	/**
	 * Field format parsed from a definition string: a field list plus property settings.
	 */
	@SuppressWarnings("serial")
	public static class Format extends HashMap<String, String> {

		private String name;
		/**
		 * An empty list means no field filter, so getLayout returns the decorator's layout
		 * unchanged in either mode.
		 */
		private List<?> fields = Collections.emptyList();
		private boolean exclude = false;

		/**
		 * Builds a format from a ready field list with no properties; a null or empty list keeps
		 * the empty default.
		 */
		public Format(final String name, final boolean exclude, final List<?> fields) {
			super(2);
			this.name = name;

			this.exclude = exclude;
			if (fields != null && fields.size() > 0) {
				this.fields = fields;
			}
		}


		/**
		 * Parses the comma separated format definition into a field list and property map.
		 * <ul>
		 * <li>A leading '-' excludes the listed fields, a leading '+' (or none) includes only the listed fields.
		 * <li>Entries of the form key=value set a property (e.g. columns, table.class, table.style, tr.valign,
		 *  label.class, label.style, value.class, value.style, or field specific ones like field.colspan),
		 *  an empty value removes the property.
		 * <li>if label.class or value.class are defined then it takes precedence over the style definitions
		 * 	   and they are not added to the table cells
		 * </ul>
		 * @param name
		 * @param definition
		 */
		public Format(final String name, final String definition) {
			super(4);

			this.name = name;
			final String trimmed = StringUtils.trimToNull(definition);
			if (trimmed != null) {
				String rest = trimmed;
				// A lone sign with nothing after it leaves rest null, so the format gets only its
				// mode and no fields or properties.
				if (rest.startsWith("-")) {
					exclude = true;
					rest = StringUtils.trimToNull(rest.substring(1));
				} else if (rest.startsWith("+")) {
					exclude = false;
					rest = StringUtils.trimToNull(rest.substring(1));
				}
				if (rest != null) {
					// StringTokenizer skips empty entries. For example, '3, Foo, columns=2,
					// Foo.colspan=2' yields the include fields [3, Foo] and the properties
					// columns=2 and Foo.colspan=2.
					final StringTokenizer parser = new StringTokenizer(rest, ",");
					List<Object> tokens = new ArrayList<Object>(parser.countTokens());
					while (parser.hasMoreTokens()) {
						final String token = StringUtils.trimToNull(parser.nextToken());
						if (token != null) {
							int pos = token.indexOf("=");
							if (pos != -1) {
								final String key = StringUtils.trimToNull(token.substring(0, pos));
								final String value = StringUtils.trimToNull(token.substring(pos + 1));
								if (key != null) {
									// An empty value removes an earlier setting of the same key
									// within this definition, e.g. 'columns=3,columns=' leaves no
									// columns entry.
									if (value == null) {
										remove(key);
									} else {
										put(key, value);
									}
								}
							} else {
								// Numeric tokens become Integer ids, and so do names the
								// translator knows, so getLayout matches them with getField.
								// Unknown names stay strings and are matched by field label or
								// name.
								Integer labelId = null;
								try {
									labelId = Integer.parseInt(token);
								} catch(NumberFormatException nfe) {
									// not a numeric id
									labelId = TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(token);
								}
								if (labelId != null) {
									tokens.add(labelId);
								} else {
									tokens.add(token);
								}
							}
						}
					}

					// With no field tokens, the list stays the empty default. In include mode this
					// keeps all layout fields.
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
		 * Tries the suffix prefixed, in turn, by the field's label, its property name and its id.
		 * For example, '.colspan' on a field labelled Foo tries 'Foo.colspan' first. Returns null
		 * if either argument is null or no key matches.
		 */
		public String getFieldProperty(final TrackerLayoutLabelDto field, final String property) {
			String value = null;
			if (field != null && property != null) {
				value = get(field.getLabel() + property);
				if (value == null) {
					value = get(field.getProperty() + property);
					if (value ==null) {
						value = get(field.getId() + property);
					}
				}
			}
			return value;
		}

	}

	/**
	 * Static cache of formats parsed from template bodies, keyed by template key and shared by all
	 * references and threads.
	 */
	protected static final Map<String, Format> formats = Collections.synchronizedMap(new HashMap<String, Format>());


	public TrackerItemReference(String label, VersionReferenceDto<? extends TrackerItemDto> reference) {
		super(label, reference);
	}

	@Override
	public VersionReferenceDto<? extends TrackerItemDto> getReference() {
		// Narrows the superclass reference to one that resolves to tracker items.
		return (VersionReferenceDto< ? extends TrackerItemDto>)super.getReference();
	}


	public InterWikiLinkTemplate getTemplate(CodeBeamerWikiContext context, TrackerItemDto item, String stereotype) {
		// stereotype template first, then the item type name, then the generic item/issue template
		InterWikiLinkTemplate result = getTemplate(context, stereotype, null);

		// Without an item, only the stereotype template is tried.
		if (result == null && item != null) {

			result = getTemplate(context, StringUtils.lowerCase(item.getTypeName()), null);

			if (result == null) {
				result = getTemplate(context, item.isConfigItem() ? "item" : "issue", null);
			}
		}

		// Callers get MISSING_TEMPLATE instead of null, so render can read its key and link
		// without a null check.
		return result != null ? result : WikiConfig.MISSING_TEMPLATE;
	}


	/**
	 * Gets a parsed format definition, cached by name.
	 */
	public static Format getFormat(final String name, String definition) {
		Format format = null;
		// The first definition seen for a name is cached and reused; later definitions for the
		// same name are ignored. A blank definition returns null and caches nothing. The shared
		// map is synchronized.
		if ( name != null && (format = formats.get(name)) == null && (definition = StringUtils.trimToNull(definition)) != null) {
			formats.put(name, format = new Format(name, definition));
		}
		return format;
	}


	/**
	 * Keeps one decorator per wiki context in the trackerItemDecorator variable, so it is created
	 * once per context. initRow re-targets it at the given item on every call, so it must be
	 * fetched again before rendering another item's values.
	 */
	public static TrackerSimpleLayoutDecorator getDecorator(final CodeBeamerWikiContext context, TrackerItemDto item) {
		TrackerSimpleLayoutDecorator decorator = (TrackerSimpleLayoutDecorator )context.getVariable("trackerItemDecorator");
		if (decorator == null) {
			context.setVariable("trackerItemDecorator", decorator = new TrackerSimpleLayoutDecorator(context.getHttpRequest()));
		}

		decorator.initRow(item, 0, 0);
		return decorator;
	}


	/**
	 * Creates (modified) layout for this item.
	 */
	public static TrackerLayoutDto getLayout(final CodeBeamerWikiContext context, TrackerItemDto item, final Format format) {
		// The decorator's layout is the starting point; a Format only removes or reorders its
		// fields and never adds any.
		TrackerLayoutDto layout = getDecorator(context, item).getLayout(item);

		if (format == null) {
			return layout;
		}

		final List<?> tokens = format.getFields();
		if (format.isExclude()) {

			// excludes certain fields from the layout
			if (tokens != null && tokens.size() > 0) {
				final List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(layout.getFields().size());
				for (final TrackerLayoutLabelDto field : layout.getFields()) {
					// A field is dropped when an Integer token equals its id or a string token
					// equals its label.
					if (!tokens.contains(field.getId()) && !tokens.contains(field.getLabel())) {
						fields.add(field);
					}
				}
				layout = new TrackerLayoutDto(item.getTracker(), fields);
			}

		} else {

			// includes only the specific fields
			if (tokens != null && tokens.size() > 0) {
				final List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(tokens.size());
				// Fields come out in token order, not layout order. Tokens matching no field are
				// dropped, so a list with no matches gives an empty layout and no table.
				for (final Object token : tokens) {
					if (token != null) {
						TrackerLayoutLabelDto field =
								   (token instanceof Integer) ? layout.getField(token) :
								   layout.getFieldByName(token.toString());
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
	 * Renders fields of the specified item.
	 */
	@Override
	public void render(CodeBeamerWikiContext context, final TrackerItemDto item) {
		// Nothing is rendered, not even the link, for a missing item or an item without a tracker.
		if (item == null || item.getTracker() == null) {
			return;
		}

		final String inputStereotype = getLabel();
		Format format = null;
		String stereotype = null;
		Object formatStereotype = null;
		// Only a label wrapped in << >> acts as a stereotype. Its full bracketed form is the page
		// attribute key, and the brackets are stripped for the template lookup.
		if (inputStereotype != null && inputStereotype.startsWith("<<") && inputStereotype.endsWith(">>")) {
			if ( (formatStereotype = context.getPage().getAttribute( inputStereotype )) != null ) {
				if (formatStereotype instanceof Format) {
					format = (Format)formatStereotype;
				} else {
					// A string attribute is parsed once and written back as a Format, so later
					// references with the same stereotype on this page reuse the parsed object.
					format = new Format(inputStereotype, formatStereotype.toString());
					context.getPage().setAttribute( inputStereotype, format );
				}
			}
			stereotype = inputStereotype.substring(2, inputStereotype.length() - 2);
		}

		// first add the link to the item
		final InterWikiLinkTemplate linkTemplate = getTemplate(context, item, stereotype);
		// The link is shown only when there is no stereotype or the template found has the
		// stereotype as its key. A stereotype that fell back to a type or generic template
		// therefore shows only the field table, and a blank link pattern also suppresses the link.
		if ((stereotype == null || stereotype.equals(linkTemplate.getKey())) && StringUtils.isNotBlank(linkTemplate.getLink())) {
			render( context, item, linkTemplate, null, null);
		}

		if (format == null) {
			// Without a stereotype format from the page, the template body serves as the
			// definition, cached under the template key by getFormat.
			format = getFormat(linkTemplate.getKey(), linkTemplate.getBody());
		}

		// display the fields of the item if a format is available
		if (format != null) {
			final TrackerLayoutDto layout = getLayout(context, item, format);
			// The same shared decorator that getLayout used, re-initialised for this item.
			final TrackerSimpleLayoutDecorator decorator = getDecorator(context, item);
			int rows = 0;

			int cols = 0;
			// Each configured column holds a label cell and a value cell, so the row width in
			// cells is twice the 'columns' value. A missing or non-numeric value uses the default
			// of 5, giving 10 cells.
			final int colsPerRow = NumberUtils.toInt(format.get("columns"), 5) * 2;
			String styleClass;

			Element table = new Element("table");
			if ( (styleClass = format.get("table.class") ) != null) {
				table.setAttribute("class", styleClass);
			} else if ( (styleClass = format.get("table.style")) != null) {
				table.setAttribute("style", styleClass);
			}
			table.setAttribute("cellspacing", "1").setAttribute("cellpadding", "2");

			Element row = new Element("tr").setAttribute("valign", StringUtils.defaultString(format.get("tr.valign"), "middle"));

			final String labelStyle = StringUtils.defaultString(format.get("label.style"), LABEL_STYLE);
			final String labelClass = format.get("label.class");
			final String valueStyle = StringUtils.defaultString(format.get("value.style"), VALUE_STYLE);
			final String valueClass = format.get("value.class");

			for (final TrackerLayoutLabelDto field : layout.getFields()) {

				// skip fields not shown in the table; the description is added below
				switch (field.getId()) {
					case 3:
					case 77:
					case 78:
					case 80:
					case 82:
					case 83:
					case 84:
					case 86:
					case 99:
						continue;
				}

				final String label = decorator.getText("tracker.field." + field.getLabel() + ".label", field.getLabel());
				final Object value = decorator.getRenderValue(field);
				// A per-field colspan property wins. NumberUtils.toInt gives 0 when it is missing
				// or not numeric, and then the layout's colspan is used.
				int columns = NumberUtils.toInt(format.getFieldProperty(field, ".colspan"));
				if ( columns < 1 && field.getColspan() != null ) {
					columns = field.getColspan();
				}

				// A field spanning n columns gets a value colspan of 2n-1, at least 1 and at most
				// one less than the row width. With 5 columns, n=2 gives 3 and n=9 is clamped to
				// 9.
				int colspan = Math.min(Math.max(1, columns * 2 - 1), colsPerRow - 1);

				final String newline = format.getFieldProperty(field, ".newline");
				// A per-field newline property overrides the layout's break-row flag.
				final Boolean newRow = newline != null ? Boolean.valueOf(newline) : field.getBreakRow();

				// start new row...
				if (cols + colspan >= colsPerRow || (cols > 0 && Boolean.TRUE.equals(newRow))) {
					table.addContent(row);
					++rows;
					row = new Element("tr").setAttribute("valign", StringUtils.defaultString(format.get("tr.valign"), "middle"));
					cols = 0;
				}

				final Element label_td = new Element("td");
				// A class, per field or global, replaces the inline style entirely. Only when
				// there is no class does the style chain apply: per-field style, then label.style,
				// then LABEL_STYLE.
				if ((styleClass = StringUtils.defaultString(format.getFieldProperty(field, ".label.class"), labelClass)) != null) {
					label_td.setAttribute("class", styleClass);
				} else {
					label_td.setAttribute("style", StringUtils.defaultString(format.getFieldProperty(field, ".label.style"), labelStyle));
				}
				label_td.setText(label + ": ");
				row.addContent(label_td);
				cols++;

				final Element value_td = new Element("td").setAttribute("colspan", Integer.toString(colspan));
				// Value cells follow the same class-over-style rule as label cells.
				if ((styleClass = StringUtils.defaultString(format.getFieldProperty(field, ".value.class"), valueClass)) != null) {
					value_td.setAttribute("class", styleClass);
				} else {
					value_td.setAttribute("style", StringUtils.defaultString(format.getFieldProperty(field, ".value.style"), valueStyle));
				}
				value_td.setText(value != null ? value.toString() : "");
				row.addContent(value_td);
				cols += colspan;
			}

			// finish last row
			if (cols > 0) {
				table.addContent(row);
				++rows;
			}

			// add table to result
			if (rows > 0) {
				addContent(table);
			}

			// ... and add the full description below
			if (StringUtils.isNotBlank(item.getDescription()) && layout.getField(80) != null) {
				if (rows > 0) {
					addContent(new Element("br"));
				}
				addContent(decorator.getDescription());
			}
		}
	}

	/**
	 * Fills the link model with fixed item and tracker entries and user-and-date strings, then
	 * renders the link template through it. Other template keys resolve lazily as item field
	 * values. The model is returned so callers can reuse the resolved values.
	 */
	public Map<String, Object> render(final CodeBeamerWikiContext context, final TrackerItemDto item, final InterWikiLinkTemplate template,
			String label1, String label2) {
		final TrackerDto tracker = item.getTracker();
		// Closed items get the closedItem CSS class on the link; open items get none.
		String cssClass = item.isClosed() ? "closedItem" : null;

		final Map<String, Object> model = new DynamicTrackerItemModel(context.getUser(), item);
		model.put("id", item.getId());
		model.put("interwikiLink", item.getInterwikiLink());
		model.put("summary", item.getName());
		model.put("modified", context.formatUserAndDate(item.getModifier(), item.getModifiedAt()));
		model.put("submitted", context.formatUserAndDate(item.getSubmitter(), item.getSubmittedAt()));
		model.put("tracker.project.name", tracker.getProject().getName());
		model.put("tracker.name", tracker.getName());
		model.put("tracker.key", tracker.getKeyName());

		// Missing or empty priority and status names show as '--'.
		model.put("priority", StringUtils.defaultIfEmpty(item.getNamedPriority() != null ? item.getNamedPriority().getName() : null, "--"));
		model.put("status", StringUtils.defaultIfEmpty(item.getStatus() != null ? item.getStatus().getName() : null, "--"));
		model.put("completed", formatTrackerItemSpentEstimatedHours(context, item));

		renderLinkTemplate(context, null, cssClass, template, label1, label2, model);
		return model;
	}

	/**
	 * Returns 'N/A' when the ratio is unknown; otherwise a locale percentage, e.g. 0.75 gives
	 * '75%' in an English locale.
	 */
	protected static String formatTrackerItemSpentEstimatedHours(final CodeBeamerWikiContext context, final TrackerItemDto trackerItem) {
		if (trackerItem.getSpentEstimatedHours() == null) {
			return "N/A";
		}
		final NumberFormat formatter = NumberFormat.getPercentInstance(context.getLocale());
		return formatter.format(trackerItem.getSpentEstimatedHours());
	}

	/**
	 * Model object has dynamic properties that have corresponding layout values.
	 */
	@SuppressWarnings("serial")
	public static class DynamicTrackerItemModel extends HashMap<String, Object> {
		private UserDto user;
		private TrackerItemDto item;

		private TrackerLayoutDto layout = null;

		public DynamicTrackerItemModel(UserDto user, final TrackerItemDto item) {
			super();
			this.user = user;
			this.item = item;
		}

		/**
		 * Loads the layout once per model on first use. A null result is replaced by an empty
		 * layout, so later lookups find no field.
		 */
		public TrackerLayoutDto getLayout() {
			if (layout == null) {
				layout = TrackerItemManager.getInstance().getLayout(user, item, Boolean.TRUE);
				if (layout == null) {
					layout = new TrackerLayoutDto(null, Collections.EMPTY_LIST);
				}
			}
			return layout;
		}

		@Override
		public Object get(final Object key) {
			Object value = super.get(key);
			if (value == null && key != null && !containsKey(key)) {
				final String property = StringUtils.trimToNull(key.toString());
				if (property != null) {
					TrackerLayoutLabelDto field = null;

					final Integer labelId = TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(property);
					if (labelId != null) {
						field = getLayout().getField(labelId);
					} else {
						field = getLayout().getFieldByName(property);
					}

					if (field != null) {
						value = field.getValue(item);
					}
				}
				put(key.toString(), value);
			}
			return value;
		}
	}

}
