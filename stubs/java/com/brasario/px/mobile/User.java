// Stand-in for the engagement SDK core (com.brasario.px.mobile), which no registry serves:
// the identified user that BrasarioPX attaches to the events it sends.
package com.brasario.px.mobile;

public class User extends ValueMap {

    public User(String id) {
        put("id", id);
    }

    public void putEmail(String email) {
        put("email", email);
    }

    public void putAccountId(String accountId) {
        put("accountId", accountId);
    }

    public void putFirstName(String firstName) {
        put("firstName", firstName);
    }

    public void putLastName(String lastName) {
        put("lastName", lastName);
    }
}
