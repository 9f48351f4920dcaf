/*
 * Holds the parameters and state of one diff view and does the work every diff viewer command
 * shares. It binds the revision strings and turns them into RevisionInfo objects, then fills in
 * missing sides from the subclass's newest-first revision list. It also picks a renderer and
 * renders the diff with timing and error messages. Subclasses supply the content id, entity name,
 * module, revision list, content loader and default renderer. The controller calls init first,
 * then parseParameters, then resolveMissingRevisionParams, then swap when asked, then renderDiff
 * and getPageTitle; message lookups fail unless init has run.
 */
package com.oblavel.codebeamer.controller.diffviewer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.SafeStopWatch;
import com.oblavel.codebeamer.utils.diff.DiffGenerator;
import com.oblavel.codebeamer.utils.diff.DiffUtilsDiffRenderer;
import com.oblavel.codebeamer.utils.diff.GoogleDiffMatchPatchRenderer;
import com.oblavel.codebeamer.utils.diff.IDiffRenderer;
import com.oblavel.codebeamer.utils.diff.IRevisionContentLoader;
import com.oblavel.codebeamer.utils.diff.InlineUnidiffRenderer;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.web.util.HtmlUtils;

/**
 * Abstract command object holding parameters necessary for control the diff rendering.
 * Content specific logic should be implemented in sub classes.
 *
 */
public abstract class AbstractDiffViewerCommand {

	private static final Logger logger = Logger.getLogger(AbstractDiffViewerCommand.class);

	/**
	 * The two sides of the comparison, built from the string parameters. They stay null until
	 * parseParameters or resolveMissingRevisionParams sets them, and swap exchanges them.
	 */
	protected RevisionInfo _revision1;
	protected RevisionInfo _revision2;

	protected boolean allowWrap = true;

	/**
	 * Null means the request made no choice; the getter then reports the subclass default.
	 */
	private DiffRenderer diffRendererSelected = null;

	/**
	 * Transient, so it is null after deserialization; getStopWatch creates a new one in that case.
	 */
	private transient SafeStopWatch stopWatch = new SafeStopWatch();

	private boolean hideActionBar;

	/**
	 * The controller swaps the sides whenever this is non-null; the value itself is never read.
	 */
	private String swap;
	private String revision;
	private String revision1;
	private String revision2;

	/**
	 * These are set by init and are not serialized, so a deserialized command needs init again
	 * before messages, the user or the request can be used.
	 */
	private transient SimpleMessageResolver simpleMessageResolver;
	private transient UserDto user;
	private transient HttpServletRequest request;


	public String getSwap() {
		return swap;
	}

	public void setSwap(String swap) {
		this.swap = swap;
	}

	public String getRevision() {
		return revision;
	}

	/**
	 * A non-null revision also becomes revision1, so a request with only this parameter compares
	 * that revision with the latest one. Null leaves revision1 as it was.
	 */
	public void setRevision(String revision) {
		this.revision = revision;
		if (revision != null)
			this.revision1 = revision;
	}

	public String getRevision1() {
		return revision1;
	}
	public String getRevision2() {
		return revision2;
	}

	public void setRevision1(String revision1) {
		this.revision1 = revision1;
	}

	public void setRevision2(String revision2) {
		this.revision2 = revision2;
	}

	/**
	 * Autowires this command from the request's context, then stores the message resolver, the
	 * current user and the request that the getters and getMessage read later.
	 */
	protected void init(HttpServletRequest req) {
		ControllerUtils.autoWire(this, req);
		this.simpleMessageResolver = SimpleMessageResolver.getInstance(req);
		this.user = ControllerUtils.getCurrentUser(req);
		this.request = req;
	}

	protected HttpServletRequest getHttpServletRequest() {
		return request;
	}

	protected UserDto getUser() {
		return user;
	}

	/**
	 * Falls back to the subclass default when nothing is chosen. Unlike getSelectedDiffRenderer,
	 * it does not check the choice against getDiffRenderers.
	 */
	public DiffRenderer getDiffRendererSelected() {
		if (diffRendererSelected == null) {
			return getDefaultDiffRenderer();
		}
		return diffRendererSelected;
	}

	public void setDiffRendererSelected(DiffRenderer diffRendererSelected) {
		this.diffRendererSelected = diffRendererSelected;
	}

	/**
	 * @return true if the command has parsed the params succesfully.
	 */
	protected boolean parseParameters(HttpServletRequest req) {
		if (revision != null) {
			logger.debug("Comparing revision <" + revision + "> to latest revision.");
			_revision1 = new RevisionInfo(revision);
		} else {
			String rev1Param = revision1;
			if (!StringUtils.isEmpty(rev1Param)) {
				_revision1 = new RevisionInfo(rev1Param);
			}
			String rev2Param = revision2;
			if (!StringUtils.isEmpty(rev2Param)) {
				_revision2 = new RevisionInfo(rev2Param);
			}
		}
		return true;
	}

