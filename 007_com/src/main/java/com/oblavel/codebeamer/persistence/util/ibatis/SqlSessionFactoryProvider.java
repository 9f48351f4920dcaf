package com.oblavel.codebeamer.persistence.util.ibatis;

import com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.core.io.Resource;

/**
 * Initializes a {@link VelocityContext Velocity context} from the database dialect and
 * renders the MyBatis mapper files with it, so SQL statements are localized according
 * to the used DBMS.
 */
public class SqlSessionFactoryProvider extends SqlSessionFactoryBean {
    /**
     * Logger for this class.
     */
    public static final Logger logger = Logger.getLogger(SqlSessionFactoryProvider.class);

    /**
     * The {@link TemplateRenderer Velocity template} renderer.
     */
    private TemplateRenderer templateRenderer;

    /**
     * The Velocity context used to render SQL statements.
     */
    private VelocityContext context;

    /**
     * Sets the used DB provider.
     * 
     * @param databaseProvider Defines certain used SQL keywords.
     */
    public void setDatabaseProvider(DatabaseProvider databaseProvider) {
        // A null provider leaves the context unset, and then the proxies return the mapper files
        // unrendered.
        if (databaseProvider != null) {
            this.context = new VelocityContext(databaseProvider.getDialect());
        }
    }

    /**
     * Sets the template renderer.
     * 
     * @param templateRenderer The template renderer.
     */
    public void setTemplateRenderer(TemplateRenderer templateRenderer) {
        this.templateRenderer = templateRenderer;
    }

    /**
     * Sets the Mybatis SQL mapping XML files, wrapping each in a localizing proxy
     * and dropping locations with a duplicate file name.
     * 
     * @see org.mybatis.spring.SqlSessionFactoryBean#setMapperLocations(org.springframework.core.io.Resource[])
     */
    @Override
    public void setMapperLocations(Resource[] mapperLocations) {
        if (mapperLocations != null && mapperLocations.length > 0) {
            // Duplicates are detected by file name only, so two different paths ending in the same
            // file name collapse to the first one.
            Set<String> filenames = new HashSet<String>(mapperLocations.length);

            for (int i = 0; i < mapperLocations.length; i++) {
                if (mapperLocations[i] != null) {
                    String filename = mapperLocations[i].getFilename();

                    // Only the first location with a given file name is wrapped; later ones are
                    // set to null in place, so the array keeps its length and may hold null
                    // entries.
                    if (filenames.add(filename)) {
                        // The proxy implements only the Resource interface, so code that casts the
                        // location to a concrete Resource class would fail.
                        mapperLocations[i] =
                                (Resource) Proxy.newProxyInstance(Resource.class.getClassLoader(),
                                        new Class<?>[] { Resource.class }, new ResourceLocalizer(mapperLocations[i]));
                    } else {
                        logger.warn("Ignoring duplicate Mapper location: " + mapperLocations[i]);
                        mapperLocations[i] = null;
                    }
                }
            }
        }

        super.setMapperLocations(mapperLocations);
    }

    /**
     * Wraps an existing {@link Resource Spring Resource} with a proxy that overrides
     * {@link Resource#getInputStream() Resource.getInputStream()} to implement SQL
     * localization logic by rendering SQL templates with contents from DBMS specific
     * configurations.
     */
    class ResourceLocalizer implements InvocationHandler {
        private Resource resource;

        /**
         * Wraps the resource.
         */
        public ResourceLocalizer(Resource resource) {
            this.resource = resource;
        }

        /**
         * Returns the {@link Resource#getInputStream() input stream} of the enclosed
         * {@link Resource Resource} after rendering it with the {@link TemplateRenderer TemplateRenderer}.
         * 
         * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method,
         *      java.lang.Object[])
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Every call except getInputStream is passed straight through to the wrapped resource.
            Object result = method.invoke(resource, args);

            // The renderer and context are read on each call rather than at wrap time, so setter
            // order relative to setMapperLocations does not matter.
            if (method.getName().equals("getInputStream") && (result instanceof InputStream)
                    && templateRenderer != null && context != null) {
                try {
                    // The whole mapper is read into memory and rendered as UTF-8, so mapper files
                    // must be UTF-8 encoded.
                    TemplateRenderer.Parameters renderParams = new TemplateRenderer.Parameters(null, true);
                    String localized =
                            templateRenderer.render(new InputStreamReader((InputStream) result, "UTF-8"), context,
                                    renderParams);

                    result = new ByteArrayInputStream(localized.getBytes("UTF-8"));
                } catch (Throwable ex) {
                    // Errors are only logged, so a failed render leaves MyBatis parsing whatever
                    // is left of the original stream.
                    logger.error("Localizing " + resource + " failed", ex);
                }
            }

            return result;
        }
    }
}
