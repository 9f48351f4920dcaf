package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.controller.admin.errorhandling.ExceptionFilterBySample;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.datatransfer.MimeTargetWindow;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Simple helper methods for handle downloads to client (e.g. logging, mapping mime-types and other stuffs).
 */
public class DownloadUtils {

	private static final Logger log = Logger.getLogger(DownloadUtils.class);

	private final static String CONTENT_DISPOSITION = "Content-Disposition";

	/**
	 * Set when the server supports <code>Range</code> header
	 */
	private static final boolean isContentRangeSupport = false;

	/**
	 * Downloads the binary content to the client, using the {@code filename} to determine the MIME type.
	 *
	 * @param request current request
	 * @param response the response
	 * @param filename the filename used for determining the MIME type
	 * @param fileSize the file size
	 * @param in input stream for the content
	 * @throws IOException if there was a communication error
	 */
	public static void downloadBinaryContent(HttpServletRequest request, HttpServletResponse response, String filename, long fileSize, InputStream in) throws IOException {
		downloadBinaryContent(request, response, filename, fileSize, getMimeType(request, filename), in, false);
	}

	private static String getMimeType(HttpServletRequest request, String filename) {
		return request.getSession().getServletContext().getMimeType(StringUtils.lowerCase(filename));
	}

	/**
	 * Download the binary content to the client.
	 *
	 * @param request current request
	 * @param response the response
	 * @param filename the file name
	 * @param fileSize the file size
	 * @param contentMimeType the MIME type
	 * @param in input stream for the content
	 */
	public static void downloadBinaryContent(HttpServletRequest request, HttpServletResponse response, String filename, long fileSize, String contentMimeType, InputStream in) throws IOException {
		downloadBinaryContent(request, response, filename, fileSize, contentMimeType, in, false);
	}

    public static void downloadBinaryFile(
            final HttpServletRequest request,
            final HttpServletResponse response,
            final String fileName,
            final File result) throws FileNotFoundException, IOException {

        final InputStream in = new BufferedInputStream(new FileInputStream(result));
        try {
            final long fileSize = result.length();
            final String contentMimeType = getMimeType(request, fileName);
            downloadBinaryContent(request, response, fileName, fileSize, contentMimeType, in);
        } finally {
            in.close();
        }
    }

    public static void setDefaultHeaders(final HttpServletRequest request, final HttpServletResponse response, String filename, boolean forceAttachment) throws UnsupportedEncodingException {
        // Certain content MIME-types are shown in browser directly
        // according to the setting of some important HTTP headers
        // (e.g. 'Content-Type', 'Content-Disposition').
        String contentMimeType = getMimeType(request, filename);
        setDownloadFileName(request, response, filename, contentMimeType, forceAttachment);
        if (response.getContentType() == null) {
            response.setContentType(contentMimeType);
        }

        if (isContentRangeSupport) {
            response.setHeader("Accept-Ranges", "bytes");
        } else {
            // byte ranges are not supported
            response.setHeader("Accept-Ranges", "none");
        }
    }

    /**
     * Download the binary content to the client.
     *
     * @param request current request
     * @param response the response
     * @param filename the file name
     * @param fileSize the file size (use negative value for unknown)
     * @param contentMimeType the MIME type
     * @param in input stream for the content
     */
    public static void downloadBinaryContent(
            final HttpServletRequest request,
            final HttpServletResponse response,
            String filename,
            long fileSize,
            String contentMimeType,
            InputStream in,
            boolean forceAttachment) throws IOException {

        // A null stream sends an empty body while the headers are still set.
        if (in == null) {
            in = new ByteArrayInputStream("".getBytes());
        }

        setDownloadFileName(request, response, filename, contentMimeType, forceAttachment);
        // An existing content type set by the caller takes precedence over the one derived from
        // the file name.
        if (contentMimeType != null && response.getContentType() == null) {
            response.setContentType(contentMimeType);
        }

        if (isContentRangeSupport) {
            response.setHeader("Accept-Ranges", "bytes");
        } else {
            // byte ranges are not supported
            response.setHeader("Accept-Ranges", "none");
        }

        if (fileSize >= 0) {
            // The cast truncates sizes above Integer.MAX_VALUE, giving a wrong or negative
            // Content-Length.
            response.setContentLength((int) fileSize);
        }
        final OutputStream out = response.getOutputStream();

        // do not close the stream, only use them
        Common.copyStream(in, out, false);
    }

    private static void setDownloadFileName(final HttpServletRequest request, final HttpServletResponse response, String filename, String contentMimeType, boolean forceAttachment) throws UnsupportedEncodingException {
        String contentDisposition = computeContentDisposition(request, filename, contentMimeType, forceAttachment);
        if (contentDisposition != null) {
            response.setHeader(CONTENT_DISPOSITION, contentDisposition);
        }
    }

