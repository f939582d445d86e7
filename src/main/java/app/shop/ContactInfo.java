package app.shop;

/**
 * Plain holder without Gson annotations. Fields are package-private, so same-package code can
 * bypass the setters, and all start null.
 */
public class ContactInfo {
    String title;
    String phone;
    String addressLine;
    String postalCode;

    public String getAddressLine() {
        return addressLine;
    }

    public String getPhone() {
        return phone;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getTitle() {
        return title;
    }


    public void setAddressLine(String addressLine) {
        this.addressLine = addressLine;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
