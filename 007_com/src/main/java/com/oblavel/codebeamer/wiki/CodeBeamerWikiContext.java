package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.TextUtil;
import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.WikiPage;
import com.calsanix.jspwiki.parser.DefaultPluginRenderingInterceptor;
import com.calsanix.jspwiki.parser.IPluginRenderingInterceptor;
import com.calsanix.jspwiki.parser.PluginContent;
import com.calsanix.jspwiki.url.CodeBeamerUrlConstructor;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.form.CreateUpdateWikiPageForm;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.ui.view.table.FancyDateDecorator;
import com.oblavel.codebeamer.utils.SafeStopWatch;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.web.util.HtmlUtils;

/**
 * Override JSPWiki WikiContext
 */
public class CodeBeamerWikiContext extends WikiContext {

	private static final String RENDER_CHARTS_AS_IMAGE = "renderChartsAsImage";
	private static final String EXPORT_MODE = "exportMode";
	
	private static final Logger logger = Logger.getLogger(CodeBeamerWikiContext.class);

	/** Default rendered text when a value is missing */
	public static final String N_A = "N/A";

	// request attribute holding the truncate table flag
	public static final String TRUNCATE_TABLE = "truncateTable";

	private boolean useExternalLinks = false;

	private ProjectDto project;

	private IdentifiableDto owner;
	
	private UserDto user;

	private Locale locale;

	private boolean cleanupHtml = true;
	
	private Boolean truncateTable = false;

	private int sectionNo = 0;

	private Boolean resolveReferenceReferences;

	public CodeBeamerWikiContext(HttpServletRequest request, IdentifiableDto owner, UserDto user) {
		this(request, (owner instanceof ProjectAwareDto) ? ((ProjectAwareDto) owner).getProject() : null, owner, user);
	}

	public CodeBeamerWikiContext(HttpServletRequest request, ProjectDto project, IdentifiableDto owner, UserDto user) {
		// The page name is the wiki page id when the owner is a saved wiki page, otherwise
		// "Project-<id>" unless the request asks for file WikiHelp.wki, in which case
		// "Codebeamer-Global" is used; a null project also gives "Codebeamer-Global".
		super(WikiBootstrap.getInstance().getWikiEngine(), request,
			new WikiPage(WikiBootstrap.getInstance().getWikiEngine(),
				(owner instanceof WikiPageDto && owner.getId() != null) ? owner.getId().toString() :
				(project != null && !(request != null && request.getParameter("file") != null && request.getParameter("file").equals("WikiHelp.wki"))) ? "Project-" + project.getId() : "Codebeamer-Global"
			));
		
		this.project = project;
		this.owner = owner;
		this.user = user;

		m_request = request;

		// Version resolution: a numeric "revision" request parameter wins; an unparsable one is
		// swallowed and leaves 0, and 0 then falls back to the owner wiki page's version, so
		// "revision=0" behaves like no parameter.
		int version = 0;
		WikiPageDto wikiPage = (owner instanceof WikiPageDto) ? (WikiPageDto) owner : null;
		if (request != null) {
			String requestedVersion = request.getParameter("revision");
			if (requestedVersion != null) {
				try {
					version = Integer.parseInt(requestedVersion);
				} catch (Exception ignored) {
					// ignored
				}
			}
			
			// A non-null attribute must be a Boolean or the cast throws ClassCastException; with
			// no request the field keeps its initial false.
			truncateTable = request.getAttribute(TRUNCATE_TABLE) == null ? Boolean.FALSE : (Boolean) request.getAttribute(TRUNCATE_TABLE);
		}
		if (version == 0 && wikiPage != null) {
			version = wikiPage.getVersion();
		}

		getPage().setVersion(version);
		if (project != null) {
			getPage().setAttribute("cbProjectId", project.getId());
		}
		if (wikiPage != null) {
			getPage().setAttribute("cbWikiPageId", wikiPage.getId());
		}
		if (user != null) {
			getPage().setAttribute("cbUserId", user.getId());
		}

		// The stop watch is shared by all plugin calls of this context: shouldExecute starts a
		// timing and interceptRenderedPluginResult ends it, so both hooks must stay paired for
		// each plugin.
		setPluginRenderingInterceptor(new DefaultPluginRenderingInterceptor() {
			SafeStopWatch sw = new SafeStopWatch();
			
			@Override
			public boolean shouldExecute(WikiContext context, PluginContent pluginContent) {
				sw.start("Plugin-" + pluginContent.getPluginName());
				return super.shouldExecute(context, pluginContent);
			}
			
			@Override
			public String interceptRenderedPluginResult(WikiContext context, PluginContent pluginContent, String result) {
				result = super.interceptRenderedPluginResult(context, pluginContent, result);
				TimedPluginRendering.endTiming(sw, pluginContent);
				return result;
			}
		});
	}

	/**
	 * Overriding this so plugin rendering time can be reported if necessary
	 */
	@Override
	public IPluginRenderingInterceptor getPluginRenderingInterceptor() {
		// A new wrapper is returned on every call, around whatever interceptor is current, so
		// replacing the interceptor later (as the WYSIWYG setup does) is still timed.
		return new TimedPluginRendering(super.getPluginRenderingInterceptor());
	}

	public boolean isUseExternalLinks() {
		return useExternalLinks;
	}

	public void setUseExternalLinks(boolean useExternalLinks) {
		this.useExternalLinks = useExternalLinks;
	}

	public ProjectDto getProject() {
		return this.project;
	}

	public IdentifiableDto getOwner() {
		return this.owner;
	}

	public WikiPageDto getOwnerAsWikiPage() {
		return (owner != null && owner instanceof WikiPageDto) ? (WikiPageDto)owner : null;
	}

	public UserDto getUser() {
		if (user == null) {
			// The user is resolved lazily from the request once and cached; the anonymous user is
			// returned but never cached, so a later lookup can still find a real user.
			user = ControllerUtils.getCurrentUser(getHttpRequest());
		}
		return user != null ? user : Config.getAnonymousUser();
	}

	/**
	 * Returns the locale which should be used during rendering of the WIKI markup.
	 * @return the locale
	 */
	public Locale getLocale() {
		if (locale == null) {
			HttpServletRequest request = getHttpRequest();
			// Cached after the first call, so a request locale is fixed for the life of this
			// context unless setLocale is called.
			locale = request != null ? request.getLocale() : Locale.getDefault();
		}
		return locale;
	}

	/**
	 * Sets the locale which should be used during rendering of the WIKI markup.
	 *
	 * @param locale the locale to set
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Returns <code>true</code> if this context is in the wiki space and <code>false</code> if it is in the normal wikipage context.
	 */
	public boolean isInWikiSpaceContext() {
		return owner != null && owner instanceof WikiPageDto;
	}

	/**
	 * Inheritable, so threads started while getURL runs also see this context; it is cleared in
	 * the finally block so a pooled thread never keeps a stale context.
	 */
	private static ThreadLocal<CodeBeamerWikiContext> wikiContextHolder = new InheritableThreadLocal<CodeBeamerWikiContext>();

	public static CodeBeamerWikiContext getCurrentCodeBeamerWikiContext() {
		return wikiContextHolder.get();
	}

	public String getURL(String context, String page, String params) {
		WikiEngine engine = WikiBootstrap.getInstance().getWikiEngine();
		// Expose this context to the URL construction for the duration of the call
		wikiContextHolder.set(this);
		String url = null;
		try {
			url = engine.getURL(context, page, params, "absolute".equals(engine.getVariable(this, "jspwiki.referenceStyle")));
			// edit links get the parent or navigation parameter inserted
			if (context.equals(WikiContext.EDIT)) {
				// Edit URLs that are not section edits are replaced by a JavaScript alert when the
				// "wikispace" license is off; section edits keep working.
				if (!LicenseCodeImpl.getInstance().isEnabled("wikispace") && !CodeBeamerUrlConstructor.isEditSectionUrl(url)) {
					// without the wikispace license no child pages can be created
					url = "javascript:alert('Child pages are not allowed!'); return false;";
				} else if (isInWikiSpaceContext()) {
					// -1 is written when the owner is not a wiki page artifact, so the "%c"
					// placeholder is always replaced with some parent id.
					Integer parentId = -1;
					// Safe cast only because isInWikiSpaceContext guarantees the owner is a
					// WikiPageDto, which this code treats as an ArtifactDto.
					ArtifactDto ownerArtifact = (ArtifactDto) this.getOwner();
					if (ownerArtifact != null && ownerArtifact.isWikiPage()) {
						parentId = ownerArtifact.getId();
					}
					url = TextUtil.replaceString(url, "%c", "parent_id=" + parentId);
				} else {
					url = TextUtil.replaceString(url, "%c", "navigation_id=" + CreateUpdateWikiPageForm.USE_DEFAULT_NAVIGATION);
				}
			}
		} finally {
			wikiContextHolder.remove();
		}
		return url;
	}

	/**
	 * Builds a link to the given path
	 *
	 * @param path the path what you want to get the url for
	 * @return the link to the given path, absolute when there is no request or external links are used
	 */
	public String buildLink(String path)
	{
		String link;
		if (getHttpRequest() != null) {
			String baseUrl = this.getHttpRequest().getContextPath();

	        if (isUseExternalLinks()) {
	        	baseUrl = Config.getCodeBeamerBaseUrl(false) + baseUrl;
	        }

	        link = baseUrl + path;
        } else {
        	String codeBeamerBaseUrl = Config.getCodeBeamerBaseUrl(true);
			if (!codeBeamerBaseUrl.endsWith("/") && !path.startsWith("/")) {
				codeBeamerBaseUrl += "/";
			}
        	link = codeBeamerBaseUrl +  path;
        }

		return link;
	}

	public String formatDate(final Date date) {
		return (date != null) ?
			(String)new FancyDateDecorator().init(getHttpRequest(), getUser(), getLocale()).formatDate(date) :
			N_A;
	}

	public String formatUserAndDate(final UserDto usr, final Date date) {
		// Either value missing yields N_A, so the inner date check always takes its first branch.
		return (usr == null || date == null) ?
			N_A :
			((date != null) ? usr.getName() + " (" + formatDate(date) + ")" : usr.getName());
	}

	public String formatLong(final Long value) {
		return (value != null) ?
			NumberFormat.getIntegerInstance(getLocale()).format(value) :
			N_A;
	}

	public String formatDouble(final Double value) {
		return (value != null) ?
			NumberFormat.getNumberInstance(getLocale()).format(value) :
			N_A;
	}

	public String renderErrorMarkup(String error, Throwable t) {
		if (logger.isDebugEnabled()) {
			logger.debug("Rendering html error markup for failed Wiki plugin render, error=<" + error + ">", t);
		}
		String msg = error;
		if (t != null) {
			// Causes whose "class:message" text already appears in the error are skipped to avoid
			// repeating it; only the cause text is HTML escaped, the error string itself is
			// inserted as is.
			List<Throwable> causes = ExceptionUtils.getThrowableList(t); // this include t itself
			StringBuilder causestr = new StringBuilder();
			for (Throwable cause : causes) {
				String causemsg = cause.getClass().getName() + ":" + cause.getMessage();
				if (!msg.contains(causemsg)) { // not already a part of error-message
					if (causestr.length() > 0) {
						causestr.append(", ");
					}
					causestr.append(HtmlUtils.htmlEscape(causemsg));
				}
			}
			if (causestr.length() > 0) {
				msg += "<small class='wikiErrorDetails'><br/>(" + causestr + ")</small>";
			}
		}
		// The title text relies on client-side handling of the wikiError class to toggle the
		// details.
		return "<span class=\"error wikiError\" title=\"Click to show/hide details\">" + msg + "</span>";
	}

	/**
	 * Return the section number for appending to the current section markedup test.
	 */
	public int getSectionNo() {
		return sectionNo;
	}
	
	public void setSectionNo(int sectionNo) {
		this.sectionNo = sectionNo;
	}

	public void onBeforeParsing(CodeBeamerWikiMarkupParser parser) {
		// Empty to be overwritten
	}

	public void onParsingFinished(CodeBeamerWikiMarkupParser parser) {
		// Empty to be overwritten
	}

	private boolean renderWikiCommentLines = false;

	public boolean isRenderWikiCommentLines() {
		return renderWikiCommentLines;
	}

	public void setRenderWikiCommentLines(boolean renderWikiCommentLines) {
		this.renderWikiCommentLines = renderWikiCommentLines;
	}
	
	private boolean wrapWikiRenderToMarkerClass = true;
	
	public boolean isWrapWikiRenderToMarkerClass() {
		return wrapWikiRenderToMarkerClass;
	}
	
	public void setWrapWikiRenderToMarkerClass(boolean wrapWikiRenderToMarkerClass) {
		this.wrapWikiRenderToMarkerClass = wrapWikiRenderToMarkerClass;
	}
	
	private boolean allowTrimmingWikiBeforeRendering = true;
	
	public boolean isAllowTrimmingWikiBeforeRendering() {
		return allowTrimmingWikiBeforeRendering;
	}
	
	public void setAllowTrimmingWikiBeforeRendering(boolean allowTrimmingWikiBeforeRendering) {
		this.allowTrimmingWikiBeforeRendering = allowTrimmingWikiBeforeRendering;
	}

	private boolean renderEmoticons = true;
	
	public boolean isRenderEmoticons() {
		return renderEmoticons;
	}

	public void setRenderEmoticons(boolean renderEmoticons) {
		this.renderEmoticons = renderEmoticons;
	}

    public boolean isResolveReferences() {
        Object variable = getVariable("resolveReferences");
        // Only an explicit Boolean.FALSE disables reference resolving; an unset variable or any
        // other value means true.
        return !Boolean.FALSE.equals(variable);
    }

    public void setResolveReferences(boolean resolveReferences) {
        setVariable("resolveReferences", resolveReferences);
    }

    private ReferenceElement.IReferenceNotFoundRenderer referenceNotFoundRenderer = null;

    public ReferenceElement.IReferenceNotFoundRenderer getReferenceNotFoundRenderer() {
		return referenceNotFoundRenderer;
	}

	public void setReferenceNotFoundRenderer(ReferenceElement.IReferenceNotFoundRenderer referenceNotFoundRenderer) {
		this.referenceNotFoundRenderer = referenceNotFoundRenderer;
	}

    private boolean renderForWysiwyg = false;

    /**
	 * Whether to render referenced artifacts in alternative form suitable for displaying in wysiwyg editor.
	 */
	public boolean isRenderForWysiwyg() {
		return renderForWysiwyg;
	}

	public void setRenderForWysiwyg(boolean renderForWysiwyg) {
		this.renderForWysiwyg = renderForWysiwyg;
		if (renderForWysiwyg) {
			prepareWikiContextForWysiwyg();
		}
	}

	/**
	 * Switches this context to editor rendering: editing interceptor, no stereotypes, outlink
	 * images, marker wrapper or trimming, and comment lines shown.
	 */
	private void prepareWikiContextForWysiwyg() {
		setPluginRenderingInterceptor(new PluginRenderingInterceptorForEditing());
		setRenderStereoTypes(false);
		// No outlink image in the editor
		setUseOutlinkImage(false);
		// plain text comments are rendered out in the WYSIWYG editor
        setRenderWikiCommentLines(true);
        // no wrapping DIV tag with the marker class around the wiki render
        setWrapWikiRenderToMarkerClass(false);
		setAllowTrimmingWikiBeforeRendering(false);
		final boolean RENDER_RAW_REFERENCES = false;
		// Unresolved references become an escaped "[label]" text marked with the wiki-error class
		// instead of the normal not-found rendering.
		setReferenceNotFoundRenderer(new ReferenceElement.IReferenceNotFoundRenderer() {
				@Override
				public String renderReferenceNotFound(CodeBeamerWikiContext context, ReferenceElement element) {
					element.setAttribute("class", "wiki-error");
					return "[" + HtmlUtils.htmlEscape(element.getLabel()) + "]";
				}
			});
	}

    public boolean isUseOutLinkImage() {
        Object variable = getVariable("codebeamer.useOutlinkImage");
        // As with resolveReferences, only an explicit false turns outlink images off.
        return !Boolean.FALSE.equals(variable);
    }

    public void setUseOutlinkImage(boolean use) {
        setVariable("codebeamer.useOutlinkImage", use);
    }

	public boolean isCleanupHtml() {
		return cleanupHtml;
	}

	public void setCleanupHtml(boolean cleanupHtml) {
		this.cleanupHtml = cleanupHtml;
	}

	/**
	 * Enables/disables rendering charts as image.
	 *
	 * @param enabled <code>true</code> if charts should be rendered as images, <code>false</code> if should be rendered for normal view of the page.
	 */
	public void setRenderChartsAsImage(boolean enabled) {
		setVariable(RENDER_CHARTS_AS_IMAGE, enabled);
	}

	/**
	 * Returns <code>true</code> if charts should be rendered as image.
	 * @return <code>true</code> if charts should be rendered as image, <code>false</code> if should be rendered for normal view of the page.
	 */
	public boolean isRenderChartsAsImage() {
		// Unlike the other flags this defaults to false: anything but Boolean.TRUE, including
		// unset, means normal chart rendering.
		return Boolean.TRUE.equals(getVariable(RENDER_CHARTS_AS_IMAGE));
	}
	
	public void setExportMode(boolean enabled) {
		setVariable(EXPORT_MODE, enabled);
	}
	
	public boolean isExportMode() {
		return Boolean.TRUE.equals(getVariable(EXPORT_MODE));
	}

	/**
	 * Make it simple to see what is going on in logs if a component logs this object
	 */
	@Override
	public String toString() {
		// Reflection lists every field, including owner, project and user, so the output can be
		// long.
		return ReflectionToStringBuilder.toString(this);
	}

	/** Flag whether stereotypes should be renderer at all or not */
	private boolean isRenderStereoTypes = true;

	/**
	 * Whether stereotypes should be rendered inside this context
	 */
	public boolean isRenderStereoTypes() {
		return isRenderStereoTypes;
	}

	/**
	 * Set whether stereotypes should be rendered inside this context
	 */
	public CodeBeamerWikiContext setRenderStereoTypes(boolean isRenderStereoTypes) {
		this.isRenderStereoTypes = isRenderStereoTypes;
		return this;
	}

  /**
   * May return null when never set, so callers unboxing it must handle that case.
   */
  public Boolean isResolveReferenceReferences() {
    return resolveReferenceReferences;
  }

	public Boolean getResolveReferenceReferences() {
    return resolveReferenceReferences;
  }

  public void setResolveReferenceReferences(Boolean resolveReferenceReferences) {
    this.resolveReferenceReferences = resolveReferenceReferences;
  }
  
  public Boolean getTruncateTable() {
		return truncateTable;
	}
  
  public void setTruncateTable(Boolean truncateTable) {
		this.truncateTable = truncateTable;
	}
}
