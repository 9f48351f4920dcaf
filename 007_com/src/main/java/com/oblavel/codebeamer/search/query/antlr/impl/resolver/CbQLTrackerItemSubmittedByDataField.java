/*
 * Filters, groups and sorts tracker items by attributes of their submitter's user record: country,
 * company or e-mail domain. The SubmittedByData enum ties each CbQL variable to an extra field id,
 * a users column and a label, and every public method first maps its variable or id through that
 * enum. resolve wraps the condition in a correlated EXISTS on users aliased sub_u, while the
 * projection joins users under an alias for each attribute. The e-mail domain is computed in both
 * places by one database-specific expression.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.CountryCodes;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLStringUtil;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * This query resolver is designed to work with user data of the submitter of a tracker item.
 * It can do equality or like check for 3 user attributes, 
 * mainly the country, the company and the e-mail domain.
 * 
 * Country values are normalized to the country code, all values are compared in upper case.
 * 
 * In the select clause it works with the group by predicate.
 */
@Component
public class CbQLTrackerItemSubmittedByDataField extends CbQLAbstractResolver {
	
	/**
	 * The lookups below scan values() in declaration order and return null when nothing matches.
	 */
	public enum SubmittedByData {
		
		COUNTRY("submittedByCountry", CbQLTrackerLayoutLabelDto.CbQLExtraField.SUBMITTED_BY_COUNTRY, "country", "Country"),
		COMPANY("submittedByCompany", CbQLTrackerLayoutLabelDto.CbQLExtraField.SUBMITTED_BY_COMPANY, "company", "Company"),
		EMAIL_DOMAIN("submittedByEmailDomain", CbQLTrackerLayoutLabelDto.CbQLExtraField.SUBMITTED_BY_EMAIL_DOMAIN, "email", "Email");
		
		SubmittedByData(String cbQLVariable, CbQLTrackerLayoutLabelDto.CbQLExtraField field, String sqlField, String label) {
			this.cbQLVariable = cbQLVariable;
			this.field = field;
			this.sqlField = sqlField;
			this.label = label;
		}
		
		private String cbQLVariable;
		private CbQLTrackerLayoutLabelDto.CbQLExtraField field;
		private String sqlField;
		private String label;
		
		/**
		 * Matches the CbQL variable exactly and with case, so callers trim literals before looking
		 * it up.
		 */
		public static SubmittedByData safeValueOf(String cbQLVariable) {
			SubmittedByData ret = null;
			
			for (SubmittedByData currentSubmittedByData : SubmittedByData.values()) {
				if (currentSubmittedByData.cbQLVariable.equals(cbQLVariable)) {
					ret = currentSubmittedByData;
					break;
				}
			}
			
			return ret;
		}
		
		public static SubmittedByData findById(Integer fieldId) {
			SubmittedByData ret = null;
			
			for (SubmittedByData currentSubmittedByData : SubmittedByData.values()) {
				if (currentSubmittedByData.field.getId() == fieldId.intValue()) {
					ret = currentSubmittedByData;
					break;
				}
			}
			
			return ret;
		}
	}

	@Override
	public boolean resolvable(QueryContext queryContext, String cbQLVariable) {
		// Resolvability comes from the enum lookups, not from a single field id or name.
		return SubmittedByData.safeValueOf(CbQLStringUtil.trimLiteral(cbQLVariable)) != null;
	}

	@Override
	public boolean resolvable(QueryContext queryContext, Integer fieldId) {
		return SubmittedByData.findById(fieldId) != null;
	}

