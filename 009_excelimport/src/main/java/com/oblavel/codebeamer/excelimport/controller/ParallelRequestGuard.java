package com.oblavel.codebeamer.excelimport.controller;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker read at runtime by ExportCallCounterAspect to cap concurrent calls.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ParallelRequestGuard {

}
