/*
 * Builds an Atom feed of recent activities. buildFeedMetadata first calls populateModel, which
 * binds an activity stream command from the request, loads the current user's activities and
 * stores them as a Model bean under the "model" key of the view model. The feed title, category
 * and updated date are then set from that bean. buildFeedEntries reads the same bean to turn each
 * activity into an entry whose title and HTML summary come from Velocity templates, so
 * populateModel must have run for that model map first, or getModel returns null.
 */
package com.oblavel.codebeamer.rss;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.plugins.recentactivities.Activity;
import com.oblavel.codebeamer.wiki.plugins.recentactivities.ActivityStreamCommand;
import com.oblavel.codebeamer.wiki.plugins.recentactivities.ActivityStreamManager;
import com.oblavel.codebeamer.wiki.plugins.recentactivities.ActivityStreamPlugin;
import com.rometools.rome.feed.atom.Category;
import com.rometools.rome.feed.atom.Content;
import com.rometools.rome.feed.atom.Entry;
import com.rometools.rome.feed.atom.Feed;
import com.rometools.rome.feed.atom.Person;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

public class ActivityStreamAtomFeedView extends AbstractCodebeamerAtomFeedView {
	private static final Logger logger = Logger.getLogger(ActivityStreamAtomFeedView.class);
	private String category;
	private String templateFile;
	private String defaultTitle;
	@Autowired
	private ActivityStreamManager recentActivitiesPluginManager;
	@Autowired
	private TemplateRenderer templateRenderer;
	@Autowired
	private ProjectManager projectManager;

	@Override
	protected void buildFeedMetadata(Map<String, Object> model, Feed feed, HttpServletRequest request) {
		super.buildFeedMetadata(model, feed, request);
		populateModel(model, request);

		Model modelBean = getModel(model, request);
		ActivityStreamCommand command = getCommand(model, request);
		// A blank command title counts as missing. The project name is used only when exactly one
		// non-null project id is given and that project is found; for project "Alpha" and
		// defaultTitle "Activities" the title becomes "Alpha Activities". Otherwise defaultTitle
		// is used.
		String title = StringUtils.trimToNull(command.getTitle());
		if (title == null) {
			if (command.getProjectId() != null && command.getProjectId().size() == 1 && command.getProjectId().get(0) != null) {
				ProjectDto project = projectManager.findById(ControllerUtils.getCurrentUser(request), command.getProjectId().get(0));
				if (project != null) {
					title = project.getName() + " " + defaultTitle;
				}
			}
		}
		feed.setTitle(title == null ? defaultTitle : title);
		if (category != null) {
			Category cat = new Category();
			cat.setLabel(category);
			cat.setTerm(category);
			feed.setCategories(PersistenceUtils.createSingleItemList(cat));
		}
		// Stays null when no activities were found.
		feed.setUpdated(modelBean.updatedDate);
	}

	/**
	 * Per-request holder that carries the bound command, user and activities from populateModel to
	 * the metadata and entry builders.
	 */
	class Model {
		ActivityStreamCommand command;
		UserDto executor;
		List<Activity> activities;
		Date updatedDate = null;
	}

	protected void populateModel(Map<String, Object> model, HttpServletRequest request) {
		Model modelBean = new Model();

		// The anonymous plugin only replaces createCommand, so the command it binds has
		// ignoreInvalidEntitiesFilters set.
		ActivityStreamPlugin plugin = new ActivityStreamPlugin() {
			@Override
			public ActivityStreamCommand createCommand() throws PluginException {
				return new ActivityStreamCommand() {
					{
						ignoreInvalidEntitiesFilters = true;
					}
				};
			}
		};
		try {
			modelBean.command = plugin.bindAndValidateFromRequest(request);
		} catch (PluginException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}

		modelBean.executor = ControllerUtils.getCurrentUser(request);
		modelBean.activities = recentActivitiesPluginManager.findActivities(modelBean.executor, modelBean.command);
		// The date of the first activity in the returned list becomes the feed's updated date.
		if (!modelBean.activities.isEmpty()) {
			modelBean.updatedDate = modelBean.activities.get(0).getDate();

		}

		model.put("model", modelBean);
	}

	protected Model getModel(Map<String, Object> model, HttpServletRequest request) {
		return (Model) model.get("model");
	}

	protected ActivityStreamCommand getCommand(Map<String, Object> model, HttpServletRequest request) {
		return getModel(model, request).command;
	}

	protected List<Entry> buildFeedEntries(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Model modelBean = getModel(model, request);

		List<Entry> entries = new ArrayList<Entry>();
		for (Activity activity : modelBean.activities) {
			IdentifiableDto targetObject = activity.getTarget();
			Entry entry = new Entry();
			// The entry id is derived from both the activity date and its target object.
			entry.setId(getFeedEntryId(activity.getDate(), targetObject));
			entry.setUpdated(activity.getDate());
			entry.setPublished(activity.getDate());

			Content summary = new Content();
			summary.setType("text/html");
			entry.setSummary(summary);
			entry.setContents(PersistenceUtils.createSingleItemList(summary));

			VelocityContext context = new VelocityContext();
			context.put("activity", activity);
			// All template paths share the base name in templateFile: "_subject.vm" renders the
			// entry title and "_body.vm" renders the HTML summary.
			templateRenderer.renderTemplateOnPath(templateFile + ".vm", context, new TemplateRenderer.Parameters(request.getLocale(), true));

			// The subject is flattened to one line because it becomes the entry title.
			String subject = joinBlanks(templateRenderer.renderTemplateOnPath(templateFile + "_subject.vm", context, new TemplateRenderer.Parameters(request.getLocale(), true)));
			String body = templateRenderer.renderTemplateOnPath(templateFile + "_body.vm", context, new TemplateRenderer.Parameters(request.getLocale(), true));

			logger.info("subject <" + subject + ">");
			logger.info("body <" + body + ">");
			entry.setTitle(subject);
			summary.setValue(body);

			// Links are added only for targets that are ReferableDto.
			if (targetObject instanceof ReferableDto) {
				entry.setOtherLinks(buildReferableLinks((ReferableDto) targetObject));
			}

			UserDto user = activity.getMadeBy();
			// Activities without a maker get no author. When a maker exists, the contributors are
			// set to the same list as the authors.
			if (user != null) {
				Person person = new Person();
				person.setEmail(user.getEmail());
				person.setName(user.getRealName());
				entry.setAuthors(PersistenceUtils.createSingleItemList(person));
				entry.setContributors(entry.getAuthors());
			}

			entries.add(entry);
		}

		return entries;
	}

	/**
	 * Collapses each run of whitespace into one space and trims the ends, so "  New\n  issue "
	 * becomes "New issue". Null is returned unchanged.
	 */
	protected static String joinBlanks(String str) {
		if (str == null) {
			return str;
		}
		return str.replaceAll("\\s+", " ").trim();
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Base template path without the ".vm" suffix, because the suffixes are appended when the
	 * templates are rendered.
	 */
	public void setTemplateFile(String templateFile) {
		this.templateFile = templateFile;
	}

	public void setDefaultTitle(String defaultTitle) {
		this.defaultTitle = defaultTitle;
	}
}