	/**
	 * Supplies missing parameters where can.
	 */
	protected void resolveMissingRevisionParams() {
		//if revision2 not specified then select latest revision
		if (StringUtils.isBlank(revision2)) {
			_revision2 = new RevisionInfo(findLatestRevision());
		}

		//if revision1 not specificied then select previous revision of revision2
		if (_revision1 == null) {
			_revision1 = new RevisionInfo(findPreviousRevisionOf(_revision2.getRevision()));
		}
	}

	/**
	 * Takes the first element because getRevisions returns the newest revision first. It returns
	 * an empty string when the list is null or empty, and null when the first entry is null.
	 */
	private String findLatestRevision() {
		List<? extends RevisionInfo> revs = getRevisions();
		if (revs == null || revs.isEmpty()) {//no revisions found
			return "";
		}

		RevisionInfo latest = revs.get(0);
		if (latest != null) {
			return latest.getRevision();
		}
		return null;// revision not found
	}

	/**
	 * @param otherRev the revision which previous is returned.
	 * @return found previous revision. Third valid case it Returns empty string if otherRev is already the first revision.
	 */
	private String findPreviousRevisionOf(String otherRev) {
		if (StringUtils.isEmpty(otherRev)) {
			return findLatestRevision();
		}
		List<? extends RevisionInfo> revs = getRevisions();
		if (revs != null && !revs.isEmpty()) {
			for (int i = 0; i < revs.size(); i++) {
				RevisionInfo rev = revs.get(i);
				if (rev != null && rev.getRevision().equals(otherRev)) {
					if (i + 1 < revs.size()) {
						RevisionInfo prev = revs.get(i + 1);
						return prev.getRevision();
					}//no earlier revision exists
				}
			}
		}
		return "";
	}

	/**
	 * Only the parsed objects are exchanged. The revision1 and revision2 strings keep their bound
	 * values, and the failure log in renderDiff prints those strings.
	 */
	protected void swap() {
		RevisionInfo tmp = this._revision1;
		this._revision1 = this._revision2;
		this._revision2 = tmp;
	}

	/**
	 * Returns a new, empty, mutable map on each call; subclasses override it to keep parameters.
	 */
	public Map<String, Object> getParametersToKeep() {
		return new LinkedHashMap<>();
	}

	private SafeStopWatch getStopWatch() {
		if (this.stopWatch == null) {
			this.stopWatch = new SafeStopWatch();
		}
		return this.stopWatch;
	}

	private void logTiming(SafeStopWatch sw) {
		if (logger.isDebugEnabled()) {
			logger.debug(sw.prettyPrint());
		}
	}

	/**
	 * Uses the request's choice only if it is in getDiffRenderers, which a subclass can narrow;
	 * otherwise it uses the default. A new IDiffRenderer is created on every call.
	 */
	private IDiffRenderer getSelectedDiffRenderer() {
		DiffRenderer renderer = null;
		if (diffRendererSelected != null) {//and such renderer exists
			Set<DiffRenderer> renderers = getDiffRenderers();
			for (DiffRenderer rend : renderers) {
				if (diffRendererSelected.equals(rend)) {//hit found
					renderer = rend;
				}
			}
		}
		if (renderer == null) {
			renderer = getDefaultDiffRenderer();
		}

		return renderer.create();
	}

	protected abstract DiffRenderer getDefaultDiffRenderer();

	/**
	 * @return the module (entity type) to return for specified entity ID.
	 */
	public abstract String getModule();

	/**
	 * Cached on first use and transient, so it is rebuilt after deserialization.
	 */
	private transient FastDateFormat dateformat = null;

	/**
	 * Uses the user's own date format when it is set, else the LONG date format of the JVM default
	 * locale. The result is cached, so calling this before init sets the user fixes the default
	 * format for this command.
	 */
	private FastDateFormat getDateFormat() {
		if (dateformat == null) {
			dateformat = (user != null && user.getDateFormat() != null ? user.getDateFormat() : FastDateFormat.getDateInstance(DateFormat.LONG));
		}
		return dateformat;
	}

	/**
	 * A revision "42" with a change date gives "42 - " followed by the formatted date; without a
	 * date it gives just "42". A null revision gives "--".
	 */
	public String getShortRevisionDisplay(RevisionInfo rev) {
		if (rev == null) {
			return "--";
		}
		String display = rev.getRevision();
		if (rev.getChangeDate() != null) {
			display += " - " + getDateFormat().format(rev.getChangeDate());
		}
		return display;
	}

	/**
	 * Author and comment are joined as "author : \n" plus the comment, with "--" when the comment
	 * is null. For example, changedBy "x" and no comment give "x : \n--". A null revision also
	 * gives "--".
	 */
	public String getRevisionTitle(RevisionInfo rev) {
		String title = null;
		if (rev != null) {
			title = (rev.getChangedBy() != null ? rev.getChangedBy() + " : \n" : "");
			if (rev.getComment() != null) {
				title += rev.getComment();
			} else {
				title += "--";
			}
		}
		if (StringUtils.isEmpty(title)) {
			title = "--";
		}
		return title;
	}

	/**Try not to use this practically.*/
	public RevisionInfo getRevisionInfo1() {
		return _revision1;
	}
	/**Try not to use this practically.*/
	public RevisionInfo getRevisionInfo2() {
		return _revision2;
	}

