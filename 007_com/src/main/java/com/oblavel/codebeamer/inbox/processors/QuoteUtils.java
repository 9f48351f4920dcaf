package com.oblavel.codebeamer.inbox.processors;

import com.oblavel.codebeamer.inbox.MailUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Detects the email clients a message has been sent with, determines the Outlook version
 * and helps to clean up quoted reply text.
 */
public class QuoteUtils
{
	private static final Logger logger = Logger.getLogger(QuoteUtils.class);

	/**
	 * Possible email client types detected.
	 */
	public static enum EmailClient {
        /**
         * Matches when any User-Agent value contains "Thunderbird"; the pattern must cover the
         * whole value, so the leading and trailing groups are needed.
         */
        Thunderbird {
            @Override
            protected boolean isClient(Message message) throws MessagingException {
                return QuoteUtils.hasHeader(message,"User-Agent", "(.*)Thunderbird(.*)" );
            }

        },
        Outlook
        {
        	
        	@Override
			protected boolean isClient( Message message ) throws MessagingException
			{
        		// Either an X-Mailer mentioning Outlook or an X-MimeOLE mentioning Microsoft marks
        		// the message as Outlook; the check is case-sensitive.
        		boolean outlookMail = QuoteUtils.hasHeader(message,X_MAILER, "(.*)Outlook(.*)" );
        		
				outlookMail = outlookMail || QuoteUtils.hasHeader(message,X_MIMEOLE, "(.*)Microsoft(.*)" );
				return outlookMail;
			}
        	
        },
        /**
         * Found from header names alone, so a message relayed through Exchange is flagged even if
         * another client wrote it.
         */
        Exchange
        {
            @Override
            protected boolean isClient(Message message) throws MessagingException {
                return QuoteUtils.checkIfExchangeMail(message);
            }

        },
        Gmail
        {
            @Override
            protected boolean isClient(Message message) throws MessagingException {
                // The dots in the pattern are unescaped and match any character.
                boolean gmail = QuoteUtils.hasHeader(message,"Message-ID", "(.*)@mail.gmail.com(.*)" );
                return gmail;
            }
            
        };
        
		/**
		 * Does the 'message' has been sent by the specific email 'client'. 
		 */
		protected abstract boolean isClient( Message message ) throws MessagingException;

	}
    
    private Message message;
    private List<EmailClient> emailClients = new ArrayList<EmailClient>();

    private static final String X_MAILER = "X-Mailer";

	private static final String X_MIMEOLE = "X-MimeOLE";

    private static final String OUTLOOK_X_MAILER_VERSION_REGEXP = "(\\d+)\\.(\\d+)";

    public static final String OUTLOOK_VERSION_2002 = "10";
    public static final String OUTLOOK_VERSION_2003 = "11";
	public static final String OUTLOOK_VERSION_2007 = "12";
	private static final String OUTLOOK_VERSION_2013_OR_LATER = "15";

    public QuoteUtils(Message message)
    {
    	this.message = message;

    	if(logger.isDebugEnabled()) {
    		logger.debug("Headers:" + MailUtils.dumpHeaders(message));
    	}
    	
    	// Clients are checked in declaration order and several may match, so the list can hold,
    	// for example, both Outlook and Exchange.
    	for (EmailClient c : EmailClient.values())
    	{
    		try
    		{
    			if( c.isClient(message) )
    			{
    				emailClients.add(c);
    			}
    		}
    		catch (Exception ex)
    		{
    			// A failing check only leaves that client out; the constructor never throws
    			// because of a detection error.
    			logger.warn("Failed to check check if email is from mail-client:" + c, ex);
    		}

    	}
    	
		logger.info("Detected email clients:<" + getEmailClients() + "> in email");
	}

    
    /**
	 * Looks for any header whose name starts with "X-Microsoft-Exchange" or "X-MS-Exchange".
	 */
	private static boolean checkIfExchangeMail(Message message) throws MessagingException
	{
	    List<Pair<String, String>> headers = MailUtils.getHeaders(message);
	    for (Pair<String, String> header : headers)
	    {
	        String name = header.getKey();
            name = name.toLowerCase();

            // Names are lowercased first, so "X-MS-Exchange-Organization" and
            // "x-ms-exchange-organization" both match.
            if (name.startsWith("x-microsoft-exchange") || name.startsWith("x-ms-exchange"))
            {
                logger.info("Exchange-like header found:" + header);
                return true;
            }
	    }
	    
    	return false;
	}


	public boolean isOutlookMail()
	{
		// Exchange mail counts as Outlook mail even when no Outlook header is present.
		return isClient(EmailClient.Outlook) || isClient(EmailClient.Exchange);
	}
	
	protected boolean isClient(EmailClient c)
	{
		return emailClients.contains(c);
	}
	
	/**
	 * Returns the live internal list; changes made by callers affect later isClient checks.
	 */
	public List<EmailClient> getEmailClients()
	{
		return emailClients;
	}
	
	public boolean isThunderbirdMail()
	{
		return isClient(EmailClient.Thunderbird);
	}

	public boolean isExchangeMail()
	{
		return isClient(EmailClient.Exchange);
	}

