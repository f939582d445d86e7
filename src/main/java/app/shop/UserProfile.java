package app.shop;

/**
 * All twelve values come through the constructor. The private fields leave active as the only one
 * that can change afterwards.
 */
public class UserProfile {

    private String id;
    private String name;
    private String email;
    private String token;
    private String phone;
    private String address;
    private String city;
    private String country;
    private String bio;
    private String nickname;
    private boolean active;
    private String avatarUrl;

    /**
     * Ten String arguments sit next to each other, so a swapped pair compiles without error.
     * Callers must keep this exact order.
     */
    public UserProfile(String id, String name, String email, String token, String phone, String address, String city, String country, String bio, String nickname, boolean active, String avatarUrl) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.token = token;
        this.phone = phone;
        this.address = address;
        this.city = city;
        this.country = country;
        this.bio = bio;
        this.nickname = nickname;
        this.active = active;
        this.avatarUrl = avatarUrl;
    }

    public String getPhone() {
        return phone;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public boolean isActive() {
        return active;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getId() {
        return id;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
