/*
 * Log4j appender that posts formatted log events to a configured Slack channel using the workspace
 * bot token. isLoggingEnabled requires Slack to be enabled, a non-blank bot token and the
 * configured channel appearing in the bot's channel list. createLoggingNotification builds the
 * text from the layout, isNotificationShouldIgnored filters by the skip pattern, and
 * sendLoggerNotification posts to chat.postMessage. Failures go to LogLog, log4j's internal
 * diagnostic output, and are not thrown.
 */
package com.oblavel.codebeamer.chatops.slack;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.chatops.ChatOpsLog4jAppender;
import com.oblavel.codebeamer.chatops.slack.config.SlackWorkspaceConfig;
import com.oblavel.codebeamer.chatops.slack.vo.Channel;
import com.oblavel.codebeamer.chatops.slack.vo.SlackChannelListResponse;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

public class SlackLog4jAppender extends ChatOpsLog4jAppender<SlackPayload> {

	private static final ObjectMapper mapper = new ObjectMapper();

	@Override
	public boolean isLoggingEnabled() {
		if (isSlackEnabled()) {
			SlackWorkspaceConfig workspaceConfig = Config.getSlackConfig().getWorkspaceConfig();
			// The channel check makes an HTTP request each time this method is called.
			return workspaceConfig != null && StringUtils.isNotBlank(workspaceConfig.getBotOauthToken()) && isSlackChannelExists();
		}
		return false;
	}

	@Override
	public SlackPayload createLoggingNotification(LoggingEvent event) {
		SlackPayload payload = new SlackPayload();
		StringBuilder sb = new StringBuilder();
		String header = layout.getHeader();
		if (header != null) {
			sb.append(header);
		}
		sb.append(layout.format(event));
		String footer = layout.getFooter();
		if (footer != null) {
			sb.append(footer);
		}

		payload.setText(sb.toString());
		return payload;
	}

	@Override
	public void sendLoggerNotification(SlackPayload message) {
		// Expects the workspace config to exist, as isLoggingEnabled requires.
		String botToken = Config.getSlackConfig().getWorkspaceConfig().getBotOauthToken();

		try (CloseableHttpClient httpclient = getHttpClient()) {
			List<NameValuePair> postParams = new ArrayList<>();

			postParams.add(new BasicNameValuePair("token", botToken));
			postParams.add(new BasicNameValuePair("channel", getChannel()));
			postParams.add(new BasicNameValuePair("text", message.getText()));
			// Attachments are sent as a JSON string, and only when there is at least one.
			if (message.getAttachments() != null && !message.getAttachments().isEmpty()) {
				postParams.add(new BasicNameValuePair("attachments", mapper.writeValueAsString(message.getAttachments())));
			}

			HttpPost post = new HttpPost("https://slack.com/api/chat.postMessage");
			// Waits at most 3000 ms to obtain a pooled connection and 3000 ms to connect.
			RequestConfig config = RequestConfig.custom().setConnectionRequestTimeout(3000).setConnectTimeout(3000).build();
			post.setConfig(config);
			post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));

			// The response is not inspected; any exception is only warned about.
			httpclient.execute(post);
		} catch (Exception e) {
			LogLog.warn(e.getMessage(), e);
		}
	}

	@Override
	public boolean isNotificationShouldIgnored(SlackPayload notification) {

		String messageText = notification.getText();
		// A blank skip pattern or a blank message means nothing is skipped.
		if (StringUtils.isBlank(getSkipRegexp())) {
			return false;
		}

		if (StringUtils.isBlank(messageText)) {
			return false;
		}

		try {
			// Compiled once and cached. matches() needs the whole text to match, so "DEBUG" skips
			// only the exact text "DEBUG", while ".*DEBUG.*" skips any text containing it.
			if (getSkipRegexpPattern() == null) {
				setSkipRegexpPattern(Pattern.compile(getSkipRegexp()));
			}
			Matcher matcher = getSkipRegexpPattern().matcher(messageText);
			return matcher.matches();
		} catch (Throwable th) {
			LogLog.warn("Can not evaluate pattern:" + getSkipRegexp(), th);
		}
		return false;
	}

	private boolean isSlackChannelExists() {

		if (StringUtils.isBlank(getChannel())) {
			LogLog.warn("Channel name is required to send logging notifications!");
		} else {
			List<Channel> channelList = getChannelList();
			if (channelList != null) {
				for (Channel channel : channelList) {
					// The configured channel may be given either as an id or as a name.
					if (channel.getId().equals(getChannel()) || channel.getName().equals(getChannel())) {
						return true;
					}
				}
			}
			LogLog.warn("Could not find public slack channel: " + getChannel());
		}
		return false;
	}

	/**
	 * Returns null when the request fails or Slack answers with ok false; the caller then treats
	 * the channel as not found.
	 */
	private List<Channel> getChannelList() {
		SlackWorkspaceConfig workspaceConfig = Config.getSlackConfig().getWorkspaceConfig();

		StringBuilder sb = new StringBuilder("https://slack.com/api");
		sb.append("/channels.list");
		sb.append("?token=").append(workspaceConfig.getBotOauthToken());

		try (CloseableHttpClient httpclient = getHttpClient()) {
			HttpGet get = new HttpGet(sb.toString());
			CloseableHttpResponse res = httpclient.execute(get);
			String responseBody = EntityUtils.toString(res.getEntity(), "UTF-8");

			SlackChannelListResponse response = mapper.readValue(responseBody, SlackChannelListResponse.class);
			if (response.isOk()) {
				return response.getChannels();
			}
		} catch (Exception e) {
			LogLog.warn(e.getMessage(), e);
		}
		return null;
	}

	private boolean isSlackEnabled() {
		return Config.getSlackConfig() != null && Config.getSlackConfig().isEnabled();
	}
}
