/*
 * Jackson deserializer that builds a DependencyType from a JSON object with optional name, desc
 * and weighted fields and a required id. The id is either a single scalar or an object whose
 * vendor, family and type parts are combined by DependencyType.typeId. A missing id or a
 * structured id lacking a part raises a JsonMappingException. A missing name is only logged.
 */
package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.matrix.DependencyType;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.node.ValueNode;

import java.io.IOException;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DependencyTypeJsonDeserializer extends JsonDeserializer<DependencyType> {

    private static final Logger logger = LogManager.getLogger(DependencyTypeJsonDeserializer.class);

    @Override
    public DependencyType deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        TreeNode tree = p.readValueAsTree();

        String name = getStringField(tree, "name");
        if (name == null) {
            logger.info("Creating dependency type with no name.");
        }
        String desc = getStringField(tree, "desc");
        Boolean weighted = getBooleanField(tree, "weighted");

        // support both int and structured representations
        Integer id = null;
        TreeNode node = tree.get("id");
        // A scalar such as "id": 7 gives 7 directly; any non-scalar node is read as the structured
        // form.
        if (node != null && node.isValueNode()) {
            // single int value for ID
            id = getIntField(tree, "id");
        } else if (node != null) {
            // separate values for vendor/family/type
            Integer vendor = getIntField(node, "vendor");
            Integer family = getIntField(node, "family");
            Integer typeId = getIntField(node, "type");
            if (vendor == null || family == null || typeId == null) {
                throw new JsonMappingException(p, "Incomplete structured ID for dependency type");
            }
            
            // For example, {"vendor":1,"family":2,"type":3} passes 1, 2 and 3 to typeId.
            id = DependencyType.typeId(vendor, family, typeId);
        }

        // an ID is required
        if (id == null) {
            logger.warn("Creating dependency type with no id.");
            throw new JsonMappingException(p, "No ID provided for dependency type");
        }

        // A missing weighted field yields false from getBooleanField, so the type is unweighted.
        return new DependencyType(id, name, BooleanUtils.isTrue(weighted), desc);
    }

    private String getStringField(TreeNode parent, String fieldName) {
        // Each helper casts the child to ValueNode, so it expects a scalar or an absent field.
        ValueNode child = (ValueNode)parent.get(fieldName);
        return (child != null) ? child.asText() : null;
    }

    private Boolean getBooleanField(TreeNode parent, String fieldName) {
        ValueNode child = (ValueNode)parent.get(fieldName);
        // Returns false rather than null for an absent field, unlike the string and int helpers.
        return (child != null) ? child.asBoolean() : false;
    }

    private Integer getIntField(TreeNode parent, String fieldName) {
        ValueNode child = (ValueNode)parent.get(fieldName);
        // Null for an absent field lets the structured branch detect a missing part.
        return (child != null) ? child.asInt() : null;
    }
}
