package com.oblavel.codebeamer.text.docx;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.SafeStopWatch;
import com.oblavel.codebeamer.wiki.document.ExtendedElementAttachment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.PPrBase;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This is the entry point of conversion.
 */
public class DocxToWiki {
    private static final Logger logger = Logger.getLogger(DocxToWiki.class);

    WordprocessingMLPackage wordMLPackage;
    private String unsupportedImageFormatMessage;
    private DocxImages docxImages;

    /**
     * Outline styles define what is a heading and at what level.
     * If unset, the outline styles found in the document are used.
     */
    private Collection<String> outlineStyles;

    /**
     * List styles available in the document
     */
    private Map<String /* ListItemId */, PPrBase.NumPr> availableListStyles = Collections.emptyMap();
    private Map<Object /* StyleId */, String /* StyleName */> styleIdName  = Collections.emptyMap();

    /**
     * When set, paragraphs are treated as Heading 1 elements (= level 1 headings).
     */
    private boolean makeParagraphsToHeading1 = false;

    private CommentLoader commentLoader;
    private List<Traversals.NodeVisitor> visitors = new ArrayList();

    private boolean addTableOfContents = false;
    private TableCapturingNodeVisitor tableCapturingNodeVisitor;
    private DocxToWikiNodeVisitor nodeVisitor;

    List<Integer /* paragraph-number */> trackChangePositions = new ArrayList();
    private boolean trackChanges = false;
    private boolean hasErrors = false;

    /**
     * Contextual information needed when parsing the DOCX output.
     */
    private DocxParsingContext docxParsingContext;

    private SafeStopWatch stopWatch  = new SafeStopWatch();

    @Autowired
    private UploadStorage uploadStorage;
    /**
     * The unique ID of the current DOCX Import conversation == container for all in-progresss uploads
     */
    private String uploadConversationId = UploadStorage.newConversationId();
    private Predicate<TableCapturingNodeVisitor.TableData> isCaptureTable;
    private RoundtripDocumentDetector roundtripDocumentDetector;

    protected static final boolean isOldDocument(final File file) {
        return false; 
    } 

    /**
     * Accepts a null package so the File constructor can delegate here and load afterwards. A
     * context with an application context is preferred for autowiring over one with only a
     * request; a null context leaves uploadStorage unset.
     */
    public DocxToWiki(final WordprocessingMLPackage _wordMLPackage, final DocxParsingContext ctx) {
        wordMLPackage = _wordMLPackage;
        docxParsingContext = ctx;
        if (ctx != null) {
            if (ctx.applicationContext != null)
                ControllerUtils.autoWire(this, ctx.applicationContext);
            else if (ctx.request != null)
                ControllerUtils.autoWire(this, ctx.request);
        }
    }

    /**
     * @param docxFile is a file possible {@link File#exists()} or not. In case we are unit testing
     */
    public DocxToWiki(final File docxFile, final DocxParsingContext ctx) throws Docx4JException {
        // Autowiring must happen before loading, so delegate first with a null package and assign
        // the loaded one afterwards.
        this((WordprocessingMLPackage)null, ctx);
        
        wordMLPackage = loadDocxFile(docxFile, stopWatch);
    }
    
    /**
     * A null stop watch is replaced by a fresh one, so the elapsed time can always be logged. The
     * input is read whatever isOldDocument reports, because that check currently returns false for
     * every file.
     */
    public static WordprocessingMLPackage loadDocxFile(File input, SafeStopWatch sw) throws Docx4JException { 
        if (sw == null)
            sw = new SafeStopWatch();
        
        sw.start("loading");
        
        WordprocessingMLPackage wordMLPackage = null;
        if (isOldDocument(input)) {
            throw new IllegalArgumentException("Old Word format is not supported, please open the document in Microsoft Word and save-as docx before importing!");
        }
        wordMLPackage = WordprocessingMLPackage.load(input);
        
        if (sw != null)
            sw.stop();
        
        logger.info("Loading " + input.getAbsolutePath() + " length: " + Common.byteCountToDisplaySize(input.length(), Locale.US) + " elapsed: " + sw.getLastTaskTimeMillis() + " ms.");
        
        return wordMLPackage;
    }
    
