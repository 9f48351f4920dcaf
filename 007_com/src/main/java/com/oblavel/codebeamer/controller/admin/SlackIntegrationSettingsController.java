/*
 * Backs the sysadmin Slack integration page, reading and writing the SlackConfig held by Config.
 * The GET handler wraps the stored config in a form model. Two POST handlers share one URL and are
 * chosen by request parameter. With "validateToken", the entered bot token is sent to the Slack
 * team-info call and the returned workspace name, team id and URL fill the form; with "save", the
 * validator runs and, if it records no field errors, the form is copied into the workspace config
 * and persisted. removeAutoFilledFields clears the three token-derived fields whenever the token
 * is missing, rejected or not yet stored.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.chatops.slack.SlackRestApi;
import com.oblavel.codebeamer.chatops.slack.config.SlackConfig;
import com.oblavel.codebeamer.chatops.slack.config.SlackConfigValidator;
import com.oblavel.codebeamer.chatops.slack.config.SlackWorkspaceConfig;
import com.oblavel.codebeamer.chatops.slack.utils.MissingSlackPermissionScopeException;
import com.oblavel.codebeamer.chatops.slack.utils.SlackInvalidAuthException;
import com.oblavel.codebeamer.chatops.slack.vo.SlackConfigurationModel;
import com.oblavel.codebeamer.chatops.slack.vo.SlackTeamInfoResponse;
import com.oblavel.codebeamer.chatops.slack.vo.Team;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Implementation of the REST APIs to enrich codeBeamer sysadmin pages with Slack specific requests (ex.: enter the Slack tokens, etc.)
 */
@Controller
public class SlackIntegrationSettingsController {

	@Autowired
	private SlackConfigValidator slackConfigValidator;

	@Autowired
	private SlackRestApi slackRestApi;

	private static final String SLACK_CONFIG_JSP_NAME = "/sysadmin/configureSlackIntegration.jsp";

	private static final Logger logger = Logger.getLogger(SlackIntegrationSettingsController.class);

	@RequestMapping(value = "/sysadmin/slackIntegrationConfiguration.spr", method = RequestMethod.GET)
	public ModelAndView getIntegrationSettings(final HttpServletRequest request, final Map<String, Object> model) {
		SlackConfig config = Config.getSlackConfig();
		SlackConfigurationModel configModel = new SlackConfigurationModel(config);
		model.put("config", configModel);
		ModelAndView mav = new ModelAndView(SLACK_CONFIG_JSP_NAME, model);
		// not showing not correctly saved fields to the user
		if (config.getWorkspaceConfig() == null || StringUtils.isBlank(config.getWorkspaceConfig().getBotOauthToken())) {
			// Runs when no workspace config exists or its stored bot token is blank, so workspace
			// name, team id and URL are cleared from the form model.
			removeAutoFilledFields(configModel, model);
		}
		return mav;
	}

	// save button
	@RequestMapping(params = "save", value = "/sysadmin/saveSlackConfig.spr", method = RequestMethod.POST)
	public ModelAndView saveSlackConfig(HttpServletRequest request, @ModelAttribute("config") SlackConfigurationModel config, BindingResult result, Map<String, Object> model) {
		ModelAndView mav = new ModelAndView(SLACK_CONFIG_JSP_NAME, model);
		// Only SlackInvalidAuthException returns at once. A missing scope or any other exception
		// just adds a message and falls through to the field-error check, so the save can still go
		// ahead if the validator recorded no field errors before throwing.
		try {
			slackConfigValidator.validate(config, result);
		} catch (SlackInvalidAuthException ex) {
			GlobalMessages.getInstance(request).error("sysadmin.slackIntegration.invalidBotToken");
			removeAutoFilledFields(config, model);
			return mav;
		} catch (MissingSlackPermissionScopeException ex) {
			if (ex.getMissingPermissions() != null && !ex.getMissingPermissions().isEmpty()) {
				// Only the first missing scope is passed as the message argument; for missing
				// scopes [a, b] the page names a alone.
				GlobalMessages.getInstance(request).error(ex.getMessage(), ex.getMissingPermissions().get(0));
			} else {
				GlobalMessages.getInstance(request).error(ex.getMessage());
			}
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			GlobalMessages.getInstance(request).error("slack.errorOccurred");
		}

		// Only field errors block the save; object-level errors added by the validator do not stop
		// it.
		if (result.hasFieldErrors()) {
			// validator modified the object, do not show the fields as user input on the rendered page
			if (result.getFieldError("botOauthToken") != null) {
				removeAutoFilledFields(config, model);
			}
			return mav;
		}
		// From here the form values are written into the stored workspace config: eight fields
		// plus the enabled flag.
		Config.getSlackConfig().setEnabled(config.isEnabled());
		SlackWorkspaceConfig workspaceConfig = Config.getSlackConfig().getWorkspaceConfig();
		workspaceConfig.setTeamId(config.getTeamId());
		workspaceConfig.setVerificationToken(config.getVerificationToken());
		workspaceConfig.setSlackWorkspaceUrl(config.getSlackWorkspaceUrl());
		workspaceConfig.setSlackWorkspaceName(config.getSlackWorkspaceName());
		workspaceConfig.setClientId(config.getClientId());
		workspaceConfig.setClientSecret(config.getClientSecret());
		workspaceConfig.setBotOauthToken(config.getBotOauthToken());
		workspaceConfig.setNotificationsEnabled(config.isNotificationsEnabled());
		try {
			// If saving fails, the error is logged and queued as a message, but the handler still
			// redirects, the same as on success.
			Config.save(ControllerUtils.getCurrentUser(request));
			GlobalMessages.getInstance(request).notification("sysadmin.slackIntegration.successfulSave");
		} catch (ConfigurationException e) {
			logger.warn(e.getMessage(), e);
			GlobalMessages.getInstance(request).error(e);
		}
		return new ModelAndView("redirect:/sysadmin.do");
	}

