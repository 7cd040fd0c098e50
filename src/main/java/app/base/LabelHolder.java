/*
 * Mutable holder that wraps one text label in an object.
 */
package app.base;

public class LabelHolder {

    public String label;

    public LabelHolder(String label) {
        this.label = label;
    }
}
