/*
 * Builds a .docx export of a collection of entities from a Word template, using Velocity templates
 * found in tagged content controls (SDT blocks) of that template. The export method validates the
 * entity count, resolves the template, and fills the shared Velocity context. For each entity it
 * renders name, properties and description parts, either into MHTML alt-chunks or into a copied
 * properties table, and wraps them in hidden SDT markers. It then updates the template fields and
 * drops the rendered content into the cbContent placeholder, or appends it to the body. Finally it
 * applies protection or TOC settings, posts an event to listeners and saves to a temporary file.
 * The lazily built DocxBuilder and the template stream are per-run state that export clears after
 * saving, so one instance must not run two exports at once.
 */
package com.oblavel.codebeamer.controller.importexport;

import com.calsanix.jspwiki.parser.IPluginRenderingInterceptor;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.importexport.export.WordExportImageOptions;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.text.docx.Comment;
import com.oblavel.codebeamer.text.docx.DocxBuilder;
import com.oblavel.codebeamer.text.docx.DocxUtils;
import com.oblavel.codebeamer.text.docx.FieldsUpdatingNodeVisitor;
import com.oblavel.codebeamer.text.docx.IDocxFieldsEvaluator;
import com.oblavel.codebeamer.text.docx.TOCFilter;
import com.oblavel.codebeamer.text.docx.Traversals;
import com.oblavel.codebeamer.text.excel.FieldAccessor;
import com.oblavel.codebeamer.utils.ScriptExecutor;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiMarkupParser;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.CTPerm;
import org.docx4j.wml.CTSdtDropDownList;
import org.docx4j.wml.CTSdtListItem;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RangePermissionStart;
import org.docx4j.wml.STDocProtect;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContent;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.Tag;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tr;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;

/**
 * Implementation note:
 * <ul>
 * <li>This class is <em>not</em> stateless (not thread safe either).</li>
 * </ul>
 */
public class DocxRoundtripExporter<T extends NamedDto> {
	private static final Logger logger = Logger.getLogger(DocxRoundtripExporter.class);

	/**
	 * Key under which export() stores the exported items in the user's EntityCache, wrapped in a
	 * DocxTrackerItemHolder; this happens only when every exported entity is a TrackerItemDto.
	 */
	public static final String DOCX_EXPORT_ENTITIES_RESOURCE_KEY = "docxExportEntities";
	public static final String DOCX_EXPORT_ENTITIES_REFERRING_ITEMS_RESOURCE_KEY = "docxExportReferringItemsPage";

	/**
	 * These injected collaborators are filled by the ControllerUtils.autoWire call in the
	 * constructor, so code running in the constructor before that call sees them as null.
	 */
	@Autowired
	private MessageSource messageSource;
	@Autowired
	private TemplateRenderer templateRenderer;
	@Autowired
	private IDocxFieldsEvaluator docxFieldsEvaluator;
	@Autowired
	private ITemplateFileLoader docxTemplateFileLoader;
	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;
	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Set at the start of every export call; generateTitle reads it, and templates see it under
	 * the "root" key.
	 */
	protected DescribeableDto root;
	protected HttpServletRequest request;
	protected UserDto user;
	/**
	 * Velocity context shared by every template rendered in one export; per-entity keys such as
	 * entity, anchor, describable and wikiContext are overwritten for each entity rather than
	 * cleared, and the same context may be passed in by the caller.
	 */
	protected VelocityContext htmlPartContext;

	/**
	 * Set to null right after save in export(), so the next export builds a new document from a
	 * freshly resolved template instead of reusing the filled one.
	 */
	private DocxBuilder _docxBuilder; // Lazily created
	/**
	 * Read once when the DocxBuilder is created; while null, setupDefaultTemplate asks the
	 * template loader for one, and export() clears it after saving because the stream has been
	 * consumed.
	 */
	private InputStream docxTemplateStream;
	private RoundtripExportOptions exportOptions = new RoundtripExportOptions();
	/**
	 * Replaced with a new instance at the start of each export, so the getter reports only the
	 * latest run; the content, comment and MHTML steps add their counts to it.
	 */
	private ExportStatistics exportStatistics = new ExportStatistics();
	private ChoicesProvider choicesProvider;
	/**
	 * Passed to addToBody only when the template has no cbContent placeholder; true puts the
	 * rendered content before the template's body instead of after it.
	 */
	private boolean addContentToStartOfDocument = false;
	/**
	 * Each exporter has its own Guava EventBus; the constructor registers the injected listeners,
	 * and export posts BeforeDocxRenderingCompletedEvent and BeforeMhtmlRenderCompletedEvent on
	 * it.
	 */
	private EventBus eventBus = new EventBus();
	/**
	 * Read only on the simple-export path of export(), where it leads to markFieldsDirty before
	 * change tracking and protection are switched off.
	 */
	private boolean allowUpdateFieldsOnLoad = false; // make MS Word to recalculate (some) field values when opening the document

	/**
	 * Static, so setting it affects every exporter in the JVM: while true, each alt-chunk is
	 * followed by a hidden SDT whose tag carries the alt-chunk id.
	 */
	public static boolean testMode = false;

	/**
	 * Image limits for entity content; comment content uses the separate
	 * exportImageOptionsInComments below.
	 */
	private WordExportImageOptions exportImageOptions = new WordExportImageOptions();
	private WordExportImageOptions exportImageOptionsInComments = new WordExportImageOptions().setMaxWidth(200); // images in comments are limited to 200 width by default

	/**
	 * Event-bus listeners registered on the current Word Exporter to control/change export behavior.
	 */
	@Autowired(required=false)
	@Qualifier("docxExportListeners")
	private Object docxExportListeners;

	/**
	 * Fills ctx with the variables that all export templates expect and returns the same ctx
	 * object. The project comes from the scope when it is project-aware and has one; otherwise the
	 * current project of the request is used. The date strings are added only when a user is
	 * logged in.
	 */
	public static VelocityContext initVelocityContext(final Object scope, final VelocityContext ctx, HttpServletRequest request) {
		ctx.put("cbBaseUrl", Config.getCodeBeamerBaseUrl(true));
		ctx.put("request", request);

		// May be null; in that case "user" is put as null and the dateFormatted and
		// dateTimeFormatted keys are not added at all.
		final UserDto user = ControllerUtils.getCurrentUser(request);
		ctx.put("user", user);

		// The formatted date strings are built from this instant.
		final Date currentDate = new Date();
		ctx.put("currentDate", new Date());

		if (user != null) {
			final String dateFormatted = user.getDateFormat().format(currentDate);
			ctx.put("dateFormatted", dateFormatted);

			final String dateTimeFormatted = user.getDateTimeFormat().format(currentDate);
			ctx.put("dateTimeFormatted", dateTimeFormatted);
		}

		ProjectDto project = null;
		// The constructor passes a null scope, so its default context always falls back to the
		// request's current project below.
		if (scope instanceof ProjectAwareDto) {
			project = ((ProjectAwareDto)scope).getProject();
		}
		if (project == null) {
			project = ControllerUtils.getCurrentProject(request);
		}
		ctx.put("project", project);

		// When no dispatcher context is found, wikiMarkupProcessor is left out of ctx while
		// applicationContext is still put as null, and the FieldAccessor below is built with null.
		final ApplicationContext applicationContext = ControllerUtils.getSpringDispatcherServletContext(request);
		if (applicationContext != null) {
			WikiMarkupProcessor wikiMarkupProcessor = applicationContext.getBean(WikiMarkupProcessor.class);
			ctx.put("wikiMarkupProcessor", wikiMarkupProcessor);
		}
		ctx.put("defaultCBLogoImageUrl", "/images/newskin/header/cblogo-xl.png");

		ctx.put("applicationContext", applicationContext);

		// Looked up a second time with the same request, so it holds the same context as
		// applicationContext, exposed under a second key for templates.
		ApplicationContext springDispatcherServletContext = ControllerUtils.getSpringDispatcherServletContext(request);
		ctx.put("springDispatcherServletContext", springDispatcherServletContext);

		ctx.put("testCaseObject", TestCase.class);

		// Templates read entity fields through this accessor, which is bound to the current user.
		FieldAccessor fields = new FieldAccessor(applicationContext);
		fields.setUser(user);
		ctx.put("fields", fields);
		return ctx;
	}

	/**
	 * Passing null makes the other constructor build and initialise a fresh Velocity context from
	 * the request.
	 */
	public DocxRoundtripExporter(HttpServletRequest request) {
		this(request, null);
	}

	/**
	 * A caller-supplied context is used as-is and not run through initVelocityContext, so it must
	 * already hold the keys the templates need.
	 */
	public DocxRoundtripExporter(HttpServletRequest request, VelocityContext velocityContext) {
		this.request = request;
		this.user = ControllerUtils.getCurrentUser(request);
		this.htmlPartContext = velocityContext;
		if (velocityContext == null) {
			this.htmlPartContext = new VelocityContext();
			initVelocityContext(null, this.htmlPartContext, request);
		}

		// Must run before subscribeExportListeners, because the listener list is an injected field
		// and would still be null otherwise.
		ControllerUtils.autoWire(this, request);

		// The choices provider is wired with the same request, so drop-down fields in property
		// tables resolve values for the current user.
		choicesProvider = new ChoicesProvider();
		ControllerUtils.autoWire(choicesProvider, request);

		subscribeExportListeners();
	}

	/**
	 * Registers each element of the injected list on the event bus. Any failure, such as the bean
	 * not being a List, is logged and swallowed; listeners registered before the failure stay
	 * subscribed.
	 */
	private void subscribeExportListeners() {
		try {
			if (docxExportListeners != null) {
				for (Object listener : (List<?>)docxExportListeners) {
					getEventBus().register(listener);
				}
			}
		} catch (Throwable e) {
			logger.warn("Failed to subscribe event listeners:" + docxExportListeners, e);
		}
	}

