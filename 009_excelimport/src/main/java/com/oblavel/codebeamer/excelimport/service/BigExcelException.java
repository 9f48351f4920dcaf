/*
 * Unchecked exception reporting that a worksheet exceeds a size limit. The private constructor
 * means instances come only from the three factory methods, each of which puts the limit into the
 * message; for example, tooManyRows(1000) yields "Worksheet has too many rows, max is 1000".
 */
package com.oblavel.codebeamer.excelimport.service;

public class BigExcelException extends RuntimeException {

    private BigExcelException(String message) {
        super(message);
    }

    public static BigExcelException tooManyRows(int max) {
        return new BigExcelException("Worksheet has too many rows, max is " + max);
    }

    public static BigExcelException tooManyColumns(int max) {
        return new BigExcelException("Worksheet has too many columns, max is " + max);
    }

    public static BigExcelException tooManyCells(int max) {
        return new BigExcelException("Worksheet has too many cells, max is " + max);
    }

}
