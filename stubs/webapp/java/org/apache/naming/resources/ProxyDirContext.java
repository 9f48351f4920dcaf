/*
 * Stand-in for Tomcat 7's org.apache.naming.resources.ProxyDirContext (removed in Tomcat 8), which wrapped the
 * directory context that Tomcat 7's DefaultServlet/WebdavServlet kept as their "resources". In Tomcat 9 those
 * servlets keep a WebResourceRoot there, so this stand-in is that root: it serves the wrapped context's entries
 * (attributes, listings, content streams, new files and folders) to them. Besides, only the members the web
 * application calls (lookup, rename, unbind), handed to the wrapped context. Lives with the web application's
 * sources because it needs the Tomcat 9 API.
 */
package org.apache.naming.resources;

import java.io.InputStream;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.jar.Manifest;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.catalina.WebResource;
import org.apache.catalina.webresources.AbstractResource;
import org.apache.catalina.webresources.EmptyResource;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class ProxyDirContext extends StandardRoot {

	private static final Log log = LogFactory.getLog(ProxyDirContext.class);

	private final DirContext dirContext;

	/**
	 * @param env the wrapped context's environment (Tomcat 7 keyed its cache with it; this stand-in keeps no cache)
	 * @param dirContext the wrapped context
	 */
	public ProxyDirContext(Hashtable<String, Object> env, DirContext dirContext) {
		this.dirContext = dirContext;
	}

	public Object lookup(String name) throws NamingException {
		return dirContext.lookup(name);
	}

	public void rename(String oldName, String newName) throws NamingException {
		dirContext.rename(oldName, newName);
	}

	public void unbind(String name) throws NamingException {
		dirContext.unbind(name);
	}

	/**
	 * Tomcat's StandardRoot rejects any call before the root is started, and any path that is
	 * empty or does not start with "/". This override checks neither and hands the path unchanged
	 * to the wrapped context.
	 */
	@Override
	public WebResource getResource(String path) {
		try {
			Attributes attrs = dirContext.getAttributes(path);
			return new DirContextResource(path, attrs instanceof ResourceAttributes ? (ResourceAttributes) attrs : new ResourceAttributes(attrs));
		} catch (NamingException ex) {
			return new EmptyResource(this, path);
		}
	}

	@Override
	public String[] list(String path) {
		List<String> names = new ArrayList<String>();
		try {
			for (NamingEnumeration<NameClassPair> e = dirContext.list(path); e.hasMore();) {
				names.add(e.next().getName());
			}
		} catch (NamingException ex) {
			log.debug("list(" + path + ") failed", ex);
		}
		return names.toArray(new String[names.size()]);
	}

	@Override
	public WebResource[] listResources(String path) {
		String[] names = list(path);
		WebResource[] result = new WebResource[names.length];
		String prefix = path.endsWith("/") ? path : path + "/";
		for (int i = 0; i < names.length; i++) {
			result[i] = getResource(prefix + names[i]);
		}
		return result;
	}

	@Override
	public boolean mkdir(String path) {
		try {
			dirContext.createSubcontext(path);
			return true;
		} catch (NamingException ex) {
			log.debug("mkdir(" + path + ") failed", ex);
			return false;
		}
	}

	/**
	 * Binds new content, or rebinds it if the entry exists, as Tomcat 7's PUT did.
	 */
	@Override
	public boolean write(String path, InputStream is, boolean overwrite) {
		boolean exists = getResource(path).exists();
		if (exists && !overwrite) {
			return false;
		}
		try {
			if (exists) {
				dirContext.rebind(path, new Resource(is));
			} else {
				dirContext.bind(path, new Resource(is));
			}
			return true;
		} catch (NamingException ex) {
			log.debug("write(" + path + ") failed", ex);
			return false;
		}
	}

	/**
	 * An existing entry of the wrapped context, described by its attributes; its content is looked up when read.
	 */
	private class DirContextResource extends AbstractResource {

		private final ResourceAttributes attrs;

		DirContextResource(String path, ResourceAttributes attrs) {
			super(ProxyDirContext.this, path);
			this.attrs = attrs;
		}

		@Override
		public long getLastModified() {
			Date date = attrs.getLastModifiedDate();
			return date != null ? date.getTime() : 0L;
		}

		@Override
		public boolean exists() {
			return true;
		}

		@Override
		public boolean isVirtual() {
			return false;
		}

		@Override
		public boolean isDirectory() {
			return attrs.isCollection();
		}

		@Override
		public boolean isFile() {
			return !attrs.isCollection();
		}

		@Override
		public boolean delete() {
			try {
				unbind(getWebappPath());
				return true;
			} catch (NamingException ex) {
				return false;
			}
		}

		@Override
		public String getName() {
			String path = getWebappPath();
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			return path.substring(path.lastIndexOf('/') + 1);
		}

		@Override
		public long getContentLength() {
			return isDirectory() ? -1L : attrs.getContentLength();
		}

		@Override
		public String getCanonicalPath() {
			return null;
		}

		@Override
		public boolean canRead() {
			return true;
		}

		/**
		 * The content is given as a stream only.
		 */
		@Override
		public byte[] getContent() {
			// Tomcat's own file resources return the bytes of a readable file here. This one gives
			// null for every entry, so a caller must read the content through getInputStream.
			return null;
		}

		@Override
		public long getCreation() {
			Date date = attrs.getCreationDate();
			return date != null ? date.getTime() : getLastModified();
		}

		@Override
		public URL getURL() {
			return null;
		}

		@Override
		public URL getCodeBase() {
			return null;
		}

		@Override
		public Certificate[] getCertificates() {
			return null;
		}

		@Override
		public Manifest getManifest() {
			return null;
		}

		@Override
		protected InputStream doGetInputStream() {
			try {
				Object entry = lookup(getWebappPath());
				return entry instanceof Resource ? ((Resource) entry).streamContent() : null;
			} catch (Exception ex) {
				log.debug("reading " + getWebappPath() + " failed", ex);
				return null;
			}
		}

		@Override
		protected Log getLog() {
			return log;
		}
	}
}
