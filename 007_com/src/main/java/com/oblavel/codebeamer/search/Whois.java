package com.oblavel.codebeamer.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A class to interact with WHOIS servers.
 */
public class Whois {
    /**
     * Blank server or non-positive port fall back to the RIPE server on port 43.
     */
    private static final Logger log = Logger.getLogger(Whois.class);
    
    /** The default WHOIS server to query */
    private static final String DEFAULT_SERVER = "whois.ripe.net";

    /** Standard WHOIS port */
    private static final int DEFAULT_PORT = 43;

    /** The name of header when the WHOIS provide info about other WHOIS service */
    private static final String REFERRAL_SERVER = "ReferralServer";

    /** WHOIS server to query */
    private String server = null;

    /** port to use for the connection */
    private int port = -1;
    
    public Whois() {
    	this(null, -1);
    }
    
    public Whois(String server) {
    	this(server, -1);
    }

    public Whois(String server, int port) {
    	this.server = StringUtils.trimToNull(server);
    	if(this.server == null) this.server = DEFAULT_SERVER;
    	
    	this.port = port;
    	if (this.port <= 0) this.port = DEFAULT_PORT;
    }

    /**
     * Perform the WHOIS request.
     *
     * @param query What to ask
     * @return The response as a map of the response fields
     */
    public Map<String, String> query(String query) throws IOException {
        String address = null;
        try {
            // Resolves a host name to its IP text. Any failure keeps the query as given.
            address = new String(InetAddress.getByName(query).getHostAddress());
            // use the ip address to perform the query instead of the hostname
            query = address;
        } catch(Throwable e) {
            // insignificant problem
        }
        
        log.debug("Query <" + query + ">");
        // For an e-mail address, only the part after the last '@' is queried.
        if (StringUtils.indexOf(query, '@') != -1) {
        	query = StringUtils.substringAfterLast(query, "@");
        }
        query = StringUtils.trimToNull(query);
        // A query that is blank after trimming returns null without connecting.
        if (query == null) {
        	return null;
        }

        // Keeps field order. A repeated field name keeps only its last value.
        Map<String, String> result = new LinkedMap();
        Socket connection = new Socket();
        // Connect timeout is 2000 ms. Reads have no timeout, so a silent server can block.
        connection.connect(new InetSocketAddress(server, port), 2000);
        try {
	        PrintStream out = new PrintStream(connection.getOutputStream());
	        try {
		        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		        try {
			        out.println(query);
		
			        String line;
			        while ((line = in.readLine()) != null) {
			        		if (log.isDebugEnabled()) {
			        				log.debug("Read: " + line);
			        		}
	
			            int off = line.indexOf(":");
			            // Lines starting with '#' or '%' are comments, and lines without a name
			            // before ':' are skipped.
			            if (off > 0 && !line.startsWith("#") && !line.startsWith("%")) {
			                String name = line.substring(0, off).trim();
			                String value = line.substring(off + 1).trim();
			                if (value.length() > 0) {
			                    result.put(name, value);
			                }
			            }
			        }
	
			        // check if there is a referral information
			        Map<String, String> referralResult = null;
			        String referralServer = result.get(REFERRAL_SERVER);
			        if (referralServer != null) {
			        	try {
				        		URI url = new URI(referralServer);
				        		if ("whois".equalsIgnoreCase(url.getScheme())) {
				        			// A URL with no port gives -1, which the constructor turns
				        			// into port 43.
				        			Whois whois = new Whois(url.getHost(), url.getPort());
				        			referralResult = whois.query(query);
				        		}
			        	} catch (IOException ex) {
			        			log.warn(ex.getMessage());
			        	} catch (URISyntaxException ex) {
			        			log.warn(ex.getMessage());
			        	}
			        }
			        if (referralResult != null) {
			        	// A referral answer replaces the local one completely. Referral I/O errors
			        	// only log and keep the local result.
			        	result = referralResult;
			        }
		        } finally {
		        		in.close();
		        }
	        } finally {
	        		out.close();
	        }
        } finally { 
        		connection.close();
        }
        return result;
    }
}
