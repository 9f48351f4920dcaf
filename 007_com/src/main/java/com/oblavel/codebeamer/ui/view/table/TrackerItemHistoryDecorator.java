/*
 * Renders the cells of a display-tag table that mixes a tracker item's field-change entries,
 * revisions, comments and attachments, SCM change sets, escalation schedules and worklog items as
 * HTML fragments. Each public getter reads getCurrentRowObject, branches on its runtime type and
 * builds markup with localized labels from getText. init must run before any getter: it builds the
 * locale-based number and duration formats, opens a TrackerItemFieldHandler for the user and picks
 * up the "taskRevision" request attribute. finish closes that handler. Field changes pass through
 * getFieldChange, which rewrites the entry in place (diffs, attachment summaries, dates) and
 * clears its id, so the later escaping steps treat those values as finished HTML.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.controller.support.VersionUrlBuilder;
import com.oblavel.codebeamer.datatransfer.MimeTargetWindow;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.ReferenceSettingManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.HistoricItemFieldResolver;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.AssociationVersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentRevision;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.taglib.MimeIcon;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.utils.DurationFormat;
import com.oblavel.codebeamer.utils.FancyDate;
import com.oblavel.codebeamer.utils.diff.InlineUnidiffRenderer;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.PropertyUtilsBean;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.displaytag.properties.MediaTypeEnum;

/**
 * Decorates the tracker item history items.
 *
 * @see TrackerItemRevisionDto
 * @see com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto
 * @see ArtifactDto
 */
public class TrackerItemHistoryDecorator extends FancyDateDecorator
{
	//
	// Constants and members
	//

	/** Logger. */
	protected final static Logger log = Logger.getLogger(TrackerItemHistoryDecorator.class);

	/**
	 * Placeholder shown wherever a value, field name or submitter name turns out empty or blank.
	 */
	protected static final String BLANK_VALUE = "--";

	/** Diff renderer. */
	protected final static InlineUnidiffRenderer diffRenderer = new InlineUnidiffRenderer();

	/** Format. */
	protected final static FastDateFormat sortDateTimeFormat =
			FastDateFormat.getInstance("yyyyMMddHHmmssSSS", TimeZone.getTimeZone("GMT0"), Locale.US);

	/** Number format. */
	protected NumberFormat integerFormat, decimalFormat;

	/** Duration format. */
	protected DurationFormat durationFormat;

	/** Request. */
	protected HttpServletRequest request = null;

	/** Task revision. */
	protected TrackerItemRevisionDto itemRevision = null;

	/** Field resolver. */
	protected TrackerItemFieldHandler resolver = null;

	/** Optional context path if you want to display remote links */
	private String contextPath = null;

	/** The URL builder of the tracker item version; it adds the version parameter to a given URL. */
	private final VersionUrlBuilder versionUrlBuilder = new VersionUrlBuilder();

	/** Descriptions longer than this many characters get a truncated difference. */
	private static final int DESCRIPTION_DIFF_MAX_LENGTH = 300;

	/**
	 * Prepares per-table state and returns this, so calls can be chained. The getters below depend
	 * on the formats and the resolver created here.
	 */
	@Override
	public TrackerItemHistoryDecorator init(final HttpServletRequest _request, final UserDto _user, final Locale _locale,
			MediaTypeEnum mediaType)
	{
		// Runs first because getTextLocale and user, used just below, come from the base class
		// initialisation.
		super.init(_request, _user, _locale, mediaType);

		this.integerFormat = NumberFormat.getIntegerInstance(getTextLocale());
		this.decimalFormat = NumberFormat.getNumberInstance(getTextLocale());
		// With both limits set to 2, decimals always show exactly two fraction digits; for example
		// 3.5 becomes "3.50", using the locale's separator.
		this.decimalFormat.setMinimumFractionDigits(2);
		this.decimalFormat.setMaximumFractionDigits(2);
		this.durationFormat = new DurationFormat(getTextLocale());
		// The handler is opened for the viewing user, is used by renderChoiceValues and
		// getFieldChange to resolve entities, and must be released by finish.
		this.resolver = TrackerItemFieldHandler.getInstance(this.user);

		this.request = _request;
		// If the attribute is missing or of another type, itemRevision keeps whatever was set
		// before, which may be a value passed to setItemRevision.
		if (_request != null)
		{
			final Object taskRevision = request.getAttribute("taskRevision");

			if (taskRevision instanceof TrackerItemRevisionDto)
			{
				this.itemRevision = (TrackerItemRevisionDto) taskRevision;
			}
		}
		return this;
	}

	@Override
	public void finish()
	{
		// Nulling the field after close makes a second finish call a no-op instead of closing
		// twice.
		if (this.resolver != null)
		{
			this.resolver.close();
			this.resolver = null;
		}
		super.finish();
	}

	/**
	 * Sets the optional value of the context. It is used when references are rendered.
	 * If not specified, the {@link HttpServletRequest#getContextPath()} is used.
	 */
    public void setContextPath(final String contextPath)
    {
		this.contextPath = contextPath;
    }

	/**
	 * The optional value of the context. It is used when references are rendered.
	 * If not specified, the {@link HttpServletRequest#getContextPath()} is used.
	 */
	public String getContextPath()
	{
		// An explicit context path wins, then the request's path; with neither, links are built
		// relative to the server root.
		return contextPath != null ? contextPath : request != null ? request.getContextPath() : "";
	}

	//
	// Public interface
	//

	/**
	 * Access to the task version field.
	 *
	 * @see #setItemRevision(TrackerItemRevisionDto)
	 */
	public TrackerItemRevisionDto getItemRevision()
	{
		return this.itemRevision;
	}

	/**
	 * Sets the task version field.
	 *
	 * @see #getItemRevision()
	 */
	public void setItemRevision(TrackerItemRevisionDto itemRevision)
	{
		this.itemRevision = itemRevision;
	}

