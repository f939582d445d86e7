/*
 * Holds one line of a product list: picture URL, name, unit and total price as strings, a count,
 * the product id, an integer value with its amount type, and a brand. setCount and setTotalPrice
 * each change only their own field, so a new count leaves totalPrice as it was until it is also
 * set.
 */
package app.shop;

/**
 * Plain holder filled through the constructor. After construction only count and totalPrice can change.
 */
public class ProductRecord {
    String imageUrl;
    String name;
    /**
     * Prices are text, not numbers, so any sum or comparison needs the caller to parse them.
     */
    String unitPrice;
    String totalPrice;
    int count;

    String productId;
    int value;
    String amountType;
    String brand;

    /**
     * The arguments are positional, and unitPrice and totalPrice are adjacent Strings, so swapping
     * them compiles without error.
     */
    public ProductRecord(String imageUrl, String name, String unitPrice, String totalPrice, int count, String productId, int value, String amountType, String brand) {
        this.imageUrl = imageUrl;
        this.name = name;
        this.unitPrice = unitPrice;
        this.totalPrice = totalPrice;
        this.count = count;
        this.productId = productId;
        this.value = value;
        this.amountType = amountType;
        this.brand = brand;
    }

    public String getAmountType() {
        return amountType;
    }

    public int getValue() {
        return value;
    }

    public String getProductId() {
        return productId;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public int getCount() {
        return count;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getBrand() {
        return brand;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }
}
