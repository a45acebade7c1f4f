package unnamed;

import com.google.android.gms.common.api.Api;

/** A connected client whose service answers requests. */
interface ServiceClient extends Api.AnyClient {
    Object getService();
}
