package com.oblavel.codebeamer.persistence.dto;

/**
 * The statistics of the tracker items assigned by a user (the id).
 */
public class TrackerItemStatsByUserDto extends TrackerItemStatsDto {
}
