/*
 * Turns a CbQL field that can be queried by user or by role into SQL pieces for tracker item
 * searches, and maps grouped result values back to entities. resolve builds a
 * TrackerItemChoiceCriterion on the field id from getFieldId, reading each value as a role name or
 * a user reference depending on which field name the variable matches. getProjectionCriteria emits
 * a select expression plus a LEFT OUTER JOIN on object_reference, aliased by the field name.
 * resolveGroupValue parses the strings that projection produced. Subclasses supply the field id
 * and the two field names.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.utils.Common;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class CbQLAbstractUserOrRoleField extends CbQLAbstractResolver {

	/**
	 * Used only by resolveGroupValue, to load artifact references found in the user column.
	 */
	@Autowired
	protected ArtifactDao artifactDao;

	@Override
	public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
		// Any other operator falls through to UnsupportedCbQLOperationException.
		if( CbQLOperator.EQ.getCbQlOp().equals( cbQLOperator ) || 
				CbQLOperator.NOT_EQ.getCbQlOp().equals( cbQLOperator ) ||
				CbQLOperator.IS_NOT_NULL.getCbQlOp().equals( cbQLOperator ) ||
				CbQLOperator.IS_NULL.getCbQlOp().equals( cbQLOperator ) ) {
			// One negation flag serves both NOT_EQ and IS_NOT_NULL; the null branch below relies
			// on it to tell IS_NULL from IS_NOT_NULL.
			boolean not = CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator) || CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator );
			UserDto user = (UserDto) queryContext.getParameter( QueryContext.PARAM_TYPE.USER );
			TrackerLayoutLabelDto field = new TrackerLayoutLabelDto();
			field.setId( getFieldId() );
			// Default with no values; it is what gets returned when EQ or NOT_EQ arrives with an
			// empty value list, because neither id set is filled.
			Criterion crit = new TrackerItemChoiceCriterion( user, not );
			if( !CbQLOperator.IS_NOT_NULL.getCbQlOp().equals( cbQLOperator ) && !CbQLOperator.IS_NULL.getCbQlOp().equals( cbQLOperator ) ) {
				Set<Integer> userIds = new HashSet<>();
				Set<Integer> roleIds = new HashSet<>();

				for (String currentValue : cbQLValue) {
					IdentifiableDto userToCrit = null;
					// The variable is the same on every pass, so all values of one call land in
					// the same set: either roles or users, never both.
					if(getRoleFieldName().toLowerCase().equals( cbQLVariable.toLowerCase() )) {
						userToCrit = resolveRole( currentValue );
						if( userToCrit == null ) {
							// An unresolvable value fails the whole query rather than being
							// skipped.
							throw new WrongFieldValueException(cbQLVariable, currentValue);
						}

						roleIds.add( userToCrit.getId() );
					}  else {
						userToCrit = resolveUser(currentValue, queryContext);
						if( userToCrit == null ) {
							throw new WrongFieldValueException(cbQLVariable, currentValue);
						}
						userIds.add(userToCrit.getId());
					}

				}

				// Since only one set can be non-empty, this if/else picks the user or role path
				// without mixing them.
				if(!userIds.isEmpty()) {
					crit = getUserCriteria( cbQLVariable, user, not, userIds, field );
				} else if(!roleIds.isEmpty()) {
					TrackerItemChoiceCriterion roleCrit = new TrackerItemChoiceCriterion( user, not );
					for (Integer roleId : roleIds) {
						// Each role id becomes a ROLE_TYPE reference value on the same field of
						// one criterion.
						roleCrit.addLabelReferenceValue( field, EntityCache.ROLE_TYPE, roleId );
					}
					crit = roleCrit;
				}

			} else {
				// A null value list expresses "field has no reference"; the not flag turns that
				// into IS_NOT_NULL.
				crit = new TrackerItemChoiceCriterion(user, not).addLabelReferenceValues( field, null );
			}
			return new CbQLCriterion( crit.getExpression() );
		} else {
			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}
	}

	/**
	 * Overridable hook for the user case; by default each id becomes a USER_TYPE reference value
	 * on the field.
	 */
	protected Criterion getUserCriteria(String cbqlVariable, UserDto user, boolean not, Set<Integer> userIds,
			TrackerLayoutLabelDto field) {
		TrackerItemChoiceCriterion userCrit = new TrackerItemChoiceCriterion( user, not );
		for (Integer userId : userIds) {
			userCrit.addLabelReferenceValue( field, EntityCache.USER_TYPE, userId );
		}
		return userCrit;
	}

	@Override
	public boolean resolvable( QueryContext queryContext, String cbQLVariable ) {
		// The user field name is tried first, then the role field name.
		boolean result = super.resolvable( queryContext, cbQLVariable, getUserFieldName() );

		if( !result ) {
			result = super.resolvable( queryContext, cbQLVariable, getRoleFieldName() );
		}

		return result;
	}

	@Override
	abstract protected Integer getFieldId();
	abstract protected String getUserFieldName();
	abstract protected String getRoleFieldName();

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		// No grouping function is supported; any non-blank one is rejected.
		if(!StringUtils.isBlank( groupingFunction )) {
			throw new UnsupportedGroupingFunction(cbQLVariable,groupingFunction);
		}
		CbQLProjectionWrapper wrapper = new CbQLProjectionWrapper(cbQLVariable,this);
		StringBuilder sb;
		if(getUserFieldName().equalsIgnoreCase( cbQLVariable )) {
			// The name is looked up in acl_role when to_type_id is 13 and in users otherwise,
			// lowercased, and later joined with id and type as "name-id-type".
			String userNameSelect = "(CASE WHEN "+getUserFieldName()+".to_type_id = 13 THEN (SELECT LOWER(inu.name) FROM acl_role inu WHERE inu.id = "+getUserFieldName()+".to_id)";
			userNameSelect += " ELSE (SELECT LOWER(inu.name) FROM users inu WHERE inu.id = "+getUserFieldName()+".to_id) END )";
			String projection = "";
			// On MySQL the numeric columns are concatenated as they are; other providers cast them
			// to CHAR(11) first.
			if(DatabaseProviderFactory.isMySqlProvider()) {
				projection = DatabaseProviderFactory.getProvider().stringConcat( userNameSelect,
						"'-'",
						getUserFieldName()+".to_id ",
						"'-'" ,
						getUserFieldName()+".to_type_id");
			} else {
				projection = DatabaseProviderFactory.getProvider().stringConcat( userNameSelect,
						"'-'",
						"(CAST ("+getUserFieldName()+".to_id AS CHAR(11)))",
						"'-'" ,
						"(CAST ("+getUserFieldName()+".to_type_id AS CHAR(11)))");
			}
			// Items with no joined reference project NULL instead of a partial concatenated
			// string.
			projection = "(CASE WHEN "+getUserFieldName()+".to_id IS NOT NULL THEN " + projection + " ELSE NULL END)";
			wrapper.setProjection(new CbQLCriterion( projection ));
			// The join is keyed only by item id and field_id, so references of every type on this
			// field come through.
			sb = new StringBuilder(" LEFT OUTER JOIN object_reference ").append( getUserFieldName() ).append( " ON TASK.id = ").append( getUserFieldName() ).append( ".from_id AND ");
			sb.append( getUserFieldName() ).append( ".field_id = ").append( getFieldId()  );
		} else if(getRoleFieldName().equalsIgnoreCase( cbQLVariable )) {
			// Role grouping projects the raw to_id, and the join is also limited to ROLE_TYPE
			// rows; resolveGroupValue passes that id to resolveRole.
			wrapper.setProjection(new CbQLCriterion(getRoleFieldName() + " .to_id "));
			sb = new StringBuilder(" LEFT OUTER JOIN object_reference ").append( getRoleFieldName() ).append( " ON TASK.id = ").append( getRoleFieldName() ).append( ".from_id AND ");
			sb.append( getRoleFieldName() ).append( ".to_type_id =  ");
			sb.append( EntityCache.ROLE_TYPE ).append(" AND ");
			sb.append( getRoleFieldName() ).append( ".field_id = ").append( getFieldId()  );
		} else {
			// An unmatched variable gets an empty join.
			sb = new StringBuilder("");
		}
		wrapper.setJoinCriterion(new CbQLCriterion(sb.toString()));
		return wrapper;
	}


	@Override
	public NamedDto resolveGroupValue( QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value ) {
		if(wrapper.getField().equalsIgnoreCase( getUserFieldName() )) {
			// The name itself may contain hyphens, so the type and id are taken from the end:
			// "a-b-42-7" gives type "7" and id "42". Fewer than three parts yields null.
			String[] valueParts = value.toString().split("-");
			if(valueParts.length < 3) {
				return null;
			}
			String typeOfValue = value.toString().substring( value.toString().lastIndexOf( "-" ) + 1).trim();
			String valueOfValue = value.toString().substring( 0, value.toString().lastIndexOf( "-" ));
			valueOfValue = valueOfValue.substring( valueOfValue.lastIndexOf( "-" ) + 1).trim();
			// The type string is parsed to an integer and compared with the cache type constants;
			// an unknown or unparsable type returns null.
			if(EntityCache.ROLE_TYPE.equals( Common.tryToCreateInteger( typeOfValue))) {
				return resolveRole( valueOfValue );
			} else if(EntityCache.USER_TYPE.equals( Common.tryToCreateInteger( typeOfValue))) {
				return resolveUser( valueOfValue, queryContext );
			} else if(EntityCache.ARTIFACT_TYPE.equals( Common.tryToCreateInteger( typeOfValue))) {
				// Artifact references are loaded by id for the user held in the query context.
				return artifactDao.findById( (UserDto) queryContext.getParameter( QueryContext.PARAM_TYPE.USER ), Common.tryToCreateInteger( valueOfValue ));
			} else {
				return null;
			}
		} else {
			return resolveRole( value.toString() );
		}
	}

	@Override
	public Order resolveOrderByAlias( CbQLProjectionWrapper groupByWrapper, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// Orders by the group-by alias; ASC sorts ascending and any other direction descending.
		return new Order( groupByWrapper.getAlias(), direction == CbQLOrderbyResolver.ORDER_DIRECTION.ASC );
	}
}
