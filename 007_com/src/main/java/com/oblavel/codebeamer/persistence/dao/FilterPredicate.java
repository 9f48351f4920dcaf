package com.oblavel.codebeamer.persistence.dao;

import com.google.common.base.Predicate;

/**
 * Predicate to check it the given object matches the given filter
 *
 */
public interface FilterPredicate<T> extends Predicate<T>, org.apache.commons.collections.Predicate {

}
