/*
 * Room entity for one row of SmsLogsTable: the recipient's name and number, the message text, a
 * time value and a report text.
 */
package weldator.com.modem.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One report of a sent SMS.
 */
@Entity(tableName = "SmsLogsTable")
public class SmsLogs {
    /**
     * An id of 0 at insert lets SQLite assign the next free id.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String name;
    private String number;
    private String message;
    private long time;
    /**
     * Free text. SmsLogsDao.getAllByReport selects rows by this value.
     */
    private String report;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getReport() {
        return report;
    }

    public void setReport(String report) {
        this.report = report;
    }
}
