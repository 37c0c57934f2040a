/*
 * Holds one custom status as a serializable value: a display name, the parameter name it is sent
 * under, its list of values and a send-index flag, plus a creation time set only by the
 * constructor. Equality and hashing use just the name and the creation time. Two statuses with the
 * same name and time are therefore equal even when their values or parameter names differ.
 */
package com.jalberix.wiatag.util.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * A custom status: its display name, the parameter name it is sent under and its values. Like a user
 * mode, the name and the creation time make its identity.
 */
public class StatusEntity implements Serializable {

    private String name;
    private String nameParameter;
    private List<String> values;
    private boolean isSendIndex;
    private long createDate;

    public StatusEntity(String name, String nameParameter, List<String> values, long createDate) {
        this.name = name;
        this.nameParameter = nameParameter;
        // The list is kept as passed in, so later changes the caller makes to it show through
        // here.
        this.values = values;
        this.createDate = createDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameParameter() {
        return nameParameter;
    }

    public void setNameParameter(String nameParameter) {
        this.nameParameter = nameParameter;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public boolean isSendIndex() {
        return isSendIndex;
    }

    public void setSendIndex(boolean sendIndex) {
        isSendIndex = sendIndex;
    }

    public long getCreateDate() {
        return createDate;
    }

    /** The values as one summary text, comma-separated. */
    public String getValuesString() {
        // A null list gives an empty text; the values a and b give "a, b".
        return values == null ? "" : TextUtils.join(", ", values);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StatusEntity that = (StatusEntity) o;

        // Checked first because it is the cheaper test.
        if (createDate != that.createDate) return false;
        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        // The high and low halves of the long time are XORed into one int, so both fields that
        // equals compares feed the hash.
        result = 31 * result + (int) (createDate ^ (createDate >>> 32));
        return result;
    }
}
