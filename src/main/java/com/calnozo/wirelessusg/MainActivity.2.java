package com.calnozo.wirelessusg;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import adapters.DcmFileAdapter;
import adapters.DcmFileItem;
import adapters.WorklistItem;
import com.sonoptek.magneticpositiondemo.jni.Needle;
import com.calnozo.wirelessusg.usview.BaseView;
import com.calnozo.wirelessusg.usview.GroupView;
import core.FileUtils;
import app.settings.Layout;
import app.settings.ResourceIds;
import gallery.ImageAdapter;
import geometry.Line;
import geometry.SampleFilter;
import geometry.Vector3;
import imaging.ImageTransform;
import app.probe.BeamSteering;
import params.ParamManager;
import params.ParamNames;
import presets.PresetManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    Timer pollTimer;
    TimerTask pollTask;
    private PopupWindow settingsPopup;
    boolean isPaused;
    FrameLayout imageFrame;
    LinearLayout rootLayout;
    private PopupWindow bitmapPopup;
    private ImageAdapter bitmapSource;
    ImageButton cineButton;
    View dividerView;
    PopupWindow dialogPopup;
    ImageButton backButton;
    private LinearLayout bodyPanel;
    private TextView countText;
    private TextView valueText;
    ImageButton exportButton;
    private EditText commandInput;
    private Button actionButton;
    ImageButton angleButton;
    ImageButton contrastButton;
    private ParamManager paramManager;
    private SessionManager sessionManager;
    private View bannerView2;
    ImageButton actionButton2;
    private PopupWindow detailPopup;
    private Button applyButton;
    private LinearLayout contentLayout;
    private Button applyButton2;
    private DcmFileAdapter adapter;
    private LinearLayout bottomBar;
    private EditText dataInput;
    private EditText macInput;
    private EditText accessionEdit;
    private EditText colorInput;
    private float dragStartX;
    private EditText dateEdit;
    private View cursorView;
    private Timer retryTimer;
    BaseView currentView;
    ArrayList deviceList = new ArrayList<>();
    int count = 0;
    PatientInfo patientInfo = new PatientInfo();
    private List list = new ArrayList<>();
    private List filteredList = new ArrayList<>();
    private List addressList = new ArrayList<>();
    private final Set seenKeys = new HashSet<>();
    private List bitmapList;

    // view image button
    private void showImagePicker(String prefix) {
        // The array resource is looked up by name, prefix + "_images". If it is not found the id
        // is 0, and the method returns before touching the list or the popup.
        int resId = getResources().getIdentifier(prefix + "_images", "array", getPackageName());
        if (resId == 0) return;

        bitmapList.clear();
        TypedArray ta = getResources().obtainTypedArray(resId);
        for (int i = 0, n = ta.length(); i < n; i++) {
            // Every image is decoded again on each call.
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), ta.getResourceId(i, 0));
            bitmapList.add(bmp);
        }
        bitmapSource.setImages(bitmapList);

        View popupView = View.inflate(this, Layout.popup_image_picker, null);

        // The popup is as tall as the root layout. Gravity 0 makes x and y absolute screen
        // coordinates, so it opens just below the action button.
        bitmapPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, rootLayout.getHeight(), true);
        int[] loc = new int[2];
        actionButton.getLocationOnScreen(loc);
        bitmapPopup.showAtLocation(rootLayout, 0, loc[0], loc[1] + actionButton.getHeight());

        RecyclerView rv = (RecyclerView) popupView.findViewById(ResourceIds.image_list);
        // More than 10 images switch the grid to two columns.
        if (bitmapList.size()>10)
            rv.setLayoutManager(new GridLayoutManager(this, 2));
        else
            rv.setLayoutManager(new GridLayoutManager(this, 1));
        rv.setAdapter(bitmapSource);
    }

    private void showPrivacyPopup() {
        View view = View.inflate(this, Layout.popup_privacy, null);
        final PopupWindow privacypopup = new PopupWindow(view,
                (int) (MyApplication.getDensity() * 350), LinearLayout.LayoutParams.WRAP_CONTENT, true);

        privacypopup.showAtLocation(rootLayout,
                Gravity.CENTER, 0, 0);

        View tvClick = view.findViewById(ResourceIds.privacy_link);
        tvClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link acts only while the popup is still showing. It opens the privacy screen
                // first and then closes the popup.
                if (privacypopup.isShowing()) {
                    Intent intent = new Intent(MainActivity.this, PrivacyActivity.class);
                    intent.putExtra("USER_PRIVACY", "Privacy");
                    MainActivity.this.startActivity(intent);
                    privacypopup.dismiss();
                }
            }
        });
    }

    private void cancelPollTimer() {
        if (pollTimer != null) {
            // Both fields are nulled, so calling this twice does nothing extra. A cancelled Timer
            // cannot be scheduled again, so a new one must be created.
            pollTimer.cancel();
            pollTimer = null;
        }

        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
    }

    private void filterDcmFiles(String minName ,String maxName, String date, String desc) {
        File dir  = new File(getExternalFilesDir(null), "dcm");
        // Each call rebuilds the list from disk, so earlier selections are dropped and every item
        // starts unselected.
        List paths = FileUtils.listFiles(dir, ".dcm");
        list.clear();
        for (String s : (List<String>) paths) {
            int idx = s.lastIndexOf("/");
            String filename = s.substring(idx + 1);
            // The fourth part keeps the extension, so the desc prefix is matched against text like
            // "gh.dcm". With minName "a" and desc "g", "ab_cd_ef_gh.dcm" is kept. With maxName
            // "x", it is skipped. An empty filter field matches anything.
            String[] strAry = filename.split("_");
            // names that do not have four parts are always listed
            if (strAry != null && strAry.length == 4
                    && !((minName.isEmpty() || strAry[0].startsWith(minName))
                    && (maxName.isEmpty() || strAry[1].startsWith(maxName))
                    && (date.isEmpty() || strAry[2].startsWith(date))
                    && (desc.isEmpty() || strAry[3].startsWith(desc)))) {
                continue;
            }
            DcmFileItem p = new DcmFileItem();
            p.path = s;
            p.selected = false;
            list.add(p);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns true only when both location permissions are granted. Otherwise it asks for them and
     * returns false, and the answer arrives later with request code 111.
     */
    private boolean checkLocationPermission() {
        String permission1 = null;
        String permission2 = null;
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            permission1 = "android.permission.ACCESS_FINE_LOCATION";
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            permission2 = "android.permission.ACCESS_COARSE_LOCATION";
        }
        if (permission1 != null || permission2 != null) {
            ActivityCompat.requestPermissions(this,new String[]{permission1, permission2}, 111);
            return false;
        }
        return true;
    }

    //exam patient dialog
    private void showDicomDetail(WorklistItem detail) {
        View view = View.inflate(this, Layout.popup_worklist_detail, null);
        // The detail popup takes the size of bannerView2.
        final PopupWindow popup = new PopupWindow(view, bannerView2.getWidth(), bannerView2.getHeight(), true);
        popup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

        view.findViewById(ResourceIds.worklist_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        view.findViewById(ResourceIds.worklist_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Attributes attrs = detail.attributes;
                String studyUid = attrs.getString(Tag.StudyInstanceUID);
                String patientName = attrs.getString(Tag.PatientName);
                String genderStr = attrs.getString(Tag.PatientSex);
                String id = attrs.getString(Tag.PatientID);
                String birth = attrs.getString(Tag.PatientBirthDate);
                Sequence seq = attrs.getSequence(Tag.ScheduledProcedureStepSequence);
                // Only the first scheduled step is used, here and in the field list below.
                Attributes attr0 = seq.get(0);
                String accessNo = attrs.getString(Tag.AccessionNumber);
                String physician = attrs.getString(Tag.ReferringPhysicianName);
                String modality = attr0.getString(Tag.Modality);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                // If the birth date cannot be parsed, the birthday is set to the current time.
                Date birthDate = new Date();
                try {
                    birthDate = sdf.parse(birth);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                patientInfo.setPatientName(patientName);
                patientInfo.setPatientId(id);
                // An empty study UID keeps the one already stored.
                if (!studyUid.isEmpty())
                    patientInfo.setStudyUid(studyUid);
                // Only values starting with "M" give 1. Every other value, including "F", gives 0.
                if (genderStr.startsWith("M")) {
                    patientInfo.setGender(1);
                }else{
                    patientInfo.setGender(0);
                }
                patientInfo.setBirthday(birthDate);
                patientInfo.setDoctor(physician);
                // The modality is stored as the body part.
                patientInfo.setBodyPart(modality);
                patientInfo.setAccessNumber(accessNo);

                // The click is fired before both popups are dismissed.
                angleButton.performClick();

                popup.dismiss();
                if (detailPopup != null) {
                    detailPopup.dismiss();
                    detailPopup = null;
                }
            }
        });
        LinearLayout layout = (LinearLayout) view.findViewById(ResourceIds.worklist_fields);
        Attributes attrs = detail.attributes;

        layout.addView(createInfoRow("StudyInstanceUID", attrs.getString(Tag.StudyInstanceUID)));
        layout.addView(createInfoRow("AccessNumber", attrs.getString(Tag.AccessionNumber)));
        layout.addView(createInfoRow("PatientName", attrs.getString(Tag.PatientName)));
        layout.addView(createInfoRow("PatientID", attrs.getString(Tag.PatientID)));
        layout.addView(createInfoRow("BirthDate", attrs.getString(Tag.PatientBirthDate)));
        layout.addView(createInfoRow("Sex", attrs.getString(Tag.PatientSex)));
        layout.addView(createInfoRow("RequestingPhysician", attrs.getString(Tag.RequestingPhysician)));
        layout.addView(createInfoRow("MedicalAlerts", attrs.getString(Tag.MedicalAlerts)));
        layout.addView(createInfoRow("Allergies", attrs.getString(Tag.Allergies)));
        // An empty row acts as a spacer, followed by a header row with no value.
        layout.addView(createInfoRow("", ""));
        layout.addView(createInfoRow("Scheduled Procedure", ""));
        Sequence seq = attrs.getSequence(0x00400100);
        Attributes attr0 = seq.get(0);
        layout.addView(createInfoRow("Modality", attr0.getString(Tag.Modality)));
        layout.addView(createInfoRow("PerformingPhysicianName", attr0.getString(Tag.ScheduledPerformingPhysicianName)));
        layout.addView(createInfoRow("StepStartDate", attr0.getString(0x00400002)));
        layout.addView(createInfoRow("StepStartTime", attr0.getString(0x00400003)));
        layout.addView(createInfoRow("StepDescription", attr0.getString(0x00400007)));
        layout.addView(createInfoRow("StepID", attr0.getString(0x00400009)));
        layout.addView(createInfoRow("StationName", attr0.getString(Tag.ScheduledStationName)));

    }
    private View createInfoRow(String key, String value) {
        View rv = View.inflate(this, Layout.item_info_row, null);
        TextView t1 = rv.findViewById(ResourceIds.row_key);
        // A null key or value leaves the row's layout text as it is.
        if (key != null) {
            t1.setText(key);
        }
        TextView t2 = rv.findViewById(ResourceIds.row_value);
        if (value != null) {
            t2.setText(value);
        }
        return rv;
    }

    private void showContextMenu(BaseView view)
    {
        // a group forwards the menu to its active child
        if (view instanceof GroupView) {
            GroupView groupView = (GroupView) view;
            if (groupView.getActiveChild() != null) {
                showContextMenu(groupView.getActiveChild());
            }
            return;
        }

        // probeName may be null. The cardiac and obstetric tests below both handle null.
        final String probeName = PresetManager.getInstance(null).getExamType(AppState.getProbeName());
        int[] loc = new int[2];
        contrastButton.getLocationOnScreen(loc);
        // The branches are tested in order: a selection inside a group, then Doppler or M mode,
        // then color, then obstetric exams, then general measurement. Only the first match builds
        // the menu.
        if (currentView instanceof GroupView
            && view.hasSelection()) {
            dividerView = getLayoutInflater().inflate(Layout.menu_measure, null, false);
            if (isLargeScreen(this)) {
                // Menu height is the button height times the row count: 1 here, 3 for Doppler and
                // color, 8 for obstetric, 5 for general. The popup is shifted up by that height so
                // its bottom sits on the button's top.
                dialogPopup = new PopupWindow(dividerView, contrastButton.getWidth() * 2, contrastButton.getHeight(), true);
                // It is centered on the button. On large screens it is 2 button widths wide, moved
                // left by half a width; otherwise 3 widths, moved left by one. For a 100 px button
                // at x = 500, that is 200 px from 450 or 300 px from 400.
                dialogPopup.showAtLocation(contrastButton, 0, loc[0] - contrastButton.getWidth() / 2, loc[1] - contrastButton.getHeight());
            } else {
                dialogPopup = new PopupWindow(dividerView, contrastButton.getWidth() * 3, contrastButton.getHeight(), true);
                dialogPopup.showAtLocation(contrastButton, 0, loc[0] - contrastButton.getWidth(), loc[1] - contrastButton.getHeight());
            }

            TextView t = (TextView) dividerView.findViewById(ResourceIds.menu_delete);
            t.setOnClickListener(this);
            // With a selection, the drawing tools are hidden so the menu offers delete.
            dividerView.findViewById(ResourceIds.menu_distance).setVisibility(View.GONE);
            dividerView.findViewById(ResourceIds.menu_ellipse).setVisibility(View.GONE);
            dividerView.findViewById(ResourceIds.menu_trace).setVisibility(View.GONE);
            dividerView.findViewById(ResourceIds.menu_angle).setVisibility(View.GONE);
            dividerView.findViewById(ResourceIds.menu_area).setVisibility(View.GONE);
        }
        else if (currentView.isDopplerMode() || currentView.isMMode()) {
            dividerView = getLayoutInflater().inflate(Layout.menu_doppler, null, false);
            if (isLargeScreen(this)) {
                dialogPopup = new PopupWindow(dividerView, contrastButton.getWidth() * 2, contrastButton.getHeight() * 3, true);
                dialogPopup.showAtLocation(contrastButton, 0, loc[0] - contrastButton.getWidth() / 2, loc[1] - contrastButton.getHeight() * 3);
            } else {
                dialogPopup = new PopupWindow(dividerView, contrastButton.getWidth() * 3, contrastButton.getHeight() * 3, true);
                dialogPopup.showAtLocation(contrastButton, 0, loc[0] - contrastButton.getWidth(), loc[1] - contrastButton.getHeight() * 3);
            }

            TextView t = (TextView) dividerView.findViewById(ResourceIds.menu_doppler_velocity);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_doppler_time);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_doppler_slope);
            t.setOnClickListener(this);
            dividerView.findViewById(ResourceIds.menu_doppler_heart_rate).setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_doppler_cardiac);
            // only shown for cardiac exams on supported probes
            if ((AppState.isPhasedArray() || AppState.getProbeName().startsWith("PA-")) && "cardiac".equals(probeName)) {
                // If the condition fails, the cardiac item keeps the visibility set in its layout.
                t.setVisibility(View.VISIBLE);
                t.setOnClickListener(this);
            }
        }
        else if (currentView.isColorMode()) {
            dividerView = getLayoutInflater().inflate(Layout.menu_color, null, false);
            if (isLargeScreen(this)) {
                dialogPopup = new PopupWindow(dividerView, contrastButton.getWidth() * 2, contrastButton.getHeight() * 3, true);
                dialogPopup.showAtLocation(contrastButton, 0, loc[0] - contrastButton.getWidth() / 2, loc[1] - contrastButton.getHeight() * 3);
            } else {
                dialogPopup = new PopupWindow(dividerView, contrastButton.getWidth() * 3, contrastButton.getHeight() * 3, true);
                dialogPopup.showAtLocation(contrastButton, 0, loc[0] - contrastButton.getWidth(), loc[1] - contrastButton.getHeight() * 3);
            }

            TextView t = (TextView) dividerView.findViewById(ResourceIds.menu_color_velocity);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_color_area);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_color_distance);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_color_clear);
            t.setOnClickListener(this);
        }
        else if (probeName != null && probeName.contains("obstetric")) {
            dividerView = getLayoutInflater().inflate(Layout.menu_obstetric, null, false);
            if (isLargeScreen(this)) {
                dialogPopup = new PopupWindow(dividerView, contrastButton.getWidth() * 2, contrastButton.getHeight() * 8, true);
                dialogPopup.showAtLocation(contrastButton, 0, loc[0] - contrastButton.getWidth() / 2, loc[1] - contrastButton.getHeight() * 8);
            } else {
                dialogPopup = new PopupWindow(dividerView, contrastButton.getWidth() * 3, contrastButton.getHeight() * 8, true);
                dialogPopup.showAtLocation(contrastButton, 0, loc[0] - contrastButton.getWidth(), loc[1] - contrastButton.getHeight() * 8);
            }

            TextView t = (TextView) dividerView.findViewById(ResourceIds.menu_ob_bpd);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_ob_ac);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_ob_fl);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_ob_crl);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_ob_hc);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_ob_afi);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_ob_efw);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_ob_gs);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_delete);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_distance);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_ellipse);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_area);
            t.setOnClickListener(this);
        }
        else {
            dividerView = getLayoutInflater().inflate(Layout.menu_measure, null, false);
            if (isLargeScreen(this)) {
                dialogPopup = new PopupWindow(dividerView, contrastButton.getWidth() * 2, contrastButton.getHeight() * 5, true);
                dialogPopup.showAtLocation(contrastButton, 0, loc[0] - contrastButton.getWidth() / 2, loc[1] - contrastButton.getHeight() * 5);
            } else {
                dialogPopup = new PopupWindow(dividerView, contrastButton.getWidth() * 3, contrastButton.getHeight() * 5, true);
                dialogPopup.showAtLocation(contrastButton, 0, loc[0] - contrastButton.getWidth(), loc[1] - contrastButton.getHeight() * 5);
            }

            TextView t = (TextView) dividerView.findViewById(ResourceIds.menu_angle);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_delete);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_distance);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_ellipse);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_trace);
            t.setOnClickListener(this);
            t = (TextView) dividerView.findViewById(ResourceIds.menu_area);
            t.setOnClickListener(this);

        }

        // A touch on the menu background closes it. Returning false leaves the event unconsumed,
        // and taps on items go to their own click listeners.
        dividerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (dialogPopup != null && dialogPopup.isShowing()) {
                    dialogPopup.dismiss();
                    dialogPopup = null;
                }
                return false;
            }

        });
    }

    private void startSync() {
        // Stopping first keeps repeated calls from stacking several timers.
        stopSync();

        TimerTask retryTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread every 1000 ms, starting after a 1000 ms
                // delay. The size is read outside the lock, but the send happens while holding the
                // seenKeys lock, so code that locks the same set cannot change it mid-send.
                if (!AppState.isSending() &&seenKeys.size()>0) {
                    synchronized(seenKeys) {
                        AppState.sendPending(seenKeys);
                    }
                }
            }
        };
        retryTimer = new Timer();
        retryTimer.schedule(retryTask, 1000, 1000);
    }

    private void stopSync() {
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    private void handleNeedleFrame(byte[] reply) {
        if (reply == null) return;

        ArrayList data = new ArrayList();
        // 48 little-endian 32-bit samples, each in quarter units
        for (int i = 0; i < 192; i += 4) {
            // Each sample is built as an int before the cast to long, so a high byte of 0x80 or
            // more gives a negative value. For example, bytes 10 00 00 00 give 16, which becomes
            // 4.0.
            long val = (long) ((reply[i+3] & 0xff) << 24 | (reply[i+2] & 0xff) << 16 | (reply[i+1] & 0xff) << 8 | (reply[i] & 0xff));
            data.add(Double.valueOf(val / 4.0));
        }
        // The needle is drawn with whatever detect returns, including null, before the steering
        // step below.
        Needle.Result tp =  Needle.detect(SampleFilter.filter(data));
        BaseView.getInstance().setNeedle(tp);

        BeamSteering harmonic = (BeamSteering) paramManager.get(ParamNames.HarmonicParam.BIOPSY_ENHANCE.toString());
        if (harmonic.isEnabled() && tp != null && tp.start != null) {
            ImageTransform transform = BaseView.getInstance().getTransform();
            float scale = transform.getScale();
            PointF orig = transform.mapPoint(new PointF(0.f, 0.f));
            Vector3 tpStart = tp.start;
            Vector3 tpEnd = tp.end;
            // Needle x and z are divided by the view scale and offset from where the image origin
            // maps on screen, giving screen points.
            PointF pS = new PointF((float) (orig.x + tpStart.x / (double) scale), (float) (orig.y + tpStart.z / (double) scale));
            PointF pE = new PointF((float) (orig.x + tpEnd.x / (double) scale), (float) (orig.y + tpEnd.z / (double) scale));

            Line line = new Line(pS, pE);
            // This is the screen x where the needle line crosses y = 0, taken relative to the
            // origin and multiplied back by the scale.
            float x = (line.getXAtY(0.f) - transform.mapPoint(new PointF(0.f, 0.f)).x) * scale;
            x -= 19.2f;

            // fold the needle angle into the 0..90 degree range
            float deg = (float) (Math.atan2(pE.y-pS.y, pE.x-pS.x) * 180 / Math.PI);
            // For example, 120 becomes 30 and -30 becomes 60.
            if (deg > 90.f)
                deg -= 90.f;
            if (deg < 0.f)
                deg += 90.f;

            // Steering is applied only when the angle and the offset have the same sign. A zero
            // angle or zero offset never triggers it.
            if (deg*x > 0)
                harmonic.setSteering(true, deg, x);
        }
    }


}
