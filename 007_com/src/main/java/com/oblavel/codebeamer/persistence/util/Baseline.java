/*
 * Holds a baseline tag's view of a project tree and of its tracker item revisions, loaded lazily
 * from ArtifactDao and TrackerItemDao on first use. The constructor seeds the root node from the
 * tag and caches any item revisions passed in. getNode serves cached nodes whose children are
 * already loaded; otherwise, under a lock on this instance, it fetches the node with its parent
 * and children, registers them and wires the child list. getItemRevision, getTrackerItems and
 * getItemRevisions use the same check, lock, recheck and load pattern over the itemRevisions and
 * trackerItems caches. notExistingNodes and the shared loadedEmptyChildrenList keep known-missing
 * nodes and known-childless nodes from being queried again.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.DirectoryDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Baseline extends Directory implements ReferableDto {
    private String createdBy;
    private Date createdAt;
    private Integer projectId;
    /**
     * Maps an item id to its revision reference; setItems adds only references that have both an
     * id and a version.
     */
    private volatile Map<Integer, VersionReferenceDto> itemRevisions = Collections.synchronizedMap(new HashMap<Integer, VersionReferenceDto>());
    /**
     * Maps an item's type id to a map of item id to version; getTrackerItems reads it with a
     * tracker id as the key.
     */
    private volatile Map<Integer, Map<Integer, Integer>> trackerItems = Collections.synchronizedMap(new HashMap<Integer, Map<Integer, Integer>>());
    /**
     * Holds ids that loadNodes asked the DAO for but did not get back; getNode returns null for
     * them before doing any other work.
     */
    private volatile Set<Integer> notExistingNodes = new HashSet<Integer>();
    private TrackerItemDao trackerItemDao;
    private ArtifactDao artifactDao;
    /**
     * A sentinel compared by identity: a node whose children field is this exact list has been
     * loaded and has no children. Every childless node shares it, so nothing may ever be added to
     * it.
     */
    private static final List<Node> loadedEmptyChildrenList = new ArrayList<Node>(0);

    /**
     * Becomes true once getProjectNodes has loaded every node of the baseline; volatile so that
     * the check outside the lock sees the write.
     */
    private volatile boolean allProjectObjectLoaded = false;

    public Baseline(ArtifactDto tag, Collection<DirectoryDto> dirs, Collection<? extends VersionReferenceDto> items, TrackerItemDao trackerItemDao, ArtifactDao artifactDao) {
        // The superclass root is replaced with a BaselineNode so that child lookups on the root go
        // through the lazy loading below.
        super(tag.getId(), dirs);
        root = new BaselineNode(tag.getId(), null);

        // A comparator set by the superclass is kept, otherwise a new one is made; getNode uses it
        // to sort freshly loaded children.
        comparator = comparator != null ? comparator : new Comparator();
        this.trackerItemDao = trackerItemDao;
        this.artifactDao = artifactDao;
        this.createdAt = tag.getCreatedAt();
        // Falls back to "System" when the tag has no owner.
        this.createdBy = tag.getOwner() != null ? tag.getOwner().getName() : "System";
        this.projectId = tag.getProject() != null ? tag.getProject().getId() : null;
        Node rootNode = getRoot();
        rootNode.setName(tag.getName());
        rootNode.setPath(tag.getPath());
        rootNode.setParentId(tag.getGenericReferenceId());
        rootNode.setDeletedLevel(tag.getDeletedLevel());
        // The raw cast lets the wildcard collection pass into setItems.
        setItems((Collection) items);
    }

    /**
     * Loads the root's direct children first, then bulk-loads the nodes of the listed type ids
     * into the tree through setLoadedNodes.
     */
    public void init() {
        getNode(getId());
        //load all the wiki pages and the dashboards
        List<DirectoryDto> wikiPagesAndDashboards = artifactDao.findArtifactNodeInBaselineByTypeId(getId(), Arrays.asList(new Integer[] {6, 31, 30, 11}));

        setLoadedNodes(wikiPagesAndDashboards);
    }

    /**
     * Works in three passes whose order matters: register every node not yet cached, then attach
     * each one to its cached parent, then give childless nodes the sentinel. Attaching runs only
     * after all nodes are registered, so a parent that appears later in the list is still found.
     */
    protected void setLoadedNodes(List<DirectoryDto> loadedNodes) {
        for(DirectoryDto wikiPagesAndDashboard : loadedNodes) {
            wikiPagesAndDashboard.setProjectId(getRoot().getId());
            // The superclass may still hold the immutable empty map, which would throw on put, so
            // it is replaced before the first insert.
            if(nodes == Collections.EMPTY_MAP) {
                nodes = new HashMap<Integer, Directory.Node>();
            }
            if(!nodes.containsKey(wikiPagesAndDashboard.getId())) {
                nodes.put(wikiPagesAndDashboard.getId(), new BaselineNode(wikiPagesAndDashboard));
            }
        }
        for(DirectoryDto wikiPagesAndDashboard : loadedNodes) {
            if(wikiPagesAndDashboard.getParentId() != null) {
                Node parentNode = nodes.get(wikiPagesAndDashboard.getParentId());
                if(parentNode != null) {
                    if(parentNode.children != null && !parentNode.children.isEmpty()) {
                        // Copying into a fresh list means addChild never writes into
                        // loadedEmptyChildrenList, which other nodes share.
                        parentNode.children = new ArrayList<Node>(parentNode.children);
                    } else {
                        parentNode.children = new ArrayList<Node>();
                    }
                    parentNode.addChild(nodes.get(wikiPagesAndDashboard.getId()));
                }
            }
        }
        for(DirectoryDto wikiPagesAndDashboard : loadedNodes) {
            // to avoid the infinite recursions, let's empty all the pre-loaded children
            Node currentNode = nodes.get(wikiPagesAndDashboard.getId());
            // Nodes that received no child in the second pass get the sentinel, so their
            // getChildren returns empty without calling the DAO.
            if(currentNode.children.isEmpty()) {
                currentNode.children = loadedEmptyChildrenList;
            }
        }
    }

    /**
     * Skips null references and those missing an id or a version; a later reference with the same
     * id replaces the earlier one. On the lazy paths, callers run this while holding the lock on
     * this instance.
     */
    private void setItems(Collection<VersionReferenceDto> items){
        if(items != null && items.size() > 0) {
            for(VersionReferenceDto item : items) {
                if(item != null && item.getId() != null && item.getVersion() != null) {
                    itemRevisions.put(item.getId(), item);
                    if(item.getTypeId() != null) {
                        Map<Integer,Integer> itemMap = trackerItems.get(item.getTypeId());
                        if(itemMap == null) {
                            trackerItems.put(item.getTypeId(), itemMap = new HashMap<Integer, Integer>());
                        }
                        itemMap.put(item.getId(), item.getVersion());
                    }
                }
            }
            for(Map.Entry<Integer, Map<Integer, Integer>> tracker : trackerItems.entrySet()) {
                tracker.setValue(tracker.getValue());
            }
        }
    }

    /**
     * The baseline's id is the root node's id, which is the tag id given to the constructor.
     */
    public Integer getId() {
        return getRoot().getId();
    }

    public String getName() {
        return getRoot().getName();
    }

    /**
     * The path of the baseline
     */
    @Override
    public String getShortDescription() {
        return getRoot().getPath();
    }

    @Override
    public String getUrlLink() {
        return "/proj/doc/details.do?doc_id=" + getId();
    }

    @Override
    public String getInterwikiLink() {
        return "[TAG:" + getId() + "]";
    }

    @Override
    public String getIconUrl() {
        return "/images/baseline.gif";
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public Date getCreatedAt() {
        return createdAt;
    }


    public Integer getProjectId() {
        return projectId;
    }

    /**
     * Checks the cache without the lock, then under the lock rechecks and loads every baseline
     * item of the same tracker in one DAO call. For example, asking for item 42 caches all of its
     * tracker's items, so a later request for item 43 from that tracker is a plain map hit. An
     * item that is not in the baseline yields null and triggers the query again on every call.
     */
    public Integer getItemRevision(Integer itemId) {
        if(itemId == null) {
            return null;
        }
        VersionReferenceDto itemRev = itemId != null ? itemRevisions.get(itemId) : null;
        if(itemRev == null) {
            synchronized(this) {
                itemRev = itemId != null ? itemRevisions.get(itemId) : null;
                if(itemRev == null) {
                    List<VersionReferenceDto> itemsInSameTracker = trackerItemDao.findItemsInBaselineInSameTracker(getId(), itemId);
                    setItems(itemsInSameTracker);
                }
            }
            itemRev = itemId != null ? itemRevisions.get(itemId) : null;
        }
        return itemRev != null ? itemRev.getVersion() : null;
    }


    /**
     * Uses the same double-checked load, but per tracker. The returned map is the cached inner map
     * itself rather than a copy, and an unknown or null tracker gives an empty map.
     */
    public Map<Integer, Integer> getTrackerItems(Integer trackerId) {
        if(trackerId == null)
            return Collections.emptyMap();

        Map<Integer,Integer> result = trackerItems.get(trackerId);
        if(result == null) {
            synchronized(this) {
                result = trackerItems.get(trackerId);
                if(result == null) {
                    List<VersionReferenceDto> itemsInSameTracker = trackerItemDao.findItemsInBaselineInTracker(getId(), trackerId);
                    setItems(itemsInSameTracker);
                }
            }
            result = trackerItems.get(trackerId);
        }
        return result != null ? result : Collections.emptyMap();
    }


    /**
     * Fetches only the ids missing from the cache, in one DAO call under the lock. For example,
     * with ids {1,2,3} and only 1 cached, {2,3} are fetched; if 3 is not in the baseline, the
     * result holds copies of the references for 1 and 2, keyed by id.
     */
    public Map<Integer, VersionReferenceDto> getItemRevisions(Collection<Integer> itemIds) {
        if(itemIds == null || itemIds.isEmpty()) {
            return Collections.emptyMap();
        }

        Set<Integer> missingIds = new HashSet<Integer>(itemIds);
        missingIds.removeAll(itemRevisions.keySet());

        if(!missingIds.isEmpty()) {
            synchronized(this) {
                missingIds = new HashSet<Integer>(itemIds);
                missingIds.removeAll(itemRevisions.keySet());
                if(!missingIds.isEmpty()) {
                    List<VersionReferenceDto> items = trackerItemDao.findItemsInBaseline(getId(), missingIds);
                    setItems(items);
                }
            }
        }

        Map<Integer, VersionReferenceDto> result = new HashMap<Integer, VersionReferenceDto>(itemIds.size());
        for(Integer itemId : itemIds) {
            VersionReferenceDto currentRevision = itemRevisions.get(itemId);
            if(currentRevision != null) {
                result.put(currentRevision.getId(), new VersionReferenceDto(currentRevision));
            }
        }

        return result;
    }

    /**
     * Loads bare node entries in a batch without wiring any children. super.getNode is used so
     * that the check does not trigger child loading, and ids the DAO does not return are recorded
     * as non-existent.
     */
    public void loadNodes(List<Integer> nodeIds) {
        if(nodeIds == null || nodeIds.isEmpty()) {
            return;
        }

        Set<Integer> missing = new HashSet<Integer>(nodeIds.size());
        for(Integer nodeId : nodeIds) {
            Node node = super.getNode(nodeId);
            if(node == null && !notExistingNodes.contains(nodeId)) {
                missing.add(nodeId);
            }
        }

        synchronized(this) {
            if(!missing.isEmpty()) {
                // check again
                missing.clear();
                for(Integer nodeId : nodeIds) {
                    Node node = super.getNode(nodeId);
                    if(node == null && !notExistingNodes.contains(nodeId)) {
                        missing.add(nodeId);
                    }
                }
                if(!missing.isEmpty()) {
                    List<DirectoryDto> elements = artifactDao.findArtifactNodesInBaseline(getId(), new ArrayList<Integer>(missing));
                    for(DirectoryDto element : elements) {
                        if(!nodes.containsKey(element.getId())) {
                            element.setProjectId(getRoot().getId());
                            if(nodes == Collections.EMPTY_MAP) {
                                nodes = new HashMap<Integer, Directory.Node>();
                            }

                            nodes.put(element.getId(), new BaselineNode(element));
                        }
                        // After this loop, only the requested ids that the DAO did not return are
                        // left in missing.
                        missing.remove(element.getId());
                    }
                    notExistingNodes.addAll(missing);
                }
            }
        }
    }

    /**
     * Custom node implementation which loads the children eagerly in case
     * the resolve path method invoked is getChildren. It is necessary in case of the tag tree view, using this the 
     * children are loaded only when the resolver tries to resolve the path in a path query.
     *
     */
    public class BaselineNode extends Directory.Node {
        /**
         * Set by getNode when it loads this node for path resolution; preLoadNodeChildren checks
         * it to avoid loading the children a second time.
         */
        private boolean resolvedChildrenByPath = false;

        public BaselineNode(DirectoryDto dir) {
            super(dir);
        }

        public BaselineNode(Integer id, String name) {
            super(id, name);
        }

        /**
         * Returns an empty list for the sentinel and a copy when children are loaded. Otherwise it
         * asks the baseline to load this node, which fills the children field, and then returns a
         * copy of that.
         */
        @Override
        public List<Node> getChildren() {
            if(children == loadedEmptyChildrenList) {
                return Collections.emptyList();
            } else if(children != null && !children.isEmpty()) {
                return new ArrayList<Node>(children);
            } else {
                Baseline.this.getNode(getId());
                return new ArrayList<Node>(children);
            }
        }

        @Override
        public List<Node> getChildren(Boolean deleted) {
            return getChildren();
        }

        @Override
        public Node getChild(String name, Collection<Integer> types, Boolean deleted) {
            // Loads the children first so that the superclass search sees them.
            getChildren();
            return super.getChild(name, types, deleted);
        }


        /**
         * Calls getNode with the path flag set, which loads the children if they are not already
         * loaded and marks this node as resolved.
         */
        private void preLoadNodeChildren() {
            // only do this, if necessary
            // as this is called to resolve something, let's make sure that the 
            // resolvedChildrenByPath flag is set to true
            if(!resolvedChildrenByPath) {
                Baseline.this.getNode(getId(), true);
            }
        }

        @Override
        public Node resolve(String path) {
            preLoadNodeChildren();
            return super.resolve(path);
        }

        @Override
        public Node resolve(String path, Boolean deleted) {
            preLoadNodeChildren();
            return super.resolve(path, deleted);
        }

        /**
         * @return the resolvedChildrenByPath
         */
        public boolean isResolvedChildrenByPath() {
            return resolvedChildrenByPath;
        }

        /**
         * @param resolvedChildrenByPath the resolvedChildrenByPath to set
         */
        public void setResolvedChildrenByPath(boolean resolvedChildrenByPath) {
            this.resolvedChildrenByPath = resolvedChildrenByPath;
        }
    }


    /**
     * Returns true when the node exists, its children are loaded (the sentinel or a non-empty
     * list) and, if path resolution is requested, it is a BaselineNode already flagged. For
     * example, a node with two loaded children but no flag passes when the flag argument is false
     * and fails when it is true.
     */
    private boolean hasLoadedChildren(final Node node, final boolean resolvedChildrenByParam) {
        return node != null && (node.children == loadedEmptyChildrenList || !node.children.isEmpty()) && 
                (!resolvedChildrenByParam || 
                        (node instanceof BaselineNode && 
                                (resolvedChildrenByParam && ((BaselineNode) node).isResolvedChildrenByPath())));
    }

    @Override
    public Node getNode(Integer nodeId) {
        return getNode(nodeId, false);
    }

    /**
     * Returns null at once for known-missing ids, and uses the plain superclass lookup when the
     * baseline has no id. A cached node with loaded children is returned without locking;
     * otherwise the check is repeated under the lock and the node is fetched with its parent and
     * children, after which its child list is rebuilt, sorted or set to the sentinel.
     */
    public Node getNode(Integer nodeId, boolean resolvedChildrenByPath) {
        if(notExistingNodes.contains(nodeId)) {
            return null;
        }

        if(getId() == null) {
            return super.getNode(nodeId);
        }

        Node node;
        if(isRootNode(nodeId)) {
            if(hasLoadedChildren(root, resolvedChildrenByPath)) {
                node = root;
            } else {
                node = null;
            }
        } else {
            node = super.getNode(nodeId);
            if(!hasLoadedChildren(node, resolvedChildrenByPath)) {
                node = null;
            }
        }

        if(node == null) {
            synchronized(this) {
                if(isRootNode(nodeId)) {
                    if(hasLoadedChildren(root, resolvedChildrenByPath)) {
                        node = root;
                    } else {
                        node = null;
                    }
                } else {
                    node = super.getNode(nodeId);
                    // The leaf types pass this recheck without loaded children, so they cause no
                    // DAO query; the unlocked check above does not exempt them.
                    if(!hasLoadedChildren(node, resolvedChildrenByPath) && !isLeaf(node)) {
                        node = null;
                    }
                }
                if(node == null) {
                    List<DirectoryDto> elements = artifactDao.findArtifactNodeInBaselineWithChildrenAndParent(getId(), nodeId);
                    for(DirectoryDto element : elements) {
                        if(!nodes.containsKey(element.getId())) {
                            element.setProjectId(getRoot().getId());
                            if(nodes == Collections.EMPTY_MAP) {
                                nodes = new HashMap<Integer, Directory.Node>();
                            }
                            nodes.put(element.getId(), new BaselineNode(element));
                        }
                    }

                    // The root is taken from its own field, so it is picked from there rather than
                    // from the nodes map.
                    Node currentNode = isRootNode(nodeId) ? root : nodes.get(nodeId);
                    if(currentNode != null) {
                        if(currentNode.children != null && !currentNode.children.isEmpty()) {
                            currentNode.children = new ArrayList<Node>(currentNode.children);
                        } else {
                            currentNode.children = new ArrayList<Node>();
                        }
                        for(DirectoryDto element : elements) {
                            // Elements with a null parent id are counted as children when the
                            // requested node is the root.
                            if(nodeId.equals(element.getParentId()) || (isRootNode(nodeId) && element.getParentId() == null)) {
                                currentNode.addChild(nodes.get(element.getId()));
                            }
                        }
                    }

                    if(currentNode != null && (currentNode.children == null || currentNode.children.isEmpty())) {
                        // to avoid to try to load the children again and again use this identifier object 
                        // which determines that there are no children, a better solution would be iterate
                        // through the root and the children and set this on all nodes through it doesn't worth it
                        currentNode.children = loadedEmptyChildrenList;
                    } else if(currentNode != null) {
                        currentNode.sortChildren(comparator);
                    }
                }
                node = isRootNode(nodeId) ? root : super.getNode(nodeId);
                // Marks the node so that later path resolutions skip the reload.
                if(resolvedChildrenByPath && node instanceof BaselineNode) {
                    ((BaselineNode) node).setResolvedChildrenByPath(true);
                }
            }
        }

        node = isRootNode(nodeId) ? root : super.getNode(nodeId);
        if(isRootNode(nodeId)) {
            // Each request for the root queries the artifact and copies its current version onto
            // the root node, even when the node came from the cache.
            node.setVersion(artifactDao.findById(nodeId).getVersion());
        }

        return node;
    }

    private boolean isLeaf(Node node) {
        // Nodes of these three type codes count as leaves, so empty children do not trigger a load
        // for them.
        return node != null && (15 == node.getType() ||
                                13 == node.getType() ||
                                17 == node.getType());
    }

    private boolean isRootNode(Integer nodeId) {
        return getId().equals(nodeId);
    }

    @Override
    public Set<Integer> getNodeIds() {
        // Always throws; getNodes returns the nodes loaded so far instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<Node> getNodes() {
        // Returns a read-only snapshot of the nodes cached at the time of the call.
        return Collections.unmodifiableList(new ArrayList<Node>(nodes.values()));
    }

    // expensive as it will load the whole project!
    public Collection<Node> getProjectNodes() {
        // Uses a double-checked volatile flag: the first call loads every node of the baseline
        // with one DAO query that has no type filter, and later calls only return the cache.
        if(getId() != null && !allProjectObjectLoaded) {
            synchronized(this) {
                if(!allProjectObjectLoaded) {
                    List<DirectoryDto> result = artifactDao.findArtifactNodeInBaselineByTypeId(getId(), null);

                    setLoadedNodes(result);

                    allProjectObjectLoaded = true;
                }
            }
        }

        return getNodes();
    }

    @Override
    public void enableRefs() {
        // Delegates only when the baseline has no id; otherwise the call does nothing.
        if(getId() == null) {
            super.enableRefs();
        }
    }

    @Override
    public String toString() {
        return "Baseline[" + getId() + ", " +getName() + "]";
    }

}
