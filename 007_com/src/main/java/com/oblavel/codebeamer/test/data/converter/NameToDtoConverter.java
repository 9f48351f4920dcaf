/*
 * Turns a name string into the matching persistence dto for a requested target type, acting as a
 * commons-beanutils Converter. convert dispatches on the target class. Plain names go straight to
 * a DAO lookup, while artifact, tracker and tracker item names are "project|name" pairs split by
 * getComponent: the project is resolved first and the search runs inside it. Tracker choice
 * options map a fixed set of status names to ids without any lookup. The DAOs are static
 * singletons shared by all instances, and an unresolved name or unsupported type ends in an
 * exception rather than a null result.
 */
package com.oblavel.codebeamer.test.data.converter;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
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
 * Converter that tries to find a corresponding dto by its name.
 *
 *
 */
public class NameToDtoConverter implements Converter {
    private static final Logger log = Logger.getLogger(NameToDtoConverter.class);

    /**
     * DAO singletons are fetched once at class load and shared by every converter instance.
     */
    private static final RoleDao roleDao = RoleDaoImpl.getInstance();
    private static final ProjectDao projectDao = ProjectDaoImpl.getInstance();
    private static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();
    private static final TrackerItemDao trackerItemDao = TrackerItemDaoImpl.getInstance();
    private static final ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();
    private static final UserDao userDao = UserDaoImpl.getInstance();

    public Object convert(Class type, Object obj) {
        IdentifiableDto dto = null;

        // Null input is the only case that yields null; every other path either returns a dto or
        // throws.
        if (obj == null) {
            return dto;
        }
        // An object that is already a dto is passed through unchanged, so converting a value twice
        // does no harm.
        if (obj instanceof IdentifiableDto) {
            return obj;
        }

        // Any other non-String input fails here with a ClassCastException.
        String name = (String) obj;
        if (type.equals(ArtifactDto.class)) {
            // Expects "project|artifact", so "Demo | Spec" gives project "Demo" and artifact
            // "Spec". If either part is missing, dto stays null and the not-found exception below
            // is thrown.
            String projectName = getComponent(name, 0);
            String artifactName = getComponent(name, 1);

            if (projectName != null && artifactName != null) {
                ProjectDto project = projectDao.findByName(projectName);
                if (project != null) {
                    List<ArtifactDto> artifacts = artifactDao.findByProjectAndNameAndType(null, project.getId(), PersistenceUtils.createSingleItemList(artifactName), (Integer) null);
                    // When several artifacts match, a warning is logged and the first in list
                    // order is used.
                    if (artifacts.size() > 1) {
                        log.warn("Unambiguous artifact name " + artifactName + " in project " + projectName);
                    }
                    if (!artifacts.isEmpty()) {
                        dto = artifacts.get(0);
                    }
                }
            }
        } else if (type.equals(ProjectDto.class)) {
            dto = projectDao.findByName(name);
        } else if (type.equals(RoleDto.class)) {
            dto = roleDao.getRole(name, null);
        } else if (type.equals(TrackerDto.class)) {
            String projectName = getComponent(name, 0);
            String trackerName = getComponent(name, 1);

            if (projectName != null && trackerName != null) {
                ProjectDto project = projectDao.findByName(projectName);
                if (project != null) {
                    dto = trackerDao.findByNameAndProjectId(trackerName, project.getId());
                }
            }
        } else if (type.equals(TrackerChoiceOptionDto.class) || type.equals(NamedDto.class)) {
            // Only the id is set on the new option and no DAO is consulted. Names are matched
            // case-sensitively, so "closed" falls through to the exception.
            TrackerChoiceOptionDto choiceOption = new TrackerChoiceOptionDto();
            if (name.equals("UNCONFIRMED")) {
                choiceOption.setId(new Integer(2));
            } else if (name.equals("NEW")) {
                choiceOption.setId(new Integer(1));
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
            dto = choiceOption;
        } else if (type.equals(TrackerItemDto.class)) {
            // Scans every tracker of the project in list order and takes the first item whose name
            // equals itemName exactly. The outer break stops the scan once an item is found, so
            // items of later trackers are never loaded.
            String projectName = getComponent(name, 0);
            String itemName = getComponent(name, 1);

            if (projectName != null && itemName != null) {
                ProjectDto project = projectDao.findByName(projectName);
                if (project != null) {
                    List<TrackerDto> trackers = trackerDao.findByProjectId(project.getId());
                    for (TrackerDto tracker : trackers) {
                        List<TrackerItemDto> trackerItems = trackerItemDao.findByTracker(tracker.getId());
                        for (TrackerItemDto trackerItem : trackerItems) {
                            if (itemName.equals(trackerItem.getName())) {
                                dto = trackerItem;
                                break;
                            }
                        }
                        if (dto != null) {
                            break;
                        }
                    }
                }
            }
        } else if (type.equals(TrackerTypeDto.class)) {
            // A null result from valueOf is turned into an exception that names the unknown type.
            TrackerTypeDto deftype = TrackerTypeDto.valueOf(name);
            if (deftype == null) {
                throw new IllegalArgumentException("Unknow tracker type " + name);
            }
            dto = deftype;
        } else if (type.equals(UserDto.class)) {
            dto = userDao.findByName(name);
        } else {
            throw new IllegalStateException("Conversion not supported for " + type);
        }

        // Catches every lookup that found nothing, including a name with a missing project or item
        // part.
        if (dto == null) {
            throw new IllegalStateException("Couldn't find " + type + " with the name " + name);
        }

        return dto;
    }

    protected String getComponent(String name, int index) {
        // StringUtils.split treats adjacent separators as one and drops empty tokens, so
        // "Demo||Spec" still yields two parts, while asking for index 1 of "Demo" returns null.
        String[] splitted = StringUtils.split(name, "|");
        return splitted.length > index ? splitted[index].trim() : null;
    }
}
