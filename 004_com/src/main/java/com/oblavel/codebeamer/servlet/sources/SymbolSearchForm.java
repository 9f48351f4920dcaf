/*
 * Struts dynamic form for symbol searches. Its reset clears the filename flag and fills the class
 * and package patterns from request parameters, using empty strings when they are absent.
 */
package com.oblavel.codebeamer.servlet.sources;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class SymbolSearchForm extends DynaActionForm {

    @Override
    public void reset( ActionMapping mapping, HttpServletRequest request ) {
        super.reset( mapping, request );
        set( "showFilename", false );
        String className = request.getParameter( "classNamePattern" );
        set( "classNamePattern", className == null ? "" : className );

        String packageName = request.getParameter( "packageNamePattern" );
        set( "packageNamePattern", packageName == null ? "" : packageName );
    }

}
