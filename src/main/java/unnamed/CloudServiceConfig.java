package unnamed;

/**
 * Immutable client credentials for one cloud service id. Instances only come from forService.
 */
public class CloudServiceConfig {
    private final int serviceId;
    private final String clientId;
    private final String clientSecret;

    private CloudServiceConfig(int id, String clientId, String secret) {
        serviceId = id;
        this.clientId = clientId;
        this.clientSecret = secret;
    }

    /**
     * Gets the configuration for the cloud service provided
     *
     * @param serviceId The service id
     * @return The configuration
     */
    public static CloudServiceConfig forService(int serviceId) {
        // Ids 0 to 4 are known, and any other id throws IllegalArgumentException. Services 2 and 4
        // have no client secret, so getClientSecret returns null for them.
        switch (serviceId) {
            case 0:
                return new CloudServiceConfig(serviceId, "YOUR_SERVICE_0_CLIENT_ID", "YOUR_SERVICE_0_CLIENT_SECRET");
            case 1:
                return new CloudServiceConfig(serviceId, "YOUR_SERVICE_1_CLIENT_ID", "YOUR_SERVICE_1_CLIENT_SECRET");
            case 2:
                return new CloudServiceConfig(serviceId, "YOUR_SERVICE_2_CLIENT_ID", null);
            case 3:
                return new CloudServiceConfig(serviceId, "YOUR_SERVICE_3_CLIENT_ID", "YOUR_SERVICE_3_CLIENT_SECRET");
            case 4:
                return new CloudServiceConfig(serviceId, "YOUR_SERVICE_4_CLIENT_ID", null);
            default:
                throw new IllegalArgumentException("Unexpected cloud file service id: " + serviceId);
        }
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Gets the client secret used to authorize access from this app to the cloud service.
     *
     * @return The client secret for use in OAuth requests, or null if the service does not require
     * a secret
     */
    public String getClientSecret() {
        return clientSecret;
    }
}
