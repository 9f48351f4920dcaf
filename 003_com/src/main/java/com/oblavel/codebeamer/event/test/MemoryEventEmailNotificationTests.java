/*
 * Runs the inherited memory-notification test flow with an email-sending listener in place of the
 * parent's, then checks that the resulting mail went to the configured recipient. Setup puts a
 * one-element recipient list into Config, and teardown sets it back to null, so each test in the
 * class starts from the same configuration.
 */
package com.oblavel.codebeamer.event.test;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.MemoryEventEmailNotification;
import com.oblavel.codebeamer.event.MemoryNotificationListener;
import com.oblavel.codebeamer.mail.MailTransporter;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.management.Notification;

public class MemoryEventEmailNotificationTests extends MemoryNotificationListenerTests {
    protected String jvmMemoryNotificationRecipient = "memory-alerts@mail.example";

    @Override
    protected void onSetUp() throws Exception {
        super.onSetUp();

        List recipients = new ArrayList();
        recipients.add(this.jvmMemoryNotificationRecipient);

        Config.setJvmMemoryNotificationRecipients(recipients);
    }

    @Override
    protected void onTearDown() throws Exception {
        super.onTearDown();

        // Resetting to null keeps this recipient from carrying over into other tests that read
        // Config.
        Config.setJvmMemoryNotificationRecipients(null);
    }

    @Override
    protected MemoryNotificationListener prepareMemoryNotificationListener() {
        MemoryNotificationListener listener = new MemoryEventEmailNotification() {
            @Override
            public void handleNotification(Notification notification, Object handback) {
                // The email listener counts the notification and sends its mail before the handback
                // is emptied, so the parent test's loop stops at this one notification.
                super.handleNotification(notification, handback);
                handleNotificationObject(handback);
            }
        };

        return listener;
    }

    @Override
    public void testUsage() throws Exception {
        // Clearing first means the message read afterwards must come from this run, not from an
        // earlier test.
        MailTransporter.clearLastMessage();
        super.testUsage();

        MimeMessage message = MailTransporter.getLastMessage();
        // Only the first recipient is checked; with a single configured address, it is the one
        // that must match.
        InternetAddress recipient = (InternetAddress)message.getAllRecipients()[0];

        assertEquals(this.jvmMemoryNotificationRecipient, recipient.toString());
    }
}
