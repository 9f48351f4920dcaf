package com.oblavel.codebeamer.manager;

/**
 * Marks the managers of the application's entities.
 *
 * @see AbstractEntityManagerImpl
 */
public interface EntityManager {
}
