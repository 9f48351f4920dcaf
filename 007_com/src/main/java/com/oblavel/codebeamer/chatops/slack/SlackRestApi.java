/*
 * Wraps a set of Slack Web API calls for creating, inspecting, listing and configuring channels,
 * inviting users, posting messages, reading user and team info and opening dialogs. Most methods
 * follow one path: validate the arguments, build a GET URL under SLACK_API_URL (or a POST form)
 * carrying a token, execute it on a fresh HTTP client, read the body as text and map it with the
 * shared static ObjectMapper into a response value object. A successful "ok" response is returned;
 * selected Slack error codes become typed unchecked exceptions that are rethrown past the generic
 * catch, while any other failure is logged and yields null. Boolean flags choose between the
 * groups.* (private) and channels.* (public) endpoints. Calls that act as the app read the bot
 * token from the workspace configuration; the others take the caller's token.
 */
package com.oblavel.codebeamer.chatops.slack;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.chatops.slack.config.SlackWorkspaceConfig;
import com.oblavel.codebeamer.chatops.slack.utils.MissingSlackPermissionScopeException;
import com.oblavel.codebeamer.chatops.slack.utils.SlackChannelNameTakenException;
import com.oblavel.codebeamer.chatops.slack.utils.SlackChannelNameTooLongException;
import com.oblavel.codebeamer.chatops.slack.utils.SlackChannelNamingException;
import com.oblavel.codebeamer.chatops.slack.utils.SlackChannelNotFoundException;
import com.oblavel.codebeamer.chatops.slack.utils.SlackInvalidAuthException;
import com.oblavel.codebeamer.chatops.slack.utils.SlackTokenRevokedException;
import com.oblavel.codebeamer.chatops.slack.vo.Channel;
import com.oblavel.codebeamer.chatops.slack.vo.SlackChannelInviteResponse;
import com.oblavel.codebeamer.chatops.slack.vo.SlackChannelListResponse;
import com.oblavel.codebeamer.chatops.slack.vo.SlackChannelResponse;
import com.oblavel.codebeamer.chatops.slack.vo.SlackDialog;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPayload;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPostMessageResponse;
import com.oblavel.codebeamer.chatops.slack.vo.SlackSetTopicOrPurposeResponse;
import com.oblavel.codebeamer.chatops.slack.vo.SlackTeamInfoResponse;
import com.oblavel.codebeamer.chatops.slack.vo.SlackUserInfoResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Holds no instance fields; the only shared state is the static logger and the static mapper, so
 * calls on one instance do not affect each other.
 */
public class SlackRestApi
{

	private static final Logger logger = Logger.getLogger(SlackRestApi.class);

	public static final String SLACK_API_URL = "https://slack.com/api";
	/**
	 * Compared against String.length() before URL encoding, so a 255-character topic passes even
	 * though its encoded form is longer.
	 */
	public static final int CHANNEL_TOPIC_PURPOSE_MAX_LENGTH = 255;

	/**
	 * One mapper serves every call, both for reading response bodies into value objects and for
	 * writing attachments and dialogs as JSON strings.
	 */
	private static ObjectMapper mapper = new ObjectMapper();


