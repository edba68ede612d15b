package weldator.com.modem.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One SMS of a bulk list. Gson also reads the desktop client's JSON into it, so the field names
 * are the JSON's.
 */
@Entity
public class SmsData {
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String number;
    private String text;
    private String status = "Pending";
    private boolean paid;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean getPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}
