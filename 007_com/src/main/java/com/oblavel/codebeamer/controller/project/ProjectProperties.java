/*
 * Holds one project's display settings (size, color, icon URL, status) together with the project
 * they belong to, and supplies the option lists for them: status names with colors, a fallback
 * list of icon names and a color palette. With Jackson, only projectId, size and color are
 * written; the project, icon URL and status are marked to be ignored. On its first call,
 * getPredefinedIconNames lists the .png icons found in the web application's icon folder, or falls
 * back to DEFAULT_ICONS. It then caches that result and returns it to every later caller.
 */
package com.oblavel.codebeamer.controller.project;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.context.ApplicationContext;

/**
 * Encapsulates the properties of a Project.
 */
public class ProjectProperties {

	/**
	 * Initial iconUrl of every instance until setIconUrl replaces it.
	 */
	private static final String DEFAULT_PROJECT_ICON = "/images/newskin/action/projectbrowser/icons/icon_globe.png";

	/**
	 * Jackson writes these constants by name, so JSON holds "small", "medium" or "large".
	 */
	enum Size {
		small, medium, large
	}

	/**
	 * The LinkedHashMap keeps insertion order, so iterating yields ok, warning, alert in that
	 * order. The keys match the status names that ProjectListExporter turns into
	 * project.status.<name>.label codes.
	 */
	public static final Map<String, String> STATUS_OPTIONS = new LinkedHashMap<String, String>() {{
		put("ok", "#00a85d");
		put("warning", "#ffab46");
		put("alert", "#b31317");
	}};

	/**
	 * Equals the first key of STATUS_OPTIONS.
	 */
	final static String DEFAULT_PROJECT_STATUS = "ok";

	/**
	 * Icon names without the .png suffix. loadPredefinedIconNames returns this list when no icons
	 * can be read from disk; being built by Arrays.asList, it cannot grow or shrink.
	 */
	public static final List<String> DEFAULT_ICONS = Arrays.asList(
			"icon_book", "icon_bug", "icon_bulb", "icon_calendar", "icon_cart", "icon_clock", "icon_cloud", "icon_details",
			"icon_gears", "icon_globe", "icon_speed", "icon_stat", "icon_stat2", "icon_target", "icon_tools", "icon_users",
			"icon_qms", "poject-icon-4", "poject-icon-6", "poject-icon-7", "poject-icon-8", "poject-icon-10", "poject-icon-13",
			"poject-icon-14", "poject-icon-16", "poject-icon-27", "poject-icon-38", "poject-icon-43", "poject-icon-49",
			"poject-icon-51", "poject-icon-53", "poject-icon-54", "poject-icon-62", "poject-icon-68", "poject-icon-70",
			"poject-icon-73", "poject-icon-90", "poject-icon-94", "poject-icon-96",
			"poject-icon-104", "poject-icon-106", "poject-icon-107", "poject-icon-108", "poject-icon-113", "poject-icon-117",
			"poject-icon-124", "poject-icon-125", "poject-icon-133", "poject-icon-136", "poject-icon-141", "poject-icon-145",
			"poject-icon-146", "poject-icon-156", "poject-icon-157", "poject-icon-172", "poject-icon-178", "poject-icon-187",
			"poject-icon-189", "poject-icon-191", "poject-icon-199", "poject-icon-205", "poject-icon-207", "poject-icon-213",
			"poject-icon-230", "poject-icon-237", "poject-icon-243", "poject-icon-245", "poject-icon-253", "poject-icon-255",
			"poject-icon-259", "poject-icon-264", "poject-icon-268", "poject-icon-272", "poject-icon-274", "poject-icon-280",
			"poject-icon-288", "poject-icon-294", "poject-icon-297", "poject-icon-302", "poject-icon-305", "poject-icon-306",
			"poject-icon-316", "poject-icon-317", "backlog", "train", "train2", "kanban_pie",
			"sales-01", "sales-02", "sales-03", "sales-04", "sales-05",

			// coloured icons
			"backlog-colored", "fire-colored", "icon_bug-colored", "icon_bulb-colored", "icon_calendar-colored",
			"icon_cart-colored", "icon_cloud-colored", "icon_details-colored", "icon_gears-colored", "icon_globe-colored",
			"icon_speed-colored", "icon_stat-colored", "icon_stat2-colored", "icon_target-colored", "icon_tools-colored",
			"icon_users-colored", "kanban_pie-colored", "poject-icon-10-colored", "poject-icon-104-colored", "poject-icon-106-colored",
			"poject-icon-107-colored", "poject-icon-108-colored", "poject-icon-113-colored", "poject-icon-117-colored",
			"poject-icon-124-colored", "poject-icon-125-colored", "poject-icon-13-colored", "poject-icon-133-colored",
			"poject-icon-136-colored", "poject-icon-14-colored", "poject-icon-141-colored", "poject-icon-145-colored",
			"poject-icon-146-colored", "poject-icon-156-colored", "poject-icon-157-colored", "poject-icon-16-colored",
			"poject-icon-172-colored", "poject-icon-178-colored", "poject-icon-187-colored", "poject-icon-189-colored",
			"poject-icon-191-colored", "poject-icon-199-colored", "poject-icon-205-colored", "poject-icon-207-colored",
			"poject-icon-213-colored", "poject-icon-230-colored", "poject-icon-237-colored", "poject-icon-243-colored",
			"poject-icon-245-colored", "poject-icon-253-colored", "poject-icon-255-colored", "poject-icon-259-colored",
			"poject-icon-264-colored", "poject-icon-268-colored", "poject-icon-27-colored", "poject-icon-272-colored",
			"poject-icon-274-colored", "poject-icon-280-colored", "poject-icon-288-colored", "poject-icon-294-colored",
			"poject-icon-297-colored", "poject-icon-302-colored", "poject-icon-305-colored", "poject-icon-306-colored",
			"poject-icon-316-colored", "poject-icon-317-colored", "poject-icon-38-colored", "poject-icon-4-colored",
			"poject-icon-43-colored", "poject-icon-49-colored", "poject-icon-51-colored", "poject-icon-53-colored",
			"poject-icon-54-colored", "poject-icon-6-colored", "poject-icon-62-colored", "poject-icon-68-colored", "poject-icon-7-colored",
			"poject-icon-70-colored", "poject-icon-73-colored", "poject-icon-8-colored", "poject-icon-90-colored", "poject-icon-94-colored",
			"poject-icon-96-colored", "train-colored", "train2-colored"
	);

