package com.oblavel.codebeamer.persistence.util.ibatis;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheException;

/**
 * An {@link net.sf.ehcache.Ehcache Ehcache} used as a MyBatis {@link Cache MyBatis Cache}.
 */
public class EhCacheWrapper implements Cache {
    /**
     * The cache id used while no Ehcache is set.
     */
    private String name;

    /**
     * The wrapped Ehcache.
     */
    private Ehcache cache;

    /**
     * The lock handed out to MyBatis.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    /**
     * Creates an instance of this class.
     *
     * @param name The id of this cache.
     */
    public EhCacheWrapper(String name) {
        this.name = name;
    }

    /**
     * Creates an instance of this class.
     *
     * @param cache defined Ehache.
     */
    public EhCacheWrapper(Ehcache cache) {
        // The id comes from the Ehcache name, so a null cache would leave this instance without
        // any id.
        if(cache == null) {
            throw new IllegalArgumentException("Cache instances require an ID");
        }

        this.cache = cache;
    }

    @Override
    public String getId() {
        // With no Ehcache set the plain name is the id; once one is set, the id follows the
        // Ehcache name, so equals and hashCode change with setEhCache.
        return cache!=null ? cache.getName() : name;
    }

    /**
     * @return The wrapped {@link net.sf.ehcache.Ehcache Ehcache}.
     */
    public Ehcache getEhcache() {
        return cache;
    }

    /**
     * Sets the wrapped Ehcache.
     * @param cache The Ehcache to be set.
     */
    public void setEhCache(Ehcache cache) {
        this.cache = cache;
    }

    /**
     * Accessor.
     * @see org.apache.ibatis.cache.Cache#getReadWriteLock()
     */
    public ReadWriteLock getReadWriteLock() {
        return readWriteLock;
    }

    @Override
    public void clear() {
        // This throws NullPointerException when the instance was built from a name and setEhCache
        // has not been called yet.
        cache.removeAll();
    }

    @Override
    public Object getObject(Object key) {
        // Any failure, including a missing Ehcache, is rethrown as a MyBatis CacheException so
        // callers see a single exception type.
        try {
            Element entry = cache.get(key);
            return entry!=null ? entry.getObjectValue() : null;
        } catch (Throwable ex) {
            throw new CacheException(ex);
        }
    }

    @Override
    public int getSize() {
        try {
            return cache.getSize();
        } catch (Throwable ex) {
            throw new CacheException(ex);
        }
    }

    @Override
    public void putObject(Object key, Object value) {
        try {
            cache.put(new Element(key, value));
        } catch (Throwable ex) {
            throw new CacheException(ex);
        }
    }

    @Override
    public Object removeObject(Object key) {
        try {
            // getQuiet reads the old value without touching access statistics, so the removed
            // value can be returned after the remove.
            Element entry = cache.getQuiet(key);
            cache.remove(key);
            return entry!=null ? entry.getObjectValue() : null;
        } catch (Throwable ex) {
            throw new CacheException(ex);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Any Cache with the same id counts as equal, including caches of a different class such
        // as a decorator.
        if (obj instanceof Cache) {
            Cache other = (Cache) obj;
            return getId().equals(other.getId());
        }

        return false;
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return "EHCacheWrapper " + cache;
    }
}
