/*
 * Serves the Slack side of the chat integration. One endpoint fills Slack dropdown menus that load
 * options from an external source, and two endpoints handle the OAuth redirect that links a Slack
 * account to the current user. The dropdown endpoint parses the JSON payload and splits its
 * callback id into a menu kind and an optional numeric id. It then hands off to one private option
 * builder, which filters candidates by the typed text and keeps at most 100 entries. The OAuth
 * endpoint exchanges the redirect code at oauth.access and then writes or refreshes the Slack user
 * id and token user settings. Every OAuth outcome is reported through GlobalMessages and returns
 * "/".
 */
package com.oblavel.codebeamer.controller.chatops.slack;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.chatops.ChatOpsMessageSupport;
import com.oblavel.codebeamer.chatops.slack.SlackRestApi;
import com.oblavel.codebeamer.chatops.slack.config.SlackWorkspaceConfig;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAction;
import com.oblavel.codebeamer.chatops.slack.vo.SlackAuthResponse;
import com.oblavel.codebeamer.chatops.slack.vo.SlackExternalDatasourceRequest;
import com.oblavel.codebeamer.chatops.slack.vo.SlackMenuOption;
import com.oblavel.codebeamer.chatops.slack.vo.SlackOptionGroup;
import com.oblavel.codebeamer.chatops.slack.vo.SlackUserInfoResponse;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.LocalString;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class SlackController {
	private static final Logger logger = Logger.getLogger(SlackController.class);

	@Autowired
	private UserDao userDao;
	
	@Autowired
	private TrackerManager trackerManager;
	
	@Autowired
	private ProjectManager projectManager;
	
	@Autowired
	private TrackerItemManager trackerItemManager;
	
	@Autowired
	private UserSettingSupport userSettingSupport;
	
	@Autowired
	private MessageSource messageSource;
	
	@Autowired
	private EntityReferenceManager entityReferenceManager;
	
	@Autowired
	private ChatOpsMessageSupport chatOpsMessageSupport;
	
	@Autowired
	private SlackRestApi slackRestApi;

	/**
	 * One static ObjectMapper parses both the dropdown payloads and the oauth.access response
	 * bodies for every request.
	 */
	private static ObjectMapper mapper = new ObjectMapper();

	/**
	 * Builds flat menu options from every project the user can see. A project matches when the
	 * filter is blank, or when the filter is a case-insensitive substring of its name or of its
	 * non-blank key. The option text is "KEY Name", or just the name when the key is blank, and
	 * the value is the project id as a string. Example: key "ABC", name "Alpha", filter "al" gives
	 * text "ABC Alpha". A null or empty project list returns an empty list, never null.
	 */
	private List<SlackMenuOption> getProjectOptions( final HttpServletRequest request, final UserDto user, final String filter ) {
		final List<ProjectDto> allProjects = projectManager.findAll( user );
		List<SlackMenuOption> options = new ArrayList<SlackMenuOption>();
		if ( ( allProjects != null ) && ( !allProjects.isEmpty() ) ) {
			for ( final ProjectDto project : allProjects ) {
				if ( StringUtils.isBlank( filter ) ||
						( project.getName().toLowerCase().contains( filter.toLowerCase() ) ) ||
						( StringUtils.isNotBlank( project.getKeyName() ) && project.getKeyName().toLowerCase().contains( filter.toLowerCase() ) ) ) {
					final String optionName = ( ( StringUtils.isBlank( project.getKeyName() ) ) ? "" : project.getKeyName() + " " ) + project.getName();
					final SlackMenuOption option = new SlackMenuOption( optionName, project.getId().toString() );
					options.add( option );
				}
			}
			// Keeps only the first 100 matches, in the order the manager returned them. subList
			// gives a view backed by the full list, not a copy.
			if ( options.size() > 100 ) {
				options = options.subList( 0, 100 );
			}
			return options;
		}
		return options;
	}

	/**
	 * Same filtering and capping as the project options, but limited to trackers of the
	 * CHATOPS_CREATE_TYPES in one project. projectId is the numeric part of the callback id and
	 * reaches findByProjectAndTypes unchanged, including null when that part was absent or not a
	 * number. The key is always prefixed to the text, with no blank check.
	 */
	private List<SlackMenuOption> getTrackerOptions( final HttpServletRequest request, final UserDto user, final Integer projectId, final String filter ) {
		final List<TrackerDto> trackers = trackerManager.findByProjectAndTypes( user, projectId, TrackerTypeDto.CHATOPS_CREATE_TYPES );
		List<SlackMenuOption> options = new ArrayList<SlackMenuOption>();
		if ( ( trackers != null ) && ( !trackers.isEmpty() ) ) {
			for ( final TrackerDto tracker : trackers ) {
				if ( StringUtils.isBlank( filter ) || ( tracker.getName().toLowerCase().contains( filter.toLowerCase() ) ) || ( tracker.getKeyName().toLowerCase().contains( filter.toLowerCase() ) ) ) {
					final String optionName = tracker.getKeyName() + " " + tracker.getName();
					final SlackMenuOption option = new SlackMenuOption( optionName, tracker.getId().toString() );
					options.add( option );
				}
			}
			if ( options.size() > 100 ) {
				options = options.subList( 0, 100 );
			}
			return options;
		}
		return options;
	}

	/**
	 * Builds grouped options for the item's "assigned to" field. Returns null when the item's
	 * layout lacks that field. Candidate roles, groups and users are loaded only for the member
	 * types the field allows. Option values carry a "role:", "group:" or "user:" prefix before the
	 * id, so one dropdown can mix all three kinds. Candidates already in the item's assignee list
	 * get a check-mark emoji prefix and move into a separate group shown first.
	 */
	private List<SlackOptionGroup> getAssignToOptions( final HttpServletRequest request, final UserDto user, final TrackerItemDto workItem, final String filter ) {
		final EntityCache cache = EntityCache.getInstance(user);
		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);
		final ReadOnlyLayoutDto layout = resolver.getItemLayout(workItem);
		// 5: the "assigned to" field
		final TrackerLayoutLabelDto assignToField = layout.getField(TrackerLayoutLabelDto.ASSIGNED_TO_LABEL_ID);
		if (assignToField == null) {
			logger.warn(workItem + " does not have this field: " + 5);
			return null;
		}
		final TrackerDto tracker = workItem.getTracker();
		final ProjectDto project = tracker.getProject();
		// Copying into a fresh list lets the contains checks below run even when the item has no
		// assignees and getAssignedTo returns null.
		final List<NamedDto> assignedTo = new ArrayList<NamedDto>();
		final List<? extends NamedDto> existingAssigns = workItem.getAssignedTo();
		if (existingAssigns != null) {
			assignedTo.addAll(existingAssigns);
		}
		// These start empty, so the loops below run zero times for any member type the field does
		// not allow.
		List<ProjectRole> projectRoles = new ArrayList<ProjectRole>();
		Set<UserGroup> userGroups = new HashSet<UserGroup>();
		List<UserDto> projectUsers = new ArrayList<UserDto>();

		// member types: 8 = roles, 4 = groups, 2 = users
		if (assignToField.allowsMemberType(TrackerLayoutLabelDto.MEMBER_TYPE_ROLE)) {
			projectRoles = projectManager.getProjectRoles(user, project.getId());
		}
		if (assignToField.allowsMemberType(TrackerLayoutLabelDto.MEMBER_TYPE_GROUP)) {
			@SuppressWarnings("unchecked")
			final Map<Integer, Map<RoleDto, List<UserGroup>>> rolesAndGroups = projectManager.getRolesAndGroups(Arrays.asList(project.getId()), null);
			if (rolesAndGroups != null) {
				final Map<RoleDto, List<UserGroup>> groupsToRoles = rolesAndGroups.get(project.getId());
				if (groupsToRoles != null) {
					for(final List<UserGroup> groups : groupsToRoles.values()) {
						userGroups.addAll(groups);
					}
				}
			}
		}
		if (assignToField.allowsMemberType(TrackerLayoutLabelDto.MEMBER_TYPE_USER)) {
			projectUsers = userDao.findByProjectId(user, project.getId());
		}
		List<SlackMenuOption> assignedOptions = new ArrayList<SlackMenuOption>();
		List<SlackMenuOption> roleOptions = new ArrayList<SlackMenuOption>();
		List<SlackMenuOption> groupOptions = new ArrayList<SlackMenuOption>();
		List<SlackMenuOption> userOptions = new ArrayList<SlackMenuOption>();

		for (final ProjectRole role : projectRoles) {
			if ( StringUtils.isBlank( filter ) || role.getName().toLowerCase().contains( filter.toLowerCase() ) ) {
				// Looks up the label under the message key "role.<name>.label" in the request
				// locale and falls back to the raw name when no message exists. The filter is
				// matched against the raw name, not this label.
				final String roleName = messageSource.getMessage( "role." + role.getName() + ".label", null, role.getName(), request.getLocale() );
				final SlackMenuOption roleOption = new SlackMenuOption( roleName, "role:" + role.getId() );
				if (assignedTo.contains( role.getType() ) ) {
					roleOption.setText( ":white_check_mark: " + roleOption.getText() );
					assignedOptions.add( roleOption );
				} else {
					roleOptions.add( roleOption );
				}
			}
		}
		for (final UserGroup userGroup : userGroups) {
			if ( StringUtils.isBlank( filter ) || userGroup.getName().toLowerCase().contains( filter.toLowerCase() ) ) {
				final String userGroupName = messageSource.getMessage( "group." + userGroup.getName() + ".label", null, userGroup.getName(), request.getLocale() );
				final SlackMenuOption userGroupOption = new SlackMenuOption( userGroupName, "group:" + userGroup.getId() );
				if ( assignedTo.contains( userGroup ) ) {
					userGroupOption.setText( ":white_check_mark: " + userGroupOption.getText() );
					assignedOptions.add( userGroupOption );
				} else {
					groupOptions.add( userGroupOption );
				}
			}
		}
		for (final UserDto userDto : projectUsers) {
			// Users are matched by case-sensitive substring of the name, whereas roles and groups
			// above are matched case-insensitively.
			if ( StringUtils.isBlank( filter ) || userDto.getName().contains( filter ) ) {
				final SlackMenuOption userOption = new SlackMenuOption( userDto.getName(), "user:" + userDto.getId() );
				if ( assignedTo.contains( userDto ) ) {
					userOption.setText( ":white_check_mark: " + userOption.getText() );
					assignedOptions.add( userOption );
				} else {
					userOptions.add( userOption );
				}
			}
		}
		// String.compareTo orders by UTF-16 code units, so upper case sorts before lower case. The
		// check-mark prefix is part of the text, but it only ever shares a list with other
		// prefixed entries.
		final Comparator<SlackMenuOption> slackMenuOptionComparator = new Comparator<SlackMenuOption>() {
			@Override
			public int compare( final SlackMenuOption option1, final SlackMenuOption option2 ) {
				return option1.getText().compareTo( option2.getText() );
			}
		};
		Collections.sort( assignedOptions, slackMenuOptionComparator );
		Collections.sort( roleOptions, slackMenuOptionComparator );
		Collections.sort( groupOptions, slackMenuOptionComparator );
		Collections.sort( userOptions, slackMenuOptionComparator );

		// A budget of 100 entries is shared across the groups in a fixed priority: assigned first,
		// then roles, groups and users. Example: 30 assigned, 80 roles, 10 groups and 50 users
		// keep 30 assigned. That leaves 70, so roles are cut to 70. The budget is then 0, so
		// groups and users are cut to empty and left out below.
		int remainingItemCount = 100;
		if ( assignedOptions.size() > remainingItemCount ) {
			assignedOptions = assignedOptions.subList( 0, remainingItemCount );
		}
		remainingItemCount -= assignedOptions.size();
		if ( roleOptions.size() > remainingItemCount ) {
			roleOptions = roleOptions.subList( 0, remainingItemCount );
		}
		remainingItemCount -= roleOptions.size();
		if ( groupOptions.size() > remainingItemCount ) {
			groupOptions = groupOptions.subList( 0, remainingItemCount );
		}
		remainingItemCount -= groupOptions.size();
		if ( userOptions.size() > remainingItemCount ) {
			userOptions = userOptions.subList( 0, remainingItemCount );
		}

		// Empty groups are omitted. Group headings use the user's locale, while the role and group
		// labels above used the request locale.
		final List<SlackOptionGroup> optionGroups = new ArrayList<SlackOptionGroup>();
		if ( !assignedOptions.isEmpty() ) {
			final SlackOptionGroup assignedToGroup = new SlackOptionGroup( messageSource.getMessage( "issue.assignedTo.label", null, user.getLocale() ), assignedOptions );
			optionGroups.add( assignedToGroup );
		}
		if ( !roleOptions.isEmpty() ) {
			final SlackOptionGroup roleOptionGroup = new SlackOptionGroup( messageSource.getMessage( "project.roles.label", null, user.getLocale() ), roleOptions );
			optionGroups.add( roleOptionGroup );
		}
		if ( !groupOptions.isEmpty() ) {
			final SlackOptionGroup groupOptionGroup = new SlackOptionGroup( messageSource.getMessage( "groups.label", null, user.getLocale() ), groupOptions );
			optionGroups.add( groupOptionGroup );
		}
		if ( !userOptions.isEmpty() ) {
			final SlackOptionGroup userOptionGroup = new SlackOptionGroup( messageSource.getMessage( "project.newMember.users.label", null, user.getLocale() ), userOptions );
			optionGroups.add( userOptionGroup );
		}
		return optionGroups;
	}

	/**
	 * Builds flat options for the item's releases (versions) field. Returns null when the item is
	 * not found or its layout lacks the field. Candidates are not filtered here: the typed text
	 * goes to entityReferenceManager together with each reference filter of the field. The option
	 * value is the plain release item id, with no kind prefix.
	 */
	private List<SlackMenuOption> getReleaseOptions( final HttpServletRequest request, final UserDto user, final Integer workItemId ,final String filterText) {
		final TrackerItemDto workItem = trackerItemManager.findById( user, workItemId );
		if ( workItem == null ) {
			logger.warn( "Cannot return the releases as assign targets for external dropdown list because of the missing work item!" );
			return null;
		}
		final EntityCache cache = EntityCache.getInstance(user);
		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);
		final ReadOnlyLayoutDto layout = resolver.getItemLayout(workItem);
		// 31: the releases (versions) field
		final TrackerLayoutLabelDto releasesField = layout.getField(TrackerLayoutLabelDto.VERSION_LABEL_ID);
		if (releasesField == null) {
			logger.warn(workItem + " does not have this field: " + 31);
			return null;		
		}
		final List<NamedDto> modifiableReleases = new ArrayList<NamedDto>();
		final List<? extends NamedDto> assignedReleases = workItem.getVersions();
		if (assignedReleases != null) {
			modifiableReleases.addAll(assignedReleases);
		}
		final List<TrackerItemDto> possibleReleases = new ArrayList<TrackerItemDto>();
		final Collection< ? extends ReferenceFilterDto> filters = releasesField.getReferenceFilters();
		// Only reference filters of tracker-item type are evaluated. Results that are not
		// TrackerItemDto are skipped, and each filter's results are appended in evaluation order.
		for (final ReferenceFilterDto filter : filters) {
			if (EntityCache.TRACKER_ITEM_TYPE.equals(filter.getTypeId())) {
				List<? extends ReferableDto> result = entityReferenceManager.evaluate(user, filter, new LocalString(filterText, user.getLocale()));
				for (final ReferableDto ref : result) {
					if (ref instanceof TrackerItemDto) {
						final TrackerItemDto item = (TrackerItemDto) ref;
						possibleReleases.add(item);
					}
				}
			}
		}
		List<SlackMenuOption> releaseOptions = new ArrayList<SlackMenuOption>();
		for ( final TrackerItemDto release : possibleReleases) {
			final SlackMenuOption releaseOption = new SlackMenuOption( release.getName(), release.getId().toString() );
			// Releases already set on the item get the check-mark prefix but keep their place.
			// There is no separate group or sorting here, unlike the assignee options.
			if ( modifiableReleases.contains( release ) ) {
				releaseOption.setText( ":white_check_mark: " + releaseOption.getText() );
				releaseOptions.add( releaseOption );
			} else {
				releaseOptions.add( releaseOption );
			}
		}
		if ( releaseOptions.size() > 100 ) {
			releaseOptions = releaseOptions.subList( 0, 100 );
		}
		return releaseOptions;
	}

	@RequestMapping(value = "chatops/slack/external-options-load", method = RequestMethod.POST , consumes = "application/x-www-form-urlencoded")
	@ResponseView
	public SlackAction handleDropdownExternalDataSource( final HttpServletRequest request, final HttpServletResponse response, final String payload ) throws JsonParseException, JsonMappingException, IOException {
		final UserDto user = ControllerUtils.getCurrentUser( request );
		final SlackExternalDatasourceRequest externalDatasourceRequest = mapper.readValue( payload, SlackExternalDatasourceRequest.class );
		final String[] callbackParts = externalDatasourceRequest.getCallback_id().split( ":" );
		final String callbackItem = callbackParts[0];
		Integer itemId = null;
		try {
			// A non-numeric id part is swallowed, leaving itemId null rather than failing the
			// request.
			itemId = ( callbackParts.length > 1 ) ? Integer.parseInt( callbackParts[1] ) : null;
		} catch ( final NumberFormatException e ) {
			// not a number
		}
		if ( "assignMessage".equals( callbackItem ) ) {
			// The assign kind loads the item here and returns null when it is not found. The
			// release kind does its own lookup inside getReleaseOptions.
			final TrackerItemDto workItem = trackerItemManager.findById( user, itemId );
			if ( workItem == null ) {
				logger.warn( "There is no Work Item with id: " + itemId + " at external options load endpoint!" );
				return null;
			}
			final SlackAction action = new SlackAction();
			final List<SlackOptionGroup> options = getAssignToOptions( request, user, workItem, externalDatasourceRequest.getValue() );
			action.setOption_groups( options );
			return action;
		} else if ( "createWorkItemProjectSelector".equals( callbackItem ) ) {
			final SlackAction action = new SlackAction();
			final List<SlackMenuOption> options = getProjectOptions( request, user, externalDatasourceRequest.getValue() );
			action.setOptions( options );
			return action;
		} else if (  "createWorkItemTrackerSelector".equals( callbackItem ) ) {
			final SlackAction action = new SlackAction();
			final List<SlackMenuOption> options = getTrackerOptions( request, user, itemId, externalDatasourceRequest.getValue() );
			action.setOptions( options );
			return action;
		} else if ( "assignToReleaseMessage".equals( callbackItem ) ) {
			final SlackAction action = new SlackAction();
			final List<SlackMenuOption> options = getReleaseOptions( request, user, itemId, externalDatasourceRequest.getValue() );
			action.setOptions(options);
			return action;
		} else if ( "searchSettingsMessage".equals( callbackItem ) ) {
			final SlackAction action = new SlackAction();
			final List<SlackMenuOption> options = getProjectOptions( request, user, externalDatasourceRequest.getValue() );
			action.setOptions( options );
			return action;
		} else {
			return null;
		}
	}

	@RequestMapping( value = "connectSlackAccount.spr", method = RequestMethod.GET, params = { "code" } )
	public String connectSlackAccount( final HttpServletRequest request, final HttpServletResponse response, @RequestParam( value = "code", required = true ) final String code, @RequestParam("state") final String state, final Model model ) throws IOException {
		if ( !Config.getSlackConfig().isEnabled() ) {
			logger.warn( "connectSlackAccount.spr is not reachable while slack configuration is disabled" );
			response.sendError( HttpServletResponse.SC_NOT_FOUND );
			return null;
		}
		final String contextPathRoot = "/";
		final UserDto user = ControllerUtils.getCurrentUser( request );
		// try-with-resources closes the HTTP client. Any exception inside, including JSON parsing
		// or the user-info call, is caught below and reported as the generic bind error.
		try ( final CloseableHttpClient httpclient = chatOpsMessageSupport.getHttpClient() ) {
			final SlackWorkspaceConfig workspaceConfig = Config.getSlackConfig().getWorkspaceConfig();
			if ( workspaceConfig == null ) {
				logger.warn( "Slack workspace configuration is missing!" );
				GlobalMessages.getInstance( request ).error( "slack.binduser.error" );
				return contextPathRoot;
			}
			if ( ( workspaceConfig.getClientId() == null ) || ( workspaceConfig.getClientSecret() == null ) ) {
				logger.warn( "Missing clientId or clientSecret of slack workspace configuration!" );
				GlobalMessages.getInstance( request ).error( "slack.binduser.error" );
				return contextPathRoot;
			}
			final StringBuilder sb = new StringBuilder( "https://slack.com/api" ).append( "/oauth.access" );
			sb.append( "?" ).append( "client_id" ).append( "=" ).append( workspaceConfig.getClientId() );
			sb.append( "&" ).append( "client_secret" ).append( "=" ).append( workspaceConfig.getClientSecret() );
			// The code is appended exactly as it arrived on the redirect.
			sb.append( "&" ).append( "code" ).append( "=" ).append( code );
			final String authUrl = sb.toString();
			// The stored Slack user id is read before the exchange, so the branch below can
			// compare it with the user id that oauth.access returns.
			final String existingUserId = userSettingSupport.getUserSetting( user, UserSetting.SLACK_USER_ID );
			final HttpGet get = new HttpGet( authUrl );
			final CloseableHttpResponse res = httpclient.execute( get );
			final String responseBody = EntityUtils.toString( res.getEntity(), "UTF-8" );
			final SlackAuthResponse authResponse = mapper.readValue( responseBody, SlackAuthResponse.class );
			if ( !authResponse.isOk() ) {
				GlobalMessages.getInstance( request ).error( "slack.binduser.error" );
				logger.warn( "Error occurred during /oauth.access call: " + authResponse.getError() );
				return contextPathRoot;
			}
			// There are three cases. With no stored id, the Slack user is looked up, then its id
			// and the new token are both stored, only when the lookup succeeds. When the stored id
			// equals the returned one ignoring case, only the token is refreshed; for example, a
			// stored "U123" matches a returned "u123". Any other id leaves the existing link
			// untouched and reports the existing-account error.
			if ( StringUtils.isBlank( existingUserId ) ) {
				final SlackUserInfoResponse userInfo = slackRestApi.getUserInfo( authResponse.getUser_id() );
				if ( userInfo.isOk() ) {
					userSettingSupport.setUserSetting( user, UserSetting.SLACK_USER_ID, userInfo.getUser().getId() );
					userSettingSupport.setUserSetting( user, UserSetting.SLACK_USER_TOKEN, authResponse.getAccess_token() );
					GlobalMessages.getInstance( request ).notification( "slack.binduser.success" );
				} else {
					logger.warn( "Error occurred during getting information about the new slack user: " + userInfo.getError() );
					GlobalMessages.getInstance( request ).error( "slack.binduser.error" );
				}
			} else if ( existingUserId.equalsIgnoreCase( authResponse.getUser_id() ) ) {
				userSettingSupport.setUserSetting( user, UserSetting.SLACK_USER_TOKEN, authResponse.getAccess_token() );
				GlobalMessages.getInstance( request ).notification( "slack.updateuser.success" );
			} else {
				logger.warn( "There is already a slack user oauth token paired to this codeBeamer account: " + user );
				GlobalMessages.getInstance( request ).error( "slack.binduser.existing.error" );
			}
		} catch ( final Exception e ) {
			GlobalMessages.getInstance( request ).error( "slack.binduser.error" );
			logger.error( e.getMessage(), e );
		}
		return contextPathRoot;
	}

	@RequestMapping( value = "connectSlackAccount.spr", method = RequestMethod.GET, params = { "error" } )
	public String connectSlackAccountDenied( final HttpServletRequest request, final HttpServletResponse response, @RequestParam( value = "error", required = true ) final String error, final Model model ) {
		if ( "access_denied".equals(  error ) ) {
			GlobalMessages.getInstance( request ).error( "slack.binduser.accessdenied" );
		} else {
			GlobalMessages.getInstance( request ).error( "slack.binduser.error" );
		}
		return "/";
	}
}
