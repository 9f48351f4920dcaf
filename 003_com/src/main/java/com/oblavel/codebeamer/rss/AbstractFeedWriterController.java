package com.oblavel.codebeamer.rss;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedOutput;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * AbstractFeedWriterController.
 */
public abstract class AbstractFeedWriterController extends MultiActionController implements View {

	/**
	 * Shared by every subclass and used only to log feed generation failures.
	 */
	private static final Logger logger = Logger.getLogger(AbstractFeedWriterController.class);

	private static final String MIME_TYPE = "application/xml; charset=UTF-8";

	/**
	 * The current request's user, held per thread from handleRequestInternal until render ends.
	 */
	private final ThreadLocal<UserDto> userHolder = new ThreadLocal<UserDto>();

	/**
	 * ROME feed type name, used when no other type is configured.
	 */
	private String feedType = "atom_0.3";

	@SuppressWarnings("unchecked")
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The principal is cast to UserDto, so any other principal type throws ClassCastException.
		userHolder.set((UserDto)request.getUserPrincipal());
		Map model = new HashMap();
		// The controller acts as its own View, which means render runs next with this empty model.
		ModelAndView mav = new ModelAndView(this, model);
		return mav;
	}

	/**
	 * Gets feed to be shown.
	 * Subclasses should implement it.
	 * @return the feed to be shown
	 */
	protected abstract SyndFeed getFeed();

	/**
	 * Gets contentType that will be set as response.
	 * Subclasses may override it.
	 * @return the contentType to be set in the response
	 */
	public String getContentType() {
		return MIME_TYPE;
	}

	// View impl.

	@SuppressWarnings("unchecked")
	public void render(Map model, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// The content type has to be set before getWriter so that the charset applies to the
		// writer.
		response.setContentType(getContentType());

		Writer writer = response.getWriter();

		try {
			SyndFeed feed = getFeed();
			// The feed is exposed in the model so callers such as tests can inspect what was
			// rendered.
			model.put("feed", feed);
			feed.setFeedType(getFeedType());
			
			SyndFeedOutput output = new SyndFeedOutput();
			output.output(feed, writer);
		}
		catch(FeedException ex) {
			String msg = ex.getMessage();
			logger.error(msg, ex);

			// sendError may fail if output has already been committed to the writer.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);

			return;
		}
		finally {
			// The writer is closed in every case, including after sendError.
			writer.close();
			userHolder.remove();
		}
	}

	/**
	 * @return the current user.
	 */
	public UserDto getUser() {
		return userHolder.get();
	}

	/**
	 * @return the feedType
	 */
	public String getFeedType() {
		return feedType;
	}

	/**
	 * @param feedType the feedType to set
	 */
	public void setFeedType(String feedType) {
		this.feedType = feedType;
	}
}
