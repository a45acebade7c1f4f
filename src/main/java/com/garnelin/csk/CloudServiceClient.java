package com.garnelin.csk;

import android.graphics.Bitmap;

import java.util.List;

/**
 * An interface for interacting with the different types of cloud services.
 */
public interface CloudServiceClient {

    /**
     * Sets the access token for this authenticated cloud service account.
     *
     * @param accessToken The access token to be used to make cloud
     * service requests.
     */
    void setAccessToken(String accessToken);

    /**
     * Sets the refresh token to be used for retrieving access tokens.
     *
     * @param refreshToken The refresh token to be used for retrieving access
     * tokens.
     */
    void setRefreshToken(String refreshToken);

    /**
     * Sets the listener to be notified of cloud service events.
     *
     * @param listener The listener of cloud service events.
     */
    void setListener(CloudClientListener listener);

    /**
     * Sets the endpoint for this cloud service client.
     *
     * @param endpoint The endpoint for this cloud service client.
     */
    void setEndpoint(String endpoint);

    /**
     * Gets the account being used for the cloud service client.
     *
     * @return The cloud service client account.
     */
    Account getAccount();

    /**
     * The listener for cloud service events and callbacks.
     */
    interface CloudClientListener {

        /**
         * Called when a thumbnail is loaded.
         *
         * @param fileId The identifier of the thumbnail's cloud file.
         * @param bitmap The bitmap of the image.
         */
        void onThumbnailLoaded(String fileId, Bitmap bitmap);

        /**
         * Called when a file is created.
         *
         * @param endpoint The endpoint of the created file.
         * @param name     The name of the file.
         */
        void onFileCreated(String endpoint, String name);

        /**
         * Called when the files of a cloud service folder have been
         * retrieved.
         *
         * @param endpoint The endpoint of the folder.
         * @param files    A list of content items.
         */
        void onFilesListed(String endpoint, List<CloudFile> files);

        /**
         * Indicates that the authentication is successful.
         */
        void onAuthSuccess(Account account);

        /**
         * Indicates that the authentication failed.
         *
         * @param account The account that failed the authorization step.
         */
        void onAuthFailure(Account account);

        /**
         * Indicates that the tokens of this account were updated.
         *
         * @param account The updated cloud service provider account.
         */
        void onAccountUpdated(Account account);
    }
}
