/*
 * Supplies the date formatters, the converter between them and the duration formatter. It also
 * adds cb-msword-export-app.properties to the Spring environment for @Value lookups such as the
 * renderer page size.
 */
package com.oblavel.codebeamer.export.msword.application.context;

import com.oblavel.codebeamer.export.infrastructure.loader.rest.DateConverter;
import com.oblavel.codebeamer.export.infrastructure.loader.rest.DurationFormatter;

import java.time.format.DateTimeFormatter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:cb-msword-export-app.properties")
public class WordExportApplicationDi {

  @Bean
  public DateTimeFormatter docx4jInputDateTimeFormatter() {
    // The pattern is day, month and four-digit year, then 24-hour time to the minute; seconds and
    // zone are not part of it.
    return DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
  }

  @Bean
  public DateTimeFormatter cbRestDateTimeFormatter() {
    return DateTimeFormatter.ISO_DATE_TIME;
  }

  @Bean
  public DateConverter cbToDocx4jDateConverter(DateTimeFormatter cbRestDateTimeFormatter,
                                              DateTimeFormatter docx4jInputDateTimeFormatter) {
    return new DateConverter(cbRestDateTimeFormatter, docx4jInputDateTimeFormatter);
  }

  @Bean
  public DurationFormatter durationFormatter() {
    return new DurationFormatter();
  }

}
