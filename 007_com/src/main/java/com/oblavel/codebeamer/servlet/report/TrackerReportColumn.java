package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;

public class TrackerReportColumn extends ReportColumn {
  private int label_id = -1;

  /*
   * (non-Javadoc)
   * 
   * @see com.oblavel.codebeamer.servlet.report.ReportColumn#setName(java.lang.String)
   */
  @Override
  public void setName(String nm) {
    // A numeric name is treated as a label id and resolved to its SQL column; any other text is
    // kept as a plain name.
    try {
      int lbl_id = Integer.parseInt(nm);
      this.setName(lbl_id);
    } catch (Exception ex) {
      super.setName(nm);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.oblavel.codebeamer.servlet.report.ReportColumn#setLabelId(java.lang.String)
   */
  @Override
  public void setLabelId(String id) {
    setName(id);
  }

  /**
   * Sets the label id (and name).
   * 
   * @param lbl_id
   *          the label id
   */
  public void setName(int lbl_id) {
    label_id = getFieldId(lbl_id);

    // Negative ids are not stored as the label id, but their SQL column name is still looked up.
    if (label_id >= 0) {
      super.setLabelId(Integer.toString(label_id));
    }

    String nm = TrackerItemRestrictions.getSqlColumnName(label_id);

    // When no column name maps to the id, the previous name is kept.
    if (nm != null) {
      super.setName(nm);
    }
  }

  /**
   * Sets the column value.
   * 
   * @param ids
   *          set of single or multiple value id's
   */
  public void setValue(String[] ids) {
    // Each id is added as a separate IN value; a null array throws.
    for (int i = 0; i < ids.length; i++) {
      addInValue(ids[i]);
    }
  }

  /**
   * Returns the field or label id that corresponds with the specified id.
   * 
   * @param lbl_id
   *          the field or label id
   * 
   * @return field or label id
   */
  public static int getFieldId(int lbl_id) {
    return lbl_id;
  }
}