	/**
	 * This method will return a string representing an HTML <IMG> tag.
	 * The image returned is dependent on the type of the current object from the context.
	 *
	 * @return image string.
	 */
	public String getIcon()
	{
		// Builds a 16x16 linked icon whose click switches to the matching detail tab. Attachments
		// and comments are both ArtifactDto rows and are told apart by file size, so the
		// attachment test must stay ahead of the comment test.
		final Object item = getCurrentRowObject();

		String icon = null, tab = null, title = null;
		boolean useBgColor = true;

		if (isAttachment(item))
		{
			icon = getAttachmentIcon();
			tab = "task-details-comments-attachments-tab";
			title = "Attachment";

			final String filename = (String) getProperty(item, "name");
			if (StringUtils.isNotEmpty(filename))
			{
				// The file name is HTML-escaped because it ends up inside the title attribute.
				title += ": " + StringEscapeUtils.escapeHtml(filename);
			}
		}
		else if (isComment(item))
		{
			icon = getCommentIcon();
			tab = "task-details-attachments-tab";
			title = "Comment";
		}
		else if (isHistory(item))
		{
			icon = getHistoryIcon();
			tab = "task-details-history-tab";
			title = "History";
		}
		else if (isSccHistory(item))
		{
			icon = getScmCommitIcon();
			tab = "task-details-commits-tab";
			title = "SCM commit";
			useBgColor = false;
		}
		else if (isEscalation(item))
		{
			icon = getEscalationIcon();
			tab = "task-escalation-schedule-tab";
			title = "Escalation";
			useBgColor = false;
		}

		// Row types that match none of the tests leave icon null, so no markup is built and the
		// cell gets null.
		if (icon != null)
		{
			// Only the tab id differs per row type. SCM and escalation rows are drawn without the
			// colored background.
			final String onclick = "javascript:switchTab('" + tab + "');";
			final String style =
					(useBgColor ? "style=\"background-color:" + ColoredEntityIconProvider.freshColor + ";\"" : "");
			icon =
					"<A HREF=\"" + onclick + "\" title=\"" + title + "\"><IMG SRC=\"" + getContextPath() + icon
							+ "\"  BORDER=\"0\" VSPACE=\"1\" WIDTH=\"16\" HEIGHT=\"16\" " + style + " /></A>";
		}
		return icon;
	}

	private String getEscalationIcon()
	{
		final String icon = "/images/warn.gif";
		return icon;
	}

	private String getScmCommitIcon()
	{
		final String icon = "/images/newskin/item/scm-commit.png";
		return icon;
	}

	private String getHistoryIcon()
	{
		final String icon = "/images/newskin/item/mime-doc-m.png";
		return icon;
	}

	private String getCommentIcon()
	{
		final String icon = "/images/newskin/item/mime-doc-m.png";
		return icon;
	}

	private String getAttachmentIcon()
	{
		final String icon = "/images/newskin/item/mime-doc-m.png";
		return icon;
	}

	/**
	 * Provides a sort key for the table.
	 *
	 * @return sort key.
	 */
	public String getSortIcon()
	{
		// Builds a string key whose prefix keeps the row groups in a fixed order in both sort
		// directions. In ascending order the prefixes are 1 for artifacts, 2 for history, 3 for
		// SCM and 4 for escalations; descending reverses both the prefixes and the comparison, so
		// artifacts still come first.
		final Object item = getCurrentRowObject();
		final boolean asc = tableModel.isSortOrderAscending();
		String key = "";
		Date submittedAt = null;

		if (item instanceof ArtifactDto)
		{
			// For artifact rows the creation time is used, and for escalations the due time, in
			// place of a submission date.
			key = asc ? "1-" : "4-";
			submittedAt = ((ArtifactDto) item).getCreatedAt();
		}
		else if (item instanceof TrackerItemEscalationScheduleDto)
		{
			key = asc ? "4-" : "1-";
			submittedAt = ((TrackerItemEscalationScheduleDto) item).getDueAt();
		}
		else {
			if (isHistory(item))
			{
				key = asc ? "2-" : "3-";
			}
			else if (isSccHistory(item))
			{
				key = asc ? "3-" : "2-";
			}
			// Other row types give no prefix and are read through the bean property "submittedAt".
			submittedAt = (Date) getProperty(item, "submittedAt");
		}

		// The key is prefix plus epoch milliseconds; for example, an ascending history row
		// submitted at 1000 ms gets "2-1000".
		return key + submittedAt.getTime();
	}

	/**
	 * Access the date of submission.
	 */
	public Object getSubmittedAt()
	{
		final Object item = getCurrentRowObject();
		Date submittedAt = null;

		if (item instanceof ArtifactDto)
		{
			submittedAt = ((ArtifactDto) item).getCreatedAt();
		}
		else if (item instanceof TrackerItemEscalationScheduleDto)
		{
			submittedAt = ((TrackerItemEscalationScheduleDto) item).getDueAt();
		}
		else
		{
			submittedAt = (Date) getProperty(item, "submittedAt");
		}
		// Uses the same per-type date choice as getSortIcon and formats it through the base class
		// formatDate.
		return formatDate(submittedAt);
	}

