/*
 * Lets a signed-in user whose Firestore user document marks them as an uploader pick any file,
 * describe it, and publish it as a resource. onCreate binds the views and starts an authorization
 * check with the form disabled. Only a passing check enables the form and attaches the spinners
 * and listeners. An upload runs in a fixed order: validate the inputs, put the file in Firebase
 * Storage under a random name, fetch its download URL, then write a Resource document to
 * Firestore. fileUri, set by the picker callback, links the file choice to the upload; each
 * recoverable failure re-enables the form, and authorization failures close the screen.
 */
package com.rallenia.mphunzitsiwanga.Activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rallenia.mphunzitsiwanga.Models.Resource;
import com.rallenia.mphunzitsiwanga.R;
import com.rallenia.mphunzitsiwanga.Utils.CustomAlertDialog;
import com.rallenia.mphunzitsiwanga.Utils.SessionManager;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.UUID;

public class UploadResourceActivity extends AppCompatActivity {

    private EditText inputTitle, inputPrice, inputSubject;
    private Spinner spinnerSchoolLevel, spinnerClass;
    private SwitchMaterial switchForSale;
    private RadioGroup radioGroupType;
    private Button buttonSelectFile, buttonUpload;
    private TextView textSelectedFileName;
    private ProgressBar progressBar;
    private TextInputLayout inputLayoutPrice;

    private FirebaseFirestore db;
    private FirebaseStorage storage;
    private SessionManager sessionManager;
    /**
     * Content URI from the last successful pick. It stays null until a file is chosen, and a null
     * value blocks the upload.
     */
    private Uri fileUri;

