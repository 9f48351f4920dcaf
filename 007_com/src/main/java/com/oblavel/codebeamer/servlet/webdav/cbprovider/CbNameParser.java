package com.oblavel.codebeamer.servlet.webdav.cbprovider;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses the WebDAV paths of the document contexts into names: the components are the parts
 * between the slashes, empty parts left out, e.g. "/proj/dir/file.txt" gives proj, dir, file.txt.
 */
public class CbNameParser implements NameParser {

	/**
	 * The parser holds no state, so one shared instance serves every context.
	 */
	private static final CbNameParser instance = new CbNameParser();

	private static final Properties SYNTAX = new Properties();

	static {
		SYNTAX.put("jndi.syntax.direction", "left_to_right");
		SYNTAX.put("jndi.syntax.separator", "/");
	}

	public static CbNameParser getInstance() {
		return instance;
	}

	@Override
	public Name parse(String name) throws NamingException {
		// Parts are added one by one so that empty parts are dropped, e.g. "//a//b/" gives a, b,
		// and "/" gives an empty name.
		Name result = new CompoundName("", SYNTAX);
		for (String part : name.split("/")) {
			if (part.length() > 0) {
				result.add(part);
			}
		}
		return result;
	}
}