	/**
	 * Checks that 'message' has 'header' set and its value matches regexp 'regexp'
	 */
	protected static boolean hasHeader( Message message, String header, String regexp ) throws MessagingException
	{
		// The pattern is compiled on every call, including when the message is null.
		Pattern re = Pattern.compile(regexp);

		if( message == null )
			return false;
		
		String[] values = message.getHeader( header );
		if( values != null )
		{
			for (int i = 0; i < values.length; i++)
			{
				String value = values[i];
				// matches() needs the whole value to fit the pattern, unlike find().
				if( re.matcher( value ).matches() )
					return true;
			}
		}
		return false;
	}

    /**
     * Deletes the line ending before {@code position} (trailing whitespace skipped)
     * if it ends with "wrote:".
     *
     * @param buf Text part to modify.
     * @param position End position to check.
     */
    protected void deleteWroteLine(StringBuffer buf, int position)
    {
            // Two backward scans: first past trailing whitespace, then to the previous '\n'. With
            // "a\nX wrote:\n\n" and position 13, pos stops at 1 and the text from 1 up to 12 is
            // tested.
            int pos;
            
            // skip the whitespace before the position
            for (pos = position - 1; pos >= 0 && Character.isWhitespace(buf.charAt(pos)); pos--);
            
            // go back to the beginning of the previous line
            for (; pos >= 0 && buf.charAt(pos) != '\n'; pos--);
                
            // pos is -1 when no newline comes before the line, so a "wrote:" line at the very
            // start of the buffer is never deleted.
            if (pos >= 0)
            {
                String previousLine = buf.substring(pos, position - 1).trim();

                // check if the line ends with "wrote:"
                if (previousLine.endsWith("wrote:"))
                {
                    // The deletion starts at the newline itself, so the line is joined to the text
                    // that follows.
                    buf.delete(pos, position - 1);
                }
            }
    }
    
    /**
     * Tries to determine the Outlook version used based on the
     * X-Mailer: and X-MimeOLE headers.
     *
     * @see #OUTLOOK_VERSION_2002
     * @see #OUTLOOK_VERSION_2003
     * @return The major Outlook version if it can be determined, the latest known version
     *         for Exchange emails, otherwise null.
     * @throws MessagingException 
     */
    public String getOutlookVersion() throws MessagingException
    {
        // X-Mailer is tried first; X-MimeOLE is only a fallback.
        String version = extractVersionFromX_MAILER();
        if (version != null)
        {
        	logger.info("Outlook version determined:" + version);
        	return version;
        }
        else
        {
            version = extractVersionFromX_MIMEOLE();
            if (version != null) {
                logger.info("Outlook version determined:" + version);
            }
            else {
                logger.info("Can not determine outlook version, headers:" + MailUtils.dumpHeaders(this.message));

                // When neither header gives a version, Exchange mail defaults to "15" and
                // everything else returns null.
                if (isExchangeMail()) {
                    logger.info("This is an Exchange email, assuming that client is using an Outlook latest");
                    return OUTLOOK_VERSION_2013_OR_LATER;
                }

            }
            return version;
    	}
    	
    }

    /*
     * Returns the major version number from an X-Mailer header mentioning Outlook.
     */
    private String extractVersionFromX_MAILER() throws MessagingException
    {
        String x_mailers[] = message.getHeader( X_MAILER );
        if( x_mailers == null )
            return null;

        for (int i = 0; i < x_mailers.length; i++)
        {
        	String x_mailer = x_mailers[i];
        	x_mailer = x_mailer.toLowerCase();
	        // The value was lowercased, so "Outlook" in any case matches.
	        if( x_mailer.indexOf( "outlook" ) != -1 )
	        {
	        	Pattern re = Pattern.compile(OUTLOOK_X_MAILER_VERSION_REGEXP);
	    		Matcher matcher = re.matcher( x_mailer );
	    		// find() takes the first "digits.digits" pair; for "microsoft office outlook 12.0"
	    		// it returns "12".
	    		if( matcher.find() )
	    		{
	    			String version = matcher.group( 1 );
	    			return version;
	    		}
	        }
		}
    	
    	return null;
    }
    /*
	 * The header looks like this: X-MimeOLE: Produced By Microsoft MimeOLE V6.00.2900.2869
	 */
    private String extractVersionFromX_MIMEOLE() throws MessagingException {
        String x_mime_oles[] = message.getHeader(X_MIMEOLE );
        if( x_mime_oles == null )
            return null;

        for (int i = 0; i < x_mime_oles.length; i++) {
            String x_mime_ole = x_mime_oles[i];
            if (x_mime_ole == null) {
                continue;
            }

            x_mime_ole = x_mime_ole.toLowerCase();
            // The search text is lowercased too, since the header value has been lowercased.
            if (x_mime_ole.indexOf(("V6.00.2900.3198").toLowerCase()) != -1) {
                return OUTLOOK_VERSION_2003;
            }

            if (x_mime_ole.indexOf(("Microsoft Exchange V6.5").toLowerCase()) != -1) {
                return OUTLOOK_VERSION_2003;
            }
        }

        // Any X-MimeOLE header, even one matching neither string, results in "11".
        if (x_mime_oles.length > 0) {
            return QuoteUtils.OUTLOOK_VERSION_2003;
        }

        return null;
    }

	@Override
	public String toString()
	{
		return ReflectionToStringBuilder.toString(this);
	}
}