	/**
	 * Validation button
	 */
	@RequestMapping(params = "validateToken", value = "/sysadmin/saveSlackConfig.spr", method = RequestMethod.POST)
	public ModelAndView validateBotToken(HttpServletRequest request, @ModelAttribute("config") SlackConfigurationModel config, BindingResult result, Map<String, Object> model) {
		// A blank token is rejected as a field error before any call to Slack, and the form is
		// returned unchanged.
		if (StringUtils.isBlank(config.getBotOauthToken())) {
			result.rejectValue("botOauthToken", "sysadmin.slackIntegration.missingBotToken");
			return new ModelAndView(SLACK_CONFIG_JSP_NAME, model);
		}
		try {
			// The workspace URL is built from the team's domain: a domain of team1 becomes https
			// plus team1.slack.com. These fields change only the form model; nothing is saved
			// until the save button is used.
			SlackTeamInfoResponse teamInfo = slackRestApi.getTeamInfo(config.getBotOauthToken());
			Team team = teamInfo.getTeam();
			config.setSlackWorkspaceName(team.getName());
			config.setTeamId(team.getId());
			config.setSlackWorkspaceUrl("https://" + team.getDomain() + ".slack.com");
			GlobalMessages.getInstance(request).notification("sysadmin.slackIntegration.validateToken.success");
		} catch (SlackInvalidAuthException ex) {
			GlobalMessages.getInstance(request).error("sysadmin.slackIntegration.invalidBotToken");
			result.rejectValue("botOauthToken", "sysadmin.slackIntegration.invalidBotToken");
			removeAutoFilledFields(config, model);
			return new ModelAndView(SLACK_CONFIG_JSP_NAME, model);
		} catch (MissingSlackPermissionScopeException ex) {
			// Same first-scope reporting as in saveSlackConfig; here the fields already set before
			// the failure stay on the form.
			if (ex.getMissingPermissions() != null && !ex.getMissingPermissions().isEmpty()) {
				GlobalMessages.getInstance(request).error(ex.getMessage(), ex.getMissingPermissions().get(0));
			} else {
				GlobalMessages.getInstance(request).error(ex.getMessage());
			}
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			GlobalMessages.getInstance(request).error("slack.errorOccurred");
		}
		// Success and non-auth failures both render the form again instead of redirecting, so the
		// administrator can review the filled fields and then save.
		return new ModelAndView(SLACK_CONFIG_JSP_NAME, model);
	}

	/**
	 * Nulls only the three values derived from the bot token; token, client credentials and flags
	 * keep whatever the user entered.
	 */
	private void removeAutoFilledFields(SlackConfigurationModel config, Map<String, Object> model) {
		config.setSlackWorkspaceName(null);
		config.setTeamId(null);
		config.setSlackWorkspaceUrl(null);
	}

	/**
	 * Each call builds a new default client, so each caller holds its own instance and must close
	 * it.
	 */
	public CloseableHttpClient getHttpClient() {
		return HttpClients.createDefault();
	}
}
