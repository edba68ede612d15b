package weldator.com;

import android.app.Application;

import androidx.room.Room;

import weldator.com.modem.database.AppDatabase;

/**
 * The app's Application: builds the Room database once, for the logs and the bulk SMS list.
 */
public class ApplicationClass extends Application {
    public static AppDatabase database;

    @Override
    public void onCreate() {
        super.onCreate();
        database = Room.databaseBuilder(this, AppDatabase.class, "sms_gateway.db").build();
    }
}
