/*
 * A JasperReports data source that walks over tracker items. The items come either from a DAO
 * query over a set of trackers or from running a saved report, and a grouped report result is
 * flattened first. next advances an iterator and remembers the current bean. getFieldValue reads
 * fields from that bean through the bean data source base class, and moveFirst restarts iteration
 * over the same collection.
 */
package com.oblavel.codebeamer.jasper;

import com.oblavel.codebeamer.manager.ReportManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.report.TrackerReportResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.data.JRAbstractBeanDataSource;

public class TrackerItemCollectionDataSource extends JRAbstractBeanDataSource
{
	private static final TrackerItemDao trackerItemDao = TrackerItemDaoImpl.getInstance();
	private static final ReportManager reportManager = ReportManager.getInstance();

	private Collection data = null;
	private Iterator iterator = null;
	private Object currentBean = null;

	public TrackerItemCollectionDataSource(UserDto user, Collection<TrackerDto> trackers)
	{
		this(user, trackers, true, true);
	}

	public TrackerItemCollectionDataSource(UserDto user, Collection<TrackerDto> trackers, boolean onlyOpen, boolean isUseFieldDescription)
	{
		super(isUseFieldDescription);

		// onlyOpen picks the ONLY_OPEN filter; false passes null, so no filter is applied. A null
		// result leaves the iterator null, and next then returns false.
		data = trackerItemDao.findByTrackers(user, trackers, (onlyOpen ? TrackerItemDao.ONLY_OPEN : null));
		if (data != null)
			iterator = data.iterator();
	}

	public TrackerItemCollectionDataSource(UserDto user, ArtifactDto report)
	{
		this(user, report, true);
	}

	public TrackerItemCollectionDataSource(UserDto user, ArtifactDto report, boolean isUseFieldDescription)
	{
		super(isUseFieldDescription);

		TrackerReportResult result = reportManager.executeReport(user, report.getId());
		data = result.getResult();

		// Only the first element is checked: if it is a collection, every element is treated as a
		// group, e.g. [[a,b],[c]] becomes [a,b,c]. An empty result leaves the iterator null.
		if (data != null && !data.isEmpty())
		{
			// a grouped result holds the items in a nested collection
			Object object = data.iterator().next();
			// The items of all groups are reported, one group after another.
			if (object instanceof Collection)
			{
				Collection items = new ArrayList();
				for (Object group : data)
					items.addAll((Collection) group);
				data = items;
			}
			iterator = data.iterator();
		}
	}

	public boolean next()
	{
		boolean hasNext = false;

		// hasNext is assigned inside the condition; at the end currentBean keeps the last bean.
		if (iterator != null && (hasNext = iterator.hasNext()))
		{
			currentBean = iterator.next();
		}

		return hasNext;
	}

	public Object getFieldValue(JRField field) throws JRException
	{
		return getFieldValue(currentBean, field);
	}

	public void moveFirst()
	{
		// Rewinds to the start of the same collection without loading it again.
		if (data != null)
			iterator = data.iterator();
	}

}
