/*
 * Resolves a newline-separated list of wiki page ids and names into WikiPage objects, in the order
 * the tokens were given. findPages strips optional user and project prefixes. It then lets parse
 * split the rest into distinct tokens and sort them into numeric ids and names. Each token is
 * looked up first in the current page context, if there is one, and then through WikiPageManager
 * for whatever is still unresolved. Found pages are keyed by id string or name, so a final pass
 * over the tokens can pick them out and convert them; tokens without a match are dropped.
 */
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 *	Finds pages by their ids or names. The query may start with optional "userId=...;" and "projectId=...;"
 *	prefixes, followed by one page id or name per line.
 */
public class CodeBeamerSearchProvider implements SearchProvider {
    /**
     * Set by initialize and passed on when each found page is converted into a WikiPage.
     */
    private WikiEngine m_engine;

    public String getProviderInfo() {
        return "CodeBeamer search provider";
    }

    public void initialize(WikiEngine engine, Properties props)
        {
            m_engine = engine;
        }

    public void pageRemoved(WikiPage page) {
    }

    public void reindexPage(WikiPage page) {
    }

    public Collection<WikiPage> findPages(String query)
        throws ProviderException, IOException
    {
        // This immutable empty list is returned when the query is blank, holds only prefixes, or
        // matches no page.
        Collection<WikiPage> result = Collections.emptyList();
        if (StringUtils.isNotBlank(query)) {
            UserDto user = null;
            Integer projId = null;
            // The userId prefix is only recognised at the very start; everything after the first
            // ';' becomes the remaining query. For "userId=5;projectId=7;Home" the user is looked
            // up by "5" and the query continues as "projectId=7;Home".
            if (query.startsWith("userId=")) {
                user = Acl.findUser(StringUtils.substringBetween(query, "userId=", ";"));
                query = StringUtils.substringAfter(query, ";");
            }
            if (query.startsWith("projectId=")) {
                // Integer.valueOf throws NumberFormatException if the text between "projectId="
                // and ";" is not a number, or if no ';' follows, because substringBetween then
                // yields null.
                projId = Integer.valueOf(StringUtils.substringBetween(query, "projectId=", ";"));
                query = StringUtils.substringAfter(query, ";");
            }
            
            if (StringUtils.isNotBlank(query)) {
                Set<Integer> ids = new TreeSet<Integer>();
                Set<String> names = new TreeSet<String>();
                List<String> tokens = parse(query, ids, names);
                if (tokens.size() > 0) {
                    // Keys are page id strings or page names, so they match token text and the
                    // tokens can be looked up directly at the end.
                    Map<String, WikiPageDto> found = new HashMap<String, WikiPageDto>(tokens.size());
                    
                    // With a page context, each id and name is tried there first. Matches are
                    // removed through the iterator, so the manager calls below only fetch what is
                    // still missing.
                    if (ProviderUtils.getPageContext() != null) {
                        if (ids.size() > 0) {
                            for (Iterator<Integer> it = ids.iterator(); it.hasNext(); ) {
                                WikiPageDto page = ProviderUtils.findWikiPageInPageContext(user, projId, it.next().toString());
                                if (page != null) {
                                    found.put(String.valueOf(page.getId()), page);
                                    it.remove();
                                }
                            }
                        }
                        
                        if (names.size() > 0) {
                            for (Iterator<String> it = names.iterator(); it.hasNext(); ) {
                                WikiPageDto page = ProviderUtils.findWikiPageInPageContext(user, projId, it.next());
                                if (page != null) {
                                    found.put(page.getName(), page);
                                    it.remove();
                                }
                            }
                        }
                    }
                    
                    if (names.size() > 0) {
                        // All remaining names are resolved in one batch call, restricted by both
                        // user and project.
                        List<WikiPageDto> resolved = WikiPageManager.getInstance().findByUserProjectAndNames(user, projId, names);
                        if (resolved != null && resolved.size() > 0) {
                            for (WikiPageDto page : resolved) {
                                found.put(page.getName(), page);
                            }
                        }
                        names.clear();
                    }

                    if (ids.size() > 0) {
                        // Remaining ids are resolved by user only; the project id is not passed to
                        // this lookup.
                        List<WikiPageDto> resolved = WikiPageManager.getInstance().findByIds(user, ids);
                        if (resolved != null && resolved.size() > 0) {
                            for (WikiPageDto page : resolved) {
                                found.put(String.valueOf(page.getId()), page);
                            }
                        }
                        ids.clear();
                    }
                    
                    if (found.size() > 0) {
                        result = new ArrayList<WikiPage>(found.size());
                        // Walking the tokens rather than the map keeps the caller's order. A page
                        // requested both by id and by name is added once per token.
                        for (String token : tokens) {
                            WikiPageDto page = found.get(token);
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
     * Parses the given String line by line into distinct, trimmed tokens. Numeric tokens are
     * treated as WIKI_PAGE_IDs, all others as NAMEs.
     * 
     * @param query String containing one token per line.
     * @param ids SET receiving all the WIKI_PAGE_IDs.
     * @param names SET receiving all the NAMEs.
     * @return the tokens from the query String
     */
    public static List<String> parse(String query, Set<Integer> ids, Set<String> names)
        throws NumberFormatException, IOException
    {
        // An immutable empty list is returned for a blank query; findPages only clears the list
        // when it is non-empty.
        List<String> tokens = Collections.emptyList();
        if (StringUtils.isNotBlank(query)) {
            BufferedReader reader = new BufferedReader(new StringReader(query));
            try {
                tokens = new ArrayList<String>();
                String token;
                while ((token = reader.readLine()) != null) {
                    // trimToNull skips blank lines, and the contains check keeps only the first
                    // occurrence of a repeated token.
                    if ((token = StringUtils.trimToNull(token)) != null && !tokens.contains(token)) {
                        tokens.add(token);
                        // isNumeric accepts digits only, so "-5" or "1.0" become names. A digit
                        // string beyond int range makes Integer.valueOf throw
                        // NumberFormatException out of parse.
                        if (StringUtils.isNumeric(token)) {
                            ids.add(Integer.valueOf(token));
                        } else {
                            names.add(token);
                        }
                    }
                }
            } finally {
                // The finally block closes the reader even when Integer.valueOf throws.
                reader.close();
            }
        }
        return tokens;
    }
}
