package com.oblavel.codebeamer.scm.ant;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;

/**
 * Wrapper class for Project.
 */
public class ProjectWrapper extends Project 
{
    protected final static Logger logger = Logger.getLogger(ProjectWrapper.class);

    /**
     * @see org.apache.tools.ant.Project#setProperty(java.lang.String, java.lang.String)
     */
    @Override
    public void setProperty( String name, String value )
    {
        // Any property whose name contains "password" (case-sensitive) is logged only as stars of
        // the same length; "dbpassword" matches, "PASSWORD" does not.
        boolean verbose = (name.indexOf("password") == -1);    // always hide passwords
        if( ! verbose )
        {
            // repeat it with the right number of stars
            String pwd = StringUtils.repeat( "*", value.length() );
            log( "Setting password property: " + name + " -> " + pwd, MSG_DEBUG );
        }

        super.setProperty(name, value);
    }    
    
    /**
     * Handle the problem loading Log4jListener
     * @param classnotfoundex Exception to convert to runtime ex
     */
    public static void handleLog4JListenerClassLoadProblem( NoClassDefFoundError classnotfoundex ) 
    {
        // Always throws, so the caller must not expect to continue after this call.
        throw new RuntimeException("Log4jListener class can not be loaded, please add Log4j jar to the boot classpath!", classnotfoundex);
    }    

}
