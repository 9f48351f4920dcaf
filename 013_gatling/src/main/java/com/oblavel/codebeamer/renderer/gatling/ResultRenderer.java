/*
 * Contract each output format implements: command-line arguments in, rendered text out.
 */
package com.oblavel.codebeamer.renderer.gatling;

public interface ResultRenderer {
    String render(String[] args) throws Exception;
}
