// Stand-in for the Firestore SDK class of this name (a small in-memory database), written from the
// app's callers.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

import java.util.Objects;

public class FirebaseFirestoreException extends FirebaseException {

    public enum Code {
        NOT_FOUND
    }

    private final Code code;

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
        this.code = Objects.requireNonNull(code, "Provided code must not be null.");
    }

    public Code getCode() {
        return code;
    }
}
