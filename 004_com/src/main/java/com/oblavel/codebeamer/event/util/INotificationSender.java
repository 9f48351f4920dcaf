package com.oblavel.codebeamer.event.util;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

/**
 * Interface for some strategy to send notifications.
 * 
 * @param <T> The specialized class of {@link NotificationContext}
 */
public interface INotificationSender<T extends NotificationContext<? extends IdentifiableDto>> {

	/**
	 * Send GUI, email, etc. notifications.
	 * 
	 * @param t context containing data to be notified
	 */
	void sendNotification(T t);

}
