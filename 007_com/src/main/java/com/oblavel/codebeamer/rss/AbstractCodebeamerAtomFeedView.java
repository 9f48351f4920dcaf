package com.oblavel.codebeamer.rss;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.LocationURL;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.utils.URLCoder;
import com.rometools.rome.feed.atom.Feed;
import com.rometools.rome.feed.atom.Link;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.feed.AbstractAtomFeedView;

public abstract class AbstractCodebeamerAtomFeedView extends AbstractAtomFeedView {
	private static final Logger logger = Logger.getLogger(AbstractCodebeamerAtomFeedView.class);

	public static final String ORIGINAL_PAGE_REQUEST_PARAM = "originatePage";

	/**
	 * Holds the ID of the feed. Subclasses must override this property 
	 * to set the appropriate ID of the feed. It is used to generate the tag IDs.
	 */
	protected String feedId = getClass().getSimpleName();

	/**
	 * Date used in the ID generation
	 */
	protected final String ID_FORMAT_SCHEME_DATE="2010-08-30";

	@Override
	protected void buildFeedMetadata(Map<String, Object> model, Feed feed,
			HttpServletRequest request) {
		super.buildFeedMetadata(model, feed, request);

		// The feed itself uses an empty unique part, so its id is just the prefix and date.
		feed.setId(getTag("", false));

		List<Link> links = buildSelfLinks(request);
		feed.setOtherLinks(links);

		// IE6 does not support content type 'application/atom+xml' mime type
		UserAgent ua = UserAgent.get(request);
		// Only IE versions below 7 are detected; ua.ie is 0 for other browsers.
		if (ua!=null && ua.ie>0.0 && ua.ie<7.0) {
			logger.debug("IE6 does not support content type 'application/atom+xml' mime type, using 'text/plain'");
			request.setAttribute(View.SELECTED_CONTENT_TYPE, MediaType.TEXT_PLAIN);
		}
	}

	protected String buildHrefURL(String uri, boolean includeContextPath) {
		uri = StringUtils.trimToEmpty(uri);
		// A leading slash is added so the base URL and path join correctly; a null or blank uri
		// becomes "/".
		if (!uri.startsWith("/")) {
			uri = "/" +uri;
		}
		return Config.getLocationURL().getCodeBeamerBaseUrl(includeContextPath) + uri;
	}

	/**
	 * @return value of the originatePage parameter of the request
	 */
	private String getOriginatingPageURI(HttpServletRequest request) {
		return request.getParameter(ORIGINAL_PAGE_REQUEST_PARAM);
	}

	protected List<Link> buildSelfLinks(HttpServletRequest request) {
		List<Link> links = new ArrayList<Link>();

		Link link = new Link();
		link.setRel("self");
		String queryString = request.getQueryString();
		// The self link points to the exact request including its query string, built without the
		// context path since the request URI already contains it.
		String selfURL = buildHrefURL(request.getRequestURI() + (queryString != null ? "?" + queryString : ""), false);
		link.setHref(selfURL);
		links.add(link);

		link = new Link();

		String originating = getOriginatingPageURI(request);
		// A missing originatePage parameter makes the second link point to the base URL root.
		if (originating != null) {
			originating = URLCoder.decode(originating);
		}

		link.setHref(buildHrefURL(originating, true));
		links.add(link);


		return links;
	}

	/**
	 * SimpleDateFormat is not thread-safe, and this single static instance is shared by all views.
	 */
	protected static final SimpleDateFormat idDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss,S");

	/**
	 * Generates unique per feed id for the feed entry
	 * @return  String represents a Tag URI(as defined in RFC 4151), is used to uniquely identify an entry. 
	 * The generated id consist of 2 major parts : 
	 * 		1) prefix - the same for all entries inside Feed, has format "hostName.port.feedId",  
	 * 				this prefix prevents generating the same tag element for different hosts or ports
	 * 				(for example two servers on dev.example with different ports get different prefixes)
	 * 		2) suffix -  unique suffix per prefix: changeDate and ID of the Feed entry
	 *
	 *  Tag syntax is :  tag:hostname.port.feedId,<date>:<specific>, 
	 *  the <specific> is the purpose of tag within the feed identified
	 *  by the prefix. The scheme name(authority) part("tag") ends after the "," token.
	 *  
	 *  Format used :
	 *  	The date part is "yyyy-mm-dd"
	 */
	protected String getFeedEntryId(Date changeDate,IdentifiableDto entity) {
		// create short id
		String uniqueId = "";
		if(changeDate != null) {
			// E.g. a change at 2011-01-02 03:04:05.6 gives "2011-01-02-03:04:05,6," before the
			// entity part.
			synchronized (idDateFormat) {
				uniqueId+=idDateFormat.format(changeDate)+",";
			}
		}

		if (entity instanceof ReferableDto) {
			ReferenceDto<ReferableDto> ref = ReferenceDto.<ReferableDto>of((ReferableDto)entity);
			uniqueId+= ref.getTypeId()+ "." +  ref.getId();
		}
		else {
			// Entities that are not referable are identified by their plain id only, which is
			// unique only within one entity type.
			uniqueId += entity.getId();
		}

		return getTag(uniqueId, false);
	}

	/**
	 * @return String represents a Tag URI(as defined in RFC 4151) based on feed ID
	 */
	protected String getTag(String uniquepart, boolean escape) {
		StringBuffer tag = new StringBuffer(200);
		tag.append("tag:");

		LocationURL loc = Config.getLocationURL();
		// The prefix is hostName.port.feedId, e.g. "tag:host.8080.myfeed,2010-08-30:" for port
		// 8080 and feedId "myFeed" after lowercasing.
		String myurl = URLCoder.encode(loc.getHostName())+"."+loc.getPort()+"."+URLCoder.encode(feedId);
		// Lowercasing applies only to the authority part; the unique part after the date keeps its
		// case.
		myurl = myurl.toLowerCase();//required by spec
		tag.append(myurl);
		tag.append(",");
		tag.append(ID_FORMAT_SCHEME_DATE);
		tag.append(":");

		uniquepart = StringUtils.trimToEmpty(uniquepart);
		if(escape){
			uniquepart = URLCoder.encode(uniquepart);
		}
		tag.append(uniquepart);

		return tag.toString();
	}

	/**
	 * Builds List of Links for referable object
	 * @param   referable object
	 * @return  List<Link>, which is using for building <link href="" /> elements for Feed's item
	 */
	protected List<Link> buildReferableLinks(ReferableDto referable) {
		Link link = new Link(); //issue Link
		link.setType("text/html");

		String urlLink = referable.getUrlLink();
		link.setHref(buildHrefURL(urlLink, true));
		return PersistenceUtils.createSingleItemList(link);
	}

	public String getFeedId() {
		return feedId;
	}

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}
}
