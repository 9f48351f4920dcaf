package com.oblavel.codebeamer.excelimport.controller;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;

@Aspect
@Configuration
public class ExportCallCounterAspect {

    private static final Logger logger = LogManager.getLogger(ExportCallCounterAspect.class);

    private final AtomicLong callCounter = new AtomicLong(0);

    @Value("${rest.import.maxRequests}")
    private long maxCall;

    /**
     * Caps concurrent calls to methods marked with ParallelRequestGuard at maxCall, taken from
     * rest.import.maxRequests.
     */
    @Around("@annotation(ParallelRequestGuard)")
    public Object aroundAdvice(ProceedingJoinPoint joinPoint) throws Throwable {
        final long currentNumberOfCalls = callCounter.get();
        // The check and the increment are separate steps, so concurrent requests that read the
        // same count can all pass and briefly exceed maxCall.
        if (currentNumberOfCalls < maxCall) {
            try {
                callCounter.incrementAndGet();
                return joinPoint.proceed();
            } finally {
                // Decremented in finally, so a failed call still releases its slot.
                callCounter.decrementAndGet();
            }
        }

        String message = "Exceeded max calls, current: " + currentNumberOfCalls + ", max: " + maxCall;
        logger.info(message);
        HttpErrorUtils.sendError(HttpStatus.TOO_MANY_REQUESTS, message);
        // A rejected call answers 429 with the message and returns null instead of running the
        // method.
        return null;
    }

}