    public void setAddTableOfContents(boolean addTableOfContents) {
        this.addTableOfContents = addTableOfContents;
    }

    public boolean isAddTableOfContents() {
        return addTableOfContents;
    }

    public MainDocumentPart getMainDocumentPart() {
        return wordMLPackage.getMainDocumentPart();
    }

    /**
     * Order matters: list styles, style names and outline styles are collected from the analyzer
     * before traversal, because the visitors query them while walking the body. Outline styles set
     * by the caller are kept.
     */
    public void convert() {
        stopWatch.start("analyzing");
        
        DocxAnalyzer analyzer = new DocxAnalyzer(wordMLPackage);
        availableListStyles = analyzer.getAvailableListStyles();
        // Keyed by the style id taken from the property value, with the style name as value, so
        // getStyleName can map an id to a name.
        styleIdName         = new HashMap();
        
        for (PropertyValue pv : analyzer.getUsedStyles()) {
            styleIdName.put(pv.getValue(), pv.getName());
        }
        
        stopWatch.stop();
        
        stopWatch.start("conversion");
            
        MainDocumentPart documentPart = wordMLPackage.getMainDocumentPart();
        commentLoader                 = new CommentLoader(wordMLPackage, docxParsingContext);

        if (outlineStyles == null) {
            outlineStyles   = analyzer.getAvailableOutlineStyles();
        }

        convert(DocxUtils.getBody(documentPart), documentPart);
        
        stopWatch.stop();
        
        logger.info("Time:" + stopWatch.printTasksGrouped());
    }
    
    /**
     * @param docxElements either content list or a node derived from {@link ContentAccessor}
     */
    public void convert(final Object /*Traversable*/ docxElements, Part root) {
        // Runs on every call, so each conversion refreshes trackChanges from the detector. The
        // detector itself is created only once per instance.
        this.trackChanges = getRoundtripDocumentDetector().isRoundtripDocument();
        
        // Images, node visitor and table visitor are created lazily, so repeated calls reuse them.
        // After reset() only the node visitor is rebuilt.
        if (docxImages == null)
            docxImages = new DocxImages(root, docxParsingContext);

        if (nodeVisitor == null)
            nodeVisitor         = new DocxToWikiNodeVisitor(visitors, this);
        else {
            /** one might have provided her own node visitor along {@link #convert()} is already called. */
            nodeVisitor.setVisitors(visitors);
        }

        if (tableCapturingNodeVisitor == null) {
            tableCapturingNodeVisitor   = new TableCapturingNodeVisitor(nodeVisitor);
        }
        
        // Set on every call, so a predicate changed between conversions takes effect even when the
        // table visitor is reused.
        tableCapturingNodeVisitor.setIsCaptureTable(isCaptureTable);
        Traversals traversals       = new TraversalsWithTocFiltered(new Traversals.TraversalsContext(wordMLPackage)) {
            @Override public void onTocBegin(final Object /*Traversable*/ tocNode) {
                // The TOC macro is written at the position where the document's TOC starts. When
                // the flag is off the TOC is dropped.
                if (addTableOfContents) {
                    // need to output here the current position of the TOC in the document.
                    // output the macro markup for inserting TOC, if that is what one wants
                    nodeVisitor.getWriter().append("[{TableOfContents}]");
                    nodeVisitor.getWriter().appendNewLine();
                }
            }
        };
        
        // A content list is copied into a new list before walking, so the walk works on a snapshot
        // of the list.
        if (docxElements instanceof Iterable) {
            List elements = Lists.newArrayList((Iterable)docxElements);
            traversals.walkCollection(elements, nodeVisitor);            
        } else {
            traversals.walkChildrenOnly(docxElements, nodeVisitor);
        }

        // Errors only ever set the flag; a later clean conversion does not clear it.
        if (traversals.isHasErrors()) {
            hasErrors = true;
        }
    }