	/**
	 * Provides a sort key made of the date of submission and the name of the submitter.
	 */
	public String getSortSubmitted()
	{
		final Object item = getCurrentRowObject();
		UserDto submitter = null;
		Date submittedAt = null;

		if (item instanceof ArtifactDto)
		{
			final ArtifactDto artifact = (ArtifactDto) item;
			submitter = artifact.getOwner();
			submittedAt = artifact.getCreatedAt();
		}
		else if (item instanceof TrackerItemEscalationScheduleDto)
		{
			final TrackerItemEscalationScheduleDto escalation = (TrackerItemEscalationScheduleDto) item;
			// Escalations have no submitter of their own, so the manager's escalation user stands
			// in as the submitter.
			submitter = TrackerItemManager.getInstance().getEscalationUser();
			submittedAt = escalation.getDueAt();
		}
		else
		{
			submitter = (UserDto) getProperty(item, "submitter");
			submittedAt = (Date) getProperty(item, "submittedAt");
		}

		String submitterName = null;
		// Without a UserDto, the row's "submitterName" bean property is read; if it is empty,
		// BLANK_VALUE is used.
		if (submitter == null)
		{
			submitterName = (String) getProperty(item, "submitterName");
		}
		else
		{
			submitterName = submitter.getName();
		}

		if (submitterName == null || submitterName.length() == 0)
		{
			submitterName = BLANK_VALUE;
		}
		// The GMT, fixed-width yyyyMMddHHmmssSSS timestamp sorts chronologically as plain text.
		// The lower-cased name then breaks ties between rows with the same timestamp.
		return sortDateTimeFormat.format(submittedAt) + submitterName.toLowerCase();
	}

	/**
	 * Renders the value of the changed field as HTML: wiki markup, choice values and references,
	 * or the formatted value otherwise.
	 */
	protected String replaceUserNameLabel(final TrackerItemHistoryEntryDto item, String value)
	{
		// Entries whose id was cleared by getFieldChange already carry HTML and must not be
		// escaped a second time.
		boolean escapeToHtml = (item.getId() != null);

		if (StringUtils.isNotBlank(value) && item.getField() != null && item.getField().getId() != null)
		{
			// Field ids 1, 72 and 76 hold wiki markup and are turned into HTML in the context of
			// the owning item's project.
			switch (item.getField().getId().intValue())
			{
				case 1	:
				case 72	:
				case 76	:
					value =
							WikiMarkupProcessor.getInstance().transformToHtml(this.request, value, "W", false, false,
									item.getDto().getProject(), item.getDto(), user);
					escapeToHtml = false;
					break;
				default	:
					// User-reference and choice fields go through renderChoiceValues, which
					// escapes labels itself and emits reference links, so the outer escape is
					// switched off.
					if (item.getField().isUserReferenceField() || item.getField().isChoiceField())
					{
						escapeToHtml = false;
						value = renderChoiceValues(item.getField(), value);
					}
					else
					{
						// Parse failures from decoding are swallowed, so the raw stored value is
						// shown instead.
						try
						{
							value = getFormattedValue(item.getField(), value);
						}
						catch (final Exception ex)
						{
							// keep the unformatted value
						}
					}
					break;
			}
		}

		// Blank values skip the formatting above but still pass through here, and an empty result
		// finally becomes BLANK_VALUE.
		if (escapeToHtml)
		{
			value = StringEscapeUtils.escapeHtml(value);
		}
		return StringUtils.defaultIfEmpty(value, BLANK_VALUE);
	}


	/**
	 * Decodes and formats the value of the field.
	 *
	 * @return the decoded and formatted value.
	 */
	protected String getFormattedValue(final TrackerLayoutLabelDto ld, final String value) throws ParseException
	{
		String result = value;
		if (ld != null && value != null)
		{
			// Field 85 stores a flag set. Its flag names become localized labels joined by ", ",
			// and an empty or undecodable set yields an empty string.
			if (ld.getId() != null && ld.getId().intValue() == 85)
			{
				final EnumSet<TrackerItemDto.Flag> flags = TrackerItemFlagHandler.decodeFlags(value);

				if (flags != null && flags.size() > 0)
				{
					final StringBuilder buf = new StringBuilder(flags.size() * 16);
					for (final Iterator<TrackerItemDto.Flag> it = flags.iterator(); it.hasNext();)
					{
						final String flag = it.next().name();
						buf.append(getText("issue.flag." + flag + ".label", flag));
						if (it.hasNext())
							buf.append(", ");
					}
					result = buf.toString();
				}
				else
				{
					result = StringUtils.EMPTY;
				}
			}
			else if (ld.isCountryField() || ld.isLanguageField())
			{
				final StringBuilder buf = new StringBuilder(80);
				// Country and language values are comma-separated codes. Blank tokens are skipped,
				// so " de, ,en" becomes two localized names joined by ", ".
				final StringTokenizer parser = new StringTokenizer(value, ",");

				while (parser.hasMoreTokens())
				{
					String token = StringUtils.trimToNull(parser.nextToken());

					if (token != null)
					{
						if (ld.isLanguageField())
							token = UserManager.getInstance().getLanguageName(token, getTextLocale());
						else
							token = UserManager.getInstance().getCountryName(token, getTextLocale());
						if (buf.length() > 0)
							buf.append(", ");
						buf.append(token);
					}
				}
				result = buf.toString();
			}
			else
			{
				// Any other field is decoded according to its input type; decoding errors
				// propagate as ParseException to the callers, which catch them.
				final Comparable<?> decoded =
						TrackerLayoutLabelDto.decodeString(this.user, value, ld.getInputType());
				switch (ld.getInputType())
				{
					case 0	:

						// For input type 0, the value is masked as six asterisks when the manager
						// reports it as a sensitive transient value; otherwise it stays unchanged.
						if (TrackerItemManager.getInstance().isSensitiveTransientFieldValue(getTextLocale(), ld,
								(String) decoded))
						{
							result = "******";
						}
						break;
					case 1	:
						result = this.integerFormat.format(decoded);
						break;
					case 2	:
						result = this.decimalFormat.format(decoded);
						break;
					case 3	:
						// For input type 3, the decoded value is cast to Date and shown through
						// formatDate.
						result = this.formatDate((Date) decoded).toString();
						break;
					case 11	:
						result = this.durationFormat.format(decoded);
						break;
					// Input types without a case keep the original undecoded string.
					default	:
						break;
				}
			}
		}
		return result;
	}

