/*
 * Defers and runs chat notifications. sendNotification wraps the type, creator and context in a
 * task. When a transaction synchronization can be registered, the task waits for the commit;
 * otherwise it is scheduled immediately. Scheduling either runs the task on the current thread or
 * hands it to a single-thread executor with a bounded queue, chosen by the context's background
 * flag. The executor exists only between postConstruct and preDestroy, and failures while sending
 * or scheduling are logged, not thrown.
 */
package com.oblavel.codebeamer.chatops.notifications;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Async execution of notification sending 
 *
 */
public class ChatOpsNotificationSender {

	private static final Logger logger = Logger.getLogger(ChatOpsNotificationSender.class);

	/**
	 * One worker thread drains the queue, so background notifications are posted one at a time in
	 * submission order.
	 */
	private ThreadPoolExecutor threadPoolExecutor = null;
	/**
	 * Job queue maximal size
	 */
	private int jobQueueSize = 200;

	/**
	 * {@link ChatOpsNotificationSendingTask} async executor initialization
	 */
	@PostConstruct
	public void postConstruct() {
		// The queue capacity is read here, so setJobQueueSize only has an effect if called before
		// this method. With the default of 200, one running task plus 200 waiting tasks fit, and
		// the next submission is rejected.
		threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(jobQueueSize));
	}

	/**
	 * {@link ChatOpsNotificationSendingTask} async executor shutdown
	 */
	@PreDestroy
	public void preDestroy() {
		if (threadPoolExecutor != null) {
			// Queued tasks may still finish, but later submissions are rejected and end up in
			// scheduleExecution's rejection branch.
			threadPoolExecutor.shutdown();
		}
	}

	/**
	 * Execute the {@link ChatOpsNotificationSendingTask} after the current transaction commits
	 */
	private class ChatOpsNotificationSendingTask extends TransactionSynchronizationAdapter implements Runnable {

		private ChatOpsNotificationType type;
		private ChatOpsNotificationCreator notificationCreator;
		private ChatOpsNotificationContext context;

		@SuppressWarnings("unchecked")
		public ChatOpsNotificationSendingTask(ChatOpsNotificationType type, ChatOpsNotificationCreator notificationCreator,
				ChatOpsNotificationContext context) {
			super();
			if (logger.isDebugEnabled()) {
				logger.debug("Created notification sending task! Notification type=" + type.name()
						+ " notification creator implementation=" + notificationCreator + " given context="
						+ context);
			}
			this.type = type;
			this.notificationCreator = notificationCreator;
			this.context = context;
		}

		@Override
		public void run() {
			try {
				// The type throws UnsupportedOperationException if the creator is missing or
				// disabled; that and any other Exception from creating or posting is logged here
				// with the context instead of reaching the executor.
				type.sendNotification(notificationCreator, context);
			} catch (Exception e) {
				logger.warn("ChatOps Notification sending has been failed! Notification context: " + context
						+ " exception: " + e.getMessage(), e);
			}
		}

		@Override
		public void afterCommit() {
			try {
				// Spring calls this only after a successful commit, so a rolled-back transaction
				// sends nothing.
				scheduleExecution(this, context.isSendingInBackground());
			} catch (Throwable ex) {
				logger.warn("Scheduling " + this + " failed", ex);
			}
		}

		@Override
		public String toString() {
			return "ChatOpsNotificationSendingTask [type=" + (type != null ? type.name() : type) + ", notificationCreator="
					+ notificationCreator + ", context=" + context + "]";
		}
	}

	/**
	 * Post a chats ops message about an event
	 * 
	 * @param type                The chat ops platform independent type of the
	 *                            event
	 * @param notificationCreator Implementer of the particular chats ops message
	 *                            creation
	 * @param context             The data used par the particular chats ops message
	 *                            creation
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void sendNotification(ChatOpsNotificationType type, ChatOpsNotificationCreator notificationCreator,
			ChatOpsNotificationContext context) {
		UserDto user = context.getUser();
		// A missing user is only logged; sending still proceeds with a null user.
		if (user == null) {
			logger.warn("There is no user provied at chatops notification sending! Type=" + type + " notification context="+ context);
		}
		try {
			// In load-test mode nothing is sent; if the check itself throws, the error is logged
			// and sending continues.
			if (Config.isLoadTestMode(user)) {
				logger.info("Skipping chatops notification sending because in load-test mode for " + user);
				return;
			}
		} catch (Throwable ignored) {
			logger.warn("Error in load-test checking", ignored);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Starting chatops notification sending process! Notification type=" + type.name()
					+ " notification creator implementation=" + notificationCreator + " given context=" + context);
		}
		ChatOpsNotificationSendingTask chatOpsNotificationSendingTask = new ChatOpsNotificationSendingTask(type,
				notificationCreator, context);
		if (TransactionSupport.canAddTransactionSynchronization()) {
			logger.info("ChatOps notification sending will be performed when transaction is complete:" + chatOpsNotificationSendingTask);
			TransactionSynchronizationManager.registerSynchronization(chatOpsNotificationSendingTask);
		} else {
			scheduleExecution(chatOpsNotificationSendingTask, context.isSendingInBackground());
		}
	}

	/**
	 * Execute the given task, either right away or queued on the background executor 
	 * 
	 * @param doInBackground, means the notification must send in the background or not
	 */
	private void scheduleExecution(Runnable task, boolean doInBackground) {
		if (logger.isDebugEnabled()) {
			logger.debug("Scheduling notification sending execution, doing in background=" + doInBackground);
		}
		if (doInBackground) {
			try {
				// On rejection the notification is dropped, and the waiting jobs are logged to
				// show what filled the queue.
				threadPoolExecutor.execute(task);
			} catch (RejectedExecutionException rejected) {
				logger.warn("ChatOps notification is not sent, queue is over its capacity", rejected);
				dumpQueue();
			}
		} else {
			// Runs on the caller's thread and blocks it until the notification is created and
			// posted.
			task.run();
		}
	}

	private void dumpQueue() {
		try {
			logger.warn("----ChatOps notification queue dump------");
			BlockingQueue<Runnable> queue = threadPoolExecutor.getQueue();
			int idx = 0;
			for (Runnable job : queue) {
				logger.warn("Job #" + idx + " is:" + job);
				idx++;
			}
			logger.warn("----ChatOps notification queue end-----");
		} catch (Throwable th) {
			logger.warn("Failed to dump chatOps notification queue", th);
		}
	}

	public void setJobQueueSize(int jobQueueSize) {
		this.jobQueueSize = jobQueueSize;
	}
}
