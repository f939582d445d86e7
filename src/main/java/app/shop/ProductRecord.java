package app.shop;

/**
 * Plain holder filled through the constructor. After construction only count and title can change.
 */
public class ProductRecord {
    String id;
    String name;
    String code;
    String title;
    int count;

    String label;
    int value;
    String date;
    String type;

    /**
     * The nine values are positional, and the two ints are count then value. Swapping them, or any
     * two Strings, still compiles.
     */
    public ProductRecord(String id, String name, String code, String title, int count, String label, int value, String date, String type) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.title = title;
        this.count = count;
        this.label = label;
        this.value = value;
        this.date = date;
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public int getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }

    public int getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
