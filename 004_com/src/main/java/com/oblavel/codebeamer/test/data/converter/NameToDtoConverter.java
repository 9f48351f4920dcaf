/*
 * Turns a name string into a persistence DTO of the requested class, through the commons-beanutils
 * Converter interface. Hierarchical names put '|' between levels, and getComponent splits them.
 * For artifacts, forums, trackers and tracker items, the first part is looked up as a project
 * through the shared DAO singletons, and the child is then searched within that project. Forum
 * types, choice options and tracker types are built in memory with fixed ids taken from their
 * names, and a role only carries its name. Null input returns null, a DTO input comes back
 * unchanged, and every other outcome is either a non-null result or an exception.
 */
package com.oblavel.codebeamer.test.data.converter;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ForumDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumTypeDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.List;

import org.apache.commons.beanutils.Converter;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Converts a String representing the name of the object, to the object itself.
 * The name must be in pipeline(|) separated format, for each level of of hierarchy from top to bottom.
 * <br/>
 * E.g. Project Name | Tracker Name
 *
 */
public class NameToDtoConverter implements Converter {
	private final static Logger log = Logger.getLogger(NameToDtoConverter.class);

	/**
	 * DAO singletons are fetched once when the class loads and are shared by all instances.
	 */
	private static final ProjectDao projectDao = ProjectDaoImpl.getInstance();
	private static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();
	private static final TrackerItemDao trackerItemDao = TrackerItemDaoImpl.getInstance();
	private static final ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();
	private static final ForumDao forumDao = ForumDaoImpl.getInstance();
	private static final UserDao userDao = UserDaoImpl.getInstance();

