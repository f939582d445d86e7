/*
 * Gson-mapped id and name pair whose name comes from the capitalised JSON key "Name". A JSON
 * object with a lowercase "name" leaves it null, and toString then returns null.
 */
package app.shop;

import com.google.gson.annotations.SerializedName;

public class IdNameItem {

    @SerializedName("id")
    private String id;
    @SerializedName("Name")
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }

}
