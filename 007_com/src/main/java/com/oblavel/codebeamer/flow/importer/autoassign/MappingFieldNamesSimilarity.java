/*
 * Scores two labels as the highest Jaro-Winkler similarity between either label, or its aliases,
 * and the other. Labels are trimmed and lower-cased before both storage and lookup. Aliases are
 * registered in groups, and each group member becomes an alias of every other member. A dotted
 * label also brings in the aliases of the part after its last dot. getScore never returns null: it
 * returns 0 at worst.
 */
package com.oblavel.codebeamer.flow.importer.autoassign;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.similarity.JaroWinklerSimilarity;
import org.apache.log4j.Logger;

/**
 * Finds similarities between field names based on aliases.
 */
public class MappingFieldNamesSimilarity implements Serializable, ISimilarity<String,String> {
	private static final Logger logger = Logger.getLogger(MappingFieldNamesSimilarity.class);

	private ListMultimap<String, String> _aliases = ArrayListMultimap.create();

	public ISimilarity addAliases(String... aliases) {
		return addAliases(Arrays.asList(aliases));
	}

	/**
	 * Normalizing into a set removes duplicates, and blank entries are skipped, so a group like
	 * ("Owner", "owner ") adds nothing. Returns this so calls can be chained.
	 */
	public ISimilarity addAliases(Collection<String> aliases) {
		Set<String> normalized = new LinkedHashSet<String>();
		for (String alias: aliases) {
			String norm = normalize(alias);
			normalized.add(norm);
		}
		for (String first: normalized) {
			for (String second: normalized) {
				if (first.equals(second)) continue;
				if (StringUtils.isBlank(first) || StringUtils.isBlank(second)) continue;
				_aliases.put(first, second);
				_aliases.put(second, first);
			}
		}

		return this;
	}

	/**
	 * Returns the live multimap, so changes made through it affect later scores.
	 */
	public Multimap<String, String> getAliases() {
		return _aliases;
	}

	protected String normalize(String label) {
		if (label==null) {
			return "";
		}
		return label.trim().toLowerCase();
	}



	private List<String> getAliasesForLabel(String label) {
		// The label itself always comes first, so a label with no aliases is still compared as
		// written.
		List<String> result = Lists.newArrayList(label);

		List<String> aliasesForLabel = _aliases.get(label);
		if (aliasesForLabel != null) {
			result.addAll(aliasesForLabel);
		}

		// Recurses on the suffix after the last dot. For example, "issue.status" also brings in
		// "status" and its aliases, and the recursion stops once no dot is left, since the suffix
		// is then blank.
		String endAfterDot = StringUtils.substringAfterLast(label, ".");
		if (!StringUtils.isBlank(endAfterDot)) {
			result.addAll(getAliasesForLabel(endAfterDot));
		}

		if (logger.isDebugEnabled() && result.size()>1) {
			logger.debug("Using aliases for <"+label+">: " + aliasesForLabel);
		}

		return result;
	}


	/**
	 * Uses the label aliases to find similar labels.
	 *
	 */
	@Override
	public Double getScore(String first, String second) {
		double maxScore = 0;

		// Normalizing here matches the keys stored by addAliases. For example, after
		// addAliases("Assignee", "Owner"), getScore("OWNER", "assignee") finds "assignee" among
		// the aliases of "owner" and scores 1.0.
		first = normalize(first);
		second = normalize(second);

		List<String> firstAliases = getAliasesForLabel(first);
		List<String> secondAliases = getAliasesForLabel(second);

		for (String firstAlias: firstAliases) {
			for (String secondAlias: secondAliases) {
				double score = new JaroWinklerSimilarity().apply(firstAlias, secondAlias);
				if (score > maxScore) {
				    maxScore = score;
				}
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Score:"+first+"->"+second+":"+maxScore);
		}

		return maxScore;
	}

}
