/*
 * Supplies the display values for one SCM repository row in search results, casting the inherited
 * current item to ScmRepositoryDto on each call. With the export flag set, the name and creation
 * date come out plain; otherwise the name becomes a highlighted link under the context path and
 * the date gets HTML formatting for the user.
 */
package com.oblavel.codebeamer.ui.view.table.search;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.utils.FancyDate;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class ScmRepositorySearchDecorator extends AbstractSearchDecorator {

	public String getWikiLink() {
		ScmRepositoryDto item = (ScmRepositoryDto) getItem();
		return item.getInterwikiLink();
	}

	public String getName() {
		ScmRepositoryDto item = (ScmRepositoryDto) getItem();
		String name = item.getName();

		if (export) {
			return name;
		}
		return buildLink(contextPath + item.getUrlLink(), null, null, null, highlight(name));
	}

	public String getDescription() {
		ScmRepositoryDto item = (ScmRepositoryDto) getItem();

		String desc = WikiMarkupProcessor.getInstance().transformToHtml(request, item.getDescription(), item.getDescriptionFormat());
		// A blank result after wiki-to-HTML transformation is replaced by emptyString().
		if (StringUtils.isBlank(desc)) {
			desc = emptyString();
		}
		// Highlighting runs only on descriptions whose format is not "W".
		if (!item.getDescriptionFormat().equals("W")) {
			desc = highlight(desc);
		}
		return desc;
	}

	public Date getCreatedAt() {
		ScmRepositoryDto item = (ScmRepositoryDto) getItem();
		Date createdAt = item.getCreatedAt();

		FancyDate date;
		if (export) {
			date = new FancyDate(createdAt, false);
		} else {
			date = new FancyDate(createdAt, user, false).setHtmlFormat();
		}
		// A missing creation date is shown as NULL_VALUE.
		if (date.isNull()) {
			date.setStringFormat(NULL_VALUE);
		}
		return date;
	}

	public String getType() {
		ScmRepositoryDto item = (ScmRepositoryDto) getItem();
		return item.getType().getName();
	}
}
