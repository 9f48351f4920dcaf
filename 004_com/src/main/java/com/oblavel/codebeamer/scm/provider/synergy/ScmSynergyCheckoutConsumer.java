/*
 * Parses checkout output lines, keeping the last percentage seen and the work-area directory named
 * in a "to '...'" phrase. Every line is also forwarded to the optional event handler as an action
 * and a file along with the current progress. Callers read getProgress and getCheckoutDir after
 * the output has been consumed.
 */
package com.oblavel.codebeamer.scm.provider.synergy;

import com.oblavel.codebeamer.scm.handler.ScmEvent;
import com.oblavel.codebeamer.scm.handler.ScmEventHandler;
import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * SCM grab output stream consumer.
 */
public class ScmSynergyCheckoutConsumer extends ScmLoggerConsumer {

  private ScmEventHandler handler;

  public ScmSynergyCheckoutConsumer(ScmEventHandler handler) {
    this.handler = handler;
  }

  /**
   * Group 1 captures the text between single quotes after "to".
   */
  private Pattern workAreaPattern = Pattern.compile("\\s+to\\s+'([^']+)'...");
  private Pattern progressPattern = Pattern.compile("\\s([0-9]+)%\\s");

  private String checkoutDir = null;
  private double progress = 0;

  @Override
  public void consumeLine(String line) {
    // Logging error
    super.consumeLine(line);

    Matcher matcher = progressPattern.matcher(line);
    // The progress test runs first, so a line holding a percentage is never checked for a work
    // area; e.g. " 40% " sets progress to 0.4.
    if (matcher.find()) {
      String percentText = matcher.group(1);

      progress = Double.parseDouble(percentText) / 100;
    } else {
      matcher = workAreaPattern.matcher(line);
      if (matcher.find()) {
        checkoutDir = matcher.group(1);
      }
    }

    // Every line becomes an event, progress lines included: the first word is the action and the
    // rest the file, so a line with no space gives an empty file path.
    if (handler != null) {
      String action = StringUtils.substringBefore(line, " ");
      String file = StringUtils.substringAfter(line, " ");

      ScmEvent event = new ScmEvent();
      event.setAction(action);
      event.setFile(new File(file));

      handler.handleEvent(event, progress);
    }
  }

  public double getProgress() {
    return progress;
  }

  public String getCheckoutDir() {
    return checkoutDir;
  }
}
