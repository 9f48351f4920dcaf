/*
 * Wraps another tree builder and keeps its getSubNodes and getParentNodeId results in a per-tree
 * TreeDataCache, stored in an Ehcache cache under treeId. Cached child lists are served only while
 * buildTreeStructure runs; at other times each getSubNodes call goes to the delegate and refreshes
 * the cached entry. Parent ids are read from and written to the cache only while
 * cacheParentNodeIdCalls is on.
 */
package com.oblavel.codebeamer.ajax.tree.caching;

import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilder;
import com.oblavel.codebeamer.ajax.tree.TreeState;

import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

/**
 * <h2>Purpose : </h2> 
 * Decorator/wrapper for caching data separated by treeId for
 * the particular caching ITreeBuilder implementations.<br><br>
 **/
public class CachingTreeBuilder extends AbstractTreeBuilder implements ITreeBuilder {

	private static final Logger logger = Logger.getLogger(CachingTreeBuilder.class);

	private ITreeBuilder treebuilder;
	/**
	 * True only while buildTreeStructure runs; getSubNodes reads the cache only then.
	 */
	private boolean inBuildTreeStructureCall = false;
	private Object treeId;
	private Cache cache;


	private boolean cacheParentNodeIdCalls = false;


	/**
	 * Create the caching tree builder decorator instance for all
	 * calls are go through the cache. Parameter treeId is used as key for the cache.
	 */
	public CachingTreeBuilder(ITreeBuilder delegate,Object treeId,Cache cache) {
		this.treebuilder = delegate;
		this.treeId = treeId;
		this.cache = cache;
		logger.debug("CachingTreeBuilder created: "+this);
	}


	@Override //we need to override that because we need to know when buildTreeStructure() called.
	public List buildTreeStructure(String topNodeId, TreeState treeState) {
		this.inBuildTreeStructureCall = true;
		try {
			List res = super.buildTreeStructure(topNodeId, treeState);
			return res;
		}
		finally {
			// Reset in finally so an exception cannot leave the flag on, which would make later
			// calls return stale child lists.
			this.inBuildTreeStructureCall = false;
		}
	}

	@SuppressWarnings("rawtypes")
	public List getSubNodes(String nodeId) {
		// A miss can happen even after an earlier put, because the maps hold soft references that
		// the garbage collector may clear.
		if (inBuildTreeStructureCall && nodeId!=null && getCache().subNodesCache.containsKey(nodeId)){
			Object res = getCache().subNodesCache.get(nodeId);
			if (logger.isDebugEnabled())
				logger.debug("Cache hit in getSubNodes(), nodeId="+nodeId+", data:"+res);
			return (List)res;
		}
		List res = treebuilder.getSubNodes(nodeId);
		// Stored even outside buildTreeStructure, so the next build reuses the most recently
		// fetched list.
		getCache().subNodesCache.put(nodeId,res);
		return res;
	}

	public String getParentNodeId(String nodeId) {
		if (cacheParentNodeIdCalls && getCache().parentNodeIdCache.containsKey(nodeId)){
			Object cached = getCache().parentNodeIdCache.get(nodeId);
			if (logger.isDebugEnabled())
				logger.debug("Cache hit in getParentNodeId(), nodeId="+nodeId+", data:"+cached);
			return (String)cached;
		}
		String res = treebuilder.getParentNodeId(nodeId);
		if (cacheParentNodeIdCalls)
			getCache().parentNodeIdCache.put(nodeId,res);
		return res;
	}

	/**
	 * Returns the TreeDataCache stored under treeId, creating and storing an empty one on first
	 * use or after Ehcache has evicted it; synchronized so concurrent calls on this instance do
	 * not each create one.
	 */
	synchronized private TreeDataCache getCache(){
		net.sf.ehcache.Element el = cache.get(treeId);
		if (el != null)
			return (TreeDataCache) el.getObjectValue();
		TreeDataCache res = new TreeDataCache(treeId);
		cache.put(new net.sf.ehcache.Element(treeId,res));
		return res;
	}

	public boolean isCacheParentNodeIdCalls() {
		return cacheParentNodeIdCalls;
	}


	public void setCacheParentNodeIdCalls(boolean cacheParentNodeIdCalls) {
		this.cacheParentNodeIdCalls = cacheParentNodeIdCalls;
	}


	@Override
	public String toString() {
		return "CachingTreeBuilder[treeId= "+treeId+", treebuilder="+treebuilder+
			"]";
	}

}
