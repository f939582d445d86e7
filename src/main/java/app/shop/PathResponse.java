/*
 * Gson model holding a single path string read from JSON.
 */
package app.shop;

public class PathResponse {

        @com.google.gson.annotations.SerializedName("path")
    private String path;
        public String getPath() {

                return path;
               }
    
}
