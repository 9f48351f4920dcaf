/*
 * Loads the roles of the project that owns the tracker whose id the wrapped model supplies. It
 * caches both the list and a roleId lookup map until Wicket detaches the model. The DAOs are
 * Spring beans, injected on demand inside load, and a null tracker id or an unknown tracker yields
 * an empty list.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.model;

import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.wicket.CBWicketApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.spring.injection.annot.SpringBean;

/**
 * Roles of the project of a tracker.
 *
 */
public class TrackerRolesModel extends LoadableDetachableModel<List<RoleDto>> {

    @SpringBean
    private RoleDao roleDao;

    @SpringBean
    private TrackerDao trackerDao;

	/** Mapping roleId -> RoleDto */
    private transient Map<Integer, RoleDto> rolesMap;

    private IModel<Integer> trackerIdModel;

	public TrackerRolesModel(IModel<Integer> trackerIdModel) {
		this.trackerIdModel = trackerIdModel;
	}

	/**
	 * Returns null when the tracker id is null or no tracker has that id; load turns either case
	 * into an empty role list.
	 */
	private Integer getProjectId() {
		Integer trackerId = trackerIdModel.getObject();
		if (trackerId == null) {
			return trackerId;
		}

		TrackerDto tracker = trackerDao.findById(trackerId);
		if(tracker == null) {
			return null;
		} else {
			return tracker.getProject().getId();
		}
	}

	public Map<Integer, RoleDto> getRolesMap() {
		// getObject runs load when no list is cached, and load is what fills rolesMap. Before the
		// first load the field is null.
		getObject();
		return rolesMap;
	}

	@Override
	protected List<RoleDto> load() {
		// While the @SpringBean fields are still null, the application injector fills them before
		// either DAO is used.
		if (roleDao == null) { // inject the spring beans if they are missing
			CBWicketApplication.get().inject(this);
		}

		Integer projectId = getProjectId();
		final List<RoleDto> roles;
		if(projectId == null) {
			roles = new ArrayList<RoleDto>(0);
		} else {
			roles = new ArrayList<RoleDto>(roleDao.findByProjectId(projectId));
		}
		// The map is rebuilt on every load, so it always matches the list returned alongside it.
		rolesMap = PersistenceUtils.createLookupMap(roles);
		return roles;
	}
}
