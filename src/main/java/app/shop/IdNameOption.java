/*
 * Id and name pair filled by Gson from the keys "id" and "name". toString yields only the name, so
 * a list or spinner that calls toString displays names and never ids.
 */
package app.shop;

import com.google.gson.annotations.SerializedName;

public class IdNameOption {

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
