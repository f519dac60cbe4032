package com.fenrebex.selection;

/**
 * Carries a selectable list item.
 */
public class ListItem {
    private int id;
    private String label;
    private int type;
    private boolean selected;

    public ListItem() {}

    /**
     * Creates a selectable list item.
     *
     * @param id    ID of the item.
     * @param label Item label.
     * @param type  Item type.
     */
    public ListItem(int id, String label, int type) {
        this.id = id;
        this.label = label;
        this.type = type;
    }

    /**
     * Gets the ID of the item.
     */
    public int getId() {
        return id;
    }

    /**
     * Gets the label of the item.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Gets the type of the item.
     */
    public int getType() {
        return type;
    }

    /**
     * Checks if the item is selected.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
