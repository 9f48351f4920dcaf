package com.oblavel.codebeamer.servlet.admin.acl;

import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.support.ApacheAuthenticationWriter;
import com.oblavel.codebeamer.manager.support.SshAuthorizedKeyWriter;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class performs the regeneration of the managed SCM repositories' access control files
 * and prints out the report of the actions.
 */
public class ResetManagedRepositoryAccess extends DisplayControlFile {

	/** To be used to generate the Apache authentication file. */
	private ApacheAuthenticationWriter apacheAuthenticationWriter;

	/** To be used to generate the SSH authorized keys file. */
	private SshAuthorizedKeyWriter sshAuthorizedKeyWriter;

	/** The paths in codeBeamer to be used when generating the files for the SCM repositories. */
	private CBPaths cbPaths;

	/**
	 * This method performs the regeneration the access control files for the managed SCM repositories and prints
	 * out the report of the actions.
	 *
	 * @param request to get logged user's data / parameters
	 * @param response to send the self-generated result
	 * @throws IOException in case of any error
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Only authorized callers trigger the regeneration; others get whatever isAuthorized wrote
		// to the response.
		if (isAuthorized(request, response)) {
			// Access control is reset before the Apache and SSH files are written, so they are
			// built from the refreshed state.
			ScmRepositoryManager.getInstance().resetAccessControl();
			apacheAuthenticationWriter.write();
			sshAuthorizedKeyWriter.write();

			// The report goes to a temporary file so displayFile can stream it with the charset
			// from getCharsetName.
			File file = File.createTempFile("cbmngr", null);
			PrintWriter writer = new PrintWriter(file);

			writer.println("Re-created Files below:");
			writer.println();

			writer.println(apacheAuthenticationWriter.getFile().getAbsolutePath());

			//Mercurial repositories
			writer.println("All 'hgrc' files under " + cbPaths.getManagedScmRepositoryTopDir() + "/hg/*/.hg");

			writer.println();
			writer.println("Completed");
			writer.println();
			// Must be closed before displayFile reads it, or buffered lines would be missing.
			writer.close();

			displayFile(response, file);

			// The temporary file is deleted only on success; an exception in displayFile leaves it
			// behind.
			file.delete();
		}
	}

	/**
	 * @see DisplayControlFile#getCharsetName()
	 */
	@Override
	protected String getCharsetName() {
		return "UTF-8";
	}

	/**
	 * @param apacheAuthenticationWriter the apacheAuthenticationWriter to set
	 */
	public void setApacheAuthenticationWriter(ApacheAuthenticationWriter apacheAuthenticationWriter) {
		this.apacheAuthenticationWriter = apacheAuthenticationWriter;
	}

	/**
	 * @param sshAuthorizedKeyWriter the sshAuthorizedKeyWriter to set
	 */
	public void setSshAuthorizedKeyWriter(SshAuthorizedKeyWriter sshAuthorizedKeyWriter) {
		this.sshAuthorizedKeyWriter = sshAuthorizedKeyWriter;
	}

	/**
	 * @param cbPaths to be used to set
	 */
	public void setCbPaths(CBPaths cbPaths) {
		this.cbPaths = cbPaths;
	}
}
