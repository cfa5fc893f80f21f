package com.galravan.flightcenter.sync;

/**
 * One row of the quick choice drop-down: a title, the equipment it stands for (null for the
 * header row) and whether it is ticked.
 */
public class CheckableChoice {
    private String title;
    /**
     * Boxed so that the header row can hold null; check it before unboxing.
     */
    private Long equipmentId;
    /**
     * Defaults to false, so a new row starts unticked.
     */
    private boolean selected;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getEquipmentId() {
        return equipmentId;
    }

    public void setEquipmentId(Long equipmentId) {
        this.equipmentId = equipmentId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
