/*
 * Holds one contact's display name and one of its phone numbers; ComposeSMS_Module builds one per
 * phone row it reads.
 */
package weldator.com.advancesmsapp.modal;

public class Contact {
    private String name;
    private String number;

    public Contact(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
