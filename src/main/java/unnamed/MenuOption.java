/*
 * Plain holder of public text and count fields; only value and label have getters.
 */
package unnamed;

public final class MenuOption {
    public String note;

    public String value;

    public int rank;

    public String tip;

    public String label;

    public String hint;

    public int count;

    public final String getValue() {
        return value;
    }

    public final String getLabel() {
        return label;
    }
}
