package com.garnelin.cirrusinsight.mail.activesync;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is a context object that keeps track of information
 * necessary to make httpRequest requests.  It also keeps track of which
 * request (id) is being made relative to others that
 * are in flight.
 */
public class RequestContext {

	private static final String TAG = RequestContext.class.getSimpleName();

	public static final int V12_0 = 1;
	public static final int V12_1 = 2;
	public static final int V14_0 = 3;
	public static final int V14_1 = 4;
	/**
	 * The index matches the V constants, so MS_AS_PROTOCOL_VERSIONS[V14_0] is "14.0". Index 0 is
	 * the value when no version has been set.
	 */
	private static final String[] MS_AS_PROTOCOL_VERSIONS = { "unknown", "12.0", "12.1", "14.0", "14.1" };

	/**
	 * Shared by all contexts, so ids are unique across the process, starting at 1, and stay unique
	 * under concurrent construction.
	 */
	private static AtomicInteger counter = new AtomicInteger(0);

	static {
		// init is native, so loading this class fails unless its native library has been loaded
		// first.
		init();
	}

	protected String command;
	protected String contentType;
	protected int exchangeVersion;
	protected int id;
	protected int operationId;
	protected String model;
	protected String policyKey;

	public RequestContext(int operationId, String model,
			int exchangeVersion, String policyKey) {
		this.id = counter.incrementAndGet();
		Log.i(TAG, "id = " + this.id);
		this.operationId = operationId;
		this.model = model;
		this.exchangeVersion = exchangeVersion;
		this.policyKey = policyKey;
		this.contentType = "";
		this.command = "";
	}

	/**
	 * Returns the highest supported protocol version based on the passed in
	 * EAS protocol versions. For example, "12.0,12.1,14.0".
	 * @param protocolVersions  A EAS protocol versions.
	 * @return  A protocol versions constant.
	 */
	public static int getProtocolVersion(String protocolVersions) {
		int version = V12_0;
		if (protocolVersions != null) {
			String[] versions = protocolVersions.split(",");
			for (int i = 0; i < versions.length; i++) {
				// Starts at V12_1 because V12_0 is already the default. Matching ignores case but
				// does not trim, so " 14.0" is ignored. For "12.0,12.1,14.0" the result is 3
				// (V14_0).
				for (int j = V12_1; j < MS_AS_PROTOCOL_VERSIONS.length; j++) {
					if (versions[i].equalsIgnoreCase(MS_AS_PROTOCOL_VERSIONS[j])) {
						if (version < j) {
							version = j;
						}
						break;
					}
				}
				// 14.1 is the highest known version, so the remaining entries cannot raise it.
				if (version == V14_1) {
					break;
				}
			}
		} else {
			Log.i(TAG, "no protocol versions specified");
		}
		Log.i(TAG, "protocol version = " + MS_AS_PROTOCOL_VERSIONS[version]);
		return version;
	}

	public String getCommand() {
		return this.command;
	}

	public String getContentType() {
		return this.contentType;
	}

	public int getExchangeVersion() {
		return this.exchangeVersion;
	}
	
	public String getExchangeVersionString() {
		// The constructor does not range-check the version; a value outside 0 to 4 throws
		// ArrayIndexOutOfBoundsException here.
		return MS_AS_PROTOCOL_VERSIONS[this.exchangeVersion];
	}

	public int getId() {
		return this.id;
	}

	public String getModel() {
		return this.model;
	}

	public int getOperationId() {
		return this.operationId;
	}
	
	public String getPolicyKey() {
		return this.policyKey;
	}
	
	public void setExchangeVersion(int version) {
		// Out-of-range values are ignored, leaving the current version unchanged.
		if (version >= V12_0 && version <= V14_1) {
			this.exchangeVersion = version;
		}
	}

	public void setModel(String model) {
		this.model = model;
	}
	
	public void setPolicyKey(String policyKey) {
		this.policyKey = policyKey;
	}

	public static native void init();
}
