package com.oblavel.codebeamer;

import com.oblavel.codebeamer.utils.Common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.tiles.xmlDefinition.XmlDefinition;
import org.apache.struts.tiles.xmlDefinition.XmlDefinitionsSet;
import org.apache.struts.tiles.xmlDefinition.XmlParser;

/**
 * Refactoring helper that reads the tiles-defs.xml, writes SiteMesh meta headers
 * into the body JSPs of the tiles definitions, and replaces tiles references
 * and &lt;tiles:insert&gt; tags in the web sources.
 */
@SuppressWarnings("unchecked")
public class TilesRefactor {

	private static final String SELECTED_TILE_ATTRIBUTE_NAME = "selected";

	private static final String STYLECLASS_TILE_ATTRIBUTE_NAME = "styleClass";

	private static final Map<String,String> MapToSiteMesh = new TreeMap<String,String>();
	static {
		MapToSiteMesh.put(SELECTED_TILE_ATTRIBUTE_NAME, "module");
		MapToSiteMesh.put("stylesheet", "stylesheet");
		MapToSiteMesh.put(STYLECLASS_TILE_ATTRIBUTE_NAME, "breadcrumbStyle");
		MapToSiteMesh.put("moduleCSSClass", "moduleCSSClass");
	}

	private static final Logger logger = Logger.getLogger(TilesRefactor.class);

	/**
	 * Parse the tiles-defs.xml
	 */
	private static XmlDefinitionsSet parseTilesDefs(boolean resolveInheritance) {
		final XmlParser tilesParser = new XmlParser();
		final XmlDefinitionsSet definitions = new XmlDefinitionsSet();
		try
		{
			tilesParser.parse(new FileInputStream("./web/WEB-INF/tiles-defs.xml"), definitions);
			for (XmlDefinition entry : definitions.getDefinitions().values()) {
				logger.info("Tiles entry found: "+entry.getName()+" extends "+entry.getExtends());
			}
			if (resolveInheritance)
			{
				definitions.resolveInheritances();
			}
			return definitions;
		}
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Finds children tile-definitions
	 */
	private static Set<XmlDefinition> findChilrenOf(XmlDefinitionsSet defs, String definitionName) {
		Set<XmlDefinition> result = new LinkedHashSet<XmlDefinition>();
		XmlDefinition def = defs.getDefinition(definitionName);
		if (def != null) {
			result.add(def);
			for (XmlDefinition entry : defs.getDefinitions().values()) {
				String extended = entry.getExtends();
				if (extended != null && extended.equals(definitionName)) {
					result.addAll(findChilrenOf(defs, entry.getName()));
				}
			}
		}
		return result;
	}

	private static void forAllFiles(File dir, Predicate check, Closure callback) {
		File[] files = dir.listFiles();
		for (int i=0; i<files.length; i++) {
			File f = files[i];
			if (f.isDirectory()) {
				forAllFiles(f, check, callback);
			}
			else {
				if (check.evaluate(f)) {
					callback.execute(f);
				}
			}
		}
	}

	private static String loadFileToMemory(File f) {
		ByteArrayOutputStream bof = new ByteArrayOutputStream();
		try {
			Common.copyStream(new FileInputStream(f), bof);
		}
		catch (Exception ex) {
			throw new RuntimeException("can not read file: "+f.getAbsolutePath(), ex);
		}
		return new String(bof.toByteArray());
	}

	/**
	 * Save the file content
	 */
	private static void saveFile(File f, String content) {
		try {
			FileOutputStream os = new FileOutputStream(f);
			Common.copyStream(new ByteArrayInputStream(content.getBytes()), os);
			os.close();
		}
		catch (Exception ex) {
			throw new RuntimeException("Could not save file:"+f.getAbsolutePath(), ex);
		}
	}

	int numSuccessfulReplacements = 0;
	int numReplacementsFailed = 0;
	int numCancelledReplacements = 0;
	private Set<String> unhandledTileNames = new TreeSet<String>();

	interface ITilesReplacement {

		boolean isTilenameHandled(String tileName, Map<String, String> attributes);

		/**
		 *
		 * @param tileName - the name of the tile, 'definition' or 'name' attribute of the <tiles:insert> tag.
		 * @param attributes - all other 'selectable' attributes, processed by the worklflow. All unrelated
		 *    attributes are needed to be removed before i call this method
		 * @param tilesProperties - 'tiles:put's properties from the body of the 'tiles:insert' tag.
		 * @param originalTagText - Not used so far.
		 * @return The replacement text, which will be used in the file. If this returns null, the
		 *    original tag is kept.
		 */
		String replaceTilesTag(String tileName, Map<String, String> attributes, Map<String, String> tilesProperties, String originalTagText);

	}

	/*
		<tiles:insert name="cb.bullet" flush="true">
			<tiles:put name="module" value="tracker"/>
			<tiles:put name="stylesheet" value="tracker_view"/>
			<tiles:put name="homePage" value="tracker_all"/>
			<tiles:put name="title2PostFix" value="openAllTrackers"/>
			<tiles:put name="menubar" value="cb.bullet.menubar"/>
			<tiles:put name="body" value="/WEB-INF/jsp/contents/overViewBody.jsp"/>
			<tiles:put name="bodyTitle" value="List of current projects"/>
			<tiles:put name="frontTile" value="cb.overViewTable.front"/>
			<tiles:put name="configurable" value="false"/>
			<tiles:put name="dialog" value="false"/>
			<tiles:put name="submodule" value="cb.bullet.submodule"/>
		</tiles:insert>
	 * =================================================================================================
	 */

	private String scanForTilesInsert(String content, ITilesReplacement tilesReplacement) {
		Matcher matcher = TILES_INSERT_PATTERN.matcher(content);
		boolean found = false;
		// Every found tag is appended back either replaced or unchanged, so the output holds the
		// whole input. A null return means no tag was found at all.
		StringBuffer modifiedContent = new StringBuffer(content.length());
		while (matcher.find()) {
			found = true;
			logger.info(dumpGroups(matcher));
			String all = matcher.group();
			String header = matcher.group(1);
			String body = "";
			// a self-closing <tiles:insert/> has no body group
			if (matcher.groupCount() >= 2 && matcher.group(2) != null) {
				body = matcher.group(2);
			}
			try {
				Map<String, String> attributes = parseAttributes(header);
				String name = getNameOrDefinitionAttr(attributes);
				logger.info("--->Found <tiles:insert> tag: name=" + name + ", body=" + body + ", all: " + all);
				String replacement = null;
				if (tilesReplacement.isTilenameHandled(name, attributes)) {
					Map<String, String> customProperties = parsePuts(body);
					replacement = tilesReplacement.replaceTilesTag(name, attributes, customProperties, all);
				}
				if (replacement != null) {
					numSuccessfulReplacements++;
					try {

						// The replacement is quoted so that '$' or '\' in the generated markup is
						// copied literally rather than read as a group reference.
						matcher.appendReplacement(modifiedContent, Matcher.quoteReplacement(replacement));
					} catch (IllegalArgumentException ex) {
						ex.printStackTrace();
					}
				} else {
					logger.info("Cancelling replacement of tile with name:" + name);
					numCancelledReplacements++;
					if (name != null)
						unhandledTileNames.add(name);
					matcher.appendReplacement(modifiedContent, Matcher.quoteReplacement(all));
				}
			}
			catch (IllegalArgumentException skippingModification) {
				logger.warn("Skipping: "+skippingModification.getMessage(), skippingModification);
				// A tag that cannot be converted is kept, followed by a JSP comment marker, so the
				// failure can be found in the source.
				String todoMsg = "\n<%-- TODO_TILESREFACTOR_FAILED: "+skippingModification.getMessage() +" --%>\n";
				matcher.appendReplacement(modifiedContent, Matcher.quoteReplacement(all+todoMsg));
				numReplacementsFailed++;
			}
		}
		matcher.appendTail(modifiedContent);
		if (!found) {
			return null ;
		}
		else {
			return modifiedContent.toString();
		}
	}

	private String getNameOrDefinitionAttr (Map<String,String> attributes )
	{
		String name = attributes.get("name");
		String definition = attributes.get("definition");
		// Supplying both attributes is ambiguous and is refused. When only 'definition' is
		// present, it is removed so that later size checks count only the remaining attributes.
		if (name != null && definition != null) {
			throw new  IllegalArgumentException("Both name and definition attributes are present in the tiles:insert :"+attributes);
		}
		if (definition != null) {
			name = definition;
			// remove it, so its is true, no 'definition' attribute will be lost when computing statistics
			attributes.remove("definition");
		}
		return name;
	}

	private static Map<String, String> parsePuts(String body) {
		final Map<String, String> result = new HashMap<String, String>();
		final StringBuffer newBody = new StringBuffer(body.length());
		final Matcher matcher = TILES_PUT_PATTERN.matcher(body);
		while (matcher.find()) {
			String all = matcher.group();
			logger.info("tiles:puts found:" + all);
			if (logger.isDebugEnabled()) {
				logger.debug(dumpGroups(matcher));
			}
			final Map<String, String> attributeValue = parseTilesPutName(
					matcher.group(1),
					(matcher.groupCount() > 1) ? matcher.group(2) : null);// handle not existing body of a tiles:put
			result.putAll(attributeValue);

			// removes this tiles:put section
			matcher.appendReplacement(newBody, "");
		}
		matcher.appendTail(newBody);
		final String remained = StringUtils.trimToNull(newBody.toString());
		if (remained != null) {
			throw new IllegalArgumentException("After extracting the <tiles:put> tags the following non-white-space information left:\n<" + remained + ">\n the body:\n<" + body + ">");
		}
		return result;
	}

	private static String dumpGroups(Matcher matcher) {
		if (matcher.groupCount() < 0) {
			return "No matcher groups";
		}
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i <= matcher.groupCount(); ++i) {
			buf.append("Matcher.group(" + i + ") is:" + matcher.group(i)).append("\n");
		}
		buf.append("-end-");
		return buf.toString();
	}

