/*
 * Formats dates and looks up localized text for displaytag table cells, picking a date format by
 * output media type. Both the request constructor and the displaytag init(PageContext, ...) hand
 * off to the four-argument init, which sets the user, locale, export flag, message source, text
 * locale and date formatter. formatDate, emptyString and getText then read that state, so init
 * must run before them. Subclasses read the protected export flag to choose plain text over HTML.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.FancyDateFormat;
import com.lowagie.text.Font;
import com.lowagie.text.Table;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.time.FastDateFormat;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.displaytag.properties.MediaTypeEnum;
import org.displaytag.render.ItextTableWriter;
import org.springframework.context.MessageSource;

/**
 * Wrapper to format dates.
 * @see FancyDateFormat
 */
public class FancyDateDecorator extends TableDecorator implements ItextTableWriter.ItextDecorator {

	/**
	 * Shown for a missing date in HTML output; export output gets null instead (see emptyString).
	 */
	public static final String NULL_VALUE = "--";

	protected UserDto user;

	protected Locale locale;

	protected boolean export;

	private FastDateFormat dateTimeFomat;
	private Locale textLocale = Locale.US;
	private MessageSource texts;

	public FancyDateDecorator() {

	}

	/**
	 * With a null request nothing is initialized: textLocale stays US and the formatter stays
	 * null, so formatDate returns the Date object itself.
	 */
	public FancyDateDecorator(HttpServletRequest request) {
		if (request != null) {
			init(request, ControllerUtils.getCurrentUser(request), request.getLocale(), MediaTypeEnum.HTML);
		}
	}

	/** Must be called explicitly if the decorator used within Servlet/JSF front-pager */
	public FancyDateDecorator init(HttpServletRequest _request, UserDto _user, Locale _locale) {
		return init(_request, _user, _locale, MediaTypeEnum.HTML);
	}

	/** Must be called explicitly if the decorator used within Servlet/JSF front-pager */
	public FancyDateDecorator init(HttpServletRequest request, UserDto _user, Locale _locale, MediaTypeEnum mediaType) {
		this.user = _user;
		// An explicit locale wins; otherwise the user's locale is used, and it stays null when
		// both are missing.
		this.locale = _locale!=null ? _locale : (_user!=null ? _user.getLocale() : null);
		// Any media type other than HTML counts as export, including a null media type, because
		// HTML.equals(null) is false.
		this.export = !MediaTypeEnum.HTML.equals(mediaType);
		// The message source is looked up only while texts is still null, so later init calls keep
		// the first one found.
		if (texts==null && request!=null) {
			texts = ControllerUtils.getMessageSource(request);

			if (texts==null) {
				texts = UserManager.getInstance().getMessageSource();
			}
		}
		// The requested locale is used for texts only if the message source accepts it; otherwise
		// texts fall back to US.
		if (SimpleMessageResolver.isValidTextLocale(locale, texts)) {
			textLocale = locale;
		} else {
			textLocale = Locale.US;
		}
		if (export) {
			if (MediaTypeEnum.EXCEL.equals(mediaType)) {
				// No formatter for Excel, so formatDate hands the Date object itself to the cell.
				dateTimeFomat = null;
			} else {
				dateTimeFomat = createDateTimeFormatForUser(user, textLocale);  // formatted date
			}
		} else {
			// HTML output uses FancyDateFormat, built from the user, text locale and message
			// source.
			dateTimeFomat = FancyDateFormat.getInstance(user, textLocale, texts);
		}

		return this;
	}

	public static FastDateFormat createDateTimeFormatForUser(UserDto user, Locale locale) {
		FastDateFormat df = null;
		if (user!=null) {
			df = FastDateFormat.getInstance(user.getDateTimeFormatPattern(), user.getTimeZone(), locale);
		} else {
			// Without a user, a fixed year.month.day hour:minute pattern is used with a null time
			// zone, which FastDateFormat treats as the default zone.
			df = FastDateFormat.getInstance("yyyy.MM.dd HH:mm", null, locale);
		}
		return df;
	}


	/**
	 * Set dateTimeFormat based on MediaTypeEnum to display the dates correctly
	 * for export (Excel or Word for example) or HTML
	 */
	@Override
	public void init(PageContext context, Object decorated, TableModel tblModel) {
		super.init(context, decorated, tblModel);
		if (context!=null) {
			HttpServletRequest request = (HttpServletRequest)context.getRequest();
			// findAttribute searches page, request, session and application scopes; a missing
			// attribute gives null, which init treats as export.
			MediaTypeEnum mediaType = (MediaTypeEnum)context.findAttribute("mediaType");

			init(request, ControllerUtils.getCurrentUser(request), request!=null ? request.getLocale() : null, mediaType);
		}
	}

	public String emptyString() {
		// Export cells get null rather than the "--" placeholder.
		return export ? null : NULL_VALUE;
	}

	public FastDateFormat getDateTimeFomat() {
		return dateTimeFomat;
	}

	public FancyDateDecorator setDateTimeFomat(FastDateFormat dateTimeFomat) {
		this.dateTimeFomat = dateTimeFomat;
		return this;
	}

	public Object formatDate(Date date) {
		// A null date gives emptyString(); with a formatter the date becomes a String; with no
		// formatter (Excel or uninitialized) the Date is returned unchanged.
		return date!=null ? (dateTimeFomat!=null ? dateTimeFomat.format(date) : date) : emptyString();
	}

	public Locale getTextLocale() {
		return textLocale;
	}

	public String getText(String key, String text, Object ... args) {
		if (texts!=null) {
			// The given text is the default when the key is missing, and args fill its
			// placeholders in textLocale.
			return texts.getMessage(key, args, text, textLocale);
		} else {
			if (text!=null && args!=null && args.length>0) {
				// Without a message source the default text is formatted directly, e.g. "{0} rows"
				// with args {3} gives "3 rows"; with no args it is returned as is.
				text = MessageFormat.format(text, args);
			}
			return text;
		}
	}

	/**
	 * Left empty: the table passed in by the iText writer is not used.
	 */
	public void setTable(Table table) {

	}

	/**
	 * Left empty: the font passed in by the iText writer is not used.
	 */
	public void setFont(Font font) {

	}

}
