package com.calnozo.wirelessusg;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calnozo.wirelessusg.usview.BaseView;
import com.calnozo.wirelessusg.usview.ColorPanel;
import com.calnozo.wirelessusg.usview.DualProbeView;
import com.calnozo.wirelessusg.usview.InfoPanel;
import app.settings.BitmapUtil;
import app.settings.Layout;
import app.settings.ResourceIds;
import app.settings.ResourceValues;
import dicom.DicomExporter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import protocol.ProtocolRegistry;

/**
 * Main screen. It acts as the click and seek-bar listener for its own controls.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Static reference to the activity, used as the exporter's context in saveSnapshot.
     */
    public static MainActivity instance;

    LinearLayout bottomBar;
    LinearLayout infoPanel;

    View overlayView;

    private PopupWindow settingsPopup;

    FrameLayout imageFrame;
    ImageView previewImage;
    PopupWindow helpPopup;
    TextView titleText;
    View popupView;
    PopupWindow activePopup;

    private LinearLayout listLayout;
    private LinearLayout menuLayout;

    ImageButton cineButton;

    USButton firstButton;
    USButton cancelButton;
    ImageButton zoomButton;

    private TextView hintText;

    ImageButton rangeButton;
    ImageButton gainButton;
    ImageButton depthButton;
    ImageButton focusButton;
    ImageButton frequencyButton;
    ImageButton flipButton;
    ImageButton angleButton;
    ImageButton deleteButton;
    ImageButton actionButton2;
    ImageButton colorButton;
    ImageButton brightnessUpButton;
    ImageButton brightnessDownButton;
    ImageButton contrastButton;

    private PopupWindow detailPopup;

    ImageButton cineButton2;
    ImageButton fifteenthButton;

    Button actionOneButton;
    Button actionThreeButton;
    USButton annotateButton;
    private LinearLayout bodyPanel;
    USButton modeButton;
    private Button applyButton2;
    Button clearButton;
    Button bodyMarkButton;
    Button calcButton;
    Button arrowButton;
    Button circleButton;
    Button lineButton;
    Button downButton;
    LinearLayout channelLayout;
    Button addButton;

    private EditText macInput;
    TextView depthText;
    LinearLayout bottomPanel;

    BaseView currentView;

    private View dialogView;

    /**
     * Captured cine frames. A non-empty list enables the review tools when not frozen.
     */
    ArrayList cineFrames = new ArrayList<>();
    int frameIndex = 0;

    PatientInfo patientInfo = new PatientInfo();

    /**
     * These flags drive updateButtonStates.
     */
    boolean connected = false;
    boolean frozen = false;
    boolean cineRunning = false;
    boolean exporting = false;

    final int requestCode;

    private List bitmapList;

    /**
     * Sets the request code field to 111 and starts with an empty bitmap list.
     */
    public MainActivity() {
        requestCode = 111;
        bitmapList = new ArrayList<>();
    }

    /**
     * Saves the framed image as a JPEG and a matching DICOM file. On API 28 and lower without
     * write permission, it only requests read and write permission (code 10011) and nothing is
     * saved on that call.
     */
    public void saveSnapshot() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10011);
        } else {
            Bitmap bitmap = BitmapUtil.captureView(imageFrame);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String name = null;
            if (patientInfo != null) {
                // Example name: "<14-digit timestamp>_<id>_<name>_<orderedBy>.jpg". A null field
                // is written as the text "null" by string concatenation.
                name = sdf.format(new Date()) + "_" + patientInfo.getPatientId() + "_" + patientInfo.getName() + "_" + patientInfo.getOrderedBy() + ".jpg";
            } else {
                // Reached only when patientInfo is null, for example after a patient result
                // without the "Patient" extra.
                name = sdf.format(new Date()) + ".jpg";
            }
            MediaSaver.saveImage(this, bitmap, name);
            // The DICOM copy goes to a "dcm" folder under the app's own external files directory.
            // The folder is created on the first save.
            File dirFile = new File(this.getExternalFilesDir(null), "dcm");
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            // Same base name as the JPEG, with the DICOM extension
            File dcmFile = new File(dirFile, name.substring(0, name.lastIndexOf(".")) + ".dcm");

            // The current zoom is read at save time and passed to the exporter along with the same
            // bitmap used for the JPEG.
            float zoom = BaseView.getInstance().getZoom();
            // The static instance is passed as the exporter's context rather than this.
            DicomExporter.export(instance, bitmap, dcmFile.getPath(), patientInfo, zoom);

            Toast toast = Toast.makeText(this, getString(ResourceValues.imageSaved), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Showing restores the info panel only when patientInfo.showDevice is set. Hiding always hides
     * both panels. The current view is told about the change either way.
     */
    public void setPanelVisible(boolean isVisible) {
        if (isVisible) {
            bottomPanel.setVisibility(View.VISIBLE);
            if (patientInfo.showDevice) {
                infoPanel.setVisibility(View.VISIBLE);
            }
        } else {
            bottomPanel.setVisibility(View.GONE);
            infoPanel.setVisibility(View.GONE);
        }

        currentView.setPanelActive(isVisible, true);
    }

    /**
     * Rebuilds which controls are enabled and visible from connected, frozen, cineRunning,
     * exporting and the current view mode. Dimmed controls use alpha 0.5 and are disabled; active
     * ones use 1.0 and are enabled.
     */
    void updateButtonStates() {
        // Preview Image
        if (isLargeScreen(this)) {
            previewImage.setVisibility(View.VISIBLE);
            if (frozen) {
                previewImage.setAlpha(1.0F);
                previewImage.setEnabled(true);
            } else {
                previewImage.setAlpha(0.5F);
                previewImage.setEnabled(false);
            }

        } else {
            previewImage.setVisibility(View.GONE);
        }

        // Cine
        if (connected) {
            cineButton.setAlpha(1.0F);
            cineButton.setEnabled(true);
        } else {
            cineButton.setAlpha(0.5F);
            cineButton.setEnabled(false);
        }

        // With frozen set, the main controls are enabled here and the review tools are disabled
        // after the mode branches.
        if (frozen) {
            firstButton.setAlpha(1.0F);
            firstButton.setEnabled(true);
            cancelButton.setAlpha(1.0F);
            cancelButton.setEnabled(true);
            zoomButton.setAlpha(1.0F);
            zoomButton.setEnabled(true);
            frequencyButton.setAlpha(1.0F);
            frequencyButton.setEnabled(true);
            // The channel layout is shown only while frozen and only when channels are enabled.
            if (AppSettings.isChannelEnabled()) {
                channelLayout.setVisibility(View.VISIBLE);
            } else {
                channelLayout.setVisibility(View.GONE);
            }

            // The body panel and its apply button need both the steering setting and scanning
            // mode.
            if (AppSettings.isSteeringEnabled() && currentView.isScanning()) {
                bodyPanel.setVisibility(View.VISIBLE);
                applyButton2.setVisibility(View.VISIBLE);
            } else {
                bodyPanel.setVisibility(View.GONE);
                applyButton2.setVisibility(View.GONE);
            }

            // When range is not adjustable, only the bottom bar is disabled. The four buttons keep
            // their earlier state unless a mode branch below changes them.
            if (AppSettings.isRangeAdjustable()) {
                rangeButton.setAlpha(1.0F);
                rangeButton.setEnabled(true);
                gainButton.setAlpha(1.0F);
                gainButton.setEnabled(true);
                depthButton.setAlpha(1.0F);
                depthButton.setEnabled(true);
                focusButton.setAlpha(1.0F);
                focusButton.setEnabled(true);
                bottomBar.setEnabled(true);
            } else {
                bottomBar.setEnabled(false);
            }

            // The view-mode checks run in this fixed order and only the first match applies. If no
            // mode matches, the mode-specific buttons keep whatever visibility they had before.
            if (currentView.isBlank()) { // Blank View
                cineButton2.setAlpha(0.5F);
                cineButton2.setEnabled(false);
                actionOneButton.setVisibility(View.INVISIBLE);

                flipButton.setVisibility(View.VISIBLE);
                actionThreeButton.setVisibility(View.INVISIBLE);

                annotateButton.setVisibility(View.INVISIBLE);
                modeButton.setVisibility(View.INVISIBLE);
                bodyMarkButton.setVisibility(View.INVISIBLE);
                clearButton.setVisibility(View.INVISIBLE);
                calcButton.setVisibility(View.INVISIBLE);
                arrowButton.setVisibility(View.INVISIBLE);
                circleButton.setVisibility(View.INVISIBLE);
                lineButton.setVisibility(View.INVISIBLE);

                if (AppSettings.isActionEnabled()) {
                    addButton.setVisibility(View.VISIBLE);
                } else {
                    addButton.setVisibility(View.INVISIBLE);
                }
            } else if (currentView.isPreview()) { // Preview View
                cineButton2.setAlpha(1.0F);
                cineButton2.setEnabled(true);
                actionOneButton.setVisibility(View.INVISIBLE);

                flipButton.setVisibility(View.INVISIBLE);

                actionThreeButton.setVisibility(View.INVISIBLE);

                annotateButton.setVisibility(View.INVISIBLE);
                modeButton.setVisibility(View.INVISIBLE);
                bodyMarkButton.setVisibility(View.INVISIBLE);
                clearButton.setVisibility(View.INVISIBLE);
                calcButton.setVisibility(View.INVISIBLE);
                arrowButton.setVisibility(View.INVISIBLE);
                circleButton.setVisibility(View.INVISIBLE);
                lineButton.setVisibility(View.INVISIBLE);

                downButton.setVisibility(View.INVISIBLE);
            } else if (currentView.isScanning()) { // Scanning
                cineButton2.setAlpha(1.0F);
                cineButton2.setEnabled(true);

                // Scanning enables these four buttons even when range is not adjustable.
                rangeButton.setAlpha(1.0F);
                rangeButton.setEnabled(true);
                gainButton.setAlpha(1.0F);
                gainButton.setEnabled(true);
                depthButton.setAlpha(1.0F);
                depthButton.setEnabled(true);
                focusButton.setAlpha(1.0F);
                focusButton.setEnabled(true);

                actionOneButton.setVisibility(View.INVISIBLE);

                flipButton.setVisibility(View.INVISIBLE);

                actionThreeButton.setVisibility(View.INVISIBLE);

                annotateButton.setVisibility(View.INVISIBLE);
                modeButton.setVisibility(View.INVISIBLE);
                bodyMarkButton.setVisibility(View.INVISIBLE);
                clearButton.setVisibility(View.INVISIBLE);
                calcButton.setVisibility(View.INVISIBLE);
                arrowButton.setVisibility(View.INVISIBLE);
                circleButton.setVisibility(View.INVISIBLE);
                lineButton.setVisibility(View.INVISIBLE);

                downButton.setVisibility(View.INVISIBLE);
                if (AppSettings.isActionEnabled()) {
                    addButton.setVisibility(View.VISIBLE);
                    String unit;

                    if (AppSettings.isAngleLocked()) {
                        unit = getResources().getString(ResourceValues.stateOn);
                    } else {
                        unit = getResources().getString(ResourceValues.stateOff);
                    }

                    addButton.setText(getResources().getString(ResourceValues.addLabel) + unit);
                } else {
                    addButton.setVisibility(View.INVISIBLE);
                }
            } else if (currentView.isSyncing()) { // Sync
                cineButton2.setAlpha(0.5F);
                cineButton2.setEnabled(false);

                actionOneButton.setVisibility(View.VISIBLE);

                flipButton.setVisibility(View.INVISIBLE);

                annotateButton.setVisibility(View.VISIBLE);
                modeButton.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.VISIBLE);

                // If currentView is an InfoPanel, the panel it wraps is used instead. The result
                // must be a DualProbeView here, or the cast throws ClassCastException.
                clearButton.setText(getString((((DualProbeView) (currentView instanceof InfoPanel ? ((InfoPanel) currentView).getPanel() : currentView)).isColorEnabled()) ? ResourceValues.colorEnabledLabel : ResourceValues.colorDisabledLabel));

                if (AppSettings.isMarkEnabled()) {
                    actionThreeButton.setVisibility(View.VISIBLE);
                }

                // Depth is only ever disabled here. When depth is adjustable, the button keeps the
                // state set earlier.
                if (!AppSettings.isDepthAdjustable()) {
                    depthButton.setAlpha(0.5F);
                    depthButton.setEnabled(false);
                }

                rangeButton.setAlpha(0.5F);
                rangeButton.setEnabled(false);

                bodyMarkButton.setVisibility(View.INVISIBLE);

                if (AppSettings.getExamType() != AppSettings.ExamType.PDI) {
                    actionOneButton.setText(getResources().getString(ResourceValues.examTypeLabel));
                } else {
                    actionOneButton.setText("PDI");
                }

                addButton.setVisibility(View.INVISIBLE);
            } else if (currentView.isAnnotating()) { // Annotation Mode
                cineButton2.setAlpha(0.5F);
                cineButton2.setEnabled(false);
                actionOneButton.setVisibility(View.VISIBLE);

                flipButton.setVisibility(View.INVISIBLE);

                annotateButton.setVisibility(View.VISIBLE);
                modeButton.setVisibility(View.VISIBLE);

                arrowButton.setVisibility(View.VISIBLE);
                circleButton.setVisibility(View.VISIBLE);

                clearButton.setVisibility(View.VISIBLE);

                // Same unwrapping as in the sync branch, but the result must be a ColorPanel here.
                clearButton.setText(getString((((ColorPanel) (currentView instanceof InfoPanel ? ((InfoPanel) currentView).getPanel() : currentView)).isColorEnabled()) ? ResourceValues.colorEnabledLabel : ResourceValues.colorDisabledLabel));

                bodyMarkButton.setVisibility(View.INVISIBLE);
                lineButton.setVisibility(View.INVISIBLE);

                if (AppSettings.getExamType() != AppSettings.ExamType.PDI) {
                    actionOneButton.setText(getResources().getString(ResourceValues.examTypeLabel));
                } else {
                    actionOneButton.setText("PDI");
                }

                downButton.setVisibility(View.INVISIBLE);

                if (!AppSettings.isDepthAdjustable()) {
                    depthButton.setAlpha(0.5F);
                    depthButton.setEnabled(false);
                }

                rangeButton.setAlpha(0.5F);
                rangeButton.setEnabled(false);

                // The extra action is shown for more than one probe or for probe names with these
                // prefixes.
                if ((AppSettings.getProbeCount() > 1) || AppSettings.getProbeName().startsWith("SA-1C") || AppSettings.getProbeName().startsWith("UX-1C")) {
                    actionThreeButton.setVisibility(View.VISIBLE);
                } else {
                    actionThreeButton.setVisibility(View.INVISIBLE);
                }
                addButton.setVisibility(View.INVISIBLE);
            } else if (currentView.isMeasuring()) { // Measure Mode
                cineButton2.setAlpha(0.5F);
                cineButton2.setEnabled(false);
                actionOneButton.setVisibility(View.VISIBLE);

                flipButton.setVisibility(View.INVISIBLE);

                actionOneButton.setText(getResources().getString(ResourceValues.measureLabel));

                annotateButton.setVisibility(View.VISIBLE);
                modeButton.setVisibility(View.VISIBLE);

                calcButton.setVisibility(View.VISIBLE);
                bodyMarkButton.setVisibility(View.VISIBLE);
                arrowButton.setVisibility(View.INVISIBLE);
                circleButton.setVisibility(View.VISIBLE);
                lineButton.setVisibility(View.VISIBLE);

                clearButton.setVisibility(View.INVISIBLE);

                if (!AppSettings.isDepthAdjustable()) {
                    depthButton.setAlpha(0.5F);
                    depthButton.setEnabled(false);
                }

                rangeButton.setAlpha(0.5F);
                rangeButton.setEnabled(false);

                // These prefixes include a trailing space, so the probe name must have a space
                // right after "1C" to match.
                if ((AppSettings.getProbeCount() > 1) || AppSettings.getProbeName().startsWith("SA-1C ") || AppSettings.getProbeName().startsWith("UX-1C ")) {
                    actionThreeButton.setVisibility(View.VISIBLE);
                } else {
                    actionThreeButton.setVisibility(View.INVISIBLE);
                }

                // The comparison below calls equals on this result, so lookupName must not return
                // null for the current probe name.
                String protocol = ProtocolRegistry.getInstance(null).lookupName(AppSettings.getProbeName());

                // The level button appears only for a depth limit above 4 with the "VesselFlow"
                // protocol. It reads On only in dual mode with a level above 0.
                if ((AppSettings.getDepthLimit() > 4) && protocol.equals("VesselFlow")) {
                    downButton.setVisibility(View.VISIBLE);
                    int level = AppSettings.getCurrentLevel();

                    if (AppSettings.isDualMode() && level > 0) {
                        downButton.setText(getResources().getString(ResourceValues.levelLabel) + ": " + getResources().getString(ResourceValues.stateOn));
                    } else {
                        downButton.setText(getResources().getString(ResourceValues.levelLabel) + ": " + getResources().getString(ResourceValues.stateOff));
                    }
                } else {
                    downButton.setVisibility(View.INVISIBLE);
                }
                addButton.setVisibility(View.INVISIBLE);
            } else if (currentView.isLocked()) {
                cineButton2.setAlpha(0.5F);
                cineButton2.setEnabled(false);
                actionOneButton.setVisibility(View.VISIBLE);

                flipButton.setVisibility(View.INVISIBLE);

                actionOneButton.setText(getResources().getString(ResourceValues.measureLabel));

                annotateButton.setVisibility(View.VISIBLE);
                modeButton.setVisibility(View.VISIBLE);
                bodyMarkButton.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.INVISIBLE);

                calcButton.setVisibility(View.VISIBLE);
                if (AppSettings.isMarkEnabled()) {
                    actionThreeButton.setVisibility(View.VISIBLE);
                }
                lineButton.setVisibility(View.VISIBLE);

                if (!AppSettings.isDepthAdjustable()) {
                    depthButton.setAlpha(0.5F);
                    depthButton.setEnabled(false);
                }

                rangeButton.setAlpha(0.5F);
                rangeButton.setEnabled(false);

                addButton.setVisibility(View.INVISIBLE);
            }

            // In the frozen branch the review tools are always disabled, whatever the mode.
            deleteButton.setAlpha(0.5F);
            deleteButton.setEnabled(false);
            actionButton2.setAlpha(0.5F);
            actionButton2.setEnabled(false);
            colorButton.setAlpha(0.5F);
            colorButton.setEnabled(false);
            brightnessUpButton.setAlpha(0.5F);
            brightnessUpButton.setEnabled(false);
            brightnessDownButton.setAlpha(0.5F);
            brightnessDownButton.setEnabled(false);
            contrastButton.setAlpha(0.5F);
            contrastButton.setEnabled(false);
            fifteenthButton.setAlpha(0.5F);
            fifteenthButton.setEnabled(false);
            angleButton.setAlpha(0.5F);
            angleButton.setEnabled(false);
        } else {
            firstButton.setAlpha(0.5F);
            firstButton.setEnabled(false);
            cancelButton.setAlpha(0.5F);
            cancelButton.setEnabled(false);
            zoomButton.setAlpha(0.5F);
            zoomButton.setEnabled(false);
            frequencyButton.setAlpha(0.5F);
            frequencyButton.setEnabled(false);
            channelLayout.setVisibility(View.GONE);

            cineButton2.setAlpha(0.5F);
            cineButton2.setEnabled(false);
            rangeButton.setAlpha(0.5F);
            rangeButton.setEnabled(false);
            gainButton.setAlpha(0.5F);
            gainButton.setEnabled(false);
            depthButton.setAlpha(0.5F);
            depthButton.setEnabled(false);
            focusButton.setAlpha(0.5F);
            focusButton.setEnabled(false);

            // The review tools need at least one cine frame. The color tool additionally needs the
            // current view to report color as available.
            if (cineFrames.size() > 0) {
                deleteButton.setAlpha(1.0F);
                deleteButton.setEnabled(true);
                actionButton2.setAlpha(1.0F);
                actionButton2.setEnabled(true);
                if (currentView.isColorAvailable()) {
                    colorButton.setAlpha(1.0F);
                    colorButton.setEnabled(true);
                } else {
                    colorButton.setAlpha(0.5F);
                    colorButton.setEnabled(false);
                }
                brightnessUpButton.setAlpha(1.0F);
                brightnessUpButton.setEnabled(true);
                brightnessDownButton.setAlpha(1.0F);
                brightnessDownButton.setEnabled(true);
                contrastButton.setAlpha(1.0F);
                contrastButton.setEnabled(true);
            } else {
                deleteButton.setAlpha(0.5F);
                deleteButton.setEnabled(false);
                actionButton2.setAlpha(0.5F);
                actionButton2.setEnabled(false);
                colorButton.setAlpha(0.5F);
                colorButton.setEnabled(false);
                brightnessUpButton.setAlpha(0.5F);
                brightnessUpButton.setEnabled(false);
                brightnessDownButton.setAlpha(0.5F);
                brightnessDownButton.setEnabled(false);
                contrastButton.setAlpha(0.5F);
                contrastButton.setEnabled(false);
                fifteenthButton.setAlpha(0.5F);
                fifteenthButton.setEnabled(false);
            }
            // These two buttons are enabled after the cine-frame check, whichever branch of it
            // ran.
            fifteenthButton.setAlpha(1.0F);
            fifteenthButton.setEnabled(true);
            angleButton.setAlpha(1.0F);
            angleButton.setEnabled(true);

            bottomBar.setEnabled(false);

            actionOneButton.setVisibility(View.INVISIBLE);
            actionThreeButton.setVisibility(View.INVISIBLE);
            annotateButton.setVisibility(View.INVISIBLE);
            modeButton.setVisibility(View.INVISIBLE);

            bodyMarkButton.setVisibility(View.INVISIBLE);
            clearButton.setVisibility(View.INVISIBLE);
            calcButton.setVisibility(View.INVISIBLE);
            arrowButton.setVisibility(View.INVISIBLE);
            circleButton.setVisibility(View.INVISIBLE);
            lineButton.setVisibility(View.INVISIBLE);

            downButton.setVisibility(View.INVISIBLE);

            addButton.setVisibility(View.INVISIBLE);
        }

        // This block runs after the frozen/unfrozen branches, so during cine playback these tools
        // stay disabled whatever was set above. The delete button is not touched here.
        if (cineRunning) {
            angleButton.setAlpha(0.5F);
            angleButton.setEnabled(false);

            actionButton2.setAlpha(0.5F);
            actionButton2.setEnabled(false);
            colorButton.setAlpha(0.5F);
            colorButton.setEnabled(false);
            brightnessUpButton.setAlpha(0.5F);
            brightnessUpButton.setEnabled(false);
            brightnessDownButton.setAlpha(0.5F);
            brightnessDownButton.setEnabled(false);
            contrastButton.setAlpha(0.5F);
            contrastButton.setEnabled(false);
            fifteenthButton.setAlpha(0.5F);
            fifteenthButton.setEnabled(false);
        }

        // This block runs last, so exporting overrides everything above. Unlike cine playback, it
        // also disables the cine and delete buttons.
        if (exporting) {
            angleButton.setAlpha(0.5F);
            angleButton.setEnabled(false);
            cineButton.setAlpha(0.5F);
            cineButton.setEnabled(false);

            deleteButton.setAlpha(0.5F);
            deleteButton.setEnabled(false);
            actionButton2.setAlpha(0.5F);
            actionButton2.setEnabled(false);
            colorButton.setAlpha(0.5F);
            colorButton.setEnabled(false);
            brightnessUpButton.setAlpha(0.5F);
            brightnessUpButton.setEnabled(false);
            brightnessDownButton.setAlpha(0.5F);
            brightnessDownButton.setEnabled(false);
            contrastButton.setAlpha(0.5F);
            contrastButton.setEnabled(false);
            fifteenthButton.setAlpha(0.5F);
            fifteenthButton.setEnabled(false);
        }
    }

    /**
     * Shows a frequency chooser next to the frequency button. It has two options normally, and
     * four when extended or compact mode is on.
     */
    public void createPopupWindow(View view) {
        if (!AppSettings.isExtendedMode() && !AppSettings.isCompactMode()) {
            if (isLargeScreen(this)) {
                popupView = getLayoutInflater().inflate(Layout.popupTwoHorizontal, null, false);
                // Large screens lay the options out in a row, so the width scales with the option
                // count. Example: a 100x60 button gives a 200x60 popup.
                activePopup = new PopupWindow(popupView, this.frequencyButton.getWidth() * 2, this.frequencyButton.getHeight(), true);
            } else {
                popupView = getLayoutInflater().inflate(Layout.popupTwoVertical, null, false);
                // Small screens stack the options vertically. Example: a 100x60 button gives a
                // 100x120 popup.
                activePopup = new PopupWindow(popupView, this.frequencyButton.getWidth(), this.frequencyButton.getHeight() * 2, true);
            }

            int[] location = new int[2];
            this.frequencyButton.getLocationOnScreen(location);
            int x, y;

            if (isLargeScreen(this)) {
                // Placed 1 px to the right of the button, level with its top edge.
                x = location[0] + this.frequencyButton.getWidth() + 1;
                y = location[1];
            } else {
                x = location[0];
                // Placed so its bottom edge meets the button's top. Example: a 60 px button moves
                // the popup 120 px up.
                y = location[1] - this.frequencyButton.getHeight() * 2;
            }

            activePopup.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
            // A touch reaching the popup's root dismisses it and clears activePopup. Returning
            // false leaves the event unconsumed by this listener.
            popupView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (activePopup != null && activePopup.isShowing()) {
                        activePopup.dismiss();
                        activePopup = null;
                    }

                    return false;
                }
            });

            Button lowFreq = (Button) popupView.findViewById(ResourceIds.lowFreq);
            lowFreq.setOnClickListener(this);
            Button highFreq = (Button) popupView.findViewById(ResourceIds.highFreq);
            highFreq.setOnClickListener(this);

            // The high-frequency option is shown but disabled while an InfoPanel is the current
            // view.
            if (currentView instanceof InfoPanel) {
                highFreq.setAlpha(0.5F);
                highFreq.setEnabled(false);
            }
        } else {
            if (isLargeScreen(this)) {
                popupView = getLayoutInflater().inflate(Layout.popupFourHorizontal, null, false);
                activePopup = new PopupWindow(popupView, this.frequencyButton.getWidth() * 4, this.frequencyButton.getHeight(), true);
            } else {
                popupView = getLayoutInflater().inflate(Layout.popupFourVertical, null, false);
                activePopup = new PopupWindow(popupView, this.frequencyButton.getWidth(), this.frequencyButton.getHeight() * 4, true);
            }

            int[] location = new int[2];
            this.frequencyButton.getLocationOnScreen(location);
            int x, y;

            if (isLargeScreen(this)) {
                x = location[0] + this.frequencyButton.getWidth() + 1;
                y = location[1];
            } else {
                x = location[0];
                // Four option heights above the button's top edge.
                y = location[1] - this.frequencyButton.getHeight() * 4;
            }

            activePopup.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
            popupView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (activePopup != null && activePopup.isShowing()) {
                        activePopup.dismiss();
                        activePopup = null;
                    }

                    return false;
                }
            });

            Button lowFreq = (Button) popupView.findViewById(ResourceIds.lowFreq);
            lowFreq.setOnClickListener(this);
            Button highFreq = (Button) popupView.findViewById(ResourceIds.highFreq);
            highFreq.setOnClickListener(this);

            if (currentView instanceof InfoPanel) {
                highFreq.setAlpha(0.5F);
                highFreq.setEnabled(false);
            }

            // These three options are looked up only in the four-option layouts, which must
            // contain them.
            Button splitFreq = (Button) popupView.findViewById(ResourceIds.splitFreq);
            splitFreq.setOnClickListener(this);

            Button small = (Button) popupView.findViewById(ResourceIds.smallFreq);
            small.setOnClickListener(this);
            Button tiny = (Button) popupView.findViewById(ResourceIds.tinyFreq);
            tiny.setOnClickListener(this);
        }
    }

    /**
     * While the detail popup is showing, every touch sent to the activity is consumed and reaches
     * no view.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (detailPopup != null && detailPopup.isShowing()) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * The switch reads the requestCode parameter, which hides the field of the same name (111).
     * Only 10001 (channel) and 10004 (patient) are handled; any other code is ignored after the
     * super call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 10001: {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // Defaults to channel 1 when the extra is absent. The toast compares
                        // against the old channel before it is changed.
                        int index = data.getIntExtra("channel", 1);
                        Toast toast;

                        if (connected) {
                            if (AppSettings.getChannel() == index) {
                                toast = Toast.makeText(this, getString(ResourceValues.channelUnchanged), Toast.LENGTH_LONG);
                            } else {
                                toast = Toast.makeText(this, getString(ResourceValues.channelChanged), Toast.LENGTH_LONG);
                            }
                        } else {
                            toast = Toast.makeText(this, getString(ResourceValues.notConnected), Toast.LENGTH_LONG);
                        }

                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        // The new channel is stored only while connected. When disconnected, the
                        // user sees the not-connected toast and the setting stays unchanged.
                        if (connected) {
                            AppSettings.setChannel(index);
                        }
                    }
                }
                break;
            }
            case 10004: {
                if (resultCode == RESULT_OK && data != null) {
                    // The patient is replaced even when the extra is missing, which leaves
                    // patientInfo null. Only a non-null patient is saved and shown.
                    patientInfo = (PatientInfo) data.getSerializableExtra("Patient");

                    if (patientInfo != null) {
                        patientInfo.save();
                        showDeviceInfo(patientInfo);
                    }
                }
                break;
            }
        }
    }
}
