package com.oblavel.codebeamer.ajax.tree.caching;

import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilder;
import com.oblavel.codebeamer.ajax.tree.JsTreeNode;
import com.oblavel.codebeamer.ajax.tree.NodeState;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.ajax.tree.TreeState;

import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

/**
 * This class is an {@link ITreeBuilder} implementation that caches results of {@link #getParentNodeId(String)} and 
 * {@link #getSubNodes(String)} calls. This should increase {@link ITreeBuilder#buildTreeStructure(String, TreeState)} performance for subclasses.
 * The consistency of the cache should be ensured by the implementing classes. 
 *
 * See {@link #buildTreeStructure(String, TreeState)} for details.
 */
public class CachingTreeBuilder extends AbstractTreeBuilder implements ITreeBuilder {
	/**
	 * Logger for this class.
	 */
	private static final Logger logger = Logger.getLogger(CachingTreeBuilder.class);

	/**
	 * The delegate tree builder.
	 */
	private ITreeBuilder treebuilder;
	
	/**
	 * If {@code true} result of {@link #buildTreeStructure(String, TreeState)} is in progress. Useful information for caching logic.
	 */
	private boolean inBuildTreeStructureCall = false;

	/**
	 * The identifier of this tree. This should be implementation specific the id
	 * should uniquely identify the tree.
	 **/
	private Object treeId;
	
	/**
	 * The cache used to cache the results.
	 */
	private net.sf.ehcache.Cache cache;
	
	/**
	 * If {@code true} the {@link #getParentNodeId(String)} calls will also be cached.
	 */
	private boolean cacheParentNodeIdCalls = false;

	
	/**
	 * Creates a new instance of {@link CachingTreeBuilder}.
	 *
	 * @param delegate the delegate tree builder that has the real implementation
	 * @param treeId the tree id that uniquely identifies the tree
	 * @param cache the underlying cache used to maintain the state data; may NOT be {@code null}
	 */
	public CachingTreeBuilder(ITreeBuilder delegate, Object treeId, net.sf.ehcache.Cache cache) {
		
		this.treebuilder = delegate;
		this.treeId = treeId;
		this.cache = cache;

		logger.debug("CachingTreeBuilder created: " + this);		
	}

	/**
	 * Builds the tree structure.
	 *
	 * This method will additionally enable caching by setting {@code inBuildTreeStructureCall} to {@code true} which 
	 * will "activate" the caching inside the object during calls to {@link #getSubNodes(String)} and {@link #getParentNodeId(String)}.  
	 */
	@Override
	public List buildTreeStructure(String selectedNodeValue, TreeState state)
	{
		// Cache reads in getSubNodes are served only while this flag is set, so repeated lookups
		// within one build reuse results while calls outside a build always reach the delegate.
		inBuildTreeStructureCall = true;
		
		try 
		{			
			return super.buildTreeStructure(selectedNodeValue, state);
		} 
		finally 
		{			
			// Reset in finally so an exception during the build does not leave cache reads enabled
			// for later calls.
			inBuildTreeStructureCall = false;
		}
	}
	
	/**
	 * Gets the sub nodes for this tree from the cache or calls the delegate for getting the sub nodes. The sub nodes will be cached.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List getSubNodes(String nodeId) {
		
		// A null nodeId never reads from the cache, but its result is still stored below; outside
		// a build the delegate is always called and the cache entry overwritten.
		if (inBuildTreeStructureCall && nodeId != null && getCache().subNodesCache.containsKey(nodeId)) 
		{
			Object cachedResult = getCache().subNodesCache.get(nodeId);
			 
			if (logger.isDebugEnabled()) 
			{
				logger.debug("Cache hit in getSubNodes(), nodeId=" + nodeId + ", data:" + cachedResult);
			}
			return (List) cachedResult;
		}

		List subNodes = treebuilder.getSubNodes(nodeId);
		
		// Stored even outside a build call, so the cache is refreshed by every direct call and
		// read only during the next build.
		getCache().subNodesCache.put(nodeId, subNodes);
		
		return subNodes;
	}

	/**
	 * Gets the parent node's id for the specified nodeId.
	 */
	@Override
	public String getParentNodeId(String nodeId) {
		
		// The cache is consulted only when enabled; a cached null parent is returned as a hit
		// because containsKey is checked rather than the value.
		if (cacheParentNodeIdCalls && getCache().parentNodeIdCache.containsKey(nodeId)) 
		{
			Object cachedResult = getCache().parentNodeIdCache.get(nodeId);
			
			if (logger.isDebugEnabled()) 
			{
				logger.debug("Cache hit in getParentNodeId(), nodeId=" + nodeId + ", data:" + cachedResult);
			}
			return (String)cachedResult;
		}
		
		String parentNodeId = treebuilder.getParentNodeId(nodeId);
		
		if (cacheParentNodeIdCalls) 
		{
			getCache().parentNodeIdCache.put(nodeId, parentNodeId);
		}
		
		return parentNodeId;
	}
	
	/**
	 * Gets the cache for this tree. It will create the cache first if it does not exist.
	 *
	 * @return the cache
	 */
	@SuppressWarnings("unchecked")
	private synchronized TreeDataCache getCache() {
		
		// The per-tree data lives under treeId in the shared ehcache, so builders created with the
		// same treeId share one TreeDataCache; synchronized keeps two threads from each creating
		// and putting their own instance.
		Element el = cache.get(treeId);
		if (el != null) 
		{
			return (TreeDataCache) el.getObjectValue();
		}

		TreeDataCache treeDataCache = new TreeDataCache(treeId);
		
		// If the ehcache entry is evicted or expires, a fresh empty TreeDataCache replaces it and
		// the earlier cached results are lost.
		cache.put(new Element(treeId, treeDataCache));
		
		return treeDataCache;
	}

	/**
	 * Determines if {@link #getParentNodeId(String)} calls with the same {@code nodeId} will be cached (return cached result) or not.
	 *
	 * @return {@code true} if the subsequent {@link #getParentNodeId(String)} call will be cached; {@code false} otherwise
	 */
	public boolean isCacheParentNodeIdCalls() {
		return cacheParentNodeIdCalls;
	}

	/**
	 * Sets if {@link #getParentNodeId(String)} calls with the same {@code nodeId} will be cached (return cached result) or not.
	 *
	 * @param cacheParentNodeIdCalls {@code true} if the subsequent {@link #getParentNodeId(String)} call will be cached; {@code false} otherwise
	 */
	public void setCacheParentNodeIdCalls(boolean cacheParentNodeIdCalls) {
		this.cacheParentNodeIdCalls = cacheParentNodeIdCalls;
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		
		return "CachingTreeBuilder[treeId= " + treeId + ", treebuilder=" + treebuilder + "]";
	}
	
	/**
	 * Processes the node that needs to be expanded (opened in the UI).
	 *
	 * The node will be set to the open state if it is a non-leaf node.
	 */
	@Override
	protected void processOpenNode(TreeNode node)
	{
    	final JsTreeNode jsNode = (JsTreeNode)node;
    	
    	// Only nodes reported as having children are switched to the open state; leaves keep their
    	// state.
    	if (jsNode.isHasChildren()) 
    	{
    		jsNode.setState(NodeState.openedState);
    	}
	}
}