	/**
	 * Access the name of the field.
	 *
	 * @return name as an HTML string.
	 */
	public String getFieldName()
	{
		// Any failure, including a ClassCastException when the row is not a history entry, is
		// logged, and the exception text is shown in the cell.
		final Object rowObj = getCurrentRowObject();
		try
		{
			final TrackerItemHistoryEntryDto item = (TrackerItemHistoryEntryDto) rowObj;
			String fieldName = item.getFieldName();
			boolean deleted = false;

			final TrackerLayoutLabelDto field = item.getField();

			if (field != null)
			{
				// The "deleted" attribute must be exactly Boolean.TRUE to strike the name through
				// with del tags.
				deleted = Boolean.TRUE.equals(field.getAttribute("deleted"));

				// This branch is taken only for fields with a table index and a title. They render
				// as localized title, then an optional row index, then an optional column label.
				if (field.getId() != null && TrackerLayoutLabelDto.getTableIndex(field.getId().intValue()) != -1
						&& field.getTitle() != null)
				{
					final StringBuilder nameBuilder = new StringBuilder(60);

					if (deleted)
						nameBuilder.append("<del>");

					nameBuilder.append(StringEscapeUtils.escapeHtml(
							getText("tracker.field." + field.getTitle() + ".label", field.getTitle())));

					// The offset is shown zero-based: offset 1 gives "[0]" and offset 3 gives
					// "[2]", while null or 0 adds nothing.
					final Integer rowNumber = field.getOffset();
					if (rowNumber != null && rowNumber.intValue() > 0)
						nameBuilder.append("[").append(rowNumber.intValue() - 1).append("]");

					if (field.isTableColumn())
					{
						nameBuilder.append(" - ").append(StringEscapeUtils.escapeHtml(
								getText("tracker.field." + field.getLabel() + ".label", field.getLabel())));
					}

					if (deleted)
						nameBuilder.append("</del>");
					return nameBuilder.toString();
				}
				else
				{
					// Other fields prefer the field's own name and fall back to the name stored on
					// the entry.
					fieldName = StringUtils.defaultIfEmpty(field.getName(), fieldName);
				}
			}

			// The name is localized and escaped before the optional del tags are wrapped around
			// it, so those tags stay live markup.
			if (StringUtils.isNotBlank(fieldName))
			{
				fieldName = StringEscapeUtils.escapeHtml(getText("tracker.field." + fieldName + ".label", fieldName));
				if (deleted)
					fieldName = "<del>" + fieldName + "</del>";
			}
			else
			{
				fieldName = BLANK_VALUE;
			}
			return fieldName;

		}
		catch (final Throwable ex)
		{
			log.error("getFieldName(" + (rowObj != null ? rowObj.getClass() : null) + ") failed", ex);
			return ex.toString();
		}
	}

	/**
	 * Access to the old value.
	 *
	 * @return value.
	 */
	public String getOldValue()
	{
		try
		{
			// getFieldChange may rewrite the entry in place, so the old value read here is the
			// diffed or reformatted text, not the stored one.
			final TrackerItemHistoryEntryDto change = getFieldChange();

			return replaceUserNameLabel(change, change.getOldValue());
		}
		catch (final Throwable ex)
		{
			final Object rowObj = getCurrentRowObject();
			log.error("getOldValue(" + (rowObj != null ? rowObj.getClass() : null) + ") failed", ex);
			return ex.toString();
		}
	}

	/**
	 * Access to the new value.
	 */
	public String getNewValue()
	{
		try
		{
			// Runs the same preparation as getOldValue on the same entry. Because the id is
			// cleared after a diff or attachment rewrite, that step is not repeated on the second
			// call.
			final TrackerItemHistoryEntryDto change = getFieldChange();

			return replaceUserNameLabel(change, change.getNewValue());
		}
		catch (final Throwable ex)
		{
			final Object rowObj = getCurrentRowObject();
			log.error("getNewValue(" + (rowObj != null ? rowObj.getClass() : null) + ") failed", ex);
			return ex.toString();
		}
	}

	/**
	 * Displays the comments.
	 */
	public String getComment()
	{
		String comment = null;

		final Object item = getCurrentRowObject();
		// Dispatches on the row type. Rows of any other type get null.
		if (item instanceof TrackerItemRevisionDto)
		{
			comment = getComment((TrackerItemRevisionDto) item);
		}
		else if (item instanceof TrackerItemHistoryEntryDto)
		{
			comment = getComment((TrackerItemHistoryEntryDto) item);
		}
		else if (item instanceof TrackerItemAttachmentRevision)
		{
			comment = getComment((TrackerItemAttachmentRevision) item);
		}
		else if (item instanceof TrackerItemEscalationScheduleDto)
		{
			final TrackerItemEscalationScheduleDto escalation = (TrackerItemEscalationScheduleDto) item;
			// Level and predicate name fill the {0} and {1} slots. The name is escaped, while the
			// bold tags in the message are kept as markup.
			comment =
					getText("tracker.escalation.history.label",
							"Escalation to level <b>{0}</b> for predicate <b>{1}</b>",
							String.valueOf(escalation.getLevel()),
							StringEscapeUtils.escapeHtml(escalation.getPredicate().getName()));
		}
		else if (item instanceof ScmChangeSetDto)
		{
			comment = getComment((ScmChangeSetDto) item);
		}
		else if (item instanceof TrackerItemDto)
		{
			comment = getComment((TrackerItemDto) item);
		}
		return comment;
	}