	/**
	 * DOTALL plus reluctant groups let a tag span several lines. Group 1 is the attribute text and
	 * group 2 is the body; group 2 is null for the self-closing form. Nested <tiles:insert> tags
	 * are not supported, because the body ends at the first closing tag.
	 */
	static final Pattern TILES_INSERT_PATTERN = Pattern.compile("(?i)(?m)(?s)<tiles:insert(.*?)(?:(?:>(.*?)</tiles:insert>)|/>)");

	static final Pattern TILES_PUT_PATTERN = Pattern.compile("(?i)(?m)(?s)<tiles:put(.*?)(?:(?:>(.*?)</tiles:put>)|/>)");

	/**
	 * The attribute name is matched only as letters, so a name holding digits, '-' or ':' is left
	 * in the remainder and makes parseAttributes throw.
	 */
	static final Pattern ATTRIBUTES_PATTERN = Pattern.compile("(?i)(?m)(?s)([a-z]*)\\s*=\\s*(?:\"(.*?)\"|\\'(.*?)\\')");


	private static Map<String, String> parseAttributes(String attributes) {
		Map<String, String> result = new HashMap<String, String>();
		/*
			example attrinute string: ' name="cb.viewMenusAndBody" flush ="false" otherAttr = ''    some long value   '' '
			0: ' name="cb.viewMenusAndBody" flush ="false" otherAttr = ''    some long value   '' '
			1: 'name'
			2: 'cb.viewMenusAndBody'
			3: null
			
			0: ' name="cb.viewMenusAndBody" flush ="false" otherAttr = ''    some long value   '' '
            1: 'flush'
            2: 'false'
            3: null

            0: ' name="cb.viewMenusAndBody" flush ="false" otherAttr = ''    some long value   '' '
            1: 'otherAttr'
            2: null <-- present when value set with double-quote
            3: '   some long value   ' <- present when value set with single-quote
		 */
		Matcher matcher = ATTRIBUTES_PATTERN.matcher(attributes);
		StringBuffer newAttributes = new StringBuffer();
		while (matcher.find()) {
			String attrName = matcher.group(1);
			String attrValue = matcher.group(2);
			if (attrValue == null) {
				// then this is a single-quote value
				attrValue = matcher.group(3);
			}
			result.put(attrName, attrValue);
			// Matched pairs are cut out of a copy. Any leftover non-whitespace text, such as a
			// bare attribute or an unquoted value, aborts parsing with IllegalArgumentException.
			matcher.appendReplacement(newAttributes, "");
		}
		matcher.appendTail(newAttributes);
		String remained = StringUtils.trimToNull(newAttributes.toString());
		if (remained != null) {
			throw new IllegalArgumentException("After extracting the attributes tags the following non-white-space information left:\n<" + remained + ">\n");
		}
		return result;
	}

