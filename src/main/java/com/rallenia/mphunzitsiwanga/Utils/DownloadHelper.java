/*
 * Turns a tap on a resource into a file download through a chain of asynchronous steps.
 * downloadResource checks the input and refreshes the Firebase ID token, then
 * requestSecureDownload asks the API for a download token. redeemAndDownload trades that token for
 * a URL, and performDownloadWithPermission hands the URL to the system DownloadManager, asking for
 * storage permission first where needed. A 402 answer branches to showPurchaseDialog instead, and
 * each other failure ends the chain with a toast. The static pendingDownload carries one download
 * across the permission prompt until handleRequestPermissionsResult resumes it.
 */
package com.rallenia.mphunzitsiwanga.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rallenia.mphunzitsiwanga.Activities.DownloadPurchaseActivity;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.DownloadRequest;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.DownloadTokenResponse;
import com.rallenia.mphunzitsiwanga.Models.Resource;
import com.rallenia.mphunzitsiwanga.Network.CurriculumClient;
import com.rallenia.mphunzitsiwanga.Network.MalawiCurriculumApi;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import com.rallenia.mphunzitsiwanga.Network.ServerAddress;

public class DownloadHelper {

    private static final String TAG = "DownloadHelper";
    /**
     * Request code passed to requestPermissions; handleRequestPermissionsResult acts only on
     * results carrying this same code, so both uses must stay equal.
     */
    private static final int REQ_WRITE_STORAGE = 5012;
    /**
     * Base that makeAbsoluteUrl puts in front of relative download URLs returned by the redeem
     * call.
     */
    private static final String BASE_PROXY_URL = ServerAddress.of("https://api-proxy.example/api/");

    /**
     * Holds the arguments of a download that is waiting on the storage permission prompt, so it
     * can be restarted later with the same URL, title and file name.
     */
    private static class PendingDownload {
        final String url;
        final String title;
        final String fileName;

        PendingDownload(String url, String title, String fileName) {
            this.url = url;
            this.title = title;
            this.fileName = fileName;
        }
    }

    /**
     * Only one download can wait at a time: a second prompt before the first answer replaces it,
     * and handleRequestPermissionsResult clears it once it runs. Because it is static, it outlives
     * the activity that asked for the permission.
     */
    private static PendingDownload pendingDownload;

