package com.mitaza.mbloads.model;

/**
 * A name with its id, as listed by the filter and employee services. Spinners show it through
 * toString(), which returns the name. A prompt row is built with only a name, so its id stays
 * null.
 */
public class NameIdModel {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