    private static String computeContentDisposition(final HttpServletRequest request, String filename, String contentMimeType, boolean forceAttachment) throws UnsupportedEncodingException {
        String contentDisposition = null;
        if (filename != null) {
            // Q-encoding marks non-ASCII names with the "=?UTF8?Q?" prefix; plain ASCII names come
            // back unchanged and take the quoted filename branch.
            String encodedFileName = MimeUtility.encodeWord(filename, "UTF8", "Q");

            boolean utf8 = false;
            if (encodedFileName.indexOf("=?UTF8?Q?") != -1) {
                utf8 = true;
                // Q-encoding writes spaces as underscores; turning them into "=20" first lets the
                // final "=" to "%" step yield the percent-encoded "%20" that filename* expects.
                encodedFileName = encodedFileName.replaceAll("_", "=20");
                // Stripping the encoded-word wrapper and swapping "=" for "%" turns e.g.
                // "=?UTF8?Q?=C3=A9?=" into "%C3%A9".
                encodedFileName = encodedFileName.replaceAll("=\\?UTF8\\?Q\\?", "").replaceAll("\\?=", "").replaceAll(" ", "").replaceAll("=", "%");
            }

            final UserAgent userAgent = UserAgent.get(request);

            // Inline is used only when the browser can show the MIME type itself and the caller
            // did not force a download.
            if (forceAttachment || !MimeTargetWindow.isInlineMimeType(userAgent, contentMimeType)) {
                contentDisposition = "attachment; ";
            } else {
                contentDisposition = "inline; ";
            }

            if (log.isDebugEnabled()) log.debug("Content-Disposition: <" + contentDisposition + "> filename: <" + encodedFileName + ">");
            if (utf8) {
                // A value of 0 means the user agent is not that browser, so only real versions
                // below the limit match.
                if (userAgent.ie > 0 && userAgent.ie < 9) {
                    // old IE versions get the plain 'filename=' parameter
                    contentDisposition += "filename=" + encodedFileName;
                } else {
                    if (userAgent.chrome > 0 && userAgent.chrome < 19) {
                        // older Chrome needs the file name in between quotes.
                        encodedFileName = '"' + encodedFileName + '"';
                    }

                    contentDisposition += "filename*=UTF-8''" + encodedFileName;
                }
            } else {
                // do not mess with encoding in a non utf-8 filename
                contentDisposition += "filename=\"" + encodedFileName + "\"";
            }

            log.info("Content-Disposition: <" + contentDisposition + ">");
        }
        return contentDisposition;
    }

	/**
	 * Download a content file to the client.
	 *
	 * @param request current request
	 * @param response the response
	 * @param filename the file name
	 * @param datafile the file data
	 */
	public static void downloadBinaryContentFile(HttpServletRequest request, HttpServletResponse response, String filename, File datafile) throws IOException {
		final InputStream in = new BufferedInputStream(new FileInputStream(datafile));
		try {
			// An empty file is sent without Content-Length, because null becomes -1 further down.
			final Long fileSize = datafile.length() > 0 ? datafile.length() : null;
			downloadBinaryContent(request, response, filename, in, fileSize);
		} finally {
			in.close();
		}
	}

	/**
	 * Download the content to the client, determining the MIME type from the file name
	 * unless the "forceDownload" request parameter is present.
	 */
	public static void downloadBinaryContent(HttpServletRequest request, HttpServletResponse response, String filename, InputStream in, Long fileSize) throws IOException {
		final ServletContext context = request.getSession().getServletContext();

		String contentType = "";
		if (request.getParameter("forceDownload") != null) {
			// This generic type keeps browsers from rendering the content so they save it instead.
			contentType = "application/force-download";
		} else {
			// A null file name throws here; the name is lowercased so extension lookup ignores
			// case.
			contentType = context.getMimeType(filename.toLowerCase());
		}
		if (log.isDebugEnabled()) {
			log.debug("File <" + filename + "> mimeType <" + contentType + "> length: " + fileSize);
		}

		if (StringUtils.isBlank(contentType))
			contentType = "application/octet-stream";

		// Only the part after the last "/" becomes the download name, e.g. "a/b/report.pdf" gives
		// "report.pdf".
		downloadBinaryContent(request, response, (filename.indexOf("/") != -1) ? StringUtils.substringAfterLast(filename, "/") : filename, fileSize == null ? -1 : fileSize, contentType, in);

	}

	/**
	 * True for I/O failures whose text mentions a reset connection, a socket or a broken pipe,
	 * i.e. the client went away mid-transfer.
	 */
	public static boolean isDownloadStoppedException(Throwable ex) {
		if (ex == null)
			return false;

		if (ExceptionFilterBySample.isCausedByExceptionOfType(ex, IOException.class)) {
			String message = ex == null ? "" : ex.toString();
			if (StringUtils.containsIgnoreCase(message, "reset by") || StringUtils.containsIgnoreCase(message, "socket"))
				return true;
		}

		return isBrokenPipeException(ex);
	}

	/**
	 * Stopped upload/download (i.e. broken pipe)?
	 */
	private static boolean isBrokenPipeException(Throwable throwable) {
		if (throwable != null && throwable.getMessage() != null && throwable.getMessage().toLowerCase().contains("broken pipe")
				&& ExceptionFilterBySample.isCausedByExceptionOfType(throwable, IOException.class)) {
			return true;
		} else {
			return false;
		}
	}
}
