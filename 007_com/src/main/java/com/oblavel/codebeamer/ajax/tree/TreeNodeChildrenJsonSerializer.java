/*
 * A Jackson serializer for a node's list of children. When the list is the placeholder instance
 * from JsTreeNode, it writes the boolean true in place of the children, which tells jsTree that
 * children exist and load later. Any other list is written normally.
 */
package com.oblavel.codebeamer.ajax.tree;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;

public class TreeNodeChildrenJsonSerializer extends JsonSerializer<List<TreeNode>> {

    @Override
    public void serialize(List<TreeNode> value, JsonGenerator gen, SerializerProvider serializers)
            throws IOException, JsonProcessingException {
        // The comparison is by identity, so an equal list that is a different object is still
        // written as a list.
        if (value == JsTreeNode.AJAX_LOADED_CHILDREN_PLACEHOLDER) {
            gen.writeObject(Boolean.TRUE);
        } else {
            gen.writeObject(value);
        }
    }

}
