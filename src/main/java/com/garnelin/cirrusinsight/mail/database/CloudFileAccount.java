/*
 * Maps a cloud file service account to an ORMLite table row. The row is keyed by its string id and
 * stores the service code, name, tokens and endpoint. fromCskAccount builds a row from an Account
 * of com.garnelin.csk, and toCskAccount turns a row back into one, caching the result on the
 * instance.
 */
package com.garnelin.cirrusinsight.mail.database;

import com.garnelin.csk.Account;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class CloudFileAccount {

	static final String COLUMN_SERVICE = "service";
	static final String COLUMN_ID = "id";
	static final String COLUMN_NAME = "name";
	static final String COLUMN_ACCESS_TOKEN = "accessToken";
	static final String COLUMN_REFRESH_TOKEN = "refreshToken";
	static final String COLUMN_ENDPOINT = "endpoint";
	
	@DatabaseField(columnName = COLUMN_SERVICE)
	private int mService;
	
	/**
	 * Primary key of the table, so each id names at most one stored account.
	 */
	@DatabaseField(columnName = COLUMN_ID, id = true)
	private String mId;
	
	@DatabaseField(columnName = COLUMN_NAME)
	private String mName;
	
	@DatabaseField(columnName = COLUMN_ACCESS_TOKEN)
	private String mAccessToken;
	
	@DatabaseField(columnName = COLUMN_REFRESH_TOKEN)
	private String mRefreshToken;
	
	@DatabaseField(columnName = COLUMN_ENDPOINT)
	private String mEndpoint;
	
	/**
	 * Has no DatabaseField annotation, so it is never stored; it only caches what toCskAccount
	 * returns.
	 */
	private Account mCskAccount;
	
	public CloudFileAccount() {
		//Default constructor for ORMLite
	}
	
	public static CloudFileAccount fromCskAccount(Account account) {
		CloudFileAccount accountObj = new CloudFileAccount();
		accountObj.mId = account.getId();
		accountObj.mService = account.getService();
		accountObj.mName = account.getName();
		accountObj.mAccessToken = account.getAccessToken();
		accountObj.mRefreshToken = account.getRefreshToken();
		accountObj.mEndpoint = account.getEndpoint();
		return accountObj;
	}

	public String getEndpoint() {
		return mEndpoint;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public int getService() {
		return mService;
	}
	
	/**
	 * Built on the first call from the stored fields and reused afterwards, so every call on one
	 * instance returns the same Account object.
	 */
	public Account toCskAccount() {
		if(mCskAccount == null) {
			mCskAccount = new Account(mService,
					mId, mName, mAccessToken, mRefreshToken, mEndpoint);
		}
		return mCskAccount;
	}
}
