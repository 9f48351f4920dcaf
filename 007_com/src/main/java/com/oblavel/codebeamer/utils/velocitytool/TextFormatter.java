package com.oblavel.codebeamer.utils.velocitytool;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.struts.ActionUtils;
import com.oblavel.codebeamer.text.html.HtmlCleaner;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.FancyDateFormat;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Text formatting tool for Velocity templates
 */
public class TextFormatter
{
	final private static Logger logger = Logger.getLogger(TextFormatter.class);
	
	private static final WikiMarkupProcessor wikiMarkupProcessor = WikiMarkupProcessor.getInstance();

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private ApplicationContext applicationContext;

	private Locale locale;

	private boolean absoluteDates;

	private NumberFormat numberFormat;

	private NumberFormat percentageFormat;

	/**
	 * @deprecated use the TextFormatter(Locale locale, ApplicationContext ctx) constructor
	 */
	@Deprecated
	public TextFormatter(Locale locale)
	{
		this(locale, false, null);
	}

	/**
	 * @deprecated use the TextFormatter(Locale locale, boolean absoluteDates, ApplicationContext applicationContext)
	 *             constructor!
	 */
	@Deprecated
	public TextFormatter(Locale locale, boolean absoluteDates)
	{
		this(locale, absoluteDates, null);
	}
	
	/**
	 * Using this constructor we assume that the formatter tool is in an Web server context and could handle wiki markups...
	 * @param locale
	 * @param ctx
	 */
	public TextFormatter(Locale locale, ApplicationContext ctx)
	{
		this(locale, false, ctx);
	}

	/**
	 * Using this constructor we assume that the formatter tool is in an Web server context and could handle wiki markups...
	 * @param locale
	 * @param absoluteDates
	 * @param ctx
	 */
	public TextFormatter(Locale locale, boolean absoluteDates, ApplicationContext ctx)
	{
		applicationContext = ctx;
		// Without a context nothing is injected, so messageSource stays null and getMessage,
		// getMessageWithDefault and non-absolute formatDate fail.
		if (ctx != null) ControllerUtils.autoWire(this, ctx);

		// Defaults to Locale.US so that number, percentage and date formats always have a locale.
		this.locale = (locale != null) ? locale : Locale.US;
		this.absoluteDates = absoluteDates;
		numberFormat = NumberFormat.getInstance(this.locale);
		percentageFormat = NumberFormat.getPercentInstance(this.locale);
		// Fixes percentages to one decimal place; for example, 0.1234 is shown as 12.3% in the US
		// locale.
		percentageFormat.setMinimumFractionDigits(1);
		percentageFormat.setMaximumFractionDigits(1);
	}

	/**
	 * Trims a string on ASCII whitespace.
	 * 
	 * @param text
	 *            input text
	 * @return String
	 */
	public String trim(String text)
	{
		return (text == null) ? "" : text.trim();
	}

	/**
	 * A null safe <code>toString()</code>
	 * 
	 * @param number
	 * @return The result of <code>toString()</code>, or <code>""</code> if number is <code>null</code>.
	 */
	public String trim(Number number)
	{
		return (number == null) ? "" : number.toString();
	}

	/**
	 * Trims a string on ASCII whitespace and then escapes HTML tags/characters
	 * 
	 * @param text
	 *            input text
	 * @return String
	 */
	public String trimAndEscape(String text)
	{
		String trimmed = StringUtils.trimToNull(text);

		// Blank or null input gives null here, while trim gives "".
		return (trimmed != null) ? escape(trimmed) : null;
	}
	
	/**
	 * Encodes a text to be included in an URL parameter
	 * @param text the text to be encoded
	 * @return returns an URL parameter safe encoded string
	 */
	public String encodeURL(String text)
	{
		return URLCoder.encode(text);
	}

	/**
	 * Escapes HTML tags/characters in a string
	 * 
	 * @param text
	 *            input text
	 * @return String
	 */
	public String escape(String text)
	{
		final String escapedHtml = StringEscapeUtils.escapeHtml(text);
		
		return escapedHtml;
	}

	/**
	 * A null safe <code>toString()</code> implementation. Numbers have no special characters that needs escaping, so
	 * this version simply calls the the underlying <code>toString()</code>.
	 * 
	 * @param number
	 * @return The result of <code>toString()</code>, or <code>""</code> if <code>number</code> is <code>null</code>.
	 */
	public String escape(Number number)
	{
		return (number == null) ? "" : number.toString();
	}

	/**
	 * Escapes wiki markup characters by prefixing them with '~' (a '~' itself is doubled). If given text is
	 * <code>null</code>, returned escaped text will be an empty string.
	 * 
	 * @param text
	 * @return the escaped text.
	 */
	public String escapeWikiMarkup(String text)
	{
		if (text == null)
		{
			text = "";
		}

		// Escaping prefixes a tilde; a tilde is itself doubled. For example, "a*b~" becomes
		// "a~*b~~".
		if (text.length() > 0)
		{
			StringBuilder buf = new StringBuilder(text.length());
			char c;
			for (int i = 0, len = text.length(); i < len; i++)
			{
				c = text.charAt(i);

				switch (c)
				{
					case '{':
					case '#':
					case '\'':
					case '*':
					case '[':
					case '_':

						buf.append('~');
						break;

					case '~':
						buf.append(c); // duplicate ~ --> ~~
						break;
				}

				buf.append(c);
			}

			text = buf.toString();
		}

		return text;
	}

