package com.oblavel.codebeamer.manager.reqif;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.EmbeddedFileExtractor;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.text.html.HtmlToWikiConverter;
import com.oblavel.codebeamer.text.html.LinesEscaper;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import info.bliki.htmlcleaner.BaseToken;
import info.bliki.htmlcleaner.HtmlCleaner;
import info.bliki.htmlcleaner.TagNode;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.text.translate.CharSequenceTranslator;
import org.apache.commons.text.translate.EntityArrays;
import org.apache.commons.text.translate.LookupTranslator;
import org.apache.log4j.Logger;
import org.jsoup.nodes.Element;

public class ReqIFImportExport extends ImporterSupport {
	public static class TagPredicate implements Predicate<Object> {
		private String tag;

		public TagPredicate(String tag) {
			this.tag = tag;
		}

		public TagPredicate(TagNode tag) {
			this.tag = tag.getName();
		}

		@Override
		public boolean apply(Object object) {
			return object instanceof TagNode && tag.equalsIgnoreCase(((TagNode)object).getName());
		}
	}

	public static final Logger logger = Logger.getLogger(ReqIFImportExport.class);

	public static final CharSequenceTranslator htmlEscaper = new LookupTranslator(EntityArrays.BASIC_ESCAPE);

	public static final Set<String> IMG_ATTRS =
		Collections.unmodifiableSet(new HashSet<>(Arrays.asList("alt", "style", "width", "height")));

	private XMLStreamReader source;
	private XMLStreamWriter target;
	private HtmlToWikiConverter wikiBuilder;
	private ReqIFZip reqifz;

	public static class AttrValue {
		String attrTypeId;
		Object value;
		Map<String, ArtifactDto> objects;

		public AttrValue(String attrTypeId, Object value, Map<String, ArtifactDto> objects) {
			this.attrTypeId = attrTypeId;
			this.value = value;
			this.objects = objects;
		}
	}

