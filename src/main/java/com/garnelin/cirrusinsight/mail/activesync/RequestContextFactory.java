package com.garnelin.cirrusinsight.mail.activesync;

/**
 * Factory class for generating request contexts. This class is 
 * responsible for tracking common state across request contexts,
 * such as the policy key and exchange version.
 */
public class RequestContextFactory {

	private static final String TAG = RequestContextFactory.class.getSimpleName();

	/**
	 * Stays 0 until setExchangeVersion is called, so earlier contexts report "unknown".
	 */
	private int mExchangeVersion;
	private String mModel;
	private String mPolicyKey;

	public RequestContextFactory(String model) {
		mModel = model;
	}
	
	/**
	 * Returns the policy key used by the device.
	 * @return  The policy key.
	 */
	public String getPolicyKey() {
		return mPolicyKey;
	}
	
	/**
	 * Returns a new request context.
	 * @param operationId  An identifier used for this request context.
	 * @return  A request context that can be used for an HTTP request and
	 *          response handling.
	 */
	public RequestContext getRequestContext(int operationId) {
		// Each context gets a copy of the current version and policy key, so later setters do not
		// change contexts already handed out.
		return new RequestContext(operationId, mModel, mExchangeVersion,
				mPolicyKey);
	}
	
	/**
	 * Sets the Exchange protocol version.
	 * @param version  The Exchange protocol version.
	 */
	public void setExchangeVersion(int version) {
		// Not range-checked here, unlike RequestContext.setExchangeVersion.
		mExchangeVersion = version;
	}

	/**
	 * Sets the policy key used by the device.
	 * @param policyKey  The policy key.
	 */
	public void setPolicyKey(String policyKey) {
		mPolicyKey = policyKey;
	}
}
