package com.oblavel.codebeamer.utils.scripting;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;

import groovy.lang.GroovyCodeSource;
import groovy.lang.GroovyShell;
import groovy.lang.Script;
import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.log4j.Logger;

/**
 * One instance per thread, handed out by get(), so the shell, template engine and caches inside it
 * are never shared between threads.
 */
public class ScriptingCache
{
	final private static Logger logger = Logger.getLogger(ScriptingCache.class);
	
	/**
	 * cache storing all cached information (in thread) -- the information is:
	 * script cache (this is then a sub cache)
	 * template cache
	 * ...
	 */
	private static LoadingCache<Thread, ScriptingCache> cacheByThread = CacheBuilder.newBuilder()
		.expireAfterAccess(5, TimeUnit.MINUTES)							// do not keep for too long
		.weakKeys().weakValues()
		.recordStats()													// keep the access stats
		.build (new CacheLoader<Thread, ScriptingCache>()
		{
			@Override
			public ScriptingCache load(Thread t) throws Exception
			{
				return new ScriptingCache();
			}
		});
	
	private ScriptingCache() {}
	
	/**
	 * returns the cache for a specific thread
	 * 
	 * @param t the thread
	 * @return the cache of the thread
	 */
	protected static ScriptingCache getForThread (Thread t)
	{
		// The loader creates a new instance on first use. Because values are weakly held, an
		// instance no one references can be collected and replaced by a fresh, empty one.
		ScriptingCache instance = cacheByThread.getUnchecked(t);
			
		if (logger.isDebugEnabled())
		{
			// every 100 requests
			CacheStats stats = cacheByThread.stats();
			// The request count includes this very call, so the statistics are logged on every
			// hundredth lookup.
			if ((stats.requestCount() % 100) == 0)
			{
				logger.debug("Cache statistics:" + instance.toString());
			}
		}
		
		return instance;
	}
	
	/**
	 * returns a script caching management object for the current thread
	 */
	public static ScriptingCache get() { return getForThread(Thread.currentThread()); }

	/**
	 * Returns the cache state (for debugging)
	 */
	@Override
	public String toString()
	{
		return Objects.toString(super.toString())
			+ "[stats:" + cacheByThread.stats()
			+ ", scriptCache:" + scriptCache.stats()
			+ ", simpleTemplateCache:" + simpleTemplateCache.stats()
			+ ", scriptEngineCache:" + scriptEngineCache.stats()
			+ "]";
	}

	/**
	 * cleanup all caches!! -- to be called only in special circumstances (e.g. in tests)
	 */
	public static void clearAllCaches()
	{
		// This only drops the per-thread instances; callers still holding an instance keep its
		// contents until they release it.
		cacheByThread.invalidateAll();
	}

	/**
	 * Read only when the caches below are built, so changing it through the setter does not alter
	 * the expiry of caches that already exist.
	 */
	private int scriptCacheTime = 120; // in seconds.
	
	public int getScriptCacheTime() { return scriptCacheTime; }
	
	public ScriptingCache setScriptCacheTime(int scriptCacheTime)
	{
		this.scriptCacheTime = scriptCacheTime;
		return this;
	}
	
	/**
	 * groovy shell to use for all purposes
	 */
	private GroovyShell groovyShell = new GroovyShell();

	
	/**
	 * returns a sensible cache builder for our object...
	 */
	private <K,V> CacheBuilder<K,V> newCacheBuilder()
	{
		// Weak values let an unused parsed script, template or engine be collected before its
		// access expiry runs out.
		return (CacheBuilder<K,V>) CacheBuilder.newBuilder()
			.expireAfterAccess(scriptCacheTime, TimeUnit.SECONDS)
			.recordStats()
			.weakValues();
	}
	
	/**
	 * cache of groovy script sources, the actual scripts
	 */
	private LoadingCache<String, Script> scriptCache = newCacheBuilder()
		.build(new CacheLoader<String, Script> ()
		{
			private int scriptId = 0;
			
			@Override
			public Script load(String script) throws Exception
			{
				// create new script object
				final long hash = script.hashCode() + scriptId++;
				// Parsing happens once per text until the entry expires, and all parses share this
				// instance's shell.
				Script parsedScript = groovyShell.parse (new GroovyCodeSource(script, "script" + hash, "script" + hash));				
				return parsedScript;
			}
		});
	
	/**
	 * the script cache
	 */
	public LoadingCache<String, Script> getScriptCache() { return scriptCache; }

	/**
	 * the template engine for caching
	 */
	private SimpleTemplateEngine templateEngine = new SimpleTemplateEngine(groovyShell);
	
	/**
	 * cache of simple templates
	 */
	private LoadingCache<String, Template> simpleTemplateCache = newCacheBuilder()
		.build(new CacheLoader<String, Template> ()
		{
			@Override
			public Template load(String script) throws Exception
			{
				// create new template object
				Template template = templateEngine.createTemplate(script);
				return template;
			}
		});
	
	/**
	 * returns the cache of simple templates
	 */
	public LoadingCache<String, Template> getSimpleTemplateCache() { return simpleTemplateCache; }
	
	/**
	 * the script engine manager for all javax scripting scripts (shouldn't be looked up everytime)
	 */
	private ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
	
	/**
	 * returns the script engine manager
	 */
	public ScriptEngineManager getScriptEngineManager() { return scriptEngineManager; }
	
	/**
	 * cache of script engines
	 */
	private LoadingCache<String, ScriptEngine> scriptEngineCache = newCacheBuilder()
		.build(new CacheLoader<String, ScriptEngine> ()
		{
			@Override
			public ScriptEngine load(String scriptType) throws Exception
			{
				// look up the script engine
				ScriptEngine engine = scriptEngineManager.getEngineByName(scriptType);
				// getEngineByName returns null for an unknown name; the cache refuses a null load
				// and get throws, which the caller below catches.
				return engine;
			}
		});
	
	/**
	 * returns script engine by type
	 * 
	 * @param scriptType the engine name
	 * @return the engine, or null if it can not be created
	 */
	public ScriptEngine getEngineByName(String scriptType)
	{
		ScriptEngine engine = null;
		try
		{
			// Any failure here, including the null-load case, ends in a logged message and a null
			// result.
			engine = scriptEngineCache.get(scriptType);
		}
		catch (Throwable th)
		{
			// engine not supported
			logger.info("Can not create script engine:" + scriptType, th);
		}
		
		return engine;
	}
}
