package com.oblavel.codebeamer.text.excel.jett;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.jett.tag.Tag;
import net.sf.jett.tag.TagLibrary;

import org.apache.log4j.Logger;

/**
 * Custom JETT Tag library.<br>
 * The tag is defined as &lt;tag name=[tag short name] class=[tag java implementation] /&gt;
 * <p>
 * To declare a new tag library in an Excel template define it with its namespace as:<br> &lt;jett:taglib uri="[fully-qualified namespace - to find the XSL file]" prefix="[tag-prefix]" type="[Tag libray name space]" <br>
 * &lt;table border="1" jett:forEach="items" var="item"&gt;<br>
 * &lt;tr&gt;<br>
 *   &lt;td&gt;&lt;jett:&slugify /&gt;&lt;/td&gt;<br>
 * &lt;/tr&gt;<br>
 * &lt;/table&gt;<br>
 * </p>
 *
 */
public class CustomTagLib implements TagLibrary {
	private static final Logger logger = Logger.getLogger(CustomTagLib.class);
	
	/**
	 * Maps each tag name used in templates to its implementing class.
	 */
	private Map<String, Class<? extends Tag>> tags =  new HashMap<String, Class<? extends Tag>>();


	/**
	 * @param tags the tags to set
	 */
	public void setTags(Map<String, Class<? extends Tag>> tags) {
		if (tags == null) {
			// A null map becomes an immutable empty map, so getTagMap() never returns null.
			tags = Collections.emptyMap();
		}
		this.tags = tags;
		logger.info("Using tags:" + tags);
	}


	/* (non-Javadoc)
	 * @see net.sf.jett.tag.TagLibrary#getTagMap()
	 */
	public Map<String, Class<? extends Tag>> getTagMap() {
		return tags;
	}
}
