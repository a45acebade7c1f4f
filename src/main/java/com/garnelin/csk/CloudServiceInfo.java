package com.garnelin.csk;

/**
 * A class for providing information on a cloud service.
 */
public class CloudServiceInfo {
    /**
     * serviceId uses the same numbering as Account.getService and
     * CloudServiceManager.createClient.
     */
    private final int serviceId;
    private final String serviceName;
    private final int iconResId;

    /**
     * Creates a CloudServiceInfo instance.
     *
     * @param serviceId   The cloud service identifier.
     * @param serviceName The cloud service name.
     * @param iconResId   The icon resource ID of the cloud service.
     */
    CloudServiceInfo(int serviceId, String serviceName, int iconResId) {
        // The constructor is package-private, so only this package creates instances, as
        // CloudServiceManager.getServices does.
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.iconResId = iconResId;
    }

    /**
     * Gets the icon resource ID.
     *
     * @return The icon resource ID of the cloud service.
     */
    public int getIconResId() {
        return iconResId;
    }

    /**
     * Gets the cloud service name.
     *
     * @return The cloud service name.
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Gets the cloud service identifier.
     *
     * @return The cloud service identifier.
     */
    public int getServiceId() {
        return serviceId;
    }
}
