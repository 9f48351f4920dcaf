package com.oblavel.codebeamer.manager.reqif;

import static java.util.Arrays.asList;
import static java.util.Collections.unmodifiableSet;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.EmbeddedFileExtractor;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.utils.AutoClosingInputStream;
import com.oblavel.codebeamer.utils.XMLStreamReaderUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.StringBuilderWriter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.translate.CharSequenceTranslator;
import org.apache.commons.text.translate.EntityArrays;
import org.apache.commons.text.translate.LookupTranslator;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Whitelist;

public class ReqIFImportExport extends ImporterSupport {
    public static final Logger logger = Logger.getLogger(ReqIFImportExport.class);

    public static final Cleaner htmlCleaner = new Cleaner(Whitelist.none());

    public static final CharSequenceTranslator htmlEscaper = new LookupTranslator(EntityArrays.BASIC_ESCAPE);

    /** Tags that are removed when they only wrap the whole XHTML content. */
    public static final Set<String> XHTML_WRAPPERS = unmodifiableSet(new HashSet<>(asList("p", "div", "span")));

    /** tags that will be ignored during ReqIF -> cB XHTML conversion. */
    public static final Set<String> XHTML_IGNORE_TAGS = unmodifiableSet(new HashSet<>(asList("script", "style")));

    /** attributes that will be ignored during cB -> ReqIF XHTML conversion. */
    public static final Set<String> XHTML_IGNORE_ATTR = unmodifiableSet(new HashSet<>(asList("class")));

    /** Only these attributes will be preserved for image tags. */
    public static final Set<String> IMG_ATTRS = unmodifiableSet(new HashSet<>(asList("alt", "style", "width", "height")));

    /**
     * The StaX reader stream.
     */
    private XMLStreamReader source;

    /**
     * The StaX writer stream.
     */
    private XMLStreamWriter target;

    /**
     * The embedded files of the current .reqifz archive, or null if the source is not a .reqifz.
     */
    private ReqIFZip reqifz;

    /**
     * The {@link ProjectExportConfiguration} of the current export operation.
     */
    private ProjectExportConfiguration exportConfig;

    /**
     * Finds the attachment referenced by an embedded image.
     *
     * @param element the XHTML {@link Element} to inspect
     * @param recursive whether the children of an "a" or "span" element are inspected as well
     * @return the referenced image {@link ArtifactDto} or null
     */
    protected ArtifactDto getImage(Element element, boolean recursive) {
        ArtifactDto image = null;
        if ("img".equals(element.tagName()) && StringUtils.contains(element.attr("src"), "/displayDocument/")) {
            try {
                image = getAttachment(element.attr("src"));
                // the image attributes must be preserved as much as possible
                for (String attrName : IMG_ATTRS) {
                    String attrVal = element.attr(attrName);
                    if (StringUtils.isNotBlank(attrVal)) {
                        // This assumes getAttachment returned non-null. Any exception in the block
                        // is only logged, and whatever image was already found is kept.
                        image.setString(attrName, attrVal);
                    }
                }
            } catch (Exception ex) {
                logger.warn("Invalid embedded image src URI: " + element.attr("src"), ex);
            }
        } else if (recursive && ("a".equals(element.tagName()) || "span".equals(element.tagName()))) {
            // only the direct children are visited
            for (Node node : element.childNodes()) {
                // The recursive call passes false, so only one level below an "a" or "span" is
                // searched. The first image found wins.
                if (node instanceof Element && (image = getImage((Element)node, false)) != null) {
                    break;
                }
            }
        }
        return image;
    }

