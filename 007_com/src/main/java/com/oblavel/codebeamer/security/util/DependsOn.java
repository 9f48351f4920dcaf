/*
 * Marks an interceptor class with the interceptor classes it needs; it is kept at runtime so
 * InterceptingRequestFactory.setInterceptorChain can add those classes, and theirs in turn, to a
 * server's chain.
 */
package com.oblavel.codebeamer.security.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.http.client.ClientHttpRequestInterceptor;

/**
 * An annotation used on the ClientHttpRequestInterceptor classes.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DependsOn {
	Class<? extends ClientHttpRequestInterceptor>[] value() default {};
}
