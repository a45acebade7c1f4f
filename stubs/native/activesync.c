/*
 * Stand-in for libactivesync, the native Exchange ActiveSync engine that ActiveSyncInterface loads
 * with System.loadLibrary("activesync"); the engine itself can't be had. Each native method of
 * mail/activesync/ActiveSyncInterface.java answers at once, through the listener's callback for
 * that operation, that the operation failed (STATUS_FAILED, no data), so an ActiveSync account
 * can't be provisioned (open reports 126) and the account screens show their error. The
 * callbacks' first argument is the request context's operation id, which ActiveSyncMailClient
 * reports to its listeners. sendMail and fetchAttachment call nothing: their callbacks only
 * report success, so the client reports that no callback came (127). The init methods of
 * RequestContext, EasFolder, EasMail and EasAttachment have nothing to set up.
 * The build compiles this file with gcc into target/native/libactivesync.so, on the test JVM's
 * java.library.path.
 */
#include <jni.h>

#define STATUS_FAILED 2
#define OPERATION_UNKNOWN 0
#define OPERATION_UPDATE 2
#define OPERATION_DELETE 3

#define NATIVE(name) Java_com_garnelin_cirrusinsight_mail_activesync_ActiveSyncInterface_##name

static jint operation_id(JNIEnv *env, jobject context)
{
    if (context == NULL) {
        return 0;
    }
    jclass cls = (*env)->GetObjectClass(env, context);
    jmethodID id = (*env)->GetMethodID(env, cls, "getOperationId", "()I");
    return id == NULL ? 0 : (*env)->CallIntMethod(env, context, id);
}

static jmethodID callback(JNIEnv *env, jobject listener, const char *name, const char *signature)
{
    if (listener == NULL) {
        return NULL;
    }
    jclass cls = (*env)->GetObjectClass(env, listener);
    return (*env)->GetMethodID(env, cls, name, signature);
}

static void mail_sync_failed(JNIEnv *env, jobject listener, jint operation, jint operation_type,
                             jstring folder_id, jstring sync_key)
{
    jmethodID m = callback(env, listener, "onMailSyncComplete",
        "(IILjava/lang/String;Ljava/lang/String;[Lcom/garnelin/cirrusinsight/mail/activesync/EasMail;Z)V");
    if (m != NULL) {
        (*env)->CallVoidMethod(env, listener, m, operation, operation_type, folder_id, sync_key,
                               NULL, JNI_FALSE);
    }
}

static void mail_fetch_failed(JNIEnv *env, jobject listener, jint operation)
{
    jmethodID m = callback(env, listener, "onMailFetchComplete",
        "(ILcom/garnelin/cirrusinsight/mail/activesync/EasMail;)V");
    if (m != NULL) {
        (*env)->CallVoidMethod(env, listener, m, operation, NULL);
    }
}

JNIEXPORT void JNICALL NATIVE(sendMail)(JNIEnv *env, jobject self, jbyteArray mime,
    jstring client_id, jobject context, jobject listener)
{
}

JNIEXPORT void JNICALL NATIVE(syncFolder)(JNIEnv *env, jobject self, jstring sync_key,
    jobject context, jobject listener)
{
    jmethodID m = callback(env, listener, "onFolderSyncComplete",
        "(IILjava/lang/String;[Lcom/garnelin/cirrusinsight/mail/activesync/EasFolder;)V");
    if (m != NULL) {
        (*env)->CallVoidMethod(env, listener, m, operation_id(env, context), STATUS_FAILED,
                               NULL, NULL);
    }
}

JNIEXPORT void JNICALL NATIVE(syncMail)(JNIEnv *env, jobject self, jstring parent_id,
    jstring sync_key, jint date_filter, jobject context, jobject listener)
{
    mail_sync_failed(env, listener, operation_id(env, context), OPERATION_UNKNOWN, parent_id, NULL);
}

JNIEXPORT void JNICALL NATIVE(provision)(JNIEnv *env, jobject self, jobject context,
    jobject listener)
{
    jmethodID m = callback(env, listener, "onNewPolicyKey", "(ILjava/lang/String;)V");
    if (m != NULL) {
        (*env)->CallVoidMethod(env, listener, m, operation_id(env, context), NULL);
    }
}

JNIEXPORT void JNICALL NATIVE(fetchMailList)(JNIEnv *env, jobject self, jobjectArray ids,
    jint body_type, jint truncation, jobject context, jobject listener)
{
    mail_fetch_failed(env, listener, operation_id(env, context));
}

JNIEXPORT void JNICALL NATIVE(fetchMail)(JNIEnv *env, jobject self, jstring parent_id,
    jstring mail_id, jint body_type, jobject context, jobject listener)
{
    mail_fetch_failed(env, listener, operation_id(env, context));
}

JNIEXPORT void JNICALL NATIVE(searchMail)(JNIEnv *env, jobject self, jstring query,
    jstring long_id, jobject context, jobject listener)
{
    jmethodID m = callback(env, listener, "onMailSearchComplete",
        "(IILjava/lang/String;[Lcom/garnelin/cirrusinsight/mail/activesync/EasMail;)V");
    if (m != NULL) {
        (*env)->CallVoidMethod(env, listener, m, operation_id(env, context), STATUS_FAILED,
                               long_id, NULL);
    }
}

JNIEXPORT void JNICALL NATIVE(deleteMail)(JNIEnv *env, jobject self, jstring server_id,
    jstring parent_id, jstring resolve_conflict, jobject context, jobject listener)
{
    mail_sync_failed(env, listener, operation_id(env, context), OPERATION_DELETE, parent_id, NULL);
}

JNIEXPORT void JNICALL NATIVE(fetchAttachment)(JNIEnv *env, jobject self, jstring reference,
    jobject context, jobject listener)
{
}

JNIEXPORT void JNICALL NATIVE(updateMail)(JNIEnv *env, jobject self, jstring server_id,
    jstring parent_id, jstring resolve_conflict, jint attribute, jboolean value, jobject context,
    jobject listener)
{
    mail_sync_failed(env, listener, operation_id(env, context), OPERATION_UPDATE, parent_id, NULL);
}

JNIEXPORT void JNICALL NATIVE(moveMail)(JNIEnv *env, jobject self, jstring dest_parent_id,
    jstring mail_id, jstring parent_id, jobject context, jobject listener)
{
    jmethodID m = callback(env, listener, "onMailMoveComplete", "(IILjava/lang/String;)V");
    if (m != NULL) {
        (*env)->CallVoidMethod(env, listener, m, operation_id(env, context), STATUS_FAILED,
                               mail_id);
    }
}

JNIEXPORT void JNICALL NATIVE(dataCompleted)(JNIEnv *env, jobject self, jint response_code,
    jint status, jbyteArray data, jlong size, jstring language)
{
}

JNIEXPORT void JNICALL
Java_com_garnelin_cirrusinsight_mail_activesync_RequestContext_init(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL
Java_com_garnelin_cirrusinsight_mail_activesync_EasFolder_init(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL
Java_com_garnelin_cirrusinsight_mail_activesync_EasMail_init(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL
Java_com_garnelin_cirrusinsight_mail_activesync_EasAttachment_init(JNIEnv *env, jclass cls)
{
}
