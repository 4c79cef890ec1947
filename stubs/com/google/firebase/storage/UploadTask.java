// Stands in for Firebase Storage's upload (firebase-storage, not served here). The app only chains
// addOnSuccessListener/addOnFailureListener on StorageReference.putFile's result and never names the
// task type, so putFile returns a plain Task of this TaskSnapshot; the snapshot itself is not read.
package com.google.firebase.storage;

public final class UploadTask {

    private UploadTask() {}

    public static final class TaskSnapshot {
        private final long bytesTransferred;

        TaskSnapshot(long bytesTransferred) {
            this.bytesTransferred = bytesTransferred;
        }

        @Override
        public String toString() {
            return "TaskSnapshot{bytesTransferred=" + bytesTransferred + "}";
        }
    }
}
