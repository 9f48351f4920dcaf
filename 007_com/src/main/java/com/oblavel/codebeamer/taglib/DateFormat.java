package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.FancyDateFormat;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;

/**
 * This tag outputs the formatted value of the date using the <code>FancyDateFormat</code> class.
 * @see FancyDateFormat
 */
public class DateFormat extends TagSupport {

    private final static Logger log = Logger.getLogger(DateFormat.class);

    private static final String NULL_VALUE = "--";

    private Date date = null;

    private boolean withTime = true;

    private String varName = null;
    
    private boolean useNbsp = false;

    public DateFormat() {
        init();
    }

    public void setDate(Date dt) {
        // Stores a copy, so later changes to the caller's Date do not alter what this tag prints;
        // null clears the value.
        date = dt == null ? null : (Date) dt.clone();
    }

    /**
     * Sets date by parsing a string representation of the date.
     *
     * @param str supported timestamp formats: <code>yyyyMMddHHmmss</code>, <code>yyyy-MM-dd HH:mm:ss</code>
     */
    protected void setDate(String str) {
        // A null string leaves the current date unchanged. Example: "2020-01-31 12:00:00" matches
        // the first pattern and "20200131120000" the fallback.
        if (str != null) {
            try {
                SimpleDateFormat tdtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date = tdtf.parse(str);
            } catch (ParseException xex) {
                try {
                    SimpleDateFormat dtf = new SimpleDateFormat("yyyyMMddHHmmss");
                    date = dtf.parse(str);
                } catch (ParseException pex) {
                    // On failure of both patterns the date keeps its previous value, which is null
                    // after init(), so the tag then prints "--".
                    log.warn("Cannot parse <" + str + "> as timestamp");
                }
            }
        }
    }

    public void setTime(boolean time) {
        withTime = time;
    }

    /**
     * Sets the value of the date.
     *
     * @param value a String or a Date object.
     * @see #setDate(java.lang.String)
     * @see #setDate(java.util.Date)
     */
    public void setValue(Object value) {
        if (value != null) {
            if (value instanceof Date) {
                // Unlike setDate(Date), this keeps the caller's instance without copying it.
                date = (Date) value;
            } else {
                // Any non-Date value is cast to String, so other types throw ClassCastException
                // here.
                setDate((String) value);
            }
        }
    }

    /**
     * Sets the value of the <code>var</code> tag attribute.
     *
     * @param name the name of the attribute to set.
     */
    public void setVar(String name) {
        varName = name;
    }

    /**
     * Sets the type of the date. Following entities are supported:
     * <ul>
     * <li><code>both</code> - both date and time parts are displayed (default)</li>
     * <li><code>date</code> - only the date part of the date is displayed</li>
     * </ul>
     *
     * @param type the display type of the date
     */
    public void setType(String type) {
        // Any value other than "both" or "date" leaves withTime as it was.
        if (type == null) {
            withTime = true;
        } else if (type.trim().equals("both")) {
            withTime = true;
        } else if (type.trim().equals("date")) {
            withTime = false;
        }
    }

    /**
     * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
     */
    @Override
    public int doStartTag() throws JspException {
        if (log.isTraceEnabled()) {
            log.trace("Date: " + date + " withTime: " + withTime);
        }

        try {
            // A missing date yields the NULL_VALUE placeholder, either as the var attribute or as
            // printed text.
            if (date == null) {
                if (varName != null) {
                    pageContext.setAttribute(varName, NULL_VALUE);
                } else {
                    pageContext.getOut().print(NULL_VALUE);
                }
            } else {
                HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
                UserDto user = ControllerUtils.getCurrentUser(request);
                MessageSource texts = ControllerUtils.getMessageSource(request);
                Locale locale = request.getLocale();
                // Without a current user the timezone stays null and the patterns come from
                // Config.
                TimeZone timezone = user != null ? user.getTimeZone() : null;
                String pattern = null;
                if (withTime) {
                    pattern = user != null ? user.getDateTimeFormatPattern() : Config.getDateTimeFormat();
                } else {
                    pattern = user != null ? user.getDateFormatPattern() : Config.getDateFormat();
                }
                // If the request locale has no usable message texts, formatting falls back to
                // English with no MessageSource.
                if (!SimpleMessageResolver.isValidTextLocale(locale, texts)) {
                    locale = Locale.ENGLISH;
                    texts = null;
                }

                String fmtDt = FancyDateFormat.getInstance(pattern, timezone, locale, texts).format(date);
                if (useNbsp) {
					// Spaces become &nbsp; only when requested, so the formatted date does not
					// wrap in HTML output.
					fmtDt = StringUtils.replace(fmtDt, " ", "&nbsp;");
				}
                if (varName != null) {
                    pageContext.setAttribute(varName, fmtDt);
                } else {
                    pageContext.getOut().print(fmtDt);
                }
            }
        } catch (IOException ex) {
            throw new JspException("IO error: " + ex.getMessage());
        } finally {
            // Reset after every use, because containers may reuse tag instances and attributes
            // left from the last call would otherwise carry over.
            init();
        }

        return SKIP_BODY;
    }

    /**
     * Restores the defaults: no date, time shown, output printed, plain spaces.
     */
    private void init() {
        date = null;
        withTime = true;
        varName = null;
        useNbsp = false;
    }

	public void setUseNbsp(boolean useNbsp) {
		this.useNbsp = useNbsp;
	}
}
