package com.oblavel.codebeamer.scm.provider;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.ScmSymbolList;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * For Git, Mercurial etc.
 */
public class ScmShowRefsDataConsumer implements OutputStreamLineConsumer {
	
	/**
	 * One logger shared by all instances.
	 */
	private static Logger logger = Logger.getLogger(ScmShowRefsDataConsumer.class);

	private Set<String> namesToResolve;
	private Set<String> resolvedNames = new HashSet<String>();

	private List<ScmSymbol> symbols = new ScmSymbolList();
	/**
	 * SimpleDateFormat is not thread-safe, so one consumer must not be fed lines from several
	 * threads.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
	
	/**
	 * Group 2 is the branch name; the optional "HEAD -> " prefix covers the checked-out branch.
	 */
	private static final Pattern isBranchPattern = Pattern.compile("(HEAD -> )?refs/heads/(.+)");
	/**
	 * Group 1 is the tag name; the optional "tag:" prefix is dropped.
	 */
	private static final Pattern isTagPattern = Pattern.compile("(?:tag:\\s+)?refs/tags/(.+)");
	
	private ScmRepositoryType scmType;
	


	/**
	 * @param names	names to resolve, e.g. tag or branch names that will be turned into {@link ScmSymbol} or the changeset IDs.
	 */
	public ScmShowRefsDataConsumer(Collection<String> names, ScmRepositoryType scmType) {
		// Null names means nothing to resolve, so every line returns at once.
		if(names == null) {
			this.namesToResolve = Collections.<String>emptySet();
		} else {
			this.namesToResolve = new HashSet<String>(names);
		}
		this.scmType = scmType;
	}
	
	@Override
	public void consumeLine(String line) {
		if(line == null || line.length() == 0) {
			return;
		}
		// Stops parsing once every requested name is resolved; a requested revision is never
		// counted as resolved, so then all lines are parsed.
		if (resolvedNames.containsAll(namesToResolve)) {
			return;
		}
		
		// Field 0 is not read; parsing starts at index 1.
		String[] field = line.split("\t");
		// fields from index 1: <refNames>\t<shortRevision>\t<revision>\t<author>\t<date>\t<message?>
		if (field.length < 6) {
			// some field is not resolved
			return;
		}
		try {
			int cou = 1;
			String allRefNames = field[cou++];
			
			// the ref names may be enclosed in parentheses
			String withoutParentheses = StringUtils.substringBeforeLast( StringUtils.substringAfter(allRefNames, "("), ")" );
			// Without parentheses substringAfter returns "", so substringBeforeLast gives "", not
			// null; the original value is then kept.
			allRefNames = StringUtils.isEmpty(withoutParentheses) ? allRefNames : withoutParentheses;
			
			String shortRevision = field[cou++];
			// Only full 40-character revision IDs are accepted; other lines are ignored.
			String revision = field[cou++];
			
			// validate 40 length id
			if (revision.length() != 40) {
				return;
			}
			
			String author = ScmUtils.parseAuthorName(field[cou++]);
			Date date = dateFormat.parse(field[cou++]);
			String message = null;
			if (cou < field.length) {		// the message is optional
				message = StringUtils.trimToNull(field[cou++]);
			}
			
			// Mercurial output has the form "branches:tags" split at the last colon; with no colon
			// the whole value is treated as branches.
			if (scmType == ScmRepositoryType.hg) {
				// tags are after the last colon
				String refNames = StringUtils.substringAfterLast(allRefNames, ":");								
				
				collectSymbols(refNames, shortRevision, revision, author, date, message, true);
				
				// branches are before the last colon
				refNames = StringUtils.substringBeforeLast(allRefNames, ":");
				collectSymbols(refNames, shortRevision, revision, author, date, message, false);					
					
			} else {
				collectSymbols(allRefNames, shortRevision, revision, author, date, message, false);					
			}
			
		} catch (ArrayIndexOutOfBoundsException ex) {
			logger.warn("Unable to parse " + scmType + " branch/tag info, line <" + line + ">");  
			return;
		} catch (ParseException ex) {
			if (logger.isDebugEnabled()) {	
				logger.debug("Unable to parse date in " + scmType + " branch/tag info, line <" + line + ">");
			}
			return;
		}
	}

	private void collectSymbols(String refNames, String shortRevision, String revision, String author, Date date, String message, boolean tags) {
		if(refNames == null  || refNames.length() == 0) {
			return;
		}
		StringTokenizer refSt = new StringTokenizer(refNames, ",", false);
		
		while (refSt.hasMoreTokens()) {
			String nm = refSt.nextToken().trim();
			
			boolean foundTag = tags;
			// For Git, only full refs/tags/ or refs/heads/ names count; remote refs and others are
			// skipped.
			if (scmType == ScmRepositoryType.git) {
				Matcher m = isTagPattern.matcher(nm);
				if (m.matches()) {
					foundTag = true;
					nm = m.group(1);
				} else {
					m = isBranchPattern.matcher(nm);
					if (m.matches()) {
						foundTag = false;
						nm = m.group(2);
					} else {
						continue;
					}
				}
			}
			// A match on the revision itself collects every ref pointing at that commit;
			// resolvedNames keeps each name only once.
			if (!(namesToResolve.contains(nm) || namesToResolve.contains(revision)) || resolvedNames.contains(nm)) {
				continue;
			}
			ScmSymbol symbol = new ScmSymbol(nm, foundTag);
			symbol.setShortRevision(shortRevision);
			symbol.setRevision(revision);
			symbol.setAuthor(author);
			symbol.setDate(date);
			symbol.setMessage(message);
			
			resolvedNames.add(nm);
			symbols.add(symbol);
		}
	}

	@Override
	public void finished() {
		// do nothing
	}

	/**
	 * @return the resolved symbols, sorted by date, then by name
	 */
	public List<ScmSymbol> getSymbols() {
		// Symbols without a date sort last; equal dates are ordered by name, ignoring case, with
		// null names first.
		Comparator<ScmSymbol> comp = new Comparator<ScmSymbol>() {
			@Override
			public int compare(ScmSymbol o1, ScmSymbol o2) {
				if (o1 == o2) {
					return 0;
				}
				Date d1 = o1.getDate();
				Date d2 = o2.getDate();
				if (d1 == null) {
					return 1;
				}
				if (d2 == null) {
					return -1;
				}
				int cmp = d1.compareTo(d2);
				if (cmp != 0) {
					return cmp;
				}
				String n1 = o1.getName();
				String n2 = o2.getName();
				if (n1 == n2) {
					return 0;
				}
				if (n1 == null) {
					return -1;
				}
				return n1.compareToIgnoreCase(n2);
			}
		};
		// Sorts the internal list in place and returns it, not a copy.
		Collections.sort(symbols, comp);
			
		return symbols;
	}

}