	public String getComment(final TrackerItemHistoryEntryDto historyEntry)
	{
		final TrackerItemHistoryEntryDto change = getFieldChange(historyEntry);

		final TrackerItemDto owner = change.getDto();
		final TrackerLayoutLabelDto field = change.getField();
		final Integer fieldId = (field != null ? field.getId() : null);
		// The field's label is preferred, and the entry's stored field name is the fallback when
		// there is no field or no label.
		String fieldName =
				(field != null ? StringUtils.defaultString(field.getLabel(), change.getFieldName()) : change
						.getFieldName());
		String newValue = change.getNewValue();
		// As in replaceUserNameLabel, a cleared id marks values that getFieldChange already turned
		// into HTML.
		boolean escapeToHtml = (change.getId() != null);

		if (fieldId != null && StringUtils.isNotBlank(newValue))
		{
			// Field 2 is always labelled "Priority" and rendered as a choice value.
			if (fieldId.intValue() == 2)
			{
				escapeToHtml = false;
				fieldName = "Priority";
				newValue = renderChoiceValues(field, newValue);
			}
			else if (fieldId.intValue() == 72
					|| fieldId.intValue() == 1
					|| fieldId.intValue() == 76)
			{
				escapeToHtml = false;
				newValue =
						WikiMarkupProcessor.getInstance().transformToHtml(this.request, newValue, "W", false, false,
								owner.getProject(), owner, this.user);
			}
			else if (fieldId.intValue() == 6
					|| fieldId.intValue() == 5
					|| fieldId.intValue() == 32
					|| field.isChoiceField())
			{
				// Field ids 6, 5 and 32, and any choice field, are rendered as choice labels or
				// reference links.
				escapeToHtml = false;
				newValue = renderChoiceValues(field, newValue);
			}
			else
			{
				// A Throwable here is ignored, so an undecodable value is shown raw; it is still
				// escaped below.
				try
				{
					newValue = getFormattedValue(field, newValue);
				}
				catch (final Throwable ex)
				{
					// keep the unformatted value
				}
			}

			if (escapeToHtml)
			{
				newValue = StringEscapeUtils.escapeHtml(newValue);
			}
		}

		// A stored field name of "P" is also shown as "Priority".
		if ("P".equals(fieldName))
			fieldName = "Priority";

		// Produces "<i>Label</i>: value". A blank field name drops the prefix, and an empty value
		// becomes BLANK_VALUE.
		if (StringUtils.isBlank(fieldName))
			fieldName = StringUtils.EMPTY;
		else
			fieldName = "<i>" + StringEscapeUtils.escapeHtml(getText("tracker.field." + fieldName + ".label", fieldName))
					+ "</i>: ";
		return (fieldName + StringUtils.defaultIfEmpty(newValue, BLANK_VALUE));
	}

	/**
	 * Displays the comments.
	 */
	public String getComment(final TrackerItemRevisionDto revision)
	{
		final WorkflowTransitionDto transition = revision.getTransition();
		// Revisions without a workflow transition are described as an "Edit".
		String action = transition != null ? transition.getName() : "Edit";

		// The escaped action name is only the fallback; a configured translation of the transition
		// label is used as returned.
		action = getText("tracker.transition." + action + ".label", StringEscapeUtils.escapeHtml(action));
		String comment =
				getText("issue.version.info", "{0} <a href=\"{1}\">Version {2}</a>", action,
						versionUrlBuilder.buildVersionUrlForTrackerItemRevisionDto(getContextPath(), revision),
						revision.getVersion());

		// Each change is summarised by getComment(TrackerItemHistoryEntryDto) and appended after
		// ": ", separated by commas. With no changes, only the version line remains.
		final List<TrackerItemHistoryEntryDto> changes = revision.getChanges();
		if (changes != null && changes.size() > 0)
		{
			final StringBuilder buf = new StringBuilder(comment.length() + changes.size() * 24);

			buf.append(comment).append(": ");
			for (final Iterator<TrackerItemHistoryEntryDto> it = changes.iterator(); it.hasNext();)
			{
				final TrackerItemHistoryEntryDto entry = it.next();
				buf.append(getComment(entry));
				if (it.hasNext())
					buf.append(", ");
			}
			comment = buf.toString();
		}
		return comment;
	}

	/**
	 * Getter for the comments as HTML string.
	 */
	public String getComment(final TrackerItemDto item)
	{
		// Only worklog items produce text; every other item, and null, gives emptyString().
		String result = emptyString();

		if (item != null && item.isA(TrackerTypeDto.WORKLOG))
		{
			final StringBuilder buf = new StringBuilder(256);

			buf.append(formatDate(item.getStartDate())).append(", ");

			// Builds "start date, submitter link - priority / name: spent duration". The " / "
			// appears only when both priority and name are present.
			buf.append(UserManager.getInstance().getReference(this.request, item.getSubmitter())).append(" - ");

			if (item.getNamedPriority() != null)
			{
				buf.append(getText("tracker.choice." + item.getNamedPriority().getName() + ".label",
						item.getNamedPriority().getName()));
			}

			if (StringUtils.isNotBlank(item.getName()))
			{
				if (item.getNamedPriority() != null)
					buf.append(" / ");

				buf.append(StringEscapeUtils.escapeHtml(item.getName()));
			}
			buf.append(": ").append(this.durationFormat.format(item.getSpentMillis()));
			result = buf.toString();
		}
		return result;
	}

