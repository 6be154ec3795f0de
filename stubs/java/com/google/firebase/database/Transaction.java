// Stand-in for Firebase Realtime Database's com.google.firebase.database.Transaction: the handler of
// DatabaseReference.runTransaction and the result that commits the new value.
package com.google.firebase.database;

public class Transaction {
    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    /**
     * Only successful results exist here; Firebase also has Transaction.abort().
     */
    public static class Result {
        final boolean success;
        final Object value;

        private Result(boolean success, Object value) {
            this.success = success;
            this.value = value;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(true, resultData.value);
    }
}
