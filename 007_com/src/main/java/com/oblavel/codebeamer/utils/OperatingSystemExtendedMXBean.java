/*
 * Exposes the platform OperatingSystemMXBean through the same interface. The standard getters
 * delegate directly to the wrapped bean. The memory sizes are read by property name through a
 * Spring BeanWrapper, which inspects the bean's runtime class, so getters that exist only on the
 * platform's implementation class can be reached. Memory getters return 0 when a property cannot
 * be read or is not a number.
 */
package com.oblavel.codebeamer.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/** Wraps the platform OperatingSystemMXBean and reads its extended memory properties by name. */
public class OperatingSystemExtendedMXBean implements OperatingSystemMXBean {
	private static final Logger logger = Logger.getLogger(OperatingSystemExtendedMXBean.class);

	protected BeanWrapper wrapper;
	protected OperatingSystemMXBean operatingSystemMXBean;

	/**
	 * If construction throws, the error is only logged and both fields stay null. The delegating
	 * getters would then throw NullPointerException, while the memory getters fall back to 0
	 * through getProperty.
	 */
	public OperatingSystemExtendedMXBean() {
		try {
			operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
			wrapper = PropertyAccessorFactory.forBeanPropertyAccess(operatingSystemMXBean);
		} catch (Throwable ex){
			logger.error(ex.toString(), ex);
		}
	}

	@Override
	public ObjectName getObjectName() {
		// No ObjectName is provided; callers must not rely on this method.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getName() {
		return operatingSystemMXBean.getName();
	}

	@Override
	public String getArch() {
		return operatingSystemMXBean.getArch();
	}

	@Override
	public String getVersion() {
		return operatingSystemMXBean.getVersion();
	}

	@Override
	public int getAvailableProcessors() {
		return operatingSystemMXBean.getAvailableProcessors();
	}

	@Override
	public double getSystemLoadAverage() {
		return operatingSystemMXBean.getSystemLoadAverage();
	}
	
	public long getCommittedVirtualMemorySize() {
		return getLongProperty("committedVirtualMemorySize");
	}

	public long getTotalPhysicalMemorySize() {
		return getLongProperty("totalPhysicalMemorySize");
	}

	public long getFreePhysicalMemorySize() {
		return getLongProperty("freePhysicalMemorySize");
	}

	/**
	 * Catches Throwable, so an unknown property, an access failure or a null wrapper all give null
	 * after a warning.
	 */
	protected Object getProperty(String name) {
		Object value = null;
		try {
			value = wrapper.getPropertyValue(name);
		} catch (Throwable ex){
			logger.warn("Could not get operatingSystemMXBean." + name + "; " + ex.toString());
		}
		return value;
	}
	
	protected long getLongProperty(String name) {
		long size = 0;
        Object value = getProperty(name);
        // A null or non-Number value leaves 0, so a result of 0 can mean either a real zero or an
        // unreadable property.
        if (value instanceof Number) {
        	size = ((Number)value).longValue();
        }		
		return size;
	}
}
