package com.calsanix.jspwiki.search;

import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.WikiPage;
import com.calsanix.jspwiki.providers.ProviderException;
import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.security.acl.Acl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Search without an index: the query is a newline-separated list of page names or ids, resolved
 * directly against CodeBeamer.
 */
public class CodeBeamerSearchProvider implements SearchProvider {

	private WikiEngine m_engine;

	/**
	 * @see com.calsanix.jspwiki.search.SearchProvider#getProviderInfo()
	 */
	public String getProviderInfo() {
		return "CodeBeamer search provider";
	}

	/**
	 * @see com.calsanix.jspwiki.search.SearchProvider#initialize(com.calsanix.jspwiki.WikiEngine,
	 *      java.util.Properties)
	 */
	public void initialize(WikiEngine engine, Properties props) {
		m_engine = engine;
	}

	/**
	 * @see com.calsanix.jspwiki.search.SearchProvider#findPages(java.lang.String)
	 */
	public Collection<WikiPage> findPages(String query) throws ProviderException, IOException {

		Collection<WikiPage> result = Collections.emptyList();

		if (StringUtils.isNotBlank(query)) {

			UserDto user = null;
			Integer projId = null;

			// optional user ID
			if (query.startsWith("userId=")) {
				user = Acl.findUser(StringUtils.substringBetween(query, "userId=", ";"));
				query = StringUtils.substringAfter(query, ";");
			}

			// optional project ID
			if (query.startsWith("projectId=")) {
				// A missing or non-numeric project id throws NumberFormatException to the caller.
				projId = Integer.valueOf(StringUtils.substringBetween(query, "projectId=", ";"));
				query = StringUtils.substringAfter(query, ";");
			}

			if (StringUtils.isNotBlank(query)) {

				Set<Integer> ids = new TreeSet<Integer>();
				Set<String> names = new TreeSet<String>();
				List<String> tokens = CodeBeamerSearchProvider.parse(query, ids, names);

				if (!tokens.isEmpty()) {
					Map<String, WikiPageDto> found = new HashMap<String, WikiPageDto>(tokens.size());
					// first search names, next ids
					if (!names.isEmpty()) {
						List<WikiPageDto> resolved = WikiPageManager //
								.getInstance() //
								.findByUserProjectAndNames(user, projId, names);
						if (resolved != null && !resolved.isEmpty()) {
							for (WikiPageDto page : resolved) {
								// Keyed by name here and by the id string below, so both can be
								// looked up by the original token.
								found.put(page.getName(), page);
							}
						}
						names.clear();
					}
					if (!ids.isEmpty()) {
						List<WikiPageDto> resolved = WikiPageManager //
								.getInstance() //
								.findByIds(user, ids);
						if (resolved != null && !resolved.isEmpty()) {
							for (WikiPageDto page : resolved) {
								// The key is the canonical number, so a token such as "007" is
								// resolved as id 7 but then misses the lookup by "007" and is
								// dropped.
								found.put(String.valueOf(page.getId()), page);
							}
						}
						ids.clear();
					}
					// original order must be preserved
					if (!found.isEmpty()) {
						// The result follows the token order, and tokens that matched no page are
						// skipped.
						result = new ArrayList<WikiPage>(found.size());
						for (String name : tokens) {
							WikiPageDto page = found.get(name);
							if (page != null) {
								result.add(ProviderUtils.wikiPageDtoToWikiPage(m_engine, page, user));
							}
						}
						found.clear();
					}
					tokens.clear();
				}
			}
		}

		return result;
	}

	/**
	 * Splits the given query string into names or IDs.
	 * 
	 * @param query
	 *            a given query string (list of names or IDs separated by a line
	 *            break)
	 * @param ids
	 *            the set of IDs
	 * @param names
	 *            the set of names
	 * @return the original list of tokens extracted from the query without blanks
	 *         and duplicates
	 * @throws NumberFormatException
	 * @throws IOException
	 */
	public static List<String> parse(String query, Set<Integer> ids, Set<String> names)
			throws NumberFormatException, IOException {
		List<String> tokens = Collections.emptyList();
		if (StringUtils.isNotBlank(query)) {
			// readLine accepts \n, \r and \r\n as separators.
			BufferedReader reader = new BufferedReader(new StringReader(query));
			try {
				tokens = new ArrayList<String>();
				String token;
				while ((token = reader.readLine()) != null) {
					// preserve order, avoid re-processing
					if ((token = StringUtils.trimToNull(token)) != null && !tokens.contains(token)) {
						tokens.add(token);
						// isNumeric accepts digits only, with no sign. A value beyond the int
						// range, such as "99999999999", makes Integer.valueOf throw
						// NumberFormatException.
						if (StringUtils.isNumeric(token)) {
							ids.add(Integer.valueOf(token));
						} else {
							names.add(token);
						}
					}
				}
			} finally {
				reader.close();
			}
		}
		return tokens;
	}

	/**
	 * @see com.calsanix.jspwiki.search.SearchProvider#pageRemoved(com.calsanix.jspwiki.WikiPage)
	 */
	public void pageRemoved(WikiPage page) {
		// Do nothing. The search is on the fly.
	}

	/**
	 * @see com.calsanix.jspwiki.search.SearchProvider#reindexPage(com.calsanix.jspwiki.WikiPage)
	 */
	public void reindexPage(WikiPage page) {
		// Do nothing. The search is on the fly.
	}

}
