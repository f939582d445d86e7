/*
 * Gson-mapped id and name pair read from the JSON keys "id" and "name". toString returns the name,
 * so anything that renders items with toString shows the name, or null when it is unset.
 */
package app.shop;

import com.google.gson.annotations.SerializedName;

public class IdNameEntry {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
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
