/*
 * Sysadmin endpoint that resets access control on managed SCM repositories. It then rewrites the
 * Apache authentication file and the SSH authorized key file. It returns a plain-text report, and
 * the same text is also logged at info level.
 */
package com.oblavel.codebeamer.controller.sysadmin;

import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.support.ApacheAuthenticationWriter;
import com.oblavel.codebeamer.manager.support.SshAuthorizedKeyWriter;
import com.oblavel.codebeamer.servlet.CBPaths;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ResetManagedRepositoryAccessController {

	private static final Logger log = Logger.getLogger(ResetManagedRepositoryAccessController.class);

	@Autowired
	private ApacheAuthenticationWriter apacheAuthenticationWriter;

	@Autowired
	private SshAuthorizedKeyWriter sshAuthorizedKeyWriter;

	@Autowired
	private CBPaths cbPaths;


	/**
	 * The mapping sets no HTTP method, so any method triggers the reset. Exceptions propagate to
	 * the caller without a message being added.
	 */
	@RequestMapping(value = "/sysadmin/resetManagedRepositoryAccess.spr", produces = "text/plain; charset=utf-8")
	@ResponseBody
	public String reset(HttpServletRequest request) throws Exception {
		// Access control is reset before either writer regenerates its file.
		ScmRepositoryManager.getInstance().resetAccessControl();

		apacheAuthenticationWriter.write();
		sshAuthorizedKeyWriter.write();

		// The report names the Apache authentication file path and a pattern for the Mercurial
		// hgrc files under the managed repository directory. It does not name the SSH key file.
		StringBuilder out = new StringBuilder();
		out.append("Re-creating Files below:\n\n");
		out.append(apacheAuthenticationWriter.getFile().getAbsolutePath());
		out.append("\nAll 'hgrc' files under " + this.cbPaths.getManagedScmRepositoryTopDir() + "/hg/*/.hg");
		out.append("\n\nCompleted\n");

		log.info(out.toString());
		return out.toString();
	}
}