	/**
	 * Stays null until set or until export derives it from the first entity; once set it is kept
	 * for later exports on the same instance.
	 */
	private Class entityType = null;

	public static final boolean PREPEND_SDT_ONLY = true;

	/**
	 * @return the entity type used for finding the Word templates
	 */
	public Class getEntityType() {
		// Passed to the template loader to choose which template is used.
		return entityType;
	}

	public void setEntityType(Class entityType) {
		this.entityType = entityType;
	}

	/**
	 * Returns the cached builder when there is one; otherwise it resolves the template and creates
	 * a new builder.
	 */
	protected DocxBuilder getDocxBuilder() throws InvalidFormatException, Docx4JException, IOException {
		if (_docxBuilder != null) {
			return _docxBuilder;
		}
		return createDocxBuilder();
	}

	/**
	 * Resolves the template with singleEntityExport set to false when none is set. Inside export()
	 * the template is already resolved with the real flag before any builder call, so false only
	 * matters when the builder is first requested from elsewhere.
	 */
	protected DocxBuilder createDocxBuilder() throws IOException, InvalidFormatException, Docx4JException {
		setupDefaultTemplateIfNecessary(false); // ensure the Word template file is setup if necessary
		_docxBuilder = docxTemplateStream == null ? new DocxBuilder() : new DocxBuilder(docxTemplateStream);
		return _docxBuilder;
	}

	/**
	 * Only loads a default when no stream was set, so a stream passed through
	 * setDocxTemplateStream or setDocxTemplateFile takes precedence over the loader.
	 */
	private InputStream setupDefaultTemplateIfNecessary(boolean singleEntityExport) throws IOException {
		if (docxTemplateStream == null) {
			setupDefaultTemplate(singleEntityExport);
		}
		logger.info("Using template <" + docxTemplateStream + ">");
		return docxTemplateStream;
	}


	/**
	 * Asks the loader for a template matching the request, the entity type, the single or multi
	 * entity case and the roundtrip Word export kind. The string half of the returned pair is only
	 * logged. If no stream comes back, it throws IllegalArgumentException.
	 */
	public void setupDefaultTemplate(boolean singleEntityExport) throws IOException {
		Pair<? extends InputStream, String> templateDef = docxTemplateFileLoader.getTemplateContent(request, getEntityType(), null, singleEntityExport,
				RoundtripExportCommand.ExportKind.roundtripWordExport);
		logger.info("Using default template <" + templateDef + ">");
		docxTemplateStream = templateDef.getLeft();
		if (docxTemplateStream == null) {
			throw new IllegalArgumentException("Can not find any docx templates <" + docxTemplateFileLoader + ">");
		}
	}

	/**
	 * Runs one export and returns the saved temporary .docx. The order matters: the content is
	 * rendered first, while the template's SDT templates are still in the document. Template
	 * fields are updated next, then the rendered content replaces the cbContent field. Protection,
	 * the listener event and saving come last, so listeners see the finished document.
	 */
	public File export(DescribeableDto rootEntity, Collection<T> entities) throws IOException, InvalidFormatException, Docx4JException, MessagingException, DatatypeConfigurationException,
			TooManyItemsDocxExportException {
		// The size limit is checked before any state is touched, so a rejected call leaves the
		// exporter unchanged; a null collection skips this check.
		if (entities != null && entities.size() > Config.getMaxAllowedWordExportItemCount()) {
			throw new TooManyItemsDocxExportException(entities.size());
		}

		// Null or exactly one entity selects the single-entity template; for example a list of 1
		// item counts as single, while 2 items use the multi-entity template.
		final boolean singleEntityExport = entities == null || entities.size() == 1;

		exportStatistics = new ExportStatistics();
		exportStatistics.start();

		// The runtime class of the first entity decides the template type only if no type was set
		// before; in a mixed collection the other entities do not influence the choice.
		if (entityType == null && !CollectionUtils.isEmpty(entities)) {
			// the entity type of the first entity is used to load the template
			T entity = entities.iterator().next();
			setEntityType(entity.getClass());
			logger.info("Using entity-type <" + getEntityType() + "> for finding templates");
		}
		setupDefaultTemplateIfNecessary(singleEntityExport); // ensure the Word template file is resolved if necessary

		// Setup context
		this.root = rootEntity;
		// A Title already in the context, for example from a caller-supplied context or an earlier
		// export on the same instance, is kept rather than regenerated.
		if (htmlPartContext.get("Title") == null) {
			String title = StringUtils.defaultString(generateTitle(), "");
			htmlPartContext.put("Title", title);
		}
		htmlPartContext.put("root", root); // make the root entity available in user customizable templates
		if (this.user != null) {
			htmlPartContext.put("Author", this.user.getRealName());
		}
		// isBranch is set only for branch trackers and is never removed, so it stays in the
		// context for later exports on the same instance.
		if (root instanceof TrackerDto && ((TrackerDto) root).isBranch()) {
			htmlPartContext.put("isBranch", Boolean.TRUE);
		}
		htmlPartContext.put("exporter", this);
		htmlPartContext.put("items", entities);
		// The field evaluator gets this map, built from the context before the per-entity loop
		// runs.
		Map<String, Object> context = ScriptExecutor.convertVelocityContextToMap(htmlPartContext);
		context.put("cbContent", ""); // actual content will be added later by #replaceFieldWithContent()

		logger.info("Exporting entities with configuration <" + this.exportOptions + ">");
		if (logger.isDebugEnabled()) {
			logger.debug("Entities being exported:<" + entities + ">");
		}

		// Caching needs every entity to be a TrackerItemDto; one entity of another type cancels
		// it. An empty collection leaves onlyTrackerItems true and caches an empty holder.
		if (entities != null) {
			boolean onlyTrackerItems = true;
			for (T entity : entities) {
				if (!(entity instanceof TrackerItemDto)) {
					onlyTrackerItems = false;
					break;
				}
			}
			if (onlyTrackerItems) {
				// pre-load the items for later referencing
				EntityCache entityCache = EntityCache.getInstance(this.user);
				entityCache.addResource(DOCX_EXPORT_ENTITIES_RESOURCE_KEY, new DocxTrackerItemHolder((Collection<TrackerItemDto>) entities));
			}
		}

		// Convert HTML to Docx content
		List<Object> docxContent = createDocxContent(entities);
		// Set after createDocxContent, so the evaluator's variables are in place right before
		// updateFields evaluates the template's placeholders.
		docxFieldsEvaluator.setVariables(context);

		// Replace {PLACEHOLDER} in the template
		List<String> fieldsUpdated = getDocxBuilder().updateFields(docxFieldsEvaluator);
		// An empty list only causes a warning; the export continues and content is still inserted.
		if (fieldsUpdated.isEmpty()) {
			logger.warn("No fields are updated in the Word template? This might be a bug");
		}

		// Injecting rendered HTML/docx content into the Word document
		boolean contentAdded = replaceFieldWithContent("cbContent", docxContent);
		// Without a cbContent field in the template, the whole content goes into the body, at the
		// start or end depending on addContentToStartOfDocument.
		if (!contentAdded) {
			logger.info("The \'cbContent\' placeholder is not found in template document, adding content to the end of the document!");
			getDocxBuilder().addToBody(docxContent, addContentToStartOfDocument);
		}

		// Simple export produces an ordinary document: change tracking and protection are off, and
		// field refresh on open is requested only if allowed.
		if (exportOptions.isSimpleExport()) {
			// Simple export: no change tracking and no document protection
			if (allowUpdateFieldsOnLoad) {
				getDocxBuilder().markFieldsDirty();
			}
			getDocxBuilder().setTrackChanges(false);
			getDocxBuilder().setDocumentProtection(STDocProtect.NONE);
		} else { // keep the table of contents editable
			// The roundtrip document stays protected, so the table of contents gets permission
			// markers to remain updatable; whether a TOC was found is not checked.
			makeTOCEditable();
		}

		// lets the listeners change or enhance the document before it is saved
		eventBus.post(new BeforeDocxRenderingCompletedEvent(getDocxBuilder(), rootEntity, entities, this));

		// Nothing in this class deletes the temporary file; the caller receives the File and owns
		// it.
		File exportFile = File.createTempFile("exportAsDocx", ".docx");
		getDocxBuilder().save(exportFile);
		_docxBuilder = null; // unset to recreate for the next export
		docxTemplateStream = null; // the consumed stream cannot be read again

		exportStatistics.stop();
		logger.info("Finished export in " + exportStatistics.getTime() + " seconds, used memory:" + exportStatistics.getUsedMemory() + "mb");

		return exportFile;
	}

	/**
	 * Builds the document title in English from the root's name, using different message keys for
	 * simple and roundtrip exports. When no message is defined, the fallback text is used; for a
	 * root named Specs that gives "Roundtrip export of Specs", or "Export of Specs" in simple
	 * mode. Without a root the result is an empty string.
	 */
	private String generateTitle() {
		if (this.root != null) {
			Locale docTitleLocale = Locale.ENGLISH;
			String docTitle;
			if (exportOptions.isSimpleExport()) {
				docTitle = messageSource.getMessage("issue.import.roundtrip.simple.export.document.title", new Object[]{this.root.getName()}, "Export of " + this.root.getName(), docTitleLocale);
			} else {
				docTitle = messageSource.getMessage("issue.import.roundtrip.document.title", new Object[]{this.root.getName()}, "Roundtrip export of " + this.root.getName(), docTitleLocale);
			}
			return StringUtils.defaultString(docTitle);
		}
		return "";
	}

