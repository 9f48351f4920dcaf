/*
 * Shared helpers for Jenkins trend charts that read their data from a wiki page attachment. A
 * subclass names the attachment. getWikiId finds the page from the command or the request, and
 * getChartDataInputStream opens the first matching attachment on that page.
 * determineNumberOfBuildsToShow turns the command's limit and period into a build count, and
 * parseLongSafe reads numeric cells from parsed rows without failing on bad input.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.command.JenkinsTrendsCommand;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for Jenkins trends plugins.
 *
 */
public abstract class AbstractJenkinsTrendsChartRenderer extends AbstractHighchartRendererTemplate<JenkinsTrendsCommand, Long[]>{

    /**
     * Receives the parse warnings from parseLongSafe.
     */
    private static final Logger logger = Logger.getLogger(AbstractJenkinsTrendsChartRenderer.class);

	/**
	 * Field-injected DAO used to find the data attachment and read its content.
	 */
	@Autowired
	private ArtifactDao artifactDao;

	protected AbstractJenkinsTrendsChartRenderer(AbstractCommandWikiPlugin<JenkinsTrendsCommand> plugin) {
		super(plugin);
	}

	
	/**
	 * Name of the page attachment that holds this chart's data, as matched by
	 * getChartDataInputStream.
	 */
	protected abstract String getAttachmentName();
	
	/**
	 * The markup limit counts only when the period size is 1, and a final value of 1 means no
	 * limit. For example, period 1 with limit 5 gives 5. Period 1 with limit 0 gives 1 and so
	 * Integer.MAX_VALUE. Period 10 gives 10 whatever the limit.
	 */
	protected int determineNumberOfBuildsToShow(JenkinsTrendsCommand command) {
        JenkinsTrendsCommand buildTrendsCommand = command;
        int markupLimit = buildTrendsCommand.getLimit();
        int selectorLimit = buildTrendsCommand.getPeriod().getSize();
        int limit = selectorLimit == 1 && markupLimit > 0 ? markupLimit : selectorLimit;

        return limit == 1 ? Integer.MAX_VALUE : limit;
    }

    protected InputStream getChartDataInputStream(Integer pageId) {

    	// Searches the given page for attachments with this name. Only the first result is read,
    	// and the method returns null when nothing matches.
    	List<ArtifactDto> attachments = artifactDao.findByScopeAndName(null, null, pageId, getAttachmentName(), Boolean.FALSE, false, Collections.singletonList(Integer.valueOf(13)));

    	InputStream result = null;

        if (attachments.size() > 0) {
        	BinaryStreamDto bsDto = artifactDao.getFileContent(attachments.get(0));
        	result = bsDto.getInputStream();
        }

        return result;
    }

    protected Integer getWikiId(HttpServletRequest request, JenkinsTrendsCommand command) {
        JenkinsTrendsCommand buildTrendsCommand = command;

        Integer result = null;
        // A positive wiki id in the command takes precedence; zero or negative falls back to the
        // request.
        if (buildTrendsCommand.getWikiId() > 0) {
            result = new Integer(buildTrendsCommand.getWikiId());
        } else {
        	result = getWikiIdFromRequest(request);
        }

        return result;
    }


	/**
	 * Looks in order at the path info with all slashes removed, then the first doc_id parameter
	 * value, then doc_id in the referer's query string. Within the referer the last doc_id wins,
	 * so "...?a=1&doc_id=42" gives 42. Integer.valueOf throws NumberFormatException when the text
	 * found is not a number.
	 */
	protected Integer getWikiIdFromRequest(HttpServletRequest request) {
		String docId = null;
		if(request.getPathInfo() != null) {
			docId = request.getPathInfo().replace("/","");
		} else if(request.getParameterMap().get("doc_id") != null) {
			docId = request.getParameterMap().get("doc_id")[0];
		} else {
			String referer = request.getHeader("referer");
			String queryPart = referer.substring(referer.indexOf("?") + 1);
			String[] params = queryPart.split("&");
			for(String param : params) {
				String key = param.substring(0,param.indexOf('='));
				if(key.equals("doc_id")) {
					docId = param.substring(param.indexOf('=') + 1);
				}
			}
		}
		return Integer.valueOf(docId);
	}

	/**
	 * Returns null when the row is null, the index is out of range, or the trimmed cell cannot be
	 * parsed; a failed parse is logged as a warning. For example, {" 17 "} at index 0 gives 17,
	 * and an empty cell gives null.
	 */
	protected Long parseLongSafe(String[] buildTrendHistoryRowContent, int index) {
		Long result = null;
		if(buildTrendHistoryRowContent != null && buildTrendHistoryRowContent.length > index) {
			String longAsString = StringUtils.trimToEmpty(buildTrendHistoryRowContent[index]);
			try {
				result = Long.valueOf(longAsString);
			} catch (Exception e) {
				logger.warn("Long cannot be pasred from <" + longAsString + ">", e);
			}
		}
		return result;
	}
}
