package unnamed;

/** The client of the Gmail REST API (users/...): requests are StandardQueryRequests made with it. */
public class GmailService extends ApiClient {
    public static final String DEFAULT_ROOT_URL = "https://gmail.googleapis.com/";
    public static final String DEFAULT_SERVICE_PATH = "gmail/v1/users/";

    public GmailService(ObjectSerializer jsonFactory) {
        this(DEFAULT_ROOT_URL, jsonFactory);
    }

    /** rootUrl ends with '/'. */
    public GmailService(String rootUrl, ObjectSerializer jsonFactory) {
        super(rootUrl, DEFAULT_SERVICE_PATH, jsonFactory);
    }
}