	/**
	 * Walks the document with a fields visitor that returns docxContent for each field whose
	 * property equals fieldName and null for every other field. Matching a field sets the
	 * traversal result to TRUE, so the method returns true only if at least one such field exists.
	 */
	private boolean replaceFieldWithContent(String fieldName, final List<Object> docxContent) throws InvalidFormatException, Docx4JException, IOException {
		Traversals.NodeVisitor<Boolean> replacerVisitor = new FieldsUpdatingNodeVisitor<Boolean>() {
			@Override
			protected List<Object> getReplacementsForField(Object field, Traversals<Boolean> traversals, String docProperty) {
				String propertyName = docProperty;
				if (!fieldName.equals(propertyName)) {
					return null;
				}
				traversals.setResult(Boolean.TRUE);
				return docxContent;
			}
		};

		Boolean contentAdded = getDocxBuilder().traverse(replacerVisitor, true);
		return Boolean.TRUE.equals(contentAdded);
	}

	/**
	 * Adds permission start and end markers around every element that TOCFilter recognises as a
	 * table of contents. A failure on one TOC is logged at info level and the walk goes on. The
	 * result is true when a TOC was seen, even if marking it failed.
	 */
	private boolean makeTOCEditable()
			throws InvalidFormatException, Docx4JException, IOException {
		Traversals.NodeVisitor<Boolean> changer = new Traversals.NodeVisitor<Boolean>() {
			@Override
			public void enter(Object o, Traversals<Boolean> traversals) {
				if (TOCFilter.isTableOfContents(o, traversals.getTraversalsContext())) {
					traversals.setResult(Boolean.TRUE);
					try {
						DocxBuilder.makeElementEditable(traversals.getParent(), o); // insert permStart, permEnd
					} catch (Throwable th) {
						logger.info("Failed to make the TOC editable in the document at " + o, th);
					}
				}
			}

			@Override
			public void leave(Object o, Traversals<Boolean> traversals) {
			}
		};

		Boolean hasTOC = getDocxBuilder().traverse(changer, true);
		return Boolean.TRUE.equals(hasTOC);
	}

	/**
	 * Renders the body content for all entities, in entity order. First the htmlTemplate and
	 * docxTemplate SDT blocks of the template are rendered in place. Next the name, properties and
	 * description templates are extracted from their SDT tags. Then, for each entity, the parts
	 * are emitted as name, properties and description, where the description block also holds the
	 * comments. A part whose template is missing or empty is skipped.
	 */
	protected List<Object> createDocxContent(Collection<T> entities) throws MessagingException, IOException, InvalidFormatException, Docx4JException, DatatypeConfigurationException {
		List<Object> docxContent = new ArrayList<>();

		// Put before any template is rendered, so both the in-place SDT templates and the
		// per-entity templates can read the options.
		htmlPartContext.put("exportOptions", exportOptions); // expose the export option being used

		// The export resources are fetched from the application context on every call and bound to
		// the current builder before any template is decorated.
		MhtmlExportResources exportResources = applicationContext.getBean(MhtmlExportResources.class);
		exportResources.init(getDocxBuilder());
		// Must run before the part templates are loaded, because it replaces the htmlTemplate and
		// docxTemplate SDT blocks within the same document that the later lookups walk.
		renderHtmlOrDocxTemplates(htmlPartContext, entities, exportResources);
		Template propertiesTemplate = loadPropertiesTemplate(exportResources); // load or null
		Template nameTemplate = loadVelocityTemplateFromDocx("NameTemplate", RoundtripExportPart.Name, exportResources); // load or null
		Template descriptionTemplate = loadVelocityTemplateFromDocx("DescriptionTemplate", RoundtripExportPart.Description, exportResources); // load or null

		// The returned element is a deep copy, so rendering into it never alters the template
		// block in the document.
		Object docxPropertiesTemplate = findDocxTemplate(); // load or null

		for (T entity : entities) {
			// Entities that are not ReferableDto get an empty anchor; the key is always
			// overwritten, so an old entity's anchor does not leak to the next one.
			String anchor = ""; // roundtrip anchor for this entity
			if (entity instanceof ReferableDto) {
				anchor = RewriteHTMLLinksBetweenEntities.getAnchor(getExportOptions().getBaselineRevision(), (ReferableDto)entity, null);
			}
			htmlPartContext.put("anchor", anchor);

			// Puts the per-entity wikiContext and headingLevelProvider into the shared context
			// before any part of this entity is rendered.
			setupContextForEntity(this.request, entity, this.htmlPartContext);
			if (!isEmpty(nameTemplate)) {
				docxContent.addAll(createNamePart(nameTemplate, htmlPartContext, entity, entities, exportResources));
			}

			// Properties are exported when either option is on; folders need the extra flag. For
			// example, a grouping item with exportPropertiesForFolders off gets its name and
			// description but no properties.
			if (exportOptions.isExportProperties() || exportOptions.isExportTestCasesWithTestSteps()) {
				boolean isFolder = entity instanceof TrackerItemDto && ((TrackerItemDto)entity).isGroupingItem();
				boolean exportProperties = !isFolder || exportOptions.isExportPropertiesForFolders();
				if (exportProperties) {
					// When both the HTML properties template and the DocxTemplate table exist,
					// both are emitted for the entity, the HTML one first.
					if (!isEmpty(propertiesTemplate)) {
						docxContent.addAll(createPropertiesPart(propertiesTemplate, htmlPartContext, entity, entities, exportResources));
					}
					if (docxPropertiesTemplate != null) {
						docxContent.addAll(createDocxPropertiesPart(docxPropertiesTemplate, entity, this.htmlPartContext));
					}
				} else if (logger.isDebugEnabled()) {
					logger.debug("Properties of " + entity + " is not exported because that is a Folder issue");
				}
			} else if (logger.isDebugEnabled()) {
				logger.debug("Properties part of <" + entity + "> is not exported");
			}

			if (!isEmpty(descriptionTemplate)) {
				docxContent.addAll(createDescriptionPart(descriptionTemplate, entity, entities, exportResources));
			}
		}

		// Adds the whole collection size, including entities for which every part turned out
		// empty.
		exportStatistics.entitiesExported += entities.size();
		return docxContent;
	}

	private boolean isEmpty(Template template) {
		return Template.isEmpty(template);
	}

	/**
	 * Loads the SDT tagged PropertiesTemplate and decorates it for the Properties part; the result
	 * is null when the template has no such tag.
	 */
	Template loadPropertiesTemplate(MhtmlExportResources exportResources) throws InvalidFormatException, Docx4JException, IOException {
		return loadVelocityTemplateFromDocx("PropertiesTemplate", RoundtripExportPart.Properties, exportResources);
	}

	/**
	 * Replaces every SDT block tagged htmlTemplate or docxTemplate with its rendered result. An
	 * htmlTemplate is decorated and rendered to an MHTML alt-chunk without an entity, using the
	 * "sdt" part prefix. A docxTemplate is rendered by Velocity into WordprocessingML elements. An
	 * empty template, or any error, yields an empty list; per the log message, the block is then
	 * removed.
	 */
	private void renderHtmlOrDocxTemplates(final VelocityContext velocityContext, final Collection<T> entities, final MhtmlExportResources exportResources) throws InvalidFormatException, Docx4JException,
			IOException {
		Traversals.NodeVisitor<Template> htmlTemplatesRenderer = new Template.SdtTemplateExtractor() { // used in finder mode & until condition is met
			@Override
			protected boolean isMatchingTag(Object o, String tag) {
				return isHtmlTemplate(o, tag) || isDocxTemplate(o, tag);
			}

			private boolean isHtmlTemplate(Object o, String sdtTag) {
				// The tag is trimmed, so surrounding spaces still match, but the comparison is
				// case-sensitive.
				return "htmlTemplate".equals(StringUtils.trimToEmpty(sdtTag));
			}

			private boolean isDocxTemplate(Object o, String sdtTag) {
				return "docxTemplate".equals(StringUtils.trimToEmpty(sdtTag));
			}

			@Override
			protected List<Object> getSdtBlockReplacement(String sdtTag, Object o, Traversals<Template> traversals) {
				List<Object> result = new ArrayList<Object>();
				Template velocityTemplate = null;
				try {
					// The extractor has already stored the block's text as the traversal result;
					// the replacement is built from that text.
					velocityTemplate = traversals.getResult();
					if (logger.isDebugEnabled()) {
						logger.debug("Rendering htmlTemplate SDT block <" + velocityTemplate + ">");
					}
					// An empty template replaces the block with nothing.
					if (isEmpty(velocityTemplate)) {
						return result;
					}

					if (isHtmlTemplate(o, sdtTag)) {
						// Decorated with an empty title and no part, because these blocks belong
						// to the whole document and not to one entity.
						final String velocityTemplateDecorated = decorateMhtmlTemplate(velocityTemplate.getText(), "", null, exportResources);
						velocityTemplate.setText(velocityTemplateDecorated);
						result.addAll(createAltChunkFromMhtmlWithVelocity(velocityTemplate, velocityContext, null, entities, exportResources, "sdt"));
					} else if (isDocxTemplate(o, sdtTag)) {
						result.addAll(renderDocxVelocityTemplate(velocityTemplate, velocityContext));
					}
				} catch (Throwable th) {
					logger.warn("Failed to render '" + sdtTag + "' SDT block with content <" + velocityTemplate + ">, will be removed from document", th);
				}

				return result;
			}
		};


		getDocxBuilder().traverse(htmlTemplatesRenderer, true);
	}