	public String getComment(final TrackerItemAttachmentRevision attachment)
	{
		String result = emptyString();
		ArtifactDto artifact = null;

		if (attachment != null && (artifact = attachment.getDto()) != null)
		{
			ProjectAwareDto context = artifact;
			// For artifacts of type 15, the owning tracker item, not the artifact, is the context
			// for wiki rendering.
			if (artifact.isA(15))
			{
				context = attachment.getTrackerItem();
			}

			// A group renders its own description, followed by each member rendered through this
			// same method and joined by ",&nbsp;".
			if (attachment instanceof TrackerItemAttachmentGroup)
			{
				final TrackerItemAttachmentGroup group = (TrackerItemAttachmentGroup) attachment;

				result =
						WikiMarkupProcessor.getInstance().transformToHtml(this.request, artifact.getDescription(),
								artifact.getDescriptionFormat(), false, false, context.getProject(),
								(IdentifiableDto) context, this.user);

				final List<TrackerItemAttachmentRevision> attachments = group.getAttachments();
				if (attachments != null && attachments.size() > 0)
				{
					final StringBuilder buf = new StringBuilder(StringUtils.length(result) + attachments.size() * 256);

					// The line break is added only when the description produced visible text, so
					// an empty description does not leave a stray break.
					if (StringUtils.isNotBlank(result))
					{
						buf.append(result).append("<br/>");
					}

					for (final Iterator<TrackerItemAttachmentRevision> it = attachments.iterator(); it.hasNext();)
					{
						final TrackerItemAttachmentRevision item = it.next();
						buf.append(getComment(item));
						if (it.hasNext())
						{
							buf.append(",&nbsp;");
						}
					}
					result = buf.toString();
				}
			}
			else if (artifact.getFileSize() == null)
			{
				// An artifact without a file size is a comment, so its description is rendered
				// from wiki markup.
				result =
						WikiMarkupProcessor.getInstance().transformToHtml(this.request, artifact.getDescription(),
								artifact.getDescriptionFormat(), false, false, context.getProject(),
								(IdentifiableDto) context, this.user);
			}
			else
			{
				final String ctxPath = getContextPath(), filename = artifact.getName();
				// The MIME type comes from the servlet container's mapping of the lower-cased file
				// name. It selects both the icon and the target window.
				final String contentType =
						this.request.getSession().getServletContext().getMimeType(filename.toLowerCase());
				final String target = MimeTargetWindow.getTarget(this.request, contentType);
				final String icon = MimeIcon.getIconName(contentType);
				final String clickUrl = DisplayDocument.getDownloadUrl(attachment, null);
				final StringBuilder linkBuilder = new StringBuilder(256);

				linkBuilder.append("<img src=\"").append(ctxPath).append(icon)
						.append("\" width=\"16\" height=\"16\" border=\"0\" />");
				linkBuilder.append("<a href=\"").append(ctxPath).append(clickUrl).append("\"");

				// Links that open outside the top window also get an onclick that calls launch_url
				// and returns false, which cancels the plain navigation.
				if (!"_top".equals(target))
					linkBuilder.append(" target=\"").append(target).append("\"").append(" onclick=\"launch_url('")
							.append(ctxPath).append(clickUrl).append("');return false;\"");

				linkBuilder.append(">").append(StringEscapeUtils.escapeHtml(filename)).append("</a>");
				result = linkBuilder.toString();

			}
		}
		return result;
	}

	/**
	 * Returns the SCM commit message with the revision and the number of changed files.
	 */
	public String getComment(final ScmChangeSetDto changeSet)
	{
		// Produces the escaped commit message in a pre block, followed by the optional revision
		// and the number of changed files. The singular message key is used only when exactly one
		// file changed.
		final String revision = changeSet.getRevision();
		final String message = changeSet.getDescription();
		final Set<ScmChangeFileDto> changeFiles = changeSet.getChangeFiles();

		final StringBuilder buf = new StringBuilder(StringUtils.length(message) + 128);

		buf.append("<pre class=\"commitmessage\">").append(StringEscapeUtils.escapeHtml(message)).append("</pre>");
		buf.append("<span class=\"subtext\">(");
		if (revision != null)
		{
			buf.append("Revision ").append(StringEscapeUtils.escapeHtml(revision)).append("; ");
		}
		buf.append(getText(changeFiles.size() == 1 ? "issue.history.one.change.label"
				: "issue.history.multiple.changes.label", "{0} changes", String.valueOf(changeFiles.size())));
		buf.append(")</span>");
		return buf.toString();
	}

	/**
	 * Access the change of the field.
	 *
	 * @return the change.
	 */
	protected TrackerItemHistoryEntryDto getFieldChange()
	{
		// Casts the current row, so any other row type raises ClassCastException, which
		// getOldValue and getNewValue catch.
		return getFieldChange((TrackerItemHistoryEntryDto) getCurrentRowObject());
	}

