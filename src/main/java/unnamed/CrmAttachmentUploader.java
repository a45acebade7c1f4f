package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.garnelin.cirrusinsight.crm.CrmJobService;
import com.garnelin.cirrusinsight.mail.database.MessageSinglePart;

/**
 * Uploads an attachment of a sent mail to the CRM task that logged the mail (CRM service 42,
 * attachmentupload).
 */
public class CrmAttachmentUploader {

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