    /**
     * Creates a copy of the given artifact of MIME type "image/png", whose image is placed
     * into the "attachments" section.
     *
     * @param artifact attachment {@link ArtifactDto}
     * @return {@link ArtifactDto} a png clone of the original artifact, a file type icon, or null.
     */
    protected ArtifactDto getPNG(ArtifactDto artifact) {
        ArtifactDto result = null;
        if (StringUtils.equals(artifact.getMimeType(), "image/png")) {
            result = artifact; // don't need conversion as the original artifact is already a "image/png"
        } else if (StringUtils.startsWith(artifact.getMimeType(), "image/")) {
            // convert to clone of the original artifact with mime type image/png
            result = artifact.clone();
            // For example, "photo.jpg" becomes "photo.png", and a name without a '.' just gets
            // ".png" appended.
            result.setName(StringUtils.substringBeforeLast(artifact.getName(), ".") + ".png");
            result.setComment(StringUtils.substringBeforeLast(artifact.getComment(), ".") + ".png");
            result.setMimeType("image/png");
            // are we already converted?
            @SuppressWarnings("unchecked")
            Map<String, ArtifactPlusContent> attachments = (Map<String, ArtifactPlusContent>)get("attachments");
            // Converted PNGs are cached in "attachments" under the ".png" comment, so each source
            // image is converted only once.
            ArtifactPlusContent attachment = attachments.get(result.getComment());
            if (attachment == null) {
                BinaryStreamDto content = ArtifactDaoImpl.getInstance().getFileContent(artifact);
                if (content != null) {
                    InputStream input = null;
                    File tempFile = null;
                    try {
                        // Convert it to PNG + put the binary into the attachments section
                        if ((input = content.getInputStream()) != null) {
                            BufferedImage bufferedImage = ImageIO.read(input);
                            // If read returns null for an unsupported format, write throws. The
                            // catch then deletes the temp file and returns null.
                            ImageIO.write(bufferedImage, "png", tempFile = File.createTempFile("png-", null));
                            // The stream is given ownership of the temp file and is expected to
                            // delete it when closed.
                            BinaryStreamDto pngFile = BinaryStreamDtoHelper.createFromStream(new AutoClosingInputStream(tempFile, true), tempFile.length());
                            pngFile.setFileName(result.getName());
                            pngFile.setMimeType(result.getMimeType());
                            attachments.put(result.getComment(), new ArtifactPlusContent(result, pngFile));
                        }
                    } catch (final Throwable ex) {
                        logger.error("Could not convert " + artifact + " to a PNG", ex);
                        FileUtils.deleteQuietly(tempFile);
                        result = null;
                    } finally {
                        if (input != null) {
                            IOUtils.closeQuietly(input);
                        }
                    }
                } else {
                    // Without binary content there is nothing to convert, so no image is returned.
                    result = null; // the original artifact cannot be converted without its binary content
                }
            }
        } else {
            // fallback image for file icon
            BinaryStreamDto icon = EmbeddedFileExtractor.getFileTypePNG(getServletContext(), artifact.getName(), artifact.getMimeType());
            if (icon != null) {
                result = new ArtifactDto();
                result.setName(icon.getFileName());
                result.setComment(icon.getFileName());
                result.setMimeType(icon.getMimeType());
                // put the icon into the attachments section
                @SuppressWarnings("unchecked")
                Map<String, ArtifactPlusContent> attachments = (Map<String, ArtifactPlusContent>)get("attachments");
                if (!attachments.containsKey(icon.getFileName())) {
                    attachments.put(icon.getFileName(), new ArtifactPlusContent(result, icon));
                }
            }
        }
        return result;
    }