	private static Map<String, String> parseTilesPutName(String attributes, String body) {
		Map<String, String> result = new HashMap<String, String>();
		Map<String, String> attributesParsed = parseAttributes(attributes);
		// A body made only of whitespace is treated as absent, so `<tiles:put name="a" value="b">
		// </tiles:put>` is accepted.
		if (body != null && StringUtils.trimToNull(body) == null) {
			body = null;// empty body
		}
		String name = null;
		String value = null;
		for (Map.Entry<String, String> attrAndValue : attributesParsed.entrySet()) {
			String attrName = attrAndValue.getKey();
			String attrValue = attrAndValue.getValue();
			boolean acceptAttribute = false;
			if (attrName.equals("name")) {
				acceptAttribute = true;
				name = attrValue;
			}
			if (attrName.equals("value")) {
				acceptAttribute = true;
				if (body != null) {
					throw new IllegalArgumentException("Both value and body is present for tiles:puts");
				}
				value = attrValue;
			}
			if (attrName.equals("type") && attrValue.equalsIgnoreCase("String")) {
				acceptAttribute = true;
			}
			if (!acceptAttribute) {
				// Only name, value and type="String" are allowed; any other attribute aborts the
				// whole insert tag. The message prints the value collected so far, not the value
				// of the rejected attribute.
				throw new IllegalArgumentException("Invalid attribute in tiles:puts: " + attrName + "=" + value);
			}
		}
		if (value == null && body == null) {
			throw new IllegalArgumentException("Missing both body and value from tiles:puts tag");
		}
		if (value == null) {
			value = body;
		}
		// If no 'name' attribute was given, the key is null. The caller's HashMap accepts a null
		// key.
		result.put(name, value);
		return result;
	}

	/**
	 * The decorator is picked from the layout path. Layouts other than the two known templates get
	 * no metas at all, and an empty string is returned.
	 */
	private String createSiteMeshMeta(Map<String, String> Parameters, String resolvedPath) {
		if (Parameters != null){
		String result = "";
		if (StringUtils.contains(resolvedPath, "/templates/masterLayout.jsp"))
		{
			result = "<meta name=\"decorator\" content=\"main\">\r\n";
		}
		else {
			if (StringUtils.contains(resolvedPath, "/templates/popupDialogLayout.jsp"))
			{
				result = "<meta name=\"decorator\" content=\"popup\">\r\n";
			}
			else{
				logger.info("No decorator defined for: <"+ resolvedPath+">");
				return "";
			}
		}

		// Parameters arrives as a TreeMap, so the meta lines come out in alphabetical order of
		// name, which keeps the output stable between runs.
		for (String name : Parameters.keySet())
		{
			result += "<meta name=\""+ name + "\" content=\""+ Parameters.get(name)+"\">" +"\r\n";
		}

		return result;
		}
		else {
			return "";
		}
	}

	private List<String> writeSiteMeshMeta(Map<String, String> fileMetaMap, List<String> metaConflict, boolean dryRun) {
		if (fileMetaMap != null)	{
			List<String> result = new ArrayList<String>(fileMetaMap.size());
			//TODO: WEB into a constant!
			String basePath = "./web";
			for (String relativePath : fileMetaMap.keySet()) {
				// Keys can carry a query string, such as "x.do?id=1". Only the part before '?' is
				// used as a path under ./web.
				String stippedPath = StringUtils.substringBefore(relativePath, "?");

				File fileToWrite = new File(basePath, stippedPath);
				String content = null;
				try
				{
					content = loadFileToMemory(fileToWrite);
				}
				catch (Exception ex)
				{
					logger.error("Unableto write meta(s) to: <" +fileToWrite.getAbsolutePath()+">" ,ex);
					continue;
				}
				// If the meta text is already present, the file is not changed and not added to
				// the result. It is still rewritten with its unchanged content when dryRun is
				// false.
				if (content != null && !StringUtils.contains(content, fileMetaMap.get(relativePath)))
				{					
					String toDo = "";
					if (StringUtils.contains(content, "<meta name=\"decorator\""))
					{
						metaConflict.add(stippedPath);
						toDo = "<%-- TODO: merge meta headers --%>\r\n";
					}
					// locate the JSP comment end, if there is any
					final String INSERT_SITEMESH_META_AFTER = "--%>";
					int pos = StringUtils.indexOf(content, INSERT_SITEMESH_META_AFTER);
					// The check is "pos > 0", so a "--%>" at index 0 counts as absent. When it is
					// present, the metas go right after the first JSP comment end, and otherwise
					// they are prepended to the file.
					if (pos > 0) {

						content = StringUtils.substring(content, 0, pos+INSERT_SITEMESH_META_AFTER.length())
								+ "\r\n" + toDo + fileMetaMap.get(relativePath) // insert here
								+ StringUtils.substring(content, pos+INSERT_SITEMESH_META_AFTER.length());
					}
					else {
						// no we cant insert, so we need to add new comment to the beginning
						content = toDo + fileMetaMap.get(relativePath) + content;
					}
					result.add(stippedPath);
				}
				if (!dryRun) {
					try
					{
						FileUtils.writeStringToFile(fileToWrite, content);
					}
					catch (IOException ex)
					{
						logger.error("Unable to write SiteMesh meta(s) to file: <" +fileToWrite.getAbsolutePath()+">" ,ex);
						// so it could not be written to file, remove it from the list
						result.remove(result.size()-1);
					}
				}
			}
			return result;
		}
		else {
			return null;
		}

	}

