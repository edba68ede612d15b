/*
 * Holds one message's id, body, raw timestamp and preformatted time text. The view type and the
 * sim text are set after construction.
 */
package weldator.com.advancesmsapp.modal;

/**
 * One message of a thread. For sent messages the sim field holds the send status.
 */
public class ContactConversation {
    private String id;
    private String body;
    private long date;
    private String time;
    /**
     * Stays 0 until setViewType is called.
     */
    private int viewType;
    /**
     * Starts as an empty string, not null, so it can be read before setSim is called.
     */
    private String sim = "";

    public ContactConversation(String id, String body, long date, String time) {
        this.id = id;
        this.body = body;
        this.date = date;
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public String getTime() {
        return time;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getSim() {
        return sim;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }
}
