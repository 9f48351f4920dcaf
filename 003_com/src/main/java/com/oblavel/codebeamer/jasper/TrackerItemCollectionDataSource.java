package com.oblavel.codebeamer.jasper;

import com.oblavel.codebeamer.manager.ReportManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.report.TrackerReportResult;

import java.util.Collection;
import java.util.Iterator;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.data.JRAbstractBeanDataSource;

/**
 * A JasperReports datasource which maps the tracker items of trackers or of an executed tracker report to the report.
 */
public class TrackerItemCollectionDataSource extends JRAbstractBeanDataSource
{
	/** TrackerItem DAO */
	private static final TrackerItemDao trackerItemDao = TrackerItemDaoImpl.getInstance();
	
	/** Tracker report manager */
	private static final ReportManager reportManager = ReportManager.getInstance();
	
	private Collection data = null;
	
	private Iterator iterator = null;
	
	private Object currentBean = null;
	
	/**
	 * Create the datasource using the specified trackers
	 * @param user
	 * @param trackers
	 */
	public TrackerItemCollectionDataSource(final UserDto user, final Collection<TrackerDto> trackers)
	{
		// Defaults: only open items, with field descriptions as the lookup key.
		this(user, trackers, true, true);
	}
	
	/**
	 * Create the datasource using the specified trackers
	 * @param user
	 * @param trackers
	 * @param onlyOpen, if true, only open tracker items are selected
	 */
	public TrackerItemCollectionDataSource(final UserDto user, final Collection<TrackerDto> trackers, 
					boolean onlyOpen, boolean isUseFieldDescription)
	{
		super(isUseFieldDescription);
		
		// A null result leaves the iterator null, so next() returns false and the report has no
		// rows.
		data = trackerItemDao.findByTrackers(user, trackers, onlyOpen);
		if (data != null)
		{
			iterator = data.iterator();
		}
	}

	/**
	 * Create the datasource which generates Tracker items out of the tracker report. 
	 * @param user
	 * @param report
	 */
	public TrackerItemCollectionDataSource(final UserDto user, final ArtifactDto report)
	{
		this(user, report, true);
	}

	/**
	 * Create the datasource which generates Tracker items out of the tracker report. 
	 * @param user
	 * @param report
	 * @param isUseFieldDescription, if true, the field description is used to look up the field value
	 * when calling getFieldValue(field) 
	 */
	public TrackerItemCollectionDataSource(final UserDto user, final ArtifactDto report, boolean isUseFieldDescription)
	{
		super(isUseFieldDescription);
		// report must not be null, because its id selects the report to execute.
		final TrackerReportResult result = reportManager.executeReport(user, report.getId());
		
		data = result.getResult();
		if (data != null)
		{
			// An empty result also leaves the iterator null.
			if (!data.isEmpty())
			{
				// pick the first item
				Object object = data.iterator().next();
				// For nested results, only the first inner collection becomes the rows and any
				// later ones are ignored.
				if (object instanceof Collection)
				{
					// then accept just the first collection
					data = (Collection)object;
					
				}
				// in all other cases we have already the data inited properly
				
				iterator = data.iterator();
			}
		}
	}
	
	/**
	 * Advances currentBean. Once the rows are exhausted, it keeps the last row.
	 */
	@Override
	public boolean next()
	{
		boolean hasNext = false;
		if (iterator != null)
		{
			hasNext = iterator.hasNext();
			if (hasNext)
			{
				currentBean = iterator.next();
			}
		}
		
		return hasNext;
	}

	public Object getFieldValue(final JRField field) throws JRException
	{
		return getFieldValue(currentBean, field);
	}

	public void moveFirst()
	{
		// Restarts from the first row. With an empty result, this creates an iterator for the
		// first time, which still yields nothing. Until next() is called, currentBean still holds
		// the previous row.
		if (data != null)
		{
			iterator = data.iterator();
		}
	}

}
