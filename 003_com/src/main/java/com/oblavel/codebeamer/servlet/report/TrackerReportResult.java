/*
 * Collects a report's result as a list of item groups plus a map from item id to revision history.
 * Both start as shared empty collections and are replaced with mutable ones on the first non-empty
 * add. One group counts as merged and several as simple; with no groups, neither flag is true.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackerReportResult {

  private List<List<TrackerItemDto>> result = Collections.emptyList();
  private Map<Integer, List<TrackerItemRevisionDto>> history = Collections.emptyMap();


  public boolean isMerged() {
    return result.size() == 1;
  }

  public boolean isSimple() {
    return result.size() > 1;
  }

  /**
   * Null groups are ignored, but an empty list still counts as a group.
   */
  public void addResultGroup(List<TrackerItemDto> group) {
    if (group != null) {
      if (result.isEmpty()) {
        result = new ArrayList<List<TrackerItemDto>>();
      }
      result.add(group);
    }
  }

  public List<List<TrackerItemDto>> getResult() {
    return result;
  }

  public Map<Integer, List<TrackerItemRevisionDto>> getHistory() {
    return history;
  }

  public List<TrackerItemRevisionDto> getItemHistory(Integer itemId) {
    return history.get(itemId);
  }

  public void addHistory(Map<Integer, List<TrackerItemRevisionDto>> group) {
    if (group != null && !group.isEmpty()) {
      // Later maps overwrite entries for the same item id through putAll.
      if (history.isEmpty()) {
        history = new HashMap<Integer, List<TrackerItemRevisionDto>>(group.size());
      }
      history.putAll(group);
    }
  }

  public TrackerItemDto[][] toArray() {
    TrackerItemDto[][] trackerItems = new TrackerItemDto[result.size()][];
    int group = 0;
    for (List<TrackerItemDto> itemsInGroup : result) {
      trackerItems[group++] = itemsInGroup.toArray(new TrackerItemDto[itemsInGroup.size()]);
    }
    return trackerItems;
  }
}