	/**
	 * Formats wiki-style markup into HTML.
	 * 
	 * @param text
	 *            input text
	 * @param format
	 *            format of input text
	 * @param project
	 *            the project
	 * @param user
	 *            the user
	 */
	public String format(String text, String format, ProjectDto project, UserDto user)
	{
		// Without an application context the wiki context gets no request.
		final MockHttpServletRequest req = (applicationContext == null) 
				? null 
				: ControllerUtils.createMockRequestWithSpringContext(applicationContext);
		
		return format(text, format, new CodeBeamerWikiContext(req, project, null, user));
	}

	public String format(String text, String format, UserDto user)
	{
		return format(text, format, (ProjectDto) null, user);
	}

	public String format(String text, String format, CodeBeamerWikiContext wikiContext)
	{
		String html = wikiMarkupProcessor.transformToHtml(wikiContext.getHttpRequest(), text, format, true,
				false, wikiContext.getProject(), wikiContext.getOwner(), wikiContext.getUser(), locale, 
				wikiContext.getReferenceNotFoundRenderer());
		
		return html;
	}
	
	/**
	 * Formats a wiki text using the source owner
	 */
	public String format(String text, String format, HttpServletRequest request, IdentifiableDto owner)
	{
		CodeBeamerWikiContext wikiContext = createWikiContext(request, owner, null);
		String html = wikiMarkupProcessor.transformToHtml (text, format, false, false, wikiContext);
		
		return html;
	}
	
	/**
	 * creates a wiki context for an owner in the current request
	 * 
	 * @param request
	 * @param owner
	 * @param user the user, or null to use the current user of the request
	 */
	public CodeBeamerWikiContext createWikiContext(HttpServletRequest request, IdentifiableDto owner, UserDto user)
	{
		if (user == null)
			user = ControllerUtils.getCurrentUser(request);
		
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, owner, user);
		
