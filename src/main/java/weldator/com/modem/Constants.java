/*
 * Shared string constants: a machine base address and the action names used for modem
 * communication, sending, delivery and saving.
 */
package weldator.com.modem;

@SuppressWarnings("ALL")
public interface Constants {

    String Machine_Address = "http://key.example";


    // MODEM COMMUNICATION PATH
    String SEND_SMS = "SEND_SMS";
    String DEVICE_INFORMATION = "DEVICE_INFORMATION";
    String SMS_SENT = "SMS_SENT";
    String SMS_DELIVERED = "SMS_DELIVERED";
    String DATA_SAVED = "DATA_SAVED";



}
