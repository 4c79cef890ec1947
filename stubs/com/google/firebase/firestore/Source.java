// Stand-in for the Firestore SDK class of this name (a small in-memory database), written from the
// app's callers. The stand-in has one store, so every source reads the same data.
package com.google.firebase.firestore;

public enum Source {
    DEFAULT,
    SERVER,
    CACHE
}
