package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Criteria;

import java.util.List;

/**
 * A DAO that finds its entities by query {@link Criteria}.
 *
 * @param <T> the entity type
 */
public interface CriteriaDao<T> {

	List<T> findByCriteria(Criteria criteria);

	/**
	 * @param user the user whose read permissions restrict the result
	 */
	List<T> findByCriteria(UserDto user, Criteria criteria);
}
