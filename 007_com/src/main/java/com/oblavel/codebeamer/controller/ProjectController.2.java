package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.admin.UsersAndGroupsController;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.importexport.DefaultTemplateFileLoader;
import com.oblavel.codebeamer.controller.project.ProjectProperties;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.validators.EditProjectValidator;
import com.oblavel.codebeamer.license.ProjectLicenseException;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.ScheduledJobManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.ToolMenuRenderer;
import com.oblavel.codebeamer.utils.FancyDate;

import java.io.File;
import java.io.FileInputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.displaytag.decorator.TableDecorator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ProjectController extends AbstractJsonController {
	public static final Logger logger = Logger.getLogger(ProjectController.class);

	/**
	 * Each field name is used as the project attribute key, the request parameter name and the
	 * model attribute name, so renaming one breaks saved values and the form at once.
	 */
	public enum CustomAttribute {
		ESTIMATED_BUDGET("estimatedBudget"),
		ESTIMATED_COST("estimatedCost"),
		ESTIMATED_TIME("estimatedTime"),
		SPENT_BUDGET("spentBudget"),
		SPENT_TIME("spentTime");

		private final String fieldName;

		private CustomAttribute(final String fieldName) {
			this.fieldName = fieldName;
		}

		public String getFieldName() {
			return fieldName;
		}
	}

	/**
	 * These values are stored on the project and also form the message keys
	 * "project.category.<value>.label", so changing one orphans both the stored categories and
	 * their translations.
	 */
	public static final List<String> categories = Collections.unmodifiableList(Arrays.asList("Communications", "Collaborative", "Database", "Desktop", "Education", "Internet",
			"Multimedia", "Office", "Printing", "Scrum", "System Development", "Editors", "Other"));

	/**
	 * Row ids take the form "role_<id>" so the role table rows can be addressed by role id; every
	 * row object must be a ProjectRole or the cast fails.
	 */
	public static final TableDecorator TABLE_DECORATOR = new TableDecorator() {

		@Override
		public String addRowId() {
			final ProjectRole role = ((ProjectRole) getCurrentRowObject());
			return "role_" + role.getId();
		}
	};

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private UserManager userManager;

	@Autowired
	private UsersAndGroupsController usersAndGroupsController;

	@Autowired
	private EditProjectValidator editProjectValidator;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private ScheduledJobManager scheduledJobManager;

	@Autowired
	private DefaultTemplateFileLoader helper;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private BranchSupport branchSupport;

	/**
	 * Builds the model for the project settings page. It is used both for the first display and to
	 * redisplay the form after a rejected or failed save, so it must work with an unsaved, edited
	 * project clone.
	 */
	protected String showSettings(final HttpServletRequest request, final UserDto user, final ProjectDto project, final String options, final Model model) {
		model.addAttribute("project", project);
		model.addAttribute("options", options);

		// Display a list of the possible membership roles
		addRoleInfo(request.getLocale(), model, user, project, ProjectDao.MEMBERSHIP_ACCEPTED, false);

		// default project role
		model.addAttribute("defaultMemberRole", projectManager.getProjectRole(user, project.getId(), project.getDefaultMemberRoleId()));

		model.addAttribute("ANYBODY_CAN_JOIN_WITHOUT_APPROVAL", "*");
		model.addAttribute("ANYBODY_CAN_JOIN_WITH_APPROVAL", "A");

		// getting scheduled jobs
		model.addAttribute("scheduledJobs", toJSONString(scheduledJobManager.describeJobs(request.getLocale(), project)));

		// A redisplay after a failed save keeps the existing upload conversation, so files already
		// uploaded in this form are not lost.
		if (!model.asMap().containsKey("uploadConversationId")) {
			model.addAttribute("uploadConversationId", UploadStorage.newConversationId());
		}

		// Menu configuration is optional; any failure here is swallowed and the page renders
		// without the menu tab selection.
		try {
			final ToolMenuRenderer toolMenuRenderer = ControllerUtils.getSpringBean(request, "toolMenuRenderer", ToolMenuRenderer.class);
			if (toolMenuRenderer != null) {
				final List<ActionItem> menuItems = toolMenuRenderer.getTabsConfigurableForProject(request);
				final Set<String> disabledItems = ToolMenuRenderer.getDisabledMenuItems(project);
				final Map<String, Boolean> selectedItems = new HashMap(menuItems.size());
				for (final ActionItem menuItem : menuItems) {
					selectedItems.put(menuItem.getId(), !disabledItems.contains(menuItem.getId()));
				}
				model.addAttribute("menuItems", menuItems);
				model.addAttribute("selectedItems", selectedItems);
			}
		} catch (Exception e) {
			// ignore
		}

		final List<ArtifactDto> uploadedProjectIcons = helper.getDirContents(request, ".codeBeamer/Project Icons", null);
		final List<String> uploadedProjectImageIds = new ArrayList<String>();
		// Icon ids are turned into strings for the view; a null id stays null.
		CollectionUtils.collect(PersistenceUtils.grabIds(new Collection[]{uploadedProjectIcons}), new Transformer() {
			@Override
			public Object transform(Object number) {
				return number == null ? null : number.toString();
			}
		}, uploadedProjectImageIds);
		model.addAttribute("uploadedIconIds", uploadedProjectImageIds);

		Object selectedIcon = project.getAttribute("predefinedIcon");
		// Falls back to "icon_globe" when no icon was chosen, so the check below always passes.
		selectedIcon = selectedIcon == null ? "icon_globe" : selectedIcon;
		if (selectedIcon != null) {
			model.addAttribute("selectedIcon", selectedIcon);
		}

		final Object projectStatus = project.getAttribute("projectStatus");
		if (projectStatus != null) {
			model.addAttribute("projectStatus", projectStatus);
		}

		for (final CustomAttribute attribute : CustomAttribute.values()) {
			final String fieldName = attribute.getFieldName();
			final Object value = project.getAttribute(fieldName);
			if (value != null) {
				model.addAttribute(fieldName, value);
			}
		}

		model.addAttribute("assocTypes", toJSONString(ResponseViewHandler.prepare(AssociationDaoImpl.getInstance().findTypes(),
				"NamedDto",
				user, request, request.getLocale(),
				projectManager.getMessageSource())));

		model.addAttribute("trackerItemFilters", TrackerItemFlagsOption.LIST);

		final List<String> predefinedIcons = ProjectProperties.getPredefinedIconNames(applicationContext);
		model.addAttribute("predefinedIcons", predefinedIcons);

		if (project.isDeleted()) {
			final List<TrackerDto> derivedTrackers = projectManager.findDerivedTrackers(project);
			model.addAttribute("derivedTrackers", derivedTrackers);
		}
		model.addAttribute("roleTableDecorator", TABLE_DECORATOR);

		final EntityCache cache = EntityCache.getInstance(user);
		if (userManager.getLicenseCode().isEnabled("userGroups") && cache.hasPermission(UserPermission.account_role_view)) {
			final List<UserGroup> groups = userManager.getUserGroups();
			model.addAttribute("groups", groups);

			final List<Integer> groupConstraints = project.getMembersipGroupConstraints();
			// The map is keyed and valued by the same group id so the view can test membership by
			// key lookup.
			final Map<Integer, Integer> groupConstraintLookup = new HashMap<Integer, Integer>();
			for (final Integer groupId : groupConstraints) {
				groupConstraintLookup.put(groupId, groupId);
			}
			model.addAttribute("groupConstraintLookup", groupConstraintLookup);
		}

		// A license problem does not stop the page; it is only shown as a local error message.
		try {
			projectManager.checkLicense(null, project);
		} catch (final ProjectLicenseException ex) {
			GlobalMessages.getLocalMessages(request).error(ex);
		}

		model.addAttribute("hasBranchingLicense", branchSupport.hasBranchingLicense());

		model.addAttribute("wikiNavigationBarVisible", project.isWikiNavigationBarVisible());

		return "/admin/project/main.jsp";
	}

	/**
	 * Applies the settings form to a clone of the cached project and saves it. Validation failures
	 * redisplay the form with the edited clone, while other exceptions are reported as messages
	 * and the stored project is reloaded.
	 */
	@RequestMapping(value="/proj/admin/settings.spr", method=RequestMethod.POST)
	public String updateSettings(final HttpServletRequest request, @RequestParam("proj_id") final Integer projectId, @RequestParam("version") final Integer version,
			@RequestParam(value="options", required=false) final String options, final Model model) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);
		ProjectDto project = cache.getProject(projectId);

		if (request.getParameter("_cancel") == null) {
			// setOptions returns the previous options, which the finally block puts back so the
			// cache is not left in this request's mode.
			final EnumSet<EntityCache.Option> orig = cache.setOptions(EntityCache.PROJECT_TYPE, EnumSetHandler.decode(EntityCache.Option.class, options));
			try {
				if (!cache.hasPermission(project, ProjectPermission.project_admin)) {
					throw new AccessRightsException(projectManager
							.getText(request, "proj.admin.permission.denied", "The user {0} is not authorized to administer the project.", user != null ? user.getName() : "--"));
				}
				// Edits go to a clone so the cached instance is not changed unless the update
				// succeeds.
				project = project.clone();
				// The version submitted with the form is carried into the update.
				project.setVersion(version);
				String name = StringUtils.trimToNull(request.getParameter("name"));
				if (name != null) {
					project.setName(name);
				}
				String keyName = request.getParameter("keyName");
				if (keyName != null) {
					project.setKeyName(StringUtils.trimToNull(keyName));
				}
				String description = request.getParameter("description");
				if (description != null) {
					project.setDescription(StringUtils.trimToNull(description));
				}
				String descriptionFormat = request.getParameter("descriptionFormat");
				if (descriptionFormat != null) {
					project.setDescriptionFormat(StringUtils.trimToNull(descriptionFormat));
				}
				String category = request.getParameter("category");
				if (category != null) {
					project.setCategory(normalizeCategory(request.getLocale(), category));
				}
				String status = request.getParameter("status");
				if (status != null) {
					project.setStatus(StringUtils.trimToNull(status));
				}
				String startDate = request.getParameter("startDate");
				if (startDate != null) {
					project.setStartDate(FancyDate.getInstance(StringUtils.trimToNull(startDate), user, request.getLocale()));
				}
				String endDate = request.getParameter("endDate");
				if (endDate != null) {
					project.setEndDate(FancyDate.getInstance(StringUtils.trimToNull(endDate), user, request.getLocale()));
				}
				String defaultMemberRoleStr = request.getParameter("defaultMemberRoleId");
				if (defaultMemberRoleStr != null) {
					// The role is looked up within this project; a blank or unknown id clears the
					// default member role.
					ProjectRole defaultMemberRole = projectManager.getProjectRole(user, projectId, NumberUtils.createInteger(StringUtils.trimToNull(defaultMemberRoleStr)));
					project.setDefaultMemberRoleId(defaultMemberRole != null ? defaultMemberRole.getId() : null);
				}
				String propagation = request.getParameter("propagation");
				if (propagation != null) {
					// Only "*" (join without approval) and "A" (join with approval) are kept,
					// matching the constants passed to the page.
					if ("*".equals(propagation)) {
						project.setPropagation("*");
					} else if ("A".equals(propagation)) {
						project.setPropagation("A");
					} else {
						// any other value means no automatic joining
						project.setPropagation(null);
					}
				}

				String membershipGroupConstaints = request.getParameter("membersipGroupConstraints");
				if (membershipGroupConstaints != null) {
					// An empty parameter yields no valid ids and so clears all group constraints;
					// non-numeric entries are dropped silently.
					String[] groupIds = membershipGroupConstaints.split(",");
					List<Integer> validGroupIds = new ArrayList<Integer>();
					for (String groupId : groupIds) {
						if (NumberUtils.isNumber(groupId)) {
							validGroupIds.add(Integer.valueOf(groupId));
						}
					}
					project.setMembersipGroupConstraints(validGroupIds);
				}

				String predefinedIcon = StringUtils.trimToNull(request.getParameter("predefinedIcon"));
				if (predefinedIcon != null) {
					project.setAttribute("predefinedIcon", predefinedIcon);
				}
				String projectStatus = StringUtils.trimToNull(request.getParameter("projectStatus"));
				if (projectStatus != null) {
					project.setAttribute("projectStatus", projectStatus);
				}
				if (projectStatus != null) {
					// The alert status requires the "status" parameter to be non-blank; the check
					// uses that parameter, not the stored status.
					if (projectStatus.equals("alert") && StringUtils.trimToNull(status) == null) {
						throw new IllegalArgumentException(projectManager.getText(request, "project.admin.validation.description", "Description is mandatory if Alert status is selected!"));
					}
				}
				String scheduledJobs = StringUtils.trimToNull(request.getParameter("scheduledJobs"));
				if (scheduledJobs != null) {
					scheduledJobManager.setJobs(project, parseJSON(scheduledJobs));
				}

				for (final CustomAttribute attribute : CustomAttribute.values()) {
					final String fieldName = attribute.getFieldName();
					final String value = StringUtils.trim(request.getParameter(fieldName));
					// For these four fields a missing parameter fails isNumeric and aborts the
					// whole save, while an empty value passes and is stored as an empty string.
					// Estimated cost has no numeric check.
					if (fieldName.equals("estimatedTime") || fieldName.equals("spentTime") || fieldName.equals("estimatedBudget") || fieldName.equals("spentBudget")) {
						if (!StringUtils.isNumeric(value)) {
							throw new IllegalArgumentException(projectManager.getText(request, "project.admin.validation.times", "Estimated and spent time must be valid integers!"));
						}
					}
					if (value != null) {
						project.setAttribute(fieldName, value);
					}
				}

				boolean doUpdate = true;
				// Automatic joining needs both a default role for new members and a description,
				// which serves as the participation conditions. Errors are collected, but the
				// remaining steps still run.
				if ("A".equals(project.getPropagation()) || "*".equals(project.getPropagation())) {
					if (project.getDefaultMemberRoleId() == null) {
						GlobalMessages.getLocalMessages(request).error("project.assignNewMembersToRole.required");
						doUpdate = false;
					}
					if (StringUtils.trimToNull(project.getDescription()) == null) {
						GlobalMessages.getLocalMessages(request).error("project.participationConditions.required");
						doUpdate = false;
					}
				}

				project.setTemplate(Boolean.parseBoolean(request.getParameter("template")));
				project.setClosed(Boolean.parseBoolean(request.getParameter("closed")));
				// The project is marked deleted when "deleted" is true or REMOVE was pressed,
				// unless RESTORE was also sent, which always wins.
				project.setDeleted((Boolean.parseBoolean(request.getParameter("deleted")) || request.getParameter("REMOVE") != null) && request.getParameter("RESTORE") == null);

				try {
					final ToolMenuRenderer toolMenuRenderer = ControllerUtils.getSpringBean(request, "toolMenuRenderer", ToolMenuRenderer.class);
					if (toolMenuRenderer != null) {
						final String[] selectedItems = request.getParameterValues("menuItems");
						final List<ActionItem> menuItems = toolMenuRenderer.getTabsConfigurableForProject(request);
						Set<String> disabledItems = ToolMenuRenderer.getDisabledMenuItems(project);
						// Disabled entries for tabs outside the configurable list are kept as they
						// are; the configurable ones are rebuilt from the checkboxes below.
						if (disabledItems.size() > 0) {
							for (final ActionItem menuItem : menuItems) {
								disabledItems.remove(menuItem.getId());
							}
						}
						for (final ActionItem menuItem : menuItems) {
							// An unchecked tab, or no "menuItems" at all, disables the tab, so
							// submitting without the checkboxes disables every configurable tab.
							if (!ArrayUtils.contains(selectedItems, menuItem.getId())) {
								if (disabledItems.isEmpty()) {
									disabledItems = new HashSet(4);
								}
								disabledItems.add(menuItem.getId());
							}
						}
						// Disabled tab ids are stored comma-joined, or null when none are
						// disabled.
						project.setUnusedBlb1(disabledItems.size() > 0 ? StringUtils.join(disabledItems, ',') : null);
					}
				} catch (final Exception e) {
					// ignore
				}

				final String wikiNavigationBarVisible = StringUtils.trimToNull(request.getParameter("wikiNavigationBarVisible"));
				project.setWikiNavigationBarVisible(wikiNavigationBarVisible != null ? Boolean.TRUE : Boolean.FALSE);

				// Uploads are only stored when the basic fields are valid, even if doUpdate is
				// already false, so icons may be created while the project save is then skipped.
				final boolean valid = editProjectValidator.validateBasicProjectFields(request, projectId);
				if (valid) {
					String uploadConversationId = request.getParameter("uploadConversationId");
					if (uploadConversationId != null) {
						final ArtifactDto iconDIrectory = helper.findOrCreateDocumentManagementDirectory(request, ".codeBeamer/Project Icons");
						final UploadStorage.UploadConversation uploads = UploadStorage.getInstance().getConversation(user,
								uploadConversationId,
								request);
						if (uploads != null && !uploads.isEmpty()) {
							final Map<String, File> filesMap = uploads.getFilesMap();
							for (Map.Entry<String, File> entry : filesMap.entrySet()) {
								final ArtifactDto upload = new ArtifactDto();
								upload.setName(entry.getKey());
								upload.setProject(iconDIrectory.getProject());
								upload.setParent(iconDIrectory);
								upload.setTypeId(1);
								try {
									artifactManager.create(user, upload, new BinaryStreamDto(entry.getKey(), null, new FileInputStream(entry.getValue())), request);

									// Each stored upload becomes the selected icon, so with
									// several files the one processed last wins. A failed upload
									// is only logged and skipped.
									project.setAttribute("predefinedIcon", upload.getId().toString());

								} catch (Exception e) {
									logger.warn(e);
								}
							}
							// The conversation is disposed after the loop whether or not
							// individual uploads succeeded.
							uploads.dispose();
						}
					}
				}
				// Both the validator result and the propagation checks must pass before saving.
				doUpdate = valid && doUpdate;

				if (!doUpdate) {
					// This returns the edited clone so the user's input is shown again rather than
					// the stored values.
					return showSettings(request, user, project, options, model);
				}

				try {
					projectManager.update(user, project, new ActionData<>(request));
					ControllerUtils.setCurrentProject(request, project);
					GlobalMessages.getInstance(request).notification("ajax.changes.successfully.saved");
				} catch (Exception ex) {
					GlobalMessages.getInstance(request).error("errors.message", StringUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage());
				}
			} catch (Exception ex) {
				GlobalMessages.getInstance(request).error("errors.message", StringUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage());
			} finally {
				// Always restores the cache options, including when the method returns early to
				// redisplay the form.
				cache.setOptions(EntityCache.PROJECT_TYPE, orig);
			}

			// This defaults to IgnoreDeletedFlag so the reload can still find a project that this
			// request just marked deleted.
			return showSettings(request, projectId, StringUtils.defaultIfEmpty(options, EntityCache.Option.IgnoreDeletedFlag.name()), model);
		}
		// Cancelling on a deleted project stays on the settings page instead of redirecting to the
		// project.
		if (project.isDeleted()) {
			model.addAttribute("deletedProjectCancelled", Boolean.TRUE);
			return showSettings(request, projectId, StringUtils.defaultIfEmpty(options, EntityCache.Option.IgnoreDeletedFlag.name()), model);
		}
		return "redirect:" + project.getUrlLink();
	}

	/**
	 * Labels are escaped for JavaScript because they are written into script. The value stays the
	 * untranslated category key.
	 */
	public List<LabelValueBean> getProjectCategories(final Locale locale) {
		final List<LabelValueBean> result = new ArrayList<LabelValueBean>(categories.size());
		for (final String category : categories) {
			result.add(new LabelValueBean(StringEscapeUtils.escapeJavaScript(projectManager.getText(locale, "project.category." + category + ".label", category)), category));
		}
		// Sort by localized label
		Collections.sort(result, new Comparator<LabelValueBean>() {
			Collator collator = Collator.getInstance(locale);

			@Override
			public int compare(final LabelValueBean category1, final LabelValueBean category2) {
				return collator.compare(category1.getLabel(), category2.getLabel());
			}
		});
		return result;
	}

	public List<DescribeableDto> getProjectPermissions(final Locale locale) {
		return usersAndGroupsController.getPermissions(locale, ProjectPermission.class, ProjectPermission.values());
	}

	/**
	 * Maps a localized label typed or chosen by the user back to its predefined key, ignoring
	 * case. Example: the English label "office" becomes "Office". Unknown text is kept as trimmed,
	 * and blank input becomes null.
	 */
	protected String normalizeCategory(Locale locale, String category) {
		category = StringUtils.trimToNull(category);
		if (category != null) {
			for (final String predefined : categories) {
				if (StringUtils.equalsIgnoreCase(category, projectManager.getText(locale, "project.category." + predefined + ".label", predefined))) {
					category = predefined;
					break;
				}
			}
		}
		return category;
	}
}