	/**
	 * Returns null for a blank token or name and for any failure not mapped to an exception;
	 * throws before any request when the name is too long or contains whitespace, and throws after
	 * the request for missing_scope, name_taken or token_revoked.
	 */
	public Channel createChannel(String userToken, String channelName, boolean createPrivate)
	{
		if (StringUtils.isBlank(userToken))
		{
			logger.warn("Slack app ouath token is missing! Cannot create channel without it!");
			return null;
		}
		if (StringUtils.isBlank(channelName))
		{
			logger.warn("Cannot create channel without the channel name!");
			return null;
		}
		// A 23-character name throws SlackChannelNameTooLongException carrying maxLength 22; a
		// 22-character name continues to the whitespace check.
		if (channelName.length() > 22)
		{
			logger.warn("Channel name is too long, the maximum channel name length is: " + 22);

			SlackChannelNameTooLongException exception = new SlackChannelNameTooLongException();
			exception.setMaxLength(22);
			throw exception;
		}

		// \s matches spaces, tabs and line breaks, so "team chat" throws a naming exception whose
		// message source code lets the caller show a localized text.
		Pattern whiteSpacePattern = Pattern.compile("\\s");
		if (whiteSpacePattern.matcher(channelName).find())
		{
			logger.warn("Channel name cannot contain whitespace characters!");

			SlackChannelNamingException exception = new SlackChannelNamingException(
					"The channel's name cannot contain whitespace characters!");
			exception.setErrorMessageSourceCode("slack.createchannel.spaceInName");
			throw exception;
		}

		// The endpoint and the field read from the response both follow createPrivate, so a
		// private channel is read from the group field and a public one from the channel field.
		StringBuilder sb = new StringBuilder(SLACK_API_URL);
		if (createPrivate)
			sb.append("/groups.create");
		else
			sb.append("/channels.create");
		sb.append("?token=").append(userToken).append("&name=").append(channelName);

		try (CloseableHttpClient httpclient = getHttpClient())
		{
			HttpGet get = new HttpGet(sb.toString());
			CloseableHttpResponse res = httpclient.execute(get);
			String responseBody = EntityUtils.toString(res.getEntity(), "UTF-8");

			SlackChannelResponse response = mapper.readValue(responseBody, SlackChannelResponse.class);
			if (response.isOk())
			{
				if (createPrivate)
					return response.getGroup();
				else
					return response.getChannel();
			}
			else {
				String method = createPrivate ? "groups.create" : "channels.create";
				logger.warn(method + " were unsuccessful, response: " + response);

				// The reported permissions are the read and write scopes for the channel type
				// requested.
				if ("missing_scope".equalsIgnoreCase(response.getError()))
				{
					/*
					create a private channel: groups:read & groups:write
					create a public channel: channels:read & channels:write
					 */
					MissingSlackPermissionScopeException exception = new MissingSlackPermissionScopeException();
					if (createPrivate)
						exception.setMissingPermissions(Arrays.asList("groups:read", "groups:write"));
					else
						exception.setMissingPermissions(Arrays.asList("channels:read", "channels:write"));

					throw exception;
				}
				if ("name_taken".equalsIgnoreCase(response.getError()))
				{
					throw new SlackChannelNameTakenException();
				}
				if ("token_revoked".equalsIgnoreCase(response.getError()))
				{
					throw new SlackTokenRevokedException();
				}
			}
		}
		catch (MissingSlackPermissionScopeException | SlackChannelNameTakenException | SlackTokenRevokedException exception)
		{
			throw exception;
		}
		catch (Exception e)
		{
			logger.warn(e.getMessage(), e);
		}
		// Reached for a non-ok response whose error code is not mapped above, and after any logged
		// exception such as a network or JSON parsing failure.
		return null;
	}