	/**
	 * Finds the first SDT with exactly this tag, logs it and decorates it for the given part; the
	 * result is null when no SDT has the tag.
	 */
	private Template loadVelocityTemplateFromDocx(final String templateTag, final RoundtripExportPart part, final MhtmlExportResources exportResources) throws InvalidFormatException, Docx4JException,
			IOException {
		Template velocityTemplate = extractSDTText(templateTag);
		logger.info(templateTag + " velocity script is found in the docx document: \n<" + velocityTemplate + ">");
		return decorateMhtmlTemplate(velocityTemplate, null, part, exportResources);
	}

	/**
	 * Unlike renderHtmlOrDocxTemplates, the tag is compared without trimming, so a tag with
	 * surrounding spaces is not found.
	 */
	private Template extractSDTText(final String templateTag)
			throws InvalidFormatException, Docx4JException, IOException {
		Traversals.NodeVisitor<Template> finder = new Template.SdtTemplateExtractor() { // used in finder mode & until condition is met
			@Override
			protected boolean isMatchingTag(Object o, String tag) {
				return templateTag.equals(tag);
			}
		};

		return getDocxBuilder().traverse(finder, true);
	}

	/**
	 * Returns a deep copy of the first SDT element tagged DocxTemplate, or null when there is
	 * none. The finder stops when it leaves the element, so the match is the whole SDT with its
	 * content.
	 */
	private Object findDocxTemplate() throws InvalidFormatException, Docx4JException, IOException {
		final String TAG_NAME = "DocxTemplate";
		Traversals.NodeVisitor<Object> finder = new SdtBlockFinder<Object>() { // used in finder mode & until condition is met
			@Override
			protected boolean isMatchingTag(Object o, String tag) {
				return TAG_NAME.equals(tag);
			}

			@Override
			protected void onEnter(Object o, Traversals<Object> traversals) {
			}

			@Override
			protected void onLeave(Object o, Traversals<Object> traversals) {
				traversals.stop(o);
			}
		};

		Object template = getDocxBuilder().traverse(finder, true);
		if (template == null) {
			return null;
		}
		Object copy = XmlUtils.deepCopy(template); // the template continues living inside the Word document, so we make a copy for the current export run

		return copy;
	}

	/**
	 * Null-tolerant wrapper that decorates the template text in place and returns the same
	 * Template object.
	 */
	private Template decorateMhtmlTemplate(Template velocityTemplate, String title, RoundtripExportPart part, MhtmlExportResources exportResources) {
		if (velocityTemplate == null) {
			return null;
		}
		String decorated = decorateMhtmlTemplate(velocityTemplate.getText(), title, part, exportResources);
		velocityTemplate.setText(decorated);
		return velocityTemplate;
	}

	/**
	 * Marks the template content, then embeds it in the HTML decoration template from the export
	 * resources, which can read it as decorated together with title and roundtripExportPart. Blank
	 * input gives an empty string. Without a decoration template the marked text is returned
	 * unchanged. A rendering error or a blank result also falls back to the marked text, so
	 * decoration never loses the content.
	 */
	private String decorateMhtmlTemplate(String velocityTemplate, String title, RoundtripExportPart part, MhtmlExportResources exportResources) {
		if (StringUtils.isBlank(velocityTemplate)) {
			return "";
		}

		velocityTemplate = TemplateContentMarker.decorateTemplate(velocityTemplate);
		String decoratorTemplate = exportResources.getHtmlDecorationTemplate();
		if (StringUtils.isBlank(decoratorTemplate)) {
			return velocityTemplate;
		}

		VelocityContext ctx = new VelocityContext();
		ctx.put("decorated", velocityTemplate);
		ctx.put("title", title);
		ctx.put("roundtripExportPart", part);
		// Without a request the decoration is rendered with a null locale.
		Locale locale = request == null ? null : request.getLocale();
		final String onErrorTemplate = velocityTemplate;
		String decorated = templateRenderer.render(decoratorTemplate, ctx, new TemplateRenderer.Parameters(locale, false) {
			{
				setErrorLogLevel(MhtmlExporter.ROUNDTRIP_TEMPLATE_ERROR_LOG_LEVEL);
			}

			@Override
			protected String onError(Throwable th) {
				return onErrorTemplate;
			}
		});
		if (StringUtils.isBlank(decorated)) {
			decorated = velocityTemplate;
		}

		return decorated;
	}

	/**
	 * Renders the properties template into an alt-chunk with the "props" prefix and wraps it in
	 * the entity's Properties SDT marker.
	 */
	private List<Object> createPropertiesPart(Template propertiesTemplate, VelocityContext velocityContext, T entity, Collection<T> entities, MhtmlExportResources exportResources) throws MessagingException,
			IOException, InvalidFormatException, Docx4JException {
		List content = createAltChunkFromMhtmlWithVelocity(propertiesTemplate, velocityContext, entity, entities, exportResources, "props");
		return wrapInPropertiesPart(entity, content);
	}

	/**
	 * The entity must be a ReferableDto, because the tag is built from it and the cast throws
	 * ClassCastException otherwise. Property blocks never get editable markers.
	 */
	private List<Object> wrapInPropertiesPart(T entity, List<Object> docxMarkup) throws InvalidFormatException, Docx4JException,
			IOException {
		final String title = RoundtripExportPart.Properties.createTitle(entity);
		final String tag = RoundtripExportPart.Properties.createRoundtripTag((ReferableDto)entity);

		return addSdtBlock(title, tag, false, docxMarkup);
	}

	/**
	 * The name is editable in the document only when editable markers are requested and content
	 * editing is allowed.
	 */
	private List<Object> createNamePart(Template nameTemplate, VelocityContext velocityContext, T entity, Collection<T> entities, MhtmlExportResources exportResources) throws MessagingException,
			IOException, InvalidFormatException, Docx4JException {
		final String title = RoundtripExportPart.Name.createTitle(entity);
		final String tag = RoundtripExportPart.Name.createRoundtripTag((ReferableDto)entity);
		final List content = createAltChunkFromMhtmlWithVelocity(nameTemplate, velocityContext, entity, entities, exportResources, "name");
		final boolean editable = exportOptions.isAddEditableMarkers() && exportOptions.isContentEditable();
		return addSdtBlock(title, tag, editable, content);
	}

	/**
	 * Comments are placed before the rendered description in the same SDT block, and the
	 * description is rendered with the shared htmlPartContext.
	 */
	private List<Object> createDescriptionPart(Template descriptionTemplate, T entity, Collection<T> entities, MhtmlExportResources exportResources) throws DatatypeConfigurationException, Docx4JException,
			MessagingException, IOException, InvalidFormatException {
		String sdtTitle = RoundtripExportPart.Description.createTitle(entity);
		String sdtTag = RoundtripExportPart.Description.createRoundtripTag((ReferableDto)entity);

		List<Object> sdtContent = new ArrayList<Object>();
		List<Object> comments = exportCommentsToDocx(entity, entities, exportResources);
		if (comments != null) {
			sdtContent.addAll(comments);
		}
		sdtContent.addAll(createAltChunkFromMhtmlWithVelocity(descriptionTemplate, htmlPartContext, entity, entities, exportResources, "desc"));
		boolean editable = exportOptions.isAddEditableMarkers() && exportOptions.isContentEditable();
		return addSdtBlock(sdtTitle, sdtTag, editable, sdtContent);
	}

	/**
	 * Wraps content in an empty, hidden SDT marker placed before it. With editable markers,
	 * permission start and end are added around the content, and everything, marker included, goes
	 * into one new paragraph. For content [A, B] that gives P(sdt, permStart, A, B, permEnd);
	 * without markers it gives [sdt, A, B]. Simple export returns before adding the marker. The
	 * input list is copied first, so the caller's list is left unchanged.
	 */
	private List<Object> addSdtBlock(String sdtTitle, String sdtTag, boolean addEditableMarkers, List<Object> sdtContent) throws InvalidFormatException, Docx4JException, IOException {
		if (sdtContent == null) {
			sdtContent = Collections.emptyList();
		}
		sdtContent = new ArrayList<Object>(sdtContent);

		final DocxBuilder docxBuilder = getDocxBuilder();
		List<Object> sdtBlockContainer = sdtContent; // where the sdtBlock will be inserted - either sdtContent or toplevel paragraph
		if (addEditableMarkers) { // step 1: create an enclosing P for the Editable-Markers
			Pair<JAXBElement<RangePermissionStart>, JAXBElement<CTPerm>> editableMarkers = DocxBuilder.createEditableMarkers();
			sdtContent.add(0, editableMarkers.getLeft()); // add permission-begin to the start of the content
			sdtContent.add(editableMarkers.getRight()); // add permission-end marker to the end of the content

			P paragraph = docxBuilder.createParagraphOfText(null);
			paragraph.getContent().addAll(sdtContent);
			sdtContent = new ArrayList<Object>();
			sdtContent.add(paragraph);
			sdtBlockContainer = paragraph.getContent();
		}

		if (exportOptions.isSimpleExport()) {
			// For Simple export the SDT marker is not added.
			return sdtContent;
		}

		// The marker is created with empty content; it tags the position of the part for the
		// roundtrip instead of enclosing it.
		SdtBlock sdtBlock = docxBuilder.createStructuredDocumentTag(Collections.emptyList(), sdtTitle, sdtTag, false);
		if (!logger.isDebugEnabled()) {
			docxBuilder.setSdtBlockHidden(sdtBlock); // hide the SDT block unless debugging
		}
		sdtBlockContainer.add(0, sdtBlock); // add the SDT-block to the beginning of the sdtBlockContainer

		return sdtContent;
	}

