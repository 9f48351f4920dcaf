package com.oblavel.codebeamer.excelimport.utils;

import com.oblavel.codebeamer.excelimport.service.BigExcelException;
import com.oblavel.codebeamer.excelimport.testrun.MaxConfig;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Utility class for max a config of importing.
 */
@Service
public class MaxConfigUtil {
    
    /**
     * Limits and counters are per thread, so parallel imports on different threads do not share
     * counts.
     */
    private static final ThreadLocal<MaxConfig> maxConfig = new ThreadLocal<>();
    
    private static final ThreadLocal<Integer> currentColumns = new ThreadLocal<>();
    private static final ThreadLocal<Integer> currentRows = new ThreadLocal<>();
    private static final ThreadLocal<Integer> currentCells = new ThreadLocal<>();
    private static final Integer ZERO = Integer.valueOf(0);
    
    /**
     * Start to times.
     * 
     * @cb.note Should call by everyone who starts import
     *
     * @param pMaxConfig starts with new parameters
     */
    public void start(MaxConfig pMaxConfig) {
        // This must run before any increase, check or set call. Otherwise their Assert checks fail
        // with IllegalArgumentException.
        maxConfig.set(pMaxConfig);        
        currentColumns.set(ZERO);
        currentRows.set(ZERO);
        currentCells.set(ZERO);
    }
    
    /**
     * Stop to times
     * 
     * @cb.note Should call by everyone who finishes use the methods
     */
    public void end() {
        // After this, the increase and check methods fail their Assert checks until start is
        // called again.
        maxConfig.set(null);        
        currentColumns.set(null);
        currentRows.set(null);
        currentCells.set(null);
    }
    
    /**
     * Increase colums times and check
     * If we reach the current column config then throw exception
     * 
     * @exception BigExcelException - if more columns than possible
     */
    public void increaseColumn() {
        // This fails with IllegalArgumentException when start was not called on this thread.
        Assert.notNull(currentColumns.get(), "CurrentColumns must be present");
        currentColumns.set(currentColumns.get() + 1);
        checkColumn();  
    }
    
    /**
     * Check the numbner of columns
     * If we reach the current column config then throw exception
     * 
     * @exception BigExcelException - if the max count of columns is reach
     */
    public void checkColumn() {
        Assert.notNull(currentColumns.get(), "CurrentColumns must be present");
        // This re-runs the limit check on the stored count without changing it.
        setColumn((int) currentColumns.get());
    }
    
    /**
     * set column times and check
     * If we reach the current column config then throw exception
     * 
     * @exception BigExcelException - if we reached the max columns
     */
    public void setColumn(int pCurrentColumns) {
        Assert.notNull(maxConfig.get(), "MaxConfig must be present");
        // The count is stored before the check, so after an exception it holds the rejected value.
        currentColumns.set(pCurrentColumns);
        // The limit itself is allowed. With a maximum of 3, the third column passes and the fourth
        // throws.
        if (currentColumns.get() > maxConfig.get().getMaxColumns()) {
            throw BigExcelException.tooManyColumns(maxConfig.get().getMaxColumns());
        }
    }
    
    /**
     * increase row times and check
     * If we reach the current row config then throw exception
     * 
     * @exception BigExcelException - if the max count of rows is reach
     */
    public void increaseRow() {
        // The same pattern applies to rows: the count must have been initialised by start on this
        // thread.
        Assert.notNull(currentRows.get(), "CurrentColumns must be present");
        currentRows.set(currentRows.get() + 1);
        checkRow(); 
    }
    
    /**
     * Check if we reached the max row
     * 
     * @exception BigExcelException - if the max count of rows is reach
     */
    public void checkRow() {
        Assert.notNull(currentRows.get(), "CurrentColumns must be present");
        setRow((int) currentRows.get());
    }
    
    /**
     * Set rows count and check the capacity
     * 
     * @exception BigExcelException - if the max count of rows is reach
     * @param pCurrentRows the current count of rows
     */
    public void setRow(int pCurrentRows) {
        Assert.notNull(maxConfig.get(), "MaxConfig must be present");
        // The count is stored before the check, so after an exception it holds the rejected value.
        currentRows.set(pCurrentRows);
        // Equal to the maximum passes. Only a count above getMaxRows() throws.
        if (currentRows.get() > maxConfig.get().getMaxRows()) {
            throw BigExcelException.tooManyRows(maxConfig.get().getMaxRows());
        }
   }
    
    /**
     * Increase the cell times and check this one as well
     * If we reach the current cell config then throw exception
     * 
     * @exception BigExcelException - if the max count of cells is reach
     */
    public void increaseCell() {
        // This fails with IllegalArgumentException when start was not called on this thread.
        Assert.notNull(currentCells.get(), "CurrentCells must be present");
        currentCells.set(currentCells.get() + 1);
        checkCell();        
    }

    /**
     * We check if we reached the capacity
     * If we reach the current cell config then throw exception
     * 
     * @exception BigExcelException - if the max count of cells is reach
     */
    public void checkCell() {
        Assert.notNull(currentCells.get(), "CurrentCells must be present");
        setCell((int) currentCells.get());
    }
    
    /**
     * We set the current cell number
     * 
     * @exception BigExcelException - if the max count of cells is reach
     */
    public void setCell(int pCurrentCell) {
        Assert.notNull(maxConfig.get(), "MaxConfig must be present");
        // The count is stored before the check, so after an exception it holds the rejected value.
        currentCells.set(pCurrentCell);
        // Equal to the maximum passes. Only a count above getMaxCells() throws.
        if (currentCells.get() > maxConfig.get().getMaxCells()) {
            throw BigExcelException.tooManyCells(maxConfig.get().getMaxCells());
        }
    }
}
