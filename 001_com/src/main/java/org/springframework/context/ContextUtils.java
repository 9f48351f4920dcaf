package org.springframework.context;

import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.security.PostInstallFilterChainProxy;
import com.oblavel.codebeamer.servlet.CodeBeamerDispatcher;

import javax.servlet.ServletContext;

import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.filter.GenericFilterBean;

/**
 * This class contains the functions of spring context which are needed to restart the context.
 */
public class ContextUtils {

	private static final String DEFAULT_SPRING_CONFIG_PARAM = "defaultConfigLocation";
	private static final String INSTALL_SPRING_CONFIG_PARAM = "installConfigLocation";

	/**
	 * Function to restart the spring context given as parameter and its parent (root) context.
	 * 
	 * @param applicationContext the dispatcher application context, whose parent is the root context
	 */
	public static void restartContext(ApplicationContext applicationContext) throws Exception {
		if (applicationContext == null) {
			throw new Exception("The applicationcontext cannot be null!");
		}

		ApplicationContext parent = applicationContext.getParent();
		if (parent == null) {
			throw new Exception("The spring dispatcher application context should be specified! The specified application context doesn't have parent context");
		}

		// The dispatcher servlet supplies the config location used to refresh the child context.
		CodeBeamerDispatcher servlet = CodeBeamerDispatcher.getInstance();
		if (servlet == null) {
			throw new Exception("Request not contain the reference to dispatcher serlet!");
		}
		
		// Both contexts must be configurable, because their config locations are replaced before
		// refreshing.
		if (!(parent instanceof ConfigurableWebApplicationContext) || !(applicationContext instanceof ConfigurableWebApplicationContext)) {
			throw new Exception("Root or dispatcher application context is not configurable, the context cannot be restarted!");
		}
		ConfigurableWebApplicationContext context = (ConfigurableWebApplicationContext) parent;
		ConfigurableWebApplicationContext webApplicationContext = (ConfigurableWebApplicationContext) applicationContext;
		
		// The proxy is fetched before the refresh, so this is the instance the servlet filter
		// already holds. After the refresh it gets the delegate from the new context.
		Object securityFilterChainProxy = context.getBean("springSecurityFilterChainProxy");
		
		//Refresh the root context with the default config location, then the dispatcher context with the servlet's config location.
		context.setConfigLocation(context.getServletContext().getInitParameter(DEFAULT_SPRING_CONFIG_PARAM));
		// The root context is refreshed first because the dispatcher context resolves beans
		// through it as its parent.
		context.refresh();
		// The dispatcher keeps the servlet's own config location, so only the root context
		// switches configuration.
		webApplicationContext.setConfigLocation(servlet.getContextConfigLocation());
		webApplicationContext.refresh();

		//Sending the contextClosed and the contextRefreshed events to update the spring context references in the event multicaster.
		EventMulticaster bean = context.getBean(EventMulticaster.class);
		// Both events carry the refreshed root context, so the multicaster drops its old
		// references and then picks up the new ones.
		bean.onApplicationEvent(new ContextClosedEvent(context));
		bean.onApplicationEvent(new ContextRefreshedEvent(context));

		//Rebuild the references in the postInstallFilterChainProxy to restore its filterchain delegate.
		if (securityFilterChainProxy != null && securityFilterChainProxy instanceof PostInstallFilterChainProxy) {
			Object filterProxy = context.getBean("springSecurityFilterChain");
			if (filterProxy != null && securityFilterChainProxy instanceof GenericFilterBean) {
				((PostInstallFilterChainProxy)securityFilterChainProxy).setDelegate((GenericFilterBean)filterProxy);
			}
		}
	}
	
	/**
	 * Points the root context at the installation or the default configuration, read from servlet
	 * init parameters. This only sets the location; the caller must refresh for it to take effect.
	 */
	public static void setRootContextConfiguration(ConfigurableWebApplicationContext rootContext, boolean isInstallationRunning) {
		ServletContext servletContext = rootContext.getServletContext();
		if (isInstallationRunning) {
            rootContext.setConfigLocation(servletContext.getInitParameter(INSTALL_SPRING_CONFIG_PARAM));
        } else {
        	rootContext.setConfigLocation(servletContext.getInitParameter(DEFAULT_SPRING_CONFIG_PARAM));
        }
	}
}
