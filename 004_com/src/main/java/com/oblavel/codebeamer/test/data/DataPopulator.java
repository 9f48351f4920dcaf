/*
 * Loads seed data into the database from an XML file, driven by Commons Digester. A caller first
 * calls init, which sets up logging and security and keeps the Spring context. It may then clear
 * existing projects and users, and finally calls populate with a stream. populate maps each XML
 * element to a DTO and hands it to one shared SetPropertiesAndPersistRule. main strings these
 * steps together from command-line flags, using the bundled initial-data.xml when no path is
 * given.
 */
package com.oblavel.codebeamer.test.data;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ForumTypeDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.security.Security;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.data.converter.EscapedStringConverter;
import com.oblavel.codebeamer.test.data.converter.NameToDtoConverter;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DatePropertyConverter;
import com.oblavel.codebeamer.wiki.WikiBootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockServletContext;

public class DataPopulator {

	private static final Logger log = Logger.getLogger(DataPopulator.class);

	private static final ProjectDao projectDao = ProjectDaoImpl.getInstance();
	
	private static final UserDao userDao = UserDaoImpl.getInstance();

	/**
	 * Eager singleton; main reaches every step through getInstance(), so init and populate work on
	 * the same applicationContext.
	 */
	private static final DataPopulator instance = new DataPopulator();

	/**
	 * Set by init and read in populate to autowire the persist rule, so init must run before
	 * populate.
	 */
	private ApplicationContext applicationContext;

	public static DataPopulator getInstance() {
		return instance;
	}
	
    /**
     * Flag matching ignores case, so "-DropProjects" works too. Only the first non-flag argument
     * becomes the data file path; any later ones are ignored.
     */
    public static void main(String [] args) throws Exception {
    	
    	// Parse command line arguments
    	boolean dropProjects = false;
    	boolean dropUsers = false;
    	String path = null;
    	for (int i = 0; i < args.length; i++) {
    		if (args[i].equalsIgnoreCase("-dropprojects")) {
    			dropProjects = true;
    		} else if (args[i].equalsIgnoreCase("-dropusers")) {
    			dropUsers = true;
    		} else {
    			if (path == null) {
    				path = args[i];
    			}
    		}
    	}

    	// An empty anonymous subclass is created only to borrow the test base class's application
    	// context.
    	ApplicationContext ctx = new AbstractCodeBeamerTests() {}.getApplicationContext();
    	
        getInstance().init(ctx);
        // Drops run before populate, so the file is loaded into emptied tables rather than merged
        // with old rows.
        if (dropProjects) {
        	getInstance().dropProjects();
        }
        if (dropUsers) {
        	getInstance().dropUsers();
        }
        // With no path argument, the classpath resource is read; if that resource is missing, the
        // stream is null and populate throws NullPointerException.
        InputStream in = path != null ? new FileInputStream(path) : DataPopulator.class.getResourceAsStream("/com/oblavel/codebeamer/test/data/initial-data.xml");
        getInstance().populate( in, false);
        getInstance().close();
    }

