package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;
import java.util.Map;

/**
 * This class represents a tracker item.
 * 
 */
public class TrackerItemConfiguration extends TrackerItemDto {
    
    /** The staff members per role. */
    private Map<RoleDto, List<UserDto>> staff;

    /**
     * Constructor with id.
     */
    public TrackerItemConfiguration(Integer id) {
        // Staff starts null until setStaff is called.
        super(id);
    }

    /**
     * Constructor with another item.
     */
    public TrackerItemConfiguration(TrackerItemDto other) {
        super(other);
    }

    /**
     * Returns the staff members.
     */
    public Map<RoleDto, List<UserDto>> getStaff() {
        // Maps each role to the users assigned to it; the map is returned as held, not copied.
        return staff;
    }

    /**
     * Sets the staff members.
     */
    public void setStaff(Map<RoleDto, List<UserDto>> staff) {
        this.staff = staff;
    }
}
