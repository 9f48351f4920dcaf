/*
 * Copies configuration values onto a bean's writable JavaBean properties through reflection, doing
 * all of its work inside the constructor. For each writable property it builds an attribute key
 * "[@name]" and a tag key "name", optionally renamed by an IPropertyNameConverter. Array
 * properties are read only from the configuration and are converted here: char arrays take the
 * text literally, byte arrays are hex-decoded, and other element types are comma-split and parsed
 * by convertElementsToArray. Scalar properties go through ConfigFunctionValue.getValue, which
 * picks a typed handler and checks a "CB_" system property, then a "CB_" environment variable,
 * then the configuration. A property whose value resolves to null keeps its current value.
 */
package com.oblavel.codebeamer.config;

import com.google.common.primitives.Primitives;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ConfigurationConverter;
import org.apache.commons.configuration2.MapConfiguration;
import org.apache.commons.configuration2.SubsetConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;

/*
 * Injects properties from a configuration fragment to a bean's props.
 * <p>
 * For each writable property the value is looked up as a "CB_" prefixed system property,
 * then as a "CB_" prefixed environment variable, and finally as an attribute or tag of the configuration.
 */
@SuppressWarnings("unchecked")
public class PropertyInjectorConfig {
    private static final Logger logger = Logger.getLogger(PropertyInjectorConfig.class);

    /**
     * Delegates with no name converter, so configuration keys are the bean's property names
     * unchanged.
     */
    public PropertyInjectorConfig(Configuration config, String subpath, Object bean) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
    {
        this(config, subpath, bean, null);
    }

    /**
     * The instance keeps no state; everything happens during construction. Exceptions from
     * PropertyUtils.setProperty propagate, as does any NumberFormatException from array parsing,
     * which stops all properties after the failing one from being set.
     */
    public PropertyInjectorConfig(Configuration config, String subpath, Object bean, IPropertyNameConverter nameConverter) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
    {
        if(config == null) {
            return;
        }
        // All later attribute and tag keys are resolved relative to this subset, so "[@host]"
        // under subpath "mail" reads the host attribute of the mail element.
        Configuration subconfig = config.subset(subpath);
        if(subconfig == null) {
            return;
        }

        // collect configure elements
        PropertyDescriptor[] propertyDescriptors = PropertyUtils.getPropertyDescriptors(bean);
        // The descriptors also include read-only properties such as the one backed by getClass();
        // these are skipped by the write-method check below.
        for ( int i = 0; i < propertyDescriptors.length; i++ ) {
            Object newValue=null;

            PropertyDescriptor descriptor = propertyDescriptors[i];
            String propName = descriptor.getName();
            Class propType = descriptor.getPropertyType();

            String configName = propName;
            // A converter returning null falls back to the raw name. Example with
            // UnderscoreToDotConverter: property "smtp_host" becomes config name "smtp.host",
            // giving keys "[@smtp.host]" and "smtp.host".
            if (nameConverter != null)   {
                configName = nameConverter.propertyNameToConfig(propName); // get the config name by the strategy
                if(configName == null) {
                    configName = propName;
                }
            }

            // In the hierarchical key syntax, "[@x]" addresses an attribute of the current element
            // and a bare "x" addresses a child element, so both <e x="1"/> and <e><x>1</x></e> are
            // accepted.
            String asAttribute = "[@" + configName + "]";
            String asTag =  configName;

            boolean canWrite = (descriptor.getWriteMethod() != null);
            if ( !canWrite ) {
                logger.debug("Skipping not writeable property '" + propName + "'");
            }
            else {
                // Array properties skip the system property and environment variable lookup that
                // scalar properties get.
                if ( propType.isArray() ) {
                    Class elemType = propType.getComponentType();

                    // multi - value handling using subconfig
                    String elemCSV = subconfig.getString(asAttribute, subconfig.getString(asTag, null));
                    // A missing or blank value leaves newValue null, so the property keeps its
                    // current value.
                    if ( StringUtils.isNotBlank(elemCSV)) {
                        // Every character is kept, commas and spaces included: "a,b" becomes {'a',
                        // ',', 'b'}.
                        if ( char.class.equals(elemType) ) {
                            // String literally converted
                            newValue = (elemCSV).toCharArray();
                        }
                        else if ( byte.class.equals(elemType) ) {
                            // Decodes the whole string; an odd length makes decodeHexString return
                            // null, leaving the property unchanged. Example: "0aff" becomes {0x0a,
                            // (byte)0xff}.
                            newValue = decodeHexString(elemCSV, 0, elemCSV.length());
                        }
                        else {
                            // parse as list
                            List<String> elems = new ArrayList<String>();

                            // StringTokenizer treats consecutive commas as one delimiter and
                            // trimToNull drops whitespace-only tokens, so " 1, ,2,,3 " yields
                            // ["1", "2", "3"].
                            StringTokenizer parser = new StringTokenizer(elemCSV, ",");
                            while ( parser.hasMoreTokens() ){
                                String elem = parser.nextToken();
                                elem = StringUtils.trimToNull(elem);
                                if ( null!=elem )
                                    elems.add(elem);
                            }
                            // newValue is still null here and is passed as the default, so an
                            // empty list or an element type with no branch in
                            // convertElementsToArray leaves the property unchanged.
                            newValue =  convertElementsToArray(newValue, elemType, elems);

                        }
                    }
                } else {
                    // Uses the subset's own prefix when available and the raw property name, not
                    // the converted config name. Example: subpath "mail.smtp" and property "host"
                    // give "mail.smtp.host".
                    String path = ((subconfig instanceof SubsetConfiguration) ? ((SubsetConfiguration)subconfig).getPrefix() :
                    	subpath) + "." + propName;

                    // name used for the system property / environment variable lookup
                    String reflectionPath = path.replaceAll("\\.", "_");

                    // Property types with no matching handler come back as null.
                    newValue = ConfigFunctionValue.getValue(subconfig, asAttribute, asTag, reflectionPath, propType);
                }


                // Null stands for both an unsupported type and a missing value, which is why both
                // debug messages are logged.
                if (newValue == null) {
                    logger.debug("Ignored property " + propName + ", unsupported type: " + propType.getName());
                    logger.debug("Property <" + propName + "> left as original value , because missing from config file!");
                }
                else if(newValue != null) {
                    logger.debug("Setting property <" + propName + "> to <" + newValue + ">");
                    // For primitive properties the wrapper value is unboxed by the reflective
                    // setter call; setter exceptions propagate out of the constructor.
                    PropertyUtils.setProperty(bean, propName, newValue);
                }
            }
        }

    }

