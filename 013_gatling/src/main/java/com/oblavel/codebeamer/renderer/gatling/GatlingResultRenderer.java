/*
 * Command-line entry point: the first argument picks the output format, ignoring case, and an
 * unknown format throws IllegalArgumentException. The whole argument array, type included, is
 * passed on, so each renderer reads its own inputs from index 1.
 */
package com.oblavel.codebeamer.renderer.gatling;

public class GatlingResultRenderer {

    public static void main(String[] args) throws Exception {
        String type = args[0];
        System.out.println(getRenderer(type).render(args));
    }

    private static ResultRenderer getRenderer(String type) {
        if ("CSV".equalsIgnoreCase(type))
            return new CsvGatlingResultRenderer();
        if ("TABLE".equalsIgnoreCase(type))
            return new AsciiGatlingResultRenderer();
        if ("HTML".equalsIgnoreCase(type))
            return new HtmlResultRenderer();

        throw new IllegalArgumentException("'" + type + "' is not supported");
    }
}
