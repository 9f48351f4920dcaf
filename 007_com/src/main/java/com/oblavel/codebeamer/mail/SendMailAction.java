package com.oblavel.codebeamer.mail;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.utils.JavascriptUtils;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.utils.velocitytool.RowStyleCounter;
import com.oblavel.codebeamer.utils.velocitytool.TextFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.validator.DynaValidatorForm;
import org.apache.velocity.VelocityContext;

/**
 * send mail to user(s)
 */
public class SendMailAction extends AutowiringAction {
	private static final Logger log = Logger.getLogger(SendMailAction.class);

	private TemplateRenderer templateRenderer;
	
	private UserDao userDao;
	
	/** this means that the e-mail is going to be sent to all members of the project */ 
	public static final String MEMBERS = "#members#";
	
	/** this means that the e-mail is going to be sent to all loggedIn users */ 
	public static final String LOGGEDIN = "#loggedin#";
	
	/** this means that the e-mail is going to be sent to all users: loggedIn  ones and also NOT loggedIn */ 
	public static final String ALL = "#all#";

	/*
	 * Process the specified HTTP request, and create the corresponding HTTP
	 * 
	 * @param mapping The ActionMapping used to select this instance
	 * 
	 * @param form The ActionForm bean for this request (if any)
	 * 
	 * @param request The HTTP request we are processing
	 * 
	 * @param response The HTTP response we are creating
	 */
	@Override
	public ActionForward doExecute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
	{
		UserDto user = (UserDto)request.getUserPrincipal();

		ActionForward forw = mapping.findForward("success");
		if ( !request.isRequestedSessionIdValid() || Config.isAnonymousUser(user))
			forw = mapping.findForward("login");
		
		DynaValidatorForm frm =  (DynaValidatorForm) form;
		try
		{
			if (request.isRequestedSessionIdValid() && !Config.isAnonymousUser(user))
				exec(user, request, frm);
			
			String targetURL = (frm != null ? frm.getString("targetURL") : null);
			if (StringUtils.isNotBlank(targetURL)) {
				String path = forw.getPath() + "?targetURL=" + request.getContextPath() + targetURL;
				if (StringUtils.endsWith(targetURL, "proj_id=")) {
					final ProjectDto project = ControllerUtils.getCurrentProject(request);
					if (project != null) {
						path += project.getId();	
					}
				}

				forw = new ActionForward(path, forw.getRedirect());
			}
		} catch (Throwable  ex) {		
			String msg = ex.toString();			
			log.error(msg, ex);			
			ActionMessages errors = new ActionMessages();
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", msg));			
			saveErrors(request, errors);
			forw = mapping.getInputForward();
		}		
		log.info("Forward " + forw.getName() + " path: <" + forw.getPath() + "> ");
		return forw;
	}
	
	private void exec(
			UserDto user,
			HttpServletRequest request,
			DynaValidatorForm form) {
		
		boolean isSysadmin = EntityCache.getInstance(user).isSystemAdmin();
		
		String pageHtmlText = StringUtils.trimToNull(form.getString("pageHtmlText"));
		if ( pageHtmlText != null ) {
			pageHtmlText = JavascriptUtils.unicodeUnescape(pageHtmlText);
		}
		List to = null;
		String sendTo = form.getString("to");
		int projectId = NumberUtils.toInt(form.getString("proj_id"), -1);
		if (projectId > 0) {
			if (MEMBERS.equals(sendTo)) {
				to = getProjectMembersEmailAddresses(projectId);
			}
		} else {
			to = getEmailForUserId(isSysadmin, sendTo);
		}
		if (to == null || to.isEmpty()) {
			log.warn("No recipient, doing nothing");					
		} else {
			List cc = getEmailForUserId(isSysadmin, form.getString("cc"));
			if ( cc == null ) {
				cc = Collections.EMPTY_LIST;
			}
			String subject = StringUtils.trimToNull(form.getString("subject"));
			String textFormat = form.getString("textFormat");
			String textToSend = StringUtils.trimToEmpty(form.getString("textToSend"));
			String textToDisplay = form.getString("textToDisplay");
			
			if ( textToDisplay != null ) {
				request.setAttribute("text", textToDisplay);				
			}
			Set emailAddressesSent = new HashSet();
			for (Object usr : to)
			{
				try
				{
					MailMessage smtp = new MailMessage();
					
					smtp.setFrom(user);
					boolean send = addTo_CC( smtp, usr, cc, emailAddressesSent);
					if ( !send )
						continue;
					
					VelocityContext context = new VelocityContext();
					context.put("subject", subject);		
					String subjectToSend = fillVelocityTemplate(user, context, "send_email_subject.vm", null, usr);
					if (StringUtils.isNotBlank(subjectToSend))
					{
						subjectToSend = subjectToSend.replace('\n', ' ');
						subjectToSend = subjectToSend.replace('\r', ' ');						
						smtp.setSubject(subjectToSend);
					}
					if (textToSend != null)
					{
						context = new VelocityContext();
						context.put("body", textToSend);
						context.put("pageHtmlText", pageHtmlText);
						String formattedText = fillVelocityTemplate(user, context, "send_email_body.vm", textFormat, usr);																
						smtp.setText(formattedText, true);	
						smtp.send();
					}
				}
				catch (IOException ex)
				{
					log.warn("Sending email to " + usr + " failed", ex);
				}
			} // for all recipients
		}
	}
	
