package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.garnelin.cirrusinsight.crm.CrmJobService;
import com.garnelin.cirrusinsight.mail.AttachmentCache;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.MessageSinglePart;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the attachments of a sent mail to the CRM task that logged the mail (CRM service 42,
 * attachmentupload); parts not yet on the device are downloaded first.
 */
public class CrmAttachmentUploader {

    /**
     * Uploads the parts the attachment cache holds (copied out to a file first) and returns the
     * parts still to be downloaded.
     */
    public static List<MessageSinglePart> uploadCachedAttachments(Context context,
            List<MessageSinglePart> parts, String taskId) {
        AttachmentCache cache = AttachmentCache.getInstance(context);
        List<MessageSinglePart> remaining = new ArrayList<>();
        for (MessageSinglePart part : parts) {
            File file = cache.isCached(part) ? cache.copyFromCache(part) : null;
            if (file != null) {
                part.setFilePath(file.toString());
                DatabaseManager.getInstance(context).updateMessageSinglePart(part);
                uploadAttachment(context, part, taskId);
            } else {
                remaining.add(part);
            }
        }
        return remaining;
    }

    /**
     * Downloads the parts of the message; each saved part is reported as a downloaded attachment.
     */
    public static void downloadAttachments(Context context, long accountId, int folderType,
            String uid, List<MessageSinglePart> parts) {
        for (MessageSinglePart part : parts) {
            MailTask.downloadAttachment(context, accountId, folderType, uid,
                    part.getFileReference(), part.getFilePath(), false);
        }
    }

    public static void uploadAttachment(Context context, MessageSinglePart part, String taskId) {
        if (taskId == null || part.getFilePath() == null) {
            return;
        }
        Intent intent = new Intent(context, CrmJobService.class);
        intent.putExtra("extraServiceType", 42);
        intent.putExtra("keyTaskId", taskId);
        intent.putExtra("keyFilePath", part.getFilePath());
        intent.putExtra("keyMimeType", part.getContentType());
        // The job id all CRM work shares.
        JobIntentService.enqueueWork(context, CrmJobService.class, 2000, intent);
    }
}
