/*
 * Generates, for each .tag file found under a scanned directory tree, a Java bean class and a JSP
 * that invokes the tag with the bean's fields as attributes. main sets the root directory and
 * calls scanDir, which creates the output directories and recurses, handing each tag file and its
 * directory path relative to the scan root to processTagFile. processTagFile derives names through
 * GeneratedNames and looks up the tag's declared name and taglib URI in a map. That map is loaded
 * once, on first use, from web.xml and the TLD files under rootDir. setRootDir must be called
 * before scanDir, since the TLD lookup resolves its files against rootDir.
 */
package com.oblavel.codebeamer.taglib;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/**
 * This class scans recursive directories of tag files and generates Java source code and JSP wrappers for them.
 * The generated JSPs and Java files are placed into another package and namespace.
 */
public class TagFileWrapperGenerator {

	private static final Logger logger = Logger.getLogger(TagFileWrapperGenerator.class);

	/**
	 * Base package of generated classes; each tag subdirectory adds one package segment.
	 */
	public static final String GENERATED_JAVA_PACKAGE_NAME = "com.oblavel.codebeamer.taglib.tagwrappers";

	/**
	 * JSP output location below the web directory; main writes JSPs to web/ plus this path, and
	 * getJSPWrapper paths are computed relative to the directory named web.
	 */
	public static final String GENERATED_JSP_ROOT_DIR = "gen/tagwrappers";
	
	private File javaout;

	private File jspout;

	/**
	 * Project root against which web.xml and TLD locations are resolved; set through setRootDir.
	 */
	private File rootDir;

	/**
	 * One tag-file entry of a TLD: name is the element name used in the generated JSP, path its
	 * /WEB-INF-relative file path, tagliburi the URI of the TLD that declared it.
	 */
	class TagFileDefinition {
		public String name;
		public String path;
		public String tagliburi;
	};

	/**
	 * Tag-file entries keyed by their TLD path, such as /WEB-INF/tags/forms/textField.tag; null
	 * until getTagFileDefinitions loads it, and a later entry with the same path replaces an
	 * earlier one.
	 */
	private Map<String, TagFileDefinition> _tagfileDefinitions = null;

	/**
	 * Fails with IllegalArgumentException when dir is missing, creates both output directories,
	 * then walks dir with an empty relative path so top-level tags land in the base package.
	 */
	public void scanDir(File dir, File javaoutArg, File jspoutArg) throws IOException {
		if (!dir.exists()) {
			throw new IllegalArgumentException("Scan dir does not exist:" + dir.getAbsolutePath());
		}

		this.javaout = javaoutArg;
		this.jspout = jspoutArg;
		mkoutdir(javaout);
		mkoutdir(jspout);
		
		scanDir("", dir);
		
	}

	private void mkoutdir(File out) {
		if (!out.exists()) {
			if (!out.mkdirs()) {
				throw new IllegalArgumentException("Can not create output directory:" + out.getAbsolutePath());
			}
		}
	}

