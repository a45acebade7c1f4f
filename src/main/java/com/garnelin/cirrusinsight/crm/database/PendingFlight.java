/*
 * Stores one pending flight per tracking GUID as an ORMLite table row: it links a flight id and a
 * flight-plan id to a person id, a what id and a start date. It holds plain getters and setters
 * with no logic of its own. The flight and plan columns default to -1 in the table schema.
 */
package com.garnelin.cirrusinsight.crm.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable public class PendingFlight
{
    /**
     * The caller-assigned primary key: it must be set before the row is created, and a second row
     * with the same GUID refers to the same record.
     */
    @DatabaseField(columnName = COLUMN_TRACKING_GUID, id = true)
    private String trackingGuid;

    /**
     * The -1 default belongs to the table schema; a Java object built with new still starts at 0
     * until set.
     */
    @DatabaseField(columnName = COLUMN_FLIGHT_ID, defaultValue = "-1")
    private int flightId;

    @DatabaseField(columnName = COLUMN_FLIGHT_PLAN_ID, defaultValue = "-1")
    private int flightPlanId;

    @DatabaseField(columnName = COLUMN_PERSON_ID)
    private String personId;

    @DatabaseField(columnName = COLUMN_START_DATE)
    private long startDate;

    @DatabaseField(columnName = COLUMN_WHAT_ID)
    private String whatId;

    static final String COLUMN_TRACKING_GUID = "trackingGuid";
    static final String COLUMN_FLIGHT_ID = "flightId";
    static final String COLUMN_FLIGHT_PLAN_ID = "flightPlanId";
    static final String COLUMN_PERSON_ID = "personId";
    static final String COLUMN_START_DATE = "startDate";
    static final String COLUMN_WHAT_ID = "whatId";

    public int getFlightId()
    {
        return this.flightId;
    }

    public int getFlightPlanId()
    {
        return this.flightPlanId;
    }

    public String getPersonId()
    {
        return this.personId;
    }

    public long getStartDate()
    {
        return this.startDate;
    }

    public String getTrackingGuid()
    {
        return this.trackingGuid;
    }

    public String getWhatId()
    {
        return this.whatId;
    }

    public void setFlightId(int flightId)
    {
        this.flightId = flightId;
    }

    public void setFlightPlanId(int flightPlanId)
    {
        this.flightPlanId = flightPlanId;
    }

    public void setPersonId(String personId)
    {
        this.personId = personId;
    }

    public void setStartDate(long startDate)
    {
        this.startDate = startDate;
    }

    public void setTrackingGuid(String trackingGuid)
    {
        this.trackingGuid = trackingGuid;
    }

    public void setWhatId(String whatId)
    {
        this.whatId = whatId;
    }
}