    public String getMarkup() {
        // Needs convert to have run first, because nodeVisitor is null until then.
        String markup = nodeVisitor.getMarkup(commentLoader);
        return markup;
    }

    protected String getStyleName(final String styleId) {
        return styleIdName.get(styleId);
    }

    protected Map<String, PPrBase.NumPr> getAvailableListStyles() {
        return availableListStyles;
    }
    
    public void setUnsupportedImageFormatMessage(final String unsupportedImageFormatMessage) {
        this.unsupportedImageFormatMessage = unsupportedImageFormatMessage;
    }

    protected String getUnsupportedImageFormatMessage() {
        return unsupportedImageFormatMessage;
    }

    /**
     * Adds the referred image file as an attachment to the current paragraph.
     */
    protected void addHeadingImageReferencebyFileName(final DocxImages.Image referedImage) {
        if (referedImage != null) {
            try {
                final byte[] data         = FileUtils.readFileToByteArray(referedImage.imageFile);
                final String extension    = FilenameUtils.getExtension(referedImage.imageFile.getName());
                final UserDto owner       = docxParsingContext.user;
                final ExtendedElementAttachment attachment = new ExtendedElementAttachment(uploadStorage, owner, uploadConversationId, data, extension);

                getParagraphMetaDatas().addImageToCurrentParagraph(attachment);
            } catch (IOException ex) {
                logger.warn(ex.toString(), ex);
            }
        }
    }

    public boolean isMakeParagraphsToHeading1() {
        return makeParagraphsToHeading1;
    }

    public void setMakeParagraphsToHeading1(final boolean makeParagraphsToHeading1) {
        this.makeParagraphsToHeading1 = makeParagraphsToHeading1;
    }

    public void addNodeVisitor(final Traversals.NodeVisitor visitor) {
        visitors.add(visitor);
    }

    public String getUploadConversationId() {
        return uploadConversationId;
    }

    public DocxImages getDocxImages() {
        return docxImages;
    }

    public AttachmentReferences getAttachmentReferences() {
        return nodeVisitor.getAttachmentReferences();
    }

    public DocxToWikiNodeVisitor getNodeVisitor() {
        return nodeVisitor;
    }

    public TableCapturingNodeVisitor getTableCapturingNodeVisitor() {
        return tableCapturingNodeVisitor;
    }

    public Predicate<TableCapturingNodeVisitor.TableData> getIsCaptureTable() {
        return isCaptureTable;
    }
    public void setIsCaptureTable(Predicate<TableCapturingNodeVisitor.TableData> isCaptureTable) {
        this.isCaptureTable = isCaptureTable;
    }

    protected CommentLoader getCommentLoader() {
        return commentLoader;
    }

    protected CommentsHandler getCommentsHandler() {
        return getNodeVisitor().getCommentsHandler();
    }
    
    /**
     * @return list of the loaded document comments from the DOCX attachment
     */
    public List<Comment> getComments() {
        return getCommentsHandler().getComments(getCommentLoader());
    }

    /**
     * @return list of logical paragraphs which have some track change status.
     */
    public List<Integer> getTrackChangePositions() {
        return trackChangePositions;
    }

    /**
     * @return true if the document was detected as a roundtrip document.
     */
    public boolean isTrackChanges() {
        return trackChanges;
    }

    public boolean isHasErrors() {
        return hasErrors;
    }

    /**
     * Before conversion a fresh ParagraphMetaDatas is returned, so whatever is added to it is
     * discarded.
     */
    public ParagraphMetaDatas getParagraphMetaDatas() {
        if (nodeVisitor == null) {
            // fall-back at least to avoid NPE
            logger.warn("Null node-visitor: using NULL object to avoid exceptions");
            return new ParagraphMetaDatas();
        } else {
            return getNodeVisitor().getParagraphMetaDatas();
        }
    }