	/**
	 * An explicit export language that overrides the language of every template when set.
	 */
	private String language = null;

	/**
	 * Tag prefix of the hidden SDTs that testMode adds after alt-chunks; isHiddenAltChunkRef
	 * removes it again.
	 */
	private static final String HIDDEN_ALT_CHUNK_REF_SDT = "HiddenAltChunkReference:";

	/**
	 * @return the language explicitly set for the export, or <code>null</code>
	 */
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * @return the language to use
	 */
	protected String getLanguage(Template velocityTemplate) {
		// An explicitly set language wins; otherwise the template's own language is used, and null
		// when there is no template.
		if (language != null) {
			return language;
		}

        return velocityTemplate == null ? null : velocityTemplate.getLanguage();
	}

	/**
	 * Create a Docx4J AltChunk for the MHTML produced from the Velocity script. <br>
	 * The provided VelocityContext will be extended with <code>entity</code>.
	 *
	 * @param velocityTemplate the velocity script to render the HTML fragment, not <code>null</code>
	 * @param velocityContext the VelocityContext to use, note: will be modified, be extended with entity
	 * @param entity the actual entity to render while exporting
	 * @param entities
	 * @param exportResources to use
	 * @param partNamePrefix prefix of the part name, the id of the entity is appended to it
	 * @return list with the AltChunk, or an empty list in case the HTML rendered by the velocity script is empty
	 * @throws MessagingException
	 * @throws IOException
	 * @throws InvalidFormatException
	 * @throws Docx4JException
	 */
	private List<?> createAltChunkFromMhtmlWithVelocity(Template velocityTemplate, VelocityContext velocityContext, T entity, Collection<T> entities, MhtmlExportResources exportResources, String partNamePrefix)
			throws MessagingException, IOException, InvalidFormatException, Docx4JException {
		// These keys are written into the caller's context, which in practice is the shared
		// htmlPartContext; idgen exposes the DocxBuilder class itself to templates.
		velocityContext.put("idgen", DocxBuilder.class);
		velocityContext.put("choicesProvider", choicesProvider);
		String languageUsed = getLanguage(velocityTemplate);
		if (logger.isDebugEnabled()) {
			logger.debug("Language <" + languageUsed + "> is used for template " + velocityTemplate);
		}
		velocityContext.put("language", languageUsed);

        // May be null for entities that are neither describable nor a reference to a describable,
        // and for the document-level SDT rendering where entity is null.
        DescribeableDto describable = convertToDescribeable(entity);
        // The template must be non-null here, because its text is read directly.
        String mhtml = exportToMhtml(describable, entity, velocityContext, velocityTemplate.getText(), entities, exportResources, getExportImageOptions());
        // A blank result means the rendered HTML was empty, so no alt-chunk is created for this
        // part.
        if (StringUtils.isBlank(mhtml)) {
        	return Collections.emptyList();
        }

        // The part name is the prefix followed by the entity id; for example prefix "desc" and id
        // 42 give "desc42". Document-level blocks keep the bare "sdt".
        if (StringUtils.isBlank(partNamePrefix)) {
        	partNamePrefix = "entity";
        }
    	if (entity != null) {
    		partNamePrefix += entity.getId();
    	}

		CTAltChunk altChunk = getDocxBuilder().createMhtmlAltChunk(partNamePrefix, mhtml, null);

		List<Object> result = new ArrayList<Object>(2);
		result.add(altChunk);
		if (testMode) {
			// Feature to be able find reference in unit tests all AltChunks in the document.xml
			result.add(createHiddenAltChunkRef(altChunk));
		}
		return result;
	}

	/**
	 * Creates an empty, hidden SDT whose tag is the hidden-reference prefix followed by the
	 * alt-chunk id.
	 */
	private Object createHiddenAltChunkRef(CTAltChunk altChunk) throws InvalidFormatException, Docx4JException, IOException {
		SdtBlock altChunkRef = getDocxBuilder().createStructuredDocumentTag(Collections.emptyList(), "", HIDDEN_ALT_CHUNK_REF_SDT + altChunk.getId(), false);
		getDocxBuilder().setSdtBlockHidden(altChunkRef);
		return altChunkRef;
	}

	/**
	 * Returns the alt-chunk id carried by a hidden reference SDT, or null for any other element.
	 * For a tag "HiddenAltChunkReference:rId7" the result is "rId7".
	 */
	public static String isHiddenAltChunkRef(Object o) {
		String tag = DocxUtils.getSdtTag(o);
		if (tag == null) {
			return null;
		}
		if (tag.startsWith(HIDDEN_ALT_CHUNK_REF_SDT)) {
			return tag.substring(HIDDEN_ALT_CHUNK_REF_SDT.length());
		}
		return null;
	}

	private boolean isEmptyHtml(String html) {
		return TemplateContentMarker.isEmptyHtml(html);
	}

    /**
     * Put entity/wikiContext related variables in the htmlPartContext
     *
     * @param request
     * @param entity
     * @param htmlPartContext
     */
    protected void setupContextForEntity(HttpServletRequest request, final T entity, VelocityContext htmlPartContext) {
        // A new wiki context is created for each entity, so links and plugins render relative to
        // that entity and its project.
        CodeBeamerWikiContext wikiContext = createWikiContext(request, entity);
        htmlPartContext.put("wikiContext", wikiContext);

        // Templates call this function to get an entity's heading level, which goes through the
        // overridable getHeadingLevel.
        htmlPartContext.put("headingLevelProvider", new Function<T, Integer>() {
        	@Override
        	public Integer apply(T input) {
        		return getHeadingLevel(input);
        	}
		});
    }

    /**
     * Builds a wiki context for rendering an entity's markup in export mode. The project is taken
     * from the entity when it is project-aware. Before each parse, it registers the entity link
     * rewriter when external links are off and always registers the info, warning and error box
     * handler. The plugin rendering interceptor is attached as well.
     */
    public CodeBeamerWikiContext createWikiContext(HttpServletRequest req, IdentifiableDto entityToRender) {
        ProjectDto project = null;
        if (entityToRender instanceof ProjectAwareDto) {
            project = ((ProjectAwareDto) entityToRender).getProject();
        }
        CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(req, project, entityToRender, this.user) {
            @Override
            public void onBeforeParsing(CodeBeamerWikiMarkupParser parser) {
            	super.onBeforeParsing(parser);

                if (!DocxRoundtripExporter.this.exportOptions.isExternalLinks()) {
                	Integer baselineId = DocxRoundtripExporter.this.getExportOptions().getBaselineRevision();
                    parser.getEventBus().register(new RewriteHTMLLinksBetweenEntities.ParserEventListener(baselineId));
                }

                parser.getEventBus().register(new InfoWarningErrorBoxHandling());
            }
        };

        // Export settings: no outlink images, charts rendered as images, and export mode on.
        wikiContext.setUseOutlinkImage(false);
        wikiContext.setRenderChartsAsImage(true);
        wikiContext.setExportMode(true);

        IPluginRenderingInterceptor pluginRenderingInterceptor = getPluginRenderingInterceptor();
        if (logger.isDebugEnabled()) {
            logger.debug("Plugin rendering interceptor used:<" + pluginRenderingInterceptor + ">");
        }
        wikiContext.setPluginRenderingInterceptor(pluginRenderingInterceptor);

        // When plugins are exported as source, stereotypes are not rendered either.
        if (exportOptions.isExportPluginsAsSource()) {
            wikiContext.setRenderStereoTypes(false);
        }

        return wikiContext;
    }

	private DocxWikiPluginRenderingInterceptor _pluginRenderingInterceptor = null;

	/**
	 * Lazily fetches the interceptor bean and configures it with this exporter. The
	 * export-as-source flag is copied only at that first call, so later option changes do not
	 * reach it. If getBean fails the field stays null, null is handed to the wiki context, and the
	 * lookup is retried on the next call.
	 */
	protected final IPluginRenderingInterceptor getPluginRenderingInterceptor() {
		if (_pluginRenderingInterceptor == null) {
			try {
				_pluginRenderingInterceptor = applicationContext.getBean(DocxWikiPluginRenderingInterceptor.class);
				_pluginRenderingInterceptor.setExportPluginsAsSource(exportOptions.isExportPluginsAsSource());
				_pluginRenderingInterceptor.configure(this);
			} catch (Throwable e) {
				logger.warn("Can not find or init IPluginRenderingInterceptor, ignoring this", e);
			}

		}
		return _pluginRenderingInterceptor;
	}

	/**
	 * Returns the entity itself when it is describable, or the wrapped DTO of a reference when
	 * that is describable, and null in every other case.
	 */
	protected DescribeableDto convertToDescribeable(T entity) {
		if (entity instanceof DescribeableDto) {
			return (DescribeableDto)entity;
		} else if (entity instanceof ReferenceDto) {
			ReferenceDto ref = (ReferenceDto) entity;
			if (ref.getDto() instanceof DescribeableDto) {
				return (DescribeableDto)ref.getDto();
			}
		}

		return null;
	}

	/**
	 * Functions applied to rendered HTML before MHTML conversion; every MhtmlExporter created in
	 * createMhtmlExporter receives them.
	 */
	private List<Function<String, String>> htmlPostProcessors = new ArrayList<Function<String, String>>();

	/**
	 *
	 * @return non-null and modifiable list of functions which can post-process HTML before conversion to mhtml
	 */
	public List<Function<String, String>> getHtmlPostProcessors() {
		return htmlPostProcessors;
	}

	public void setHtmlPostProcessors(
			List<Function<String, String>> htmlPostProcessors) {
		this.htmlPostProcessors = htmlPostProcessors;
	}

