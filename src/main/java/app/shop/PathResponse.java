package app.shop;

/**
 * Exposes path read-only; nothing in this class assigns it.
 */
public class PathResponse {

        @m2.c_2("path")
    private String path;
        public String getPath() {

                return path;
               }
    
}