	/**
	 * Palette of nine hex colors, visible only within this package.
	 */
	static final String[] DEFAULT_COLORS = new String[] {
			"#0093b8",
			"#00a85d",
			"#e88d5d",
			"#ffab46",
			"#187a6d",
			"#8e44ad",
			"#086bb0",
			"#b31317",
			"#5f5f5f"
	};

	@JsonIgnore
	private ProjectDto project;

	private Integer projectId;

	private Size size;

	private String color;

	@JsonIgnore
	private String iconUrl = DEFAULT_PROJECT_ICON;

	@JsonIgnore
	private String status;

	/**
	 * Filled by the first getPredefinedIconNames call; null means nothing has been loaded yet.
	 */
	@JsonIgnore
	private static List<String> predefinedIcons;

	/**
	 * Leaves every field except iconUrl unset, so such an instance holds only what the setters
	 * later assign.
	 */
	public ProjectProperties() {
	}

	/**
	 * Copies the project's id into projectId, so project must not be null. Status stays null and
	 * iconUrl keeps the default icon.
	 */
	ProjectProperties(ProjectDto project, Size size, String color) {
		super();
		this.project = project;
		this.size = size;
		this.color = color;
		this.projectId = project.getId();
	}

	public final ProjectDto getProject() {
		return project;
	}

	public final Size getSize() {
		return size;
	}

	public final String getColor() {
		return color;
	}

	public final Integer getProjectId() {
		return projectId;
	}

	public final void setProject(final ProjectDto project) {
		this.project = project;
	}

	/**
	 * Independent of setProject, so projectId and project.getId() can come to differ.
	 */
	public final void setProjectId(final Integer projectId) {
		this.projectId = projectId;
	}

	public final void setSize(final Size size) {
		this.size = size;
	}

	public final void setColor(final String color) {
		this.color = color;
	}

	public final String getIconUrl() {
		return iconUrl;
	}

	public final void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public final String getStatus() {
		return status;
	}

	public final void setStatus(String status) {
		this.status = status;
	}

	/**
	 * The first call loads the names using the given context and caches them; later calls return
	 * that same list whatever context they pass.
	 */
	public static List<String> getPredefinedIconNames(ApplicationContext context) {
		if (predefinedIcons == null) {
			predefinedIcons = loadPredefinedIconNames(context);
		}
		return predefinedIcons;
	}

	/**
	 * Builds a mock request only to reach the servlet context and resolve the icon folder to a
	 * file system path. getRealPath returns null when the folder has no file system path. Found
	 * .png files lose their suffix and are sorted by name. DEFAULT_ICONS is returned when the path
	 * is null, the directory is missing or no .png file is found.
	 */
	private static List<String> loadPredefinedIconNames(ApplicationContext context) {

		HttpServletRequest request = ControllerUtils.createMockRequestWithSpringContext(context);
		HttpSession session = request.getSession(true);
		String iconPath = session.getServletContext().getRealPath("/images/newskin/action/projectbrowser/icons/");
		if (iconPath != null) {
			File iconDir = new File(iconPath);
			if (iconDir.exists()) {
				List<String> result = Stream.of(iconDir.list((dir, name) -> (name != null && name.endsWith(".png"))))
						.map(name -> name.replace(".png", "")).sorted().collect(Collectors.toList());
				if (!result.isEmpty()) {
					return result;
				}
			}
		}
		return ProjectProperties.DEFAULT_ICONS;
	}

	/**
	 * Shows only the wrapped project, not the display settings.
	 */
	@Override
	public String toString() {
		return "ProjectProperties{" +
				"project=" + project +
				'}';
	}
}
