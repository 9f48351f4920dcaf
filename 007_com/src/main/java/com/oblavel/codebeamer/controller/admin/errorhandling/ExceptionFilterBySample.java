/*
 * Provides Predicate<Throwable> matchers that search an exception's whole causal chain. An
 * ExceptionFilterBySample is itself a list of sample exceptions. It matches when some exception in
 * the chain is an instance of a sample's class and, unless ignoreMessage is set, that exception's
 * message contains the sample's message. The static isExceptionOfType factories match by class
 * alone, and checkCausalChain lifts any single-exception predicate to the whole chain.
 * ErrorHandlerFilter builds its tables from these.
 */
package com.oblavel.codebeamer.controller.admin.errorhandling;

import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;

public class ExceptionFilterBySample extends ArrayList<Throwable> implements Predicate<Throwable> {

    public ExceptionFilterBySample() {
        super();
    }

    /**
     * A null varargs array leaves the list empty, and an empty filter matches nothing.
     */
    public ExceptionFilterBySample(Throwable... samples) {
        super();
        if (samples != null) {
            addAll(Arrays.asList(samples));
        }
    }

    public ExceptionFilterBySample(Collection<Throwable> samples) {
        super();
        if (samples != null) {
            addAll(samples);
        }
    }

    /**
     * By default the filter does compare both the exception type and its message! Set this to true to compare the
     * exception type only.
     */
    private boolean ignoreMessage = false;

    public boolean isIgnoreMessage() {
        return ignoreMessage;
    }

    public ExceptionFilterBySample setIgnoreMessage(boolean ignoreMessage) {
        this.ignoreMessage = ignoreMessage;
        return this;
    }

    @Override
    public boolean test(Throwable throwable) {
        // The sample check is applied to each exception in the chain in turn, starting with the
        // throwable itself.
        return checkCausalChain(new Predicate<Throwable>() {

            @Override
            public boolean test(Throwable cause) {
                return isMatchingSampleException(cause, ExceptionFilterBySample.this);
            }

        }).test(throwable);
    }

    public static Predicate<Throwable> checkCausalChain(final Predicate<Throwable> other) {
        return new Predicate<Throwable>() {
            public boolean test(Throwable throwable) {
                if (throwable == null) {
                    return false;
                }

                // Guava's getCausalChain lists the throwable first, then each cause down to the
                // root.
                List<Throwable> causes = Throwables.getCausalChain(throwable);

                for (Throwable cause : causes) {
                    if (other.test(cause)) {
                        return true;
                    }
                }

                return false;
            }
        };
    }

    /**
     * isInstance also accepts subclasses of a sample's class. A null message on either side counts
     * as empty, so a sample without a message matches any message. For example, the sample message
     * "timeout" matches "read timeout after 30s".
     */
    public boolean isMatchingSampleException(Throwable th, List<Throwable> exceptionSamples) {
        for (Throwable sample : exceptionSamples) {
            if (sample.getClass().isInstance(th)) {
                if (ignoreMessage) {
                    return true;
                } else {
                    // Compare also message
                    String message = StringUtils.defaultString(th.getMessage());

                    if (message.contains(StringUtils.defaultString(sample.getMessage()))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * True if any exception in th's causal chain is an instance of one of the given types.
     */
    public static boolean isCausedByExceptionOfType(Throwable th, Class<? extends Throwable>... exceptionTypes) {
        return isExceptionOfType(exceptionTypes).test(th);
    }

    public static Predicate<Throwable> isExceptionOfType(@SuppressWarnings("unchecked") Class<? extends Throwable>... exceptionTypes) {
        return isExceptionOfType(Arrays.asList(exceptionTypes));
    }

    public static Predicate<Throwable> isExceptionOfType(final List<Class<? extends Throwable>> exceptionTypes) {
        return checkCausalChain(new Predicate<Throwable>() {

            @Override
            public boolean test(Throwable cause) {
                // isInstance accepts subclasses too, so passing Exception.class would match any
                // Exception in the chain.
                for (Class<? extends Throwable> exceptionType : exceptionTypes) {
                    if (exceptionType.isInstance(cause)) {
                        return true;
                    }
                }

                return false;
            }
        });
    }

}
