/*
 * Turns app events into system notifications: tracked email opens, tracked link clicks,
 * click-to-call requests, new mail, and meeting and setup reminders. Static helpers pack each
 * event into an ACTION_SHOW broadcast limited to this app's package. onReceive reads
 * KEY_NOTIFICATION_ID and passes the extras to the matching create method, which registers a
 * channel on Android O and later and then posts through createNotification. Open-mail, open-link
 * and new-mail notifications keep their lines in a private SharedPreferences file under a group
 * key, newest first, so each new event reposts one notification with the full list. Their delete
 * and tap paths send ACTION_CANCEL back here, which drops that group's stored lines, while the
 * setup reminder is scheduled through AlarmManager.
 */
package com.garnelin.cirrusinsight.app;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;
import com.garnelin.cirrusinsight.ui.ClickToCallActivity;
import com.garnelin.cirrusinsight.ui.EmailTrackingActivity;
import com.garnelin.cirrusinsight.ui.LogMeetingActivity;
import com.garnelin.cirrusinsight.ui.MailActivity;
import com.garnelin.cirrusinsight.ui.MainActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.DateUtils;

/**
 * No instance fields are used; anything that must outlive one onReceive call is kept in
 * SharedPreferences or in the extras of pending intents.
 */
public class NotificationReceiver extends BroadcastReceiver {
    public static final String TAG = NotificationReceiver.class.getSimpleName();

    /**
     * Extra keys shared by the sender helpers, onReceive and the intents built for activities.
     * KEY_SUBJECT and KEY_NEW_MESSAGE_SUBJECT are the same string "subject", so one intent can
     * hold only one of them.
     */
    public static final String KEY_EMAIL_ACCOUNT  = "account";
    public static final String KEY_MESSAGE_ID     = "message_id";
    public static final String KEY_SUBJECT        = "subject";
    public static final String KEY_CONTACT        = "contact";
    public static final String KEY_TIME           = "time";
    public static final String KEY_LOCATION       = "location";
    public static final String KEY_DEVICE         = "device";
    public static final String KEY_LINK_URL       = "linkUrl";
    public static final String KEY_PERSON_ID      = "personId";
    public static final String KEY_PERSON_NAME    = "personName";
    public static final String KEY_PHONE_NUMBER   = "phoneNumber";
    public static final String KEY_NEW_EMAIL_IDS  = "new_email_ids";
    public static final String KEY_NEW_MESSAGE_FROM = "from";
    public static final String KEY_NEW_MESSAGE_TO = "to";
    public static final String KEY_NEW_MESSAGE_SUBJECT = "subject";
    public static final String KEY_NOTIFICATION_ID = "notification_id";
    public static final String KEY_EMAIL_GROUP    = "email_group";
    public static final String KEY_NOTIFICATION_GROUP = "notification_group";
    public static final String KEY_MEETING_PAYLOAD = "meetingPayload";
    public static final String KEY_UNIQUE_ID      = "uniqueId";

    /**
     * Notification ids, also used as the dispatch key in onReceive. The new-mail id is a base:
     * each account's notification uses 200 plus the account id, so account 3 posts as 203.
     */
    public static final int NOTIFICATION_NEW_MAIL = 200;
    public static final int NOTIFICATION_OPEN_MAIL = 101;
    public static final int NOTIFICATION_OPEN_LINK = 102;
    public static final int NOTIFICATION_CLICK_TO_CALL = 103;
    public static final int NOTIFICATION_MEETING_REMINDER = 104;
    public static final int NOTIFICATION_SETUP_REMINDER = 105;

    /**
     * Both actions are compared with equalsIgnoreCase in onReceive.
     */
    public static final String ACTION_SHOW   = "com.garnelin.cirrusinsight.intent.action.SHOW_NOTIFICATION";
    public static final String ACTION_CANCEL = "com.garnelin.cirrusinsight.intent.action.CANCEL_NOTIFICATION";

    /**
     * SharedPreferences keys for the stored open-link and open-mail line lists; new mail instead
     * uses the account's email address as its key.
     */
    private static final String OPEN_LINK = "open_link";
    private static final String OPEN_MAIL = "open_mail";

    /**
     * Fixed request code, so scheduling and cancelling the setup reminder build matching
     * PendingIntents.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 2000;
    /**
     * Android 12 (S) and later require each PendingIntent to declare mutability, so this value is
     * OR-ed into every flag set here. On older releases it is 0 and leaves the flags unchanged.
     */
    private static final int IMMUTABLE =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;

    /**
     * Private preferences file that holds the notification line lists, each as a string set under
     * its group key.
     */
    private static final String PREFS_NAME = "com.garnelin.cirrusinsight.app.notifications";

