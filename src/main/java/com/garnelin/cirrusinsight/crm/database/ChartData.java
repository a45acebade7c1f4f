/*
 * Wraps a JSON object of counts and exposes the "total" inside each of its "click", "open",
 * "reply" and "sent" sub-objects. The whole document crosses a Parcel as its string form.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartData extends CrmObject implements Parcelable {
    private ChartData(String data) throws JSONException {
        super(data);
    }

    /**
     * Returns null when data fails to parse as JSON, so callers must check the result before use.
     */
    public static ChartData fromJson(String data) {
        try {
            return new ChartData(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gives 0 when getJSONObject returns null for "click". optInt also gives 0 when "total" is
     * missing or non-numeric, and it coerces numeric strings, so {"click":{"total":"7"}} yields 7.
     * The other three totals work the same way.
     */
    public int getClickTotal() {
        int total = 0;
        JSONObject click = getJSONObject("click");
        if (click != null)
            total = click.optInt("total");

        return total;
    }

    public int getOpenTotal() {
        int total = 0;
        JSONObject open = getJSONObject("open");
        if (open != null)
            total = open.optInt("total");
        return total;
    }

    public int getReplyTotal() {
        int total = 0;
        JSONObject reply = getJSONObject("reply");
        if (reply != null)
            total = reply.optInt("total");
        return total;
    }

    public int getSentTotal() {
        int total = 0;
        JSONObject sent = getJSONObject("sent");
        if (sent != null)
            total = sent.optInt("total");
        return total;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The document travels as a single string, which the Parcel constructor passes back to put.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
    }

    protected ChartData(Parcel in) {
        put(in.readString());
    }

    public static final Creator<ChartData> CREATOR = new Creator<ChartData>() {
        public ChartData createFromParcel(Parcel in) {
            return new ChartData(in);
        }

        public ChartData[] newArray(int size) {
            return new ChartData[size];
        }
    };
}
