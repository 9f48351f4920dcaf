/*
 * Renders a LaTeX math expression to a GIF image and returns an HTML img tag that points at it.
 * The expression comes from the inline parameter, else the plugin body, else the artifact whose id
 * is given. execute gathers the expression and calls createImage. createImage runs latex, dvips
 * and convert in turn through execCommand, all in the temp directory. The id and src parameters
 * are kept in fields so the base class can read them through getArtifactId and getSrc.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.WikiContext;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractArtifactAwareWikiPlugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A plugin to format a math expression using LaTeX and return with the link to the image.
 * 
 */
public class MathPlugin extends AbstractArtifactAwareWikiPlugin {
	
	private static final Logger logger = Logger.getLogger(MathPlugin.class);
	/**
	 * With a '/' separator the tools run from /usr/bin/. Otherwise the bare names are left for the
	 * operating system to resolve.
	 */
	private static final String binPath = (File.separatorChar == '/') ? "/usr/bin/" : "";
	// commands that could read/write files, run programs or redefine how the input is tokenized
	private static final Pattern disallowedCommands = Pattern.compile("\\^\\^|\\\\[a-zA-Z@]*(input|include|open(in|out)|read|write|immediate|catcode|csname|special|def|makeat|scantokens|everyeof)|\\\\(future)?let(?![a-zA-Z@])");
	/**
	 * This field is non-null only after a valid id parameter. When it is set, the artifact's
	 * content replaces the inline or body expression.
	 */
	private Integer docId;
	private String src;
	
	
	public String execute(WikiContext wcontext, Map params) {
		try {
			// A missing or non-numeric id throws here and is swallowed, so docId keeps whatever
			// value it already held.
			docId = Integer.valueOf(getParameter(params, "id"));
		}
		catch (Exception ex) { // ignore
		}

		src = getParameter(params, "src");
		String expr = getParameter(params, "inline");
		if (StringUtils.isBlank(expr)) {
			// The plugin body is read only when the inline parameter is blank.
			expr = StringUtils.trimToEmpty((String) params.get("_body"));
		}
		String title = getParameter(params, "title");
		// The encoding is used only when the expression is read from the artifact.
		String encoding = getParameter(params, "encoding", "UTF8");

		CodeBeamerWikiContext context = (CodeBeamerWikiContext) wcontext;
		try {
			if (docId != null) {
				InputStream inputStream = getInputStream(context);
				expr = Common.readFileToString(inputStream, encoding);
			}

			// NUL characters are stripped before the expression is written into the .tex file.
			expr = StringUtils.remove(expr, '\0');
			expr = StringUtils.trimToEmpty(expr);

			// Only the unique name is kept from this file: createImage deletes it, and convert
			// writes the GIF to the same path.
			File image = File.createTempFile("cbmath", ".gif");
			createImage(expr, image);

			logger.info("Created image file " + image.getAbsolutePath() + " length: " + image.length());

			// For example, context path "/app" and image "cbmath42.gif" give
			// "/app/writeChart/cbmath42.gif".
			String imgSrcPath = context.getHttpRequest().getContextPath() + "/writeChart/" + image.getName();

			StringBuilder imgTag = new StringBuilder();
			imgTag.append("<img ");
			imgTag.append("src=\"" + imgSrcPath + "\" ");
			// The raw LaTeX may hold quotes or angle brackets, which would end the attribute if
			// they were not escaped.
			imgTag.append("alt=\"" + StringEscapeUtils.escapeHtml(expr) + "\" ");
			imgTag.append("title=\"" + StringEscapeUtils.escapeHtml(StringUtils.isBlank(title) ? expr : title) + "\" ");
			imgTag.append("style=\"vertical-align: middle;\" ");
			imgTag.append("/>");
			return imgTag.toString();
		} 
		catch (Exception ex) {
			logger.warn(ex.getMessage(), ex);
			// On any failure the escaped exception message is returned in place of the image.
			return StringEscapeUtils.escapeHtml(ex.getMessage());
		}
	}

	
	@Override
	public Integer getArtifactId() {
		return this.docId;
	}

	
	@Override
	public String getSrc() {
		return this.src;
	}

	
	@Override
	public String getIconName() {
		return null;
	}

	
	protected void createImage(String expr, File outputFile) throws Exception {
		// delete any previously generated image with the same name
		outputFile.delete();

		// The check runs before any file is written. For example, "\input{x}", "^^" or "\def" is
		// rejected, while "\letter" passes the let branch because a letter follows.
		if (expr != null && disallowedCommands.matcher(expr).find()) {
			throw new Exception("Unsupported command in math expression");
		}
		
		File latexInputFile = File.createTempFile("cbmt", ".tex");
		// only the unique name is needed, the writer below recreates the file
		latexInputFile.delete();

		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new BufferedWriter(new FileWriter(latexInputFile)));
			writer.println("\\documentclass{article}");
			writer.println("\\usepackage{amsmath}");
			writer.println("\\usepackage{amsfonts}");
			writer.println("\\usepackage{amssymb}");
			writer.println("\\pagestyle{empty}");
			writer.println("\\begin{document}");
			// The expression is written verbatim as the document body, so any math delimiters must
			// come from the expression itself.
			writer.println(expr);
			writer.println("\\end{document}");
		}
		finally {
			if (null != writer)
				writer.close();
		}
		
		// For example, "cbmt42.tex" gives "cbmt42". latex writes the .dvi, .aux and .log files
		// under that name in the working directory.
		String baseName = StringUtils.substringBeforeLast(latexInputFile.getName(), ".");
		File dviFile = new File(latexInputFile.getParent(), baseName + ".dvi");
		File psFile  = new File(latexInputFile.getParent(), baseName + ".ps");
		
		try {
			// create dvi from tex 
			List args = new ArrayList();
			args.add(binPath + "latex");
			// Nonstop mode keeps latex from waiting for terminal input when it meets an error.
			args.add("--interaction=nonstopmode");
			args.add(latexInputFile.getAbsolutePath());
			execCommand(args, latexInputFile.getParentFile());

			// create ps from dvi
			args = new ArrayList();
			args.add(binPath + "dvips");
			args.add("-q"); // silent
			// EPS output gets a tight bounding box, so the image is cropped to the expression.
			args.add("-E"); // EPS
			args.add(dviFile.getAbsolutePath());
			args.add("-o"); // output file
			args.add(psFile.getAbsolutePath());
			execCommand(args, latexInputFile.getParentFile());

			// create gif from ps
			args = new ArrayList();
			args.add(binPath + "convert");
			args.add("-density");
			// The page is rasterized at 120 dpi, and -flatten merges it onto the white background.
			args.add("120");
			args.add("-background");
			args.add("white");
			args.add("-flatten");
			args.add(psFile.getAbsolutePath());
			args.add(outputFile.getAbsolutePath());
			execCommand(args, latexInputFile.getParentFile());
		}
		finally {
			// clean up the temp files
			latexInputFile.delete();
			// This cleanup runs even when a step throws.
			dviFile.delete();
			psFile.delete();
			File auxFile = new File(latexInputFile.getParent(), baseName + ".aux");
			auxFile.delete();
			File logFile = new File(latexInputFile.getParent(), baseName + ".log");
			logFile.delete();
		}
	}
	
	
	protected void execCommand(List args, File workingDir) throws Exception {
		String[] command = (String[])args.toArray(new String[0]);
		logger.info("Exec: \"" + StringUtils.join(command, "\" \"") + "\"");
		
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.directory(workingDir);
		// Merging stderr into stdout lets the single read loop below drain all of the output.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		
		try {
			InputStream output = process.getInputStream();
			byte[] buffer = new byte[4096];
			while (output.read(buffer) != -1) {
				// discard the output, it must be read so the process cannot block
			}
			// waitFor is called only after the output is fully drained.
			int exitCode = process.waitFor();
			if (exitCode != 0)
				logger.info("Exit: " + exitCode);
		}
		finally {
			// All three process streams are closed to release their handles.
			process.getOutputStream().close();
			process.getInputStream().close();
			process.getErrorStream().close();
		}
    }
}
