package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFieldType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class CbQLTrackerItemAbstractFlagsField extends CbQLAbstractResolver {

	/**
	 * Because Flag enum contains the bit field, flags are wrapped into a named DTO for grouping
	 */
	public static class CbQLFlagDto extends NamedDto {
		
	}

	/** the flags map, contains the key - flag name, and value - bit */
	private static final Map<String, Integer> flagsMap = new HashMap<String, Integer>();

	static {
		for (TrackerItemDto.Flag currentFlag : TrackerItemDto.Flag.values()) {
			flagsMap.put(currentFlag.name().toLowerCase(), currentFlag.bit());
		}

	}

	/**
	 * This method allow to register custom flag 
	 */
	protected static void addCustomFlag(String flagName, Integer value) {
		// The first registration wins; a name already present, including a built-in flag, is never
		// overwritten.
		if (!flagsMap.containsKey(flagName.toLowerCase())) {
			flagsMap.put(flagName.toLowerCase(), value);
		}
	}

	/** 
	 * Resolve flags given in the query.
	 */
	@Override
	public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
		if (CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator) || CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator)) {
			boolean unset = false; 
			//we check if the flags contain unset condition
			for (String currentMeaning : cbQLValue) {
				Integer flag = flagsMap.get(currentMeaning.toLowerCase());
				if (flag != null && flag == 0) {
					unset = true;
					break;
				}
			}
			List<String> flagsToSelect = getFlagExpression(cbQLVariable, cbQLValue);
			List<String> unsetFlags = getFlagExpression(cbQLVariable, Arrays.asList(new String[] {TrackerItemDto.Flag.Closed.name(), TrackerItemDto.Flag.InProgress.name(), TrackerItemDto.Flag.Resolved.name()}));

			//If the input operator is equals then the check operator is LT, if it is not equal then the check operator is EQ
			CbQLOperator checkOperator = CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator) ? CbQLOperator.LT : CbQLOperator.EQ;
			
			StringBuilder sb = new StringBuilder();
			//for not equal input, select those items which do not contain the given flags
			if (CbQLOperator.EQ.equals(checkOperator)) {
				for (String currentFlagFilter : flagsToSelect) {
					if (sb.length() != 0) {
						sb.append(" AND ");
					}
					// With only "unset" given, flagsToSelect is empty and nothing is added here.
					sb.append(currentFlagFilter).append(" = 0 ");
				}
				if (unset) {
					if (!flagsToSelect.isEmpty()) {
						sb.append(" AND ");
					}
					// Under NOT_EQ with unset, items must have at least one of Closed, InProgress
					// or Resolved, e.g. "(b1+b2+b3) > 0".
					sb.append("(").append(StringUtils.join(unsetFlags, "+")).append(") > 0");
				}
			} else {
				//gets those items that have one of the given flags, or, when unset is given, none of Closed, InProgress and Resolved.
				sb.append("(");
				if (!flagsToSelect.isEmpty()) {
					sb.append("(").append(StringUtils.join(flagsToSelect, "+")).append(") > 0");
				}
				if (unset) {
					if (!flagsToSelect.isEmpty()) {
						sb.append(" OR ");
					}
					sb.append("("); 
					// Joining with " = 0 AND" and appending a final " = 0" requires all three bits
					// to be zero.
					sb.append(StringUtils.join(unsetFlags, " = 0 AND"));
					sb.append(" = 0 )");
				}
				sb.append(")");
			}
			return new CbQLCriterion(sb.toString());
		} else {
			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}
	}

	/**
	 * Creates the expression of flags 
	 */
	private List<String> getFlagExpression(String cbQLVariable,
			List<String> cbQLValue) {
		List<String> flagsToSelect = new ArrayList<String>();
		for (String currentMeaning : cbQLValue) {
			Integer flag = flagsMap.get(currentMeaning.toLowerCase());
			// An unknown flag name fails the whole criterion rather than being skipped.
			if (flag !=null) {
				// The unset flag has no bit to test, so it adds no expression and is handled by
				// the caller.
				if (flag != 0) {
					// Each database dialect has its own bitwise AND: the & operator, BITAND, or a
					// check_bits function.
					if (DatabaseProviderFactory.isMySqlProvider()) {
						flagsToSelect.add(" ( TASK.flags &" + flag.toString() + ")");
					} else if (DatabaseProviderFactory.isOracleProvider()) {
						flagsToSelect.add(" BITAND(TASK.flags ," + flag.toString() + ")");
					} else {
						flagsToSelect.add(" check_bits(TASK.flags," + flag.toString() + ")");
					}
				}
			} else {
				throw new WrongFieldValueException(cbQLVariable, currentMeaning);
			}
		}
		return flagsToSelect;
	}

	@Override
	public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper,  Serializable value) {
		// For a name that is not registered, the id is null and only the name is set.
		Integer flag = flagsMap.get(value.toString().toLowerCase()); 
		CbQLFlagDto ret = new CbQLFlagDto();
		ret.setId(flag);
		ret.setName(value.toString());
		return ret;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public CbQLFieldType	getTypeOfValue() {
		return CbQLFieldType.STRING;
	}
}
