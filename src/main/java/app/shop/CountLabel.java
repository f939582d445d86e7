/*
 * Gson-mapped pair of an integer count and a label. @Expose marks both fields, so a Gson built
 * with excludeFieldsWithoutExposeAnnotation still reads and writes them.
 */
package app.shop;

import com.google.gson.annotations.Expose;

public class CountLabel {
    @Expose
    private int count;
    @Expose
    private String label;

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