    /**
     * AndroidX requires result launchers to be registered before the activity is started, which is
     * why this is a field initializer rather than a call made later.
     */
    private final ActivityResultLauncher<Intent> filePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled pick, or one that returns no data, leaves the previous fileUri and
                // title untouched.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    fileUri = result.getData().getData();
                    String fileName = getFileName(fileUri);
                    // This overwrites whatever was typed in the title field, but the user can
                    // still edit it before uploading.
                    inputTitle.setText(fileName); // Set title from file name
                    textSelectedFileName.setText(fileName);
                    textSelectedFileName.setVisibility(View.VISIBLE);
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_resource);

        Toolbar toolbar = findViewById(R.id.toolbar_upload);
        inputTitle = findViewById(R.id.input_upload_title);
        inputPrice = findViewById(R.id.input_upload_price);
        inputSubject = findViewById(R.id.input_upload_subject);
        spinnerSchoolLevel = findViewById(R.id.spinner_upload_school_level);
        spinnerClass = findViewById(R.id.spinner_upload_class);
        switchForSale = findViewById(R.id.switch_for_sale);
        radioGroupType = findViewById(R.id.radio_group_resource_type);
        buttonSelectFile = findViewById(R.id.button_select_file);
        buttonUpload = findViewById(R.id.button_upload);
        textSelectedFileName = findViewById(R.id.text_selected_file_name);
        progressBar = findViewById(R.id.progress_bar_upload);
        inputLayoutPrice = findViewById(R.id.input_layout_price);

        db = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        sessionManager = new SessionManager(this);

        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // The buttons get no listeners until this check passes, so the form does nothing while the
        // check runs or after it is denied.
        checkUserAuthorization();
    }

    private void checkUserAuthorization() {
        String userId = sessionManager.getUserId();
        // With no session, the dialog cannot be cancelled and its OK button finishes the activity,
        // so the user never reaches the form.
        if (userId == null) {
            showErrorDialog("Authentication Required", "You must be logged in to upload.", true);
            return;
        }

        // The form stays disabled while the user document loads; only setupUI turns it back on.
        setUiEnabled(false);
        db.collection("users").document(userId).get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        // getBoolean returns a boxed Boolean, and the null test guards the
                        // unboxing. A missing document, a missing field, or false all count as a
                        // denial.
                        if (document.exists() && document.getBoolean("isUploader") != null && document.getBoolean("isUploader")) {
                            setupUI();
                        } else {
                            showErrorDialog("Unauthorized", "You do not have permission to upload resources.", true);
                        }
                    } else {
                        // A failed read is handled like a denial: the dialog closes the screen.
                        showErrorDialog("Verification Error", "Could not verify user authorization. Please try again later.", true);
                    }
                });
    }

    private void setupUI() {
        setUiEnabled(true);
        setupSpinners();
        setupListeners();
    }


    private void setupSpinners() {
        // The selected label strings are stored verbatim in the Resource, so renaming an entry
        // changes the values written to Firestore.
        ArrayAdapter<String> schoolLevelAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{"Primary", "Secondary"});
        schoolLevelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSchoolLevel.setAdapter(schoolLevelAdapter);

        // This list does not depend on the chosen school level, so any level can be paired with
        // any class.
        ArrayAdapter<String> classAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{"Standard 1", "Standard 2", "Standard 3", "Standard 4", "Standard 5", "Standard 6", "Standard 7", "Standard 8", "Form 1", "Form 2", "Form 3", "Form 4"});
        classAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerClass.setAdapter(classAdapter);
    }

    private void setupListeners() {
        switchForSale.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // This only changes visibility. uploadResource ignores the price field whenever the
            // switch is off, so a typed but hidden price is never saved.
            inputLayoutPrice.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        buttonSelectFile.setOnClickListener(v -> selectFile());
        buttonUpload.setOnClickListener(v -> uploadResource());
    }

    private void selectFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        filePickerLauncher.launch(intent);
    }

    /**
     * Checks run in the order title, subject, price, file and stop at the first failure, so only
     * one error shows at a time. All values are read once here and captured by the async
     * callbacks.
     */
    private void uploadResource() {
        String title = inputTitle.getText().toString().trim();
        String subject = inputSubject.getText().toString().trim();
        String schoolLevel = spinnerSchoolLevel.getSelectedItem().toString();
        String studentClass = spinnerClass.getSelectedItem().toString();
        boolean isForSale = switchForSale.isChecked();

        if (title.isEmpty()) {
            inputTitle.setError("Title is required");
            return;
        }
        if (subject.isEmpty()) {
            inputSubject.setError("Subject is required");
            return;
        }

        // Stays 0.0 when the item is not for sale. For example, with the switch on, "12.50" gives
        // 12.5, while "abc" throws NumberFormatException and shows "Invalid price".
        double price = 0.0;
        if (isForSale) {
            String priceStr = inputPrice.getText().toString().trim();
            if (priceStr.isEmpty()) {
                inputPrice.setError("Price is required");
                return;
            }
            try {
                price = Double.parseDouble(priceStr);
            } catch (NumberFormatException e) {
                inputPrice.setError("Invalid price");
                return;
            }
        }

        if (fileUri == null) {
            showErrorDialog("File Missing", "Please select a file to upload.", false);
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        setUiEnabled(false);

        // The Storage object gets a random UUID name, so uploads of files with the same name don't
        // collide. This UUID is also stored in the Resource as its fileName.
        String fileName = UUID.randomUUID().toString(); // Unique file name
        StorageReference storageRef = storage.getReference().child("resources/" + fileName);

        // The lambdas need an effectively final copy, because price is reassigned above.
        double finalPrice = price;
        storageRef.putFile(fileUri)
                .addOnSuccessListener(taskSnapshot -> {
                    storageRef.getDownloadUrl().addOnSuccessListener(downloadUri -> {
                        saveResourceToFirestore(title, subject, schoolLevel, studentClass, downloadUri.toString(), fileName, isForSale, finalPrice);
                    }).addOnFailureListener(e -> {
                        progressBar.setVisibility(View.GONE);
                        setUiEnabled(true);
                        showErrorDialog("Upload Failed", "Could not get the uploaded file's address: " + e.getMessage(), false);
                    });
                })
                .addOnFailureListener(e -> {
                    progressBar.setVisibility(View.GONE);
                    setUiEnabled(true);
                    showErrorDialog("Upload Failed", "An error occurred while uploading the file: " + e.getMessage(), false);
                });
    }

    /**
     * The document ID is generated first so that the same ID serves as both the Firestore key and
     * the Resource's own id field.
     */
    private void saveResourceToFirestore(String title, String subject, String schoolLevel, String studentClass, String fileUrl, String fileName, boolean isForSale, double price) {
        String userId = sessionManager.getUserId();
        String resourceId = db.collection("resources").document().getId();

        // Any checked button other than the video one, including no selection, gives DOCUMENT.
        Resource.ResourceType type = (radioGroupType.getCheckedRadioButtonId() == R.id.radio_video) ?
                Resource.ResourceType.VIDEO : Resource.ResourceType.DOCUMENT;

        Resource newResource = new Resource(resourceId, title, subject, schoolLevel, studentClass, fileName, fileUrl, userId, isForSale, price, type);

        db.collection("resources").document(resourceId).set(newResource).addOnSuccessListener(aVoid -> {
            // On success the form stays disabled; the only way out is the dialog's Done button.
            progressBar.setVisibility(View.GONE);
            showSuccessDialog("Upload Complete", "Your resource has been successfully uploaded.", true);
        }).addOnFailureListener(e -> {
            progressBar.setVisibility(View.GONE);
            setUiEnabled(true);
            showErrorDialog("Save Failed", "Failed to save resource details: " + e.getMessage(), false);
        });
    }

    /**
     * Uses the provider's display name for content URIs. Otherwise, or when the provider returns
     * none, it falls back to the last path segment. For example, "/docs/notes.pdf" gives
     * "notes.pdf", and a path with no '/' is returned whole.
     */
    private String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            // try-with-resources closes the cursor and skips the close when the query returns
            // null.
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME));
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    private void setUiEnabled(final boolean enabled) {
        inputTitle.setEnabled(enabled);
        inputPrice.setEnabled(enabled);
        inputSubject.setEnabled(enabled);
        spinnerSchoolLevel.setEnabled(enabled);
        spinnerClass.setEnabled(enabled);
        switchForSale.setEnabled(enabled);
        // Disabling a RadioGroup does not disable its children, so each radio button is toggled
        // individually.
        for (int i = 0; i < radioGroupType.getChildCount(); i++) {
            radioGroupType.getChildAt(i).setEnabled(enabled);
        }
        buttonSelectFile.setEnabled(enabled);
        buttonUpload.setEnabled(enabled);
    }

    /**
     * With finishOnDismiss true, the dialog cannot be cancelled and OK closes the screen. With
     * false, the user stays on the form to retry.
     */
    private void showErrorDialog(String title, String message, boolean finishOnDismiss) {
        new CustomAlertDialog(this)
                .setIcon(R.drawable.ic_alert_info)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", v -> {
                    if (finishOnDismiss) {
                        finish();
                    }
                })
                .setCancelable(!finishOnDismiss)
                .show();
    }

    /**
     * setResult(RESULT_OK) runs before finish, so the launching screen can detect a completed
     * upload. The only caller passes true.
     */
    private void showSuccessDialog(String title, String message, boolean returnResult) {
        new CustomAlertDialog(this)
                .setIcon(R.drawable.ic_check_circle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Done", v -> {
                    if (returnResult) {
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
