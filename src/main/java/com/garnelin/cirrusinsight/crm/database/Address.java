/*
 * Holds a postal address and formats it as one line, joining only the parts that are non-empty.
 */
package com.garnelin.cirrusinsight.crm.database;

public class Address {

    private String street = "123 Street Blvd";
    private String city = "City";
    private String state = "CA";
    private String zip = "90210";
    private String country = "USA";

    /**
     * Street and city are joined by a space, state and zip likewise, and a comma separates the two
     * groups when both have content; country always comes last. Every getter must return non-null,
     * since length is called on each. Example: street "1 Main", empty city, state "CA", empty zip,
     * country "USA" gives "1 Main, CA USA".
     */
    public static String toString(Address address) {
        StringBuilder sb = new StringBuilder();
        boolean hasStreet = address.getStreet().length() > 0;
        boolean hasCity = address.getCity().length() > 0;
        boolean hasState = address.getState().length() > 0;
        boolean hasZip = address.getZip().length() > 0;
        boolean hasCountry = address.getCountry().length() > 0;

        if (hasStreet) {
            sb.append(address.getStreet());
        }

        if (hasCity) {
            if (hasStreet) {
                sb.append(" ");
            }
            sb.append(address.getCity());
        }

        if ((hasStreet || hasCity) && (hasState || hasZip || hasCountry)) {
            sb.append(", ");
        }

        if (hasState) {
            sb.append(address.getState());
        }

        if (hasZip) {
            if (hasState) {
                sb.append(" ");
            }
            sb.append(address.getZip());
        }

        if ((hasZip || hasState) && hasCountry) {
            sb.append(" ");
        }

        // Appended unconditionally; an empty country adds nothing, and the space before it was
        // added only when it is non-empty.
        sb.append(address.getCountry());

        return sb.toString();
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public String getStreet() {
        return street;
    }

    public String getZip() {
        return zip;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

}
