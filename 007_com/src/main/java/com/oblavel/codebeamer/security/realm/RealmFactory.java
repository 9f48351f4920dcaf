package com.oblavel.codebeamer.security.realm;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import org.apache.log4j.Logger;

/**
 * Creating the Realm to gain all the functionality
 * 
 */
public class RealmFactory implements ObjectFactory {

    private static final Logger log = Logger.getLogger(RealmFactory.class);
    
    /**
     * Instantiates the class named by the reference, or returns null if that fails
     */
    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, @SuppressWarnings("rawtypes") Hashtable environment){
        // obj must be a Reference; the cast is outside the try, so any other object throws
        // ClassCastException.
        Reference ref = (Reference)obj;
        
        String className = ref.getClassName();
        if (className != null) {
        	className = className.trim();
        }

        log.info("Class <" + className + ">");
        Object rm = null;
        // Any failure, including a null class name or a class without an accessible no-arg
        // constructor, is logged and yields null.
        try {
        	@SuppressWarnings("rawtypes")
			Class cls = Class.forName(className);
	        rm = cls.newInstance();
        } catch (Throwable e) {
        	log.error(e.getClass(), e);
        }
        return rm; 
    }
}
