/*
 * A Struts action serving a chat invitation form and sending the invitations. A GET request loads
 * the chat artifact, its project's members, the current user and a permission flag into request
 * attributes for the view. Any other method is a form submission: unless it is cancelled, `exec`
 * sends an HTML invitation mail to each selected activated user who has an email address. Both the
 * cancel and submit paths then forward with `chat_id` appended to the path.
 */
package com.oblavel.codebeamer.servlet.chat;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.mail.MailMessage;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.security.acl.Acl;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.validator.DynaValidatorForm;

public class SendInvitationMail extends Action {

	private static final Logger log = Logger.getLogger(SendInvitationMail.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm frm, HttpServletRequest request,
			HttpServletResponse response) {
		// The success forward serves the GET view and also becomes the base path after a
		// submission.
		ActionForward forw = mapping.findForward("success");
		// Any request method other than GET is handled as a form submission.
		if (request.getMethod().equalsIgnoreCase("GET")) {
			UserDto user = ControllerUtils.getCurrentUser(request);
			EntityCache cache = EntityCache.getInstance(user);
			// The `chat_id` query parameter selects the chat artifact, and that artifact's project
			// supplies the member list.
			ArtifactDto chat = cache.getArtifact(NumberUtils.createInteger(request.getParameter("chat_id")));
			ProjectDto project = chat.getProject();

			List<UserDto> members = UserDaoImpl.getInstance().findByProjectId(user, project.getId(), false);

			request.setAttribute("user", user);
			request.setAttribute("chat", chat);
			request.setAttribute("members", members);
			request.setAttribute("canViewCompany", Boolean.valueOf(cache.hasPermission(UserPermission.account_company_view)));

			return forw;
		}
		DynaValidatorForm f = (DynaValidatorForm) frm;

		String chat_id = (String) f.get("chat_id");

		// A cancelled submission sends no mail but still gets `chat_id` appended below.
		if (isCancelled(request)) {
			forw = mapping.findForward("cancel");
		} else {
			String subject = (String) f.get("subject");
			String details = (String) f.get("details");
			String[] user_id = (String[]) f.get("user_id");

			UserDto user = (UserDto) request.getUserPrincipal();
			// Both subject and details are trimmed here, so the form must deliver non-null values.
			exec(chat_id, user, user_id, subject.trim(), details.trim());
		}
		// The path is changed, so a new ActionForward is built that keeps the redirect flag; a
		// path P becomes P?chat_id=12 for chat 12.
		String path = forw.getPath();
		path += "?chat_id=" + chat_id;
		forw = new ActionForward(path, forw.getRedirect());

		return forw;
	}

	/**
	 * Resolves the submitted IDs to users, drops missing or inactive ones, and sends one mail per
	 * distinct email address.
	 */
	private void exec(String chat_id, UserDto fromUser, String[] user_id, String subject, String details) {
		String contextPath = Config.getLocationURL().getContextPath();
		String localURL = Config.getCodeBeamerBaseUrl(false);
		Map members = new HashMap();

		// Keyed by email, so recipients go out in sorted order and two users sharing an address
		// get a single mail. A null email is stored as an empty string and skipped below.
		Map sendTo = new TreeMap();
		for (int i = 0; i < user_id.length; ++i) {
			// A non-numeric ID throws NumberFormatException and aborts the whole send.
			int uid = Integer.parseInt(user_id[i]);
			UserDto u = Acl.findUser(uid);
			if ((u == null) || (!u.isActivated()))
				continue;
			sendTo.put(StringUtils.defaultString(u.getEmail()), u);
			// Every mail lists all accepted users as members; HashMap iteration leaves their order
			// unspecified.
			members.put(user_id[i], u);
		}

		// The prefix leaves the HREF attribute open so each link can append its path and close the
		// quote.
		String hrefPrefix = "<A HREF=\"" + localURL;
		Iterator<String> adrit = sendTo.keySet().iterator();
		while (adrit.hasNext()) {
			String to = adrit.next();
			if (StringUtils.isBlank(to))
				continue;

			MailMessage smtp = new MailMessage();
			smtp.setFrom(fromUser);
			smtp.addTo(to);
			smtp.setSubject(subject);

			PrintStream msg = smtp.getPrintStream();

			msg.println("<HTML>");
			msg.println("<BODY>");

			// `&amp;` is used because the URL sits inside an HTML attribute; the link makes the
			// recipient join the chat.
			String targetURL = contextPath + "/proj/chat.do?chat_id=" + StringEscapeUtils.escapeHtml(chat_id) + "&amp;join=now";
			msg.println("<STRONG>Subject:</STRONG> " + hrefPrefix + targetURL + "\">" +
					StringEscapeUtils.escapeHtml(subject) + "</A><BR>");

			String accountURL = contextPath + "/userdata/";
			String fullName = "(" + fromUser.getLastName() + "," + fromUser.getFirstName() + ")";
			msg.println("<STRONG>Inviter: </STRONG> " +
					hrefPrefix + accountURL + fromUser.getId() + "\">" +
					StringEscapeUtils.escapeHtml(fromUser.getName()) +
					"</A>" + " " + StringEscapeUtils.escapeHtml(fullName) + "<BR>");

			msg.print("<STRONG>Members: </STRONG> ");

			Iterator<UserDto> mit = members.values().iterator();
			while (mit.hasNext()) {
				UserDto mbr = mit.next();

				msg.print(hrefPrefix + accountURL + mbr.getId() + "\">" +
						StringEscapeUtils.escapeHtml(mbr.getName()) + "</A>");
				// The comma is printed only when another member follows, so the list has no
				// trailing separator.
				if (mit.hasNext())
					msg.print(',');
			}

			msg.println("<P><STRONG>Details:</STRONG><BR>");
			// Escaping runs before newlines become `<BR>`, so the inserted tags stay intact while
			// user-typed markup stays escaped.
			msg.println(StringUtils.replace(StringEscapeUtils.escapeHtml(details), "\n", "<BR>"));

			msg.println("</BODY>");
			msg.println("</HTML>");
			// A failed send is logged and the loop goes on to the remaining recipients.
			try {
				smtp.send();
			} catch (IOException ex) {
				log.error(ex.toString(), ex);
			}
		}
	}
}