	/**
	 * Builds a typed array from already trimmed, non-empty tokens. An empty list or an element
	 * type with no branch, such as Character, Byte or BigDecimal, returns the newValue argument
	 * unchanged. Malformed numbers throw NumberFormatException, e.g. "1.5" for an int array.
	 */
	private Object convertElementsToArray(Object newValue, Class elemType,
			List<String> elems) {
		// store result of arrays
		if (elems.size()>0) {
			// Shared write index; elements keep their list order in whichever branch runs.
			int j=0;
			if ( String.class.equals(elemType) ) {
				newValue = elems.toArray(new String[elems.size()]);
			}
			else if ( short.class.equals(elemType) ) {
				short[] array = new short[elems.size()];
				for ( String elem : elems ) {
					array[j++] = Short.parseShort(elem);
				}
				newValue = array;
			}
			else if ( Short.class.equals(elemType) ) {
				Short[] array = new Short[elems.size()];
				for ( String elem : elems ) {
					array[j++] = new Short(elem);
				}
				newValue = array;
			}
			else if ( int.class.equals(elemType) ) {
				int[] array = new int[elems.size()];
				for ( String elem : elems ) {
					array[j++] = Integer.parseInt(elem);
				}
				newValue = array;
			}
			else if ( Integer.class.equals(elemType) ) {
				Integer[] array = new Integer[elems.size()];
				for ( String elem : elems ) {
					array[j++] = new Integer(elem);
				}
				newValue = array;
			}
			else if ( long.class.equals(elemType) ) {
				long[] array = new long[elems.size()];
				for ( String elem : elems ) {
					array[j++] = Long.parseLong(elem);
				}
				newValue = array;
			}
			else if ( Long.class.equals(elemType) ) {
				Long[] array = new Long[elems.size()];
				for ( String elem : elems ) {
					array[j++] = new Long(elem);
				}
				newValue = array;
			}
			else if ( float.class.equals(elemType) ) {
				float[] array = new float[elems.size()];
				for ( String elem : elems ) {
					array[j++] = Float.parseFloat(elem);
				}
				newValue = array;
			}
			else if ( Float.class.equals(elemType) ) {
				Float[] array = new Float[elems.size()];
				for ( String elem : elems ) {
					array[j++] = new Float(elem);
				}
				newValue = array;
			}
			else if ( double.class.equals(elemType) ) {
				double[] array = new double[elems.size()];
				for ( String elem : elems ) {
					array[j++] = Double.parseDouble(elem);
				}
				newValue = array;
			}
			else if ( Double.class.equals(elemType) ) {
				Double[] array = new Double[elems.size()];
				for ( String elem : elems ) {
					array[j++] = new Double(elem);
				}
				newValue = array;
			}
			else if ( boolean.class.equals(elemType) ) {
				boolean[] array = new boolean[elems.size()];
				for ( String elem : elems ) {
					// parseBoolean yields true only for "true" in any letter case, so "yes" or "1"
					// become false rather than failing.
					array[j++] = Boolean.parseBoolean(elem);
				}
				newValue = array;
			}
			else if ( Boolean.class.equals(elemType) ) {
				Boolean[] array = new Boolean[elems.size()];
				for ( String elem : elems ) {
					array[j++] = Boolean.valueOf(elem);
				}
				newValue = array;
			}
		}
		return newValue;
	}

