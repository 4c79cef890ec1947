// Stands in for Firebase Storage's entry point (firebase-storage, not served here): UploadResourceActivity
// takes getInstance().getReference() and uploads under child("resources/<uuid>"). Files are kept under
// target/storage/ (relative to the working directory), which the stand-in server serves at /storage/.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {}

    @NonNull
    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    @NonNull
    public StorageReference getReference() {
        return new StorageReference("");
    }
}