    /**
     * Entry point. currentUserId is only checked for being non-empty; the token sent to the server
     * comes from the Firebase user signed in on this device. Each failed check shows a toast and
     * returns before any network call.
     */
    public static void downloadResource(Context context, Resource resourceToDownload, String currentUserId) {
        if (resourceToDownload == null ||
                resourceToDownload.getResourceId() == null ||
                resourceToDownload.getResourceId().isEmpty()) {
            Toast.makeText(context, "Resource is not available.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (currentUserId == null || currentUserId.isEmpty()) {
            Toast.makeText(context, "Please log in to download.", Toast.LENGTH_SHORT).show();
            return;
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            Toast.makeText(context, "Authentication error.", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(context, "Verifying access...", Toast.LENGTH_SHORT).show();

        // Passing true forces a fresh ID token rather than a cached one. The listener runs later,
        // after this method has already returned.
        user.getIdToken(true).addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                String token = task.getResult().getToken();
                // Every "api_" in the id is removed, and what remains must be a plain integer:
                // "api_42" becomes 42. Any other id is not a resource the API can serve.
                String rawId = resourceToDownload.getResourceId().replace("api_", "");
                int resourceId;
                try {
                    resourceId = Integer.parseInt(rawId);
                } catch (NumberFormatException e) {
                    // An id that is not an integer after the strip, such as "api_abc" or
                    // "lesson_7", ends here with the same message as a missing resource.
                    Toast.makeText(context, "Resource is not available.", Toast.LENGTH_SHORT).show();
                    return;
                }
                requestSecureDownload(context, resourceToDownload, resourceId, token);
            } else {
                Toast.makeText(context, "Failed to refresh auth token.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * First of two server calls. It asks for a download token for the numeric id and, on success,
     * passes it to redeemAndDownload together with the resource's title and file name, which later
     * name the saved file.
     */
    private static void requestSecureDownload(
            Context context,
            Resource resourceToDownload,
            int resourceId,
            String firebaseToken) {

        // The ID token is handed to CurriculumClient before the API instance is taken from it;
        // both download calls use that one instance.
        CurriculumClient.setFirebaseToken(firebaseToken);
        MalawiCurriculumApi api = CurriculumClient.getClient();

        DownloadRequest request = new DownloadRequest(resourceId, "download");

        api.requestDownloadToken(request).enqueue(new Callback<DownloadTokenResponse>() {
            @Override
            public void onResponse(Call<DownloadTokenResponse> call, Response<DownloadTokenResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String token = response.body().getToken();
                    if (token != null && !token.isEmpty()) {
                        redeemAndDownload(context, api, token, resourceToDownload.getTitle(), resourceToDownload.getFileName());
                    } else {
                        Toast.makeText(context, "Download token is empty", Toast.LENGTH_SHORT).show();
                    }
                } else if (response.code() == 402) {
                    showPurchaseDialog(context, resourceToDownload);
                } else {
                    Toast.makeText(context, "Access denied (" + response.code() + ")", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<DownloadTokenResponse> call, Throwable t) {
                Toast.makeText(context, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Second server call: redeems the token for the file URL. The api instance from
     * requestSecureDownload is passed in and reused rather than fetched again.
     */
    private static void redeemAndDownload(Context context, MalawiCurriculumApi api, String token, String title, String fileName) {
        api.redeemDownloadToken(token).enqueue(new Callback<DownloadTokenResponse>() {
            @Override
            public void onResponse(Call<DownloadTokenResponse> call, Response<DownloadTokenResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String finalUrl = response.body().getDownloadUrl();
                    if (finalUrl != null && !finalUrl.isEmpty()) {
                        // DownloadManager accepts only http and https URIs, so a relative path
                        // from the server is made absolute first.
                        String absoluteUrl = makeAbsoluteUrl(finalUrl);
                        performDownloadWithPermission(context, absoluteUrl, title, fileName);
                    } else {
                        Toast.makeText(context, "Final download URL is missing.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "Failed to redeem download token.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<DownloadTokenResponse> call, Throwable t) {
                Toast.makeText(context, "Redemption failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Any URL not starting with "http" (a test that also matches "https") is treated as a path
     * under BASE_PROXY_URL. One trailing slash is cut from the base and exactly one is put back.
     * With a base ending in "/api/", both "files/a.pdf" and "/files/a.pdf" become
     * "…/api/files/a.pdf". Null or empty input is returned unchanged.
     */
    private static String makeAbsoluteUrl(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        if (!url.startsWith("http")) {
            String base = BASE_PROXY_URL.replaceAll("/$", "");
            return base + (url.startsWith("/") ? url : "/" + url);
        }
        return url;
    }

    /**
     * Offers a purchase for a resource the server would not release. A dialog needs a live
     * Activity window, so each case without one starts DownloadPurchaseActivity directly, with the
     * same RESOURCE_ID and RESOURCE_TITLE extras the dialog's button would pass.
     */
    private static void showPurchaseDialog(Context context, Resource resource) {
        Activity activity = null;
        Context c = context;
        // Walks down the wrapper chain, because the given context may wrap an Activity rather than
        // be one. The loop stops at the first Activity or at a context that is not a
        // ContextWrapper.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                activity = (Activity) c;
                break;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }

        if (activity == null) {
            // No activity available (called from service or non-activity context) - start activity with NEW_TASK
            Log.w(TAG, "No Activity available from context - using NEW_TASK fallback");
            Intent intent = new Intent(context, DownloadPurchaseActivity.class);
            intent.putExtra("RESOURCE_ID", resource.getResourceId());
            intent.putExtra("RESOURCE_TITLE", resource.getTitle());
            // NEW_TASK is required when an activity is started from a context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception ex) {
                Log.w(TAG, "Unable to start purchase activity from non-activity context", ex);
                Toast.makeText(context, "Unable to show purchase flow right now.", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Defensive: If the activity is finishing or destroyed, don't attempt to add a window/dialog.
        // This avoids BadTokenException when showing an AlertDialog from a closing/destroyed activity.
        if (activity.isFinishing()) {
            Log.w(TAG, "Activity is finishing - skipping purchase dialog");
            // Fallback: attempt to start the DownloadPurchaseActivity using NEW_TASK so user can still buy.
            Intent intent = new Intent(context, DownloadPurchaseActivity.class);
            intent.putExtra("RESOURCE_ID", resource.getResourceId());
            intent.putExtra("RESOURCE_TITLE", resource.getTitle());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception ex) {
                Log.w(TAG, "Unable to start purchase activity from finishing context", ex);
                Toast.makeText(context, "Unable to show purchase flow right now.", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Same fallback as the finishing case, taken when the activity has already been torn down.
        if (activity.isDestroyed()) {
            Log.w(TAG, "Activity is destroyed - skipping purchase dialog");
            Intent intent = new Intent(context, DownloadPurchaseActivity.class);
            intent.putExtra("RESOURCE_ID", resource.getResourceId());
            intent.putExtra("RESOURCE_TITLE", resource.getTitle());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception ex) {
                Log.w(TAG, "Unable to start purchase activity from destroyed context", ex);
                Toast.makeText(context, "Unable to show purchase flow right now.", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Activity is alive — safe to show dialog. Also keep final reference for lambda.
        final Activity dialogActivity = activity;

        // The dialog must be built and shown on the activity's UI thread, whichever thread this
        // method runs on.
        dialogActivity.runOnUiThread(() -> {
            // Re-check in case state changed between the call-site and this runnable execution.
            if (dialogActivity.isFinishing()) {
                Log.w(TAG, "Activity became finishing before dialog show - aborting");
                return;
            }
            if (dialogActivity.isDestroyed()) {
                Log.w(TAG, "Activity became destroyed before dialog show - aborting");
                return;
            }

            AlertDialog dialog = new AlertDialog.Builder(dialogActivity)
                    .setTitle("Purchase Required")
                    .setMessage("This resource requires a purchase to download. Would you like to buy it?")
                    .setPositiveButton("Purchase", (d, w) -> {
                        // This start comes from the live activity, so no NEW_TASK flag is added
                        // here, unlike the fallbacks.
                        Intent intent = new Intent(dialogActivity, DownloadPurchaseActivity.class);
                        intent.putExtra("RESOURCE_ID", resource.getResourceId());
                        intent.putExtra("RESOURCE_TITLE", resource.getTitle());
                        dialogActivity.startActivity(intent);
                    })
                    .setNegativeButton("Cancel", null)
                    .create();

            // A touch outside the dialog dismisses it like Cancel, and no purchase screen opens.
            dialog.setCanceledOnTouchOutside(true);

            try {
                dialog.show();
            } catch (WindowManager.BadTokenException ex) {
                // Don't crash; fall back to the activity flow.
                Log.w(TAG, "Failed to show purchase dialog - BadTokenException", ex);
                Intent intent = new Intent(dialogActivity, DownloadPurchaseActivity.class);
                intent.putExtra("RESOURCE_ID", resource.getResourceId());
                intent.putExtra("RESOURCE_TITLE", resource.getTitle());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    dialogActivity.startActivity(intent);
                } catch (Exception ex2) {
                    Log.w(TAG, "Unable to start purchase activity after dialog failure", ex2);
                    Toast.makeText(dialogActivity, "Unable to show purchase flow right now.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Decides whether the download must wait for WRITE_EXTERNAL_STORAGE. The context is tested as
     * an Activity directly, without unwrapping, so a wrapper around an Activity skips the prompt
     * and downloads at once.
     */
    private static void performDownloadWithPermission(Context context, String url, String title, String fileName) {
        // Storage permission is only requested from an Activity on API 28 and below.
        if (context instanceof Activity && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            Activity activity = (Activity) context;
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Stored before the prompt because the answer arrives later, in the activity's
                // permission callback.
                pendingDownload = new PendingDownload(url, title, fileName);
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQ_WRITE_STORAGE);
                return;
            }
        }

        // Either permission is already granted or we're on Android 10+ (or calling from non-Activity context).
        performDownload(context, url, title, fileName);
    }

    /**
     * Must be called from the activity's onRequestPermissionsResult; results with any other
     * request code are ignored. Only the first grant result is read, matching the single
     * permission requested. A grant restarts the stored download and clears it, and a denial shows
     * a toast.
     */
    public static void handleRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQ_WRITE_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingDownload != null) {
                    performDownload(activity, pendingDownload.url, pendingDownload.title, pendingDownload.fileName);
                    pendingDownload = null;
                }
            } else {
                Toast.makeText(activity, "Storage permission is required to download files.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Hands the URL to the system DownloadManager, which runs the transfer in the background and
     * notifies on completion, saving the file under the public Downloads folder as fileName. Any
     * exception while building or enqueueing, such as an unsupported URL, is shown in a toast
     * instead of being thrown.
     */
    public static void performDownload(Context context, String fileUrl, String title, String fileName) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));
            request.setTitle(title);
            request.setDescription("Downloading " + fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager != null) {
                manager.enqueue(request);
                Toast.makeText(context, "Download started...", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Download manager is not available.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(context, "Error starting download: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
