/*
 * Struts form that fills the drop-down lists for a Gantt chart filter over the selected projects.
 * setInitValues reads proj_id and asks ChartDaoImpl for statuses, labels and time-based counts. It
 * stores each resulting list in the form, plus defaults for status and assigned_to.
 * createOptionLabelValueList turns query results into labelled options, each list headed by "Any".
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.persistence.dao.impl.ChartDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ChartGanttOptionDto;
import com.oblavel.codebeamer.persistence.dto.ChartGanttStatsDto;
import com.oblavel.codebeamer.struts.ProjectChartDateSelectorForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.util.LabelValueBean;

public class GanttChartForm extends ProjectChartDateSelectorForm {
    private static final Logger log = Logger.getLogger(GanttChartForm.class);

    private static final String unsetValue = "NULL";

    private static final String anyValue = "#";

    /**
     * Static, so it is shared by every form instance; setInitValues builds its own list instead.
     */
    private static List statusList = null;

    @Override
    protected List getTimeResolution() {
        List list = new ArrayList();
        list.add(new LabelValueBean("Weekly", "daily"));
        list.add(new LabelValueBean("Monthly", "monthly"));
        return list;
    }

    public void setInitValues(HttpServletRequest request) {
        // proj_id must be present, and each entry must be a decimal integer, or new Integer throws
        // NumberFormatException.
        String[] proj_id = (String[]) get("proj_id");

        if (log.isDebugEnabled()) {
            log.debug("Projects: " + StringUtils.join(proj_id, ','));
        }

        int notClosed = -6;

        List projectIds = new ArrayList();
        for (int i = 0; i < proj_id.length; i++) {
            projectIds.add(new Integer(proj_id[i]));
        }

        List statusList = createOptionLabelValueList(ChartDaoImpl.getInstance().getGanttStatuses(projectIds));
        // Index 1 places Not Closed right after Any. createOptionLabelValueList always puts Any
        // first, so the index is valid even when no status is found.
        statusList.add(1, new LabelValueBean("Not Closed", Integer.toString(notClosed))); // -6
        String status = (String) get("status");
        // An empty or missing status defaults to the Not Closed value, -6.
        if (status == null || status.length() == 0) {
            set("status", Integer.toString(notClosed));// -6
        }
        set("statusList", statusList);

        List categoryList = createOptionLabelValueList(ChartDaoImpl.getInstance().getGanttLabels(projectIds, new Integer(13)));
        set("categoryList", categoryList);

        ChartGanttStatsDto timeDependent = ChartDaoImpl.getInstance().getGanntStats(projectIds, null);

        int overdue = 0;
        int overtime = 0;
        int planed = 0;

        // Without statistics all three counts stay 0, giving labels such as "Overdue (0)".
        if (timeDependent != null) {
            overdue = timeDependent.getOverdueCount().intValue();
            overtime = timeDependent.getOvertimeCount().intValue();
            planed = timeDependent.getPlannedCount().intValue();
        }

        List timeDependentList = new ArrayList();
        timeDependentList.add(new LabelValueBean("Any", anyValue));
        String lbl = "Overdue (" + overdue + ")";
        timeDependentList.add(new LabelValueBean(lbl, "overdue"));
        lbl = "Overtime (" + overtime + ")";
        timeDependentList.add(new LabelValueBean(lbl, "overtime"));
        lbl = "Planned (" + planed + ")";
        timeDependentList.add(new LabelValueBean(lbl, "planed"));
        set("timeDependentList", timeDependentList);

        set("assigneeList", createOptionLabelValueList(Collections.EMPTY_LIST));
        // The assignee list holds only the Any entry. A submitted assigned_to is copied into the
        // form; an absent one leaves the current value.
        String value = request.getParameter("assigned_to");
        if (value != null) {
            set("assigned_to", value);
        }
    }

    /**
     * Each option becomes "name (count)" with its id as the value; a null id becomes "NULL" and a
     * null name "Unset". For example, an option with id 3, name Open and count 7 shows "Open (7)"
     * with value "3".
     */
    private static List<LabelValueBean> createOptionLabelValueList(final List<ChartGanttOptionDto> optionList) {
        List<LabelValueBean> list = new ArrayList<LabelValueBean>();
        list.add(new LabelValueBean("Any", anyValue));

        for (ChartGanttOptionDto option : optionList) {
            Object id = option.getOption().getId();
            if (id == null) {
                id = unsetValue;
            }
            String name = option.getOption().getName();
            if (name == null) {
                name = "Unset";
            }
            Number count = option.getCount();
            name += " (" + count + ")";
            log.debug("name: <" + name + "> id: <" + id + ">");
            list.add(new LabelValueBean(name, id.toString()));
        }

        return list;
    }
}
