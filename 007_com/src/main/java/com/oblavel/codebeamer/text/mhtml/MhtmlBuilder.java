package com.oblavel.codebeamer.text.mhtml;

import com.oblavel.codebeamer.mail.MailSessionCache;
import com.oblavel.codebeamer.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.springframework.core.io.InputStreamSource;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.security.util.InMemoryResource;

public class MhtmlBuilder extends MimeMessageHelper {

	private static final Logger logger = Logger.getLogger(MhtmlBuilder.class);
	
		/**
	     * Create a new MhtmlBuilder with a plain {@link MimeMessage} behind.
	     * @see MimeMessageHelper#MimeMessageHelper(MimeMessage, int, String)
	     * @see javax.mail.internet.MimeMessage#MimeMessage(javax.mail.Session)
	     */
	    public MhtmlBuilder() throws MessagingException {
			// Every builder starts from a message built on the cached mail session.
			this(createMimeMessage());
		}

		/**
	     * Create a new MhtmlBuilder for the given MimeMessage,
	     * using a multipart "related" message.
	     * @param mimeMessage the mime message to work on
	     * @throws MessagingException
	     * @see MimeMessageHelper#MULTIPART_MODE_RELATED
	     */
	    public MhtmlBuilder(MimeMessage mimeMessage) throws MessagingException {
	        // Related mode keeps the html and its inline images in one multipart/related body,
	        // which MHTML needs.
	        super(mimeMessage, MULTIPART_MODE_RELATED, "UTF-8");
	    }
	 
	    /**
	     * Applies some html and images and builds the messages
	     * @param html                                 <-- The html to add
	     * @param imagesToConvert   <content-id,content>
	     * @throws MessagingException
	     */
	    public MhtmlBuilder(String html, Map<String, byte[]> imagesToConvert) throws MessagingException {
	    	this();
	    	addHtmlPart("index.html", html);
	    	// Each map key becomes the Content-ID and Content-Location of its image part, so html
	    	// references must use the same keys.
	    	for (String key : imagesToConvert.keySet()) {
	    		byte[] imageData = imagesToConvert.get(key);
	    		addInlineBinary(key, imageData);
	    	}
	    }
	 
	    /**
		 * Creates a new MimeMessage.
		 * The javax.mail.Session instance is fetched from {@link MailSessionCache}
		 * @see javax.mail.internet.MimeMessage#MimeMessage(javax.mail.Session)
		 */
		protected static MimeMessage createMimeMessage() {
		    return new MimeMessage(MailSessionCache.getInstance().getSession(null));
		}
	    
	    public void addHtmlPart(String contentId, String html) throws MessagingException {
	    	addHtmlPart(contentId, convertStringToResource(html));
	    }
	     
	    public void addHtmlPart(String contentId, InputStreamSource inputStreamSource) throws MessagingException {
	    	addTextPart(contentId, inputStreamSource, "text/html");
	    }
	 
	    /**
	     * A null source is logged and skipped rather than failing the whole build.
	     */
	    public void addTextPart(final String contentId, InputStreamSource inputStreamSource, String contentType) throws MessagingException {
	    	if (inputStreamSource == null) {
	    		logger.warn("Can not add null resource, ignoring contentId:"+contentId+", contentType:"+contentType);
	    		return;
	    	}
	    	// The charset is appended to the content type so readers decode text parts with the
	    	// same encoding used to turn strings into bytes.
	    	addInline(contentId, inputStreamSource, contentType+"; charset=\""+getEncoding()+"\"");
	    }
	 
	    public InputStreamSource convertStringToResource(String s) throws MessagingException {
	    	try {
	    		if (s == null)
	    			return null;
	    		// Bytes are taken in the helper's encoding ("UTF-8" from the constructor),
	    		// matching the charset declared in addTextPart.
	    		return new InMemoryResource(s.getBytes(getEncoding()));
	    	}
	    	catch(UnsupportedEncodingException ex) {
	    		throw new MessagingException(ex.getMessage(), ex);
	    	}
	    }
	    
	    public void addInlineBinary(final String contentId, byte[] data) throws MessagingException {
	    	addInline(contentId, asResource(contentId,data));
	    }
	    
	    public void addAttachment(final String contentId, byte[] data) throws MessagingException {
	    	addAttachment(contentId, asResource(contentId,data));
	    }
	    
	    /**
	     * The filename is the content id because the inherited addInline derives the DataSource
	     * name from the resource filename.
	     */
	    private InMemoryResource asResource(final String contentId, byte[] data) {
	    	InMemoryResource resource = new InMemoryResource(data) {
	    		// hack. we set the filename here to use it for the DataSource in addInline
	    		@Override
	    		public String getFilename() { return contentId;};
	    	};
	    	return resource;
	    }
	    
	    private final String HEADER_CONTENT_ID = "Content-ID";
	    
	    /**
	     * Needs to be overwritten to set the Content-ID header (in order to let JavaMail.Session to set the Content-Location correctly)
	     * 
	     * @see MimeMessageHelper.addInline()
	     */
	    @Override
		public void addInline(String contentId, DataSource dataSource) throws MessagingException {
	    	// The inherited method writes the Content-ID in its own format; the headers are then
	    	// overwritten on the part just added, which is the last body part.
	    	super.addInline(contentId, dataSource);
	    	// now replace the value
	    	BodyPart part = getLastBodyPart();
	    	// let the JavaMail.Session change the Content-Location inside the getContent() method
	    	part.setHeader(HEADER_CONTENT_ID, contentId);
	    	// now use the content-id in the content-location
	    	part.setHeader("Content-Location", contentId);
	    }

		/**
		 * Valid only right after a part is added; on an empty multipart the index would be -1.
		 */
		private BodyPart getLastBodyPart() throws IllegalStateException, MessagingException {
			return getMimeMultipart().getBodyPart(getMimeMultipart().getCount()-1);
		}
	    
	    public String createMHTML() throws IOException, MessagingException {

	    	ByteArrayOutputStream out = new ByteArrayOutputStream(10000);
	    	MimeMessage mimeMessage = getMimeMessage();
	    	mimeMessage.writeTo(out);
	    	// Decoded with the platform default charset, which matches the MIME output as long as
	    	// that output stays ASCII.
	    	String mhtml = new String(out.toByteArray());

			mhtml = Common.fixLineEndings(mhtml, false);

	    	return mhtml;
		}
	    
	    public void addCss(String contentId, String content) throws MessagingException {
	    	addTextPart(contentId, convertStringToResource(content), "text/css");
	    }

}