		return wikiContext;
	}

	/**
	 * Formats wiki-style markup into HTML, and then strips all HTML markup from the results. Requires
	 * <code>request</code> object in Velocity context. Line breaks are preserved.
	 * 
	 * @param text
	 *            input text
	 * @param format
	 *            format of input text
	 * @param request
	 *            client request
	 */
	public String formatAsText(String text, String format, HttpServletRequest request, IdentifiableDto owner)
	{
		String rendered = format(text, format, request, owner);

		// Done after rendering, so the render still receives the untrimmed format.
		format = StringUtils.trimToEmpty(format);
		String txt = null;
		if ("".equals(format))
		{
			// The rendered text has escaped HTML already, and the Velocity
			// template will escape it again. Double escaping makes us lose
			// newlines!
			return rendered;
		}
		else
		{
			txt = HtmlCleaner.htmlToText(rendered, true);
		}

		return escape(txt);
	}

	/**
	 * Formats number according to locale.
	 * 
	 * @param value
	 * @return String
	 */
	public String formatLong(long value)
	{
		return numberFormat.format(value);
	}

	/**
	 * Formats double according to locale.
	 * 
	 * @param value
	 * @return String
	 */
	public String formatDouble(double value)
	{
		return numberFormat.format(value);
	}

	/**
	 * Formats percentage according to locale.
	 * 
	 * @param value
	 */
	public String formatPercentage(double value)
	{
		return percentageFormat.format(value);
	}

	public String formatBytes(long value)
	{
		// Zero and negative sizes are both shown as "--".
		if (value <= 0)
		{
			return "--";
		}

		return Common.byteCountToDisplaySize(value, locale);
	}

	/**
	 * Whether to use absolute or non-absolute date formatting
	 * 
	 * @param absoluteDates
	 *            wheter to use absolute dates or not
	 */
	public void setAbsoluteDates(boolean absoluteDates)
	{
		this.absoluteDates = absoluteDates;
	}

	/**
	 * Formats date according to the user's preferences.
	 * 
	 * @param date
	 *            date
	 * @param user
	 *            user
	 * @param dateOnly flag to forces date part display only.
	 * @return String
	 */
	public String formatDate(UserDto user, Date date, boolean dateOnly)
	{
		if (date != null)
		{
			final String pattern;
			if (user != null)
			{
				pattern = (dateOnly) ? user.getDateFormatPattern() : user.getDateTimeFormatPattern();
			}
			else
			{
				// These fallback patterns apply only when there is no user.
				pattern = (dateOnly) ? "MMM dd yyyy" : "MMM dd yyyy HH:mm";
			}

			if (absoluteDates)
			{
				// Absolute dates use the user's time zone, or the JVM default when there is no
				// user.
				return FastDateFormat.getInstance(pattern, (user != null) ? user.getTimeZone() : TimeZone.getDefault(), locale).format(date);
			}

			return FancyDateFormat.getInstance(pattern, (user != null) ? user.getTimeZone() : null, locale, messageSource).format(date);
		}

		return "--";
	}
	
	public String formatDate(UserDto user, Date date) {
		return formatDate(user, date, false);
	}

	/**
	 * produces a relative duration description (e.g. "1 year 2 months.")
	 */
	public String formatDurationWords(long seconds)
	{
		// The argument is in seconds and is multiplied by 1000 to get milliseconds; for example,
		// 90 becomes 90000 ms. Very large values overflow.
		final String s = DurationFormatUtils.formatDurationWords(seconds * 1000, true, true);
		return s;
	}
	
	/**
	 * Limits the number of characters;
	 */
	public String abbreviate(String text)
	{
		return StringUtils.abbreviate(text, 64);
	}

	/**
	 * Limits the number of characters.
	 * 
	 * @param text
	 * @param maxWidth maximum length of result String, must be at least 4
	 */
	public String abbreviate(String text, int maxWidth)
	{
		return StringUtils.abbreviate(text, maxWidth);
	}


	/**
	 * Abbreviates the first line of the trimmed text; appends '...' to the end of the result if the text has more
	 * lines.
	 * 
	 * @param text the text to abbreviate
	 */
	public String abbreviateFirstLine(String text)
	{
		if (text == null) {
			return null;
		}
		// Trimming first keeps a leading line break from cutting the text down to an empty first
		// line.
		text = text.trim();
		
		int eol = StringUtils.indexOfAny(text, "\n\r");
		if (eol != -1) {
			text = text.substring(0, eol);
			String abbr = abbreviate(text);
			// This marks that more lines follow, unless abbreviate already ended the line with
			// "...".
			if (!abbr.endsWith("...")) {
				abbr += "...";
			}
			return abbr;
		} else {
			return abbreviate(text);
		}
	}

	/**
	 * @param url to e.g 'trackers/list.spr'
	 * @param params to e.g <pre>'tab=mine'</pre>
	 * @return the built url to e.g <pre>'trackers/list.spr?tab=mine'</pre>
	 */
	public String buildUrl(String url, String params)
	{
		return ActionUtils.appendParam(StringUtils.trimToEmpty(url), params, true);
	}
	
	/**
	 * Translate keys via Spring's message source (i18n)
	 *
	 * @param code code from I18n property file to get translated
	 * @param args arguments for {0}-alikes
	 * @return translated string
	 */
	public String getMessage(String code, Object... args)
	{
		// With no default, a missing code makes the message source throw.
		String msg = messageSource.getMessage(code, args, null, locale);
		
		return msg;
	}

	/**
	 * Translate keys via Spring's message source, falling back to the given default value.
	 *
	 * @param code code from I18n property file to get translated
	 * @param value the default value
	 * @return translated string, or null if there is no default and no translation
	 */
	public String getMessageWithDefault(String code, String value, Object... args)
	{
		String msg = messageSource.getMessage(code, args, value, locale);
		
		// When no default is given and the message source echoes the code back, the result is
		// null.
		return (value != null) ? msg : (StringUtils.equals(msg, code) ? null : msg);
	}

	/**
	 * Translate country code to country name in the page language.
	 *
	 * @param country symbolic country code to be translated (for instance "US")
	 * @return translated country name
	 */
	public String getCountryName(String country)
	{
		return UserManager.getInstance().getCountryName(country, locale);
	}

	/**
	 * Translate language code to language name in the page language.
	 *
	 * @param language symbolic language code to be translated (for instance "fr")
	 * @return translated language name
	 */
	public String getLanguageName(String language)
	{
		return UserManager.getInstance().getLanguageName(language, locale);
	}

	public Locale getLocale() {
		return locale;
	}
	
	/**
	 * Trim all lines of a multiline string
	 * @param str
	 * @return the trimmed string
	 */
	public static String trimLines (String str)
	{
		if (str == null)
			return (null);
		
		// Only "\n" separates lines, so a "\r" at the end of a line is removed by trimming.
		final Splitter splitter = Splitter.on("\n").trimResults();
		final Iterable<String> split = splitter.split(str);
		final Joiner joiner = Joiner.on("\n");
		return joiner.join(split);
	}
	
	/**
	 * @return Gets the field value, or null if item hasn't got given field. 
	 */
	public Object getFieldValue(UserDto user, TrackerItemDto item, String fieldName)
	{
		TrackerLayoutLabelDto field = getTrackerItemField(user, item, fieldName);
        if (field == null)
        {
        	if (logger.isDebugEnabled()) {
        		logger.debug("Not found field <" + fieldName + "> on " + item);
        	}
        	return null;
        }
        else
        {
            return field.getValue(item);
        }
	}

	public TrackerLayoutLabelDto getTrackerItemField(UserDto user, TrackerItemDto item, String fieldName) {
        TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
        return fieldHandler.getItemFieldByName(item, fieldName);
	}

}
