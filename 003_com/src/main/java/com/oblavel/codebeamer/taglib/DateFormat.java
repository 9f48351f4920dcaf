package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.FancyDate;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Formats date or datetime value according to the user defined option. Pure JSP EL formatting is not
 * able to cope with this requirement, because it contains user dependent parameters (timezone, format)
 * but the pure timestamp object does not hold it.
 * So this tag always formats the date according to the actual user setting.
 *
 */
public class DateFormat extends TagSupport {

	private static final Logger log = Logger.getLogger(DateFormat.class);

	/**
	 * This is printed or stored when no date was given or the string could not be parsed.
	 */
	private static final String NULL_VALUE = "--";

	private Date date = null;
	private boolean withTime = true;
	private String varName = null;
	private boolean useNbsp = false; // if true, spaces in the formatted text are converted to &nbsp;

	public DateFormat() {
		super();
		init();
	}

	public void setDate(Date dt) {
		// A defensive copy is taken here. setValue, however, stores the given Date itself.
		date = dt == null ? null : (Date) dt.clone();
	}

	/**
	 * The full "yyyy-MM-dd HH:mm:ss" format is tried first, then the compact "yyyyMMddHHmmss"
	 * format. If both fail, date keeps its previous value and only a warning is logged.
	 */
	protected void setDate(String str) {
		if (str != null) {
			try {
				//ISO8601:
				SimpleDateFormat tdtf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				date = tdtf.parse(str);
			} catch (ParseException xex) {
				try {
					SimpleDateFormat dtf = new SimpleDateFormat("yyyyMMddHHmmss");
					date = dtf.parse(str);
				} catch (ParseException pex) {
					log.warn("Cannot parse <" + str + "> as timestamp");
				}
			}
		}
	}

	public void setTime(boolean value) {
		withTime = value;
	}

	public void setValue(Object value) {
		if (value != null) {
			if (value instanceof Date) {
				date = (Date) value;
			} else { // otherwise we guess it is a string timestamp
				// Any value that is not a Date is cast to String, so other types throw
				// ClassCastException.
				setDate((String)value);
			}
		}
	}

	public void setVar(String name) {
		this.varName = name;
	}

	public void setType(String type) {
		if (type == null) {
			withTime = true;
		} else if (type.trim().equals("both")) {
			withTime = true;
		} else if (type.trim().equals("date")) {
			withTime = false;
		}
	}

	@Override
	public int doStartTag() throws JspException {
		if (log.isTraceEnabled()) {
			log.trace("Date: " + date + " withTime: " + withTime);
		}

		try {
			if (date == null) {
				if (varName != null) { // if we have a varName then we store
					pageContext.setAttribute(varName, NULL_VALUE);
				} else {
					pageContext.getOut().print(NULL_VALUE);
				}
			} else {
				UserDto user = (UserDto) ((HttpServletRequest)pageContext.getRequest()).getUserPrincipal();
				// The third argument is true for date-only output. The user's own timezone and
				// format settings apply.
				String fmtDt = new FancyDate(date, user, !withTime).setHtmlFormat().toString();
				if (useNbsp) {
					fmtDt = StringUtils.replace(fmtDt, " ", "&nbsp;");
				}
				if (varName != null) { // if we have a varName then we store
					pageContext.setAttribute(varName, fmtDt);
				} else {
					pageContext.getOut().print(fmtDt);
				}
			}
		} catch (IOException ex) {
			throw new JspException("IO error: " + ex.getMessage());
		} finally {
			// The reset runs even when an exception is thrown, so a pooled handler never carries a
			// date or var into its next use.
			init(); // do an initialization for the object reusability
		}
		return SKIP_BODY;
	}

	private void init() {
		date = null;
		withTime = true;
		varName = null;
		useNbsp = false;
	}

	/**
	 * Use &nbsp; for spaces in the formatted output.
	 */
	public void setUseNbsp(boolean useNbsp) {
		this.useNbsp = useNbsp;
	}
}
