/*
 * Turns Firebase Cloud Messaging pushes into local notifications and re-sends device info when the
 * push token changes. onMessageReceived accepts only messages whose sender equals a fixed string
 * and that carry data, then branches on the data's type. email_open and link_open pushes are
 * parsed into payload objects and shown through NotificationReceiver, unless a push equals the
 * last payload of its kind. click_to_call pushes are passed straight through. The last payloads
 * are held in static fields, so duplicate checks span service instances within one process.
 */
package com.garnelin.cirrusinsight.gcm;

import android.util.Log;

import com.garnelin.cirrusinsight.app.NotificationReceiver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmMessageService extends FirebaseMessagingService
{
    private static final String TAG = FcmMessageService.class.getSimpleName();

    /**
     * Only the latest mail payload is remembered, so pushes A, B, A notify three times. The field
     * starts null in each new process.
     */
    private static MailOpenPayload lastMailNotification;

    /**
     * Kept apart from lastMailNotification, so a link payload never suppresses a mail payload or
     * the other way round.
     */
    private static LinkOpenPayload lastLinkNotification;

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        String from = message.getFrom();
        Map<String, String> data = message.getData();
        logDebug("onMessageReceived from = " + from);
        // Messages from any other sender, or with empty data, are dropped without any log line.
        if (from != null && from.equals("YOUR_SENDER_ID"))
        {
            if (data != null && !data.isEmpty())
            {
                String type = data.get("type");
                Log.i(TAG, "type = " + type);
                // Types match case-insensitively, and any type not listed here produces no
                // notification.
                if (type.equalsIgnoreCase("email_open"))
                {
                    MailOpenPayload notification = new MailOpenPayload(data);
                    // All seven fields take part in equality, so a push that differs only in
                    // messageId or time is still shown.
                    if (!notification.equals(lastMailNotification))
                    {
                        logDebug("generate open mail notification");
                        // Stored before notifying, so the next identical push is suppressed.
                        lastMailNotification = notification;
                        NotificationReceiver.notifyOpenMail(this, notification.getSubject(),
                            notification.getContact(), notification.getTime(), notification.getLocation(),
                            notification.getDevice());
                    }
                    else
                    {
                        Log.w(TAG, "duplicate push notification: " + type);
                    }
                }
                else if (type.equalsIgnoreCase("link_open"))
                {
                    LinkOpenPayload notification = new LinkOpenPayload(data);
                    if (!notification.equals(lastLinkNotification))
                    {
                        logDebug("generate open link notification");
                        lastLinkNotification = notification;
                        NotificationReceiver.notifyOpenLink(this, notification.getSubject(),
                            notification.getContact(), notification.getTime(), notification.getLinkUrl());
                    }
                    else
                    {
                        Log.w(TAG, "duplicate push notification: " + type);
                    }
                }
                else if (type.equalsIgnoreCase("click_to_call"))
                {
                    // No duplicate check is done here, so each click_to_call push notifies.
                    NotificationReceiver.notifyClickToCall(this, data.get("name"), data.get("personId"),
                        data.get("phoneNumber"));
                }
            }
        }
    }

    @Override
    public void onNewToken(String token)
    {
        Log.d(TAG, "Refreshed token");
        // Sends the new token at once, without the isRegisteredUser check that register applies. A
        // 200 reply then records the current user through saveRegistration.
        DeviceRegistration.sendDeviceInfo(this, token);
    }

    private static void logDebug(String message)
    {
        // Intentionally does nothing.
    }

    /**
     * Holds the data values of an email_open push; a missing key leaves its field null. from and
     * messageId have no getters and are used only in equals.
     */
    private class MailOpenPayload
    {
        String subject;

        String from;

        String contact;

        String device;

        String messageId;

        String time;

        String location;

        public MailOpenPayload(Map<String, String> data)
        {
            subject = data.get("subject");
            from = data.get("from");
            contact = data.get("contact");
            device = data.get("device");
            messageId = data.get("messageId");
            time = data.get("time");
            location = data.get("location");
        }

        public String getContact()
        {
            return contact;
        }

        public String getDevice()
        {
            return device;
        }

        public String getLocation()
        {
            return location;
        }

        public String getSubject()
        {
            return subject;
        }

        public String getTime()
        {
            return time;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            // Because the classes must match exactly, a MailOpenPayload never equals a
            // LinkOpenPayload with the same fields.
            if (o == null || getClass() != o.getClass() )
            {
                return false;
            }

            MailOpenPayload that = (MailOpenPayload) o;

            // Each field is compared null-safely: two nulls match, but a null and a value do not.
            if (subject != null ? !subject.equals(that.subject) : that.subject != null)
            {
                return false;
            }
            if (from != null ? !from.equals(that.from) : that.from != null)
            {
                return false;
            }
            if (contact != null ? !contact.equals(that.contact) : that.contact != null)
            {
                return false;
            }
            if (device != null ? !device.equals(that.device) : that.device != null)
            {
                return false;
            }
            if (messageId != null ? !messageId.equals(that.messageId) : that.messageId != null)
            {
                return false;
            }
            if (time != null ? !time.equals(that.time) : that.time != null)
            {
                return false;
            }
            return location != null ? location.equals(that.location) : that.location == null;
        }

    }

    /**
     * Equality also needs the same linkUrl and linkLabel, although only linkUrl is passed on to
     * the notification.
     */
    private class LinkOpenPayload extends MailOpenPayload
    {
        String linkUrl;

        String linkLabel;

        public LinkOpenPayload(Map<String, String> data)
        {
            super(data);
            linkUrl = data.get("linkUrl");
            linkLabel = data.get("linkLabel");
        }

        @Override
        public boolean equals(Object o)
        {
            if (!super.equals(o))
            {
                return false;
            }

            // The cast cannot fail, because super.equals has already required o to be non-null and
            // of this exact class.
            LinkOpenPayload that = (LinkOpenPayload) o;

            if (linkUrl != null ? !linkUrl.equals(that.linkUrl) : that.linkUrl != null)
            {
                return false;
            }
            return linkLabel != null ? linkLabel.equals(that.linkLabel) : that.linkLabel == null;
        }

        public String getLinkUrl()
        {
            return linkUrl;
        }
    }
}