	/**
	 * Access the change of the field.
	 *
	 * @return the change.
	 */
	protected TrackerItemHistoryEntryDto getFieldChange(final TrackerItemHistoryEntryDto historyEntry)
	{
		TrackerItemHistoryEntryDto change = historyEntry;
		// In export mode the entry is returned untouched, so exported values keep their stored
		// form without diff markup or HTML summaries.
		if (!export && change != null && change.getField() != null && change.getField().getId() != null)
		{
			switch (change.getField().getId().intValue())
			{
				case 3	:
				case 80	:
					// Fields 3 and 80 are diffed only on a first pass (id still set) and only when
					// both sides are non-blank; an added or cleared value is shown as is.
					if (change.getId() != null && StringUtils.isNotBlank(change.getOldValue())
							&& StringUtils.isNotBlank(change.getNewValue()))
					{
						computeDescriptionDiff(change);
						// the values are HTML now, clearing the id prevents escaping them again
						change.setId(null);
					}
					break;
				case 88	:
					if (change.getId() != null
							&& (StringUtils.isNotBlank(change.getOldValue()) || StringUtils.isNotBlank(change
									.getNewValue())))
					{
						// Field 88 values are lists of references; both sides are decoded into
						// maps keyed by id.
						final Map<Integer, ReferenceDto<?>> removed =
								PersistenceUtils.createLookupMap(TrackerItemFieldHandler.decodeFieldReferences(change
										.getField().getId(), change.getOldValue()));

						final Map<Integer, ReferenceDto<?>> added =
								PersistenceUtils.createLookupMap(TrackerItemFieldHandler.decodeFieldReferences(change
										.getField().getId(), change.getNewValue()));

						// The old keys are copied first because the next line shrinks removed.
						// Example: old {1,2} and new {2,3} give removed {1} and added {3}.
						final Set<Integer> oldIds = new HashSet<>(removed.keySet());
						removed.keySet().removeAll(added.keySet());
						added.keySet().removeAll(oldIds);

						if (removed.size() > 0)
						{
							final String info =
									getText("document.commentsAndAttachments."
											+ (removed.size() == 1 ? "single" : "multiple"), "{0} Comments/Attachments",
											Integer.valueOf(removed.size()));
							final String action = getText("activity.deleted", "deleted");
							// When files were only removed, the "deleted" summary moves into the
							// new value and the old value is cleared. When files were also added,
							// it stays in the old value.
							if (added.size() == 0)
							{
								change.setNewValue(info + " " + action);
								change.setOldValue(null);
							}
							else
							{
								change.setOldValue(info + " " + action);
							}
						}
						else
						{
							// When nothing was removed, the old value is cleared, so only the
							// additions are shown.
							change.setOldValue(null);
						}

						if (added.size() > 0)
						{
							List<ArtifactDto> addedFiles = Collections.emptyList();
							TrackerItemDto item = change.getDto();
							// The entry's own item is used only if it is present and restored;
							// otherwise the item is resolved through the resolver's entity cache.
							if (item == null || !TrackerItemFieldHandler.isRestored(item))
							{
								item =
										(TrackerItemDto) resolver.getEntityCache()
												.resolve(change);
							}

							if (item != null)
							{
								final List<? extends ArtifactDto> attachments = item.getAttachments();
								// Picks out the item's current attachments whose ids are among the
								// added ones.
								if (attachments != null && attachments.size() > 0)
								{
									addedFiles = new ArrayList<>(added.size());
									for (final ArtifactDto attachment : attachments)
									{
										if (attachment != null && added.containsKey(attachment.getId()))
										{
											addedFiles.add(attachment);
										}
									}
								}
							}

							// Only when every added id was found are the files rendered as a
							// linked group; addedFiles.get(0) is safe here because added is
							// non-empty. Otherwise a count such as "2 ... created" is shown.
							if (addedFiles.size() == added.size())
							{
								// The first file represents the group, and the baseline comes from
								// itemRevision when one is set.
								change.setNewValue(getComment(new TrackerItemAttachmentGroup(item, addedFiles.get(0),
										(this.itemRevision != null ? this.itemRevision.getBaseline() : null), 0,
										addedFiles)));
							}
							else
							{
								final String info =
										getText("document.commentsAndAttachments."
												+ (added.size() == 1 ? "single" : "multiple"), "{0} Comments/Attachments",
												Integer.valueOf(added.size()));
								final String action = getText("activity.created", "created");
								change.setNewValue(info + " " + action);
							}
						}
						else if (removed.size() == 0)
						{
							// With no change on either side, the new value is cleared too, so the
							// cell shows BLANK_VALUE.
							change.setNewValue(null);
						}

						// the values are HTML now, clearing the id prevents escaping them again
						change.setId(null);
					}
					break;
				default	:
					break;
			}

			// Fields of input type 3 have both values decoded to Date and redisplayed as FancyDate
			// text. This runs on every call, independent of the id.
			if (3 == change.getField().getInputType())
			{
				try
				{
					Date value =
							(Date) TrackerLayoutLabelDto.decodeString(this.user, change.getOldValue(),
									3, true);
					FancyDate fancyDate = new FancyDate(value, user, false);
					change.setOldValue(fancyDate.toString());

					value =
							(Date) TrackerLayoutLabelDto.decodeString(this.user, change.getNewValue(),
									3, true);
					fancyDate = new FancyDate(value, user, false);
					change.setNewValue(fancyDate.toString());
				}
				catch (final ParseException ex)
				{
					// On a parse failure the error is only logged. A value converted before the
					// failure stays converted, and the rest keep their stored text.
					log.warn(ex);
				}
			}
		}
		return change;
	}

	/**
	 * Compute the difference between the old and new value of the description
	 * For large descriptions (more than 300 characters) shows only the differences
	 * and a link to display the complete descriptions.
	 */
	protected void computeDescriptionDiff(final TrackerItemHistoryEntryDto change)
	{
		// The truncated diff is used when either side is longer than DESCRIPTION_DIFF_MAX_LENGTH;
		// for example, 250 old characters and 310 new characters take the second branch.
		final int oldLength = StringUtils.length(change.getOldValue());
		final int newLength = StringUtils.length(change.getNewValue());
		if (oldLength <= DESCRIPTION_DIFF_MAX_LENGTH && newLength <= DESCRIPTION_DIFF_MAX_LENGTH)
		{
			// The renderer returns a list whose element 0 is the marked-up old value and element 1
			// is the marked-up new value.
			final List<String> diffs = diffRenderer.highlightChanges(change.getOldValue(), change.getNewValue(), true, false);
			change.setOldValue(diffs.get(0));
			change.setNewValue(diffs.get(1));
		}
		else
		{
			// large diffs are truncated, followed by the link to the complete difference
			final List<String> diffs = diffRenderer.highlightChanges(change.getOldValue(), change.getNewValue(), true, false, 500, 200);
			// The link from getShowDiffLink is appended only to the new value, and the entry is
			// flagged as truncated.
			final String diffLink = getShowDiffLink(change);
			change.setOldValue(diffs.get(0));
			change.setNewValue(diffs.get(1) + diffLink);
			change.setTruncated(true);
		}
	}

	/**
	 * Returns the link to the complete difference; empty here, subclasses may override it.
	 */
	protected String getShowDiffLink(final TrackerItemHistoryEntryDto change)
	{
		// Returns an empty link, so the truncated diff has nothing appended unless this method is
		// overridden.
		return "";
	}

