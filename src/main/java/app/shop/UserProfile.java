/*
 * Holds one catalogue entry: id, name, picture URL, amount with its type, price, offer price,
 * description, available count, purchased products, a favourite flag and a brand. All values are
 * fixed at construction except favorite, which setFavorite replaces.
 */
package app.shop;

/**
 * All twelve values come through the constructor. The private fields leave favorite as the only one
 * that can change afterwards.
 */
public class UserProfile {

    private String id;
    private String name;
    private String imageUrl;
    private String amount;
    private String amountType;
    /**
     * Both prices are text, so formatting or comparing them needs the caller to parse them first.
     */
    private String price;
    private String priceWithOffer;
    private String description;
    private String availableCount;
    private String purchasedProducts;
    /**
     * setFavorite overwrites this directly with no toggle, so callers pass the new state.
     */
    private boolean favorite;
    private String brand;

    /**
     * Twelve positional arguments, most of them adjacent Strings. Swapping price and
     * priceWithOffer, or amount and amountType, compiles without any error.
     */
    public UserProfile(String id, String name, String imageUrl, String amount, String amountType, String price, String priceWithOffer, String description, String availableCount, String purchasedProducts, boolean favorite, String brand) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.amount = amount;
        this.amountType = amountType;
        this.price = price;
        this.priceWithOffer = priceWithOffer;
        this.description = description;
        this.availableCount = availableCount;
        this.purchasedProducts = purchasedProducts;
        this.favorite = favorite;
        this.brand = brand;
    }

    public String getAmountType() {
        return amountType;
    }

    public String getBrand() {
        return brand;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceWithOffer() {
        return priceWithOffer;
    }

    public String getId() {
        return id;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
