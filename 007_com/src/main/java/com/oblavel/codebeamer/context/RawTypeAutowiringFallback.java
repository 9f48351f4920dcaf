package com.oblavel.codebeamer.context;

import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.ContextAnnotationAutowireCandidateResolver;

/**
 * Lets an injection point whose generic type no bean matches take the beans of its raw type, as the Spring
 * versions the code was written for did (they ignored generics when autowiring; e.g. a
 * {@code Renderer<AreaChartWidget>} is served by a {@code Renderer<AbstractRenderedWidget<AreaChartWidget>>}).
 * Qualifiers still choose among them, and where beans match the generic type only those count.
 */
public class RawTypeAutowiringFallback implements BeanFactoryPostProcessor {

	/**
	 * Replaces the candidate resolver of the bean factory before beans are autowired. The cast
	 * requires a DefaultListableBeanFactory.
	 */
	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
		((DefaultListableBeanFactory) beanFactory).setAutowireCandidateResolver(new ContextAnnotationAutowireCandidateResolver() {
			// Spring matches by full generic type first and retries with fallbackMatchAllowed only
			// when that found nothing. Returning true on the retry accepts beans whose raw type
			// fits.
			@Override
			protected boolean checkGenericTypeMatch(BeanDefinitionHolder bdHolder, DependencyDescriptor descriptor) {
				// a fallback match is asked for only when no bean matched the generic type
				return super.checkGenericTypeMatch(bdHolder, descriptor) || descriptor.fallbackMatchAllowed();
			}
		});
	}
}
