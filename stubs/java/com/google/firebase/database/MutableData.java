// Stand-in for Firebase Realtime Database's com.google.firebase.database.MutableData: the value a
// transaction reads and replaces.
package com.google.firebase.database;

public class MutableData {
    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Values.convert(value, valueType);
    }

    public void setValue(Object value) {
        // The value is not checked until the transaction commits; Firebase rejects an unsupported
        // type right here.
        this.value = value;
    }
}
