package com.ixtetor.infowire.IOTApp.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.model.Picture;
import com.ixtetor.infowire.IOTApp.model.Visit;
import com.ixtetor.infowire.managers.StringTableManager;

import java.util.List;

// Uploads a list of pictures to the server.
public class ActivityUploadPictures extends ActivityBase {

    ProgressBar progressBar;
    Button btnCancel;

    volatile boolean shouldCancel = false;
    boolean taskMode;

    /**
     * Chosen so it differs from RESULT_OK (-1) and RESULT_CANCELED (0), the other two values this
     * activity returns.
     */
    public static final int RESULT_ERROR = 2000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // show progress while the uploading takes place
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_uploading);
        progressBar = (ProgressBar) findViewById(R.id.progressUploading);

        // Get localized strings
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(StringTableManager.stringForCode("4002"));
        setTitle(getIntent().getStringExtra(IntentConsts.TITLE));

        // which list of pictures we'll use depends on whether we're coming from a
        // barcode picture or a creating a task
        taskMode = getIntent().getBooleanExtra(IntentConsts.TASK_MODE, false);
        final List<Picture> pictures;
        if(taskMode)
            pictures = ActivityCreateTask.virtualBarcodeDataForPicture.pictures;
        else
            pictures = Visit.current().getPicturesForUpload();

        // Progress values are 0-based indices of finished pictures, so the bar is full when the
        // last one is done; with 4 pictures the max is 3 and the final update is 3.
        progressBar.setMax(pictures.size() - 1);

        // Show a button to cancel the upload.
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setText(StringTableManager.stringForCode("ML1009"));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shouldCancel = true;
            }
        });

        // loop through the images and upload them in an AsyncTask (in the background)
        new AsyncTask<Void, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                int i = 0;
                for(Picture p : pictures) {
                    // Each picture gets up to 3 attempts with a 2 second pause between them. A
                    // third failure ends the whole run, and later pictures are never tried.
                    for(int retries = 0; retries < 3; retries++) {
                        try {
                            p.upload(taskMode);
                            // save the visit immediately after EVERY picture upload
                            if(!taskMode)
                                Visit.current().save();
                            // i only advances after a successful upload, so progress counts
                            // completed pictures, not attempts.
                            publishProgress(i++);
                            break;
                        } catch (Exception e) {
                            // retry 3 times
                            if(retries < 2) {
                                try {
                                    // This runs on the background thread, so the pause does not
                                    // block the UI.
                                    Thread.sleep(2000);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                                continue;
                            }
                            // if a picture fails to upload, give up and report the error
                            return RESULT_ERROR;
                        }
                    }
                    // Cancel is checked only between pictures, so an upload already under way,
                    // including its retries, finishes first.
                    if(shouldCancel)
                        return RESULT_CANCELED;
                }
                // All uploaded. onPostExecute passes the value straight to setResult.
                return RESULT_OK;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                progressBar.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Integer result) {
                setResult(result);
                finish();
            }
        }.execute();
    }
}