	/*
	 * Literal property name to XML path harmonization.
	 * <p>
	 * Assumes, element paths are delimited by the underscore character.
	 */
	static public class UnderscoreToDotConverter implements IPropertyNameConverter {

    	/**
    	 * Replaces every underscore with a dot: "db_pool_size" becomes "db.pool.size".
    	 */
    	public String propertyNameToConfig(String propName) {
    		return propName.replace('_','.');
    	}
    }

    /*
     * Property name to config translation strategy.
     */
	static public interface IPropertyNameConverter {
    	/**
    	 * Returning null makes the caller fall back to the unconverted property name.
    	 */
    	public String propertyNameToConfig(String propName);
    }

    /**
     * Decode a hex string to byte[].
     *
     */
    public static byte[] decodeHexString( String hex, int from, int to ) {
        // Returns null unless the text is non-null, from is non-negative, and the clipped range is
        // non-empty and even in length.
        byte result[] = null;

        // to is clipped to the string length inside the condition. Example: hex "1a2b", from 0, to
        // 10 gives to = 4, a length of 4, and a two-byte result {0x1a, 0x2b}.
        if ( hex!=null && from>=0 && (to=Math.min(to,hex.length()))>from && ((to-from) %2)==0 ) {
            int high;
            int low;
            result = new byte[ (to-from)/2 ];
            for ( int i=from, j=0 ; i<to ; i+=2, ++j ) {
                high = Character.digit(hex.charAt(i), 16);
                low = Character.digit(hex.charAt(i+1), 16);
                // The high nibble is shifted into the top four bits before the cast: "ff" gives
                // 15*16+15 = 255, stored as byte -1.
                result[j] = (byte) ( (high<<4) + low );
            }
        }
        return result;
    }

    /**
     * Base class for a lookup
     * that will return an {@code envValue} or {@code configFileValue} or {@code null}
     * if the corresponding was not set accordingly
     *
     * @param <T>
     */
    @SuppressWarnings("rawtypes")
    public static abstract class ConfigFunctionValue<T>  {

    	/**
    	 * The global prefix for lookup through system properties and environment variables
    	 */
    	public static final String ENV_PREFIX = "CB_";

    	/**
    	 * Gets the header attribute or tag value from the config file if present
    	 * @param subconfig :the current config file
    	 * @param asAttribute :the attribute that is used
    	 * @param asTag :the tag that is used if {@code asAttribute} was not found
    	 * @return : the corresponding header attribute or tag value from the config file if present
    	 */
    	abstract T getConfigFileValue(Configuration subconfig, String asAttribute, String asTag);

    	/**
    	 * Converts the value of a system property or environment variable
    	 * @param envValue : the value of the system property or environment variable
    	 * @return : the value corresponding to the given {@code envValue}
    	 */
    	abstract T getEnvValue(String envValue);

    	/**
         * Gets the value from the system properties if present
         * otherwise from the environment if present
         * otherwise from the config file if present
         * otherwise {@code null}
         *
         * @param subconfig :the current config file
         * @param asAttribute :the attribute that is used
         * @param asTag :the tag that is used if {@code asAttribute} was not found
         *  @param propertyName
         * @param type
         * @return : the corresponding system property, environment or config file value if present
         */

