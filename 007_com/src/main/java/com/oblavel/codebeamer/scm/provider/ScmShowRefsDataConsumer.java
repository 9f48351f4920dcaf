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
 * Parses tab-separated output, one symbol per line, and collects a ScmSymbol for each requested
 * name or revision. It keeps parsing state and a SimpleDateFormat, so one instance must not be
 * shared between threads.
 */
public class ScmShowRefsDataConsumer implements OutputStreamLineConsumer {

	private static Logger logger = Logger.getLogger(ScmShowRefsDataConsumer.class);

	private Set<String> namesToResolve;

	private Set<String> resolvedNames = new HashSet<String>();

	private List<ScmSymbol> symbols = new ScmSymbolList();

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

	private static final Pattern isBranchPattern = Pattern.compile("refs/heads/(.+)");

	private static final Pattern isTagPattern = Pattern.compile("(?:tag:\\s+)?refs/tags/(.+)");

	private ScmRepositoryType scmType;

	/**
	 * @param names names to search symbols for, can contain Git SHA changeset IDs
	 * @param scmType 
	 */
	public ScmShowRefsDataConsumer(Collection<String> names, ScmRepositoryType scmType) {
		// A null collection becomes an empty set. With no names, no symbol ever matches; the
		// check in consumeLine then stops parsing at once.
		if (names == null) {
			namesToResolve = Collections.emptySet();
		} else {
			namesToResolve = new HashSet<String>(names);
		}
		this.scmType = scmType;
	}

	@Override
	public void consumeLine(String line) {
		// Stops early once every requested entry has been resolved by name. A requested revision
		// is not counted, so all lines are parsed when revisions are requested.
		if (line == null || line.length() == 0 || resolvedNames.containsAll(namesToResolve)) {
			// nothing to parse, or every requested name is already resolved
			return;
		}
		String[] field = line.split("\t");
		// Field 0 is skipped. Fields 1 to 5 are: ref names, short revision, full revision, author
		// and date. Field 6, the message, is optional.
		if (field.length < 6) {
			return;
		}
		try {
			int cou = 1;
			String allRefNames = field[cou++];
			// Hg has a ')' as well
			allRefNames = StringUtils.defaultString(StringUtils.substringBetween(allRefNames, "(", ")"), allRefNames);

			String shortRevision = field[cou++];
			String revision = field[cou++];
			// Only full revisions of exactly 40 characters are accepted; lines with any other
			// length are dropped silently.
			if (revision.length() != 40) {
				return;
			}
			String author = ScmUtils.parseAuthorName(field[cou++]);
			Date date = dateFormat.parse(field[cou++]);
			String message = null;
			if (cou < field.length) {
				message = StringUtils.trimToNull(field[cou++]);
			}

			if (scmType == ScmRepositoryType.hg) {
				// Hg's tags and branches are defined in a more complicated way
				String refNames = StringUtils.substringAfterLast(allRefNames, ":");
				collectSymbols(refNames, shortRevision, revision, author, date, message, true);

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

	/**
	 * 
	 * @param refNames reference names in Hg containing prefix like 'tag: ' or 'refs/tags/'
	 * @param tags true if the names are to be treated as tags, bookmarks in Hg 
	 */
	private void collectSymbols(String refNames, String shortRevision, String revision, String author, Date date, String message, boolean tags) {
		// Empty or null input yields no symbols.
		if (refNames == null || refNames.length() == 0) {
			return;
		}
		StringTokenizer refSt = new StringTokenizer(refNames, ",", false);
		// real symbol name, differs from prefixed refs/heads/x or refs/tags/y
		String nm;

		while (refSt.hasMoreTokens()) {
			nm = refSt.nextToken().trim();

			boolean foundTag = tags;
			// For Git, the tags flag passed in is ignored. Only names of the form refs/tags/x or
			// refs/heads/x are kept, and any other ref is skipped.
			if (scmType == ScmRepositoryType.git) {
				// Git does not store tags and branches in simple lists
				Matcher m = isTagPattern.matcher(nm);
				if (m.matches()) {
					foundTag = true;
					nm = m.group(1);
				} else {
					m = isBranchPattern.matcher(nm);
					if (m.matches()) {
						foundTag = false;
						nm = m.group(1);
					} else
						continue;
				}
			}

			// A name matches when it was requested directly, or when its revision was requested.
			// Each name is added only once, and the first line that yields it wins.
			if ((namesToResolve.contains(nm) || namesToResolve.contains(revision)) && !resolvedNames.contains(nm)) {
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
	}

	public List<ScmSymbol> getSymbols() {
		// Orders symbols by date with null dates last. Equal dates are ordered by name, ignoring
		// case, with a null name first.
		Comparator<ScmSymbol> comp = new Comparator<ScmSymbol>() {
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
				// same date, compare name not to mess the data up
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
		// Sorts the internal list in place and returns that same list, not a copy.
		Collections.sort(symbols, comp);
		return symbols;
	}

	@Override
	public void finished() {
		// nothing to do here
	}
}