	/**
	 * Creates a new MhtmlExporter for every rendered fragment. It uses the given image options and
	 * adds the custom post-processors first. When external links are disabled, it then appends a
	 * rewriter that turns links between exported entities into in-document anchors.
	 */
	protected MhtmlExporter createMhtmlExporter(Collection<T> entities, WordExportImageOptions imageOptions) {
		MhtmlExporter mhtmlExporter = new MhtmlExporter(this.request, this.user);
		if (mhtmlExporter.getHtmlImagesToWordConverter()!=null) {
			mhtmlExporter.getHtmlImagesToWordConverter().setWordExportImageOptions(imageOptions);
		}
		mhtmlExporter.addHtmlPostProcessors(htmlPostProcessors);
        if (!exportOptions.isExternalLinks()) {
        	Integer baselineId = getExportOptions().getBaselineRevision();
            mhtmlExporter.addHtmlPostProcessor(new RewriteHTMLLinksBetweenEntities<T>(entities, baselineId));
        }
        return mhtmlExporter;
	}

	/**
     * Render the HTML for the given Velocity template and then convert to MHTML
     *
     * @param describable
     * @param velocityContext
     * @param velocityTemplate
     * @param entities all entities that are being exported
     * @return the MHTML, or <code>null</code> if the rendered HTML is empty
	 * @throws IOException
	 * @throws MessagingException
     */
    private String exportToMhtml(DescribeableDto describable, final T entity, VelocityContext velocityContext, String velocityTemplate, Collection<T> entities, MhtmlExportResources exportResources, WordExportImageOptions imageOptions) throws MessagingException, IOException {
        // A fresh exporter is created for each fragment, so HTML and images from one part never
        // mix with another.
        MhtmlExporter mhtmlExporter = createMhtmlExporter(entities, imageOptions);

        velocityContext.put("describable", describable);
        velocityContext.put("entity", entity);
        // The link keys are written only for ReferableDto entities; otherwise the values put for
        // an earlier entity remain in the shared context.
        if (entity instanceof ReferableDto) {
        	velocityContext.put("linkProvider", getLinkProvider());
        	velocityContext.put("urlLink", getLinkProvider().getUrlLink((ReferableDto)entity));
        	velocityContext.put("interwikiLink", getLinkProvider().getInterwikiLink((ReferableDto)entity));
        }

        mhtmlExporter.renderHtmlTemplate(velocityTemplate, velocityContext);
        // Empty rendered HTML gives null, which the callers treat as blank and skip.
        if (isEmptyHtml(mhtmlExporter.html)) {
        	return null;
        }

        // work around the list handling problems of the html->docx conversion
        fixListsBug(mhtmlExporter);

        // add the CSS rendered for the export
        String cssContent = renderCssForExport(this.user, velocityContext, exportResources);
        // The CSS is rendered again for each fragment with the current context, so it can depend
        // on the entity being rendered.
        mhtmlExporter.addCSS(cssName, cssContent);

        try {
        	// Listener failures are logged and ignored so that one bad listener cannot break the
        	// export; the listener gets the builder to use while rendering.
        	getEventBus().post(new BeforeMhtmlRenderCompletedEvent(mhtmlExporter, getDocxBuilder())); // pre-converting HTML->mhtml export hook
        } catch (Exception ignored) {
        	logger.warn(ignored);
        }

        String mhtml = mhtmlExporter.convertToMhtml();

        // The count of loaded images is taken after conversion.
        exportStatistics.imagesExported += mhtmlExporter.getImagesLoaded().size();

        return mhtml;
    }

	/**
	 * Inserts a <code>&amp;nbsp;</code> between the <code>&lt;span class='wikiContent'&gt;</code> and a directly following
	 * <code>&lt;ol&gt;</code> or <code>&lt;ul&gt;</code> list, to work around list conversion problems from HTML to docx.
	 */
	private void fixListsBug(MhtmlExporter mhtmlExporter) {
		// Only the first match is patched: an ordered list is tried first, and an unordered list
		// only when no ordered list directly follows the span.
		boolean fixed = fixListsBug(mhtmlExporter, "<ol>");
		if (!fixed) {
			fixListsBug(mhtmlExporter, "<ul>");
		}
	}

	/**
	 * Group 1 captures the possibly empty whitespace between the span and the list tag, and the
	 * nbsp is inserted at its start. For example, "<span class='wikiContent'>\n<ol>" becomes
	 * "<span class='wikiContent'>&nbsp;\n<ol>". The method returns false when there is no match,
	 * leaving the HTML unchanged.
	 */
	private boolean fixListsBug(MhtmlExporter input, String listtype) {
		Pattern p = Pattern.compile("<span class='wikiContent'>(\\s*?)" + listtype);
		Matcher matcher = p.matcher(input.html);
		if (!matcher.find() || matcher.groupCount() <= 0) {
			return false;
		}

		int inside = matcher.start(1);
		String htmlFixed = input.html.substring(0, inside) + "&nbsp;";
		htmlFixed += input.html.substring(inside);

		if (logger.isDebugEnabled()) {
			logger.debug("Fixing html->docx conversion for list " + listtype + ", old html:<" + input.html + ">, fixed html:<" + htmlFixed + ">");
		}

		input.html = htmlFixed;
		return true;
	}

	/**
	 * Name under which the rendered export CSS is added to every MHTML fragment.
	 */
	protected String cssName = "/mhtml-export.css";

	public String getCssName() {
		return cssName;
	}

	public void setCssName(String cssName) {
		this.cssName = cssName;
	}

    /**
     * Renders the CSS template of the export resources with the user's locale, or the JVM default
     * without a user, and logs errors at the roundtrip template level.
     */
    protected String renderCssForExport(UserDto user, VelocityContext ctx, final MhtmlExportResources exportResources) throws MessagingException {
        Locale locale = user == null ? Locale.getDefault() : user.getLocale();
        return templateRenderer.render(exportResources.getCssTemplate(), ctx, new TemplateRenderer.Parameters(locale, true).setErrorLogLevel(MhtmlExporter.ROUNDTRIP_TEMPLATE_ERROR_LOG_LEVEL));
    }

	/**
	 *
	 * @param entity
	 * @return the list of comments in docx
	 * @throws DatatypeConfigurationException
	 * @throws Docx4JException
	 * @throws IOException
	 */
    private List<Object> exportCommentsToDocx(final T entity, Collection<T> entities, MhtmlExportResources exportResources) throws DatatypeConfigurationException, Docx4JException, IOException {
    	// With comment export off, an empty list is returned and buildComments is never called.
    	if (!exportOptions.isExportComments()) {
    		logger.debug("Comments are not exported on entity <" + entity + ">");
        	return Collections.emptyList();
        }
    	if (logger.isDebugEnabled()) {
    		logger.debug("Collecting comments on entity <" + entity + ">");
    	}

        // The default implementation returns no comments, so comments appear only when a subclass
        // overrides buildComments.
        List<Pair<Comment, ArtifactDto>> commentsAndArtifacts = buildComments(entity);
        if (logger.isDebugEnabled()) {
        	logger.debug("Comments found: <" + commentsAndArtifacts + ">");
        }

        return convertCommentsToDocx(commentsAndArtifacts, entities, exportResources);
    }

    /**
     * Default comment template: it renders the comment through the wikiMarkupProcessor and
     * wikiContext keys of the shared context, so those keys must already be present when comments
     * are rendered.
     */
    private String commentExportTemplate = "<p>$wikiMarkupProcessor.transformToHtml($describable.description, $describable.descriptionFormat, false, false, $wikiContext)</p>";

    public String getCommentExportTemplate() {
		return commentExportTemplate;
	}

	public void setCommentExportTemplate(String commentExportTemplate) {
		this.commentExportTemplate = commentExportTemplate;
	}

	/**
	 * Maximum image width used inside comments, 200 by default.
	 */
	public Integer getImageWidthInComments() {
		return exportImageOptionsInComments.getMaxWidth();
	}
	
	public void setImageWidthInComments(Integer imageWidthInComments) {
		exportImageOptionsInComments.setMaxWidth(imageWidthInComments);
	}

	public WordExportImageOptions getExportImageOptions() {
		return exportImageOptions;
	}
	
	public void setExportImageOptions(WordExportImageOptions wordExportImageOptions) {
		this.exportImageOptions = wordExportImageOptions;
	}
	
	public WordExportImageOptions getExportImageOptionsInComments() {
		return exportImageOptionsInComments;
	}

	public void setExportImageOptionsInComments(WordExportImageOptions wordExportImageOptionsInComments) {
		this.exportImageOptionsInComments = wordExportImageOptionsInComments;
	}

	/**
	 * Wraps the comment text in a temporary DescribeableDto with wiki format "W" and an empty
	 * name, so the describable-based comment template can render it. Rendering uses the comment
	 * image options and no entity.
	 */
	private String exportCommentToMhtml(Comment comment, Collection<T> entities, MhtmlExportResources exportResources) throws MessagingException, IOException {
    	DescribeableDto desc = new DescribeableDto();
    	desc.setDescription(comment.getContent());
    	desc.setDescriptionFormat("W");
    	desc.setName("");
    	String decoratedCommentTemplate = decorateMhtmlTemplate(commentExportTemplate, "", null, exportResources);
    	return exportToMhtml(desc, null, this.htmlPartContext, decoratedCommentTemplate, entities, exportResources, getExportImageOptionsInComments());
    }

