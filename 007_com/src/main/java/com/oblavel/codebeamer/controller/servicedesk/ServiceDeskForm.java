/*
 * Holds the list page's filter input bound from the request: which tracker to show and which
 * status of items to list.
 */
package com.oblavel.codebeamer.controller.servicedesk;

public class ServiceDeskForm {

	private ServiceDeskController.StatusFilter statusFilter;

	/**
	 * -1, like null, makes the controller list items from every service desk tracker.
	 */
	private Integer trackerId = -1;

	public ServiceDeskForm() {
	}

	public final ServiceDeskController.StatusFilter getStatusFilter() {
		return statusFilter;
	}

	public final Integer getTrackerId() {
		return trackerId;
	}

	public final void setStatusFilter(ServiceDeskController.StatusFilter statusFilter) {
		this.statusFilter = statusFilter;
	}

	public final void setTrackerId(Integer trackerId) {
		this.trackerId = trackerId;
	}
}
