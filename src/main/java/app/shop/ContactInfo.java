/*
 * Mutable holder for a title, a phone, a send date and an image URI, all kept as strings. Each
 * getter returns what its setter last stored, or null if that setter was never called.
 */
package app.shop;

public class ContactInfo {
    String title;
    String phone;
    String sendDate;
    String imageUri;

    public String getSendDate() {
        return sendDate;
    }

    public String getPhone() {
        return phone;
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getTitle() {
        return title;
    }


    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
