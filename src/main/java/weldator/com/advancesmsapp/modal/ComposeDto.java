package weldator.com.advancesmsapp.modal;

/**
 * A row of the compose screen's contact list: a first-letter header (view type 0) or a contact.
 */
public class ComposeDto {
    private int viewType;
    private String header;
    private String name = "";
    private String number = "";
    private int color;

    public ComposeDto(String header) {
        this.header = header;
    }

    public ComposeDto(String name, String number, int color) {
        this.viewType = 1;
        this.name = name;
        this.number = number;
        this.color = color;
    }

    public int getViewType() {
        return viewType;
    }

    public String getHeader() {
        return header;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getColor() {
        return color;
    }
}
