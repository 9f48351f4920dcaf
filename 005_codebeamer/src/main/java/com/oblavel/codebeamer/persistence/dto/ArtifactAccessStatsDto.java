/*
 * Plain holder of four artifact access counters: today, week, month and total, each starting at
 * zero.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

public class ArtifactAccessStatsDto implements BaseDto {
  /**
   * The counters are independent fields; nothing enforces today <= week <= month <= total.
   */
  private int todayAccesses;
  private int weekAccesses;
  private int monthAccesses;
  private int totalAccesses;
  
  public int getTodayAccesses() {
    return todayAccesses;
  }
  public void setTodayAccesses(int todayAccesses) {
    this.todayAccesses = todayAccesses;
  }
  public int getWeekAccesses() {
    return weekAccesses;
  }
  public void setWeekAccesses(int currentWeekAccesses) {
    this.weekAccesses = currentWeekAccesses;
  }
  public int getMonthAccesses() {
    return monthAccesses;
  }
  public void setMonthAccesses(int currentMonthAccesses) {
    this.monthAccesses = currentMonthAccesses;
  }
  public int getTotalAccesses() {
    return totalAccesses;
  }
  public void setTotalAccesses(int totalAccesses) {
    this.totalAccesses = totalAccesses;
  }
}
