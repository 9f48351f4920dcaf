package com.oblavel.codebeamer.manager.hierarchy;

import com.oblavel.codebeamer.config.utils.ConfigUtils;
import com.oblavel.codebeamer.config.utils.XmlConfigLoader;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.convert.DisabledListDelimiterHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This is a rule engine for hierarchy field rules: aggregation rules and distribution rules.
 * The engine keeps all registered rules and provides interfaces for accessing them.
 * All registered rules are defined as direct or indirect subclasses of the
 * {@link HierarchyRule} template. The engine caches the rule instances.
 * 
 * The default instance contains all system rules defined at the RuleEngine.xml file,
 * which is located in the /com/oblavel/codebeamer/manager/hierarchy directory.
 */
public class RuleEngine {
	public static final Logger log = Logger.getLogger(RuleEngine.class);

	/** The signature of all Rule constructors. */
	private static final Class[] RuleConstructorSignature = new Class[] {Integer.class, String.class, String.class};

	/** This is a default RuleEngine instance which contains all system rules. */
	private static final RuleEngine Instance;
	static {
		// Creating and reading the default configuration
		RuleEngine ruleEngine = new RuleEngine();

		// Any failure, including a bad class or a malformed file, is only logged, so the default
		// instance still exists, possibly with no rules.
		try {
			InputStream defaultRules = RuleEngine.class.getResourceAsStream("RuleEngine.xml");
			if (defaultRules != null) {
				Configuration config = XmlConfigLoader.loadXMLConfiguration(defaultRules, new DisabledListDelimiterHandler());
				try {
					ruleEngine.readConfiguration(config);
				} finally {
					// The configuration is cleared and the stream closed even if reading the rules
					// throws.
					config.clear();
					defaultRules.close();
				}
			}
		} catch (Throwable ex) {
			log.warn("Could not load default rules from RuleEngine.xml", ex);
		}

		Instance = ruleEngine;
	}


	private Map<Integer, HierarchyRule> rules = new HashMap<Integer, HierarchyRule>();
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	
	public static RuleEngine getInstance() {
		return Instance;
	}
	
	/////////////////////////
	// methods
	/////////////////////////

	/**
	 * Reads the rule configuration, creates and registers the predefined rules.
	 * The rules are added and not replaced!
	 */
	public void readConfiguration(Configuration config) {
		// The write lock is held for the whole read, so lookups never see a partly loaded set of
		// rules.
		Lock write = lock.writeLock();
		write.lock();
		try {
			List<String> ids = ConfigUtils.getList(config, "hierarchy.rule[@id]");
			List<String> names = ConfigUtils.getList(config, "hierarchy.rule[@name]");
			List<String> descs = ConfigUtils.getList(config, "hierarchy.rule[@desc]");
			List<String> classes = ConfigUtils.getList(config, "hierarchy.rule[@class]");

			// The four attribute lists are paired by position, so all must have equal length; a
			// missing attribute on one rule would otherwise shift every later rule's values.
			if (ids.size() != classes.size()) {
				throw new IllegalStateException("Invalid hierarchy rule definitions: Each rule must have a class");
			}

			if (ids.size() != names.size()) {
				throw new IllegalStateException("Invalid hierarchy rule definitions: Each rule must have a name");
			}

			if (ids.size() != descs.size()) {
				throw new IllegalStateException("Invalid hierarchy rule definitions: Each rule must have a description");
			}

			for (int i = 0; i < ids.size(); i++) {
				String idStr = StringUtils.trimToNull(ids.get(i));
				String name = StringUtils.trimToNull(names.get(i));
				String classname = StringUtils.trimToNull(classes.get(i));
				String description = StringUtils.trimToNull(descs.get(i));

				// The description may be null, but a rule without an id, name or class is skipped
				// with a warning.
				if (idStr != null &&  name != null && classname != null) {
					try {
						Integer id = Integer.valueOf(idStr);
						// The class must extend HierarchyRule and provide a public (Integer,
						// String, String) constructor; any failure drops only this rule.
						Class<? extends HierarchyRule> ruleClass = Class.forName(classname).asSubclass(HierarchyRule.class);
						HierarchyRule rule = ruleClass.getConstructor(RuleConstructorSignature).newInstance(id, name, description);
						// A rule with an id already registered replaces the earlier one.
						rules.put(id, rule);
					} catch (Throwable ex) {
						log.error("Instantiating new "+ classname +"(id="+ idStr +", name=\""+ name +
								", description=\""+ description +"\") failed", ex);
					}
				} else {
					log.warn("Ignoring "+ (i+1) +". hierarchy rule definition, with id=\""+ idStr +
							"\" and class=\""+ classname +"\"");
				}
			}
		} finally {
			write.unlock();
		}
	}

	/** Registers a rule with this rule engine. */
	public HierarchyRule addRule(HierarchyRule rule) {
		HierarchyRule oldRule = null;
		// Rules without an id are ignored; the return value is the replaced rule, or null.
		if (rule != null && rule.getId() != null) {
			Lock write = lock.writeLock();
			write.lock();
			try {
				oldRule = rules.put(rule.getId(), rule);
			} finally {
				write.unlock();
			}
		}

		return oldRule;
	}

	/** The list of all registered rules. */
	public Collection<HierarchyRule> getRules() {
		Lock read = lock.readLock();
		read.lock();
		try {
			// The returned view is backed by the live map, so it reflects later additions and is
			// read outside the lock once this method returns.
			return Collections.unmodifiableCollection( rules.values() );
		} finally {
			read.unlock();
		}
	}