	/** Add to and cc email address
	 * 
	 * @param smtp
	 * @param to_usr
	 * @param cc
	 * @param emailAddressesSent
	 * @return true if any email has to be sent
	 */
	private boolean addTo_CC ( MailMessage smtp, Object to_usr, List cc, Set emailAddressesSent ) {
		
		boolean send = false;
		
		String to_str = getEmailAddress(to_usr);
		Set<String> toAddresses = new HashSet<String>(UserDto.splitEmails(to_str));
		
		Set<String> ccAddresses = new HashSet<String>();
		if ( cc != null ) {
			for ( Object ccObj : cc ) {
				String cc_str = getEmailAddress(ccObj);
				ccAddresses.addAll(UserDto.splitEmails(cc_str));
			}
		}
		
		toAddresses.removeAll(emailAddressesSent);		
		ccAddresses.removeAll(emailAddressesSent);
		ccAddresses.removeAll(toAddresses);
		
		emailAddressesSent.addAll(toAddresses);
		emailAddressesSent.addAll(ccAddresses);
		
		for ( String to : toAddresses ) {
			smtp.addTo(to);
		}

		for ( String cca : ccAddresses ) {
			smtp.addCc(cca);
		}
		cc.clear();
		
		send = !toAddresses.isEmpty() || !ccAddresses.isEmpty();
		
		return send;
	}
	
	private String getEmailAddress ( Object cc_usr ) {
		
		String cc_str = null;
		if ( cc_usr instanceof UserDto ) {
			UserDto u = (UserDto)cc_usr;
			cc_str = u.getEmail();
		}
		else {
			cc_str = cc_usr.toString();
		}
		
		return cc_str;
	}
	
	private List getEmailForUserId(boolean isSysadmin, String to_user_id) {
		
		if ( StringUtils.isBlank(to_user_id) )
			return null;
		
		if ( isSysadmin && ( ALL.equals(to_user_id) || LOGGEDIN.equals(to_user_id) )) {
			boolean onlyLoggedIn = LOGGEDIN.equals(to_user_id) ? true : false;
			return getCBEmailAddresses(onlyLoggedIn);
		}
		List users = new ArrayList();

		to_user_id = to_user_id.replace(';', ',');
		StringTokenizer st = new StringTokenizer(to_user_id, ",", false);
		while (st.hasMoreTokens())
		{
			String uid = st.nextToken().trim();
			if (uid.length () == 0)
				continue;

			UserDto user = Acl.findUser(uid);
			if (user != null)
			{
				if (user.isActivated())
				{
					users.add(user);
				}
			} 
			else 
			{
				if (MailMessage.isValidAddress(uid))
				{
					users.add(uid);
				}
			}
		}
		
		return users;
	}
		
	/** getProjectMembersEmailAddresses
	 * 
	 * @param projectId
	 * 
	 * @return the activated project members with a valid email address */ 
	private List <UserDto> getProjectMembersEmailAddresses( Integer projectId ) {
		
		List <UserDto> users = new ArrayList<UserDto>();
		
		for (UserDto usr : userDao.findByProjectId(null, projectId, false)) {
			String emailAddress = usr.getEmail();
			if ( MailMessage.isValidAddress(emailAddress) && usr.isActivated()) {
				if (log.isDebugEnabled()) {
					log.debug("Add user <"+ usr.getName() +"> email: <" + emailAddress + ">");
				}
				users.add(usr);
			}
		}
		return users;
	}
	
	/** getCBEmailAddresses
	 * 
	 * @param onlyLoggedIn
	 * @return the activated users with a valid email address
	 */
	private List <UserDto> getCBEmailAddresses( boolean onlyLoggedIn ) {
		
		List <UserDto> users = new ArrayList<UserDto>();
		
		for ( UserDto u : Acl.getUsers() )
		{
			String emailAddress = u.getEmail();
			
			if (MailMessage.isValidAddress(emailAddress) && u.isActivated() && 
					((onlyLoggedIn && u.isLoggedIn()) || !onlyLoggedIn) ) {
				if (log.isDebugEnabled()) {
					log.debug("Add user <"+u.getName()+"> email: <" + emailAddress + ">");
				}
				users.add(u);
			}
		}
		return users;
	}
	
	private String fillVelocityTemplate( UserDto originator, VelocityContext context, String templateFileName, String textFormat, Object recipient )	{
		
		UserDto toUser = recipient instanceof UserDto ? (UserDto)recipient : new UserDto();
		Locale locale = toUser.getLocale();
		
		context.put("originator", originator);
		context.put("rowCounter", new RowStyleCounter());		
		context.put("textFormatter", new TextFormatter(locale));
		context.put("format", textFormat == null ? "" : textFormat);
		context.put("recipient", toUser);
		context.put("locale", locale);
		
		final String template = templateRenderer.readTemplateFile("email/" + templateFileName);
			
		return templateRenderer.render(template, context, new TemplateRenderer.Parameters(locale));
	}
	
	
	public void setTemplateRenderer(TemplateRenderer templateRenderer) {
		this.templateRenderer = templateRenderer;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}
}
