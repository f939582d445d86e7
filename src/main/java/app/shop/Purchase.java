/*
 * Gson fills this holder from one order JSON object by the listed keys. When a key is absent, the
 * strings stay null and status and sumPrice stay 0.
 */
package app.shop;

import com.google.gson.annotations.SerializedName;

public class Purchase {
    @SerializedName("purchaseDate")
    private String purchaseDate;
    @SerializedName("purchaseId")
    private String purchaseId;
    /**
     * A numeric code that the order list turns into a label. A missing key gives 0, the same as a
     * real code 0.
     */
    @SerializedName("status")
    private int status;
    @SerializedName("sumPrice")
    private int sumPrice;

    /**
     * May hold the text "null", which the order list shows as an unknown code.
     */
    @SerializedName("purchaseCode")
    private String purchaseCode;

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public int getStatus() {
        return status;
    }

    public int getSumPrice() {
        return sumPrice;
    }

    public String getPurchaseCode() {
        return purchaseCode;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSumPrice(int sumPrice) {
        this.sumPrice = sumPrice;
    }

    public void setPurchaseCode(String purchaseCode) {
        this.purchaseCode = purchaseCode;
    }
}