	public NameToDtoConverter() {
		super();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object convert(Class type, Object obj) {
		IdentifiableDto result = null;
		if (obj == null) {
			return result;
		}

		// A value that is already a DTO is kept as is, whatever class was requested.
		if (obj instanceof IdentifiableDto) {
			return obj;
		}

		// Any input that is neither null nor a DTO must be a String, or this cast throws
		// ClassCastException.
		String name = (String) obj;

		if (type.equals(ArtifactDto.class)) {
			String projectName = getComponent(name, 0);
			String artifactName = getComponent(name, 1);

			// A name without '|' such as "Demo" has no second part, so result stays null and the
			// final check throws.
			if (projectName != null && artifactName != null) {
				ProjectDto project = projectDao.findByName(projectName);
				if (project != null) {
					//
					// Note: ambiguous artifact names are not supported for now
					//
					List<ArtifactDto> artifacts =
						artifactDao.findByProjectAndNameAndType(null, project.getId(),
								PersistenceUtils.createSingleItemList(artifactName), (Integer) null);
					// When several artifacts share the name, the first one returned is used and
					// only a warning is logged.
					if (artifacts.size() > 1) {
						log.warn("Unambiguous artifact name " + artifactName + " in project " + projectName);
					}
					if (!artifacts.isEmpty()) {
						result = artifacts.get(0);
					}
				}
			}

		} else if (type.equals(ForumDto.class)) {
			String projectName = getComponent(name, 0);
			String forumName = getComponent(name, 1);

			if (projectName != null && forumName != null) {
				ProjectDto project = projectDao.findByName(projectName);

				if (project != null) {
					result = forumDao.findByNameAndProjectId(forumName, project.getId());
				}
			}
		} else if (type.equals(ForumTypeDto.class)) {
			ForumTypeDto forumType = new ForumTypeDto();

			// Only these four exact upper-case names are accepted, mapped to ids 1 to 4; any other
			// name throws at once.
			if (name.equals("GENERAL")) {
				forumType.setId(new Integer(1));
			} else if (name.equals("ANNOUNCEMENTS")) {
				forumType.setId(new Integer(2));
			} else if (name.equals("EVENTS")) {
				forumType.setId(new Integer(3));
			} else if (name.equals("NEWS")) {
				forumType.setId(new Integer(4));
			} else {
				throw new IllegalArgumentException("Unknow forum type " + name);
			}

			result = forumType;
		} else if (type.equals(ProjectDto.class)) {
			// Single-level lookup: the whole string is used untrimmed, unlike the parts returned
			// by getComponent.
			result = projectDao.findByName(name);
		} else if (type.equals(RoleDto.class)) {
			// No lookup is made, so any name gives a role carrying just that name.
			RoleDto role = new RoleDto();
			role.setName(name);
			result = role;
		} else if (type.equals(TrackerDto.class)) {
			String projectName = getComponent(name, 0);
			String trackerName = getComponent(name, 1);

			if (projectName != null && trackerName != null) {
				ProjectDto project = projectDao.findByName(projectName);

				if (project != null) {
					result = trackerDao.findByNameAndProjectId(trackerName, project.getId());
				}
			}
		} else if (type.equals(TrackerChoiceOptionDto.class) || type.equals(NamedDto.class)) {
			TrackerChoiceOptionDto choiceOption = new TrackerChoiceOptionDto();
			if (name.equals("UNCONFIRMED")) {
				choiceOption.setId(new Integer(1));
			} else if (name.equals("NEW")) {
				choiceOption.setId(new Integer(2));
			} else if (name.equals("REOPENED")) {
				choiceOption.setId(new Integer(3));
			} else if (name.equals("RESOLVED")) {
				choiceOption.setId(new Integer(4));
			} else if (name.equals("VERIFIED")) {
				choiceOption.setId(new Integer(5));
			} else if (name.equals("CLOSED")) {
				choiceOption.setId(new Integer(6));
			} else {
				throw new IllegalArgumentException("Unknow tracker item choice option " + name);
			}

			result = choiceOption;
		} else if (type.equals(TrackerItemDto.class)) {
			String projectName = getComponent(name, 0);
			String itemName = getComponent(name, 1);

			if (projectName != null && itemName != null) {
				ProjectDto project = projectDao.findByName(projectName);

				if (project != null) {
					// Searches every tracker of the project in the order returned, and the first
					// item whose name matches exactly wins.
					List<TrackerDto> trackers = trackerDao.findByProjectId(project.getId());
					for (TrackerDto tracker : trackers) {
						List<TrackerItemDto> trackerItems = trackerItemDao.findByTracker(tracker.getId());
						for (TrackerItemDto trackerItem : trackerItems) {
							if (itemName.equals(trackerItem.getName())) {
								result = trackerItem;
								break;
							}
						}

						// The inner break only leaves the item loop, so this check is needed to
						// stop scanning further trackers.
						if (result != null) {
							break;
						}
					}
				}
			}
		} else if (type.equals(TrackerTypeDto.class)) {
			// Enum.valueOf needs the exact constant name and throws IllegalArgumentException when
			// none matches.
			TrackerTypeDto.DefaultTypes deftype = TrackerTypeDto.DefaultTypes.valueOf(name);
			TrackerTypeDto trackerType = new TrackerTypeDto();
			if (deftype == null) {
				throw new IllegalArgumentException("Unknow tracker type " + name);
			}
			trackerType.setId(deftype.getId());
			result = trackerType;
		} else if (type.equals(UserDto.class)) {
			result = userDao.findByName(name);
		} else {
			throw new IllegalStateException("Conversion not supported for " + type);
		}

		// Any lookup that found nothing ends here, so a non-null name never yields a null result.
		if (result == null) {
			throw new IllegalStateException("Couldn't find " + type + " with the name " + name);
		}
		return result;
	}

	/**
	 * StringUtils.split drops empty tokens, so "Demo || Bugs" gives "Demo" at index 0, "Bugs" at
	 * index 1 and null at index 2, each part trimmed.
	 */
	protected String getComponent(String name, int index) {
		String[] splitted = StringUtils.split(name, "|");
		return splitted.length > index ? splitted[index].trim() : null;
	}

}
