/*
 * Holds the ids that tie a draft to either an in-progress flight or a pending flight plan, along
 * with the person, template and what ids. Only personId can change after construction.
 */
package com.garnelin.cirrusinsight.crm.database;

public class DraftFlightInfo {
    private String personId;
    private String templateId;
    private String whatId;
    private int flightId;
    private int flightPlanId;

    public DraftFlightInfo(int flightId, int flightPlanId, String personId, String templateId, String whatId) {
        this.flightId = flightId;
        this.flightPlanId = flightPlanId;
        this.personId = personId;
        this.templateId = templateId;
        this.whatId = whatId;
    }

    /**
     * Only one of the two ids is meaningful. createInProgressFlight sets flightId and puts -1 in
     * flightPlanId, and createPendingFlight does the reverse, so -1 marks the id that does not
     * apply.
     */
    public static DraftFlightInfo createInProgressFlight(int flightId, String personId, String templateId, String whatId) {
        return new DraftFlightInfo(flightId, -1, personId, templateId, whatId);
    }

    public static DraftFlightInfo createPendingFlight(int flightPlanId, String personId, String templateId, String whatId) {
        return new DraftFlightInfo(-1, flightPlanId, personId, templateId, whatId);
    }

    public int getFlightId() {
        return flightId;
    }

    public int getFlightPlanId() {
        return flightPlanId;
    }

    public String getPersonId() {
        return personId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getWhatId() {
        return whatId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }
}