	private class TilesClosure implements Closure {
		Map<String, String> tilesToJSP = null;
		List<String> validJSP = null;
		private String viewPrefix = "";
		private boolean dryRun = true;

		public TilesClosure(String viewPrefix, Map<String, String> tilesToJSP, List<String> validJSP, boolean dryRun) {
			if (viewPrefix != null)
			{
				this.viewPrefix = StringUtils.trimToEmpty(viewPrefix);
			}
			this.tilesToJSP = tilesToJSP;
			this.validJSP = validJSP;
			this.dryRun = dryRun;
		}

		public void execute(Object input) {
			File filesToCheck = (File) input;
			String content = loadFileToMemory(filesToCheck);
			int count = 0;
			// Check the tiles definition body JSP  in this particular file
			for (String tileName : tilesToJSP.keySet()) {
				String relativePath = tilesToJSP.get(tileName);
								// Might be ../view/somecontroller.whatever?request=param1&otherparam2
								// This will translate into ../view/somecontroller.whatever
								// And relative path only is supported
				relativePath = StringUtils.substringBefore(relativePath, "?");
				// Files with concrete entries
				if (validJSP.contains(relativePath))
				{
					// This counts every raw occurrence of the tile name, including substrings
					// inside longer names. It only decides whether the file is written, not how
					// many replacements are made.
					count += StringUtils.countMatches(content, tileName);
					if (filesToCheck.getName().equalsIgnoreCase("struts-config.xml"))
					{
						// Only names in double quotes are replaced. In XML, '&' in a query string
						// has to be escaped to stay well formed.
						content = StringUtils.replace(content, "\""+tileName+"\"", "\"" + escapeXmlAttribute(tilesToJSP.get(tileName))+"\"");
					}
					else if (filesToCheck.getName().endsWith(".xml"))
					{
						// TODO: it could make sense to check in the tiles-def.xml the path
						// and if that is similar in len, mask heavily used paramters manually
						// forward="../view/editSvnReferenceProjectConfiguration.do?projectId=${param.projectId}&amp;referenceProjectId=${param.referenceProjectId}" />
						// and overwrite the given path with something like
						// forward="../view/editSvnReferenceProjectConfiguration.do?projectId=${projectId}&amp;referenceProjectId=${referenceProjectId}" />
						content = StringUtils.replace(content, "\""+tileName+"\"", "\"" + viewPrefix + escapeXmlAttribute(tilesToJSP.get(tileName))+"\"");
					}
					else
					{
						content = StringUtils.replace(content, "\""+tileName+"\"", "\"" + viewPrefix + tilesToJSP.get(tileName)+"\"");
					}
				}
			}

			if (!dryRun)
			{
				try {
					if (count > 0) {
						FileUtils.writeStringToFile(filesToCheck, content);
						logger.info("Replaced " + String.valueOf(count) + " tile definitions to jsp in file: <" + filesToCheck.getAbsolutePath() + ">");
					}
				}
				catch (IOException ex) {
					logger.error("Unable to replace tiles definition to jsp in file: <" + filesToCheck.getAbsolutePath() + ">", ex);
				}
			}
			else {
				if (count > 0) {
					logger.info("Found " + String.valueOf(count) + " tile definitions in file: <" + filesToCheck.getAbsolutePath() + ">");
				}
			}
		}
	}

	private String escapeXmlAttribute(String content)
	{
		// '&' is replaced first so the entities added afterwards are not escaped a second time.
		// Double quotes and '>' are left as they are.
		String result = StringUtils.replace(content, "&", "&amp;");
		result = StringUtils.replace(result, "<", "&lt;");
		result = StringUtils.replace(result, "'", "&apos;");
		return result;
	}

	private void updateTilesToPage(final Map<String, String> tilesToJSP, final List<String> validJSP, final boolean dryRun) {
		if (tilesToJSP != null) {
			final TilesClosure tilesClosure = new TilesClosure("", tilesToJSP, validJSP, dryRun);
			// And scan all files for the tilesToJSP entries
			forAllFiles(new File("./"), new Predicate() {
				@Override
				public boolean evaluate(Object object) {
					File f = (File) object;
					// java, jsp, tag and xml files are searched, except the tiles definition file itself

					String filename = f.getName().toUpperCase();
					boolean match = filename.endsWith(".JAVA") || filename.endsWith(".JSP") || filename.endsWith(".TAG")
							|| filename.endsWith(".XML");

					// The definitions file is skipped, since every tile name appears there and
					// would always count as used.
					if (filename.equals("TILES-DEFS.XML")) {
						match = false;
					}
					return match;
				}
			}, tilesClosure);
		}
	}

