/*
 * Lists the directories of a project's SCM repository as AJAX tree nodes. getSubNodes asks
 * ScmProjectManager for the contents of the directory whose relative path is the node id. It keeps
 * only ScmDirEntry directories and turns each into a TreeNode whose id is the relative path, whose
 * label is the name, and whose link is a sccBrowse.do URL under the request context path.
 * getParentNodeId finds the parent by cutting the id at its last slash, without asking the
 * repository.
 */
package com.oblavel.codebeamer.ajax.tree.scmtree;

import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilder;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.manager.ScmProjectManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * ITreeBuilder implementation providing SCM repository items.
 */
public class SCMTreeBuilder extends AbstractTreeBuilder implements ITreeBuilder {
    private static final Logger logger = Logger.getLogger(SCMTreeBuilder.class);
    private UserDto user;
    private Integer projectId;
    private HttpServletRequest request;
    private ScmProjectManager scmProjectManager;


    public SCMTreeBuilder(UserDto user, Integer projectId, HttpServletRequest request, ScmProjectManager scmProjectManager) {
        this.user = user;
        this.projectId = projectId;
        this.request = request;
        this.scmProjectManager = scmProjectManager;

        hasChildrenEnabled = false;
    }


    public List getSubNodes(String nodeId) {
        String dirName = nodeId;

        List dirContents;
        try {
            // The node id is used unchanged as the directory path, so a null id reaches list as
            // null.
            dirContents = scmProjectManager.list(user, projectId, dirName);
        } catch (ScmException e) {
            logger.info("SCM exception on "+dirName, e);
            // The checked ScmException is logged and rethrown unchecked, because getSubNodes
            // declares no checked exceptions.
            throw new CodebeamerRuntimeException(e);
        }
        String contextPath = request.getContextPath();
        List subNodes = new ArrayList(dirContents.size());

        for (Iterator iterator = dirContents.iterator(); iterator.hasNext();) {
            Object scmFile = iterator.next();
            // Entries that are not ScmDirEntry, and file entries, are dropped, so only directories
            // become nodes.
            if (scmFile instanceof ScmDirEntry) {
                final ScmDirEntry dir = (ScmDirEntry) scmFile;
                if (dir.isDirectory()) {
                    String id = dir.getRelativePath();

                    final TreeNode node = new TreeNode(id, dir.getName());

                    // Example: with context "/cb", project 5 and id "trunk/src" this gives
                    // "/cb/proj/sources/sccBrowse.do?proj_id=5&dirname=trunk/src".
                    String openDirUrl = contextPath + "/proj/sources/sccBrowse.do?proj_id=" + projectId + "&dirname=" + id;
                    node.setLink(openDirUrl);

                    node.setHasChildren(super.hasChildren(node.getId()));

                    subNodes.add(node);
                }
            }
        }

        // Arrays.sort uses the natural ordering of TreeNode. Arrays.asList returns a fixed-size
        // list, so callers cannot add or remove entries.
        Object[] nodesArray = subNodes.toArray();
        Arrays.sort(nodesArray);
        subNodes = Arrays.asList(nodesArray);

        return subNodes;
    }


    public String getParentNodeId(String nodeId) {
        if (nodeId == null) {
            return null;
        }

        // Example: "trunk/src/main" gives "trunk/src", while "trunk" has no slash and gives null,
        // marking it as top level.
        int idx =  nodeId.lastIndexOf("/");
        if (idx == -1) {
            return null;
        }

        String parentId = nodeId.substring(0, idx);
        if (logger.isDebugEnabled()) {
            logger.debug("Parent artifact id for: " + nodeId + " is :" + parentId);
        }
        return parentId;
    }


}
