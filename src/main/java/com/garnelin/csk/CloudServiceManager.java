package com.garnelin.csk;

import android.content.Context;

import com.garnelin.cirrusinsight.R;
import com.garnelin.csk.service.OAuthService;
import com.garnelin.csk.service.OAuthServiceReceiver;

import unnamed.OneDriveFileSource;
import unnamed.OneDriveFileProvider;
import unnamed.BoxApiClient;
import unnamed.CloudStorageProvider;
import unnamed.DriveRepository;

/**
 * Manages cloud service provider client instances.
 */
public class CloudServiceManager {
    private static CloudServiceManager instance;
    private final Context appContext;
    private CloudServiceInfo[] services;

    private CloudServiceManager(Context appContext) {
        // Only the application context is kept, so the singleton does not hold on to an Activity.
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * Gets the singleton instance of the CloudServiceManager.
     *
     * @return The instance of the CloudServiceManager.
     */
    public static synchronized CloudServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new CloudServiceManager(context);
        }

        return instance;
    }

    /**
     * Creates a cloud service client that may be used to make requests to the
     * specified cloud service account.
     *
     * @param clientId The client identifier registered with the cloud service provider.
     * @param clientSecret The client secret registered with the cloud service provider.
     * @param account The account to be used to make authenticated requests.
     * @return The cloud service client.
     */
    public CloudServiceClient createClient(String clientId, String clientSecret, Account account) {
        // These service numbers must match the serviceId values built in getServices. An unknown
        // number throws IllegalStateException.
        switch (account.getService()) {
            case 0:
                return new BoxApiClient(clientId, clientSecret, account);
            case 1:
                return new CloudStorageProvider(account);
            case 2:
                return new DriveRepository(clientId, account);
            case 3:
                return new OneDriveFileProvider(clientId, clientSecret, account);
            case 4:
                return new OneDriveFileSource(clientId, account);
            default:
                throw new IllegalStateException("Service provider is not valid: " +
                        account.getService());
        }
    }

    /**
     * Starts the OAuth activity to perform user authorization for the
     * specified cloud service provider.
     *
     * @param service  The identifier of the cloud service provider.
     * @param clientId The client identifier for the application that is
     *                 registered with the cloud service provider.
     * @param clientSecret The client secret for the application that is
     *                 registered with the cloud service provider.
     * @param listener The listener to be notified of the result.
     */
    public void startOAuth(int service, String clientId, String clientSecret,
                           AuthCallback listener) {
        OAuthServiceReceiver receiver = new OAuthServiceReceiver();
        receiver.setListener(listener);
        // The receiver is registered before the auth activity starts, so it is already listening
        // when a result arrives.
        OAuthService.registerReceiver(appContext, receiver);
        OAuthService.startAuthActivity(appContext, service, clientId, clientSecret);
    }

    /**
     * Gets the information for all supported cloud service providers.
     *
     * @return An array of cloud service provider information.
     */
    public CloudServiceInfo[] getServices() {
        // Built lazily on the first call, so the service names are resolved in the locale active
        // at that moment. Callers share this same array, so writing into it affects every later
        // caller.
        if (services == null) {
            // Array index equals serviceId for every entry. createClient relies on the same
            // numbers 0 to 4.
            services = new CloudServiceInfo[5];
            services[0] = new CloudServiceInfo(
                    0,
                    appContext.getString(R.string.csk_service_box),
                    R.drawable.csk_ic_service_box);
            services[1] = new CloudServiceInfo(
                    1,
                    appContext.getString(R.string.csk_service_dropbox),
                    R.drawable.csk_ic_service_dropbox);
            services[2] = new CloudServiceInfo(
                    2,
                    appContext.getString(R.string.csk_service_googledrive),
                    R.drawable.csk_ic_service_googledrive);
            services[3] = new CloudServiceInfo(
                    3,
                    appContext.getString(R.string.csk_service_onedrive),
                    R.drawable.csk_ic_service_onedrive);
            services[4] = new CloudServiceInfo(
                    4,
                    appContext.getString(R.string.csk_service_onedrive_business),
                    R.drawable.csk_ic_service_onedrive_business);
        }

        return services;
    }

    /**
     * A listener to be notified of OAuth authorization callbacks.
     */
    public interface AuthCallback {

        /**
         * Called when the user is authorized for a cloud service account.
         *
         * @param service The ID of the cloud service provider.
         * @param account The authorized cloud service account.
         */
        void onAuthorized(int service, Account account);

        /**
         * Called when an error occurs during authorization.
         *
         * @param service The ID of the cloud service provider.
         */
        void onAuthError(int service);
    }
}
