/*
 * Base displaytag table decorator that treats each row as an IdentifiableDto and renders HTML
 * anchor strings for cells; every shorter buildLink overload delegates to the six-argument form,
 * passing null for the parts it omits.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.Map;

import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.displaytag.util.Anchor;
import org.displaytag.util.DefaultHref;
import org.displaytag.util.Href;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class AbstractTableDecorator extends TableDecorator {

	public AbstractTableDecorator() {
		super();
	}

	@Override
	public void init(PageContext context, Object decorated, TableModel tblModel) {
		super.init(context, decorated, tblModel);
	}

	protected IdentifiableDto getItem() {
		// The current row must be an IdentifiableDto, or the cast throws ClassCastException.
		return (IdentifiableDto) getCurrentRowObject();
	}
	
	// Parameters from the map are appended to the href; a class or title is set only when non-null
	// and non-empty.
	protected String buildLink(String href, Map<String, String> param, String title, String htmlClass, String target, String text) {
		Href ref = new DefaultHref(href);
		if (param != null) {
			ref.addParameterMap(param);
		}
		Anchor a = new Anchor(ref , text);
		if (!StringUtils.isEmpty(htmlClass)) {
			a.setClass(htmlClass);
		}
		if (!StringUtils.isEmpty(title)) {
			a.setTitle(title);
		}
		String link;
		if (!StringUtils.isEmpty(target)) {
			// The target is spliced in by text replacement after the anchor is rendered, so with
			// target "_blank" the output starts "<a target=_blank href=..." and the value is
			// unquoted.
			link = a.toString().replace("<a", "<a target=" + target);
		} else {
			link = a.toString();
		}
		return link;
	}

	protected String buildLink(String href, Map<String, String> param, String title, String htmlClass, String text) {
		return buildLink(href, param, title, htmlClass, null, text);
	}

	// Link with query parameters but no title, class or target.
	protected String buildLink(String href, Map<String, String> param, String text) {
		return buildLink(href, param, null, null, null, text);
	}

	protected String buildLink(String href, String title, String text) {
		return buildLink(href, null, title, null, null, text);
	}

	protected String buildLink(String href, String title, String htmlClass, String text) {
		return buildLink(href, null, title, htmlClass, null, text);
	}

	protected String buildLink(String href, String text) {
		return buildLink(href, null, null, null, null, text);
	}
}
