package app.shop;

/**
 * Plain holder without Gson annotations. Package-private fields start as null, false and 0 until
 * set.
 */
public class ProductDetail {

    String title;
    String code;
    String senderId;
    String senderName;
    String subtitle;

    String senderPicUrl;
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

    public String getSenderId() {
        return senderId;
    }

    public String getSenderPicUrl() {
        return senderPicUrl;
    }

    public String getSenderName() {
        return senderName;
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

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setSenderPicUrl(String senderPicUrl) {
        this.senderPicUrl = senderPicUrl;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