	/**
	 * This method will render multi-value choice field values into a list of choice labels and entity references.
	 *
	 * @return fragment for the given field.
	 */
	protected String renderChoiceValues(final TrackerLayoutLabelDto field, String value)
	{
		// Returns null when the field is null or the value is blank. Otherwise it returns
		// comma-separated, escaped choice labels followed by reference links.
		String result = null;

		if (field != null && (value = StringUtils.trimToNull(value)) != null)
		{
			final StringBuilder buf = new StringBuilder(128);
			List<ReferenceDto<?>> references = null;
			boolean first = true;

			// Ids may be separated by commas or semicolons. Each token is first tried as an entity
			// reference, and tokens that are not references are treated as choice option ids.
			final StringTokenizer parser = new StringTokenizer(value, ",;");
			while (parser.hasMoreTokens())
			{
				String id = StringUtils.trimToNull(parser.nextToken());

				if (id != null)
				{
					final ReferenceDto<?> reference = TrackerItemFieldHandler.decodeFieldReference(field.getId(), id);
					if (reference != null)
					{
						if (references == null)
						{
							references = new ArrayList<>();
						}
						references.add(reference);
					}
					else
					{
						// Options are looked up in the current configuration first. If that fails
						// and the revision has a submission date, the configuration as it was at
						// that date is tried.
						TrackerChoiceOptionDto option =
								resolver.resolveFieldChoiceOption(field, id);
						if (option == null && this.itemRevision != null
								&& this.itemRevision.getSubmittedAt() != null)
						{
							option =
									HistoricItemFieldResolver.getInstance(
											this.resolver.getEntityCache(),
											this.itemRevision.getSubmittedAt()).resolveFieldChoiceOption(field, id);
						}

						// An unresolved id is kept as is and used both as the label key and as the
						// default label.
						if (option != null)
							id = option.getName();

						if (first)
							first = false;
						else
							buf.append(", ");

						// Choice labels are written during parsing, and references are collected
						// and written afterwards. As a result, all labels come before all links,
						// whatever their order in the stored value.
						buf.append(StringEscapeUtils.escapeHtml(getText("tracker.choice." + id + ".label", id)));
					}
				}
			}

			if (references != null)
			{
				// All collected references are resolved in one call through the entity cache
				// before they are rendered.
				resolver.getEntityCache().resolve(references, true);

				if (references.size() > 0)
				{
					for (final ReferenceDto reference : references)
					{
						if (first)
							first = false;
						else
							buf.append(", ");

						buf.append(
								EntityReferenceManager.getInstance().getReference(this.request, getContextPath(),
										getTextLocale(), reference.getDto()));
						// Association-version references also get reference-setting badges.
						// Association details are filled in only when the association revision is
						// found.
						if (reference instanceof AssociationVersionReferenceDto)
						{
							final AssociationVersionReferenceDto associationRef =
									(AssociationVersionReferenceDto) reference;

							final ArtifactRevision<ArtifactDto> associationArtifact =
									ArtifactDaoImpl.getInstance().findRevision(
											associationRef.getAssociationId(), associationRef.getAssociationVersion());
							final TrackerItemReferenceWrapperDto wrapper =
									new TrackerItemReferenceWrapperDto((TrackerItemDto) associationRef.getDto());

							if (associationArtifact != null)
							{
								wrapper.getReferenceDataDto().setAssocId(associationRef.getAssociationId());
								wrapper.getReferenceDataDto().setAssociactionArtifact(associationArtifact.getDto());
								wrapper.getReferenceDataDto().setRevision(associationRef.getItemVersion());
							}
							buf.append(ReferenceSettingManager.getInstance().renderReferenceSettingBadges(wrapper,
									this.request, true));
						}
					}
				}
			}
			result = buf.toString();
		}
		return result;
	}

	//
	// Internal rendering methods
	//

	/**
	 * Utility method for dynamic value access.
	 *
	 * @return a property.
	 */
	protected Object getProperty(final Object item, final String property)
	{
		// Reads a bean property reflectively. Any failure, such as an unknown property or a null
		// item, is logged and gives null.
		Object value = null;
		try
		{
			final PropertyUtilsBean beans = BeanUtilsBean.getInstance().getPropertyUtils();
			value = beans.getProperty(item, property);
		}
		catch (final Exception ex)
		{
			log.warn("Exception.", ex);
		}
		return value;
	}

	/**
	 * Returns true, if the parameter is a comment.
	 */
	protected boolean isComment(final Object item)
	{
		// Artifacts without a file size count as comments; isAttachment below is its exact
		// complement for ArtifactDto.
		if (item instanceof ArtifactDto)
			return (((ArtifactDto) item).getFileSize() == null);
		return false;
	}

	/**
	 * Returns true, if the parameter is an attachment.
	 */
	protected boolean isAttachment(final Object item)
	{
		if (item instanceof ArtifactDto)
			return (((ArtifactDto) item).getFileSize() != null);
		return false;
	}

	/**
	 * Returns true, if the parameter is a history change.
	 */
	protected boolean isHistory(final Object item)
	{
		// Both single field-change entries and whole revisions count as history rows for icons and
		// sort keys.
		if (!(item instanceof TrackerItemHistoryEntryDto) && !(item instanceof TrackerItemRevisionDto))
			return false;
		return true;
	}

	/**
	 * Returns true, if the parameter is an SCM commit history change.
	 */
	protected boolean isSccHistory(final Object item)
	{
		// Change sets count as SCM commit rows; getIcon and getSortIcon use this test.
		return (item instanceof ScmChangeSetDto);
	}

	/**
	 * Returns true, if the parameter is an escalation.
	 */
	protected boolean isEscalation(final Object item)
	{
		// Escalation schedules count as escalation rows; getIcon uses this test.
		return (item instanceof TrackerItemEscalationScheduleDto);
	}

}