	@Override
	public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
		// EQ is matched exactly, while LIKE, NOT_EQ and NOT_LIKE are matched ignoring case; any
		// other operator is rejected.
		if (!CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator)
				&& !CbQLOperator.LIKE.getCbQlOp().toUpperCase().equals(cbQLOperator.toUpperCase())
				&& !CbQLOperator.NOT_EQ.getCbQlOp().toUpperCase().equals(cbQLOperator.toUpperCase())
				&& !CbQLOperator.NOT_LIKE.getCbQlOp().toUpperCase().equals(cbQLOperator.toUpperCase())
				) {
			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}

		SubmittedByData filter = SubmittedByData.safeValueOf(CbQLStringUtil.trimLiteral(cbQLVariable));
		boolean not = false;
				
		// Country and company compare the upper-cased users column; the e-mail domain swaps in the
		// database-specific domain expression, which is upper-cased already.
		String filterSql = "UPPER(sub_u." + filter.sqlField + ")";
		if (filter == SubmittedByData.EMAIL_DOMAIN) {
			filterSql = getEmailDomainSql();
		}
		
		if (CbQLOperator.NOT_LIKE.getCbQlOp().toUpperCase().equals(cbQLOperator.toUpperCase())) {
			not = true;
		}
		
		List<String> values = new ArrayList<String>();
		
		// Each value is escaped, a country is mapped to its code, and blank results are dropped
		// before upper-casing, so a country for which CountryCodes returns a blank is skipped.
		for (String currentValue : cbQLValue) {
			
			String escapedValue = CbQLStringUtil.dbEscapeLiteral(currentValue);
			if (filter == SubmittedByData.COUNTRY) {
				escapedValue = CountryCodes.getCountryCode(escapedValue);
			}
			if (StringUtils.isNotBlank(escapedValue)) {
				values.add(escapedValue.toUpperCase());
			}
		}
		
		// If every value was dropped, the exception reports the values as the caller gave them.
		if (values.isEmpty()) {
			throw new WrongFieldValueException(cbQLVariable, StringUtils.join(cbQLValue, ","));
		}
		
		// A LIKE pattern is used only for a single LIKE or NOT LIKE value; several LIKE values
		// become an IN list, and NOT LIKE keeps its negation in that case.
		if (values.size() == 1 && (CbQLOperator.NOT_LIKE.getCbQlOp().toUpperCase().equals(cbQLOperator.toUpperCase()) || CbQLOperator.LIKE.getCbQlOp().toUpperCase().equals(cbQLOperator.toUpperCase()) )) { 
			filterSql += " LIKE '" + CbQLStringUtil.trimAndDbEscapeLiteral(values.get(0)) + "'";
		} else {
			
			if (CbQLOperator.NOT_EQ.getCbQlOp().toUpperCase().equals(cbQLOperator.toUpperCase())) {
				not = true;
			}
			
			filterSql += (" IN ('" + StringUtils.join(values, "' , '") + "') ");
		}

		//Exclude missing e-mail addresses, and empty ones except on Oracle
		if (filter == SubmittedByData.EMAIL_DOMAIN) {
			filterSql = " sub_u.email IS NOT NULL AND " + (!DatabaseProviderFactory.isOracleProvider() ? ( " sub_u.email != '' AND " ) : " " )  + filterSql;
		}
		
		// Example: submittedByCompany = ('x', 'y') yields EXISTS ( SELECT 1 FROM users sub_u WHERE
		// sub_u.id = TASK.submitted_by AND UPPER(sub_u.company) IN ('X' , 'Y') ).
		filterSql = " EXISTS ( SELECT 1 FROM users sub_u WHERE sub_u.id = TASK.submitted_by AND " + filterSql + ") ";
		
		// Negating the whole EXISTS, not the column comparison, also keeps items whose submitter
		// has no matching users row or a null attribute.
		if (not) {
			filterSql = " NOT " + filterSql;
		}
		
		return new CbQLCriterion(filterSql);
	}
	
	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		
		CbQLProjectionWrapper result = new CbQLProjectionWrapper(cbQLVariable, this);
		setProjectionSql(result, SubmittedByData.safeValueOf(CbQLStringUtil.trimLiteral(cbQLVariable)));
		return result;
	}

	private void setProjectionSql(CbQLProjectionWrapper wrapper, SubmittedByData filter) {
		
		String replace = filter.sqlField;
		if (replace != null) {
			
			// A LEFT OUTER JOIN keeps items with no matching submitter row; they appear with a
			// null group value.
			StringBuilder joinCrit = new StringBuilder(" LEFT OUTER JOIN users sub_");
			
			// The e-mail domain joins under alias sub_u because the domain expression refers to
			// sub_u. The other attributes use sub_ plus the constant name, for example sub_COUNTRY
			// with projection sub_COUNTRY.country.
			if (filter == SubmittedByData.EMAIL_DOMAIN) {
				String filterSql = getEmailDomainSql();
				wrapper.setProjection(new CbQLCriterion(filterSql));				
				joinCrit.append("u ON sub_u.id = TASK.submitted_by ");
				
			} else {
				
				joinCrit.append(filter.name());
				joinCrit.append(" ON sub_").append(filter.name()).append(".id = TASK.submitted_by ");
				wrapper.setProjection(new CbQLCriterion(CbQLStringUtil.trimToNull("sub_" + filter.name() + "." + filter.sqlField)));
			}
			
			wrapper.setJoinCriterion(new CbQLCriterion(joinCrit.toString()));
		}
	}

	/**
	 * The same sql function extracts the domains in the where clause and in the projection.
	 * 
	 * @return the database dependent function extracting the domain from the submitter's e-mail, or null for other databases.
	 */
	private String getEmailDomainSql() {
		String filterSql = null;
		if (DatabaseProviderFactory.isMySqlProvider()) {
			//The part after the '@' without the part after its last dot
			filterSql = "UPPER(SUBSTR(SUBSTRING_INDEX(sub_u.email, '@', -1), 1, LENGTH(SUBSTRING_INDEX(sub_u.email, '@', -1)) - LOCATE('.', REVERSE(SUBSTRING_INDEX(sub_u.email, '@', -1)))))";
		} else if (DatabaseProviderFactory.isOracleProvider()) {
			filterSql = "UPPER(SUBSTR(SUBSTR(sub_u.email,INSTR(sub_u.email,'@',1) + 1), 1, INSTR(SUBSTR(sub_u.email,INSTR(sub_u.email,'@',1) + 1), '.', -1)-1))";
		} else if (DatabaseProviderFactory.isDerbyProvider()) {
			// Derby delegates to a database function named getEmailDomain.
			filterSql = "UPPER(getEmailDomain(sub_u.email))";
		}
		return filterSql;
	}
	
	@Override
	public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
		SubmittedByData field = SubmittedByData.safeValueOf(CbQLStringUtil.trimLiteral(wrapper.getField()));
		
		if (value != null) {
			// Country group values are normalized to codes as in resolve, and a blank code gives
			// null; the other attributes come back as plain strings, and a null value always gives
			// null.
			if (field == SubmittedByData.COUNTRY) {
				String country = CountryCodes.getCountryCode(value.toString());				
				if (StringUtils.isNotBlank(country)) {
					return new LocaleNamedDto(country, null);
				} else {
					return null;
				}
			}
			return new StringNamedDto(value.toString());
		}
		
		return null;
	}
	
	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
		SubmittedByData submittedByData = null;
		
		// An explicit field id takes precedence over the variable; if neither resolves, null is
		// returned.
		if (fieldId != null) {
			submittedByData = SubmittedByData.findById(fieldId);
		} else if (StringUtils.isNotBlank(cbQLVariable)) {
			submittedByData = SubmittedByData.safeValueOf(CbQLStringUtil.trimLiteral(cbQLVariable));
		}
		
		CbQLTrackerLayoutLabelDto ret = null;
		if (submittedByData != null) {
			TrackerLayoutLabelDto layoutLabel = super.getTrackerField(trackerId, queryContext, submittedByData.field.getId(), submittedByData.label);
			ret = new CbQLTrackerLayoutLabelDto(layoutLabel);
			
			ret.setCbQLAttributeName(submittedByData.cbQLVariable);
			ret.setCbQLOrderByAttributeName(submittedByData.cbQLVariable);
			ret.setCbQLGroupByAttributeName(submittedByData.cbQLVariable);
			
			if (submittedByData == SubmittedByData.COUNTRY) {
				// Country gets a different field type name from company and e-mail domain.
				ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(9));
			} else {
				ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(0));
			}	
			ret.setCustomField(false);
			
			ret.setDedicatedReferenceField(false);
			
			ret.setGroupByAble(true);
			ret.setOrderByAble(true);	
		}
		
		return ret;
	}

	@Override
	protected Integer getFieldId() {
		// No single field id or name applies, because this resolver covers three extra fields
		// through the enum.
		return null;
	}

	@Override
	protected String getFieldName() {
		return null;
	}
}
