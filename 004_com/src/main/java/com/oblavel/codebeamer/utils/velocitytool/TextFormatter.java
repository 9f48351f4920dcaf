package com.oblavel.codebeamer.utils.velocitytool;

import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.ActionUtils;
import com.oblavel.codebeamer.utils.FancyDateFormat;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.struts.util.ResponseUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

public class TextFormatter {
    private static final WikiMarkupProcessor wikiMarkupProcessor = WikiMarkupProcessor.getInstance();

    @Autowired
    private MessageSource messageSource;

    private Locale locale;
    private boolean absolute;
    private NumberFormat numberFormat;
    private NumberFormat percentageFormat;

    public TextFormatter(Locale locale) {
        this(locale, false);
    }
    
    public TextFormatter(Locale locale, boolean absolute) {
        // A null locale falls back to Locale.US for all number, date and message formatting.
        this.locale = locale != null ? locale : Locale.US;
        this.absolute = absolute;
        this.numberFormat = NumberFormat.getInstance(this.locale);
        this.percentageFormat = NumberFormat.getPercentInstance(this.locale);
        // Percentages always show one decimal: 0.1234 gives "12.3%" in Locale.US.
        percentageFormat.setMinimumFractionDigits(1);
        percentageFormat.setMaximumFractionDigits(1);
    }

    /**
     * trim the string value
     * @param text
     * @return trimmed text or empty string if null, never return with null
     */
    public String trim(String text) {
      return text == null ? "" : text.trim();
    }
    
    /**
     * @param number
     * @return toString of number or empty string if null, never return with null
     */
    public String trim(Number number) {
      return number == null ? "" : number.toString();
    }

    /**
     * trim the string value and escape it
     * @param text
     * @return trimmed and escaped text or null if null or empty
     */
	public String trimAndEscape(String text) {
		// Whitespace-only input counts as empty and yields null, not an empty string.
		String trimmed = StringUtils.trimToNull(text);
		return trimmed != null ? escape(trimmed) : null;
	}
	
	public String encodeURL(String text) {
		return ResponseUtils.encodeURL(text);
	}

    /**
     * escape HTML string
     *
     * @param text string to escape
     * @return escaped text
     */
    public String escape(String text) {
      String escapedHtml = StringEscapeUtils.escapeHtml(text);
      return escapedHtml;
    }
    
    /**
     * @param number
     * @return toString of number or empty string if null, never return null
     */
    public String escape(Number number) {
      return number == null ? "" : number.toString();
    }

    /**
     * Escape string within Wiki Markup syntax.
     *
     * @param text string to escape
     * @return escaped text, never returns null
     */
    public String escapeWikiMarkup(String text) {
        if (text == null) {
            text = "";
        }

        if (text.length() > 0) {
            StringBuilder buf = new StringBuilder(text.length());
            int len = text.length();
            for (int i = 0; i < len; ++i) {
                char c = text.charAt(i);
                // A tilde is doubled, and each listed markup character is prefixed with a tilde.
                // Example: "a*b~" becomes "a~*b~~".
                switch (c) {
                    case '~':
                        buf.append(c);
                        break;
                    case '*':
                    case '_':
                    case '{':
                    case '\'':
                    case '[':
                    case '#':
                        buf.append('~');
                        break;
                }
                buf.append(c);
            }
            text = buf.toString();
        }

        return text;
    }

    public String format(String text, String format, ProjectDto project, UserDto user) {
      return format(text, format, new CodeBeamerWikiContext(null, project, null, user));
    }
    
    public String format(String text, String format, UserDto user) {
      return format(text, format, (ProjectDto) null, user);
    }

    public String format(String text, String format, CodeBeamerWikiContext wikiContext) {
        String html = wikiMarkupProcessor.transformToHtml(wikiContext.getHttpRequest(), text, format, true, false, wikiContext.getProject(), wikiContext.getOwner(), wikiContext.getUser());
        return html;
    }

    public String formatLong(long i) {
        return numberFormat.format(i);
    }

    public String formatDouble(double i) {
      return numberFormat.format(i);
    }

    public String formatPercentage(double i) {
        return percentageFormat.format(i);
    }

    public String formatBytes(long i) {
      // Zero and negative sizes are shown as "--" rather than as a size.
      if (i <= 0) {
        return "--";
      }
      return FileUtils.byteCountToDisplaySize(i);
    }

    public String formatDate(UserDto user, Date date, boolean dateOnly) {
        if(date!=null) {
            String pattern;
            if (user != null) {
                pattern = dateOnly ? user.getDateFormatPattern() : user.getDateTimeFormatPattern();
            } else {
                // Without a user, fixed English patterns are used together with the default time
                // zone or, in relative mode, no zone.
                pattern = dateOnly ? "MMM dd yyyy" : "MMM dd HH:mm yyyy";
            }

            if(absolute) {
            	return FastDateFormat.getInstance(pattern, user!=null ? user.getTimeZone() : TimeZone.getDefault(), locale).format(date);
            } else {
	            return FancyDateFormat.getInstance(pattern, user!=null ? user.getTimeZone() : null, locale, messageSource).format(date);
            }
        }

        return "--";
    }

    public String formatDate(UserDto user, Date date) {
        return formatDate(user, date, false);
    }
    
    public String formatDurationWords(long duration) {
    	// The duration is taken in seconds and converted to milliseconds; leading and trailing
    	// zero units are suppressed.
    	String s = DurationFormatUtils.formatDurationWords(duration * 1000, true, true);
    	return s;
    }

	/**
	 * Abbreviate long text to 64 characters
	 * 
	 * @param text
	 * @return abbreviated text
	 */
	public String abbreviate(String text) {
		return StringUtils.abbreviate(text, 64);
	}
	
	/**
	 * Abbreviate long text
	 * 
	 * @param text
	 * @param maxWidth
	 * @return abbreviated text
	 */
	public String abbreviate(String text, int maxWidth) {
		return StringUtils.abbreviate(text, maxWidth);
	}
	
	public String buildUrl(String url, String params) {
		return ActionUtils.appendParam(StringUtils.trimToEmpty(url), params, true);
	}
	
	/**
	 * Resolve message from message source using Spring/JSTL messaging.
	 * 
	 * @param code message code, e.g. "countries.af" to show "Afghanistan"
	 * @param args
	 * @return translation or the message code itself in case of missing translation
	 */
	public String getMessage(String code, Object... args) {
		// A null default means a missing code throws from the message source instead of falling
		// back.
		String msg = messageSource.getMessage(code, args, null, locale);
		
		return msg;
	}

	/**
	 * Resolve message from message source using Spring/JSTL messaging and a default value
	 * in case of missing translation.
	 *
	 * @param code message code, e.g. "countries.af" to show "Afghanistan"
	 * @param value default value in case of missing translation
	 * @param args
	 * @return translation or the default value if message code is missing
	 */
	public String getMessageWithDefault(String code, String value, Object... args) {
		String msg = messageSource.getMessage(code, args, value, locale);
		// With no default, a result equal to the code itself is treated as missing and turned into
		// null.
		return value != null ? msg : StringUtils.equals(msg, code) ? null : msg;
	}

	/**
	 * Converts the ISO country code to a name in the users prefered locale.
	 * 
	 * @param country
	 * @return
	 */
    public String getCountryName(String country) {
    	return UserManager.getInstance().getCountryName(country, locale);
    }

    /**
	 * Converts the ISO language code to a name in the users prefered locale.
	 * 
	 * @param language
	 * @return
	 */
    public String getLanguageName(String language) {
        return UserManager.getInstance().getLanguageName(language, locale);
    }
}