    /**
     * Channel ids registered on Android O and later. Open-mail and open-link share the tracking
     * channel, and the meeting and setup reminders share the reminders channel.
     */
    private static final String CHANNEL_ID_TRACKING = "tracking";
    private static final String CHANNEL_ID_NEW_EMAIL = "newemail";
    private static final String CHANNEL_ID_CLICK_TO_CALL = "clicktocall";
    private static final String CHANNEL_ID_REMINDERS = "reminders";

    private static void log(String message) {
    }

    /**
     * Requests an open-mail notification by broadcast rather than posting directly, so callers
     * need no receiver instance. The time is expected as a decimal millisecond string, which
     * getOpenTime parses.
     */
    public static void notifyOpenMail(Context context, String subject,
            String contact, String time, String location, String device) {

        Intent intent = new Intent(ACTION_SHOW);
        // Limiting the implicit ACTION_SHOW intent to this app's package keeps other apps from
        // receiving the tracking details.
        intent.setPackage(context.getPackageName());
        intent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_OPEN_MAIL);
        intent.putExtra(KEY_SUBJECT, subject);
        intent.putExtra(KEY_CONTACT, contact);
        intent.putExtra(KEY_TIME, time);
        intent.putExtra(KEY_LOCATION, location);
        intent.putExtra(KEY_DEVICE, device);
        // Ordered broadcast with no receiver permission. Nothing in this class reads or sets a
        // broadcast result.
        context.sendOrderedBroadcast(intent, null);
    }

    /**
     * Same broadcast path as notifyOpenMail, carrying the clicked URL in place of location and
     * device.
     */
    public static void notifyOpenLink(Context context, String subject,
            String contact, String time, String linkUrl) {

        Intent intent = new Intent(ACTION_SHOW);
        intent.setPackage(context.getPackageName());
        intent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_OPEN_LINK);
        intent.putExtra(KEY_SUBJECT, subject);
        intent.putExtra(KEY_CONTACT, contact);
        intent.putExtra(KEY_TIME, time);
        intent.putExtra(KEY_LINK_URL, linkUrl);
        context.sendOrderedBroadcast(intent, null);
    }

    /**
     * personId and phoneNumber are later combined into the PendingIntent request code, so each
     * distinct pair gets its own tap target.
     */
    public static void notifyClickToCall(Context context, String personName,
            String personId, String phoneNumber) {
        
        Intent intent = new Intent(ACTION_SHOW);
        intent.setPackage(context.getPackageName());
        intent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_CLICK_TO_CALL);
        intent.putExtra(KEY_PERSON_NAME, personName);
        intent.putExtra(KEY_PERSON_ID, personId);
        intent.putExtra(KEY_PHONE_NUMBER, phoneNumber);
        context.sendOrderedBroadcast(intent, null);
    }

    /**
     * emailIds are database row ids; createNewMailNotification looks each one up and skips those
     * that are missing or already read.
     */
    public static void notifyNewMail(Context context, long accountId, long[] emailIds) {
        Intent intent = new Intent(ACTION_SHOW);
        intent.setPackage(context.getPackageName());
        intent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_NEW_MAIL);
        intent.putExtra(KEY_EMAIL_ACCOUNT, accountId);
        intent.putExtra(KEY_NEW_EMAIL_IDS, emailIds);
        context.sendOrderedBroadcast(intent, null);
    }

    /**
     * Entry point for both actions. ACTION_CANCEL arrives from a notification's delete intent or
     * from cancelNotification; ACTION_SHOW comes from the notify helpers or the setup-reminder
     * alarm.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id reads as 0, which matches no case below and is ignored.
        int notificationId = intent.getIntExtra(KEY_NOTIFICATION_ID, 0);
        String action = intent.getAction();

        if (action.equalsIgnoreCase(ACTION_CANCEL)) {
            Log.d(TAG, "cancel notification: id = " + notificationId);
            // Only the three kinds that keep stored lines have anything to clear; click-to-call
            // and reminder notifications carry no list.
            if ((notificationId == NOTIFICATION_OPEN_MAIL)
                    || (notificationId == NOTIFICATION_OPEN_LINK)
                    || (notificationId == NOTIFICATION_NEW_MAIL)){
                String emailGroup =  intent.getStringExtra(KEY_NOTIFICATION_GROUP);
                log("clear notifications saved for: " + emailGroup);
                // Passing a null list removes the group's key, so the next event of that kind
                // starts again with a count of one.
                saveNotificationList(context, emailGroup, null);
            }

        } else if (action.equalsIgnoreCase(ACTION_SHOW)) {
            Log.d(TAG, "show notification: id = " + notificationId);
            // Ids without a case fall through and post nothing.
            switch (notificationId) {
                case NOTIFICATION_OPEN_MAIL:
                    createOpenMailNotification(context,
                            intent.getStringExtra(KEY_SUBJECT),
                            intent.getStringExtra(KEY_CONTACT),
                            intent.getStringExtra(KEY_TIME),
                            intent.getStringExtra(KEY_LOCATION),
                            intent.getStringExtra(KEY_DEVICE));
                    break;
                case NOTIFICATION_OPEN_LINK:
                    createOpenLinkNotification(context,
                            intent.getStringExtra(KEY_SUBJECT),
                            intent.getStringExtra(KEY_CONTACT),
                            intent.getStringExtra(KEY_TIME),
                            intent.getStringExtra(KEY_LINK_URL));
                    break;
                case NOTIFICATION_CLICK_TO_CALL:
                    createClickToCallNotification(context,
                            intent.getStringExtra(KEY_PERSON_NAME),
                            intent.getStringExtra(KEY_PERSON_ID),
                            intent.getStringExtra(KEY_PHONE_NUMBER));
                    break;
                case NOTIFICATION_NEW_MAIL:
                    // -1 is the default when the extra is absent; createNewMailNotification stops
                    // if no account is found for the id.
                    createNewMailNotification(context,
                            intent.getLongExtra(KEY_EMAIL_ACCOUNT, -1),
                            intent.getLongArrayExtra(KEY_NEW_EMAIL_IDS));
                    break;
                case NOTIFICATION_MEETING_REMINDER:
                    // uniqueId becomes the content PendingIntent's request code, keeping each
                    // meeting's payload apart. The payload bundle must be present, because its
                    // title is read unconditionally.
                    createMeetingReminderNotification(context, intent.getIntExtra(KEY_UNIQUE_ID, 0),
                        intent.getBundleExtra(KEY_MEETING_PAYLOAD));
                    break;
                case NOTIFICATION_SETUP_REMINDER:
                    createSetupReminderNotification(context);
                    break;
            }
        }
    }

    /**
     * Builds one inbox line as the sender, three spaces, then the subject. For sender "Ann" and
     * subject "Hi" the result is "Ann   Hi", and an empty sender yields just the subject. fromText
     * must not be null, which getFrom ensures by returning an empty string instead.
     */
    private String getNewMailText(Context context, String fromText, String subject) {
        Resources resources = context.getResources();

        SpannableStringBuilder sb = new SpannableStringBuilder();

        if (fromText.length() > 0) {
            sb.append(fromText);
            sb.setSpan(new ForegroundColorSpan(resources.getColor(R.color.white)), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("   ");
        }
        sb.append(subject);
        // toString() returns only the characters, so the color span set above does not reach the
        // caller.
        return sb.toString();
    }

    /**
     * The value is read as an absolute epoch time in milliseconds and formatted as month/day/year
     * with a 12-hour clock and an AM/PM marker.
     */
    private String getOpenTime(String timeIntervalSinceNow) {
        String openTime = "";

        try {
            // A null or non-numeric string throws NumberFormatException here. The method then
            // returns the empty string, so the formatted lines show a blank time.
            Long milliseconds = Long.parseLong(timeIntervalSinceNow);
            Date date = new Date(milliseconds);

            String format = "M/d/yyyy h:mm:ss a";
            openTime = DateUtils.formatDatePattern(date, format);

        } catch(NumberFormatException e) {
            e.printStackTrace();
        }
        return openTime;
    }

    /**
     * Single posting point for every notification kind. The tag and id pair identifies the
     * notification, so posting again with the same pair replaces the earlier one instead of adding
     * another.
     */
    protected void createNotification(
        Context context,
        String notificationTag,
        int notificationId,
        PendingIntent intent,
        PendingIntent deleteIntent,
        String contentTitle,
        String contentText,
        String tickerText,
        NotificationCompat.Style style,
        int priority,
        String channelId
    ) {
        log("createNotification: " + notificationId);
        // A null title or text posts nothing, without error.
        if ((contentTitle != null) && (contentText != null)) {
            // Auto-cancel removes the notification when it is tapped. The delete intent fires when
            // the user dismisses it, and a null delete intent means dismissal sends nothing.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setColor(context.getResources().getColor(R.color.primary))
                    .setSmallIcon(R.drawable.ic_stat_ci_notification)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setPriority(priority)
                    .setAutoCancel(true)
                    .setContentIntent(intent)
                    .setDeleteIntent(deleteIntent);
            if (tickerText != null) {
                builder.setTicker(tickerText);
            }
            if (style != null) {
                builder.setStyle(style);
            }

            NotificationManager nm = (NotificationManager)context.getSystemService(
                Context.NOTIFICATION_SERVICE
            );
            // Grouped notifications pass a null tag, so only the id matters. Click-to-call and
            // reminders pass their text as the tag, so two different texts with the same id can be
            // shown side by side.
            nm.notify(notificationTag, notificationId, builder.build());
        }
    }

    /**
     * Always returns a new mutable list, empty when the key is absent. Because the lines are
     * stored as a set, the loaded order follows set iteration rather than the newest-first order
     * they were saved in, and identical lines are kept once.
     */
    private List<String> loadNotificationList(Context context, String key) {
        List<String> list = new ArrayList<>();

        SharedPreferences prefs = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        );
        if (prefs.contains(key)) {
            Set<String> set = prefs.getStringSet(key, null);
            if (set != null) {
                for (String item : set) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Replaces the whole stored set for the key. A null list removes the key, since putStringSet
     * with null acts as remove.
     */
    private void saveNotificationList(Context context, String key, List<String> list) {
        log("saveNotificationList: key = " + key);
        Set<String> set = null;
        if (list != null) {
            set = new HashSet<>();
            set.addAll(list);
        }

        SharedPreferences prefs = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        );
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later loadNotificationList in the same process sees the change.
        prefs.edit().putStringSet(key, set).apply();
    }

    /**
     * Sends the ACTION_CANCEL intent directly to this receiver, which clears the group's stored
     * lines. It does not remove a notification from the status bar itself.
     */
    public static void cancelNotification
       (Context context, int id, String notificationGroup) {
        Intent intent = getDeleteIntent(context, id, notificationGroup);
        context.sendBroadcast(intent);
    }

    /**
     * Reads the id and group that getTrackingIntent and getEmailIntent put on an activity's launch
     * intent. It returns true, and triggers the cancel broadcast, only for a positive id.
     */
    public static boolean cancelNotification(Context context, Intent intent) {
        boolean cancelled = false;
        int id = intent.getIntExtra(NotificationReceiver.KEY_NOTIFICATION_ID, 0);
        if (id > 0) {
            String notificationGroup = intent.getStringExtra(NotificationReceiver.KEY_NOTIFICATION_GROUP);
            cancelNotification(context, id, notificationGroup);
            // Removing the id from the caller's intent means a second call with the same intent
            // returns false and sends nothing.
            intent.removeExtra(NotificationReceiver.KEY_NOTIFICATION_ID);
            cancelled = true;
        }
        return cancelled;
    }

    /**
     * Wrapper that keeps the API-26 constructor behind the SDK checks of its callers.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannelGroup createNotificationChannelGroup(String id, String name) {
        return new NotificationChannelGroup(id, name);
    }

    /**
     * Every channel gets lights and vibration. The create methods call this before each post;
     * registering an id that already exists does not reset settings the user has changed for that
     * channel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createNotificationChannel(String id, String name, String description, int importance, String groupId) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.enableLights(true);
        channel.enableVibration(true);
        if (description != null) {
            channel.setDescription(description);
        }
        if (groupId != null) {
            channel.setGroup(groupId);
        }
        return channel;
    }

    /**
     * Posts or refreshes one notification per account that summarises its unread new messages.
     * Each qualifying id is handled in turn: its line is prepended to the stored list, the title,
     * text and style are recomputed, the notification is reposted under the same id, and the list
     * is saved back.
     */
    public void createNewMailNotification(Context context, long accountId, long[] ids) {
        log("createNewMailNotification: new messages = " + ids.length);
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        EmailAccount account = dbManager.getEmailAccount(accountId);
        // Without the account there is no email address to key the stored lines or the channel
        // group, so nothing is posted.
        if (account == null) {
            return;
        }
        String accountName = account.getEmail();

        log("accountId = " + accountId + ", accountName = " + accountName);

        // The account's email address serves as both the id and the name of the channel group, and
        // the new-email channel is placed in that group.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelGroup group = createNotificationChannelGroup(
                accountName,
                accountName
            );
            NotificationChannel channel = createNotificationChannel(
                CHANNEL_ID_NEW_EMAIL,
                context.getString(R.string.channel_name_new_email),
                null,
                NotificationManager.IMPORTANCE_DEFAULT,
                accountName
            );

            NotificationManager nm = (NotificationManager)context.getSystemService(
                    Context.NOTIFICATION_SERVICE
            );
            nm.createNotificationChannelGroup(group);
            nm.createNotificationChannel(channel);
        }

        // Lines from earlier notifications of this account that were not yet dismissed or opened;
        // the new lines are added on top of them.
        List<String> openLines = loadNotificationList(context, accountName);

        for (long id : ids) {
            EmailMessage message = dbManager.getEmailMessage(id);
            // Missing or already-read messages add no line and cause no repost.
            if ((message != null) && message.isUnread()) {
                String from = getFrom(message);

                String subject = "";
                if (message.getSubject() != null) {
                    subject = message.getSubject();
                } else {
                    subject = context.getString(R.string.no_subject);
                }
                Resources resources = context.getResources();

                // Newest first: index 0 is always the message just processed.
                openLines.add(0, getNewMailText(context, from, subject));
                String contentTitle = "";
                String contentText = "";

                // Counts all stored lines, not just this batch. One earlier line plus one new
                // message gives 2 and therefore the plural title.
                int notificationCount = openLines.size();
                // Show a summary when several messages are pending or the sender is unknown
                boolean group = ((notificationCount > 1) || from.isEmpty());
                if (group) {
                    contentTitle = resources.getQuantityString(
                            R.plurals.title_new_messages,
                            notificationCount,
                            notificationCount
                    );
                } else {
                    contentTitle = from;
                }
                log("title = " + contentTitle);

                // A summary shows the account address as its text; a single known sender shows the
                // subject, with the sender in the title.
                if (group) {
                    contentText = accountName;
                } else {
                    contentText = subject;
                }
                log("text = " + contentText);

                // A grouped notification reuses its count title as the ticker; a single one
                // formats ticker_new_message with the sender.
                String tickerText = contentTitle;
                if (!group) {
                    tickerText = String.format(
                            context.getString(R.string.ticker_new_message),
                            from
                    );
                }
                log("tickerText = " + tickerText);


                String messageUid = null;
                boolean deepLink = false;
                NotificationCompat.InboxStyle style = null;
                // With two or more lines, the inbox style lists every line and shows the account
                // address as the summary. With exactly one line and a single id in this batch, a
                // tap opens that message directly, using its UID looked up in the inbox folder.
                // One line from a multi-id batch gets neither.
                if (openLines.size() > 1) {
                    style = new NotificationCompat.InboxStyle();
                    for (int i = 0, count = openLines.size(); i < count; ++i) {
                        style.addLine(openLines.get(i));
                    }
                    style.setSummaryText(accountName);
                } else if (ids.length == 1) {
                    deepLink = true;
                    messageUid = dbManager.getUid(accountId, EmailFolder.FOLDER_TYPE_INBOX, message);
                }

                // The same value serves as request code and notification id, so each account owns
                // one notification and one pair of PendingIntents; account id 5 gives 205.
                int requestCode = (int)accountId + NOTIFICATION_NEW_MAIL;
                // The folder-type extra is 1 when deep linking and 0 otherwise, and the UID stays
                // null unless deep linking.
                PendingIntent intent = getEmailIntent(
                        context,
                        requestCode,
                        NOTIFICATION_NEW_MAIL,
                        accountName,
                        accountId,
                        (deepLink ? 1 : 0),
                        messageUid);
                PendingIntent deleteIntent = getDeleteIntent(
                        context,
                        requestCode,
                        NOTIFICATION_NEW_MAIL,
                        accountName);

                // Reposting with a null tag and the same id replaces the account's notification.
                // After a batch of three unread messages, only the state after the third remains
                // visible.
                createNotification(
                    context,
                    null,
                    requestCode,
                    intent,
                    deleteIntent,
                    contentTitle,
                    contentText,
                    tickerText,
                    style,
                    NotificationCompat.PRIORITY_DEFAULT,
                    CHANNEL_ID_NEW_EMAIL);

                // Saving inside the loop keeps the stored list in step with what each repost
                // showed.
                saveNotificationList(context, accountName, openLines);
            }
        }
    }

    /**
     * Prefers the display name, then the bare address. It returns an empty string when neither
     * exists, which createNewMailNotification treats as an unknown sender and shows as a group.
     */
    private String getFrom(EmailMessage message) {
        String from = "";

        MessageAddress address = message.getFrom();
        if (address != null) {
            if (address.getPersonalName() != null) {
                from = address.getPersonalName();
            } else if (address.getEmailAddress() != null) {
                from = address.getEmailAddress();
            }
        }
        return from;
    }

    /**
     * Keeps one tracking notification, under the fixed id 102, that lists every link click since
     * the user last cleared it.
     */
    public void createOpenLinkNotification(Context context, String subject, String contact, String time, String linkUrl) {
        log("createOpenLinkNotification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = createNotificationChannel(
                CHANNEL_ID_TRACKING,
                context.getString(R.string.channel_name_tracking),
                null,
                NotificationManager.IMPORTANCE_DEFAULT,
                null
            );

            NotificationManager nm = (NotificationManager)context.getSystemService(
                    Context.NOTIFICATION_SERVICE
            );
            nm.createNotificationChannel(channel);
        }

        // An unparseable time leaves openTime empty, but the notification is still posted.
        String openTime = getOpenTime(time);

        String line = String.format(context.getString(R.string.text_open_link), contact, openTime);
        log("line = " + line);

        // Stored under OPEN_LINK, separate from the open-mail lines, although both use the
        // tracking channel.
        List<String> openLines = loadNotificationList(context, OPEN_LINK);

        log("current lines = " + openLines.size());

        openLines.add(0, line);
        int notificationCount = openLines.size();
        log("notificationCount = " + notificationCount);

        // The ticker names the contact, the link shortened by getPath, and the time. It also
        // serves as the body when only one click is pending.
        String tickerText = String.format(
                context.getString(R.string.ticker_open_link),
                contact,
                getPath(linkUrl),
                openTime
        );
        log("tickerText = " + tickerText);

        // One click shows the email subject as the title. Two or more show the count; three stored
        // lines, for example, format title_open_link with 3.
        String contentTitle = subject;
        if (notificationCount > 1) {
            contentTitle = String.format(
                    context.getString(R.string.title_open_link),
                    notificationCount
            );
        }
        log("title = " + contentTitle);

        // BigTextStyle lets the expanded view show every newline-separated line, not only the
        // first.
        String text = tickerText;
        if (notificationCount > 1) {
            text = getSummaryText(openLines);
        }
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        log("text = " + text);

        // A constant request code means each new click updates the same tracking and delete
        // PendingIntents through FLAG_UPDATE_CURRENT.
        int requestCode = NOTIFICATION_OPEN_LINK;

        PendingIntent intent = getTrackingIntent(
                context,
                requestCode,
                NOTIFICATION_OPEN_LINK,
                OPEN_LINK);
        PendingIntent deleteIntent = getDeleteIntent(
                context,
                requestCode,
                NOTIFICATION_OPEN_LINK,
                OPEN_LINK);

        createNotification(
            context,
            null,
            NOTIFICATION_OPEN_LINK,
            intent,
            deleteIntent,
            contentTitle,
            text,
            tickerText,
            style,
            NotificationCompat.PRIORITY_DEFAULT,
            CHANNEL_ID_TRACKING);

        // Saved after posting, so the next click sees this line among the earlier ones.
        saveNotificationList(context, OPEN_LINK, openLines);
    }

    /**
     * Same accumulate-and-repost scheme as createOpenLinkNotification, under OPEN_MAIL and the
     * fixed id 101.
     */
    public void createOpenMailNotification(Context context, String subject, String contact, String time, String location, String device) {
        log("createOpenMailNotification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = createNotificationChannel(
                    CHANNEL_ID_TRACKING,
                    context.getString(R.string.channel_name_tracking),
                    null,
                    NotificationManager.IMPORTANCE_DEFAULT,
                    null
            );

            NotificationManager nm = (NotificationManager)context.getSystemService(
                    Context.NOTIFICATION_SERVICE
            );
            nm.createNotificationChannel(channel);
        }
        String openTime = getOpenTime(time);

        // Each stored line names the subject and time; contact, location and device appear only in
        // the body shown for a single open.
        String line = String.format(context.getString(R.string.text_open_messages), subject, openTime);
        log("line = " + line);

        List<String> openLines = loadNotificationList(context, OPEN_MAIL);

        log("current lines = " + openLines.size());

        openLines.add(0, line);
        int notificationCount = openLines.size();
        log("notificationCount = " + notificationCount);

        String tickerText = String.format(
                context.getString(R.string.ticker_open_message),
                subject,
                contact,
                openTime
        );
        log("tickerText = " + tickerText);

        String contentTitle = subject;
        if (notificationCount > 1) {
            contentTitle = String.format(
                    context.getString(R.string.title_open_messages),
                    notificationCount
            );
        }
        log("title = " + contentTitle);

        // With one open, the body is the two-line contact/time and location/device text. With
        // more, it is the stored lines joined by newlines.
        String text = "";
        if (notificationCount > 1) {
            text = getSummaryText(openLines);
        } else {
            text = getOpenText(context, contact, openTime, location, device);
        }

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        log("text = " + text);

        int requestCode = NOTIFICATION_OPEN_MAIL;

        PendingIntent intent = getTrackingIntent(
                context,
                requestCode,
                NOTIFICATION_OPEN_MAIL,
                OPEN_MAIL);
        PendingIntent deleteIntent = getDeleteIntent(
                context,
                requestCode,
                NOTIFICATION_OPEN_MAIL,
                OPEN_MAIL);

        createNotification(
                context,
                null,
                NOTIFICATION_OPEN_MAIL,
                intent,
                deleteIntent,
                contentTitle,
                text,
                tickerText,
                style,
                NotificationCompat.PRIORITY_DEFAULT,
                CHANNEL_ID_TRACKING);

        saveNotificationList(context, OPEN_MAIL, openLines);
    }

    /**
     * Joins lines with "\n" between them and no trailing newline: ["a", "b"] gives "a\nb", and an
     * empty list gives "".
     */
    private String getSummaryText(
        List<String> lines
    ) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, count = lines.size(); i < count; ++i) {
            if (i > 0) {
                sb.append("\n");
            }
            sb.append(lines.get(i));
        }
        return sb.toString();
    }

    /**
     * Formats two resource strings and joins them with a single newline.
     */
    private String getOpenText(
            Context context,
            String contact,
            String openTime,
            String location,
            String device
    ) {
        String contactTime = String.format(
                context.getString(R.string.text_open_message1),
                contact,
                openTime
        );
        String locationDevice = String.format(
                context.getString(R.string.text_open_message2),
                location,
                device
        );
        return contactTime + "\n" + locationDevice;
    }

    /**
     * Opens ClickToCallActivity for the record and number with call logging switched off.
     * TaskStackBuilder adds the activity's declared parents beneath it, so Back leads into the app
     * rather than out of it.
     */
    private PendingIntent getClicktoCallIntent(Context context, int requestCode, String personId, String phoneNumber) {

        Intent intent = new Intent(context, ClickToCallActivity.class);
        intent.putExtra("extraRecordId", personId);
        intent.putExtra("extraPhoneNumber", phoneNumber);
        intent.putExtra("extraIsLogCallEnabled", false);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(ClickToCallActivity.class);
        stackBuilder.addNextIntent(intent);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, which is why the request code is derived from the id and number.
        return stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE);
    }

    private String getPath(String linkUrl) {
        String path = linkUrl;
        try {
            URL url = new URL(linkUrl);
            path = url.getHost() + url.getPath();

            if (path.startsWith("www.")) {
                path = path.substring(4);
            }

        } catch (MalformedURLException e) {
            // A malformed URL falls back to the original string unchanged.
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Opens EmailTrackingActivity on top of its parent stack. It carries the id and group extras
     * that cancelNotification(Context, Intent) reads to clear this group's lines.
     */
    private PendingIntent getTrackingIntent(Context context, int requestCode, int notificationId, String emailGroup) {
        Intent intent = new Intent(context, EmailTrackingActivity.class);
        intent.putExtra(KEY_NOTIFICATION_ID, notificationId);
        intent.putExtra(KEY_NOTIFICATION_GROUP, emailGroup);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(EmailTrackingActivity.class);
        stackBuilder.addNextIntent(intent);
        return stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE);
    }

    /**
     * Launch intent for MailActivity that also carries the id and group for the same clearing
     * step.
     */
    private PendingIntent getEmailIntent(
            Context context,
            int requestCode,
            int notificationId,
            String emailGroup,
            long emailAccount,
            int selectedFolder,
            String openMessageUid) {

        Intent intent = new Intent(context, MailActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK with CLEAR_TASK discards any existing task of the app, so MailActivity starts
        // as the new root with these extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(KEY_NOTIFICATION_ID, notificationId);
        intent.putExtra(KEY_NOTIFICATION_GROUP, emailGroup);
        intent.putExtra(MailActivity.extraAccountId, emailAccount);
        intent.putExtra(MailActivity.extraFolderType, selectedFolder);
        intent.putExtra(MailActivity.extraUid, openMessageUid);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE);
    }

    /**
     * Explicit component, so the plain broadcast from cancelNotification reaches this receiver
     * without a package filter. The group decides which stored list is cleared.
     */
    private static Intent getDeleteIntent(Context context, int id, String emailGroup) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction(ACTION_CANCEL);
        intent.putExtra(KEY_NOTIFICATION_ID, id);
        intent.putExtra(KEY_NOTIFICATION_GROUP, emailGroup);
        return intent;
    }

    /**
     * Wraps the cancel intent for a notification's delete action. Request code 205 for account 5
     * keeps that account's delete intent separate from other accounts'.
     */
    private PendingIntent getDeleteIntent(Context context, int requestCode, int id, String emailGroup) {
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                getDeleteIntent(context, id, emailGroup),
                PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE);
    }

    /**
     * For every account, clears the stored new-mail lines and removes the notification posted
     * under 200 plus the account id with a null tag, the same pair createNewMailNotification used.
     */
    public static void cancelNewMailNotifications(Context context) {
        NotificationManager nm = (NotificationManager)context.getSystemService(
                Context.NOTIFICATION_SERVICE
        );

        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        List<EmailAccount> emailAccounts = dbManager.getEmailAccounts();
        for (EmailAccount account : emailAccounts) {
            cancelNotification(context, NOTIFICATION_NEW_MAIL, account.getEmail());
            nm.cancel(NOTIFICATION_NEW_MAIL + (int)account.getId());
        }
    }

    public void createClickToCallNotification(Context context, String personName, String personId, String phoneNumber) {
        Log.d(TAG, "createClickToCallNotification");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = createNotificationChannel(
                CHANNEL_ID_CLICK_TO_CALL,
                context.getString(R.string.channel_name_click_to_call),
                null,
                NotificationManager.IMPORTANCE_HIGH,
                null
            );

            NotificationManager nm = (NotificationManager)context.getSystemService(
                    Context.NOTIFICATION_SERVICE
            );
            nm.createNotificationChannel(channel);
        }

        // Hash of the id, a bar and the number. Different pairs almost always yield different
        // request codes, while the same pair reuses and updates one PendingIntent; the value may
        // be negative.
        int requestCode = (personId + "|" + phoneNumber).hashCode();
        String title = context.getString(R.string.title_click_to_call);
        String text = String.format(context.getString(R.string.text_click_to_call), personName);

        PendingIntent intent = getClicktoCallIntent(context, requestCode, personId, phoneNumber);

        // The text, which includes the person's name, serves as the tag, so calls to different
        // people show as separate notifications under the same id. No delete intent is given,
        // because nothing is stored for this kind.
        createNotification(
            context,
            text,
            NOTIFICATION_CLICK_TO_CALL,
            intent,
            null,
            title,
            text,
            text,
            null,
            NotificationCompat.PRIORITY_HIGH,
            CHANNEL_ID_CLICK_TO_CALL);
    }

    /**
     * Posts a high-priority reminder that opens LogMeetingActivity with the whole payload as
     * extras.
     */
    public void createMeetingReminderNotification(Context context, int uniqueId, Bundle payload) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = createNotificationChannel(
                CHANNEL_ID_REMINDERS,
                context.getString(R.string.channel_name_reminders),
                null,
                NotificationManager.IMPORTANCE_HIGH,
                null
            );

            NotificationManager nm = (NotificationManager)context.getSystemService(
                Context.NOTIFICATION_SERVICE
            );
            nm.createNotificationChannel(channel);
        }

        String title = context.getString(R.string.title_meeting_reminder);
        // extraTitle supplies both the text and the tag; if it is absent, the text is null and
        // createNotification posts nothing.
        String text = payload.getString("extraTitle");
        String tickerText = String.format("%s: %s", title, text);

        Intent intent = new Intent(context, LogMeetingActivity.class);
        intent.putExtras(payload);
        // Request code uniqueId keeps a separate PendingIntent per meeting, so a later reminder
        // does not overwrite an earlier one's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(
            context,
            uniqueId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE
        );

        createNotification(
            context,
            text,
            NOTIFICATION_MEETING_REMINDER,
            contentIntent,
            null,
            title,
            text,
            tickerText,
            null,
            NotificationCompat.PRIORITY_HIGH,
            CHANNEL_ID_REMINDERS
        );
    }

    /**
     * PendingIntent matching ignores extras, so the same action, package and request code make
     * every call refer to one PendingIntent. FLAG_ONE_SHOT lets that intent be sent only once.
     */
    private static PendingIntent getSetupReminderIntent(Context context) {
        Intent intent = new Intent(ACTION_SHOW);
        intent.setPackage(context.getPackageName());
        intent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_SETUP_REMINDER);
        return PendingIntent.getBroadcast(
            context,
            NOTIFICATION_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_ONE_SHOT | IMMUTABLE
        );
    }

    /**
     * duration is in milliseconds from now, measured on the elapsed-realtime clock so wall-clock
     * changes do not shift it; 3600000 fires about an hour later. The non-wakeup type waits until
     * the device is awake, and set() may deliver late so alarms can be batched.
     */
    public static void scheduleSetupReminder(Context context, long duration) {
        log("scheduleSetupReminder");
        PendingIntent pendingIntent = getSetupReminderIntent(context);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(
            AlarmManager.ELAPSED_REALTIME,
            duration + SystemClock.elapsedRealtime(),
            pendingIntent
        );
    }

    /**
     * Cancels the PendingIntent and removes any alarm holding it. If no matching intent exists,
     * getSetupReminderIntent creates one just so it can be cancelled.
     */
    public static void cancelSetupReminder(Context context) {
        log("cancelSetupReminder");
        PendingIntent pendingIntent = getSetupReminderIntent(context);

        pendingIntent.cancel();
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Posts the setup reminder, which opens MainActivity in a fresh task. It runs when the alarm
     * from scheduleSetupReminder delivers its ACTION_SHOW broadcast.
     */
    public void createSetupReminderNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = createNotificationChannel(
                CHANNEL_ID_REMINDERS,
                context.getString(R.string.channel_name_reminders),
                null,
                NotificationManager.IMPORTANCE_HIGH,
                null
            );

            NotificationManager nm = (NotificationManager)context.getSystemService(
                Context.NOTIFICATION_SERVICE
            );
            nm.createNotificationChannel(channel);
        }

        String appName = context.getString(R.string.app_name);
        String text = String.format(context.getString(R.string.text_setup_reminder), appName);

        PendingIntent contentIntent = null;

        // BigTextStyle lets the full reminder text show when the notification is expanded; the
        // same text is also used as the tag and the ticker.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        contentIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_SETUP_REMINDER,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE
        );

        createNotification(
            context,
            text,
            NOTIFICATION_SETUP_REMINDER,
            contentIntent,
            null,
            appName,
            text,
            text,
            style,
            NotificationCompat.PRIORITY_DEFAULT,
            CHANNEL_ID_REMINDERS
        );
    }
}
