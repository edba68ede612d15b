package weldator.com.utils;

import android.telephony.SmsMessage;

public class SmsLengthCalculator {

    /**
     * How many SMS parts the text takes.
     */
    public int getPartCount(String text) {
        return SmsMessage.calculateLength(text, false)[0];
    }
}