	private void updateTilesDefs(Map<String, String> tilesToJSP, boolean dryRun) {
		File tilesDefs = new File ("./web/WEB-INF", "tiles-defs.xml");
		if (tilesDefs.isFile())
		{
			String content = loadFileToMemory(tilesDefs);
			int count = 0;
			for (String updatedTile : tilesToJSP.keySet())
			{
				// Tile names are used as a regex here, so each dot is escaped; a name such as
				// "cb.a" becomes the pattern "cb\.a". The ".+" part matches greedily up to the
				// last '>' on that line, because MULTILINE alone does not let '.' cross a line
				// break.
				String definition = "<definition name=\"" + updatedTile.replace(".", "\\.")+"\".+>";
				Pattern pattern = Pattern.compile(definition, Pattern.MULTILINE);
				Matcher matcher = pattern.matcher(content);
				if (matcher.find())
				{
					definition = StringUtils.substring(content, matcher.start(), matcher.end());
					// A self-closing definition has to be opened up so the new put can sit inside
					// it. The closing tag is then appended, which turns "<definition .../>" into
					// "<definition ...>", the put line and "</definition>".
					if (definition.endsWith("/>"))
					{
						definition = definition.replace("/>", ">");
						// replaceAll rewrites every match of this definition pattern using the
						// text of the first match. The replacement text is not quoted, so a '$' or
						// '\' in the definition line would be read as a group reference or an
						// escape.
						content = matcher.replaceAll(definition+"\r\n"+"\t\t<put name=\"sitemeshized\" value=\"true\" />\r\n" + "\t</definition>");
					}
					else
					{
						content = matcher.replaceAll(definition+"\r\n"+"\t\t<put name=\"sitemeshized\" value=\"true\" />");
					}
					count ++;
				}
			}
			if (!dryRun)
			{
				try {
					if (count > 0) {
						FileUtils.writeStringToFile(tilesDefs, content);
						logger.info("Sitemeshized " + String.valueOf(count) + " tile definitions in file: <" + tilesDefs.getAbsolutePath() + ">");
					}
				}
				catch (IOException ex) {
					logger.error("Unable to set sitemeshized parameter in file: <" + tilesDefs.getAbsolutePath() + ">", ex);
				}
			}
			else {
				if (count > 0) {
					logger.info("Sitemeshized " + String.valueOf(count) + " tile definitions in file: <" + tilesDefs.getAbsolutePath() + ">");
				}
			}
		}
	}

	private String findSelectedTool (XmlDefinition def, XmlDefinitionsSet defs)
	{
		String result = null;
		if (def != null && defs != null) {
			// The toolbar tile's 'selected' attribute becomes this definition's module; a missing
			// toolbar reference yields null.
			String toolbarTile = (String) def.getAttribute(TOOLBAR_TILE_ATTRIBUTE_NAME);
			for (XmlDefinition check: defs.getDefinitions().values()) {
				if (check.getName().equals(toolbarTile))
				{
					result = (String) check.getAttribute(SELECTED_TILE_ATTRIBUTE_NAME);
					break;
				}
			}
		}
		return result;
	}

	private String findStyleClass (XmlDefinition def, XmlDefinitionsSet defs)
	{
		String result = null;
		if (def != null && defs != null) {
			String toolbarTile = (String) def.getAttribute(MENUBAR_TILE_ATTRIBUTE_NAME);
			for (XmlDefinition check: defs.getDefinitions().values()) {
				if (check.getName().equals(toolbarTile))
				{
					result = (String) check.getAttribute(STYLECLASS_TILE_ATTRIBUTE_NAME);
					break;
				}
			}
		}
		return result;
	}

	//~CONSTS and other FIELDS ========================================

	int numFiles = 0;
	int numFilesChanged = 0;
	static final String TILE_ROOT = "cb.bullet";

	static final String lineSeparator = "\r\n";

	final String BODY_TILE_ATTRIBUTE_NAME = "body";

	final String SITEMESHIZED_ATTRIBUTE_NAME = "sitemeshized";

	final String TOOLBAR_TILE_ATTRIBUTE_NAME = "toolbar";

	final String MENUBAR_TILE_ATTRIBUTE_NAME = "menubar";

	final String INSERT_SITEMESH_META_AFTER = "--%>";

	private void createSiteMeshMetas(Set<String> unusedTiles, String moduleFilter, boolean dryRun)
	{
		// Inheritance is resolved so that each definition carries the attributes it inherits, such
		// as body, toolbar and menubar.
		XmlDefinitionsSet defs = parseTilesDefs(true);
		Map<String, String> fileMetaMap = new TreeMap<String, String>();
		Map<String, String> tilesToJSP = new TreeMap<String, String>();
		int count = 0;
		// to avoid multiple instances to be written for the different tiles within the body of the page
		// so I create a many-to-one correspondance that can be widdled down
		for (XmlDefinition def : defs.getDefinitions().values()) {
			boolean isFiltered = false;
			String selectedTool = findSelectedTool(def, defs);
			if (selectedTool != null) {
				def.putAttribute("selected", selectedTool);
			}

			String styleClass = findStyleClass (def, defs);
			if (styleClass != null) {
				def.putAttribute(STYLECLASS_TILE_ATTRIBUTE_NAME, styleClass);
			}

			if (moduleFilter != null) {

				// ---- temporary fiter to prevent docs, amdin pages to be modified
				isFiltered = selectedTool == null || !selectedTool.equalsIgnoreCase(moduleFilter);
			}

			boolean isSitemeshDecorated = def.getAttribute(SITEMESHIZED_ATTRIBUTE_NAME) != null 
					&& ((String)def.getAttribute(SITEMESHIZED_ATTRIBUTE_NAME)).equalsIgnoreCase("true");
			//TODO: or if there is no validJSP entry for the given body
			boolean isUnused = unusedTiles !=null && unusedTiles.contains(def.getName());

			//TODO: maybe we can run the build of the mapping
			//to SiteMesh for these page fragments, too
			//TODO: it might be easier to add this information
			//to each page fragment instead of putting these information
			//to tiles. However we can do so without affecting anything
			if (def.getAttribute(BODY_TILE_ATTRIBUTE_NAME) != null 
					&& !isSitemeshDecorated
					&& !isUnused
					&& !isFiltered)
			{
				// Check whether this filter predicate should be removed:
				if (def.getAttributes().size() > 0)
				{
					String body = (String) def.getAttribute(BODY_TILE_ATTRIBUTE_NAME);
					//TODO: we could replace the JSP file content if there is already a sitemesh tag set with
					// different values (like multiple decorators are in place - remove those if present)
					// and set the values consistently with the definitions
					if (!isSitemeshDecorated){

						Map<String, String> tilesAttributes = def.getAttributes();
						Map<String, String> siteMeshAttributes = new TreeMap<String, String>();

						for (String name : tilesAttributes.keySet())
						{
							if (MapToSiteMesh.containsKey(name))
							{
								siteMeshAttributes.put(MapToSiteMesh.get(name), tilesAttributes.get(name));
							}
						}


						String siteMeshMetas = createSiteMeshMeta(siteMeshAttributes , def.getPath());

						if (StringUtils.isEmpty(siteMeshMetas))
						{
							logger.info("No meta for <" + body+">");
						}
						else
						{
							logger.info("Write meta to <" + body+">:\n" +siteMeshMetas);
							// Several tiles may share one body JSP. The TreeMap keeps the last
							// definition's metas, so each file receives a single block.
							fileMetaMap.put(body, siteMeshMetas);
							tilesToJSP.put(def.getName(), body);
						}
					}
				}
			}
			if (def.getAttribute(BODY_TILE_ATTRIBUTE_NAME) != null 
					&& !isSitemeshDecorated
					&& !isUnused)
			{
				// This only counts definitions for the log. It ignores the module filter and
				// requires more than one attribute.
				if (def.getAttributes().size() > 1)
				{
					count ++;
				}
			}

		}
		logger.info("Created SiteMesh meta information for "+fileMetaMap.size()+" files from (all: " +defs.getDefinitions().size()+" / processable: "+count+") resolved tiles definitions.");
		List<String> conflictMeta = new ArrayList<String>();
		List<String> fileWritten = writeSiteMeshMeta(fileMetaMap, conflictMeta, dryRun);

		// Now replacing the old references. First scan the files  for tile usages,
		// than replace the data according to the fileWritten

		if (fileWritten != null)
		{
			logger.info("Wrote SiteMesh meta information: ("+fileWritten.size() + " / "+fileMetaMap.size()+")");// TODO: do the used files should be processed - after writing???
			// Only references to tiles whose body file actually got metas are rewritten.
			// tiles-defs.xml is still marked for every mapped tile.
			updateTilesToPage(tilesToJSP, fileWritten, dryRun);
			updateTilesDefs(tilesToJSP, dryRun);
		}

		if (conflictMeta.size() > 0)
		{
			logger.info("Conflicting meta headers found: "+ conflictMeta);
		}
	}

