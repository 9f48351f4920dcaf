package com.oblavel.codebeamer.chart.data;

import java.util.Date;

import org.jfree.data.time.TimePeriod;

/**
 * Extends the JFreeChart task with an optional numeric id, which may stay null.
 */
public class Task extends org.jfree.data.gantt.Task {

  private Number id = null;

  /**
   * Constructs a new task (with a duration specified using a TimePeriod).
   *
   * @param description  a description of the task.
   * @param duration  the task duration.
   */
  public Task(String description, TimePeriod duration) {
    super(description, duration);
  }

  /**
   * Constructs a new task (with a duration specified by start and end date).
   *
   * @param description  a description of the task.
   * @param start  the start date.
   * @param end  the end date.
   */
  public Task(String description, Date start, Date end) {
    super(description, start, end);
  }

  public Number getId() {
    return id;
  }

  public void setId(Number id) {
    this.id = id;
  }
}
