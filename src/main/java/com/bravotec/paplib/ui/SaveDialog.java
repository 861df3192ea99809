/*
 * Builds and shows the dialog for saving the result image, then saves or recomputes it. show()
 * first checks that the model has a result filter, then wires up the file name, folder and format
 * controls. It works out the export configurations off the UI thread and only builds the dialog
 * once they arrive, with a seek bar that picks among them. On Save it either writes an existing
 * bitmap, as is or scaled, or re-evaluates the filter at the chosen size and writes that.
 * Anonymous handlers share state through one-element arrays, because they can't assign to captured
 * locals.
 */
package com.bravotec.paplib.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravotec.gui.FileChooser;
import com.bravotec.paplib.R;
import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EmptyCache;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.MultithreadedEvaluator;
import com.bravotec.paplib.filter.ScaledBitmap;
import com.bravotec.paplib.filter.Value;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.model.Settings;
import com.bravotec.util.Dimensions;
import com.bravotec.util.Function1;
import com.bravotec.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class SaveDialog {
    public static final String TAG = SaveDialog.class.toString();

    /**
     * Formats numbers with at most one decimal. Both the megapixel label and the DEV-mode
     * compute-time estimate use it, so 2.0736 shows as "2.1" and 12.0 as "12".
     */
    private static DecimalFormat format = new DecimalFormat("#.#");

    private static class Resolutions {
        public int currentPixelCountIndex;
        public Dimensions[] dimensions;
        public double[] computeTimes;
    }

    /**
     * Nothing is shown when there is no result filter, only a short toast. Otherwise the dialog
     * appears only after the background task has produced the export configurations.
     */
    public static void show(final PapActivity activity) {

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.save_dialog, null);
        final Model model = activity.getModel();
        if (model.resultFilter == null) {
            activity.toastShort(activity.getString(R.string.error_save_no_filter_to_save));
        }
        else {
            // A one-element array, so the folder chooser's callback can replace the folder that
            // the chooser opens in next time.
            final File[] saveDir = new File[1];
            saveDir[0] = Model.getResultDir(activity);

            Settings.SaveFormat saveFormat = model.getSettings().saveFormat;
            String sourceFileName = model.getSourceFileName();
            // The default name is generated against the default result folder, before the user can
            // pick another folder.
            String resultFileName = model.generateDefaultResultFileName(saveDir[0], sourceFileName);

            final EditText fileNameTextView = (EditText) view.findViewById(R.id.filename_edittext);
            fileNameTextView.setText(resultFileName);

            final TextView pathTextView = (TextView) view.findViewById(R.id.path_textview);
            // Shared by the path text and the folder button, so tapping either opens the same
            // folder chooser.
            final View.OnClickListener pathClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a chooser limited to folders, starting in the current saveDir[0].
                    new FileChooser(activity)
                            .setTitle(activity.getString(R.string.save_dir_select_path_title))
                            .setFileType("DIR")
                            .setDir(saveDir[0])
                            .setOnFileSelected(new Function1() {
                                @Override
                                public Object eval(Object input) {
                                    // Anything that isn't an existing directory is ignored,
                                    // leaving both saveDir[0] and the shown path unchanged.
                                    if (input instanceof File) {
                                        File selectedDir = (File) input;
                                        if (selectedDir.isDirectory()) {
                                            saveDir[0] = selectedDir;
                                            try {
                                                // The text view matters beyond display, because the
                                                // Save handler rebuilds the target folder from this
                                                // text rather than from saveDir[0].
                                                pathTextView.setText(saveDir[0].getCanonicalPath());
                                            } catch (IOException e) {
                                                // If the canonical path can't be resolved,
                                                // saveDir[0] is already updated but the shown path
                                                // keeps its old text, and Save uses that old text.
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    return null;
                                }
                            }).show();
                }
            };

            // The initial folder is shown as its absolute path, while later choices are shown as
            // canonical paths.
            pathTextView.setText(saveDir[0].getAbsolutePath());
            pathTextView.setOnClickListener(pathClickListener);

            ImageButton pathButton = (ImageButton) view.findViewById(R.id.path_button);
            pathButton.setOnClickListener(pathClickListener);

            final Spinner spinner = (Spinner) view.findViewById(R.id.type_spinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
                    R.array.file_formats_entries, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // Preselects the entry whose text matches the stored save format's name, so the
            // entries in file_formats_entries must use those names, for example "PNG".
            spinner.setSelection(adapter.getPosition(saveFormat.toString()));

            if (model.settings.appMode == "FREE") {
                spinner.setEnabled(false);
            }

            final View resolutionContainer = view.findViewById(R.id.resolution_container);

            final SeekBar resolutionSeekbar = (SeekBar) view.findViewById(R.id.resolution_seekbar);
            // A holder filled in onPostExecute and read by the Save handler. It stays null when no
            // export configurations could be computed.
            final Model.ExportConfigurations[] exportConfigurationsHolder = new Model.ExportConfigurations[]{ null };

            fileNameTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after every edit and forces the name's extension to match the selected
                    // format. conformFileNameToExtension only calls setText when the name changes,
                    // which stops this watcher from looping on its own edit.
                    conformFileNameToExtension(fileNameTextView, spinner.getSelectedItem().toString());
                }
            });

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Changing the format rewrites the extension at once, so "photo.jpg" becomes
                    // "photo.png" when PNG is picked.
                    conformFileNameToExtension(fileNameTextView, spinner.getSelectedItem().toString());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });


            final TextView resolutionTextView = (TextView) view.findViewById(R.id.resolution_textview);
            // Set this to something in case we never get result
            resolutionTextView.setText("unknown");
            final TextView resolutionDetailTextView = (TextView) view.findViewById(R.id.resolution_details);

            // model.getExportConfigurations runs in doInBackground, away from the UI thread. All
            // view work, including building the dialog, happens in onPostExecute on the UI thread.
            new AsyncTask<String,Void,Model.ExportConfigurations>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Model.ExportConfigurations doInBackground(String... strings) {
                    return model.getExportConfigurations(activity);
                }

                @Override
                protected void onPostExecute(final Model.ExportConfigurations result) {
                    try {
                        // Set this here so that the reference is available in the OK handler
                        exportConfigurationsHolder[0] = result;

                        resolutionSeekbar.incrementProgressBy(1);

                        resolutionSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                                // The seek bar position is used directly as an index into
                                // exportConfigurations, so every move relabels the resolution and
                                // its detail line.
                                setExportConfiguration(model, result.exportConfigurations[i], resolutionTextView, resolutionDetailTextView);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                        if (result != null) {
                            // A maximum of length - 1 makes each seek bar position 0..max a valid
                            // array index. For example, 4 configurations give positions 0 to 3.
                            resolutionSeekbar.setMax(result.exportConfigurations.length - 1);

                            // Pick the initial configuration: best result for least compute, else the one
                            // closest to the maximum output pixel count
                            int pixelCountIndex;
                            // A negative bestResultForLeastComputeIndex means there is no such
                            // choice, so the configuration closest to maxOutputPixelCount is used
                            // instead.
                            if (result.bestResultForLeastComputeIndex < 0)
                                pixelCountIndex = result.getConfigurationIndexClosestToPixelCount(model.settings.maxOutputPixelCount);
                            else
                                pixelCountIndex = result.bestResultForLeastComputeIndex;

                            // Use the preferred resolution from an earlier save, if any
                            if (model.settings.preferredSaveResolution != null)
                                pixelCountIndex = result.getConfigurationIndexClosestToPixelCount(model.settings.preferredSaveResolution);
                            // Falls back to the middle entry when no index was found. With 5
                            // configurations that is 5 / 2 = 2, and with 4 it is also 2.
                            if (pixelCountIndex < 0) {
                                pixelCountIndex = result.exportConfigurations.length / 2;
                            }

                            // setProgress may or may not fire the listener, depending on whether
                            // the position changes. The explicit setExportConfiguration call makes
                            // sure the labels show the initial choice.
                            resolutionSeekbar.setProgress(pixelCountIndex);
                            setExportConfiguration(model, result.exportConfigurations[pixelCountIndex], resolutionTextView, resolutionDetailTextView);
                        } else {
                            // Without configurations the resolution row is hidden, and Save falls
                            // back to the bitmap already computed.
                            resolutionContainer.setVisibility(View.GONE);
                        }

                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setView(view)
                                .setPositiveButton(R.string.general_save, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The target folder comes from the path text view, and the
                                        // file name from the edit text as already made to match
                                        // its extension.
                                        File dir = new File(pathTextView.getText().toString());
                                        String filename = fileNameTextView.getText().toString();
                                        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                                        int quality;
                                        // The quality setting follows the format stored in
                                        // settings, with 95 for any other format. The format
                                        // actually written is selFormat, taken from the spinner
                                        // below.
                                        switch (model.settings.saveFormat) {
                                            case PNG:
                                                format = Bitmap.CompressFormat.PNG;
                                                quality = model.settings.pngSaveQuality;
                                                break;
                                            case JPEG:
                                                format = Bitmap.CompressFormat.JPEG;
                                                quality = model.settings.jpegSaveQuality;
                                                break;
                                            default:
                                                quality = 95;
                                        }

                                        // Any spinner entry other than "PNG" is written as JPEG.
                                        Bitmap.CompressFormat selFormat = "PNG".equals(spinner.getSelectedItem()) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;

                                        // This indicates whether the save operation can be cancelled during it; this gets set
                                        // to false right before the file is saved, since the actual saving of the file
                                        // cannot be cancelled
                                        final boolean[] cancelableHolder = new boolean[]{true};
                                        final boolean[] canceledHolder = new boolean[]{false};
                                        // This task does no work of its own. It is handed to the
                                        // evaluator through evalContext.task, so that cancelling
                                        // it stops the recompute and its progress reports reach
                                        // the listener below.
                                        final Task recomputeForSaveTask = new Task() {
                                            @Override
                                            public void run() {
                                            }
                                        };

                                        Model.ExportConfiguration exportConfigurationHolder = null;
                                        // When no configurations were computed, the current result
                                        // bitmap is wrapped in a new ExportConfiguration. If there
                                        // is no bitmap either, the handler shows a toast and
                                        // returns before any progress dialog exists.
                                        if (exportConfigurationsHolder[0] == null) {
                                            Bitmap computed = activity.getModel().resultBitmap;
                                            if (computed == null) {
                                                activity.toastLong(activity.getString(R.string.error_no_computed_image_to_save));
                                                return;
                                            }
                                            Model.ExportConfiguration exportConfiguration = new Model.ExportConfiguration();
                                            exportConfiguration.bitmap = activity.getModel().resultBitmap;
                                            exportConfigurationHolder = exportConfiguration;
                                        }
                                        // Otherwise the configuration under the seek bar's current
                                        // position is saved.
                                        final Model.ExportConfiguration exportConfiguration = exportConfigurationHolder == null ?
                                                exportConfigurationsHolder[0].exportConfigurations[resolutionSeekbar.getProgress()] :
                                                exportConfigurationHolder;

                                            final ProgressDialog progressDialog = new ProgressDialog(activity);
                                            progressDialog.setMessage(activity.getString(R.string.progress_saving));
                                            progressDialog.setProgressNumberFormat(null); // prevent numeric format string ("%1d/%2d" progress in numbers)
                                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                            progressDialog.setCancelable(true);
                                            // Cancelling only has an effect while
                                            // cancelableHolder[0] is true. Once a save has been
                                            // handed to saveResult, backing out of the dialog no
                                            // longer stops anything or shows the cancelled toast.
                                            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    if (cancelableHolder[0]) {
                                                        recomputeForSaveTask.cancel();
                                                        canceledHolder[0] = true;
                                                        activity.toast(activity.getString(R.string.info_save_cancelled));
                                                    }
                                                }
                                            });

                                            // Progress arrives as a fraction of the work, scaled
                                            // to the dialog's maximum. With a maximum of 100, 0.25
                                            // shows as 25.
                                            recomputeForSaveTask.addListener(new Task.Listener() {
                                                @Override
                                                public void notifyProgress(float amount) {
                                                    progressDialog.setProgress(Math.round(progressDialog.getMax() * amount));
                                                }

                                                @Override
                                                public void notifyError(String error) { }
                                            });
                                            progressDialog.show();

                                            // The label combines the pixel count with the
                                            // recompute and scale flags, for example
                                            // "8000000/recompute/no scale".
                                            String resLabel = exportConfiguration.expectedPixelCount + "/" +
                                                    (exportConfiguration.recompute ? "recompute" : "as is") + "/" +
                                                    (exportConfiguration.scale ? "scale" : "no scale");

                                            activity.sendGoogleAnalyticsEvent("Result", "Save type", resLabel);
                                            activity.sendGoogleAnalyticsEvent("Result", "Save format", selFormat.toString());
                                            activity.sendGoogleAnalyticsEvent("Result", "Save resolution", exportConfiguration.expectedPixelCount + "");

                                            // Remembered here, and read at the next show() to
                                            // preselect the closest configuration.
                                            model.settings.preferredSaveResolution = exportConfiguration.actualPixelCount;

                                            // No recompute is needed, so the save starts at once
                                            // with indeterminate progress. cancelableHolder[0] is
                                            // cleared before each saveResult call, so cancelling
                                            // no longer acts.
                                            if (! exportConfiguration.recompute) {
                                                progressDialog.setIndeterminate(true);
                                                progressDialog.setMessage(activity.getString(R.string.progress_saving));
                                                // Already computed at that resolution
                                                if (exportConfiguration.scale) {
                                                    // Using a bitmap that needs to be scaled
                                                    cancelableHolder[0] = false;
                                                    // The target pixel count is passed, so saveResult
                                                    // scales the bitmap to it.
                                                    activity.saveResult(progressDialog, exportConfiguration.bitmap,
                                                            exportConfiguration.expectedPixelCount, dir, filename, selFormat, quality);
                                                } else {
                                                    // Using the bitmap as is; pass 0 as the scale parameter
                                                    cancelableHolder[0] = false;
                                                    activity.saveResult(progressDialog, exportConfiguration.bitmap, 0, dir, filename, selFormat, quality);
                                                }
                                            } else {
                                                // Need to recompute to the expected output resolution
                                                progressDialog.setIndeterminate(false);
                                                // Recomputing shows determinate progress, fed by the
                                                // task listener above.
                                                progressDialog.setMessage(activity.getString(R.string.progress_recomputing));

                                                // Trigger computation of the image at the full export resolution
                                                final MultithreadedEvaluator evaluator = activity.getModel().mEvaluator;
                                                // A fresh context for this single evaluation. It
                                                // shares the model's data provider but uses an
                                                // EmptyCache and carries the export pixel count as
                                                // its bitmap size limit.
                                                final EvalContext evalContext = new EvalContext(activity, null);
                                                evalContext.dataProvider = model.dataProvider;
                                                // Force the task to recompute resolution to the size the user wants to export as
                                                evalContext.maxBitmapSize = exportConfiguration.expectedPixelCount;
                                                // An EmptyCache keeps the evaluation from reusing
                                                // results cached at the preview resolution.
                                                evalContext.cache = new EmptyCache();
                                                evalContext.preview = true;
                                                // Linking the task here is what lets the progress
                                                // dialog's cancel and progress hooks reach the
                                                // evaluation.
                                                evalContext.task = recomputeForSaveTask;

                                                // The filter's "main" output is evaluated
                                                // asynchronously, and exactly one of the two
                                                // callbacks below handles the outcome.
                                                evaluator.eval(model.resultFilter, "main", evalContext, new MultithreadedEvaluator.EvalListener() {
                                                    @Override
                                                    public void onEvalResult(Filter element, String outputName, Value value) {
                                                        // The throwaway cache is cleared as soon as a result
                                                        // arrives, on both the success and the error path.
                                                        evalContext.cache.clear();
                                                        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>> returning from evaluator.eval with " + value);
                                                        if (value != null) {
                                                            Object val = value.getValue();
                                                            // Both a plain Bitmap and a ScaledBitmap are
                                                            // accepted, and the underlying Bitmap is taken from
                                                            // the latter. Any other value type, or a null value,
                                                            // ends in the recompute error alert.
                                                            if (val instanceof Bitmap || val instanceof ScaledBitmap) {
                                                                Bitmap bitmap = val instanceof Bitmap ? (Bitmap) val : ((ScaledBitmap)val).bitmap;
                                                                // Zero tells saveResult to keep the bitmap's own
                                                                // size, the same as the "as is" branch above.
                                                                int scaleTo = exportConfiguration.scale ? exportConfiguration.expectedPixelCount : 0;

                                                                if (exportConfiguration.scale) {
                                                                    Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>> saving with scaling to " + exportConfiguration.expectedPixelCount);
                                                                }
                                                                else
                                                                    Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>> saving as is at " + bitmap.getWidth() + "x" + bitmap.getHeight());

                                                                // Make progress indeterminate again
                                                                activity.runOnUiThread(new Runnable() {
                                                                    // Switches the dialog back to indeterminate "saving"
                                                                    // for the write step. Dialog changes are posted to
                                                                    // the UI thread here.
                                                                    @Override
                                                                    public void run() {
                                                                        progressDialog.setIndeterminate(true);
                                                                        progressDialog.setMessage(activity.getString(R.string.progress_saving));
                                                                    }
                                                                });

                                                                // A cancel during the recompute is honoured here.
                                                                // The result is dropped, only a log line is written,
                                                                // and no file is saved.
                                                                if (canceledHolder[0]) {
                                                                    Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>> saving cancelled");
                                                                } else {
                                                                    // Cleared before the write, because the write itself
                                                                    // can't be cancelled.
                                                                    cancelableHolder[0] = false;
                                                                    activity.saveResult(progressDialog, bitmap, scaleTo, dir, filename, selFormat, quality);
                                                                }
                                                            } else
                                                                activity.alert(activity.getString(R.string.error_recomputing_for_save));
                                                        }
                                                        else {
                                                            activity.alert(activity.getString(R.string.error_recomputing_for_save));
                                                        }
                                                    }

                                                    @Override
                                                    public void onEvalError(Filter element, String outputName, final String errorMessage) {
                                                        evalContext.cache.clear();
                                                        Log.d(TAG, ">>>>>>>>>>>>>>> save recompute error:" + errorMessage);
                                                        // Errors whose message starts with "cancel", in any
                                                        // case, come from a user cancel and get no alert.
                                                        // Every other error shows the recompute error alert
                                                        // on the UI thread.
                                                        if (! errorMessage.toLowerCase().startsWith("cancel"))
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    activity.alert(activity.getString(R.string.error_recomputing_for_save));
                                                                }
                                                            });
                                                        // The task is cancelled on every error path.
                                                        recomputeForSaveTask.cancel();
                                                    }
                                                });
                                            }
                                        }

                                    })
                                    .setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setTitle(R.string.save_dialog_title)
                                    .create();
                            dialog.show();
                    } catch (Throwable t) {
                        // Any failure while setting up or showing the dialog is reported to
                        // analytics as non-fatal and shown to the user as an alert, so it never
                        // ends the activity.
                        activity.sendGoogleAnalyticsException(t, false);
                        activity.alert(activity.getString(R.string.save_dialog_display_error));
                    }
                }

                @Override
                protected void onProgressUpdate(Void... values) {
                }
            }.execute();
        }
    }

    /**
     * Fills the resolution label and the detail line for a single configuration. Called for the
     * initial choice and on every seek bar move.
     */
    private static void setExportConfiguration(Model model, Model.ExportConfiguration exportConfiguration, TextView textView, TextView detailView) {
        // Width times height, scaled to megapixels. For example, 4000x3000 gives 12, which shows
        // as "4000x3000 (12MP)", and 1920x1080 gives 2.0736, which shows as "2.1MP".
        float megapixelCount = exportConfiguration.exportDimensions.width * exportConfiguration.exportDimensions.height * 1.0e-6f;
        String megapixelCountStr = format.format(megapixelCount);
        textView.setText(exportConfiguration.exportDimensions.width + "x" + exportConfiguration.exportDimensions.height +
                " (" + megapixelCountStr + "MP)");

        // The recompute message needs both recompute and a nonzero compute time. A recompute with
        // a compute time of 0 skips both of the first two branches and ends in "Current
        // resolution".
        if (exportConfiguration.computeTime != 0 && exportConfiguration.recompute) {
            // Going to have to do a compute at a different resolution
            if (model.settings.appMode.equals("DEV")) {
                detailView.setText("Estimated recompute time: " + format.format(exportConfiguration.computeTime) + "s");
            }
            else {
                detailView.setText("Image will be recomputed");
            }
        }
        else if (exportConfiguration.scale && ! exportConfiguration.recompute) {
            // Going to have to rescale the displayed bitmap
            if (exportConfiguration.requiresDownscaling())
                detailView.setText("Current displayed image will be downscaled");
            else if (exportConfiguration.requiresUpscaling()) {
                // Scaling is reported only when the displayed bitmap is reused without a
                // recompute. A scale that is neither down nor up leaves the detail line empty.
                detailView.setText("Current displayed image will be upscaled");
            }
            else
                detailView.setText("");
        }
        else
            detailView.setText("Current resolution");
    }

    /**
     * Makes the name end in the extension for the selected format: ".png" for "PNG", and ".jpg"
     * for everything else.
     */
    private static void conformFileNameToExtension(EditText fileNameTextView, String selectedFormat) {
        String ext = TextUtils.equals(selectedFormat, "PNG") ? ".png" : ".jpg";

        String fileName = fileNameTextView.getText().toString();

        // The first dot found anywhere in the name counts as an extension. The regex then replaces
        // only the last dot and what follows it, so "a.b.jpeg" becomes "a.b.png". A name ending in
        // a bare dot, such as "photo.", doesn't match and stays as it is.
        if (fileName.indexOf('.') >= 0) {
            // Already has extension - check for extension replacement
            fileName = fileName.replaceFirst("[.][^.]+$", ext);
        }
        else {
            // No file extension char found, so add appropriate extension
            fileName += ext;
        }

        // Text is only set when the name really changes, which ends the cycle with the TextWatcher
        // after one rewrite. The cursor keeps its old position, cut back to the new length if the
        // name got shorter.
        if (! TextUtils.equals(fileNameTextView.getText().toString(), fileName)) {
            int fnEnd = fileNameTextView.getSelectionEnd();
            fileNameTextView.setText(fileName);
            fnEnd = Math.min(fnEnd, fileName.length());
            fileNameTextView.setSelection(fnEnd, fnEnd);

            Log.d(TAG, "setting file name to " + fileName);
        }
    }
}
