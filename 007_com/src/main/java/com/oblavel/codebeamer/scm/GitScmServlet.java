package com.oblavel.codebeamer.scm;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.chain.client.GitServerSideClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GitScmServlet extends AbstractScmServlet<GitPushProperty> {

	private static final Logger logger = Logger.getLogger(GitScmServlet.class);

	private static final String ZERO_PACK = "0000PACK";
	private static final String GIT_RECEIVE_PACK = "git-receive-pack";
	private static final String GIT_UPLOAD_PACK = "git-upload-pack";

	private static final int ROW_LENGTH_IN_BYTES=4;
	private static final int READ_LENGTH_FOR_LOGGING=512;
	private static final int MAX_LENGTH_OF_ROW=4096;

	/**
	 * We attempt to identify whether this is a push (update referrence) or a pull
	 */
	@Override
	RequestAccess getRequestAccess(HttpServletRequest request) {
		String pathInfo = request.getPathInfo();
		String service = request.getParameter("service");

		RequestAccess access = RequestAccess.UNKNOWN;

		// The "service" query parameter marks the ref-advertisement step, so it is checked before
		// the path suffix; a pre-push request also ends its path in /info/refs.
		if (GIT_RECEIVE_PACK.equalsIgnoreCase(service)) {
			access = RequestAccess.PRE_PUSH;
		} else if (StringUtils.endsWithIgnoreCase(pathInfo, GIT_RECEIVE_PACK)) {
			access = RequestAccess.PUSH;
		} else if (GIT_UPLOAD_PACK.equalsIgnoreCase(service)) {
			access = RequestAccess.PRE_FETCH;
		} else if (StringUtils.endsWithIgnoreCase(pathInfo, GIT_UPLOAD_PACK)) {
			access = RequestAccess.FETCH;
		} else if (StringUtils.endsWithIgnoreCase(pathInfo, "/info/refs")) {
			access = RequestAccess.GET_REFS;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Service <" + service + "> pathInfo <" + pathInfo + "> access: " + access);
		}
		return access;
	}

	@Override
	String getRepositoryType() {
		return "git";
	}

	@Override
	boolean isUserAgentSupported(HttpServletRequest request) {
		UserAgent userAgent = UserAgent.get(request);
		return null != userAgent && userAgent.isGit();
	}

	@Override
	List<String> buildCommand(Map<String, String> env) {
		List<String> cmd = new ArrayList<String>();

		cmd.add(Config.getGitConfig().getHttpBackend().getAbsolutePath());

		// Repositories live under <managed top dir>/git; the backend resolves request paths
		// against this root.
		File topdir = new File(cbPaths.getManagedScmRepositoryTopDir(), getRepositoryType());
		env.put("GIT_PROJECT_ROOT", topdir.getAbsolutePath());
		// Exports every repository under the root, so no per-repository export marker file is
		// needed.
		env.put("GIT_HTTP_EXPORT_ALL", Boolean.TRUE.toString());

		return cmd;
	}

	/**
	 * Read the references from the pushed data.
	 * @param data
	 * @return an empty List or a list of {@link GitPushProperty} objects.
	 * @throws IOException
	 */
	@Override
	List<GitPushProperty> extractPushProperties(File data, String repositoryName) throws IOException {
		List<GitPushProperty> result = new ArrayList<GitPushProperty>();
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(data));
			// The data is a sequence of pkt-lines: a 4-hex-digit length that counts itself, then
			// the payload. Reading stops at the first flush packet, bad length or short row.
			while (bis.available() > 0) {
				int len = readLength(bis);

				if (len <= 0) {
					return result;
				}

				byte[] row = readRow(bis, len);

				if (row == null) {
					return result;
				}

				Scanner scanner = new Scanner(new ByteArrayInputStream(row));

				try {
					// Whitespace and control bytes, including NUL, split tokens, so the capability
					// list after NUL in the first line becomes separate tokens.
					scanner.useDelimiter("[\\x00-\\x20]+");

					String token = null;
					// The loop ends when a token contains 0000PACK (the pack data begins) or when
					// Scanner throws NoSuchElementException at the end of the row.
					while ((token = scanner.next()) != null && !token.contains(ZERO_PACK)) {
						// The first line's old SHA-1 can carry leading bytes; the pattern keeps
						// only the last 40 characters.
						token = extractSHA1(token);
						if (null == token) {
							continue;
						}
						String oldRevision = token;
						String newRevision = scanner.next();
						String ref = scanner.next();

						// The final ref may run straight into the flush packet and pack header, so
						// it is cut off at 0000PACK.
						if (ref.contains(ZERO_PACK)) {
							ref = StringUtils.substringBefore(ref, ZERO_PACK);
						}

						GitPushProperty prop = new GitPushProperty();
						prop.oldRevision = oldRevision.trim();
						prop.newRevision = newRevision.trim();
						prop.ref = ref.trim();
						result.add(prop);
					}
				} catch (NoSuchElementException ex) {
					// the row has run out of tokens
				} finally {
					if (scanner != null) {
						scanner.close();
					}
				}
			}
		} catch (final Exception ex) {

			// log the error, but we should not stop the pushing process
			logger.debug("Error occurred when tried to read references!", ex);
		} finally {
			IOUtils.closeQuietly(bis);
		}

		return result;
	}

	/**
	 * Read the length of a row. The row starts with a 4 byte hexadecimal length number followed by the row's data.
	 * @param bis The input stream to read the data from
	 * @return -1 if the the row's length is invalid, otherwise the length.
	 * @throws IOException
	 */
	private int readLength(BufferedInputStream bis) throws IOException {
		byte[] rowLength = new byte[ROW_LENGTH_IN_BYTES];
		int len = -1;

		if (bis.read(rowLength, 0, ROW_LENGTH_IN_BYTES) == ROW_LENGTH_IN_BYTES) {
			try {
				// The length includes its own 4 bytes, e.g. "0032" = 50 gives 46 payload bytes;
				// the flush packet "0000" gives -4 and so counts as invalid.
				len = Integer.parseInt(new String(rowLength, StandardCharsets.UTF_8), 16) - 4;
			}
			catch (Exception e) {/**/}
		}

		// Rows longer than 4096 bytes are rejected; the logging read below consumes up to 512
		// further bytes, but the caller stops anyway.
		if (len<=0 || len > MAX_LENGTH_OF_ROW) {
			// read the first 512 byte for the log msg
			byte[] fromFile = new byte[READ_LENGTH_FOR_LOGGING];
			bis.read(fromFile, 0, READ_LENGTH_FOR_LOGGING);
			logger.debug(String.format("extractPushProperties read length of the row, but it is invalid! Begin of the row: %s%s", new String(rowLength), new String(fromFile)));
			len = -1;
		}
		return len;
	}

	/**
	 * Read the row from the input stream.
	 * @param bis
	 *        The stream to read from
	 * @param len
	 *        The length of the row's data
	 * @return <code>null</code> if the input stream does not contain expected amount of the bytes or the row's data otherwise.
	 * @throws IOException
	 */
	private byte[] readRow(BufferedInputStream bis, int len) throws IOException {
		byte[] row = new byte[len];

		// A single read() may return fewer bytes than are available; a short read is treated as
		// the end of the data.
		if (bis.read(row, 0, len) != len) { // expected length
			logger.debug(String.format("extractPushProperties can not read the expected number of bytes, len: %s, row: %s", String.valueOf(len), new String(row)));
			row = null;
		}
		return row;
	}

	/**
	 * Uses Git protocol to detect, if the transaction is finished.
	 *
	 * @param request
	 *            request
	 * @param access
	 *            access
	 * @return true, if the finish flag can be set
	 */
	@Override
	protected boolean isTransactionFinished(HttpServletRequest request, RequestAccess access) {
		// Only a push needs checking: one with a known body of at most 4 bytes (such as a bare
		// flush packet) does not yet finish the transaction.
		return !RequestAccess.PUSH.equals(access) || (null != request && (request.getContentLength() == -1 || request.getContentLength() > 4));
	}

	/**
	 * The greedy ".*" makes the match take the last 40-character run in the token. The class also
	 * allows letters beyond a-f.
	 */
	private static final Pattern hexPattern = Pattern.compile(".*([a-z0-9]{40})");

	/**
	 * Extract sha1 from the input
	 * @param token used to extract sha1 from
	 * @return null if the token does not contain sha1, otherwise the sha1
	 */
	String extractSHA1(String token) {
		Matcher matcher = hexPattern.matcher(token);

		if (matcher.find() && matcher.groupCount() == 1) {
			return matcher.group(1);
		} else {
			return null;
		}
	}

	@Override
	void callScmClient(HttpServletRequest request, UserDto user, List<? extends GitPushProperty> propList, String repositoryName) {
		StringBuilder sb = new StringBuilder();
		for (GitPushProperty prop : propList) {
			// One "old new ref" line per property, newline separated, with no trailing newline.
			if (sb.length() != 0) {
				sb.append("\n");
			}

			sb.append(prop.oldRevision).append(" ");
			sb.append(prop.newRevision).append(" ");
			sb.append(prop.ref);
		}

		GitServerSideClient client = new GitServerSideClient();
		client.setStream(sb.toString());
		client.setWorkingDir(cbPaths.getManagedScmRepositoryTopDir().getAbsolutePath()+"/git/"+repositoryName);
		client.setHttpRequest(request);
		try {
			client.parseInputAndSend("git_post_receive", "-user", user.getName());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