    public void setOutlineStyles(final Collection<String> outlineStyles) {
        this.outlineStyles = outlineStyles;
    }

    /**
     * Returns an empty list while no outline styles are known, so callers need no null check.
     */
    public Collection<String> getOutlineStyles() {
        if (outlineStyles == null)
            return Collections.EMPTY_LIST;
        else
            return outlineStyles;
    }

    /**
     * Synchronized so that concurrent callers share a single detector.
     */
    public synchronized RoundtripDocumentDetector getRoundtripDocumentDetector() {
        if (roundtripDocumentDetector == null)
            roundtripDocumentDetector = new RoundtripDocumentDetector(wordMLPackage);

        return roundtripDocumentDetector;
    }

    public DocxParsingContext getDocxParsingContext() {
        return docxParsingContext;
    }
    
    /**
     * Default resolver: decodes the interwiki link via {@link EntityReferenceResolver} and resolves
     * the decoded reference for the given user.
     */
    public static class DefaultInterwikiLinkResolver implements IResolveInterwikiLinks {
        @Override
        public ReferenceDto<?> resolveInterwikiLink(final String interwikiLink, final UserDto user) {
            final EntityReferenceResolver resolver  = EntityReferenceResolver.getInstance();
            final ReferenceDto<?> entity            = resolver.decodeInterwikiLink(interwikiLink);
            if (entity != null) {
                resolver.resolve(user, entity);
            }
            
            return entity;
        }
    }
    
    /**
     * Resolves an interwiki reference in some way. Typically one does
     * a call to {@link EntityReferenceResolver#getInstance()} and resolves the reference in some way.
     * 
     */
    public interface IResolveInterwikiLinks {
        /**
         * @return some resolved reference entity in some way.
         */
        public ReferenceDto<?> resolveInterwikiLink(final String interwikiLink, final UserDto user);
    }
    
    /**
     * This hook gives great flexiblity to the library user to resolve the interwiki / reference links as she
     * finds fits best. If unset, then the class default binds to the default implementation
     * {@link DefaultInterwikiLinkResolver}
     */
    private IResolveInterwikiLinks interwikiLinksResolver           = new DefaultInterwikiLinkResolver();
    
    public IResolveInterwikiLinks getInterwikiLinksResolver() {
        return interwikiLinksResolver;
    }
    
    /**
     * A null argument restores the default resolver, so resolveInterwikiLink never calls through a
     * null.
     */
    public void setInterwikiLinksResolver(IResolveInterwikiLinks interwikiLinksResolver) {
        if (interwikiLinksResolver == null) {
            interwikiLinksResolver      = new DefaultInterwikiLinkResolver();
        }
            
        this.interwikiLinksResolver = interwikiLinksResolver;
    }
    
    /**
     * Resolves the provided interwiki link in some way. Failures are logged and yield null.
     */
    public ReferenceDto<?> resolveInterwikiLink(final String interwikiLink) {
        if (StringUtils.isBlank(interwikiLink))
            return null;
        
        final UserDto user  = getDocxParsingContext() == null ? null : getDocxParsingContext().user;
        ReferenceDto<?> entity;
        
        try {
            entity          = interwikiLinksResolver.resolveInterwikiLink(interwikiLink, user);
        } catch (Throwable ex) {
            // does not matter.
            logger.info("Can not resolve interwiki link <" + interwikiLink + "> to an entity", ex);
            entity          = null;
        }
        
        return entity;
    }

    /**
     * Only the node visitor is discarded; the next convert builds a new one with the current
     * visitor list.
     */
    public void reset() {
        nodeVisitor = null;
    }
    
    private boolean keepTableCellWidth = true; 
    
    public void setKeepTableCellWidth(final boolean keepTableCellWidth) {
        this.keepTableCellWidth = keepTableCellWidth;
    }
    
    public boolean isKeepTableCellWidth() {
        return keepTableCellWidth;
    }

}
// vim: set expandtab:tw=100:ts=4:softtabstop=4:shiftwidth=4:nowrap:
