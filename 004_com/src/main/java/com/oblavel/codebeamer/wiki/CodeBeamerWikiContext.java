package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.TextUtil;
import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.WikiPage;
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
import com.oblavel.codebeamer.utils.FancyDateFormat;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;

/**
 * A WikiContext where the page name is the wiki page id, or contains the id of the current project (Project-<id>),
 * or otherwise is the global wiki page.
 *
 */
public class CodeBeamerWikiContext extends WikiContext {

	private static final Logger logger = Logger.getLogger(CodeBeamerWikiContext.class);

	public static final String N_A = "N/A";

	private boolean useExternalLinks = false;

	private ProjectDto project;
	private IdentifiableDto owner;
	private UserDto user;
	private int sectionNo = 0;

	public CodeBeamerWikiContext(HttpServletRequest request, IdentifiableDto owner,
			UserDto user) {
		this(request, owner instanceof ProjectAwareDto ? ((ProjectAwareDto) owner).getProject()
				: null, owner, user);
	}

	public CodeBeamerWikiContext(HttpServletRequest request, ProjectDto project,
			IdentifiableDto owner, UserDto user) {
		// Page name priority: a saved wiki page uses its id, then a project uses Project-<id>
		// unless the request asks for WikiHelp.wki, otherwise Codebeamer-Global. For example,
		// project 12 with no wiki page gives Project-12.
		super(WikiBootstrap.getInstance().getWikiEngine(), request, new WikiPage(WikiBootstrap
				.getInstance().getWikiEngine(),
				(owner instanceof WikiPageDto && owner.getId() != null) ? owner.getId().toString()
						: (project != null && (request == null || request.getParameter("file") == null || !request
								.getParameter("file").equals("WikiHelp.wki"))) ? ("Project-" + project
								.getId())
								: "Codebeamer-Global"));

		this.project = project;
		this.owner = owner;
		this.user = user;

		// Stores the request directly on the base context field.
		m_request = request;

		int version = 0;

		WikiPageDto wikiPage = owner instanceof WikiPageDto ? (WikiPageDto) owner : null;

		if (request != null) {
			String requestedVersion = request.getParameter("revision");

			if (requestedVersion != null) {
				// An unparsable revision leaves version at 0, which then falls back to the wiki
				// page version.
				try {
					version = Integer.parseInt(requestedVersion);
				} catch (Exception ex) {
					// ok
				}
			}
		}

		// A requested revision of 0 counts as none, so the page's own version is used.
		if ((version == 0) && (wikiPage != null)) {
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
	}

	public boolean isUseExternalLinks() {
		return useExternalLinks;
	}

	public void setUseExternalLinks(boolean useExternalLinks) {
		this.useExternalLinks = useExternalLinks;
	}

	public ProjectDto getProject() {
		return project;
	}

	public IdentifiableDto getOwner() {
		return owner;
	}

	public WikiPageDto getOwnerAsWikiPage() {
		return (owner != null && owner instanceof WikiPageDto) ? (WikiPageDto) owner : null;
	}

	public UserDto getUser() {
		if (user == null) {
			// Cached after the first lookup; the request principal must be a UserDto or this cast
			// fails.
			user = getHttpRequest() == null ? null : (UserDto) getHttpRequest()
					.getUserPrincipal();
		}

		// Never returns null; falls back to the anonymous user.
		return user != null ? user : Config.getAnonymousUser();
	}

	public Locale getLocale() {
		return getHttpRequest() != null ? getHttpRequest().getLocale() : Locale.getDefault();
	}

	/**
	 * Returns true if the owner of this context is a wiki page.
	 */
	public boolean isInWikiSpaceContext() {
        return owner != null && owner instanceof WikiPageDto;
	}

	// holds the context whose getURL call is currently running on this thread
	private static ThreadLocal<CodeBeamerWikiContext> wikiContextHolder = new InheritableThreadLocal<CodeBeamerWikiContext>();

	/**
	 * Returns the context whose getURL call is currently running on this thread, or null.
	 */
	public static CodeBeamerWikiContext getCurrentCodeBeamerWikiContext() {
		return wikiContextHolder.get();
	}

	public String getURL(String context, String page, String params) {
		WikiEngine engine = WikiBootstrap.getInstance().getWikiEngine();

		// Set before engine.getURL so URL construction can reach this context through
		// getCurrentCodeBeamerWikiContext; removed in finally so a failing call does not leave it
		// set.
		wikiContextHolder.set(this);
		String url = null;
		try {
			url = engine.getURL(context, page, params,
					"absolute".equals(engine.getVariable(this, "jspwiki.referenceStyle")));
			if (context.equals(WikiContext.EDIT)) {
				if (LicenseCodeImpl.getInstance().isEnabled("wikispace")			// only if the wikispace license is enabled
						|| CodeBeamerUrlConstructor.isEditSectionUrl(url)) {		// or if starting edit of a particular section
					if (isInWikiSpaceContext()) {
						// -1 is kept when the owner is not a wiki page artifact.
						Integer parentId = -1;

						// Safe cast only because isInWikiSpaceContext has checked for a
						// WikiPageDto.
						ArtifactDto ownerArtifact = (ArtifactDto) this.getOwner();
						if (ownerArtifact != null && ownerArtifact.isWikiPage()) {
							parentId = ownerArtifact.getId();
						}

						// Replaces the %c placeholder in the edit URL with the parent page id,
						// e.g. parent_id=42.
						url = TextUtil.replaceString(url, "%c", "parent_id=" + parentId);
					} else { // global Codebeamer Wiki
						url = TextUtil.replaceString(url, "%c", "navigation_id="
								+ CreateUpdateWikiPageForm.USE_DEFAULT_NAVIGATION);
					}
				} else { // without the wikispace license, child pages cannot be created
					// Returns a javascript URL that shows an alert instead of opening the editor.
					url = "javascript:alert('Child pages are not allowed!'); return false;";
				}
			}
		} finally {
			wikiContextHolder.remove();
		}

		return url;
	}

	/**
	 * Build a link using the codebeamer base url
	 * 
	 * @param path to add
	 * @return built link; if httpRequest is null codeBeamerBaseUrl updated with a slash
	 */
	public String buildLink(String path) {
		String link;
	
		if (getHttpRequest() != null) {
			String baseUrl = getHttpRequest().getContextPath();
	
			if (isUseExternalLinks()) {
				// External links prefix the host so the link works outside the current page.
				baseUrl = Config.getCodeBeamerHostUrl() + baseUrl;
			}
	
			link = baseUrl + path;
		} else {
			String codeBeamerBaseUrl = Config.getCodeBeamerBaseUrl();
			if (!codeBeamerBaseUrl.endsWith("/") && !path.startsWith("/")) {
				codeBeamerBaseUrl += "/"; 
			}
			link = codeBeamerBaseUrl + path;
		}
	
		return link;
	}

	/**
	 * Format the given date using current user and locale - if those are not known, using English locale.
	 *
	 * @param date to be formatted
	 * @return formatted date
	 */
	public String formatDate(Date date) {
		if (date != null) {
			Locale locale = null;
			MessageSource texts = null;

			HttpServletRequest request = getHttpRequest();

			// The request locale is used only when the message source has texts in that language,
			// checked by comparing the "language" message with the locale's language code.
			if (request != null && (locale = request.getLocale()) != null && (texts = ControllerUtils.getMessageSource(request)) != null
						&& StringUtils.equals(locale.getLanguage(), texts.getMessage("language", null, null, locale))) {
				// nothing
			} else { // default to English
				locale = Locale.ENGLISH;
				// English formatting uses no message source.
				texts = null;
			}

			return FancyDateFormat.getInstance(getUser(), locale, texts).format(date);
		} else {
			return N_A;
		}
	}

	public String formatUserAndDate(UserDto usr, Date date) {
		if ((usr == null) || (date == null)) {
			return N_A;
		} else if (date != null) {
			return usr.getName() + " (" + formatDate(date) + ")";
		} else {
			return usr.getName();
		}
	}

	public String formatLong(Long value) {
		return (value != null) ? java.text.NumberFormat.getIntegerInstance(getLocale()).format(value) : N_A;
	}

	public String formatDouble(Double value) {
		return (value != null) ? java.text.NumberFormat.getNumberInstance(getLocale()).format(value) : N_A;
	}

	public void onBeforeParsing(CodeBeamerWikiMarkupParser parser) {
		// do nothing
	}

	public void onParsingFinished(CodeBeamerWikiMarkupParser parser) {
		// do nothing
	}

	@Override
	public String renderErrorMarkup(String error, Throwable exception) {
		if (logger.isDebugEnabled()) {
			logger.debug("Rendering html error markup for failed Wiki plugin render, error=<" + error + ">", exception);
		}
		String msg = error;
		if (exception != null) {
			List<Throwable> causes = ExceptionUtils.getThrowableList(exception);
			StringBuilder causestr = new StringBuilder();
			for (Throwable cause: causes) {
				String causemsg = cause.getClass().getName() + ":" + cause.getMessage();
				// Causes whose class and message already appear in the error text are left out to
				// avoid repeating them.
				if (!msg.contains(causemsg)) { //if error message does not already contains causemsg
					if (causestr.length() > 0) {
						causestr.append(", ");
					}
					causestr.append(StringEscapeUtils.escapeHtml(causemsg));
				}
			}
			if (causestr.length() > 0) {
				// Remaining causes are appended as HTML, so msg is markup from here on.
				msg += "<small><br/>(" + causestr + ")</small>";
			}
		}

		return super.renderErrorMarkup(msg, exception);
	}

	public int getSectionNo() {
		return sectionNo;
	}

	/**
	 * Set Section number for ID's like h1, h2 etc so we can have unique ones
	 * inside a given document. Start number is 0.
	 *
	 * @param sectionNo
	 */
	public void setSectionNo(int sectionNo) {
		this.sectionNo = sectionNo;
	}
}