	/** Looks up the rule with the specified ID. */
	public HierarchyRule getRule(Integer id) {
		HierarchyRule rule = null;
		if (id != null) {
			Lock read = lock.readLock();
			read.lock();
			try {
				rule = rules.get(id);
			} finally {
				read.unlock();
			}
		}

		return rule;
	}

	/** Looks up the rule with the specified ID. */
	public <T extends HierarchyRule> T getRule(Class<T> category, Integer id) {
		T rule = null;
		if (category != null && id != null) {
			Lock read = lock.readLock();
			read.lock();
			try {
				// A rule of another class is reported as null rather than thrown.
				rule = category.cast(rules.get(id));
			} catch (ClassCastException e) {
				// Ignore
			} finally {
				read.unlock();
			}
		}

		return rule;
	}

	/**
	 * Looks up a rule with the specified name.
	 * Optionally, a tracker layout label can be specified:
	 * This method will check whether the found rule is applicable
	 * to the tracker layout label.
	 */
	public <T extends HierarchyRule> T getRule(Class<T> category, String name, TrackerLayoutLabelDto field) {
		T rule = null;
		// Names are trimmed and compared without regard to case; the first match in hash-map order
		// wins if several rules share a name.
		if (category != null && (name = StringUtils.trimToNull(name)) != null) {
			Lock read = lock.readLock();
			read.lock();

			try {
				for (HierarchyRule iter : rules.values()) {
					if ( category.isInstance(iter) &&
						 NamedDto.compareStringIgnoreCase(name, iter.getName()) == 0 &&
						( field == null || iter.isApplicable(field) ) ) {
						rule = category.cast(iter);
						break;
					}
				}
			} finally {
				read.unlock();
			}
		}

		return rule;
	}

	/** Finds all rule which can be used with the given tracker layout label. */
	public <T extends HierarchyRule> List<T> findRules(Class<T> category, TrackerLayoutLabelDto field) {
		List<T> found = Collections.emptyList();
		if (category != null) {
			Lock read = lock.readLock();
			read.lock();
			try {
				for (HierarchyRule iter : rules.values()) {
					if ( category.isInstance(iter) && (field == null || iter.isApplicable(field)) ) {
						// Until a match is found the immutable empty list is returned, so callers
						// must not add to an empty result.
						if (found.isEmpty()) {
							// Allocating list only when found the first element
							found = new ArrayList<T>(1 + rules.size() / 2);
						}
						found.add( category.cast(iter) );
					}
				}
			} finally {
				read.unlock();
			}
		}

		return found;
	}
	
	/** An interface for accessing the rule id attribute of a given rule type in a tracker layout label. */
	public interface IRuleIdAccessor {
		
		/** @return the rule id attribute value of a given tracker layout label for a given type of rule.*/
		Integer getRuleId(TrackerLayoutLabelDto field);
	}
	
	private static final IRuleIdAccessor AggregationRuleId = new IRuleIdAccessor()  {

		@Override
		public Integer getRuleId(TrackerLayoutLabelDto field) {
			return field.getAggregationRuleId();
		}
		
		@Override
		public String toString() {
			return getClass().getName();
		}
	
	};

	private static final IRuleIdAccessor DistributionRuleId = new IRuleIdAccessor() {
		@Override
		public Integer getRuleId(TrackerLayoutLabelDto field) {
			return field.getDistributionRuleId();
		}
		
		@Override
		public String toString() {
			return getClass().getName();
		}
	};
	
	protected static final Map<Class<? extends HierarchyRule>, IRuleIdAccessor> ruleIdAccessors = new HashMap<Class<? extends HierarchyRule>, IRuleIdAccessor>();


	static {
		// Only exact class keys are registered, so a subclass of AggregationRule or
		// DistributionRule finds no accessor and resolves to no rule.
		ruleIdAccessors.put(AggregationRule.class, AggregationRuleId);
		ruleIdAccessors.put(DistributionRule.class, DistributionRuleId);
	}
	
	private IRuleIdAccessor getRuleIdAccessor(Class<? extends HierarchyRule> ruleClass) {
		IRuleIdAccessor accessor = ruleIdAccessors.get(ruleClass);
		if (accessor == null) {
			log.warn("No IRuleIdAccessor found for rule class:" + ruleClass);
		} else 	if (log.isDebugEnabled()) {
			log.debug("IRuleIdAccessor for:" + ruleClass + " is " + accessor);
		}
		
		return accessor;
	}
	
	/**
	 * A LinkedHashMap keeps the fields in the order given; fields without a matching rule are left
	 * out.
	 */
	public <T extends HierarchyRule> Map<TrackerLayoutLabelDto, T> collectRuleFields(final Class<T> ruleClass, final Collection<TrackerLayoutLabelDto> fields) {
		final Map<TrackerLayoutLabelDto, T> found = new LinkedHashMap<TrackerLayoutLabelDto, T>();
		
		if (fields != null) { 
			for (final TrackerLayoutLabelDto field : fields) {
				final T rule = getRule(ruleClass, field);
				if (rule != null) {
					found.put(field, rule);
				}
			}
		}
	
		return found;
	}
	
	public <T extends HierarchyRule> T getRule(final Class<T> ruleClass, final TrackerLayoutLabelDto field) {
		T rule = null;
		
		final IRuleIdAccessor ruleIdAccessor = getRuleIdAccessor(ruleClass);
		if (ruleIdAccessor != null) { 
			// The field must be non-null here, since the accessor dereferences it.
			final Integer ruleId = ruleIdAccessor.getRuleId(field);
			if ( ruleId != null && 
				 field.getFormula() == null) { // Formula and aggregation rule must be mutually exclusive
				 rule = getRule(ruleClass, ruleId);
			}
		} 
		
		return rule;
	}
}
