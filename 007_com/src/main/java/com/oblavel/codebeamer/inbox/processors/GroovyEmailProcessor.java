/*
 * Runs a Groovy script from the classpath for each mail. It hands the script this processor, the
 * mail and the logger as variables and returns whatever the script evaluates to.
 */
package com.oblavel.codebeamer.inbox.processors;

import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.utils.ScriptExecutor;

import groovy.lang.Binding;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.springframework.scripting.support.ResourceScriptSource;

/**
 * Groovy script based processor. Can be constructed with an URL of the script source located in the classpath.
 *
 * @see ScriptExecutor
 */
public class GroovyEmailProcessor extends DefaultEmailProcessor<Object> {
    private static final Logger logger = Logger.getLogger(GroovyEmailProcessor.class);

    private ResourceScriptSource script;

    public GroovyEmailProcessor(String scriptURL) {
        // The script is located here, but its text is read in processEmail on every call.
        this.script = new ResourceScriptSource(new ClassPathResource(scriptURL));
    }

    /*
     * (non-Javadoc)
     * @see com.oblavel.codebeamer.inbox.processors.DefaultEmailProcessor#processEmail(com.oblavel.codebeamer.inbox.ReceivedMailBean)
     */
    @Override
    public Object processEmail(ReceivedMailBean mail) {
        try {
            Binding binding = new Binding();
            // THIS lets the script reach the resolved sender and target through getSender and
            // getIdentifiableDto.
            binding.setVariable("THIS", this);
            binding.setVariable("mail", mail);
            binding.setVariable("logger", logger);
            String scriptText = script.getScriptAsString();

            return ScriptExecutor.getInstance().evaluate(scriptText, binding, true);
        } catch (IOException e) {
            // A failure to read the script text is rethrown as an unchecked exception.
            throw new CodebeamerRuntimeException(e);
        }
    }

}