    /**
     * "Attaches" the given file embedded in the .reqifz archive to the given item.
     *
     * @param item {@link TrackerItemDto}
     * @param artifacts {@link Map} of the {@link ArtifactConfiguration}s to store, by artifact id.
     * @param attachment the attached document data.
     */
    protected void addAttachment(TrackerItemDto item, Map<Integer, ArtifactConfiguration> artifacts,
            ArtifactDto attachment) throws XMLStreamException {
        ArtifactDto existing = null; String fileName = attachment.getName(); // saved original file name
        // The name is replaced from here on. The original is kept in fileName as the fallback
        // archive reference.
        attachment.setName(getFileName(attachment));
        List<ArtifactDto> attachments = (List<ArtifactDto>)item.getAttachments();
        if (attachments != null && !attachments.isEmpty()) {
            for (ArtifactDto artifact : attachments) {
                if (NamedDto.compareNames(artifact, attachment) == 0) {
                    existing = artifact; break;
                }
            }
        } else {
            item.setAttachments(attachments = new ArrayList<>()); // don't leave null attachment list
        }
        // the attachments can only be read from a *.reqifz zip file container
        if (reqifz != null && (existing == null || !artifacts.containsKey(existing.getId()))) {
            try {
                // The archive entry is looked up by the reference kept in the comment. If the
                // comment is null, the original name is used.
                BinaryStreamDto file = reqifz.getFile(StringUtils.defaultString(attachment.getComment(), fileName));
                if (file != null) {
                    file.setMimeType(attachment.getMimeType()); // mime type from ReqIF OBJECT tag
                    if (existing != null) {
                        // A clone is updated so the item's own attachment entry stays unchanged.
                        // The clone is stored only in the artifacts map.
                        ArtifactDto toUpdate = existing.clone();
                        toUpdate.setComment(attachment.getComment()); // reference to the file in the *.reqifz
                        attachment = toUpdate;
                    } else {
                        // A new attachment gets a pseudo id, so it can be keyed in the artifacts
                        // map before it is persisted.
                        attachment.setId(pseudoArtifactId());
                        attachment.setTypeId(15);
                        attachment.setProject(item.getProject());
                        attachment.setParent(null);
                    }
                    attachment.setFileSize(file.getLength()); // display
                    attachment.setString("reqIF", ArtifactManager.normalizedName(file.getFileName())); // export to XHTML
                    // The artifacts map is keyed by artifact id. A second file under the same id
                    // replaces the first.
                    artifacts.put(attachment.getId(), new ArtifactConfiguration(attachment, file)); // copy the embedded contents from the *.reqifz
                    if (existing == null) {
                        attachments.add(attachment);
                    }
                }
            } catch (final Exception ex) {
                // When a source reader exists, its location is attached to the error so the
                // failing position in the ReqIF is reported.
                if (source != null) {
                    throw new XMLStreamException("addAttachment(" + attachment.getName() + ") failed", source.getLocation(), ex);
                } else {
                    throw new XMLStreamException("addAttachment(" + attachment.getName() + ") failed", ex);
                }
            }
        }
    }

