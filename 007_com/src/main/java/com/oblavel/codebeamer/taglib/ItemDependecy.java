/*
 * JSP tag that loads the associations of one item version for the requesting user, optionally
 * drops those submitted after a cutoff date, and stores the wrapped list under a page-context
 * variable. doStartTag runs exec, publishes the result in the named scope, then clears the
 * variable, item and scope attributes before skipping the body. exec builds a type-id-to-name map
 * once, then wraps each kept association with its type name and an incoming flag.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.taglibs.standard.tag.common.core.Util;

public class ItemDependecy extends TagSupport {
    private String var = null;
    private Integer item_type_id = null;
    private Integer item_id = null;
    private Integer item_rev = null;
    private Date limit = null;
    private String scope = null;

    @Override
    public int doStartTag() throws JspTagException {
        ItemDependencyResult result = exec();
        pageContext.setAttribute(var, result, Util.getScope(scope));
        var = null;
        item_id = null;
        item_rev = null;
        item_type_id = null;
        scope = null;
        return SKIP_BODY;
    }

    private ItemDependencyResult exec() {
        // The request principal is cast straight to UserDto, so any other principal type throws
        // ClassCastException here.
        UserDto user = (UserDto) ((HttpServletRequest) pageContext.getRequest()).getUserPrincipal();
        List<AssociationDto<?, ?>> associations = AssociationDaoImpl.getInstance().findByItem(user, new VersionReferenceDto(item_type_id, item_id, item_rev), true);

        List<AssociationTypeDto> assocTypes = AssociationDaoImpl.getInstance().findTypes();

        // Keyed by type id so each association's type name is a single map lookup; an association
        // whose type id is not in the map gets a null name.
        Map<Integer, String> associationTypes = new HashMap<Integer, String>(assocTypes.size());
        for (AssociationTypeDto type : assocTypes) {
            associationTypes.put(type.getId(), type.getName());
        }

        ItemDependencyResult dependencyResult = new ItemDependencyResult();
        // Built from type and id only, without the revision, and compared against each
        // association's ends below.
        ReferenceDto<ReferableDto> reference = new ReferenceDto<ReferableDto>(item_type_id, item_id);
        for (AssociationDto<?, ?> association : associations) {
            // Only associations submitted strictly after the limit are skipped, so one submitted
            // exactly at the limit is kept; a null limit keeps every association.
            if (limit != null && association.getSubmittedAt().after(limit)) {
                continue;
            }

            final ItemDependencyResult.AssociationWrapper wrapper = new ItemDependencyResult.AssociationWrapper(association);
            // An association whose source and target are both this item is marked outgoing, not
            // incoming.
            wrapper.setIncoming(reference.equals(association.getTo()) && !reference.equals(association.getFrom()));
            wrapper.setAssociationType(associationTypes.get(association.getTypeId()));

            dependencyResult.dependencies.add(wrapper);
        }

        return dependencyResult;
    }

    public void setVar(String varName) {
        this.var = varName;
    }

    public void setItem_id(Integer id) {
        this.item_id = id;
    }

    public void setItem_type_id(Integer typeId) {
        this.item_type_id = typeId;
    }

    public void setItem_rev(Integer revision) {
        this.item_rev = revision;
    }

    public Date getLimit() {
        return limit;
    }

    public void setLimit(Date limit) {
        this.limit = limit;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
