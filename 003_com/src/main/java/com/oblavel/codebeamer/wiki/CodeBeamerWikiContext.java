package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.TextUtil;
import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.WikiPage;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.form.CreateUpdateWikiPageForm;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.utils.FancyDateFormat;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Extended version of {@link WikiContext}, carrying the project, owner object and user of the rendering.
 */
public class CodeBeamerWikiContext extends WikiContext {
	public static final String N_A = "N/A";

	private boolean useExternalLinks = false;
    private ProjectDto project;
    private IdentifiableDto owner;
    private UserDto user;
    
	public CodeBeamerWikiContext(HttpServletRequest request, ProjectDto project, IdentifiableDto owner, UserDto user) {
		// Page name: the wiki page id when the owner is a saved wiki page; "Codebeamer-Global"
		// with no project or when the request's "file" parameter is "WikiHelp.wki"; else
		// "Project-" plus the project id, e.g. "Project-12".
		super(WikiBootstrap.getInstance().getWikiEngine(), request,
			  new WikiPage(WikiBootstrap.getInstance().getWikiEngine(),
				   	owner instanceof WikiPageDto && owner.getId() != null ? owner.getId().toString()
					 : (project == null || (request != null && request.getParameter("file") != null && request.getParameter("file").equals("WikiHelp.wki"))
					   ? "Codebeamer-Global" : "Project-" + project.getId())));
        this.project = project;
        this.owner = owner;
        this.user = user;
        // Set directly as well as via super, so the field holds the given request even if it is
        // null.
        m_request = request;
        
        WikiPageDto wikiPage = owner instanceof WikiPageDto ? ((WikiPageDto)owner) : null;

        // Version 0 means no revision chosen; a missing or non-numeric "revision" parameter leaves
        // it at 0.
        int version = 0;
        if (request != null) {
            String requestedVersion = request.getParameter("revision");
			if (requestedVersion != null) {
				try {
					version = Integer.parseInt(requestedVersion);
				} catch (Exception ex) {
				}
			}
        }

        // Falls back to the page's default viewable revision only when the request gave none or
        // gave 0; a parse failure keeps 0.
        if (version == 0 && wikiPage != null) {
            try {
                version = Integer.parseInt(wikiPage.getAdditionalInfo().getDefaultViewableRevision());
			} catch (Exception ex) {
			}
        }
		getPage().setVersion(version);

        // These attributes let later rendering code find the project, page and user ids from the
        // page alone; each is set only when its object is present.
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

	/**
     * Returns the project to which the content belongs. This method may return null 
     * to indicate global content.
     * 
     * @return the project which contains the content
     */
    public ProjectDto getProject() {
        return project;
    }

    /**
     * Returns the object that passed in to the JspWiki engine for rendering.
     * 
     * @return the owner object
     */
    public IdentifiableDto getOwner() {
        return owner;
    }

    /**
     * Returns the object that passed in to the JspWiki engine, as a wiki page.
     * 
     * @return the owner object, or null if it is not a wiki page
     */
    public WikiPageDto getOwnerAsWikiPage() {
        return (owner != null) && (owner instanceof WikiPageDto) ? (WikiPageDto)owner : null;
    }
    
    /**
     * Gets the current user.
     * Current user is set on the constructor, or retrieve it from the request principal.
     * 
     * @return the current user or the {@link Config#getAnonymousUser()} value. 
     */
    public UserDto getUser() {
    	if (user == null) {
	        // Looked up lazily and cached; the principal is cast to UserDto, so a request
	        // principal of any other type fails here.
	        user = getHttpRequest() == null ? null : (UserDto)getHttpRequest().getUserPrincipal();
    	}
        // Never returns null: falls back to the anonymous user, but that fallback is not cached in
        // the field.
        return user != null ? user : Config.getAnonymousUser();
    }

    /**
     * Returns the user locale. 
     * This method is a shortcut for {@link #getHttpRequest()}.getLocale(),
     * or {@link Locale#getDefault()} when the {@link #getHttpRequest()} is not available.
     * 
     * @return the locale
     */
    public Locale getLocale() {
        return getHttpRequest() != null ? getHttpRequest().getLocale() : Locale.getDefault();
    }

    /**
     * Checks, whether the wiki page is in the wiki space context.
     * 
     * @return {@code true} if in wiki space
     */
    public boolean isInWikiSpaceContext() {
        return (owner != null) && (owner instanceof WikiPageDto);
    }

	@Override
	public String getURL(String context, String page, String params) {
		String url = WikiBootstrap.getInstance().getWikiEngine().getURL(
				context,
				page,
				params,
				"absolute".equals(WikiBootstrap.getInstance().getWikiEngine().getVariable(this, "jspwiki.referenceStyle")));

		// Only edit links are rewritten; the "%c" placeholder in the engine URL is replaced by a
		// parent or navigation parameter.
		if (context.equals(WikiContext.EDIT)) {
			// Edit links are kept when the "wikispace" license is enabled or the link edits a
			// section; otherwise the link becomes a script alert.
			if (LicenseCodeImpl.getInstance().isEnabled("wikispace") || url.contains("&section=")) {
				if (isInWikiSpaceContext()) {
					// -1 stands for no parent when the owner is not a wiki page.
					Integer parentId = -1;
					// Cast is only reached inside the wiki-space branch, where the owner is a
					// WikiPageDto.
					ArtifactDto ownerArtifact = (ArtifactDto)getOwner();
					if (ownerArtifact != null && ownerArtifact.isWikiPage()) {
						parentId = ownerArtifact.getId();
					}
					url = TextUtil.replaceString(url, "%c", "parent_id=" + parentId);
				} else {
					url = TextUtil.replaceString(url, "%c", "navigation_id=" + CreateUpdateWikiPageForm.USE_DEFAULT_NAVIGATION);
				}
			} else {
				url = "javascript:alert('Child pages are not allowed!'); return false;";
			}
		}

		return url;
	}

	/**
	 * Builds a link from the context path, and the given URL path.
	 *
	 * @param path the path to be combined with the context path
	 * @return the result
	 */
	public String buildLink(String path) {
		String link = path;
		if (getHttpRequest() != null) {
			String baseUrl = getHttpRequest().getContextPath();
			// External links prefix the host URL so the link works outside the current request.
			if (isUseExternalLinks()) {
				baseUrl = Config.getCodeBeamerHostUrl() + baseUrl;
			}
			link = baseUrl + path;
		} else {
			final String codeBeamerBaseUrl = Config.getCodeBeamerBaseUrl();
			if (!codeBeamerBaseUrl.endsWith("/") && !path.startsWith("/")) {
				link = codeBeamerBaseUrl + "/" + path ;
			} else {
				link = codeBeamerBaseUrl + path;
			}
		}

		return link;
	}
	
	/**
	 * Formats a {@link Date} to string.
	 * 
	 * @param date the date to format
	 * @return the result string, or {@link #N_A} if the date is {@code null}
	 */
	public String formatDate(Date date) {
		// Always formatted in English, but with the current user's date settings.
		return date != null ? FancyDateFormat.getInstance(getUser(), Locale.ENGLISH).format(date) : N_A;
	}

	/**
	 * Formats a {@link UserDto} full name and a {@link Date} to string.
	 * 
	 * @param usr the user
	 * @param date the date to format
	 * @return the result string, or {@link #N_A} if the user is {@code null}, or only the user name if the date is {@code null}
	 */
	public String formatUserAndDate(UserDto usr, Date date) {
		if (usr == null) {
			return N_A;
		} else if (date != null) {
			return usr.getName() + " (" + formatDate(date) + ")";
		} else {
			return usr.getName();
		}
	}
	
	/**
	 * Formats a {@link Long} to string.
	 * 
	 * @param value the number
	 * @return the result string, or {@link #N_A} if the number is {@code null}
	 */
	public String formatLong(Long value) {
		// Grouping separators follow the request locale, e.g. 1234567 becomes "1,234,567" in
		// English.
		return value != null ? NumberFormat.getIntegerInstance(getLocale()).format(value) : N_A;
	}
	
	/**
	 * Formats a {@link Double} to string.
	 * 
	 * @param value the number
	 * @return the result string, or {@link #N_A} if the number is {@code null}
	 */
	public String formatDouble(Double value) {
		return value != null ? NumberFormat.getNumberInstance(getLocale()).format(value) : N_A;
	}
}
