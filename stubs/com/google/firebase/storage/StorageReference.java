// Stands in for Firebase Storage's object reference (firebase-storage, not served here).
// UploadResourceActivity calls child(path), putFile(Uri) with the picked file's Uri and then
// getDownloadUrl(), whose string it saves as the resource's fileUrl. Bytes are copied to
// target/storage/<path>; the address is <mphunzitsiwanga.server>/storage/<path> when the stand-in
// server has set that system property, else https://firebasestorage.example/<path>.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {

    private final String path; // no leading or trailing '/'; "" is the root

    StorageReference(String path) {
        this.path = path;
    }

    @NonNull
    public StorageReference child(@NonNull String pathString) {
        String child = pathString.replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(path.isEmpty() ? child : child.isEmpty() ? path : path + "/" + child);
    }

    @NonNull
    public Task<UploadTask.TaskSnapshot> putFile(@NonNull Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        post(() -> {
            try (InputStream in = open(uri)) {
                File target = localFile();
                target.getParentFile().mkdirs();
                long bytes = Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                source.setResult(new UploadTask.TaskSnapshot(bytes));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    @NonNull
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        post(() -> {
            if (!localFile().isFile()) {
                source.setException(new FileNotFoundException("Object does not exist at location: " + path));
                return;
            }
            String server = System.getProperty("mphunzitsiwanga.server");
            String base = server != null && !server.isEmpty()
                    ? server.replaceAll("/+$", "") + "/storage/"
                    : "https://firebasestorage.example/";
            StringBuilder encoded = new StringBuilder();
            for (String segment : path.split("/")) {
                if (encoded.length() > 0) encoded.append('/');
                encoded.append(Uri.encode(segment));
            }
            source.setResult(Uri.parse(base + encoded));
        });
        return source.getTask();
    }

    private File localFile() {
        return new File("target/storage", path);
    }

    private static InputStream open(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = appContext().getContentResolver().openInputStream(uri);
        if (in == null) throw new FileNotFoundException("Cannot open " + uri);
        return in;
    }

    // No Context is passed in: the current Application (as Robolectric and a device set it),
    // else the initialised FirebaseApp's.
    private static Context appContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app != null) return (Context) app;
        } catch (ReflectiveOperationException ignored) {
            // fall through
        }
        return FirebaseApp.getInstance().getApplicationContext();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