    /**
     * Adds all embedded objects as attachments into the given tracker {@link TrackerItemDto}.
     *
     * @param item {@link TrackerItemDto} to fill up with attachments.
     * @param field The {@link TrackerLayoutLabelDto field} where the objects are contained.
     * @param objects {@link Map} of the embedded objects, by name.
     * @param artifacts {@link Map} of the {@link ArtifactConfiguration}s to store, by artifact id.
     */
    protected void addAttachments(TrackerItemDto item, TrackerLayoutLabelDto field, Map<String, ArtifactDto> objects,
            Map<Integer, ArtifactConfiguration> artifacts) throws XMLStreamException {
        if (item != null && objects != null && objects.size() > 0) {
            // item attachments may appear either from the <object/> tags or rich text content from <img/> tags
            for (ArtifactDto object : objects.values()) {
                // Walks from the outermost object down its chain of nested fallback objects
                // through getParent.
                for (ArtifactDto attachment = object, next = null; attachment != null; attachment = next) {
                    // The next link must be taken before addAttachment runs, because addAttachment
                    // may set the parent to null.
                    next = attachment.getParent(); // read before addAttachment() clears the parent
                    addAttachment(item, artifacts, attachment);
                    // In the attachments field, or once an image is reached, only this object is
                    // attached. Otherwise the loop goes on to the nested fallbacks.
                    if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())
                        || StringUtils.startsWith(attachment.getMimeType(), "image/"))
                    {
                        break; // only the topmost attachment
                    } // otherwise the nested fallback object(s) are attached as well
                }
            }
        }
    }

    /**
     * Writes embedded files as ReqIF object tags.
     *
     * @param attachments {@link List} of {@link ArtifactDto} to be written as <code>object</code> tags into a <code>div</code>.
     */
    protected void writeAttachments(List<? extends ArtifactDto> attachments) throws XMLStreamException {
        if (attachments != null && attachments.size() > 0) {
            ServletContext context = getServletContext();
            @SuppressWarnings("unchecked")
            Map<String, ArtifactPlusContent> attached = (Map<String, ArtifactPlusContent>)get("attachments");
            Map<String, ArtifactDto> images = new HashMap<>(attachments.size());
            Map<ArtifactDto, ArtifactDto> files = new LinkedHashMap<>(attachments.size());
            for (ArtifactDto attachment : attachments) { // map each file to its PNG image, if any
                if (attachment != null && attachment.getFileSize() != null) {
                    // preserve the existing ReqIF object name on re-export
                    String reqIFName = isReExport() ? attachment.getString("reqIF") : null;
                    if (reqIFName == null) {
                        // use the file id and revision as the ReqIF file name
                        reqIFName = attachment.getId() + "-" + attachment.getVersion() + "-" + attachment.getName();
                    }
                    // A clone is changed so the caller's attachments keep their own comment and
                    // MIME type.
                    attachment = attachment.clone();
                    attachment.setComment(reqIFName); // "comment" contains the file reference between the ReqIF XHTML and the ".reqifz" containing the binary content
                    attachment.setMimeType(context.getMimeType(attachment.getName()));
                    // Only the first artifact under a reference is registered, with null content.
                    if (!attached.containsKey(attachment.getComment())) {
                        attached.put(attachment.getComment(), new ArtifactPlusContent(attachment, null));
                    }
                    if (StringUtils.endsWithIgnoreCase(attachment.getName(), ".png")) {
                        // A PNG serves as its own image. It also stays in files, because it is
                        // written as an object unless another file claims it.
                        images.put(attachment.getName(), attachment); files.put(attachment, attachment); // a ".png" file is its own image
                    } else {
                        files.put(attachment, null); // the image is assigned below
                    }
                }
            }
            if (files.size() > 0) {
                if (images.size() > 0) { // use an attached ".png" file with the same base name as the image of a file
                    Set<ArtifactDto> assigned = new HashSet<>(images.size());
                    for (Map.Entry<ArtifactDto, ArtifactDto> file : files.entrySet()) {
                        final String fileName = file.getKey().getName();
                        if (file.getValue() == null) {
                            int extIdx = fileName.lastIndexOf('.');
                            if (extIdx > 0) {
                                // For example, "spec.docx" looks for "spec.png". A name without
                                // '.', or one starting with '.', gets no match.
                                ArtifactDto image = images.get(fileName.substring(0, extIdx) + ".png");
                                if (image != null) {
                                    assigned.add(image); file.setValue(image);
                                }
                            }
                        }
                    } if (assigned.size() > 0) {
                        // A PNG assigned as another file's image is not written again as a
                        // separate object. It appears only nested under that file.
                        files.keySet().removeAll(assigned); assigned.clear();
                    } // the images of the remaining files will be generated from the files themselves
                    images.clear();
                }
                // Files that still have no image get one from getPNG inside writeObject.
                target.writeStartElement("reqif-xhtml", "div", "http://www.w3.org/1999/xhtml");
                for (Map.Entry<ArtifactDto, ArtifactDto> file : files.entrySet()) {
                    writeObject(file.getKey(), file.getValue(), null);
                }
                target.writeEndElement();
            }
        }
    }

    /**
     * Reads an embedded <code>img</code> tag from the XHTML.
     *
     * @param html {@link StringBuilder} that will receive the <code>img</code> tag if its image is not in the *.reqifz.
     * @param writer {@link StringBuilderWriter} on the html, used for escaping HTML tag attributes.
     * @return the {@link ArtifactDto} described by the image,
     * or null if the image isn't contained in the *.reqifz file.
     * <p>
     * Side-effect is changing the input XML stream!
     */
    protected ArtifactDto readImage(StringBuilder html, StringBuilderWriter writer) throws XMLStreamException {
        source.require(XMLStreamConstants.START_ELEMENT, null, (String)"img");
        ArtifactDto image = new ArtifactDto();
        StringBuilder content = new StringBuilder();
        int attCount = source.getAttributeCount();
        for (int i = 0; i < attCount; i++) {
            String attName = source.getAttributeLocalName(i);
            if ("src".equals(attName)) {
                image.setName(source.getAttributeValue(i));
            } else if (IMG_ATTRS.contains(attName)) {
                image.setAttribute(attName, source.getAttributeValue(i));
            }
        }
        // Child elements are appended as markup and text is appended as is. The result becomes the
        // comment when the file is in the archive.
        for (int state = source.next(); state != XMLStreamConstants.END_ELEMENT; state = source.next()) {
            if (state == XMLStreamConstants.START_ELEMENT) {
                XMLStreamReaderUtil.append(source, content);
            } else if (source.hasText()) {
                content.append(source.getText());
            }
        }
        source.require(XMLStreamConstants.END_ELEMENT, null, (String)"img");
        // An image is treated as an attachment only if its src names a file in the archive.
        if (reqifz != null && reqifz.hasFile(image.getName())) {
            // guess the mime type from the file name
            image.setMimeType(StringUtils.defaultString(EmbeddedFileExtractor.getMimeType(image.getName()), "image/png"));
            image.setComment(content.length() > 0 ? content.toString() : null);
            return image;
        } else {
            // keep the original image reference unchanged in the HTML
            image.setAttribute("src", image.getName());
            html.append("<img");
            for (Map.Entry<String, Object> attrib : image.getAttributes().entrySet()) {
                html.append(" ").append(attrib.getKey()).append("=\"");
                try {
                    // Attribute values are written escaped through the writer that backs html.
                    htmlEscaper.translate(attrib.getValue().toString(), writer);
                } catch (final IOException ex) {
                    logger.warn("Writing '" + attrib.getKey() + "'='" + attrib.getValue() + "' failed", ex);
                }
                html.append("\"");
            }
            html.append("/>");
        }
        return null;
    }

    /**
     * Read the embedded <code>object</code> tag and only preserve
     * the information needed for locating the binary contents,
     * such as file name, file type and nested fallback object.
     *
     * @return {@link ArtifactDto} read from the given tag contents.
     * <p>
     * Side-effect is changing the input XML stream!
     */
    protected ArtifactDto readObject() throws XMLStreamException {
        source.require(XMLStreamConstants.START_ELEMENT, null, (String)"object");
        ArtifactDto object = new ArtifactDto();
        StringBuilder content = new StringBuilder();
        int attCount = source.getAttributeCount();
        for (int i = 0; i < attCount; i++) { // the source "data" attribute is used for addressing the file, while "type" is its mime type.
            object.setAttribute(source.getAttributeLocalName(i), source.getAttributeValue(i));
        }
        for (int state = source.next(); state != XMLStreamConstants.END_ELEMENT; state = source.next()) {
            if (state == XMLStreamConstants.START_ELEMENT) {
                // a nested object is the fallback of this object
                if ("object".equals(source.getLocalName())) {
                    // Only the last nested object is kept as the fallback. The recursive call
                    // consumes it up to its end tag.
                    object.setParent(readObject());
                } else {
                    XMLStreamReaderUtil.append(source, content);
                }
            } else if (source.hasText()) {
                content.append(source.getText());
            }
        }
        source.require(XMLStreamConstants.END_ELEMENT, null, (String)"object");
        object.setName(object.getString("data"));
        object.setMimeType(object.getString("type"));
        // When a fallback object exists, its comment replaces this object's own text content.
        object.setComment(object.getParent() != null
            ? object.getParent().getComment()
            : (content.length() > 0 ? content.toString() : null)
        );
        return object;
    }

    /**
     * Writes an object tag.
     *
     * @param artifact {@link ArtifactDto} to export.
     * @param image PNG image of a non PNG artifact, or null to create it.
     * @param body alternative text representation.
     */
    protected void writeObject(ArtifactDto artifact, ArtifactDto image, String body) throws XMLStreamException {
        if (artifact != null) {
            boolean isPNG = StringUtils.endsWithIgnoreCase(artifact.getName(), ".png");
            target.writeStartElement("reqif-xhtml", "object", "http://www.w3.org/1999/xhtml");
            target.writeAttribute("data", artifact.getComment()); // file reference for getting the content of the embedded file in the ReqIF bundle
            target.writeAttribute("type", StringUtils.defaultString(artifact.getMimeType(), "application/octet-stream"));
            // write only the image attributes
            for (String attName : IMG_ATTRS) {
                String attVal = artifact.getString(attName);
                if (attVal != null) {
                    target.writeAttribute(attName, attVal); // e.g. alternative text
                }
            } if (isPNG) {
                target.writeCharacters(StringUtils.defaultString(body, artifact.getName()));
            } else { // a non PNG object gets a nested PNG object as fallback
                if (image == null) {
                    // Here isPNG is always false, so the image always comes from getPNG. It may be
                    // null, and then writeObject writes nothing for the fallback.
                    image = isPNG ? artifact : this.getPNG(artifact);
                }
                // The fallback object's body is the original file name.
                writeObject(image, null, artifact.getName());
            } target.writeEndElement();
        }
    }

    /**
     * Reads the XHTML content of the current element.
     * <p>
     * Side-effect is reading all events from the source and leaving the reader in a state
     * that it is positioned at the corresponding END_ELEMENT event!
     * </p>
     * @param objects {@link Map} to fill up with embedded <code>object</code> and <code>img</code> tags,
     * or null if these tags are to be kept in the HTML.
     *
     * @return {@link String} XHTML read, without trailing whitespace and without a single wrapping tag, or null if empty.
     */
    protected String readXHTML(Map<String, ArtifactDto> objects) throws XMLStreamException {
        int depth = 0; String wrapper = null;
        StringBuilderWriter writer = new StringBuilderWriter(128); StringBuilder html = writer.getBuilder();
        // The loop also stops at END_DOCUMENT, so truncated input returns whatever was collected
        // rather than looping.
        for (int state = source.next(); state != XMLStreamConstants.END_DOCUMENT; state = source.next()) {
            if (state == XMLStreamConstants.START_ELEMENT) {
                String tagName = source.getLocalName();
                if (XHTML_IGNORE_TAGS.contains(tagName)) {
                    // skipElement consumes the whole ignored element, including its end tag. The
                    // loop then continues with the next event without changing depth.
                    skipElement(); continue; // to the next STAX event, not to the next XML element
                } else if (depth == 0) {
                    // A second top-level start tag means the content has more than one root, so no
                    // single wrapper may be removed.
                    wrapper = null; // another top level tag, so the content is not wrapped
                } if ("object".equals(tagName) && objects != null) {
                    // readObject and readImage consume the element up to its end tag, so depth is
                    // not incremented for them.
                    ArtifactDto object = addFirstImage(readObject(), html);
                    // The first object read under a given name wins. Later objects with the same
                    // name are not added again.
                    if (object != null && !objects.containsKey(object.getName())) {
                        objects.put(object.getName(), object);
                    }
                } else if ("img".equals(tagName) && objects != null) {
                    // readImage returns null when the image is not in the archive. In that case it
                    // has already appended an img tag to html.
                    ArtifactDto object = addFirstImage(readImage(html, writer), html);
                    if (object != null && !objects.containsKey(object.getName())) {
                        objects.put(object.getName(), object);
                    }
                } else {
                    int attCount = source.getAttributeCount();
                    // A tag is recorded as the wrapper only as the first output at depth 0, with
                    // no attributes, and as one of XHTML_WRAPPERS. Otherwise it stays an ordinary
                    // tag.
                    if (depth == 0 && XHTML_WRAPPERS.contains(tagName) && attCount == 0 && html.length() == 0) {
                        wrapper = tagName;
                    } html.append("<").append(tagName);
                    for (int i = 0; i < attCount; i++) {
                        String attName = source.getAttributeLocalName(i), attVal = source.getAttributeValue(i);
                        html.append(" ").append(attName).append("=\"");
                        try {
                            htmlEscaper.translate(attVal, writer);
                        } catch (final IOException ex) {
                            logger.warn("Writing '" + attName  + "'='" + attVal + "' failed", ex);
                        } // a link to a bare object identifier gets an extra "data-wikilink" attribute referencing the item
                        // An href with no '.', ':' or '/' is treated as a bare object identifier.
                        // For example, href="REQ-7" also gets data-wikilink="ISSUE:REQ-7".
                        html.append("\""); if ("a".equals(tagName) && "href".equals(attName) && StringUtils.isNotBlank(attVal) && !StringUtils.containsAny(attVal, '.', ':', '/')) {
                            html.append(" ").append("data-wikilink").append("=\"ISSUE:").append(htmlEscaper.translate(attVal)).append("\"");
                        }
                    } html.append(">"); ++depth;
                }
            } else if (state == XMLStreamConstants.END_ELEMENT) {
                String tagName = source.getLocalName();
                // End tags of ignored elements are skipped here so they neither close a tag nor
                // end the loop at depth 0.
                if (!XHTML_IGNORE_TAGS.contains(tagName)) {
                    if (depth == 0) {
                        // At depth 0 this END_ELEMENT belongs to the element whose content is
                        // being read. Breaking here leaves the reader positioned on it, as the
                        // method contract requires.
                        break; // the end of the enclosing element reached
                    } html.append("</").append(tagName).append(">");
                    --depth;
                }
            } else if (source.hasText()) {
                String text = source.getText();
                if (depth == 0) {
                    if (html.length() == 0) {
                        // Leading whitespace is dropped only before any output exists. Trailing
                        // whitespace is trimmed after the loop.
                        text = StringUtils.stripStart(text, null);
                    } if (StringUtils.isNotBlank(text)) {
                        // Non-blank top-level text lies outside any wrapper, so the content must
                        // keep its outer tag.
                        wrapper = null; // top level text, so the content is not wrapped
                    }
                }
                if (StringUtils.isNotBlank(text)) {
                    // Wiki-link escaping is applied only to text with visible characters.
                    // Whitespace-only text is HTML-escaped as is.
                    text = escapeWikiLinks(text);
                }
                try {
                    htmlEscaper.translate(text, writer);
                } catch (final IOException ex) {
                    logger.warn("Writing text '" + text + "' failed", ex);
                }
            }
        } while (html.length() > 0 && Character.isWhitespace(html.charAt(html.length() - 1))) {
            html.deleteCharAt(html.length() - 1);
        } // remove the unnecessary wrapping tag
        // The wrapper is stripped only if it is still set and still brackets the whole trimmed
        // text. Any second top-level tag, any non-blank top-level text, and any attribute or
        // preceding content on the first tag clears or prevents it.
        if (wrapper != null && StringUtils.startsWithIgnoreCase(html, "<" + wrapper + ">") && StringUtils.endsWithIgnoreCase(html, "</" + wrapper + ">")) {
            // Deletes the closing tag first so the opening tag's offsets stay valid. For wrapper
            // "p" and html "<p>ab</p>" (length 9), it removes 4 characters from index 5, then 3
            // characters from index 0, which leaves "ab".
            html = html.delete(html.length() - wrapper.length() - 3, html.length()).delete(0, wrapper.length() + 2);
        } return html.length() > 0 ? html.toString() : null;
    }

    /**
     * Writes an XHTML tag with its attributes and content to the target stream.
     *
     * @param item the {@link TrackerItemDto} being written
     * @param element the {@link Element} to write
     */
    protected void writeXHTML(TrackerItemDto item, Element element) throws XMLStreamException {
        if (element != null) {
            List<Node> content = element.childNodes();
            boolean isEmpty = (content == null || content.isEmpty());
            if (isEmpty) {
                // Childless elements are written as empty elements, so no end tag must follow.
                target.writeEmptyElement("reqif-xhtml", element.tagName(), "http://www.w3.org/1999/xhtml");
            } else {
                target.writeStartElement("reqif-xhtml", element.tagName(), "http://www.w3.org/1999/xhtml");
            } // all attributes are kept only when exporting to codeBeamer
            Attributes attributes = element.attributes();
            if (attributes != null && attributes.size() > 0) {
                boolean allAttributes = isExportToCodeBeamer();
                for (Attribute attribute : attributes.asList()) {
                    // For any other target, "data-" attributes and the "class" attribute are
                    // dropped.
                    if (!allAttributes && (StringUtils.startsWith(attribute.getKey(), "data-") || XHTML_IGNORE_ATTR.contains(attribute.getKey()))) {
                        continue; // skip "data-" and ignored attributes
                    } target.writeAttribute(attribute.getKey(), attribute.getValue());
                }
            } if (!isEmpty) {
                writeXHTML(item, content); // process any sub-tags recursively
                target.writeEndElement(); // close the currently open element
            }
        }
    }

    /**
     * Remove all HTML tags and convert the XHTML into plain text
     *
     * @param html {@link String} HTML contents
     * @return {@link String} the trimmed plain text or null if no text content left!
     */
    public static String cleanXHMTL(String html) {
        String result = StringUtils.trimToNull(html);
        if (result != null) {
            // Jsoup's Cleaner with an empty whitelist removes all tags, leaving only text.
            Document clean = htmlCleaner.clean(Jsoup.parseBodyFragment(result));
            clean.outputSettings().charset("UTF-8");
            clean.outputSettings().escapeMode(Entities.EscapeMode.xhtml);
            clean.outputSettings().prettyPrint(false);
            result = StringUtils.trimToNull(clean.body().text());
        } return result;
    }

    /**
     * Writes the first link of the given nodes, with links to exported tracker items
     * converted into ReqIF object references and other links made absolute.
     *
     * @param item the {@link TrackerItemDto} being written
     * @param nodes {@link List} of parsed {@link Node}s.
     */
    protected void writeInterwikiLink(TrackerItemDto item, List<Node> nodes) throws XMLStreamException {
        if (nodes != null && nodes.size() > 0) {
            for (Node node : nodes) {
                if (node instanceof Element) {
                    Element element = (Element)node;
                    if ("a".equals(element.tagName())) {
                        String base = (String)get("codeBeamerBaseUrl");
                        // determine the issueId from the tracker item URL
                        String href = element.attr("href"), itemId = StringUtils.substringAfter(href, "/issue/");
                        if (StringUtils.isEmpty(itemId)) {
                            itemId = StringUtils.substringAfter(href, "/item/");
                        } if (StringUtils.isNotBlank(itemId)) {
                            int end = StringUtils.indexOfAny(itemId, '?', '/'); if (end > 0) {
                                itemId = itemId.substring(0, end);
                            }
                        } if (StringUtils.isNumeric(itemId)) try { // verify the ID is within the exported tracker items
                            TrackerItemDto linked = EntityCache.getInstance(this.getUser()).getTrackerItem(Integer.valueOf(itemId));
                            // Only links to items in trackers of this export are rewritten into
                            // object references.
                            if (linked != null && exportConfig.getTracker(linked.getTracker().getId()) != null) {
                                // On re-export the item's existing ReqIF id is preferred.
                                href = isReExport() ? getReqIFId(linked) : null;
                                if (href == null) { // otherwise reference the item by data model name and item id
                                    href = exportConfig.getDataModel().getName() + "-" + linked.getId();
                                }
                                element.attr("href", href); // replace the tracker item HREF with a ReqIF object reference
                                // Setting href to the base makes the following prefix check pass,
                                // so the rewritten reference stays relative.
                                href = base; // so that the base URL is not prepended
                            }
                        } catch (final Throwable ex) {
                            logger.warn("Could not convert Interwiki Link " + element + " into a ", ex);
                        } if (!StringUtils.startsWith(href, base)) {
                            element.attr("href", base + href);
                        } element.removeAttr("title"); // clean-up
                        // Only the first "a" element among the nodes is written.
                        writeXHTML(item, element); break;
                    }
                }
            }
        }
    }
}
