package com.oblavel.codebeamer.servlet.webdav.officeedit;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.webdav.base.AbstractCBWebdavServlet;
import com.oblavel.codebeamer.servlet.webdav.base.locking.AbstractCBResourceLocks;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.WebApplicationContext;

/**
 * Office edit over WebDAV (web.xml: /officeedit/*): the .docx files that /getofficeediturl.spr and the action menus
 * hand out (OfficeUtils.createLiveEditURI: /officeedit/{target}/{id}/{user id or token}/{file}), read by an office
 * program and saved back (PUT) through {@link OfficeEditWebResourceRoot}, as the user that
 * {@link OfficeEditAuthentications} finds for the request.
 */
public class OfficeEditWebdavServlet extends AbstractCBWebdavServlet<OfficeEditWebResourceRoot> {

	private static final long serialVersionUID = 1L;

	@Autowired
	private OfficeEditAuthentications officeEditAuthentications;

	@Override
	protected OfficeEditWebResourceRoot createWebResourceRoot(WebApplicationContext applicationContext) throws Exception {
		return new OfficeEditWebResourceRoot(applicationContext);
	}

	@Override
	protected AbstractCBResourceLocks createCBResourceLocks() {
		// The locks are built on the resource root, so that root must exist first.
		return new OfficeEditResourceLocks<Object>(getWebResourceRoot(), applicationContext);
	}

	@Override
	protected void doService(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A true result ends the request here, before any user lookup.
		if (officeEditAuthentications.rejectRobotRequest(request, response)) {
			return;
		}
		UserDto user = officeEditAuthentications.getUser(request, response);
		// With no user, the client is asked to authenticate and the WebDAV handling never runs.
		if (user == null) {
			officeEditAuthentications.requestAuthentication(request, response);
			return;
		}
		// The user has to be set before the WebDAV handling so that reads and saves run as this
		// user.
		OfficeEditWebResourceRoot.setUser(user);
		super.doService(request, response);
	}
}
