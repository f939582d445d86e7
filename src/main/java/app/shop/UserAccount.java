/*
 * Gson-mapped user record covering ids, names, contact details, picture URL, a description, three
 * flags and a token. Each field is filled from the JSON key named in its annotation. The flags are
 * Boolean objects, so a missing key leaves them null rather than false, and unboxing one to
 * boolean then throws NullPointerException. Strings stay null when absent.
 */
package app.shop;

import com.google.gson.annotations.SerializedName;

public class UserAccount {





    @SerializedName("activityId")
    private String activityId;
    /**
     * cityId and stateId are kept as string ids, not names, and are returned exactly as received.
     */
    @SerializedName("cityId")
    private String cityId;
    @SerializedName("description")
    private String description;
    @SerializedName("directMessage")
    private Boolean directMessage;
    @SerializedName("email")
    private String email;
    @SerializedName("firstName")
    private String firstName;
    /**
     * The JSON key is "isActive" but the field is active. Renaming the field is harmless, but
     * changing the annotation breaks the mapping.
     */
    @SerializedName("isActive")
    private Boolean active;
    /**
     * Like active, this is filled from a differently named key, "isAdmin". It stays null when the
     * key is absent.
     */
    @SerializedName("isAdmin")
    private Boolean admin;
    @SerializedName("lastName")
    private String lastName;
    @SerializedName("phoneNumber")
    private String phoneNumber;
    @SerializedName("picUrl")
    private String picUrl;
    @SerializedName("stateId")
    private String stateId;
    /**
     * Stored as received. If this object is serialised again with Gson, a non-null token is
     * written out with the rest.
     */
    @SerializedName("token")
    private String token;
    @SerializedName("userId")
    private String userId;
    @SerializedName("username")
    private String username;

    public String getDescription() {
        return description;
    }

    public Boolean getDirectMessage() {
        return directMessage;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getCityId() {
        return cityId;
    }

    public String getStateId() {
        return stateId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDirectMessage(Boolean directMessage) {
        this.directMessage = directMessage;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setAdmin(Boolean admin) {
        this.admin = admin;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public void setStateId(String stateId) {
        this.stateId = stateId;
    }
}