    	@SuppressWarnings("unchecked")
    	static <T> T getValue(Configuration subconfig, String asAttribute, String asTag, String propertyName, Class<T> type) {

        	// Wrapping lets int and Integer share the same handler: int.class becomes
        	// Integer.class.
        	if (type.isPrimitive()) {
        		type = Primitives.wrap(type);
        	}
    		T result = null;
    		@SuppressWarnings("rawtypes")
			ConfigFunctionValue function = null;

        	// A new handler is created on each call; enums get one bound to their class, and any
        	// other type leaves function null, so the result is null.
        	if (type == Integer.class) function = new IntegerValue();
    		else if (type == Double.class) function = new DoubleValue();
    		else if (type == String.class) function = new StringValue();
    		else if (type == Byte.class) function = new ByteValue();
    		else if (type == Short.class) function = new ShortValue();
    		else if (type == Long.class) function = new LongValue();
    		else if (type == Float.class) function = new FloatValue();
    		else if (type == Boolean.class) function = new BooleanValue();
    		else if (type == Character.class) function = new CharacterValue();
    		else if (type == BigInteger.class) function = new BigIntegerValue();
    		else if (type == BigDecimal.class) function = new BigDecimalValue();
    		else if (type.isEnum()) function = new EnumValue(type);

    		if (function != null) {
    			result = (T) function.getValue(subconfig, asAttribute, asTag, propertyName);
    		}
    		return result;
        }

    	/**
    	 * Resolution order is system property, then environment variable, then configuration; an
    	 * override that is set but fails to convert falls through to the configuration. Conversion
    	 * errors raised by the configuration lookup itself are not caught here.
    	 */
    	@SuppressWarnings("unchecked")
    	protected T getValue(Configuration subconfig, String asAttribute, String asTag, String propertyName) {
    		T result = null;
    		String propertyValue = System.getProperty(ENV_PREFIX + propertyName);
    		if (StringUtils.isBlank(propertyValue)) {
    			// The environment map goes through the same "CB_"-prefixed key as the system
    			// property, e.g. "CB_mail_smtp_host".
    			Properties prop = ConfigurationConverter.getProperties(new MapConfiguration(System.getenv()));
    			propertyValue = prop.getProperty(ENV_PREFIX + propertyName);
    		}
			if (!StringUtils.isBlank(propertyValue)) {
				// Escape sequences are turned into their characters, so a value written as a\tb
				// reaches the converter with a real tab.
				propertyValue = StringEscapeUtils.unescapeJava(propertyValue);
				try {
					result = getEnvValue(propertyValue);
				} catch (Throwable t) {
					result = null;
				}
			}
			if (result == null) {
	    		result = getConfigFileValue(subconfig, asAttribute, asTag);
			}
    		return result;
    	}


        /**
         * Converts by exact, case-sensitive constant name via Enum.valueOf. An unknown name from
         * an override is caught by getValue, but one from the configuration throws
         * IllegalArgumentException out to the caller.
         */
        private static class EnumValue extends ConfigFunctionValue<Object> {

        	private Class<?> clazz;

        	public EnumValue(Class<?> clazz) {
        		this.clazz = clazz;
        	}

        	@Override
        	@SuppressWarnings("unchecked")
    		Object getConfigFileValue(Configuration subconfig, String asAttribute, String asTag) {
    			return getEnvValue(subconfig.getString(asAttribute, subconfig.getString(asTag, null)));
    		}

        	@SuppressWarnings("unchecked")
			@Override
			Object getEnvValue(String envValue) {
    			if (StringUtils.isBlank(envValue)) {
					return null;
				} else {
					return Enum.valueOf((Class<Enum>)clazz, envValue);
				}
    		}
        }

        private static class StringValue extends ConfigFunctionValue<String> {

			@Override
        	String getConfigFileValue(Configuration subconfig, String asAttribute, String asTag) {
        		return subconfig.getString(asAttribute, subconfig.getString(asTag, null));
        	}

			@Override
			String getEnvValue(String envValue) {
				// Returned exactly as given after the unescaping in getValue.
				return envValue;
			}
        }

        private static class ByteValue extends ConfigFunctionValue<Byte> {

