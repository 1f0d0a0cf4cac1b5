package com.quadanex.cleanrobot.bean;

/**
 * A row of the schedule pick list; id is its icon's drawable (0 = none).
 */
public class SelectInfo {
    private String name;
    private int id;
    private boolean checked;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
