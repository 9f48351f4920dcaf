/*
 * Spring AJAX endpoints let the current request's user lock an item, unlock one or many items, and
 * ask whether an item is locked, all through TrackerItemManager. Each handler first asks
 * isLockedByAnotherUser. If someone else holds the lock, the handler answers negatively without
 * touching it; otherwise it delegates to lock or unlock and returns the manager's boolean.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class TrackerItemLockingController {

	@Autowired
	private TrackerItemManager trackerItemManager;
	@RequestMapping(value = "/ajax/trackers/lockItem.spr", method = RequestMethod.POST)
	@ResponseBody
	public boolean lockItem(HttpServletRequest request, @RequestParam("task_id") Integer taskId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Locking is refused while another user holds the lock; lock is then never called and the
		// client gets false.
		if (this.trackerItemManager.isLockedByAnotherUser(user, taskId)) {
			return false;
		}
		return this.trackerItemManager.lock(user, taskId);
	}

	@RequestMapping(value = "/ajax/trackers/unlockItem.spr", method = RequestMethod.POST)
	@ResponseBody
	public boolean unlockItem(HttpServletRequest request, @RequestParam("task_id") Integer taskId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The same guard keeps this endpoint from releasing a lock that belongs to someone else.
		if (this.trackerItemManager.isLockedByAnotherUser(user, taskId)) {
			return false;
		}
		return this.trackerItemManager.unlock(user, taskId);
	}

	@RequestMapping(value = "/ajax/trackers/unlockItems.spr", method = RequestMethod.POST)
	@ResponseBody
	public Map<Integer, Boolean> unlockItems(HttpServletRequest request, @RequestParam("taskIds") List<Integer> taskIds) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// There is one entry per distinct id; if an id repeats in taskIds, the later result
		// overwrites the earlier one.
		Map<Integer, Boolean> result = new HashMap();

		for (Integer taskId : taskIds) {
			// Both branches below overwrite this initial value.
			boolean lockResult = true;
			if (this.trackerItemManager.isLockedByAnotherUser(user, taskId)) {
				lockResult = false;
			} else {
				lockResult = this.trackerItemManager.unlock(user, taskId);
			}
			result.put(taskId, lockResult);
		}
		return result;
	}

	@RequestMapping(value = "/ajax/trackers/isItemLocked.spr", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> isItemLocked(HttpServletRequest request, @RequestParam("task_id") Integer taskId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Map<String, Object> result = new HashMap();
		// The default is false, so an item that is unlocked or locked by the caller reports
		// "result": false.
		result.put("result", false);
		if (this.trackerItemManager.isLockedByAnotherUser(user, taskId)) {
			result.put("result", true);
			// The "user" key is present only when "result" is true, filled from the locker's
			// toString.
			UserDto locker = this.trackerItemManager.getLocker(user, taskId);
			result.put("user", locker.toString());
		}

		return result;
	}


}
