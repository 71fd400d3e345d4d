package com.priralin.sdk;

/**
 * An error reported by the engine: its numeric id and a description to show.
 * Id 1 means the requested experience does not exist, id 2 that it could not be downloaded;
 * every other id is OTHER.
 */
public class COAError {

    public enum Type {
        EXPERIENCE_NOT_FOUND, EXPERIENCE_COULD_NOT_BE_DOWNLOADED, OTHER
    }

    private int id;
    private String description;

    public COAError(int id, String description) {
        this.id = id;
        this.description = description;
    }

    public Type getType() {
        switch (this.id) {
            case 1:
                return Type.EXPERIENCE_NOT_FOUND;
            case 2:
                return Type.EXPERIENCE_COULD_NOT_BE_DOWNLOADED;
            default:
                return Type.OTHER;
        }
    }

    public String getDescription() {
        return this.description;
    }
}
