/*
 * Api.post turns this object into JSON with Gson, so the field names become the JSON keys. Fields
 * left unset stay null, and Gson leaves null fields out by default. There are only setters because
 * the object is only ever written out.
 */
package weldator.com.modem.network.models;

/**
 * The account sent to the sign-in and licence server.
 */
public class Users {
    private String id;
    private String email;
    private String passcode;
    private String activecode;
    private String website;

    public void setId(String id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public void setActivecode(String activecode) {
        this.activecode = activecode;
    }

    public void setWebsite(String website) {
        this.website = website;
    }
}