	/**
	 * Returns the channel or group object on success, null for blank inputs or unmapped failures,
	 * and throws for missing_scope, channel_not_found and token_revoked.
	 */
	public Channel getChannelInfo(String userToken, String channelId, boolean privateChannel)
	{
		if (StringUtils.isBlank(userToken))
		{
			logger.warn("Slack user ouath token is missing! Cannot get channel info without it!");
			return null;
		}
		if (StringUtils.isBlank(channelId))
		{
			logger.warn("Channel ID is missing! Cannot get channel info without it!");
			return null;
		}

		StringBuilder sb = new StringBuilder(SLACK_API_URL);
		if (privateChannel)
			sb.append("/groups.info");
		else
			sb.append("/channels.info");
		sb.append("?token=").append(userToken).append("&channel=").append(channelId);

		try (CloseableHttpClient httpclient = getHttpClient())
		{
			HttpGet get = new HttpGet(sb.toString());
			CloseableHttpResponse res = httpclient.execute(get);
			String responseBody = EntityUtils.toString(res.getEntity(), "UTF-8");

			SlackChannelResponse response = mapper.readValue(responseBody, SlackChannelResponse.class);
			if (response.isOk())
			{
				if (privateChannel)
					return response.getGroup();
				else
					return response.getChannel();
			}
			else
			{
				String method = privateChannel ? "groups.info" : "channels.info";
				logger.warn(method + " were unsuccessful with channel id: <" + channelId
						+ "> response: " + response);

				// Only the read scope of the matching channel type is reported here, unlike the
				// create and update calls, which report read and write.
				if ("missing_scope".equalsIgnoreCase(response.getError()))
				{
					/*
					get info about a private channel: groups:read
					get info about a public channel: channels:read
					 */
					MissingSlackPermissionScopeException exception = new MissingSlackPermissionScopeException();
					if (privateChannel)
						exception.setMissingPermissions(Arrays.asList("groups:read"));
					else
						exception.setMissingPermissions(Arrays.asList("channels:read"));

					throw exception;
				}
				if ("channel_not_found".equalsIgnoreCase(response.getError()))
				{
					throw new SlackChannelNotFoundException();
				}
				if ("token_revoked".equalsIgnoreCase(response.getError()))
				{
					throw new SlackTokenRevokedException();
				}
			}
		}
		catch (MissingSlackPermissionScopeException | SlackTokenRevokedException | SlackChannelNotFoundException exception)
		{
			throw exception;
		}
		catch (Exception e)
		{
			logger.warn(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns the groups list for private channels or the channels list for public ones, straight
	 * from the response.
	 */
	public List<Channel> getChannelList(String userToken, boolean privateChannels)
	{
		if (StringUtils.isBlank(userToken))
		{
			logger.warn("Slack app ouath token is missing! Cannot get channel list without it!");
			return null;
		}

		StringBuilder sb = new StringBuilder(SLACK_API_URL);
		if (privateChannels)
			sb.append("/groups.list");
		else
			sb.append("/channels.list");
		sb.append("?token=").append(userToken);
		// Only the private list request sends exclude_archived=true; the public list request
		// carries no such flag.
		if (privateChannels)
			sb.append("&exclude_archived=true");

		try (CloseableHttpClient httpclient = getHttpClient())
		{
			HttpGet get = new HttpGet(sb.toString());
			CloseableHttpResponse res = httpclient.execute(get);
			String responseBody = EntityUtils.toString(res.getEntity(), "UTF-8");

			SlackChannelListResponse response = mapper.readValue(responseBody, SlackChannelListResponse.class);
			if (response.isOk())
			{
				if (privateChannels)
					return response.getGroups();
				else
					return response.getChannels();
			}
			else {
				String method = privateChannels ? "groups.list" : "channels.list";
				logger.warn(method + " were unsuccessful, response: " + response);

				// missing_scope reports both read and write scopes of the requested type, as the
				// create call does.
				if ("missing_scope".equalsIgnoreCase(response.getError()))
				{
					MissingSlackPermissionScopeException exception = new MissingSlackPermissionScopeException();
					if (privateChannels)
						exception.setMissingPermissions(Arrays.asList("groups:read", "groups:write"));
					else
						exception.setMissingPermissions(Arrays.asList("channels:read", "channels:write"));

					throw exception;
				}
				if ("token_revoked".equalsIgnoreCase(response.getError()))
				{
					throw new SlackTokenRevokedException();
				}
				// invalid_auth gets its own exception here, while createChannel maps this code to
				// nothing and returns null.
				if ("invalid_auth".equalsIgnoreCase(response.getError()))
				{
					throw new SlackInvalidAuthException();
				}
			}
		}
		catch (MissingSlackPermissionScopeException | SlackTokenRevokedException | SlackInvalidAuthException exception)
		{
			throw exception;
		}
		catch (Exception e)
		{
			logger.warn(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Always uses the bot token from the workspace configuration rather than a caller-supplied
	 * token.
	 */
	public SlackUserInfoResponse getUserInfo(String chatOpsUserId)
	{
		SlackWorkspaceConfig workspaceConfig = Config.getSlackConfig().getWorkspaceConfig();
		if (workspaceConfig == null)
		{
			logger.warn("Slack workspace configuration is missing!");
			return null;
		}
		if (StringUtils.isBlank(chatOpsUserId))
		{
			logger.warn("Cannot get user info without slack user ID!");
			return null;
		}
		if (workspaceConfig.getBotOauthToken() == null)
		{
			logger.warn("Slack app's bot ouath token is missing!");
			return null;
		}

		StringBuilder sb = new StringBuilder(SLACK_API_URL).append("/users.info").append("?token=")
				.append(workspaceConfig.getBotOauthToken()).append("&user=").append(chatOpsUserId);

		try (CloseableHttpClient httpclient = getHttpClient())
		{
			HttpGet get = new HttpGet(sb.toString());
			CloseableHttpResponse res = httpclient.execute(get);
			String responseBody = EntityUtils.toString(res.getEntity(), "UTF-8");

			// The parsed response is returned without checking its ok flag, so a Slack-side error
			// still comes back as an object and the caller must inspect it; null means bad input,
			// missing configuration or an exception.
			SlackUserInfoResponse userInfo = mapper.readValue(responseBody, SlackUserInfoResponse.class);

			return userInfo;
		}
		catch (Exception e)
		{
			logger.warn(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Checks that a token works for the workspace: success returns the team info, invalid_auth and
	 * missing_scope throw, and any other error code or exception returns null.
	 */
	public SlackTeamInfoResponse getTeamInfo(String oauthToken)
	{
		if (StringUtils.isBlank(oauthToken))
		{
			logger.warn("Cannot get team info without user or bot token!");
			return null;
		}

		StringBuilder sb = new StringBuilder(SlackRestApi.SLACK_API_URL).append("/team.info")
				.append("?token=").append(oauthToken);

		// Builds its client with HttpClients.createDefault directly, so overriding getHttpClient
		// does not change this call.
		try (CloseableHttpClient httpclient = HttpClients.createDefault())
		{
			HttpGet get = new HttpGet(sb.toString());
			CloseableHttpResponse res = httpclient.execute(get);

			String responseBody = EntityUtils.toString(res.getEntity(), "UTF-8");

			SlackTeamInfoResponse teamInfo = mapper.readValue(responseBody, SlackTeamInfoResponse.class);
			if (teamInfo.isOk())
			{
				return teamInfo;
			}
			else
			{
				if ("invalid_auth".equalsIgnoreCase(teamInfo.getError()))
				{
					throw new SlackInvalidAuthException();
				}
				else if ("missing_scope".equalsIgnoreCase(teamInfo.getError()))
				{
					// A token beginning with "xoxb" is a bot token: its exception carries the
					// single scope Slack named as needed; any other token gets a message key
					// saying a user token was supplied, with no permission list.
					if (oauthToken.startsWith("xoxb")) // bot token was provided
					{
						MissingSlackPermissionScopeException missingPermException = new MissingSlackPermissionScopeException(
								"slack.permissions.validateToken.missingPermission");
						missingPermException.setMissingPermissions(Collections.singletonList(teamInfo.getNeeded()));
						throw missingPermException;
					}
					else
					{
						throw new MissingSlackPermissionScopeException("slack.permissions.validateToken.userTokenProvided");
					}
				}
			}
		}
		catch (SlackInvalidAuthException | MissingSlackPermissionScopeException ex)
		{
			throw ex;
		}
		catch (Exception e)
		{
			logger.warn(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns the invite response on success and null for blank inputs or unmapped errors;
	 * missing_scope and token_revoked throw.
	 */
	public SlackChannelInviteResponse inviteUserToChannel(String userToken, String toInvitechatOpsUserId, String channelId, boolean privateChannel)
	{
		if (StringUtils.isBlank(userToken))
		{
			logger.warn("Slack user ouath token is missing! Cannot invite user without it!");
			return null;
		}
		if (StringUtils.isBlank(channelId))
		{
			logger.warn("Slack channel ID is missing! Cannot invite user without it!");
			return null;
		}
		if (StringUtils.isBlank(toInvitechatOpsUserId))
		{
			logger.warn("Missing invite user's slack user ID!");
			return null;
		}

		StringBuilder sb = new StringBuilder(SLACK_API_URL);
		if (privateChannel)
			sb.append("/groups.invite");
		else
			sb.append("/channels.invite");
		sb.append("?token=").append(userToken).append("&channel=").append(channelId).append("&user=")
				.append(toInvitechatOpsUserId);

		try (CloseableHttpClient httpclient = getHttpClient())
		{

			HttpGet get = new HttpGet(sb.toString());
			CloseableHttpResponse res = httpclient.execute(get);
			String responseBody = EntityUtils.toString(res.getEntity(), "UTF-8");

			SlackChannelInviteResponse response = mapper.readValue(responseBody, SlackChannelInviteResponse.class);
			if (response.isOk())
			{
				return response;
			}
			else {
				String method = privateChannel ? "groups.invite" : "channels.invite";
				logger.warn(method + " were unsuccessful with invited user id: <" + toInvitechatOpsUserId
						+ "> invite to channel: <" + channelId + "> response: " + response);

				// The permissions reported here are the private or public channel scopes, matching
				// the channel type.
				if ("missing_scope".equalsIgnoreCase(response.getError()))
				{
					/*
					invite to a private channel: groups:read & groups:write
					invite to a public channel: channels:read & channels:write
					 */
					MissingSlackPermissionScopeException exception = new MissingSlackPermissionScopeException();
					if (privateChannel)
						exception.setMissingPermissions(Arrays.asList("groups:read", "groups:write"));
					else
						exception.setMissingPermissions(Arrays.asList("channels:read", "channels:write"));

					throw exception;
				}
				if ("token_revoked".equalsIgnoreCase(response.getError()))
				{
					throw new SlackTokenRevokedException();
				}
			}
		}
		catch (MissingSlackPermissionScopeException | SlackChannelNameTakenException | SlackTokenRevokedException exception)
		{
			throw exception;
		}
		catch (Exception e)
		{
			logger.warn(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Posts a form to chat.postMessage and wraps the parsed response in a ResponseEntity with
	 * status OK whatever Slack's ok flag says; null means missing configuration, a blank channel
	 * ID or an exception.
	 */
	public ResponseEntity sendMessage(SlackPayload message, String channelId, String sendToChatOpsUserId, String sendAsUserToken,
			String threadTs)
	{
		SlackWorkspaceConfig workspaceConfig = Config.getSlackConfig().getWorkspaceConfig();
		if (workspaceConfig == null)
		{
			logger.warn("Slack workspace configuration is missing!");
			return null;
		}
		if (StringUtils.isBlank(channelId))
		{
			logger.warn("Slack channel ID is missing!");
			return null;
		}

		try (CloseableHttpClient httpclient = getHttpClient())
		{
			List<NameValuePair> postParams = new ArrayList<>();
			// With a user token the message is posted as that user with as_user=true; without one
			// the bot token from the workspace configuration is used.
			if (StringUtils.isNotBlank(sendAsUserToken))
			{
				postParams.add(new BasicNameValuePair("token", sendAsUserToken));
				postParams.add(new BasicNameValuePair("as_user", "true"));
			}
			else
			{
				postParams.add(new BasicNameValuePair("token", workspaceConfig.getBotOauthToken()));
			}
			if (StringUtils.isNotBlank(sendToChatOpsUserId))
			{
				postParams.add(new BasicNameValuePair("user", sendToChatOpsUserId));
			}
			// With a single argument isNoneBlank behaves like isNotBlank; a thread timestamp makes
			// the message a thread reply, and reply_broadcast=true also shows it in the channel.
			if (StringUtils.isNoneBlank(threadTs))
			{
				postParams.add(new BasicNameValuePair("thread_ts", threadTs));
				postParams.add(new BasicNameValuePair("reply_broadcast", "true"));
			}

			postParams.add(new BasicNameValuePair("channel", channelId));
			postParams.add(new BasicNameValuePair("text", message.getText())); // the message body to send wherever
			// Attachments are sent as one JSON array string in a form field and left out entirely
			// when null or empty.
			if (message.getAttachments() != null && !message.getAttachments().isEmpty())
			{
				postParams.add(new BasicNameValuePair("attachments", mapper.writeValueAsString(message.getAttachments())));
			}

			HttpPost post = new HttpPost("https://slack.com/api/chat.postMessage");
			// The form is URL-encoded as UTF-8 in the request body, so the text needs no manual
			// escaping, unlike the GET-based calls that build their query strings by hand.
			post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));

			CloseableHttpResponse result = httpclient.execute(post);
			String rawResult = EntityUtils.toString(result.getEntity());

			SlackPostMessageResponse response = mapper.readValue(rawResult, SlackPostMessageResponse.class);

			return new ResponseEntity(response, HttpStatus.OK);
		}
		catch (Exception e)
		{
			logger.warn(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns the response on success, null for blank token or channel, a purpose over 255
	 * characters or an unmapped failure; throws for missing_scope, token_revoked and invalid_auth.
	 */
	public SlackSetTopicOrPurposeResponse setPurposeOfChannel(String userToken, String purpose, String channelId, boolean privateChannel)
	{
		if (StringUtils.isBlank(userToken))
		{
			logger.warn("Cannot set channel purpose without user oauth token!");
			return null;
		}
		if (StringUtils.isBlank(channelId))
		{
			logger.warn("Cannot set channel's purpose without channel ID!");
			return null;
		}
		if (purpose != null && purpose.length() > CHANNEL_TOPIC_PURPOSE_MAX_LENGTH)
		{
			logger.warn("Cannot set channel's purpose because the topic is too long!");
			return null;
		}
		// A null purpose is sent as an empty value, which passes the length check and goes out as
		// "&purpose=".
		if (purpose == null)
			purpose = "";

		StringBuilder sb = new StringBuilder(SLACK_API_URL);
		if (privateChannel)
			sb.append("/groups.setPurpose");
		else
			sb.append("/channels.setPurpose");
		sb.append("?token=").append(userToken);
		sb.append("&channel=").append(channelId);
		try
		{
			// URLEncoder uses form encoding, so "Sprint 12 goals" becomes "Sprint+12+goals"; UTF-8
			// is a charset every Java platform must support, so the catch below is not reached in
			// practice.
			sb.append("&purpose=").append(URLEncoder.encode(purpose, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			logger.warn(e.getMessage(), e);
		}

		try (CloseableHttpClient httpclient = getHttpClient())
		{
			HttpGet get = new HttpGet(sb.toString());
			CloseableHttpResponse res = httpclient.execute(get);

			String responseBody = EntityUtils.toString(res.getEntity(), "UTF-8");

			SlackSetTopicOrPurposeResponse response = mapper.readValue(responseBody, SlackSetTopicOrPurposeResponse.class);
			if (response.isOk())
			{
				return response;
			}
			else
			{
				String method = privateChannel ? "groups.setPurpose" : "channels.setPurpose";
				logger.warn(method + " were unsuccessful with purpose: "
						+ "<" + purpose + "> channel id: <" + channelId + "> response: " + response);

				if ("missing_scope".equalsIgnoreCase(response.getError()))
				{
					/*
					set purpose for a private channel: groups:read & groups:write
					set purpose for a public channel: channels:read & channels:write
					 */
					MissingSlackPermissionScopeException exception = new MissingSlackPermissionScopeException();
					if (privateChannel)
						exception.setMissingPermissions(Arrays.asList("groups:read", "groups:write"));
					else
						exception.setMissingPermissions(Arrays.asList("channels:read", "channels:write"));

					throw exception;
				}
				if ("token_revoked".equalsIgnoreCase(response.getError()))
				{
					throw new SlackTokenRevokedException();
				}
				if ("invalid_auth".equalsIgnoreCase(response.getError()))
				{
					throw new SlackInvalidAuthException();
				}
			}
		}
		catch (MissingSlackPermissionScopeException | SlackTokenRevokedException | SlackInvalidAuthException exception)
		{
			throw exception;
		}
		catch (Exception e)
		{
			logger.warn(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Same flow as setPurposeOfChannel, but against the setTopic endpoints with a topic parameter;
	 * a null topic is sent as an empty value.
	 */
	public SlackSetTopicOrPurposeResponse setTopicOfChannel(String userToken, String topic, String channelId, boolean privateChannel)
	{
		if (StringUtils.isBlank(userToken))
		{
			logger.warn("Cannot set channel topic without user oauth token!");
			return null;
		}
		if (StringUtils.isBlank(channelId))
		{
			logger.warn("Cannot set channel's topic without channel ID!");
			return null;
		}
		if (topic != null && topic.length() > CHANNEL_TOPIC_PURPOSE_MAX_LENGTH)
		{
			logger.warn("Cannot set channel's topic because the topic is too long!");
			return null;
		}
		if (topic == null)
			topic = "";

		StringBuilder sb = new StringBuilder(SLACK_API_URL);
		if (privateChannel)
			sb.append("/groups.setTopic");
		else
			sb.append("/channels.setTopic");
		sb.append("?token=").append(userToken);
		sb.append("&channel=").append(channelId);
		try
		{
			// Form encoding turns spaces into '+' and non-ASCII characters into %XX UTF-8 bytes;
			// if encoding failed the method would return null without sending anything.
			sb.append("&topic=").append(URLEncoder.encode(topic, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			logger.warn(e.getMessage(), e);
			return null;
		}

		try (CloseableHttpClient httpclient = getHttpClient())
		{
			HttpGet get = new HttpGet(sb.toString());
			CloseableHttpResponse res = httpclient.execute(get);

			String responseBody = EntityUtils.toString(res.getEntity(), "UTF-8");

			SlackSetTopicOrPurposeResponse response = mapper.readValue(responseBody, SlackSetTopicOrPurposeResponse.class);
			if (response.isOk())
			{
				return response;
			}
			else
			{
				String method = privateChannel ? "groups.setTopic" : "channels.setTopic";
				logger.warn(method + " were unsuccessful with topic: <" + topic + "> channel id: <"
						+ channelId + "> response: " + response);

				if ("missing_scope".equalsIgnoreCase(response.getError()))
				{
					/*
					set topic for a private channel: groups:read & groups:write
					set topic for a public channel: channels:read & channels:write
					 */
					MissingSlackPermissionScopeException exception = new MissingSlackPermissionScopeException();
					if (privateChannel)
						exception.setMissingPermissions(Arrays.asList("groups:read", "groups:write"));
					else
						exception.setMissingPermissions(Arrays.asList("channels:read", "channels:write"));

					throw exception;
				}
				if ("token_revoked".equalsIgnoreCase(response.getError()))
				{
					throw new SlackTokenRevokedException();
				}
				if ("invalid_auth".equalsIgnoreCase(response.getError()))
				{
					throw new SlackInvalidAuthException();
				}
			}
		}
		catch (MissingSlackPermissionScopeException | SlackTokenRevokedException | SlackInvalidAuthException exception)
		{
			throw exception;
		}
		catch (Exception e)
		{
			logger.warn(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Opens a dialog with the bot token and the given trigger ID; nothing is returned, Slack's
	 * response is not read, and only exceptions are logged.
	 */
	public void openDialog(SlackDialog dialog, String triggerId)
	{
		SlackWorkspaceConfig workspaceConfig = Config.getSlackConfig().getWorkspaceConfig();
		if (workspaceConfig == null)
		{
			logger.warn("Slack workspace configuration is missing!");
			return;
		}
		if (StringUtils.isBlank(workspaceConfig.getBotOauthToken()))
		{
			logger.warn("Slack app bot ouath token is missing! Cannot open any dialog without it!");
			return;
		}

		// The trigger ID is added without a blank check, so an empty or null value is left for
		// Slack to reject.
		List<NameValuePair> postParams = new ArrayList<>();
		postParams.add(new BasicNameValuePair("token", workspaceConfig.getBotOauthToken()));
		postParams.add(new BasicNameValuePair("trigger_id", triggerId));

		try (CloseableHttpClient httpclient = getHttpClient())
		{
			HttpPost post = new HttpPost("https://slack.com/api/dialog.open");

			// The dialog is serialized to JSON and sent as a single "dialog" form field next to
			// the token and trigger ID.
			String payloadJSON = mapper.writeValueAsString(dialog);
			postParams.add(new BasicNameValuePair("dialog", payloadJSON));
			post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));

			httpclient.execute(post);
		}
		catch (Exception e)
		{
			logger.warn(e.getMessage(), e);
		}
	}

	/**
	 * Creates a new default client on every call; the callers close it through try-with-resources,
	 * and since the method is public and non-final a subclass can override it to supply a
	 * different client for every request except getTeamInfo.
	 */
	public CloseableHttpClient getHttpClient()
	{
		CloseableHttpClient httpclient = HttpClients.createDefault();
		return httpclient;
	}

}
