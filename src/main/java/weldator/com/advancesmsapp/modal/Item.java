/*
 * Data holder that pairs a message's text with the numeric id of the thread it belongs to, with
 * getters and setters for both.
 */
package weldator.com.advancesmsapp.modal;

public class Item {

    private long thread_ID;
    private String msg;

    public Item(long thread_ID, String msg) {
        this.thread_ID = thread_ID;
        this.msg = msg;
    }

    public long getThread_ID() {
        return thread_ID;
    }

    public void setThread_ID(long thread_ID) {
        this.thread_ID = thread_ID;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
