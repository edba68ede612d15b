/*
 * Carries one SMS's address, body, type and status, together with its store id and a creation time
 * read from the clock.
 */
package weldator.com.advancesmsapp.modal;

/**
 * One SMS on its way to or from the SMS store; an id of -1 means it is not stored yet.
 */
public class SmsProvider {
    private String number;
    private String body;
    private String type;
    private int status;
    private int id;
    private long date;

    public SmsProvider(String number, String body, String type, int status, String id) {
        this.number = number;
        this.body = body;
        this.type = type;
        this.status = status;
        // The id arrives as text: "-1" gives -1, and text that is not a whole number throws
        // NumberFormatException.
        this.id = Integer.parseInt(id);
        // This is the time the object was built, not the message's own time, and it has no setter.
        this.date = System.currentTimeMillis();
    }

    public String getNumber() {
        return number;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getDate() {
        return date;
    }
}