	private Set<String> findUnusedTiles(boolean allDefs)
	{
		XmlDefinitionsSet defs = parseTilesDefs(false);
		// This starts with every tile as a candidate and removes the ones found referenced. With
		// allDefs false, tiles used as a parent or as another tile's attribute value are removed
		// right away.
		final Set<String> unusedTiles = new HashSet<String>(defs.getDefinitions().keySet());
		if (!allDefs) {
			// otherwise ALL tiles are candidates to be unused
			for (XmlDefinition def : defs.getDefinitions().values())
			{
				if (!StringUtils.isEmpty(def.getExtends()))
				{
					unusedTiles.remove(def.getExtends());
				}
				Map<String, String> attrs = getTileAttributesAsStrings(def);
				unusedTiles.removeAll(attrs.values());
			}
		}

		// Now search in all JSP for the unused tiles. Only then they are really.... unused
		forAllFiles(new File("./"), new Predicate() {
			@Override
			public boolean evaluate(Object object) {
				File f = (File) object;
				//OK, which file formats we need to search for? Java JSP, TAG, XML
				//example: 'hideMenuBar="true"' in modulesIndexPage.jsp

				String filename = f.getName().toUpperCase();
				boolean match = filename.endsWith(".JAVA") || filename.endsWith(".JSP") || filename.endsWith(".TAG")
						|| filename.endsWith(".XML");

				if (filename.equals("TILES-DEFS.XML")) {
					match = false;
				}
				return match;
			}
		}, new Closure() {
			@Override
			public void execute(Object input) {
				File f = (File) input;
				logger.info("scanning file: " + f);
				String content = loadFileToMemory(f);
				logger.info("file length:" + content.length());
				// now scan if there is a definition
				for (Iterator<String> iTileName = unusedTiles.iterator(); iTileName.hasNext();) {
					final String tileName = iTileName.next();
					// A tile counts as used only when its name appears quoted in single or double
					// quotes. The iterator's remove is used so the set can shrink during the loop.
					boolean found = content.indexOf("\"" + tileName + "\"") != -1
							|| content.indexOf("'" + tileName + "'") != -1;
					if (found) {
						logger.info("Found tile:" + tileName);
						iTileName.remove();
					}
				}
			}
		});
		logger.info("---> Unused tiles #"+ unusedTiles.size()+" of "+defs.getDefinitions().size()+", these are :"+unusedTiles);
		for (XmlDefinition def : defs.getDefinitions().values()) {
			Map attrs = def.getAttributes();
			List items = (List) attrs.get("items");
			if (items != null && !items.isEmpty()) {
				logger.info("def with 'items':" + def.getName());
			}
		}
		return unusedTiles;
	}

