/*
 * Renders tracker item reference fields for Slack messages. computeUser turns a user into
 * reference information whose name is either a Slack mention, when the user has a stored Slack id,
 * or a helper-built link to the user's page. renderInfos joins a list of such entries with ", ".
 * An entry that has a URL becomes a Slack link to the base URL plus that path, with its name
 * escaped.
 */
package com.oblavel.codebeamer.chatops.slack;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.chatops.ChatOpsPlatform;
import com.oblavel.codebeamer.chatops.ChatOpsTrackerItemDecorator;
import com.oblavel.codebeamer.chatops.ReferenceFieldInformation;
import com.oblavel.codebeamer.chatops.slack.utils.ChatOpsIntegrationUtils;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.MessageSource;

/**
 * Decorates certain standard tracker item details for the slack connection<br/>
 * <br/>
 *
 *
 */
public class SlackTrackerItemDecorator extends ChatOpsTrackerItemDecorator {
  /**
   * Taken from the shared instance at construction rather than injected.
   */
  private UserSettingSupport userSettingSupport = UserSettingSupport.getInstance();

  @SuppressWarnings("PMD")
  public SlackTrackerItemDecorator(HttpServletRequest request, UserDto user, Locale locale, MessageSource messageSource) {
    super(request, user, locale, messageSource);
  }

  @Override
  public boolean isResponsibleForChatOpsPlatform(ChatOpsPlatform platform) {
    return ChatOpsPlatform.SLACK.equals(platform);
  }

  /* (non-Javadoc)
   * @see com.oblavel.codebeamer.chatops.ChatOpsTrackerItemDecorator#computeUser(com.oblavel.codebeamer.persistence.dto.UserDto)
   */
  @Override
  public ReferenceFieldInformation computeUser(UserDto targetUser) {
    // A null user yields null rather than an empty entry.
    if(targetUser == null){
      return null;
    }
    ReferenceFieldInformation info = new ReferenceFieldInformation();
    String chatOpsUserId = userSettingSupport.getUserSetting(targetUser,UserSetting.SLACK_USER_ID);
    // This initial value is replaced in both branches below.
    String userName = targetUser.getName();
    if(StringUtils.isNotBlank(chatOpsUserId)){
      // For example, Slack id "U123" gives "<@U123>". No URL is set, so renderInfos outputs this
      // name unchanged.
      userName = "<@"+chatOpsUserId+">";
    }else{
      userName = ChatOpsIntegrationUtils.createCodeBeamerLink("userdata", targetUser.getId(), targetUser.getName());
    }
    info.setName(userName);
    return info;
  }

  @Override
  public String renderInfos(List<ReferenceFieldInformation> infos) {
    // A null list renders as "--", while an empty list falls through to an empty string.
    if (infos == null) {
      return "--";
    }

    List<String> resultParts = new ArrayList<>();
    for (ReferenceFieldInformation info : infos) {
      // A single blank name makes the whole field render as "--" and discards entries already
      // collected.
      if (StringUtils.isBlank(info.getName())) {
        return "--"; // show the placeholder only
      }
      if (StringUtils.isNotBlank(info.getUrl())) {
        // With base B, URL "/issue/5" and name "Bug", this gives "<B/issue/5|Bug>". Only linked
        // names are escaped, so the raw mention form used elsewhere stays intact.
        resultParts.add("<" + Config.getCodeBeamerBaseUrl(true) + info.getUrl() + "|" + ChatOpsIntegrationUtils.escapeStringForSlack(info.getName()) + ">");
      } else {
        resultParts.add(info.getName());
      }
    }
    return StringUtils.join(resultParts, ", ");
  }

}
