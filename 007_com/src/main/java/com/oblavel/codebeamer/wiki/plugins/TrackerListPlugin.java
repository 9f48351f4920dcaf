package com.oblavel.codebeamer.wiki.plugins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.DataBinder;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.util.TrackerListComparator;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.TrackerHomePageTreeActionMenuBuilder;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;

/**
 * Lists the trackers and/or categories ("items") of a project ("projectId", else the page's) with
 * their item counts: filtered by type, sorted ("sorting", or the ids in "trackerOrder" first),
 * hidden trackers only with "showAll".
 */
public class TrackerListPlugin extends AbstractCommandWikiPlugin<TrackerListPluginCommand> {

	/**
	 * Which kinds of trackers are listed.
	 */
	public static enum ItemsType {
		both(EnumSet.of(TrackerTypeDto.Kind.Tracker, TrackerTypeDto.Kind.Category)),
		trackers(EnumSet.of(TrackerTypeDto.Kind.Tracker)),
		categories(EnumSet.of(TrackerTypeDto.Kind.Category));

		private final Set<TrackerTypeDto.Kind> kinds;

		private ItemsType(Set<TrackerTypeDto.Kind> kinds) {
			this.kinds = kinds;
		}

		public Set<TrackerTypeDto.Kind> getKinds() {
			return kinds;
		}
	}

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerHomePageTreeActionMenuBuilder trackerHomePageTreeActionMenuBuilder;

	/**
	 * The command registers its own property editors, here at creation, so they are in place when
	 * it is bound.
	 */
	@Override
	public TrackerListPluginCommand createCommand() throws PluginException {
		TrackerListPluginCommand command = new TrackerListPluginCommand();
		addPropertyEditorRegistrar(command);
		return command;
	}

	@Override
	protected Map populateModel(DataBinder binder, TrackerListPluginCommand command, Map params) throws PluginException {
		ProjectDto project = discoverProject(params, getWikiContext());
		List<TrackerStatsDto> stats = trackerManager.getTrackerItemStatsByTracker(getUser(), project, null, false, true, true,
				command.getItems().getKinds(), command.isShowAll() ? null : Boolean.TRUE, false);
		// Copied into a new ArrayList so it can be sorted and have elements removed, whatever list
		// filterByType returns.
		stats = new ArrayList<TrackerStatsDto>(command.filterByType(stats, ControllerUtils.getMessageSource(getHttpRequest())));
		// Without a request, the default locale of the server decides how names are ordered.
		Collections.sort(stats, new TrackerListComparator(command.getSorting(), getHttpRequest() != null ? getHttpRequest().getLocale() : Locale.getDefault()));
		if (command.getTrackerOrder() != null && !command.getTrackerOrder().isEmpty()) {
			// the trackers named in trackerOrder come first, in that order
			List<TrackerStatsDto> ordered = new ArrayList<TrackerStatsDto>();
			for (Object trackerId : command.getTrackerOrder()) {
				for (TrackerStatsDto stat : stats) {
					// Ids are compared as strings, after trimming the given entry, so " 12"
					// matches tracker 12. Entries without a tracker and ids that match nothing are
					// skipped.
					if (stat.getTracker() != null && String.valueOf(stat.getTracker().getId()).equals(String.valueOf(trackerId).trim())) {
						ordered.add(stat);
					}
				}
			}
			// The other trackers follow in their sorted order. For example, a trackerOrder of
			// "7,3" over the sorted [3, 5, 7] gives [7, 3, 5].
			stats.removeAll(ordered);
			ordered.addAll(stats);
			stats = ordered;
		}

		Map model = new HashMap();
		model.put("command", command);
		model.put("project", project);
		model.put("trackers", stats);
		model.put("menus", renderMenus(stats));
		return model;
	}

	/**
	 * @return each tracker's menu of the tracker home page (TrackerHomePageTreeActionMenuBuilder's entries for a tracker, not
	 *         those of the tree's folders), as links, by the tracker's id
	 */
	private Map<Integer, String> renderMenus(List<TrackerStatsDto> stats) throws PluginException {
		// Without a request no menus are built and the map stays empty. Entries without a tracker
		// get no menu.
		Map<Integer, String> menus = new HashMap<Integer, String>();
		HttpServletRequest request = getHttpRequest();
		for (TrackerStatsDto stat : stats) {
			if (request != null && stat.getTracker() != null) {
				StringBuilder links = new StringBuilder();
				try {
					Map<String, ActionItem> actions = trackerHomePageTreeActionMenuBuilder.build(request, getUser(), Pair.of(String.valueOf(stat.getTracker().getId()), stat.getTracker()));
					// This array fixes which actions are shown and in what order. Keys the builder
					// did not produce are left out.
					for (String key : new String[] { "open", "configure", "newItem", "viewBranches", "stateTransition", "classDiagram", "traceability" }) {
						if (actions.get(key) != null) {
							links.append(actions.get(key).renderAsHTMLLink(request, false, true, false, null, "actionLink"));
						}
					}
				} catch (Exception ex) {
					// Any failure of the menu builder fails the whole plugin rendering, with the
					// cause kept.
					throw new PluginException(ex.getMessage(), ex);
				}
				menus.put(stat.getTracker().getId(), links.toString());
			}
		}
		return menus;
	}

	@Override
	protected String getTemplateFilename() {
		return "trackerlist-plugin.vm";
	}
}
