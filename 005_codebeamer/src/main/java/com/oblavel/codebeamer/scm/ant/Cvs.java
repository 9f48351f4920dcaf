package com.oblavel.codebeamer.scm.ant;

import org.apache.tools.ant.taskdefs.AbstractCvsTask;

public class Cvs extends AbstractCvsTask
{
      public void setCheckoutdir( String dir )
      {
            // Adds "-d dir" only when the command starts with "checkout"; null, empty or blank
            // directories add nothing.
            if( dir != null && dir.trim().length() > 0 && getCommand().startsWith("checkout") )
            {
                  // if it's a checkout operation we add the -d argument with the target directory
                  addCommandArgument("-d");
                  addCommandArgument(dir.trim());
            }
      }
}
