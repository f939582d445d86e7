package app.shop;

/**
 * Plain holder without Gson annotations. Package-private fields start as null, false and 0 until
 * set.
 */
public class ProductDetail {

    String title;
    String code;
    String description;
    String imageUrl;
    String subtitle;

    String address;
    String phone;
    /**
     * enabled starts false, so a detail that never had setEnabled called reads as disabled.
     */
    boolean enabled;

    /**
     * count starts at 0 and changes only through setCount or direct field access.
     */
    int count;

    public String getSubtitle() {
        return subtitle;
    }


    public String getTitle() {
        return title;
    }

    public String getPhone() {
        return phone;
    }

    public int getCount() {
        return count;
    }

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCode() {
        return code;
    }

    public boolean isEnabled() {
        return enabled;
    }


    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