	private void process() {
		/////////////////////////////////////////////////////////////////////////////////
		XmlDefinitionsSet defs = parseTilesDefs(true);
		// resolve inheritances, so all definitions' attributes are set
		logger.info("----->Finding children tile-definition of " + TILE_ROOT);
		// The set holds the root itself and every descendant, in depth-first order; a missing root
		// gives an empty set. A cycle in 'extends' would recurse without end.
		final Set<XmlDefinition> targets = findChilrenOf(defs, TILE_ROOT);
		for (XmlDefinition entry : targets) {
			logger.info("child:" + entry.getName() + " attributes: " + entry.getAttributes());
		}
		/*
			<tiles:insert name="cb.bullet" flush="true">
			<tiles:put name="module" value="tracker"/>
			<tiles:put name="stylesheet" value="tracker_view"/>
			<tiles:put name="homePage" value="tracker_all"/>
			<tiles:put name="title2PostFix" value="openAllTrackers"/>
			<tiles:put name="menubar" value="cb.bullet.menubar"/>
			<tiles:put name="body" value="/WEB-INF/jsp/contents/overViewBody.jsp"/>
			<tiles:put name="bodyTitle" value="List of current projects"/>
			<tiles:put name="frontTile" value="cb.overViewTable.front"/>
			<tiles:put name="configurable" value="false"/>
			<tiles:put name="dialog" value="false"/>
			<tiles:put name="submodule" value="cb.bullet.submodule"/>
			</tiles:insert>
		 */
		final XmlDefinition rootTile = defs.getDefinition(TILE_ROOT);
		// ---- for each JSP files, and then scans for each tiles:insert plus tiles:put data
		forAllFiles(new File("./web"), new Predicate() {
			@Override
			public boolean evaluate(Object object) {
				File f = (File) object;
				String filename = f.getName().toUpperCase();
				return filename.endsWith(".JSP") || filename.endsWith(".TAG");
			}
		}, new Closure() {
			@Override
			public void execute(Object input) {
				numFiles++;
				File f = (File) input;
				logger.info("scanning JSP file: " + f);
				String content = loadFileToMemory(f);
				logger.info("file length:" + content.length());
				// now scan if there is a definition
				ITilesReplacement tilesReplacement = new ITilesReplacement() {

					@Override
					public boolean isTilenameHandled(String tileName, Map<String, String> attributes) {
						if (tileName == null) {
							return false;
						}
						return findTile(tileName) != null;
					}

					private XmlDefinition findTile(String tileName) {
						if (tileName == null) {
							return null;
						}
						for (XmlDefinition target : targets) {
							if (target.getName().equals(tileName)) {
								return target;
							}
						}
						return null;
					}

					@Override
					public String replaceTilesTag(String tileName, Map<String, String> attributes, Map<String, String> tilesProperties, String originalTagText) {

						attributes.remove("flush");// omit this argument, in all cases we use 'flush=true' attribute
						// Once 'flush' and any 'definition' have been removed, only 'name' may be
						// left. Any other attribute makes the tag fail rather than be silently
						// dropped.
						if (attributes.size() > 1) {
							throw new IllegalArgumentException("Too many attributes in <tiles:insert> tag, only 'name' and 'flush' expected:" + attributes);
						}
						XmlDefinition target = findTile(tileName);
						if (target != null) {
							// -- now i collected the attributes from the tiles-property pairs
							TileMergedAttributes margedAttributes = new TileMergedAttributes(target, tilesProperties);
							tileAttributesSummary.add(margedAttributes);
							// Only attributes that differ from the root tile become tag
							// attributes, which keeps the generated <ui:bullet> short. An
							// attribute found only on the root is dropped, because the diff
							// compares it with null.
							Map<String, String> onlyDifferentAttrs = margedAttributes.computeDifferenceTo(rootTile);

							String replacement = buildReplacementTagMarkup(tileName, onlyDifferentAttrs);
							return replacement;
						}
						return null;
					}

					private String buildReplacementTagMarkup(String tileName, Map<String, String> tilesProperties) {
						StringBuilder buf = new StringBuilder();
						String REPLACEMENT_TAG_NAME = "ui:bullet";
						buf.append("<" + REPLACEMENT_TAG_NAME + " ");
						String bodyValue = null;
						for (Map.Entry<String, String> prop : tilesProperties.entrySet()) {
							String attr = prop.getKey();
							String value = prop.getValue();
							assertSingleLine(attr);
							// A multi-line body value becomes the tag body instead of an
							// attribute. Any other multi-line value cannot be expressed and fails
							// the tag.
							if (BODY_TILE_ATTRIBUTE_NAME != null && attr.equals(BODY_TILE_ATTRIBUTE_NAME) && !isSingleLine(value)) {// saving the 'body' of the tag instead of an attribute
								/*
									Example:
									<tiles:put name="body">
										<div class="pageMessageBox warn">
											${tile.additionalText}
										</div>
									</tiles:put>
								*/
								bodyValue = value;
							} else {
								assertSingleLine(value);
								// Values are written without escaping, so a value holding '"'
								// would break the generated markup.
								buf.append(prop.getKey()).append("=\"").append(prop.getValue()).append("\" ");
							}
						}
						if (bodyValue != null) {
							buf.append(">").append(bodyValue).append("</" + REPLACEMENT_TAG_NAME + ">");
						} else {
							buf.append("/>");
						}
						return buf.toString();
					}

					private boolean isSingleLine(String value) {
						return value.indexOf("\n") == -1;
					}

					private void assertSingleLine(String value) {
						if (!isSingleLine(value)) {
							throw new IllegalArgumentException("Can not save value as attribute='" + value + "'");
						}
					}
				};



				String modifiedContent = scanForTilesInsert(content, tilesReplacement);
				if (modifiedContent != null && !modifiedContent.equals(content)) {
					// The tiles taglib is dropped only when no <tiles: tag is left, and the ui
					// taglib is added when it is missing.
					modifiedContent = fixTaglibImports(modifiedContent);// may return +the new uitaglib if its needed
					saveFile(f, modifiedContent);
					numFilesChanged++;
				}

			}


		});
		logger.info("Changed files:" + numFilesChanged + " of " + numFiles + ", Replacements: successful:" + numSuccessfulReplacements + ", failed:"
				+ numReplacementsFailed + ", cancelled:" + numCancelledReplacements);
		logger.info("Ignored tile names: " + unhandledTileNames);
		dumpTileMergedAttributes(rootTile);
	}

	/**
	 * The greedy "(.*)" parts work line by line because DOTALL is off, so each directive has to
	 * sit on one line. Group 3 is the taglib uri.
	 */
	final Pattern TAGLIB_PATTERN = Pattern.compile("(?i)<%@(\\s*)?taglib(.*)uri=\"(.*?)\"(.*)%>");

