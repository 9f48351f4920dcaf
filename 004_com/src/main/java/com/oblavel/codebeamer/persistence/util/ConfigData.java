/*
 * Reads the dataSource property elements of a sqlMapConfig XML into a Properties map and answers
 * lookups by name. run must be called first; getProperty then returns null for any name not seen,
 * and a repeated name keeps its last value.
 */
package com.oblavel.codebeamer.persistence.util;

import com.ibatis.sqlmap.engine.builder.xml.SqlMapClasspathEntityResolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class ConfigData {
	
	 private static final Logger log = Logger.getLogger(ConfigData.class);
	  
	 private Properties properties = new Properties();
	  
	 /**
	   * Reads the data source properties from the specified sqlMapConfig XML.
	   */
	  public void run(InputStream inputStream) throws IOException, SAXException {

	    Digester digester = new Digester();
	    // The call-method rule below invokes setProperty on the top of the Digester stack, so this
	    // instance receives each name/value pair.
	    digester.push(this);

	    String prefix = "sqlMapConfig/transactionManager/dataSource/property";
	    
	    digester.addCallMethod(prefix, "setProperty", 2);
	    digester.addCallParam(prefix, 0, "name");
	    digester.addCallParam(prefix, 1, "value");


	    digester.setValidating(false);
	    digester.setEntityResolver(new SqlMapClasspathEntityResolver());
	    digester.parse(inputStream);
	  }

	  public void setProperty(String name, String value) {
	    log.trace("Name <" + name + "> value <" + value + ">");
	    properties.put(name, value);
	  }
	  
	  
	  public String getProperty(String name) {
		    return properties.getProperty(name);
	  }
}