	/**
	 * Depth-first walk where path is the current directory relative to the scan root with '/'
	 * separators; only files ending in .tag are processed, all others are ignored.
	 */
	private void scanDir(final String path, File dir) throws IOException {

		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				String subpath = path + "/" + file.getName();
				// Stripping the leading slash makes a first-level directory give 'forms' rather
				// than '/forms', while nested ones become 'forms/fields'.
				if (subpath.startsWith("/")) {
					subpath = subpath.substring(1);
				}
				scanDir(subpath, file);
			}
			else if (file.getName().endsWith(".tag")) {
				processTagFile(path, file);
			}
		}

	}

	/**
	 * Captures the body of each <%@ attribute ... %> directive; DOTALL with the lazy group lets a
	 * directive span lines and ends it at the first %>.
	 */
	private static final Pattern ATTRIBUTE_TAG_REGEXP = Pattern.compile("<%@\\s*attribute(.*?)%>", Pattern.MULTILINE
			| Pattern.DOTALL);

	/**
	 * Output names for one tag file, all derived in the constructor from the directory path and
	 * the file name without .tag.
	 */
	public static class GeneratedNames {
		public String path;
		public String tagName;
		public String javaPackageName;
		public String javaClassName;
		public String javaFilePath;
		public String jspFilePath;
		
		public GeneratedNames(String path, String tagName) {
			this.path = path;
			this.tagName = tagName;
			
			// Tag directories become package segments. For example "forms/fields" gives
			// "...tagwrappers.forms.fields". A top-level tag with path "" gets the base package.
			javaPackageName = path.length() == 0 ? GENERATED_JAVA_PACKAGE_NAME
					: GENERATED_JAVA_PACKAGE_NAME + "." + path.replaceAll("/", ".");
	
			// Example: textField.tag in 'forms' gives class TextFieldWrapper, Java path
			// com/oblavel/codebeamer/taglib/tagwrappers/forms/TextFieldWrapper.java and JSP path
			// forms/textField_wrapper.jsp.
			javaClassName = tagName + "Wrapper";
			char startChar = javaClassName.charAt(0);
			if (Character.isLowerCase(startChar)) {
				javaClassName = Character.toUpperCase(startChar) + javaClassName.substring(1);
			}
	
			javaFilePath = javaPackageName.replaceAll("\\.", "/") + "/" + javaClassName + ".java";
			jspFilePath = path + "/" + tagName + "_wrapper.jsp";
			
		}
		
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
		
	}
	/**
	 * The tag must be declared as a tag-file in a loaded TLD under its /WEB-INF path, otherwise
	 * getTagFileDefinition throws before any output file is created.
	 */
	private void processTagFile(final String path, File tagFile) throws IOException {
		logger.debug("Found tag file: " + tagFile + " on path: " + path);

		// Example: .../web/WEB-INF/tags/forms/textField.tag becomes
		// /WEB-INF/tags/forms/textField.tag, the form used as key in the TLD map.
		String webInfRelativePath = "/WEB-INF/" + findPathRelativeToDir(tagFile, "WEB-INF");
		TagFileDefinition tagFileDef = getTagFileDefinition(webInfRelativePath);

		// The JSP element name comes from the TLD entry while class and file names come from the
		// file name, so the two can differ.
		String tagName = tagFileDef.name;
		String tagFileName = tagFile.getName().substring(0, tagFile.getName().length() - ".tag".length());
		
		GeneratedNames generated = new GeneratedNames(path, tagFileName);
		
		String javaPackageName = generated.javaPackageName;
		String javaClassName = generated.javaClassName;
		File genjavaFile = createOutFile(javaout, generated.javaFilePath);
		File genJSPFile = createOutFile(jspout, generated.jspFilePath);

		logger.debug("Generating Java and JSP wrapper to files: " + genjavaFile.getAbsolutePath() + ","
				+ genJSPFile.getAbsolutePath());

		String tagFileContent = readFileToString(tagFile);
		// With main's output directories this is e.g. gen/tagwrappers/forms/textField_wrapper.jsp;
		// prefixed with a slash it becomes the value returned by the generated getJSPWrapper.
		String jspWrapperFilePath = findPathRelativeToDir(genJSPFile, "web");

		PrintWriter out = new PrintWriter(genjavaFile);
		PrintWriter jsp = new PrintWriter(genJSPFile);

		/* Generate Java file */

		String now = "";

		out.println("/* This java class is generated by " + this.getClass().getName()
				+ ", DO NOT_EDIT, your changes will be lost! */");
		out.println("/* generated on */");
		out.println("/* Copyright by Northwind Labs */");
		out.println();
		out.println("package " + javaPackageName + ";");
		out.println();
		out.println("import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;");
		out.println("import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;");
		out.println();
		out.println("/* Java arguments bean for .tag file '" + webInfRelativePath + "' */");
		out.println("public class " + javaClassName +" extends TagFileWrapperBean implements TagFileWrapper {");
		out.println();
		
		String jspWrapperWebPath = "/" + jspWrapperFilePath;
		out.println("\tpublic String getJSPWrapper() { return \"" + jspWrapperWebPath + "\"; }");
		
		/* Generate JSP file */
		jsp.println("<%-- This JSP is generated by " + this.getClass().getName()
				+ ", DO NOT_EDIT, your changes will be lost! --%>");
		jsp.println("<%-- generated on --%>");
		jsp.println("<%-- Copyright by Northwind Labs --%>");
		jsp.println("");
		jsp.println("<%-- JSP wrapper for .tag file '" + webInfRelativePath + "' --%>");
		// The tag's TLD is bound to prefix 'gen', so the tag is invoked as <gen:name ...>.
		jsp.println("<%@ taglib uri=\"" + tagFileDef.tagliburi + "\" prefix=\"gen\" %>");
		jsp.println();
		jsp.println("<%@ page session=\"false\" import=\"" + javaPackageName + "." + javaClassName + "\" %>");
		jsp.println();
		// The generated JSP expects an instance of the generated class in request attribute
		// 'tagFileWrapper' and reads each attribute value from its public fields.
		jsp.println("<% " + javaClassName + " a = ((" + javaClassName + ") request.getAttribute(\""
				+ "tagFileWrapper" + "\")); %>");
		jsp.println();
		jsp.println("<gen:" + tagName);

		// For each attribute directive one public field is added to the class and one
		// name="<%=a.name%>" attribute to the opening tag, so fields and tag attributes keep the
		// same order.
		Matcher matcher = ATTRIBUTE_TAG_REGEXP.matcher(tagFileContent);
		int numAttributes = 0;
		
		while (matcher.find()) {
			numAttributes++;
			String attrbody = matcher.group(1);
			logger.debug("Attribute found: <" + attrbody + ">");
			// name has no default, so a directive without it fails with IllegalArgumentException;
			// type defaults to java.lang.String and becomes JspFragment when fragment is "true" in
			// any letter case.
			String name = getAttrParam(attrbody, "name", null);
			String description = getAttrParam(attrbody, "description", "");
			String type = getAttrParam(attrbody, "type", "java.lang.String");
			String fragment = getAttrParam(attrbody, "fragment", "false");
			boolean isFragment = "true".equalsIgnoreCase(fragment);
			if (isFragment){
				type = "javax.servlet.jsp.tagext.JspFragment"; 
			}
			
			out.println();
			
			if (!StringUtils.isEmpty(description)){
				out.println("\t/**");
				out.println("\t * " + description);
				out.println("\t */");
			}
			
			out.println("\t public " + type + " " + name + ";");
			jsp.println("\t" + name + "=\"<%=a." + name + "%>\"");
		}

		// A tag without attribute directives still gets a class with only getJSPWrapper and a JSP
		// element without attributes; this is only logged.
		if (numAttributes == 0){
			logger.debug("No attributes found, please check generated code for " + tagName);
		}
		
		out.println("}");
		jsp.print(">");
		// A plain substring check: if the tag file mentions jsp:doBody anywhere, the element body
		// reads jspBody from the tagFileWrapper attribute via EL; otherwise the element stays
		// empty.
		boolean hasDoBody = tagFileContent.indexOf("jsp:doBody") != -1;
		String jspBodyFrag = "${tagFileWrapper.jspBody}";
		
		if (hasDoBody) {
			jsp.print(jspBodyFrag);
		}		
		
		jsp.println("</gen:" + tagName + ">");
		
		out.close();
		jsp.close();
		logger.debug("Done.");
	}

	/**
	 * Throws RuntimeException when no loaded TLD declares a tag-file with this path, which ends
	 * the whole scan.
	 */
	private TagFileDefinition getTagFileDefinition(String webInfRelativePath) {
		TagFileDefinition def = getTagFileDefinitions().get(webInfRelativePath);
		if (def == null) {
			throw new RuntimeException("Taglib uri not found for tag file: " + webInfRelativePath
					+ ", check web.xml and .tld files");
		}
		return def;
	}

	/**
	 * Returns the quoted value of the first paramName="..." in the directive body, or defaultValue
	 * when absent; a null default makes the parameter required. Only double-quoted values match.
	 */
	private String getAttrParam(String attrbody, String paramName, String defaultValue) {
		
		String patternStr = paramName + "\\s*=\"(.*?)\"";
		Pattern pattern = Pattern.compile(patternStr, Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(attrbody);
		String value = defaultValue;
		
		if (matcher.find()) {
			value = matcher.group(1);
		}
		if (value == null) {
			throw new IllegalArgumentException("Missing parameter '" + paramName +"' in attribute");
		}
		return value;
	}

	/**
	 * Prepends names while walking up until the parent is named dirName, which is excluded; e.g.
	 * /p/web/WEB-INF/tags/a.tag with WEB-INF gives tags/a.tag. Reaching the file system root
	 * throws RuntimeException.
	 */
	private String findPathRelativeToDir(File file, String dirName) {

		StringBuffer path = new StringBuffer();
		File cd = file;

		do {
			if (path.length() > 0) {
				path.insert(0, "/");
			}
			path.insert(0, cd.getName());
			cd = cd.getParentFile();
			if (cd == null) {
				throw new RuntimeException(file.getAbsolutePath() + " is has no parent directory names as " + dirName);
			}
		} while (!cd.getName().equals(dirName));

		return path.toString();
	}

	/**
	 * Creates the target's parent directories so a PrintWriter can open the file.
	 */
	private File createOutFile(File rootdir, String fileName) {
		File f = new File(rootdir, fileName);
		f.getParentFile().mkdirs();
		return f;
	}

	/**
	 * Every XPath lookup binds this namespace to prefix j2ee, so only web.xml and TLD elements in
	 * the J2EE namespace are matched.
	 */
	final Namespace ns = Namespace.getNamespace("j2ee", "http://java.sun.com/xml/ns/j2ee");

	private Map<String, TagFileDefinition> getTagFileDefinitions() {
		if (_tagfileDefinitions == null) {
			loadTagLibDefinitions();
		}
		return _tagfileDefinitions;
	}

	/**
	 * Fills the map from the taglibs listed in web.xml first, then from each .tld file in
	 * web/WEB-INF/tld, so a directory entry replaces a web.xml entry with the same tag-file path.
	 * Any failure is rethrown as RuntimeException.
	 */
	private void loadTagLibDefinitions() {
		logger.debug("Loading TLD definitions from web.xml");
		_tagfileDefinitions = new HashMap<String, TagFileDefinition>();
		try {
			Document dom = parseXML("web/WEB-INF/web.xml");			
	
			List<Element> taglibs = lookup(dom, "//" + ns.getPrefix() + ":taglib");
			for (Element el : taglibs) {
				logger.debug("parsing:" + el);
								
				// For web.xml taglibs the URI comes from taglib-uri and the location is resolved
				// under web/ by loadTLDDefinition.
				String tagliburi = el.getChildText("taglib-uri", ns);
				String tagliblocation = el.getChildText("taglib-location", ns);

				loadTLDDefinition(tagliblocation, tagliburi);
			}
	
			// load also TLD files by scanning the TLD dir
			File tldDir = new File(rootDir, "web/WEB-INF/tld/");
		
			File[] tldFiles = tldDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".tld");
				}
			});
			
			for (File tld : tldFiles) {
				// TLDs found by the directory scan take their URI from their own uri element.
				String tagliburi = getTagLibUriFromTLDFile(tld);
				String tagliblocation = "/WEB-INF/tld/" + tld.getName();
				loadTLDDefinition(tagliblocation, tagliburi);
			}
		
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		
	}

	/**
	 * Returns the value of the first uri element in the document, or null when there is none.
	 */
	private String getTagLibUriFromTLDFile(File tld) throws IOException, JDOMException {

		Document dom = parseXML(tld);			
		List<Element> uri = lookup(dom, "//" + ns.getPrefix() + ":uri");
		
		for (Element el : uri) {
			return el.getValue();
		}
		
		return null;
	}

	private String readFileToString(File file) throws IOException {
		return FileUtils.readFileToString(file);
	}

	/**
	 * Resolves filename against rootDir, e.g. web/WEB-INF/web.xml.
	 */
	private Document parseXML(String filename) throws IOException, JDOMException {
		logger.info("Parsing XML file: " + filename);
		File file = new File(rootDir, filename);
		return parseXML(file);
	}

	private Document parseXML(File file) throws IOException, JDOMException {
		String content = readFileToString(file);
		SAXBuilder parser = new SAXBuilder();
		parser.setEntityResolver(new NullEntityResolver());
		return parser.build(new StringReader(content));
	}

	private List<Element> lookup(Document dom, String xpathStr) throws JDOMException {
		XPath xpath = XPath.newInstance(xpathStr);
		xpath.addNamespace(ns);
		return (List<Element>) xpath.selectNodes(dom.getRootElement());
	}

	/**
	 * Adds each tag-file of one TLD to the map, keyed by its path child; locations containing
	 * 'struts-' are skipped before parsing. tagliblocation starts with /WEB-INF, so prefixing
	 * 'web' gives a path under rootDir.
	 */
	private void loadTLDDefinition(String tagliblocation, String tagliburi) throws IOException, JDOMException {
		
		if (tagliblocation.contains("struts-")) {
			// skip struts tags
			return;
		}
		
		Document dom = parseXML("web" + tagliblocation);
		List<Element> tagfiles = lookup(dom, "//" + ns.getPrefix() + ":tag-file");
		for (Element el : tagfiles) {
			String path = el.getChildText("path", ns);
			String name = el.getChildText("name", ns);

			logger.debug(String.format("URI of tag file '%s' is '%s'", path, tagliburi));

			TagFileDefinition def = new TagFileDefinition();
			def.name = name;
			def.path = path;
			def.tagliburi = tagliburi;

            _tagfileDefinitions.put(path,def);
		}

	}


	public void setRootDir(File rootDir) {
		this.rootDir = rootDir;
	}

	/**
	 * The optional first argument is the project root, defaulting to the working directory; tags
	 * are read from web/WEB-INF/tags, Java goes to gen/ and JSPs to web/gen/tagwrappers.
	 */
	public static void main(String args[]) throws IOException {

		TagFileWrapperGenerator gen = new TagFileWrapperGenerator();

		String rootdir = ".";
		if (args.length > 0) {
			rootdir = args[0];
		}

		File root = new File(rootdir);
		logger.debug("Root directory:" + root.getAbsolutePath());

		gen.setRootDir(root);
		gen.scanDir(new File(root, "web/WEB-INF/tags"), new File(root, "gen/"), new File(root, "web/" + GENERATED_JSP_ROOT_DIR));

	}

}
