/*
 * Serializable user mode with a name, a creation timestamp and a type; equality treats name plus
 * creation time as its identity.
 */
package com.jalberix.wiatag.util.model;

import java.io.Serializable;

public class UserModeEntity implements Serializable {

    private String name;
    private long createDate;
    /** 0 driver, 1 agent, 2 child, any other value a custom mode (3). */
    private int type;

    /**
     * A mode created without a type becomes custom mode 3.
     */
    public UserModeEntity(String name, long createDate) {
        this(name, createDate, 3);
    }

    public UserModeEntity(String name, long createDate, int type) {
        this.name = name;
        this.createDate = createDate;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public long getCreateDate() {
        return createDate;
    }

    public int getType() {
        return type;
    }

    /**
     * type takes no part in equality, so the same name and date with different types compare
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserModeEntity that = (UserModeEntity) o;

        if (createDate != that.createDate) return false;
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        // Folds the 64-bit date into 32 bits by XOR of its high and low halves; like equals, the
        // hash uses only name and createDate.
        result = 31 * result + (int) (createDate ^ (createDate >>> 32));
        return result;
    }
}