    /**
     * Configure Log4J for test execution.  
     */
	public static void configureTestLog4J() {
		String LOG4J_PROPERTIES_RESOURCE = "log4j.properties";
		// Looks up log4j.properties through the thread's context class loader rather than this
		// class's own loader.
		InputStream propsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(LOG4J_PROPERTIES_RESOURCE);
		Properties props = new Properties();
		
		boolean configuredFromProperties = false;
		// An IOException while loading leaves configuredFromProperties false, so a partly read
		// file is replaced by the console defaults below.
		if (propsStream != null) {
			try {
				props.load(propsStream);
				configuredFromProperties = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		
		// Fallback setup: INFO level and above goes to stdout with a pattern of elapsed ms, level,
		// logger, NDC and message.
		if (!configuredFromProperties) {
			props.put("log4j.rootLogger", "INFO, stdout");
			props.put("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
			props.put("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
			props.put("log4j.appender.stdout.layout.ConversionPattern", "%-4r %-5p %c %x - %m%n");
		}
		
		PropertyConfigurator.configure(props);
		// Both outcomes are reported at error level, so the message shows up whatever threshold
		// the loaded configuration sets.
		if (configuredFromProperties) {
			log.error("Log4j configured from log4j.properties on the classpath.");
		} else {
			log.error("Can not find log4j.properties on classpath, configured with defaults.");
		}
	}

    public void init(ApplicationContext ctx) throws Exception {
    	configureTestLog4J();
    	
		this.applicationContext = ctx;
		
		// Security is initialised against a plain MockServletContext, while the wiki bootstrap
		// gets one built by MockObjectFactory.
		MockServletContext servletCtx = new MockServletContext();
		
        Security.init(servletCtx);
        WikiBootstrap.getInstance().setServletContext(MockObjectFactory.createServletContext());
    }
    
    public void close() throws Exception {
    }
    
    /**
     * Deletes every project row by id, then clears the contents of the repository's docs
     * directory, leaving the docs directory itself in place.
     */
    public void dropProjects() {
        List projects = projectDao.findAll();
        Iterator it = projects.iterator();
        while(it.hasNext()) {
            ProjectDto project = (ProjectDto)it.next();
            projectDao.delete(project.getId());
        }
        
        // project documents are outside database put, remove them as well 
        File docsDir = new File(CBPaths.getInstance().getRepositoryDir(), "docs");
        if(docsDir.exists()) {
        	File[] docsDirChildren = docsDir.listFiles();
        	// listFiles returns null on an I/O error or when the path is not a directory; the loop
        	// condition then ends the loop without iterating.
        	for (int i = 0; docsDirChildren != null && i < docsDirChildren.length; i++) {
				Common.rmdir(docsDirChildren[i]);
			}
        }
    }
    
    public void dropUsers() {
		List users = userDao.findAll();
		Iterator it = users.iterator();
		while (it.hasNext()) {
			UserDto user = (UserDto) it.next();
			// Each user is deleted except the single account whose name equals this literal, which
			// survives every drop.
			if (user.getName().equals("bond")) {
				continue;
			}
			userDao.delete(user);
		}
	}
    
    /**
     * throwException decides whether a parse failure reaches the caller or is only logged. Either
     * way the stream is closed before returning.
     */
    public void populate(InputStream in, boolean throwException) throws Exception {
    	if (in == null) {
			throw new NullPointerException("InputStream is null");
    	}
        Digester digester = new Digester();
        // Validating mode makes the parser check the document against the DTD it declares.
        digester.setValidating(true);
        
        // These converters go into BeanUtils' shared registry, so they stay in force for the whole
        // JVM after this call. The NameToDtoConverter registrations let XML attributes that name
        // an entity fill DTO-typed properties.
        ConvertUtils.register(new DatePropertyConverter(), Date.class);
		ConvertUtils.register(new EscapedStringConverter(), String.class);
		ConvertUtils.register(new NameToDtoConverter(), ArtifactDto.class);
		ConvertUtils.register(new NameToDtoConverter(), ForumDto.class);
		ConvertUtils.register(new NameToDtoConverter(), ForumTypeDto.class);
		ConvertUtils.register(new NameToDtoConverter(), ProjectDto.class);
		ConvertUtils.register(new NameToDtoConverter(), RoleDto.class);
		ConvertUtils.register(new NameToDtoConverter(), TrackerDto.class);
		ConvertUtils.register(new NameToDtoConverter(), TrackerChoiceOptionDto.class);
		ConvertUtils.register(new NameToDtoConverter(), TrackerItemDto.class);
		ConvertUtils.register(new NameToDtoConverter(), TrackerTypeDto.class);
		ConvertUtils.register(new NameToDtoConverter(), UserDto.class);
		ConvertUtils.register(new NameToDtoConverter(), NamedDto.class);
        
        // One rule instance serves every pattern below, so the autowiring and the throwException
        // setting apply to each element kind alike.
        SetPropertiesAndPersistRule setPropertiesAndPersistRule = new SetPropertiesAndPersistRule();
        ControllerUtils.autoWire(setPropertiesAndPersistRule, this.applicationContext);
        setPropertiesAndPersistRule.setThrowException(throwException);
        
        // For each pattern, addObjectCreate pushes a new DTO when the element opens; the shared
        // rule then sets its properties and persists it. Nesting in the XML matches nesting here;
        // for example, a member element only matches inside a project element.
        digester.addObjectCreate("initialData/user", UserDto.class);
        digester.addRule("initialData/user", setPropertiesAndPersistRule);
        
        digester.addObjectCreate("initialData/project", ProjectDto.class);
        digester.addRule("initialData/project", setPropertiesAndPersistRule);
        
        digester.addObjectCreate("initialData/project/member", GroupUserRoleDto.class);
        digester.addRule("initialData/project/member", setPropertiesAndPersistRule);
        
        digester.addObjectCreate("*/artifact", ArtifactDto.class);
        digester.addRule("*/artifact", setPropertiesAndPersistRule);

        digester.addObjectCreate("*/wikiPage", WikiPageDto.class);
        digester.addRule("*/wikiPage", setPropertiesAndPersistRule);

        digester.addObjectCreate("initialData/project/tracker", TrackerDto.class);
        digester.addRule("initialData/project/tracker", setPropertiesAndPersistRule);
        
        digester.addObjectCreate("initialData/project/tracker/trackerItem", TrackerItemDto.class);
        digester.addRule("initialData/project/tracker/trackerItem", setPropertiesAndPersistRule);
        
        // Comments and attachments of tracker items are both built as ArtifactDto; only their
        // element paths differ.
        digester.addObjectCreate("initialData/project/tracker/trackerItem/trackerItemComment", ArtifactDto.class);
        digester.addRule("initialData/project/tracker/trackerItem/trackerItemComment", setPropertiesAndPersistRule);
        
        digester.addObjectCreate("initialData/project/tracker/trackerItem/trackerItemAttachment", ArtifactDto.class);
        digester.addRule("initialData/project/tracker/trackerItem/trackerItemAttachment", setPropertiesAndPersistRule);
        
        digester.addObjectCreate("initialData/project/forum", ForumDto.class);
        digester.addRule("initialData/project/forum", setPropertiesAndPersistRule);
        
        digester.addObjectCreate("initialData/project/forum/forumPost", ForumPostDto.class);
        digester.addRule("initialData/project/forum/forumPost", setPropertiesAndPersistRule);
        
        try {
            // The parse runs as a Callable handed to EventMulticaster.silent, not by calling
            // digester.parse directly.
            EventMulticaster.getInstance().silent(new DigesterRun(digester, in));
        } catch (Exception ex) {
            log.error("Unable to digest data to populate", ex);
            // When throwException is false, the error is logged and its stack trace printed, and
            // populate returns normally.
            if(throwException) {
            	throw ex;
            }
            else {
            	ex.printStackTrace();
            }
        }
        finally {
	        // The stream is closed here on both success and failure. A close error is only logged,
	        // so it never hides an exception rethrown above.
	        try {
		        	in.close();
		    } catch(Exception ex) {
		    	log.error("Unable to close data to populate input stream", ex);
		    }
        }
    }
    
    /**
     * Wraps one digester.parse call on the given stream so it fits the Callable<Void> shape; call
     * returns null once parsing finishes.
     */
    static class DigesterRun implements Callable<Void> {
    	private Digester digester;
    	private InputStream input;
    	
    	public DigesterRun(Digester digester, InputStream input) { this.digester = digester; this.input = input; }
    	public Void call() throws Exception {
    		this.digester.parse(this.input);
    		return null;
    	}
    }
}