	/**
	 * Adds or removes the taglib import of the tagliburi in the 'content' and returns the new String.
	 */
	private String addOrRemoveTaglibImport(String content, String tagliburi, boolean add, String taglibImportToAdd) {
		final Matcher matcher = TAGLIB_PATTERN.matcher(content);
		StringBuffer modifiedContent = new StringBuffer();
		int lastTaglibIndex = 0;
		while (matcher.find()) {
			String all = matcher.group();
			String uri = matcher.group(3);
			boolean found = uri.equalsIgnoreCase(tagliburi);
			if (found && add) {
				// The content is returned unchanged as soon as the uri is found while adding, so
				// nothing is ever duplicated.
				return content;// do nothing, the tag is already present
			}
			if (found && !add) {
				// omit the taglib, only if this is the taglib we are searching
				matcher.appendReplacement(modifiedContent, "");
			} else {
				matcher.appendReplacement(modifiedContent, Matcher.quoteReplacement(all));// restore the original text
			}
			lastTaglibIndex = matcher.end();
		}
		matcher.appendTail(modifiedContent);
		// add the taglib after the last taglib import
		if (add) {
			logger.info("Adding missing " + taglibImportToAdd + " at position:" + lastTaglibIndex);
			// The index comes from the original content, while the buffer may be shorter if
			// earlier directives were removed. When there is no taglib, the import is inserted at
			// position 0.
			modifiedContent.insert(lastTaglibIndex, "\n" + taglibImportToAdd);
		}
		return modifiedContent.toString();
	}

	/**
	 * removes the tiles taglib if no <tiles> tag is detected, and adds the uitaglib if missing
	 */
	private String fixTaglibImports(String content) {
		boolean removeTilesTaglib = content.indexOf("<tiles:") == -1;
		if (removeTilesTaglib) {
			content = addOrRemoveTaglibImport(content, "struts-tiles", false, null);
		}
		content = addOrRemoveTaglibImport(content, "uitaglib", true, "<%@ taglib uri=\"uitaglib\" prefix=\"ui\" %>");
		return content;
	}

	static class TileMergedAttributes {
		String tileName;
		SortedMap<String, String> tileProperties;

		public TileMergedAttributes(XmlDefinition target, Map<String, String> customProperties) {
			this.tileName = target.getName();
			this.tileProperties = new TreeMap<String, String>();
			this.tileProperties.putAll(getTileAttributesAsStrings(target));
			// Put values from the tag override inherited tile attributes that have the same name.
			this.tileProperties.putAll(customProperties);
		}

		/**
		 * Compares 'this' attributes regarding a certain 'referenceTile'
		 * @return
		 *  a Map where only the differenet attributes are stored.
		 */
		private Map<String, String> computeDifferenceTo(XmlDefinition def) {
			Map<String, String> diff = new TreeMap<String, String>(this.tileProperties);// copy all attributes here, then step-by-step remove those, that are the same in the reference attributes
			Map<String, String> referenceAttributes = getTileAttributesAsStrings(def);
			for (Map.Entry<String, String> refEntry : referenceAttributes.entrySet()) {
				String refValue = refEntry.getValue();
				String value = diff.get(refEntry.getKey());
				if (!isDifferentAttributeValue(refValue, value)) {
					diff.remove(refEntry.getKey());//if not differnet, then omit this attribure from the result
				}
			}
			return diff;
		}

		public static boolean isDifferentAttributeValue(String refValue, String value) {
			boolean different = false;
			if (refValue == null) {
				if (value != null) {
					different = true;
				}
			} else {
				// A null value counts as equal only to a null reference. A value present against a
				// null reference is different.
				different = !refValue.equals(value);
			}
			return different;
		}
	}

	//----------- "util" -------------------------

	/**
	 * Note: this would merge all inherited attributes, if the inheritance is resolved for all XMlDefinitions
	 */
	private static Map<String, String> getTileAttributesAsStrings(XmlDefinition def) {
		Map<String, String> result = new TreeMap<String, String>();
		// Null values are skipped, and other values are turned into strings with toString, so list
		// attributes show up in that printed form.
		for (Object o : def.getAttributes().entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			String attr = (String) entry.getKey();
			if (entry.getValue() != null) {
				String value = entry.getValue().toString();
				result.put(attr, value);
			}
		}
		return result;
	}

	private void dumpTileMergedAttributes(XmlDefinition referenceTile) {
		List<String> ignoredAttributes = Arrays.asList("body");

		Set<String> allAttributes = new TreeSet<String>();
		for (TileMergedAttributes tileAttribute : tileAttributesSummary) {
			allAttributes.addAll(tileAttribute.tileProperties.keySet());
		}
		allAttributes.removeAll(ignoredAttributes);

		Map<String, String> referenceAttributes = getTileAttributesAsStrings(referenceTile);

		StringBuilder buf = new StringBuilder();
		buf.append("tile-name,");
		for (String attr : allAttributes) {
			buf.append(attr).append(",");
		}
		buf.append("\n");
		// Each row is CSV with an empty cell wherever the tile matches the reference. Values are
		// not quoted, so commas inside them shift the columns.
		for (TileMergedAttributes tileAttribute : tileAttributesSummary) {
			buf.append(tileAttribute.tileName).append(",");
			for (String attr : allAttributes) {
				String refValue = referenceAttributes.get(attr);
				String customValue = tileAttribute.tileProperties.get(attr);

				boolean different = TileMergedAttributes.isDifferentAttributeValue(refValue, customValue);
				if (different) {
					buf.append(customValue);
				}
				buf.append(",");
			}
			buf.append("\n");
		}
		logger.info("Merged attribute summary:\n" + buf);
	}

	private LinkedList<TileMergedAttributes> tileAttributesSummary = new LinkedList<TileMergedAttributes>();

	public static void main(String[] args) {
		logger.info("Runinng in dir:" + new File(".").getAbsolutePath());
		TilesRefactor tilesRefactor = new TilesRefactor();
		Set<String> unusedTiles = tilesRefactor.findUnusedTiles(true);
		// This is a dry run without a module filter. Every tile counts as unused unless a quoted
		// reference to it appears in a scanned file, and only the changes that would be made are
		// logged.
		tilesRefactor.createSiteMeshMetas(unusedTiles, null, true);
	}
}