	/**
	 * To display in page title.
	 */
	protected abstract String getEntityName();

	/**
	 * The ID of the content which's revisions to be compared.
	 */
	protected abstract String getContentId();

	/**
	 * @return the revisions of  contentId in decreasing order. Newest first.
	 */
	protected abstract List<? extends RevisionInfo> getRevisions();

	public String getPageTitle() {
		// (Object): a String first argument would pick getMessage(code, defaultMessage, args)
		return getMessage("diffviewer.page.title",
				(Object) getShortRevisionDisplay(getRevisionInfo1()),
				getShortRevisionDisplay(getRevisionInfo2()),
				getEntityName());
	}

	protected abstract IRevisionContentLoader getRevisionContentLoader();

	/**
	 * Each constant's create builds a new renderer instance on each call.
	 */
	enum DiffRenderer {
		SideBySide {
			@Override
			public IDiffRenderer create() {
				return new DiffUtilsDiffRenderer();
			}
		},
		Unidiff {
			@Override
			public IDiffRenderer create() {
				return new InlineUnidiffRenderer();
			}
		},
		WordLevelDiff {
			@Override
			public IDiffRenderer create() {
				return new GoogleDiffMatchPatchRenderer();
			}
		};

		public abstract IDiffRenderer create();
	}

	/**
	 * Returns a new set in declaration order on each call. An override that returns fewer
	 * constants limits which choices getSelectedDiffRenderer accepts.
	 */
	public Set<DiffRenderer> getDiffRenderers() {
		return new LinkedHashSet<>(Arrays.asList(DiffRenderer.values()));
	}

	protected String getMessage(String code, Object... args) {
		return this.simpleMessageResolver.getMessage(code, args);
	}

	/**
	 * Passes defaultMessage after the arguments, the order the resolver takes. Both overloads need
	 * init to have run.
	 */
	protected String getMessage(String code, String defaultMessage, Object... args) {
		return this.simpleMessageResolver.getMessage(code, args, defaultMessage);
	}

	/**
	 * Renders the diff of the two selected revisions with the selected renderer.
	 * @return the rendered diff, or an error message if rendering failed
	 */
	protected String renderDiff() {
		IDiffRenderer selectedDiffRenderer = getSelectedDiffRenderer();

		if (selectedDiffRenderer == null) {
			return getMessage("scm.diffviewer.select.a.renderer");
		}

		String diffRendered;
		try {
			getStopWatch().start("Diff rendering using " + selectedDiffRenderer.getClass());

			diffRendered = renderDiff(selectedDiffRenderer);

			if (diffRendered != null) {
				// Only a marker at the very start is handled: it is stripped and a highlighted
				// notice is appended, for line-ending-only changes or for binary files.
				if (diffRendered.startsWith(DiffGenerator.EOL_CHANGE_MARKER)) {
					diffRendered = diffRendered.substring(DiffGenerator.EOL_CHANGE_MARKER.length());
					diffRendered += "<span class=\"importantText\">" + getMessage("scm.commit.only.eols.differ") + "</span>";
				} else if (diffRendered.startsWith(DiffGenerator.BINARY_FILE)) {
					diffRendered = diffRendered.substring(DiffGenerator.BINARY_FILE.length());
					diffRendered += "<span class=\"importantText\">" + getMessage("scm.commit.binary.files.differ") + "</span>";
				}

			}
		} catch (Exception ex) {
			// Any exception is logged at info level with the content id and the raw revision
			// strings, and a message is returned instead of rethrowing.
			logger.info(String.format("Can not render diff of contentId=<%s>, revision1=<%s>, revision2=<%s>, renderer:<%s>",
					getContentId(), revision1, revision2, selectedDiffRenderer), ex);

			// With null as the second argument the default-message overload is chosen, so no
			// default is given and the exception text is the only argument. The text is
			// HTML-escaped before it reaches the page, and a null text becomes empty.
			return getMessage("scm.diffviewer.failed.to.render", null, HtmlUtils.htmlEscapeHex(StringUtils.defaultString(ex.getMessage())));
		} finally {
			getStopWatch().stop();
			logTiming(getStopWatch());
		}

		return diffRendered;
	}

	/**
	 * Both parsed sides must be set before this runs. Subclasses can override it to render
	 * differently.
	 */
	protected String renderDiff(IDiffRenderer selectedDiffRenderer) throws Exception {
		String contentId = getContentId();

		IRevisionContentLoader contentProvider = getRevisionContentLoader();

		return selectedDiffRenderer.renderDiff(contentId, _revision1.getRevision(), _revision2.getRevision(), contentProvider);
	}

	public void setHideActionBar(boolean hideActionBar) {
		this.hideActionBar = hideActionBar;
	}

	public boolean isHideActionBar() {
		return hideActionBar;
	}
	public boolean isAllowWrap() {
		return allowWrap;
	}
	public void setAllowWrap(boolean allowWrap) {
		this.allowWrap = allowWrap;
	}

	/**
	 * Dumps every field by reflection; the controller puts this in its log lines.
	 */
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}