	/**
	 * Writes nothing unless the field, the value and a used attribute configuration are all
	 * present. For ENUMERATION, options missing from optionMaping are silently dropped, and an
	 * empty VALUES element is still written when none map.
	 */
	protected void writeAttrValue(TrackerItemDto item, TrackerLayoutLabelDto field,Object value, String format,
		AttributeExportConfiguration attribute, Map<Integer, TrackerChoiceOptionDto> optionMaping) throws XMLStreamException {
		if (field != null && value != null && attribute != null && attribute.isUsed()) {
			String reqIFType = attribute.getReqIFTypeClass();
			target.writeStartElement("ATTRIBUTE-VALUE-" + reqIFType);
			if ("ENUMERATION".equals(reqIFType)) {
				writeAttrRef(attribute);
				Collection<? extends NamedDto> options = value instanceof Collection ?
					(Collection<? extends NamedDto>)value : value instanceof NamedDto ?
						Collections.singletonList((NamedDto)value) : null;
				if (options!=null && options.size() > 0) {
					target.writeStartElement("VALUES");
					for (NamedDto option : options) {
						if (option != null && option.getId()!=null) {
							TrackerChoiceOptionDto enumValue = optionMaping!=null ?
								optionMaping.get(option.getId()) : null;
							if (enumValue != null) {
								target.writeStartElement("ENUM-VALUE-REF");
								target.writeCharacters(DataTypeExportConfiguration.getReqIFId(enumValue));
								target.writeEndElement();
							}
						}
					}
					target.writeEndElement();
				}
			} else if ("XHTML".equals(reqIFType)) {
				writeAttrRef(attribute);
				target.writeStartElement("THE-VALUE");
				if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())) {
					writeAttachments((List<? extends ArtifactDto>)value);
				} else {
					writeXHTML(item, wikiToHtml(item, encodeFieldValue(field, value), format));
				}
				target.writeEndElement();
			} else {
				// Simple types carry THE-VALUE as an attribute, and it must be written before any
				// child element, so writeAttrRef comes after it here but before THE-VALUE for the
				// other types.
				target.writeAttribute("THE-VALUE", encodeFieldValue(field, value));
				writeAttrRef(attribute);
			}
			target.writeEndElement();
		}
	}

	/**
	 * Variant for configuration-level values such as defaults. Enum options are written as given,
	 * but only when the data type knows them. inclAttrRef is false inside DEFAULT-VALUE, where no
	 * definition reference is written.
	 */
	protected void writeAttrValue(AttributeExportConfiguration attribute, Object value, boolean inclAttrRef) throws XMLStreamException {
		if (attribute != null && attribute.isUsed() && value != null) {
			String typeClass = attribute.getReqIFTypeClass();
			target.writeStartElement("ATTRIBUTE-VALUE-" + typeClass);
			if ("ENUMERATION".equals(typeClass)) {
				if (inclAttrRef) writeAttrRef(attribute);
				Collection<String> options = value instanceof Collection ?
					(Collection<String>)value : Collections.singletonList(value.toString());
				if (options!=null && options.size() > 0) {
					target.writeStartElement("VALUES");
					for (String option : options) {
						TrackerChoiceOptionDto enumValue = attribute.getDataType().getEnumValue(option);
						if (enumValue != null) {
							target.writeStartElement("ENUM-VALUE-REF");
							target.writeCharacters(option);
							target.writeEndElement();
						}
					}
					target.writeEndElement();
				}
			} else if ("XHTML".equals(typeClass)) {
				if (inclAttrRef) writeAttrRef(attribute);
				target.writeStartElement("THE-VALUE");
				writeXHTML(null, unescapeWikiLinks(value.toString()));
				target.writeEndElement();
			} else {
				target.writeAttribute("THE-VALUE", value.toString());
				if (inclAttrRef) writeAttrRef(attribute);
			}
			target.writeEndElement();
		}
	}

	/**
	 * Both readers expect the cursor on <VALUES> and leave it on </VALUES>. Unknown children are
	 * skipped, and values without an attribute type id are dropped. A repeated type id keeps the
	 * last value, and the TreeMap orders entries by id.
	 */
	protected Map<String, AttrValue> countAttrValues(TrackerLayoutDto type) throws XMLStreamException {
		source.require(XMLStreamReader.START_ELEMENT, null, "VALUES");

		Map<String, AttrValue> values = new TreeMap<>();
		while (source.nextTag() != XMLStreamReader.END_ELEMENT) {
			String tagName = source.getLocalName();
			if (StringUtils.startsWith(tagName, "ATTRIBUTE-VALUE-")) {
				// 16 is the length of "ATTRIBUTE-VALUE-", leaving the type class such as "XHTML".
				AttrValue value = countAttrValue(type, StringUtils.substring(tagName, 16), null);
				if (value != null && value.attrTypeId != null) {
					values.put(value.attrTypeId, value);
				}
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamReader.END_ELEMENT, null, "VALUES");
		return values;
	}

	protected Map<String, AttrValue> readAttrValues() throws XMLStreamException {
		source.require(XMLStreamReader.START_ELEMENT, null, "VALUES");

		Map<String, AttrValue> values = new TreeMap<>();
		while (source.nextTag() != XMLStreamReader.END_ELEMENT) {
			String tagName = source.getLocalName();
			if (StringUtils.startsWith(tagName, "ATTRIBUTE-VALUE-")) {
				AttrValue value = readAttrValue(StringUtils.substring(tagName, 16), null);
				if (value != null && value.attrTypeId != null) {
					values.put(value.attrTypeId, value);
				}
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamReader.END_ELEMENT, null, "VALUES");
		return values;
	}

	protected void writeAttrValues(TrackerConfigurationDto tracker, TrackerItemDto item, int doorsType,
			ItemsExportConfiguration config, TrackerItemFieldHandler resolver) throws XMLStreamException {
		final Set<Integer> fieldIds = config!=null ? config.getFieldIds() : null;
		if (item != null && fieldIds != null && fieldIds.size() > 0) {
			TrackerLayoutDto fieldAccess = resolver.getItemLayout(item);
			target.writeStartElement("VALUES");
			for (Integer fieldId : fieldIds) {
				TrackerLayoutLabelDto field = fieldAccess.getField(fieldId);
				if (field != null) {
					if (TrackerItemFieldHandler.FLAGS_LABEL_ID.equals(fieldId)) {
						// For doorsType above 3 the deleted flag is checked with
						// DoorsTableManager.isDeletedInDoors instead of item.isDeleted(). The flag
						// is exported as TRUE only when the item is deleted, and is otherwise
						// omitted.
						if (doorsType > 3 ?
								DoorsTableManager.isDeletedInDoors(item) : item.isDeleted()) {
							writeAttrValue(item, field, Boolean.TRUE,
								"", config.getAttribute(fieldId), config.getOptionMapping(fieldId));
						}
					} else {
						Object value = field.getValue(item);
						if (value != null && resolver.hasAccess(item, fieldAccess, field, 1)) {
							// The description uses the item's own format, other wiki fields use
							// "W", and plain fields use an empty format.
							String format = TrackerItemFieldHandler.DESCRIPTION_LABEL_ID.equals(field.getId()) ?
								item.getDescriptionFormat() : field.isWikiTextField() ? "W" : "";
							writeAttrValue(item, field, value,
								format, config.getAttribute(fieldId), config.getOptionMapping(fieldId));
						}
					}
				} else if (doorsType >= 3 &&
						(field = DoorsTableExportModel.TABLE_FIELDS.get(fieldId)) != null) {
					writeAttrValue(item, field, field.getValue(item),
						"", config.getAttribute(fieldId), config.getOptionMapping(fieldId));
				}
			}
			target.writeEndElement();
		}
	}

	/**
	 * Returns the last matching value inside DEFAULT-VALUE, or null; elements of any other type
	 * are skipped.
	 */
	protected Object readDefaultValue(String attrType, String attrTypeId) throws XMLStreamException {
		source.require(XMLStreamReader.START_ELEMENT, null, "DEFAULT-VALUE");

		Object result = null;
		String valueTag = "ATTRIBUTE-VALUE-" + attrType;

		while (source.nextTag() != XMLStreamReader.END_ELEMENT) {
			String tagName = source.getLocalName();
			if (valueTag.equals(tagName)) {
				AttrValue value = readAttrValue(attrType, attrTypeId);
				if (value != null) {
					result = value.value;
				}
			} else {
				skipElement();
			}
		}

		source.require(XMLStreamReader.END_ELEMENT, null, "DEFAULT-VALUE");
		return result;
	}

	protected void writeDefaultValue(AttributeExportConfiguration attribute) throws XMLStreamException {
		Object value = attribute.getDefaultValue();
		if (value != null) {
			target.writeStartElement("DEFAULT-VALUE");
			writeAttrValue(attribute, value, false);
			target.writeEndElement();
		}
	}

	public static final Predicate<Object> blockquote = new TagPredicate("blockquote");
	public static final Predicate<Object> div = new TagPredicate("div");
	public static final Predicate<Object> ul = new TagPredicate("ul");
	public static final Predicate<Object> ol = new TagPredicate("ol");
	public static final Predicate<Object> li = new TagPredicate("li");

	/**
	 * The negative lookbehind skips brackets already escaped with '~'.
	 */
	public static final Pattern WIKI_LINK_OPEN = Pattern.compile("(?<!~)\\[");
	public static final Pattern WIKI_LINK_CLOSE = Pattern.compile("(?<!~)]");

	/**
	 * Prefixes every '[' and ']' not already preceded by '~' with '~', so brackets stay literal in
	 * wiki markup; running it twice does not double-escape. Null passes through. Example: "a[b]"
	 * becomes "a~[b~]".
	 */
	public static String escapeWikiLinks(String wiki) {
		if (wiki != null) {
			wiki = WIKI_LINK_OPEN.matcher(wiki).replaceAll("~[");
			wiki = WIKI_LINK_CLOSE.matcher(wiki).replaceAll("~]");
		}
		return wiki;
	}

	/**
	 * Inverse of escapeWikiLinks: drops the '~' before brackets. Note that a literal "~[" in the
	 * input is also unescaped.
	 */
	public static String unescapeWikiLinks(String text) {
		if (text != null) {
			text = StringUtils.replace(text, "~[", "[");
			text = StringUtils.replace(text, "~]", "]");
		}
		return text;
	}

	/**
	 * Rewrites list indentation in place and returns the same node: every <blockquote> becomes a
	 * <div> with a 16px left margin, except when it directly follows a <ul> or <ol> and wraps only
	 * a list (possibly inside single-child <div>s); that list is moved into the preceding list
	 * instead.
	 */
	public static BaseToken fixBlockQuotes(BaseToken node) {
		if (node instanceof TagNode) {
			// we will open <div> with left-margin for <blockquote>
			// but we want to get rid of nested <ul> <div>
			List<Object> children = ((TagNode)node).getChildren();
			TagNode prevNode = null;
			for (int i=0; i < children.size(); ++i) {
				Object child = children.get(i);
				if (child instanceof TagNode) {
					TagNode childNode = (TagNode)child;
					// Children are fixed first, so inner blockquotes are already converted before
					// this level is examined.
					fixBlockQuotes(childNode);
					if (blockquote.apply(childNode)) {
						if (prevNode != null && (ul.apply(prevNode) || ol.apply(prevNode))) {
							List<Object> indented = childNode.getChildren();
							TagNode nested = null;
							// Walks down through <div> wrappers only while each level has exactly
							// one child; resetting j to -1 restarts the scan on the unwrapped
							// children. A <div> among siblings stops the search, leaving nested
							// null.
							for (int j=0; j < indented.size(); ++j) {
								Object item = indented.get(j);
								if (div.apply(item)) {
									if (indented.size() != 1) {
										break;
									} else {
										indented = ((TagNode)item).getChildren();
										j = -1;
									}
								} else {
									if (ul.apply(item) || ol.apply(item)) {
										nested = (TagNode)item;
									}
									break;
								}
							}

							if (nested != null) {
								// remove 'nested' <ul>, <ol> nodes and put them under the closest <li> child
								TagNode last = null;
								// The moved list goes under the last <li> of the preceding list,
								// so it renders as a sub-list of the final bullet. Without any
								// <li>, its children are spliced directly into the preceding list.
								for (Object item : prevNode.getChildren()) {
									if (li.apply(item)) {
										last = (TagNode)item;
									}
								}
								if (last != null) {
									last.addChild(nested);
								} else {
									prevNode.addChildren(nested.getChildren());
								}

								// After removing the blockquote, a following sibling with the same
								// tag as the preceding list is merged into it too, so ul,
								// blockquote, ul collapses into one list. Decrementing i
								// re-examines the element that slid into position i, with prevNode
								// unchanged, so chains of blockquote/list pairs keep merging.
								children.remove(i);
								if (i < children.size() &&
									new TagPredicate(prevNode).apply(child = children.get(i))) {
									prevNode.addChildren(((TagNode)child).getChildren());
									children.remove(i);
								}
								i -= 1; // repeat this element
								continue;
							}
						}

						// Reached only when no nested list was moved, so any remaining blockquote
						// is converted and keeps its content.
						childNode.setName("div");
						childNode.addAttribute("style", "margin-left: 16px;", false);
					}
					prevNode = childNode;
				}
			}
		}

		return node;
	}

	protected String htmlToWiki(String html) throws XMLStreamException {
		if (StringUtils.isNotBlank(html)) {
			try {
				// Empty content is mapped to null by the handler. Any conversion failure is logged
				// and rethrown as an XMLStreamException, carrying the reader location when one is
				// available.
				HtmlCleaner cleaner = HtmlToWikiConverter.parseHtml(html, new HtmlCleaner.IEmptyContentHandler() {
					@Override
					public String handleEmptyContent(String emptyContent) {
						return null;
					}
				});
				StringBuilder result = new StringBuilder(html.length());
				wikiBuilder.nodeToWiki(fixBlockQuotes(cleaner.getBodyNode()), result);
				return LinesEscaper.removeEscapeMarkers(result.toString());
			} catch (Exception ex) {
				logger.warn(ex.toString(), ex);
				if (source != null) {
					throw new XMLStreamException("htmlToWiki(" + html + ") failed", source.getLocation(), ex);
				} else {
					throw new XMLStreamException("htmlToWiki(" + html + ") failed", ex);
				}
			}
		}

		return null;
	}

	protected String wikiToHtml(ProjectAwareDto owner, String text, final String format) {
		return WikiMarkupProcessor.getInstance().transformToHtml(getRequest(), text,
			format, false, false, owner.getProject(), (IdentifiableDto) owner, getUser());
	}

	/**
	 * Appends an extension from the image MIME subtype when the name has none. Example: "logo"
	 * with "image/png" gives "logo.png".
	 */
	protected String getFileName(ArtifactDto attachment) {
		String name = ArtifactManager.normalizedName(attachment.getName());
		if (StringUtils.isNotBlank(name)) {
			int extIdx = name.lastIndexOf('.');
			if (extIdx < 0 && StringUtils.startsWith(attachment.getMimeType(), "image/")) {
				name = name + "." + attachment.getMimeType().substring(6);
			}
		}
		return name;
	}

	protected void addAttachmentImage(ArtifactDto attachment, ArtifactDto image, StringBuilder html) {
		String imgName = htmlEscaper.translate(getFileName(image));
		html.append("<img title=\"[");
		if (attachment != image) {
			html.append(htmlEscaper.translate(getFileName(attachment))).append('|');
		}
		// The title carries wiki image markup, [!name!] or [attachment|!name!] when the image
		// differs from the attachment, and the src uses the same escaped file name. Only alt,
		// style, width and height are copied from the image, each HTML-escaped.
		html.append("!").append(imgName).append("!]\" src=\"conversationId=").append(imgName).append("\"");
		for (String attName : IMG_ATTRS) {
			String attVal = image.getString(attName);
			if (attVal != null) {
				html.append(" ").append(attName).append("=\"").append(htmlEscaper.translate(attVal)).append("\"");
			}
		}
		html.append(">");
	}

	/**
	 * Walks from the embedded object up its parents and emits an <img> for the first one that is a
	 * file in the ReqIF archive with an image/ MIME type. It returns embedded in every case, and
	 * names, comments and MIME types of the visited objects are changed in place.
	 */
	protected ArtifactDto addFirstImage(ArtifactDto embedded, StringBuilder html) {
		for (ArtifactDto object = embedded; object != null; object = object.getParent()) {
			if (reqifz != null && reqifz.hasFile(object.getName())) {
				// An .ole file is replaced by its unwrapped content's name and MIME type when
				// unwrapping succeeds, so the image check below sees the real type.
				if (StringUtils.endsWithIgnoreCase(object.getName(), ".ole")) {
					BinaryStreamDto unwrapped = reqifz.unwrapOLE(object.getName(), object.getMimeType());
					if (unwrapped != null) {
						object.setName(unwrapped.getFileName());
						object.setMimeType(unwrapped.getMimeType());
					}
				}

				if (object.getComment() != null) {
					String baseName = object.getComment();
					String fileName = object.getName(), fileExt = "";

					// The comment holds a display name. If the stored file name without its
					// extension ends with that name minus its extension, the object is renamed to
					// the display name plus the stored extension and the old name is kept in the
					// comment; otherwise the comment is cleared. Example: comment "pic.jpg" and
					// name "12-pic.png" give name "pic.png" and comment "12-pic.png".
					int dotIdx = baseName.lastIndexOf('.');
					if (dotIdx > 0) {
						baseName = baseName.substring(0, dotIdx);
					}
					dotIdx = fileName.lastIndexOf('.');
					if (dotIdx > 0) {
						fileExt = fileName.substring(dotIdx);
						fileName = fileName.substring(0, dotIdx);
					}

					if (fileName.endsWith(baseName)) {
						object.setComment(object.getName());
						object.setName(baseName + fileExt);
					} else {
						object.setComment(null);
					}
				}

				// A name without an extension gets one derived from the MIME type, when a mapping
				// exists, and the bare name is kept as the comment.
				if (!StringUtils.contains(object.getName(), '.')) {
					String fileExt = EmbeddedFileExtractor.getFileExtension(object.getMimeType());
					if (fileExt != null) {
						object.setComment(object.getName());
						object.setName(object.getName() + fileExt);
					}
				}

				if (StringUtils.startsWith(object.getMimeType(), "image/")) {
					addAttachmentImage(embedded, object, html);
					return embedded;
				}
			}
		}

		return embedded;
	}

	/**
	 * For a .png image, finds a non-png attachment of the item with the same base name, for
	 * example "diag.png" matching "diag.vsd". A clone of that attachment is returned, with its
	 * ReqIF file name in the comment, and it is registered once in the shared "attachments" map.
	 * Attachments without a file size are ignored.
	 */
	protected ArtifactDto getAttachment(TrackerItemDto item, ArtifactDto image) {
		if (item != null && item.getAttachments() != null && item.getAttachments().size() > 0 &&
				image != null && StringUtils.endsWithIgnoreCase(image.getName(), ".png")) {
			String baseName = StringUtils.substring(image.getName(), 0, -4), fileName = null;
			for (ArtifactDto attachment : item.getAttachments()) {
				if (attachment != null && (fileName = attachment.getName()) != null && attachment.getFileSize() != null) {
					int extIdx = fileName.lastIndexOf('.');
					if (extIdx > 0 && baseName.equals(fileName.substring(0, extIdx)) &&
							!".png".equalsIgnoreCase(fileName.substring(extIdx))) {
						// On re-export the previously stored "reqIF" name is reused so file names
						// stay stable; otherwise the name is id-version-filename, for example
						// "42-3-diag.vsd".
						String reqIFName = isReExport() ? attachment.getString("reqIF") : null;
						if (reqIFName == null) {
							reqIFName = attachment.getId() + "-" + attachment.getVersion() + "-" + fileName;
						}
						attachment = attachment.clone();
						attachment.setComment(reqIFName);
						attachment.setMimeType(getMimeType(fileName));

						@SuppressWarnings("unchecked")
						Map<String, ArtifactPlusContent> attached = (Map<String, ArtifactPlusContent>)get("attachments");
						if (!attached.containsKey(attachment.getComment())) {
							attached.put(attachment.getComment(), new ArtifactPlusContent(attachment, null));
						}
						return attachment;
					}
				}
			}
		}

		return null;
	}

	/**
	 * With a task id, the artifact is found only among that item's attachments. Without one, it is
	 * looked up directly in the user's entity cache. A null artifact id yields null.
	 */
	protected ArtifactDto getAttachment(Integer taskId, Integer artifactId) {
		ArtifactDto result = null;

		if (artifactId != null) {
			EntityCache cache = EntityCache.getInstance(getUser());
			if (taskId != null) {
				TrackerItemDto owner = cache.getTrackerItem(taskId);
				if (owner != null && owner.getAttachments() != null && owner.getAttachments().size() > 0) {
					for (ArtifactDto attachment : owner.getAttachments()) {
						if (attachment != null && artifactId.equals(attachment.getId())) {
							result = attachment;
							break;
						}
					}
				}
			} else {
				result = cache.getArtifact(artifactId);
			}
		}

		return result;
	}

	/**
	 * Parses a /displayDocument/ link. Parameters without '=' or with an empty key are ignored,
	 * and blank values become null. A URI without a query makes getQuery() return null, so split
	 * throws.
	 */
	protected ArtifactDto getAttachment(String href) throws URISyntaxException {
		URI uri = new URI(href);
		Map<String, String> params = new HashMap<>(8);
		for (String param : uri.getQuery().split("&")) {
			int sepIdx = param.indexOf("=");
			if (sepIdx > 0) {
				params.put(StringUtils.substring(param, 0, sepIdx).trim(),
					StringUtils.trimToNull(StringUtils.substring(param, sepIdx + 1)));
			}
		}

		// remove() takes out the consumed parameters. createInteger on a non-numeric value throws
		// NumberFormatException, which the Element overload catches and logs.
		Integer artifactId = NumberUtils.createInteger(params.remove("artifact_id"));
		Integer version = NumberUtils.createInteger(params.remove("version"));
		Integer taskId = NumberUtils.createInteger(params.remove("task_id"));

		ArtifactDto result = getAttachment(taskId, artifactId);

		if (result != null) {
			// The cached attachment is cloned before its version and comment are changed, so the
			// shared instance is not altered. An unknown artifact gets a new DTO named after the
			// path tail.
			result = result.clone();
		} else {
			result = new ArtifactDto(artifactId, StringUtils.substringAfter(uri.getPath(), "/displayDocument/"));
		}
		result.setVersion(version);
		String reqIFName = isReExport() ? result.getString("reqIF") : null;
		if (reqIFName == null) {
			reqIFName = result.getId() + "-" + result.getVersion() + "-" + result.getName();
		}
		result.setComment(reqIFName);

		@SuppressWarnings("unchecked")
		Map<String, ArtifactPlusContent> attachments = (Map<String, ArtifactPlusContent>)get("attachments");
		ArtifactPlusContent reqIFAttachment = attachments.get(reqIFName);
		// The first reference registers the attachment under its ReqIF name. Later references copy
		// metadata from the registered entry so all references agree.
		if (reqIFAttachment == null) {
			result.setMimeType(getMimeType(result.getName()));
			attachments.put(reqIFName, new ArtifactPlusContent(result, null));
		} else {
			ArtifactDto artifact = reqIFAttachment.getArtifact();
			result.setTypeId(artifact.getTypeId());
			result.setProject(artifact.getProject());
			result.setParent(artifact.getParent());
			result.setScopeName(artifact.getScopeName());
			result.setLastModifiedAt(artifact.getLastModifiedAt());
			result.setMimeType(artifact.getMimeType());
		}
		return result;
	}

	protected ArtifactDto getAttachment(Element element) {
		ArtifactDto attachment = null;
		if ("a".equals(element.tagName()) && StringUtils.contains(element.attr("href"), "/displayDocument/")) {
			try {
				attachment = getAttachment(element.attr("href"));
			} catch (Exception ex) {
				logger.warn("Invalid attachment href  URI: " + element.attr("href"), ex);
			}
		}
		return attachment;
	}

}
