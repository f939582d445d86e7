/*
 * Mutable holder for an item's title, subtitle, code, count, sender id, name and picture URL,
 * parent id and a hidden flag. Every value goes in through a setter and comes out through a
 * getter, unchanged.
 */
package app.shop;

public class ProductDetail {

    /**
     * The fields are package-private, so classes in app.shop can also read and assign them
     * directly without the setters.
     */
    String title;
    String code;
    String senderId;
    String senderName;
    String subtitle;

    String senderPicUrl;
    String parentId;
    /**
     * hidden starts false, so a detail that never had setHidden called is shown.
     */
    boolean hidden;

    /**
     * Starts at 0 until setCount is called; no range is enforced, so negative counts are stored as
     * given.
     */
    int count;

    public String getSubtitle() {
        return subtitle;
    }


    public String getTitle() {
        return title;
    }

    public String getParentId() {
        return parentId;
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

    public boolean isHidden() {
        return hidden;
    }


    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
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