			@Override
        	Byte getConfigFileValue(Configuration subconfig, String asAttribute, String asTag) {
        		return subconfig.getByte(asAttribute, subconfig.getByte(asTag, null));
        	}

			@Override
			Byte getEnvValue(String envValue) {
				// Parses decimal text only; an out-of-range value such as "200" throws and falls
				// back to the configuration.
				return Byte.valueOf(envValue);
			}
        }

        private static class IntegerValue extends ConfigFunctionValue<Integer> {

			@Override
        	Integer getConfigFileValue(Configuration subconfig, String asAttribute, String asTag) {
        		return subconfig.getInteger(asAttribute, subconfig.getInteger(asTag, null));
        	}

			@Override
			Integer getEnvValue(String envValue) {
				return Integer.valueOf(envValue);
			}
        }

        private static class ShortValue extends ConfigFunctionValue<Short> {

			@Override
        	Short getConfigFileValue(Configuration subconfig, String asAttribute, String asTag) {
        		return subconfig.getShort(asAttribute, subconfig.getShort(asTag, null));
        	}

			@Override
			Short getEnvValue(String envValue) {
				return Short.valueOf(envValue);
			}
        }

        private static class LongValue extends ConfigFunctionValue<Long> {

			@Override
        	Long getConfigFileValue(Configuration subconfig, String asAttribute, String asTag) {
        		return subconfig.getLong(asAttribute, subconfig.getLong(asTag, null));
        	}

			@Override
			Long getEnvValue(String envValue) {
				return Long.valueOf(envValue);
			}
        }

        private static class FloatValue extends ConfigFunctionValue<Float> {

			@Override
        	Float getConfigFileValue(Configuration subconfig, String asAttribute, String asTag) {
        		return subconfig.getFloat(asAttribute, subconfig.getFloat(asTag, null));
        	}

			@Override
			Float getEnvValue(String envValue) {
				return Float.valueOf(envValue);
			}
        }

        private static class DoubleValue extends ConfigFunctionValue<Double> {

			@Override
        	Double getConfigFileValue(Configuration subconfig, String asAttribute, String asTag) {
        		return subconfig.getDouble(asAttribute, subconfig.getDouble(asTag, null));
        	}

        	@Override
			Double getEnvValue(String envValue) {
				return Double.valueOf(envValue);
        	}
        }

		private static class BooleanValue extends ConfigFunctionValue<Boolean> {

			@Override
        	Boolean getConfigFileValue(Configuration subconfig, String asAttribute, String asTag) {
        		return subconfig.getBoolean(asAttribute, subconfig.getBoolean(asTag, null));
        	}

        	@Override
			Boolean getEnvValue(String envValue) {
				// Never null for non-blank input, so a value such as "yes" yields false and the
				// configuration is not consulted.
				return Boolean.valueOf(envValue);
        	}
        }

        private static class CharacterValue extends ConfigFunctionValue<Character> {

        	@Override
        	Character getConfigFileValue(Configuration subconfig, String asAttribute, String asTag) {
        		String string = subconfig.getString(asAttribute, subconfig.getString(asTag, null));
				if (string != null && string.length() > 0) {
        			return Character.valueOf(string.charAt(0));
        		}   else {
        			return null;
        		}
        	}

			@Override
			Character getEnvValue(String envValue) {
				if (StringUtils.isNotBlank(envValue)) {
					return Character.valueOf(envValue.charAt(0));
				} else {
					return null;
				}
			}
        }

        private static class BigIntegerValue extends ConfigFunctionValue<BigInteger> {

			@Override
			BigInteger getConfigFileValue(Configuration subconfig, String asAttribute, String asTag) {
				return subconfig.getBigInteger(asAttribute, subconfig.getBigInteger(asTag, null));
			}

			@Override
			BigInteger getEnvValue(String envValue) {
				// Parse failures throw and are caught by getValue, which then falls back to the
				// configuration.
				return new BigInteger(envValue);
			}
        }

        private static class BigDecimalValue extends ConfigFunctionValue<BigDecimal> {

			@Override
        	BigDecimal getConfigFileValue(Configuration subconfig, String asAttribute, String asTag) {
        		return subconfig.getBigDecimal(asAttribute, subconfig.getBigDecimal(asTag, null));
        	}

        	@Override
			BigDecimal getEnvValue(String envValue) {
				return new BigDecimal(envValue);
        	}
        }
    }
}
