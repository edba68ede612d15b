/*
 * Holds one thread's identifiers, newest body, address, contact name, timestamp, formatted time
 * and picture. Equality and hashing use threadId only, so a HashSet or List.contains treats two
 * items of one thread as the same even when their bodies or dates differ.
 */
package weldator.com.advancesmsapp.modal;

import android.graphics.Bitmap;

import java.util.Objects;

/**
 * One row of the conversation list: a thread with its newest message. Items of the same thread
 * are equal.
 */
public class Conversation_Item {
    private int id;
    private int type;
    private String threadId;
    private String body;
    private String number;
    private String name;
    private long date;
    private String time;
    private Bitmap bitmap;

    public Conversation_Item(int id, int type, String threadId, String body, String number, String name, long date, String time, Bitmap bitmap) {
        this.id = id;
        this.type = type;
        this.threadId = threadId;
        this.body = body;
        this.number = number;
        this.name = name;
        this.date = date;
        this.time = time;
        this.bitmap = bitmap;
    }

    public int getId() {
        return id;
    }

    public String getThreadID() {
        return threadId;
    }

    public String getBody() {
        return body;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        // Two items with a null threadId are equal, because Objects.equals treats two nulls as
        // equal.
        return o instanceof Conversation_Item && Objects.equals(threadId, ((Conversation_Item) o).threadId);
    }

    @Override
    public int hashCode() {
        // Matches equals: the same threadId gives the same hash, and a null threadId hashes to 0.
        return Objects.hashCode(threadId);
    }
}
