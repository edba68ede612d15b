package weldator.com.advancesmsapp.modal;

/**
 * What a desktop client sends to verify itself: its account's email, its key and whether it is
 * activated.
 */
public class Verification {
    private String email;
    private String key;
    private boolean activated;

    public Verification(String email, String key, boolean activated) {
        this.email = email;
        this.key = key;
        this.activated = activated;
    }

    public String getEmail() {
        return email;
    }

    public String getKey() {
        return key;
    }

    public boolean isActivated() {
        return activated;
    }
}