    /**
     * Turns each comment into a commented block. Wiki-formatted, non-empty content is rendered to
     * an alt-chunk in the comments part, and any other content becomes a plain paragraph. Any
     * failure while rendering falls back to plain text. Each result is wrapped in a read-only SDT
     * tagged with its artifact. The counter is increased by the number of pairs before rendering
     * starts.
     */
    private List<Object> convertCommentsToDocx(List<Pair<Comment, ArtifactDto>> commentsAndArtifacts, Collection<T> entities, final MhtmlExportResources exportResources) throws DatatypeConfigurationException,
    		Docx4JException,
            IOException {
        List<Object> commentsDocxElements = new ArrayList<Object>();
        exportStatistics.commentsExported += commentsAndArtifacts.size();
        for (Pair<Comment, ArtifactDto> commentAndArtifact : commentsAndArtifacts) {
            final Comment comment = commentAndArtifact.getLeft();
            // The artifact must be both ReferableDto and NamedDto, because the tag and the title
            // are derived through these casts.
            String commentTag = RoundtripExportPart.Comment.createRoundtripTag((ReferableDto)commentAndArtifact.getRight());
            String commentTitle = RoundtripExportPart.Comment.createTitle((NamedDto)commentAndArtifact.getRight()); // used for the name of the SDT tag

            // Stays null; createCommentedBlock receives no supplier and the content comes from the
            // function.
            Supplier<Object> supplier = null;
            final ArtifactDto artifact = commentAndArtifact.getRight();
            final DocxBuilder docxBuilder = getDocxBuilder();
            List<Object> docxElements = docxBuilder.createCommentedBlock(supplier, comment, new Function<Comment, List<Object>>() {
            	private Object exportCommentAsPlainText(final Comment input) {
            		return docxBuilder.createParagraphOfText(StringUtils.trimToEmpty(input.getContent()));
				}

            	@Override
				@Nullable
				public List<Object> apply(@Nullable Comment input) {
					Object commentElement;
					try {
	            		// For example, a "W" comment with empty content skips the HTML path and
	            		// becomes an empty plain paragraph.
	            		if ("W".equals(input.getContentFormat()) && !StringUtils.isEmpty(input.getContent())) { // export as HTML only for non-empty "W" formatted content
		                    String mhtml = exportCommentToMhtml(input, entities, exportResources);
                            commentElement = docxBuilder.createMhtmlAltChunk("comment" + artifact.getId(), mhtml, (JaxbXmlPart) docxBuilder.getCommentsPart());
		                } else {
		                	commentElement = exportCommentAsPlainText(input);
		                }
	            	} catch (Throwable th) {
	            		logger.warn("Can not export comment as wiki, exporting as plain text instead:" + input + ", artifact:" + artifact, th);
	            		commentElement = exportCommentAsPlainText(input);
	            	}

					// Wrap the (AltChunk/HTML/plain text) comment in a read-only SDT/StructuredDocumentTag
		            SdtBlock readOnlyWrapper = docxBuilder.createStructuredDocumentTag(DocxBuilder.wrapInSupplier(commentElement), commentTitle, commentTag, true);
					return Arrays.asList((Object)readOnlyWrapper);
				}
			});

            commentsDocxElements.addAll(docxElements);
        }
        return commentsDocxElements;
    }

    /**
     * Returns the comments of the entity to export, each paired with its associated Artifact. Empty by default.
     *
     * @param entity the entity of which we need to export the comments
     * @return the list of comments for the specified entity
     */
    protected List<Pair<Comment, ArtifactDto>> buildComments(T entity) {
        // Extension point: subclasses return the entity's comments, each paired with the artifact
        // that identifies it in the roundtrip tag.
        return Collections.emptyList();
    }

    public DescribeableDto getRoot() {
        return root;
    }

	/**
	 * The stream is read when the next builder is created, and export sets it to null after
	 * saving, so a new stream must be supplied for each export.
	 */
	public void setDocxTemplateStream(InputStream docxTemplateStream) {
		this.docxTemplateStream = docxTemplateStream;
	}

    public InputStream getDocxTemplateStream() {
		return docxTemplateStream;
	}

	/**
	 * Opens the file right away, so a missing file throws FileNotFoundException here and not
	 * during export.
	 */
	public void setDocxTemplateFile(File docxTemplateFile) throws FileNotFoundException {
        docxTemplateStream = new FileInputStream(docxTemplateFile);
    }

    public RoundtripExportOptions getExportOptions() {
        return exportOptions;
    }

    /**
     * Null restores default options, so the exporter always has a non-null options object.
     */
    public void setExportOptions(RoundtripExportOptions exportOptions) {
        if (exportOptions == null) {
        	exportOptions = new RoundtripExportOptions();
        }
        this.exportOptions = exportOptions;
    }

    public ExportStatistics getExportStatistics() {
		return exportStatistics;
	}

    /**
     * Fills a properties table for one entity. It copies the first table found inside the
     * DocxTemplate SDT and evaluates every SDT in the copy. Each SDT becomes a nested docx
     * template, a drop-down or a simple field value. The table is returned wrapped in the entity's
     * Properties marker and followed by a break. When no table exists, it returns an empty,
     * unwrapped list.
     */
    private Collection<? extends Object> createDocxPropertiesPart(Object docxPropertiesTemplate, final T entity, final VelocityContext velocityContext)
			throws InvalidFormatException, Docx4JException, IOException {
    	if (logger.isDebugEnabled()) {
    		// The template is marshalled only when debug logging is on, but the result is logged
    		// at info level.
    		String asXML = XmlUtils.marshaltoString(docxPropertiesTemplate, false, true);
    		logger.info("Docx properties template unmarshalled:\n<" + asXML + ">");
    	}

    	List<Object> rendered = new ArrayList<Object>();
		Traversals.NodeVisitor<Tbl> findTable = new Traversals.NodeVisitor<Tbl>() {
			@Override
			public void enter(Object o, Traversals<Tbl> traversals) {
				if (o instanceof Tbl) {
					traversals.stop((Tbl)o);
				}
			}

			@Override
			public void leave(Object o, Traversals<Tbl> traversals) {
			}
		};

		// Built from the current builder's package, which exists at this point because the
		// template was found through it.
		Traversals.TraversalsContext traversalsContext = getTraversalsContext();
		Tbl table = new Traversals<Tbl>(traversalsContext).walkChildrenOnly(docxPropertiesTemplate, findTable);
		if (table == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Can not find table in Docx template, ignoring it");
			}
			return rendered;
		}
		// Every entity fills its own copy of the table, so the template table stays pristine for
		// the next entity.
		table = XmlUtils.deepCopy(table); // the template continues living inside the Word document, so we make a copy for the current export run
		rendered.add(table);

		// The evaluator bean is fetched separately from the shared one, with its own variables: a
		// copy of the context plus the entity.
		final IDocxFieldsEvaluator fieldsEvaluator = applicationContext.getBean(IDocxFieldsEvaluator.class);
		final Map<String, Object> vars = new LinkedHashMap<String, Object>();
		Map<String, Object> context = ScriptExecutor.convertVelocityContextToMap(velocityContext);
		vars.putAll(context);

