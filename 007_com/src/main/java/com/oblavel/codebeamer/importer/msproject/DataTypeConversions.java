/*
 * Coerces a raw value read for an MS Project task field into the Java type that the field's MPXJ
 * data type expects. A static map, filled once when the class loads, holds one converter per
 * supported data type. ensureValueMatchesFieldType looks up the field's type and returns values
 * already of that type as they are. Other values are parsed from their toString text, and any
 * conversion failure becomes a logged null.
 */
package com.oblavel.codebeamer.importer.msproject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.mpxj.DataType;
import net.sf.mpxj.Duration;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.TaskField;
import net.sf.mpxj.TimeUnit;
import net.sf.mpxj.mspdi.DatatypeConverter;

import org.apache.log4j.Logger;

public class DataTypeConversions {

    private static final Logger logger = Logger.getLogger(DataTypeConversions.class);

    /**
     * Each converter receives a non-null input, because ensureValueMatchesFieldType filters nulls
     * first, and may throw on text it cannot parse.
     */
    private interface IDataTypeConverter<T> {
        T convert(Object input, ProjectFile projectFile);
    }


    /**
     * Keyed by DataType; a type with no entry here, such as a string field, is returned
     * unconverted.
     */
    private static Map<DataType, IDataTypeConverter<?>> converters = new HashMap<DataType, IDataTypeConverter<?>>();

    static {
        converters.put(DataType.BOOLEAN, new IDataTypeConverter<Boolean>() {

            @Override
            public Boolean convert(Object input, ProjectFile projectFile) {
                if (input instanceof Boolean) {
                    return (Boolean) input;
                } else {
                    // Boolean.valueOf gives true only for the text "true" in any letter case, so
                    // "yes" or "1" become false rather than failing.
                    return Boolean.valueOf(input.toString());
                }
            }

        });

        // Shared by NUMERIC and CURRENCY; text such as "12" becomes the Double 12.0, while "abc"
        // throws NumberFormatException.
        IDataTypeConverter<Number> numericConverter = new IDataTypeConverter<Number>() {

            @Override
            public Number convert(Object input, ProjectFile projectFile) {
                if (input instanceof Number) {
                    return (Number) input;
                } else {
                    return Double.valueOf(input.toString());
                }
            }

        };
        converters.put(DataType.NUMERIC, numericConverter);
        converters.put(DataType.CURRENCY, numericConverter);


        converters.put(DataType.DURATION, new IDataTypeConverter<Duration>() {
            @Override
            public Duration convert(Object input, ProjectFile projectFile) {
                if (input instanceof Duration) {
                    return (Duration) input;
                } else {
                    // Text is parsed by the MSPDI converter with hours as the time unit, in the
                    // context of the given project file.
                    Duration converted = DatatypeConverter.parseDuration(projectFile, TimeUnit.HOURS, input.toString());
                    return converted;
                }
            }
        });


        converters.put(DataType.DATE, new IDataTypeConverter<Date>() {

            @Override
            public Date convert(Object input, ProjectFile projectFile) {
                if (input instanceof Date) {
                    return (Date) input;
                } else {
                    // parseDateTime may give null for unparseable text, and that null is passed
                    // through.
                    return DatatypeConverter.parseDateTime(input.toString());
                }
            }

        });
    }

    public static Object ensureValueMatchesFieldType(TaskField field, Object value, ProjectFile projectFile) {
        if (field == null || value == null) {
            return null;
        }
        IDataTypeConverter<?> converter = converters.get(field.getDataType());
        if (converter != null) {
            try {
                return converter.convert(value, projectFile);
            } catch (Throwable th) {
                // log and continue
                logger.info("Conversion failed, can not store value to <" + field.getDataType()
                    + "> using converter <" + converter + ">, value:<" + value + ">", th);
                // Any Throwable, including parse exceptions from the converters, is logged at info
                // level and turns into null, so the caller receives null instead of an exception.
                return null;
            }
        } else {
            return value;
        }
    }
}
