/*
 * Sends HTML invitation mails for a chat to chosen users, then sends the browser back to the chat.
 * execute reads the chat id, subject, details and user ids from a validated dyna form and passes
 * them to exec, with the logged-in user as the sender. exec resolves the ids to activated users,
 * builds one mail per distinct address naming the inviter and every member, and sends each mail on
 * its own. A cancelled form sends nothing, and either way the chat id is appended to the chosen
 * forward's path.
 */
package com.oblavel.codebeamer.servlet.chat;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.mail.MailMessage;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.validator.DynaValidatorForm;

public class SendInvitationMail extends Action {

	private static final Logger log = Logger.getLogger(SendInvitationMail.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		ActionForward forw = mapping.findForward("success");
        DynaValidatorForm frm = (DynaValidatorForm)form;

        // Read before the cancel check because both branches need it for the query of the returned
        // forward.
        String chat_id = (String)frm.get("chat_id");

        if (isCancelled(request)) {
	        forw = mapping.findForward("cancel");
		} else {
			String subject = (String)frm.get("subject");
			String details = (String)frm.get("details");

			String[] user_id = (String[])frm.get("user_id");

            // The principal is cast to UserDto, so the container must hand out that type.
            UserDto user = (UserDto)request.getUserPrincipal();

			// Subject and details are trimmed here, so exec always gets them without surrounding
			// whitespace.
			exec(chat_id, user, user_id, subject.trim(), details.trim() );
		}
        // Builds a new forward with the chat id in the query and keeps the configured redirect
        // flag; for example a path /chat.do with chat id 7 becomes /chat.do?chat_id=7.
        String path = forw.getPath() + "?chat_id=" + chat_id;
        forw = new ActionForward(path, forw.getRedirect());
		return forw;
	}

	private void exec(String chat_id, UserDto fromUser, String[] user_id, String subject, String details) {
		String contextPath = Config.getLocationURL().getContextPath();
		String localURL    = Config.getCodeBeamerHostUrl();

		// members is keyed by id string and sendTo by email address. Because the TreeMap is keyed
		// by address, users sharing an address collapse to one entry and get a single mail, sent
		// in sorted address order.
		Map members = new HashMap();
		Map sendTo = new TreeMap();
		for (int i=0; i < user_id.length; i++) {
			// A non-numeric id throws NumberFormatException and ends the whole method; unknown or
			// deactivated users are skipped without notice.
			int uid = Integer.parseInt(user_id[i]);
			UserDto u = Acl.findUser(uid);
			if (u != null) {
				if (u.isActivated()) {
					sendTo.put(u.getEmail(), u);
					members.put(user_id[i], u);
				}
			}
		}
		// Every link is absolute: host URL, then context path, then page path.
		String hrefPrefix = "<A HREF=\"" + localURL;
		Iterator adrit = sendTo.keySet().iterator();
		while (adrit.hasNext()) {
			String to = (String)adrit.next();
			// A user with a blank address gets no mail but still shows up in the member list.
			if (StringUtils.isBlank(to)) {
				continue;
			}

			MailMessage smtp = new MailMessage();
			smtp.setFrom( fromUser );
			smtp.addTo( to );
			smtp.setSubject(subject);

			PrintStream msg = smtp.getPrintStream();
			msg.println( "<HTML>" );
			msg.println( "<BODY>" );
			// The chat id is HTML-escaped and the ampersand is written as &amp; because the URL
			// sits inside an HTML attribute.
			String targetURL = contextPath+"/proj/chat.do?chat_id=" + StringEscapeUtils.escapeHtml(chat_id) + "&amp;join=now";
			msg.println( "<STRONG>Subject:</STRONG> "+ hrefPrefix + targetURL + "\">" + StringEscapeUtils.escapeHtml(subject) + "</A><BR>" );
			String accountURL = contextPath+"/userdata.do?user_id=";
			String fullName = "("+fromUser.getLastName() + "," + fromUser.getFirstName()+")";
			msg.println( "<STRONG>Inviter: </STRONG> "+ hrefPrefix + accountURL + fromUser.getId() + "\">" + StringEscapeUtils.escapeHtml(fromUser.getName()) + "</A>" + " " + StringEscapeUtils.escapeHtml(fullName) + "<BR>");
			msg.print( "<STRONG>Members: </STRONG> ");
			// Members are printed in HashMap order, which is unspecified, with a comma only
			// between entries.
			for (Iterator<UserDto> mit = members.values().iterator(); mit.hasNext(); ) {
				UserDto mbr = mit.next();
				msg.print(hrefPrefix + accountURL + mbr.getId() + "\">" + StringEscapeUtils.escapeHtml(mbr.getName()) + "</A>" );
				if (mit.hasNext()) {
					msg.print(',');
				}
			}
			msg.println( "<P><STRONG>Details:</STRONG><BR>" );
			// Details are escaped first and only then are newlines turned into <BR>, so the
			// inserted tags stay unescaped.
			msg.println( StringUtils.replace(StringEscapeUtils.escapeHtml(details), "\n", "<BR>" ));
			msg.println("</BODY>");
			msg.println("</HTML>");

            try {
                // A failed send is logged and the loop goes on, so one failing address does not
                // stop the remaining mails.
                smtp.send();
            } catch (IOException ex) {
            	log.error(ex.toString(), ex);
            }
		}
	}
}
