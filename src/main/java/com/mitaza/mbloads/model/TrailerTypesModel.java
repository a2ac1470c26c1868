package com.mitaza.mbloads.model;

/**
 * A trailer type from users/trailers, before it becomes a primary or alternative choice.
 */
public class TrailerTypesModel {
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
}
