/*
 * Read-only triple of title, label and URL. The constructor takes title, label, url in that order,
 * which differs from the field order.
 */
package app.shop;

public class RouteInfo {
    String title;
    String url;
    String label;

    public RouteInfo(String title, String label, String url) {
        this.title = title;
        this.url = url;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }


    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
