/*
 * Represents one event on a tracked email, built from JSON passed to the CrmObject base and then
 * copied into typed fields. The fields come from a "columns" array of fieldNameOrPath/value
 * entries when one is present; otherwise they are read through the base object's accessors under
 * the same capitalised keys. toString pushes the fields back into the base object with put under
 * those keys before delegating to the base toString. compareTo sorts events newest first by
 * createTime.
 */
package com.garnelin.cirrusinsight.crm.database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailTrackingEvent extends CrmObject implements Comparable<EmailTrackingEvent> {

	public static final String TYPE_OPEN = "email_open";
	public static final String TYPE_CLICK = "link_open";
	public static final String TYPE_REPLY = "reply";

    private static final String FIELD_NAME_OR_PATH = "fieldNameOrPath";
    private static final String VALUE = "value";
    private static final String COLUMNS = "columns";

	private String type;

	private String link;

	private String location;

	private String device;

	private String deviceType;

	private String ipAddress;

	private String country;

	private String region;

	private String city;

	private long timeToEvent;

	public String getVisitor() {
		return visitor;
	}

	private String visitor;

	private long createTime;

	private String replyFrom;

	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}
	/**
	 * @return the country
	 */
	public String getCountry() {
		return country;
	}
	/**
	 * @return the createTime
	 */
	public long getCreateTime() {
		return createTime;
	}
	/**
	 * @return the device
	 */
	public String getDevice() {
		return device;
	}
	/**
	 * @return the deviceType
	 */
	public String getDeviceType() {
		return deviceType;
	}
	/**
	 * @return the ipAddress
	 */
	public String getIpAddress() {
		return ipAddress;
	}
	/**
	 * @return the link
	 */
	public String getLink() {
		return link;
	}
	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}


	/**
	 * @return the region
	 */
	public String getRegion() {
		return region;
	}

	/**
	 * @return the Reply address
	 */
	public String getReplyFrom(){
		return replyFrom;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Never returns null: a JSONException from parsing, including a column entry without
	 * fieldNameOrPath, is printed and an empty event is returned.
	 */
	public static EmailTrackingEvent fromJson(String json) {
		try {
			return new EmailTrackingEvent(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new EmailTrackingEvent();
	}

    /**
     * These names serve both as fieldNameOrPath values in the columns shape and as direct keys in
     * the fallback branch and in toString.
     */
    private static class Column {
        private static final String TYPE = "Type";
        private static final String CREATE_AT = "CreatedAt";
        private static final String LINK = "Link";
        private static final String LOCATION = "Location";
		private static final String DEVICE = "Device";
		private static final String REGION = "Region";
		private static final String CITY = "City";
		private static final String COUNTRY = "Country";
		private static final String DEVICE_TYPE = "DeviceType";
		private static final String IP_ADDRESS = "IpAddress";
		private static final String TIME_TO_EVENT = "TimeToEvent";
		private static final String VISITOR = "Visitor";
		private static final String REPLY_FROM = "ReplyFrom";
    }

    public EmailTrackingEvent() {
    	
    }
	
	/**
	 * The super(json) call must run first because getJSONArray, getString and getLong read from
	 * the object the base class holds.
	 */
	private EmailTrackingEvent(String json) throws JSONException {
		super(json);

        JSONArray jsonArray = getJSONArray(COLUMNS);
        if(jsonArray != null) {
            final int length = jsonArray.length();

            for (int i = 0; i < length; ++i) {
                JSONObject column = jsonArray.getJSONObject(i);
                // getString throws when the entry has no fieldNameOrPath, which aborts
                // construction; names not in Column fall through the switch without effect.
                final String field = column.getString(FIELD_NAME_OR_PATH);

                switch (field) {
                    case Column.TYPE:
                        type = column.optString(VALUE, null);
                        break;
                    case Column.CREATE_AT:
                        createTime = column.optLong(VALUE);
                        break;
                    case Column.LINK:
                        link = column.optString(VALUE, null);
                        break;
                    case Column.LOCATION:
                        location = column.optString(VALUE, null);
                        break;
                    case Column.DEVICE:
                        device = column.optString(VALUE,  null);
                        break;
                    case Column.REGION:
                        region = column.optString(VALUE,  null);
                        break;
                    case Column.CITY:
                        city = column.optString(VALUE,  null);
                        break;
                    case Column.COUNTRY:
                        country = column.optString(VALUE,  null);
                        break;
                    case Column.TIME_TO_EVENT:
                        timeToEvent = column.optLong(VALUE);
                        break;
                    case Column.IP_ADDRESS:
                        ipAddress = column.optString(VALUE, null);
                        break;
                    case Column.DEVICE_TYPE:
                        deviceType = column.optString(VALUE, null);
                        break;
                    case Column.VISITOR:
                        visitor = column.optString(VALUE, null);
                        break;
                    case Column.REPLY_FROM:
                        replyFrom = column.optString(VALUE, null);
                        break;
                }
            }
        } else {
			type = this.getString(Column.TYPE);
			// The second argument, 0L, is passed for createTime and timeToEvent when read from the
			// flat shape.
			createTime = getLong(Column.CREATE_AT, 0L);
			location = this.getString(Column.LOCATION);
			device = getString(Column.DEVICE);
			region = getString(Column.REGION);
			city = getString(Column.CITY);
			country = getString(Column.COUNTRY);
			ipAddress = this.getString(Column.IP_ADDRESS);
			deviceType = this.getString(Column.DEVICE_TYPE);
			timeToEvent = getLong(Column.TIME_TO_EVENT, 0L);
			visitor = getString(Column.VISITOR);
			link = this.getString(Column.LINK);
			replyFrom = this.getString(Column.REPLY_FROM);
        }
	}

	/**
	 * Descending order: for createTime 200 against 100, diff is 100 and the result is -1, so the
	 * newer event sorts first.
	 */
	@Override
	public int compareTo(EmailTrackingEvent another) {
		long diff = createTime - another.getCreateTime();

		// The sign of the long difference is returned rather than casting it to int, which could
		// drop high bits and give the wrong sign.
		return diff > 0 ? -1 : diff == 0 ? 0 : 1;
	}

	/**
	 * Each call writes the current field values into the base object with put, so later
	 * base-object reads see them too.
	 */
	@Override
	public String toString() {
        put(Column.TYPE, type);
        put(Column.CREATE_AT, createTime);
        put(Column.LOCATION, location);
        put(Column.DEVICE, device);
        put(Column.REGION, region);
        put(Column.CITY, city);
        put(Column.COUNTRY, country);
        put(Column.IP_ADDRESS, ipAddress);
        put(Column.DEVICE_TYPE, deviceType);
        put(Column.TIME_TO_EVENT, timeToEvent);
        put(Column.VISITOR, visitor);
        put(Column.LINK, link);
		put(Column.REPLY_FROM, replyFrom);
		return super.toString();
	}
}