		Traversals.NodeVisitor<Object> fillFields = new Traversals.NodeVisitor<Object>() {
			@Override
			public void enter(Object o, Traversals<Object> traversals) {
				if (o instanceof SdtElement) {
					final SdtElement sdtElement = (SdtElement) o;
					final SdtPr sdtPr = sdtElement.getSdtPr();
					final List<Object> content = sdtPr.getRPrOrAliasOrLock();

					String tag = StringUtils.trimToNull(DocxUtils.getSdtTag(sdtElement));

					if (logger.isDebugEnabled()) {
						logger.debug("SDT element/sdtPr:" + sdtPr + " found with tag:" + tag);
					}

					// An SDT tagged "docxTemplate $entity" is replaced by its rendered Velocity
					// output, and normal field handling is skipped for it.
					if (isDocxEntityTempalate(tag)) {
						processDocxTemplate(sdtElement, traversals, velocityContext);
						return;
					}

					// An "editable:" prefix is stripped and the SDT's tag is rewritten to the bare
					// name; for example "editable:status" becomes "status". Permission markers are
					// added only when property editing is allowed; otherwise the field is treated
					// as read-only.
					boolean editable = tag!=null && tag.startsWith("editable:");
					if (editable) {
						tag = tag.substring("editable:".length()); // remove
						if (exportOptions.isPropertiesEditable()) { // insert permStart, permEnd
							DocxBuilder.makeElementEditable(traversals.getParent(), o);
						} else { // editable is disabled
							editable = false;
						}
						Tag tagEl = DocxBuilder.getFactory().createTag();
						tagEl.setVal(tag);
						sdtPr.setTag(tagEl);
					}
					// Table copies for different entities hold the same SDTs, so each gets a new
					// unique id to avoid clashes in the document.
					makeUniqueSdtId(sdtPr);

					String value = "";

					CTSdtDropDownList dropDown = (CTSdtDropDownList) DocxUtils.findFirstInCollectionWithJaxbUnwrap(content, new Predicate() {
						@Override
						public boolean apply(Object input) {
							return input instanceof CTSdtDropDownList;
						}
					});
					if (dropDown != null) {
						// A read-only drop-down loses its list and gets automatic text colour, but
						// it still goes through handleDropDown so that the value is filled in and
						// missing fields drop the row.
						if (!editable) { // remove the drop-down list and reset the text color
							DocxUtils.removeFromList(content, dropDown);
							dropDown = null;
							setTextColor(sdtElement.getSdtContent(), "auto");
						}
						value = handleDropDown(o, traversals, tag, dropDown, editable);
						// Null means the row holding this field was removed, so no text is written
						// into the detached SDT.
						if (value == null) {
							return; // removed table row
						}
					} else {
						value = handleSimpleField(tag);
					}

					DocxBuilder.setTextOfSdtBlock(sdtElement, value, traversalsContext);
				}
			}

			// Sets the given colour on every run below root; a null colour leaves the runs
			// unchanged.
			private void setTextColor(Object root, final String color) {
				if (color == null) {
					return;
				}
				new Traversals<Object>(traversalsContext).walkChildrenOnly(root, new Traversals.NodeVisitor<Object>() {
					@Override
					public void enter(Object o, Traversals<Object> traversals) {
						if (o instanceof R) {
							R r = (R)o;
							DocxBuilder.setRunColor(r, color);
						}
					}

					@Override
					public void leave(Object o, Traversals<Object> traversals) {
					}
				});
			}

			// Evaluates the tag as a field expression first and retries it as entity.<tag> when
			// the result is null or empty. For example, tag "priority" with an empty first result
			// is retried as "entity.priority". Null after both attempts becomes "N/A", while an
			// empty second result stays empty.
			private String handleSimpleField(String tag) {
				if (logger.isDebugEnabled()) {
					logger.debug("Simple field found <" + tag + ">, evaluating it");
				}

				final String ENTITY_VAR = "entity";
				vars.put(ENTITY_VAR, entity);
				fieldsEvaluator.setVariables(vars);
				String value = fieldsEvaluator.getFieldValue(tag, "");
				if (value == null || value.length() == 0) { // try entity.<fieldName> in case the evaluation returns null or empty
					value = fieldsEvaluator.getFieldValue(ENTITY_VAR + "." + tag, "");
				}
				if (value == null) {
					value = "N/A";
				}
				return value;
			}

			// Removes the table row when the entity has no such field and returns null then.
			// Otherwise it returns the current value, or a placeholder when the value is null:
			// "Choose <tag>" for editable fields and "--" for read-only ones. A remaining
			// drop-down has its template choices replaced with the entity's choices, each used as
			// both display text and value.
			private String handleDropDown(Object o, Traversals traversals, String tag, CTSdtDropDownList dropDown,
					boolean editable) {
				if (logger.isDebugEnabled()) {
					logger.debug("Drop down field found <" + tag + ">");
				}

				if (!choicesProvider.hasField(user, entity, tag)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Entity " + entity + " has no <" + tag + "> field, so removing this table row from the Table");
					}
					boolean removed = removeParentRow(o, traversals);
					if (!removed) {
						logger.warn("Failed to remove Tr for " + tag + " on path: " + traversals.getParents());
					}
					return null;
				}

				String value = choicesProvider.getValue(user, entity, tag);
				if (value == null) {
					if (editable) {
						value = "Choose " + tag;
					} else {
						value = "--";
					}
				}

				if (dropDown != null) { // fill it with the tracker item choices
					List<CTSdtListItem> listItems = dropDown.getListItem();
					listItems.clear(); // replace the choices of the template

					List<String> choices = choicesProvider.getChoices(user, entity, tag);
					for (String choice : choices) {
						CTSdtListItem li = DocxBuilder.getFactory().createCTSdtListItem();
						li.setDisplayText(choice);
						li.setValue(choice);
						listItems.add(li);
					}
				}

				return value;
			}

			// Walks the parents in the order getParents yields them; the element right after the
			// first Tr is treated as its container, and the Tr is removed from it. The result is
			// false when there is no Tr or the container is not a ContentAccessor.
			private boolean removeParentRow(Object o, Traversals traversals) {
				Object parentTr = null;
				for (Object parent : traversals.getParents()) {
					if (parentTr != null) { // get grandparent -> remove parent/tr from grandparent
						if (parent instanceof ContentAccessor) {
							return DocxUtils.removeChild((ContentAccessor)parent, parentTr);
						} else {
							return false;
						}
					}

					if (parent instanceof Tr || XmlUtils.unwrap(parent) instanceof Tr) {
						parentTr = parent; // found parent
					}
				}

				return false;
			}

			// Creates an id element when missing, then always assigns a new unique value.
			private void makeUniqueSdtId(SdtPr sdtPr) {
				if (sdtPr.getId() == null) {
					sdtPr.setId(DocxBuilder.getFactory().createId());
				}

				sdtPr.getId().setVal(DocxUtils.uniqueId());
			}

			@Override
			public void leave(Object o, Traversals traversals) {
			}
		};

		new Traversals<Object>(traversalsContext).walkChildrenOnly(table, fillFields);

		// A break element follows the wrapped table, separating it from the next part.
		List<Object> wrapped = new ArrayList<Object>(wrapInPropertiesPart(entity, rendered));
		wrapped.add(DocxBuilder.getFactory().createBr());
		return wrapped;
	}

	/**
	 * A new context around the current builder's package is created at each call.
	 */
	private Traversals.TraversalsContext getTraversalsContext() {
		return new Traversals.TraversalsContext(_docxBuilder.getWordMLPackage());
	}

	/**
	 * Requires the exact tag "docxTemplate $entity"; the caller has already trimmed it.
	 */
	private boolean isDocxEntityTempalate(String tag) {
		if (tag != null && "docxTemplate $entity".equals(tag)) {
			return true;
		}
		return false;
	}

	/**
	 * Renders the Velocity text into a WordprocessingML string and unmarshals it into elements. An
	 * empty template or any rendering or parsing failure yields an empty list, and failures are
	 * logged.
	 */
	private List<Object> renderDocxVelocityTemplate(Template docxTemplate, VelocityContext velocityCtx) {
		if (isEmpty(docxTemplate)) {
			return Collections.emptyList();
		}
		try {
			String docxMarkup = templateRenderer.render(docxTemplate.getText(), velocityCtx);
			return DocxUtils.unmarshalString(docxMarkup);
		} catch (Throwable th) {
			logger.warn("Could not evaluate docx template text:<" + docxTemplate + ">", th);
		}
		return Collections.emptyList();
	}

	/**
	 * Extracts the template text from the SDT and clears the SDT's content. It then replaces the
	 * SDT in its parent with the rendered elements. Children are skipped afterwards, so the walk
	 * does not descend into the SDT that was cleared and detached.
	 */
	private void processDocxTemplate(SdtElement sdtElement, Traversals traversals, VelocityContext velocityContext) {
		Template docxTemplate = new Traversals<Template>(getTraversalsContext()).walkCollection(Lists.newArrayList(sdtElement), new Template.SdtTemplateExtractor());
		if (logger.isDebugEnabled()) {
			logger.debug("Docx template found, template text:\n<" + docxTemplate + ">");
		}

		SdtContent sdtContent = sdtElement.getSdtContent();
		sdtContent.getContent().clear(); // remove out text content and insert the velocity-generated content

		List<Object> rendered = renderDocxVelocityTemplate(docxTemplate, velocityContext);
		// A failed replacement is only logged; the SDT then stays in place with its content
		// cleared.
		Object parent = traversals.getParent();
		boolean replaced = DocxUtils.replaceElementWith(parent, sdtElement, rendered);
		if (!replaced) {
			logger.warn("Failed to replace SDT content with new content <" + rendered + ">");
		}
		traversals.skipChildren();
	}

	/**
	 * Exposed to templates through the "exporter" key; it renders a describable's description as
	 * HTML in its own wiki context, and returns an empty string for null.
	 */
	public String transformDescribableToHtml(DescribeableDto describable) {
		if (describable == null) {
			return "";
		}
		CodeBeamerWikiContext wikiContext = createWikiContext(this.request, describable);
		return wikiMarkupProcessor.transformToHtml(describable.getDescription(), describable.getDescriptionFormat(), false, false, wikiContext);
	}

	public boolean isAllowUpdateFieldsOnLoad() {
		return allowUpdateFieldsOnLoad;
	}

	public void setAllowUpdateFieldsOnLoad(boolean allowUpdateFieldsOnLoad) {
		this.allowUpdateFieldsOnLoad = allowUpdateFieldsOnLoad;
	}


	/**
	 * The heading level returned by default by {@link #getHeadingLevel}.
	 */
	public static final Integer DEFAULT_HEADING_LEVEL = 3;

	/**
	 * @return the heading level used for the entity, {@link #DEFAULT_HEADING_LEVEL} by default
	 */
	public Integer getHeadingLevel(T entity) {
    	// Subclasses can override this to vary heading depth per entity; templates reach it
    	// through headingLevelProvider.
    	return DEFAULT_HEADING_LEVEL;
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	/**
	 * Reads the export options at each call, so options replaced after construction still drive
	 * versioned links and the baseline revision.
	 */
	private LinkProvider linkProvider = new LinkProvider() {
		@Override
		protected boolean isLinksVersioned() {
			return DocxRoundtripExporter.this.getExportOptions().isLinksVersioned();
		}

		@Override
		protected Integer getRevision() {
			return DocxRoundtripExporter.this.getExportOptions().getBaselineRevision();
		}
	};

	public LinkProvider getLinkProvider() {
		return linkProvider;
	}

	public String getUrlLink(ReferableDto entity) {
		return getLinkProvider().getUrlLink(entity);
	}

	public String getInterwikiLink(ReferableDto entity) {
		return getLinkProvider().getInterwikiLink(entity);
	}

	public boolean isAddContentToStartOfDocument() {
		return addContentToStartOfDocument;
	}

	public void setAddContentToStartOfDocument(boolean addContentToStartOfDocument) {
		this.addContentToStartOfDocument = addContentToStartOfDocument;
	}

	/**
	 * Delegates to the entity link rewriter, so anchors shortened here match the ones it writes
	 * into links.
	 */
	public static String shortenAnchor(String anchor) {
		return RewriteHTMLLinksBetweenEntities.shortenAnchor(anchor);
	}
}
