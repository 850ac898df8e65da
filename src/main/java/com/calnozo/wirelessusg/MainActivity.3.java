package com.calnozo.wirelessusg;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import base.ListItem;
import base.R;
import com.calnozo.wirelessusg.usview.AnglePanel;
import com.calnozo.wirelessusg.usview.BaseView;
import com.calnozo.wirelessusg.usview.ChartView;
import com.calnozo.wirelessusg.usview.ColorPanel;
import com.calnozo.wirelessusg.usview.DepthPanel;
import com.calnozo.wirelessusg.usview.FlipPanel;
import com.calnozo.wirelessusg.usview.FocusPanel;
import com.calnozo.wirelessusg.usview.FrequencyPanel;
import com.calnozo.wirelessusg.usview.GainPanel;
import com.calnozo.wirelessusg.usview.InfoPanel;
import com.calnozo.wirelessusg.usview.ModePanel;
import data.DataCleaner;
import data.DataSet;
import device.DeviceBus;
import device.DeviceRegistry;
import display.DisplayController;
import preset.PresetStore;
import app.probe2.AppPreferences;
import probe.ChannelControl;
import app.probe2.FrameRecorder;
import app.probe2.PaScanConfig;
import app.probe2.PaScanSettings;
import app.probe2.ProbeBase;
import probe.ProbeListener;
import app.probe2.ScanMode;
import app.probe2.StatusFrameProvider;
import app.probe.ScanManager;
import usb.UsbAccess;
import widget.LoadingDialog;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    static ListItem lastFrame;
    private DataSet closestChild;
    TextView dateText;
    View captureView;
    TextView elapsedText;
    LinearLayout bottomBar;
    LinearLayout infoPanel;
    private int tickCount;
    View overlayView;
    private View progressPanel;
    PopupWindow menuPopup;
    private PopupWindow busyPopup;
    boolean paused;
    private TextView statusText;
    FrameLayout imageFrame;
    LinearLayout rootLayout;
    private LinearLayout listLayout;
    private PopupWindow bitmapPopup;
    ImageView previewImage;
    TextView titleText;
    private LoadingDialog bitmapSource;
    ImageView iconView;
    private ImageView overlayImage;
    ImageButton backButton;
    private LinearLayout bottomBar2;
    ImageView helpIcon;
    private LinearLayout bottomBar3;
    ImageButton cineButton;
    private LinearLayout bottomBar4;
    USButton firstButton;
    USButton cancelButton;
    ImageButton zoomButton;
    ImageView badgeView;
    ImageButton resetButton;
    ProgressBar loadingBar;
    ImageButton gainButton;
    TextView exportPercent;
    ImageButton depthButton;
    private MenuListAdapter listAdapter;
    ImageButton focusButton;
    ImageButton frequencyButton;
    private Button actionButton;
    ImageButton flipButton;
    ImageButton angleButton;
    private PopupWindow dropdownPopup;
    ImageButton deleteButton;
    private ConnectTask connectTask;
    ImageButton actionButton2;
    private ScanListener channelListener;
    ImageButton colorButton;
    private EditText addressInput2;
    ImageButton brightnessUpButton;
    private MenuListAdapter bodyAdapter;
    ImageButton brightnessDownButton;
    ImageButton contrastButton;
    ImageButton cineButton2;
    private Button cancelButton2;
    ImageButton fifteenthButton;
    private Button applyButton;
    Button actionOneButton;
    private Button actionTwoButton;
    Button actionThreeButton;
    private TextView channelTitle;
    USButton leftButton;
    private LinearLayout bodyPanel;
    USButton rightButton;
    private Button applyButton2;
    Button clearButton;
    private ImageView checkIcon;
    Button bodyMarkButton;
    Button calcButton;
    Button arrowButton;
    ImageView arrowView;
    Button circleButton;
    ImageView bgImage;
    Button lineButton;
    ImageView snapshotView;
    Button downButton;
    LinearLayout channelLayout;
    Button addButton;
    LinearLayout filterPanel;
    TextView deviceNameView;
    private EditText addressInput;
    TextView depthText;
    private float dragStartX;
    LinearLayout bottomPanel;
    TextView gainText;
    TextView deviceDescText;
    TextView ageText;
    TextView deviceNameText;
    private PopupWindow loadingPopup;
    TextView channelText;
    TextView doctorText;
    TextView headerText;
    TextView ageValueText;
    BaseView currentView;
    TextView sinceText;
    private View dialogView;
    private DataSet displayModel;
    TextView hintText;
    private PopupWindow settingsPopup;
    /**
     * Frames are kept in recording order. calculateFrameRate reads header.timestamp from
     * neighbouring entries.
     */
    ArrayList cineFrames = new ArrayList<>();
    int frameIndex = 0;
    PatientInfo patientInfo = new PatientInfo();
    private List selectedItems = new ArrayList<>();
    private String currentMode = "";
    private List deviceList = new ArrayList<>();
    private boolean autoRefresh = true;
    private int frameIndexA = 0;
    private int frameIndexB = 0;
    private boolean busyFlag = false;
    private boolean enabled = false;
    private List bodyPartNames = new ArrayList<>();
    protected TimeoutThread countdownThread = null;

    // Sends message 10007 after 900 seconds unless cancelled first.
    protected class TimeoutThread extends Thread {
        boolean running = true;

        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            int count = 0;
            boolean active;
            // running is read once per pass into active, so the check below sees the value that
            // ended the loop. The loop makes 900 one-second sleeps, about 15 minutes in total.
            while ((active = running) && count < 900) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    // An interrupted sleep is only logged, and the pass still counts toward the
                    // 900.
                    e.printStackTrace();
                }
                count++;
            }
            // active is false only when cancel() ended the loop, so a cancelled countdown never
            // posts 10007.
            if (active) {
                Message message = new Message();
                message.what = 10007;
                messageHandler.sendMessage(message);
            }
        }
    }

    private void applyProbeMode(String mode) {
        String probeType = null;
        JSONObject preset = PresetStore.getInstance(null).loadPreset(AppState.getProfileId(), mode);
        // In offline state the preset goes straight to AppState. No probe, patient or channel
        // state is touched.
        if (AppState.isOffline()) {
            AppState.applyPreset(preset);
            return;
        }
        ProbeBase probe = ProbeListener.getInstance(null).getProbe();
        ScanMode scanMode = ProbeListener.getInstance(null).getScanMode();
        // The preset is applied on its own thread about a second later. This method does not wait
        // for it, so the patient and channel changes below run first on the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt ends this thread with an exception, and the preset is then
                    // never applied.
                    throw new RuntimeException(e);
                }
                scanMode.applySettings(preset);
            }
        }).start();

        // Obstetric marks the patient data as changed but not ready, and shows the since field.
        // Every other mode resets dob to now and hides that field.
        if (mode.equals("obstetric")) {
            patientInfo.dirty = true;
            patientInfo.ready = false;
            sinceText.setVisibility(View.VISIBLE);
            if (!mode.equals("obstetric"))
                sinceText.setText(getString(R.string.r));
        } else {
            // Gynecology alone marks the patient data ready and sets sex to 0.
            if (mode.equals("gynecology")) {
                patientInfo.ready = true;
                patientInfo.dirty = false;
                patientInfo.dob = new Date();
                sinceText.setText(getString(R.string.r));
                patientInfo.setSex(0);
            } else {
                patientInfo.dirty = false;
                patientInfo.ready = false;
                patientInfo.dob = new Date();
                sinceText.setText(getString(R.string.r));
            }
            sinceText.setVisibility(View.GONE);
        }

        // Unless currentMode starts with one of these two prefixes, only the PA or cardiac flag
        // changes, and the method returns without touching the channel. The flag is left alone
        // when the probe does not support freeze.
        if (!currentMode.startsWith("KX-1CT") && !currentMode.startsWith("UX-1C")) {
            if (mode.equals("cardiac")) {
                if (probe.supportsFreeze()) {
                    // The first matching type wins, so a scanMode that implements more than one of
                    // these only gets the first setter.
                    if (scanMode instanceof PaScanSettings) {
                        ((PaScanSettings) scanMode).setPaEnabled(true);
                    } else if (scanMode instanceof PaScanConfig) {
                        ((PaScanConfig) scanMode).setPaEnabled(true);
                    } else if (scanMode instanceof ChannelControl) {
                        ((ChannelControl) scanMode).setCardiacMode(true);
                    }
                }
            } else if (probe.supportsFreeze()) {
                if (scanMode instanceof PaScanSettings) {
                    ((PaScanSettings) scanMode).setPaEnabled(false);
                } else if (scanMode instanceof PaScanConfig) {
                    ((PaScanConfig) scanMode).setPaEnabled(false);
                } else if (scanMode instanceof ChannelControl) {
                    ((ChannelControl) scanMode).setCardiacMode(false);
                }
            }
            return;
        }

        // This branch casts to ChannelControl, so any FrameRecorder reaching it must also be a
        // ChannelControl.
        if (scanMode instanceof FrameRecorder) {
            ChannelControl channelControl = (ChannelControl) scanMode;
            // isNull is true both for a missing key and for a JSON null. Then channel 0 is set. A
            // "Line" probeType selects channel 1, and any other probeType leaves the channel as it
            // was.
            if (!preset.isNull("probeType")) {
                try {
                    probeType = preset.getString("probeType");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (probeType != null && probeType.equals("Line")) {
                    channelControl.setChannel(1);
                }
            } else {
                channelControl.setChannel(0);
            }
            if (mode.equals("cardiac"))
                channelControl.setCardiacMode(true);
            else
                channelControl.setCardiacMode(false);
            return;
        }

        // Anything left here is cast to both StatusFrameProvider and PaScanConfig. It gets the
        // same channel rule as above, plus the PA flag set from the cardiac mode.
        StatusFrameProvider statusProvider = (StatusFrameProvider) scanMode;
        if (!preset.isNull("probeType")) {
            try {
                probeType = preset.getString("probeType");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (probeType != null && probeType.equals("Line")) {
                statusProvider.setChannel(1);
            }
        } else {
            statusProvider.setChannel(0);
        }
        PaScanConfig paConfig = (PaScanConfig) scanMode;
        if (mode.equals("cardiac"))
            paConfig.setPaEnabled(true);
        else
            paConfig.setPaEnabled(false);
    }

    private Activity getActivity() {
        return this;
    }

    /**
     * lastFrame is static, so every instance of this activity sees the same value.
     */
    public static ListItem getCore() {
        return lastFrame;
    }

    private String getAppVersion() throws PackageManager.NameNotFoundException {
        return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }

    // Frames per second from the median interval over the middle half of the recorded frames.
    private int calculateFrameRate() {
        List list = new ArrayList<>();
        int next;
        // Only the middle half of the recording is sampled, and i + 1 is read, so the bound stops
        // at size * 3 / 4 to keep that index inside the list. With 8 frames, i runs from 2 to 5
        // and gives 4 intervals.
        for (int i = cineFrames.size() / 4; i < cineFrames.size() * 3 / 4; i = next) {
            next = i + 1;
            list.add(Integer.valueOf((int) (((ListItem) cineFrames.get(next)).header.timestamp.getTime()
                    - ((ListItem) cineFrames.get(i)).header.timestamp.getTime())));
        }
        // middle is taken before sorting, but sorting does not change the size. With 4 sorted
        // intervals the median is the mean of entries 1 and 2. With 5 it is entry 2.
        int middle = list.size() / 2;
        Collections.sort(list);
        int interval;
        if (list.size() % 2 == 0) {
            interval = ((Integer) list.get(middle) + (Integer) list.get(middle - 1)) / 2;
        } else {
            interval = (Integer) list.get(middle);
        }
        // Integer division truncates, so a median interval of 33 ms gives 1000 / 33 = 30 fps.
        return 1000 / interval;
    }

    protected void setTimeoutEnabled(boolean enable) {
        // Enabling always starts a fresh 900-second countdown. Any older thread is cancelled
        // first, so only the newest one can post the message.
        if (enable) {
            if (countdownThread != null) {
                countdownThread.cancel();
            }
            countdownThread = new TimeoutThread();
            countdownThread.start();
        } else if (countdownThread != null) {
            countdownThread.cancel();
            countdownThread = null;
        }
    }

    /**
     * Every call starts another Timer that posts 10002 once a second, beginning after one second.
     */
    void startPeriodicTick() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 10002;
                messageHandler.sendMessage(message);
            }
        }, 1000L, 1000L);
    }

    void initSdk() {
        DeviceRegistry.register(this);
        channelListener = new ScanListener();

        // The first UsbAccess lookup passes this activity and the later ones pass null, so keep
        // this call first. All five requests use the same vendor id with different product ids.
        UsbAccess.UsbRequest request = new UsbAccess.UsbRequest();
        request.vendorId = 1204;
        request.productId = 48129;
        UsbAccess.get(this).send(request);

        request = new UsbAccess.UsbRequest();
        request.vendorId = 1204;
        request.productId = 48140;
        UsbAccess.get(null).send(request);

        request = new UsbAccess.UsbRequest();
        request.vendorId = 1204;
        request.productId = 48156;
        UsbAccess.get(null).send(request);

        request = new UsbAccess.UsbRequest();
        request.vendorId = 1204;
        request.productId = 48136;
        UsbAccess.get(null).send(request);

        request = new UsbAccess.UsbRequest();
        request.vendorId = 1204;
        request.productId = 48383;
        UsbAccess.get(null).send(request);

        // DeviceBus follows the same pattern: the context goes in on the first call, before the
        // null lookups below.
        DeviceBus.getInstance(this).setRegistered(Arrays.asList(AppState.primaryDevices));
        DeviceBus.getInstance(null).setAllowed(Arrays.asList(AppState.secondaryDevices));

        DeviceBus.getInstance(null).setStateListener(new DeviceBus.StateListener() {
            @Override
            public void onStateChange(int state) {
                // Only state 2 counts as connected. Every other value runs the disconnect path.
                if (state == 2) {
                    AppState.setConnected(true);
                    DisplayController.getInstance().attach(MainActivity.this);
                    DisplayController.getInstance().setActive(true);
                    ScanManager.getInstance(MainActivity.this).addListener(channelListener);
                    ScanManager.getInstance(null).startPolling(AppState.secondaryDevices);

                    // Cached data is cleared before startSync, so the sync begins from an empty
                    // store.
                    DataCleaner.clear(MainActivity.this);
                    startSync();
                } else {
                    AppState.setConnected(false);
                    ProbeBase.registerCallback(new PresetStore.ChangeCallback());

                    AppState.reset(MainActivity.this);
                    ProbeListener.getInstance(null).disconnect();

                    // After the reset the probe is disconnected, then auto-connect is turned on
                    // again so a later probe can attach.
                    ProbeListener.getInstance(null).setCallback(connectTask);
                    ProbeListener.getInstance(null).setAutoConnect(true);
                }
            }
        });
        // The bus starts only after the state listener is set, so the first state change is
        // delivered to it.
        DeviceBus.getInstance(null).start(true);
    }

    void bindViews() {
        captureView = findViewById(R.id.f4);

        previewImage = findViewById(R.id.T3);
        previewImage.setOnClickListener(this);
        titleText = findViewById(R.id.A7);
        // A failed version lookup is only logged, and the title keeps its layout text.
        try {
            titleText.setText("V " + getAppVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
        deviceNameView = findViewById(R.id.C7);

        iconView = findViewById(R.id.Q3);
        iconView.setOnClickListener(this);
        backButton = findViewById(R.id.k0);
        backButton.setOnClickListener(this);
        helpIcon = findViewById(R.id.Z3);
        helpIcon.setOnClickListener(this);

        cineButton = findViewById(R.id.P);
        cineButton.setOnClickListener(this);

        firstButton = findViewById(R.id.Q);
        firstButton.setOnClickListener(this);

        cancelButton = findViewById(R.id.R);
        cancelButton.setOnClickListener(this);

        resetButton = findViewById(R.id.O);
        resetButton.setOnClickListener(this);

        zoomButton = findViewById(R.id.l0);
        zoomButton.setOnClickListener(this);

        gainButton = findViewById(R.id.N);
        gainButton.setOnClickListener(this);

        depthButton = findViewById(R.id.S);
        depthButton.setOnClickListener(this);

        focusButton = findViewById(R.id.T);
        focusButton.setOnClickListener(this);

        frequencyButton = findViewById(R.id.E);
        frequencyButton.setOnClickListener(this);

        flipButton = findViewById(R.id.H);
        flipButton.setOnClickListener(this);

        angleButton = findViewById(R.id.Y);
        angleButton.setOnClickListener(this);

        deleteButton = findViewById(R.id.a0);
        deleteButton.setOnClickListener(this);

        actionButton2 = findViewById(R.id.U);
        actionButton2.setOnClickListener(this);

        colorButton = findViewById(R.id.B);
        colorButton.setOnClickListener(this);

        brightnessUpButton = findViewById(R.id.I);
        brightnessUpButton.setOnClickListener(this);

        brightnessDownButton = findViewById(R.id.e0);
        brightnessDownButton.setOnClickListener(this);

        contrastButton = findViewById(R.id.f0);
        contrastButton.setOnClickListener(this);

        cineButton2 = findViewById(R.id.G);
        cineButton2.setOnClickListener(this);

        fifteenthButton = findViewById(R.id.b0);
        fifteenthButton.setOnClickListener(this);

        actionOneButton = findViewById(R.id.V);
        actionOneButton.setOnClickListener(this);

        actionThreeButton = findViewById(R.id.g0);
        actionThreeButton.setOnClickListener(this);

        leftButton = findViewById(R.id.L);
        leftButton.setOnClickListener(this);

        rightButton = findViewById(R.id.K);
        rightButton.setOnClickListener(this);

        clearButton = findViewById(R.id.W);
        clearButton.setOnClickListener(this);

        bodyMarkButton = findViewById(R.id.i0);
        bodyMarkButton.setOnClickListener(this);

        calcButton = findViewById(R.id.A);
        calcButton.setOnClickListener(this);

        arrowButton = findViewById(R.id.j0);
        arrowButton.setOnClickListener(this);

        circleButton = findViewById(R.id.c0);
        circleButton.setOnClickListener(this);

        lineButton = findViewById(R.id.F);
        lineButton.setOnClickListener(this);

        downButton = findViewById(R.id.h0);
        downButton.setOnClickListener(this);

        addButton = findViewById(R.id.M);
        addButton.setOnClickListener(this);

        arrowView = findViewById(R.id.R3);
        arrowView.setOnClickListener(this);

        bgImage = findViewById(R.id.S3);
        bgImage.setOnClickListener(this);

        snapshotView = findViewById(R.id.p3);

        channelLayout = findViewById(R.id.J4);
        filterPanel = findViewById(R.id.I4);

        depthText = findViewById(R.id.F4);
        depthText.setOnClickListener(this);
        gainText = findViewById(R.id.G4);
        gainText.setOnClickListener(this);
        ageText = findViewById(R.id.H4);
        ageText.setOnClickListener(this);
        channelText = findViewById(R.id.K4);
        channelText.setOnClickListener(this);
        headerText = findViewById(R.id.L4);
        headerText.setOnClickListener(this);

        // Outside large screens these button labels use 15 sp text.
        if (!isLargeScreen(this)) {
            actionOneButton.setTextSize(15);
            actionThreeButton.setTextSize(15);
            calcButton.setTextSize(15);
            clearButton.setTextSize(15);
            bodyMarkButton.setTextSize(15);
            arrowButton.setTextSize(15);
            circleButton.setTextSize(15);
            lineButton.setTextSize(15);
        }

        badgeView = findViewById(R.id.b2);
        imageFrame = findViewById(R.id.e4);
        infoPanel = findViewById(R.id.n2);
        rootLayout = findViewById(R.id.O3);

        bottomBar = findViewById(R.id.A5);
        bottomBar.setClickable(true);
        bottomBar.setOnClickListener(this);
        loadingBar = findViewById(R.id.b7);
        exportPercent = findViewById(R.id.a7);
        actionButton = findViewById(R.id.z);
        actionButton.setOnClickListener(this);
        // The action button starts disabled.
        actionButton.setEnabled(false);

        // The list is seeded with one entry before the adapter is built on it.
        selectedItems.add(getResources().getString(R.string.k));

        listAdapter = new MenuListAdapter(this, selectedItems, new MenuListAdapter.ItemActionListener() {
            @Override
            public void onItemLongPress(int position, String key, String value) {
                View content = View.inflate(MainActivity.this, R.layout.s, null);
                PopupWindow pop = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                pop.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

                EditText inputText = content.findViewById(R.id.r2);
                inputText.setText(value);
                content.findViewById(R.id.s2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String value = inputText.getText().toString();
                        // An edited value is stored under "edit_" + key, and the list is redrawn
                        // so the new text shows.
                        AppPreferences.getInstance(null).putString("edit_" + key, value);
                        listAdapter.notifyDataSetChanged();
                        pop.dismiss();
                    }
                });
                content.findViewById(R.id.q2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (pop != null) {
                            pop.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onItemTap(int position, String value, String id) {
                // The selected preset is saved before applyProbeMode reads it back for the same
                // profile and mode.
                PresetStore.getInstance(null).savePreset(AppState.getProfileId(), value);

                if (AppState.shouldShowOverlay()) {
                    overlayImage.setImageBitmap(null);
                    showImagePicker(value);
                }
                applyProbeMode(value);

                actionButton.setText(id);

                // The current view is shown here only if BaseView has not been initialized yet.
                if (!BaseView.initialized) {
                    currentView.setVisible(true, false);
                }

                if (dropdownPopup != null) {
                    dropdownPopup.dismiss();
                    dropdownPopup = null;
                }
            }
        });

        overlayImage = findViewById(R.id.P3);
        bitmapSource = new LoadingDialog();
        bitmapSource.setListener(new LoadingDialog.Listener() {
            @Override
            public void onPick(int index) {
                Bitmap bitmap = bitmapSource.getBitmap(index);
                overlayImage.setImageBitmap(bitmap);
                if (bitmapPopup != null) {
                    bitmapPopup.dismiss();
                    bitmapPopup = null;
                }
            }
        });

        bottomPanel = findViewById(R.id.x5);
        deviceNameText = findViewById(R.id.m5);
        deviceDescText = findViewById(R.id.h5);
        doctorText = findViewById(R.id.u5);
        ageValueText = findViewById(R.id.a5);
        sinceText = findViewById(R.id.j5);

        hintText = findViewById(R.id.c4);
        dateText = findViewById(R.id.b4);
        elapsedText = findViewById(R.id.d4);

        // load() must run before showDeviceInfo and the showDevice check below, since both read
        // the loaded values.
        patientInfo.load();
        showDeviceInfo(patientInfo);

        infoPanel.setVisibility(patientInfo.showDevice ? View.VISIBLE : View.GONE);
        checkIcon = findViewById(R.id.a4);
        applyButton2 = findViewById(R.id.X);
        applyButton2.setOnClickListener(this);

        bodyPanel = findViewById(R.id.P4);
        cancelButton2 = findViewById(R.id.Q4);
        cancelButton2.setOnClickListener(this);

        applyButton = findViewById(R.id.u2);
        applyButton.setOnClickListener(this);

        actionTwoButton = findViewById(R.id.m0);
        actionTwoButton.setOnClickListener(this);
        channelTitle = findViewById(R.id.R4);

        bodyPartNames.add("Injection");
        bodyPartNames.add("Anaesthesia");
        bodyPartNames.add("Nerve_Biopsy");
        bodyPartNames.add("Vein_Detained");
        bodyPartNames.add("Needle_Knife1");
        bodyPartNames.add("Needle_Knife2");
        bodyPartNames.add("Needle_Knife3");
        // This adapter has no item listener, so taps and long presses on it do nothing here.
        bodyAdapter = new MenuListAdapter(MainActivity.this, bodyPartNames, null);

        // The panels are built 10 ms later on the handler, after this method and the layout setup
        // return. currentView stays unset until then.
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ModePanel.create(getActivity()).attach(getActivity());
                GainPanel.create(getActivity(), false, false).attach(getActivity());
                DepthPanel.create(getActivity(), false, false).attach(getActivity());
                FrequencyPanel.create(getActivity(), false, false).attach(getActivity());
                FlipPanel.create(getActivity(), false, false).attach(getActivity());
                AnglePanel.create(getActivity(), false, false).attach(getActivity());
                FocusPanel.create(getActivity(), false, false).attach(getActivity());
                ColorPanel.create(getActivity(), false, false).attach(getActivity());
                ChartView.create(getActivity(), false, false).attach(getActivity());
                InfoPanel.create(getActivity());
                // currentView is the ModePanel installed into rootLayout. The panels above are
                // only created and attached.
                currentView = ModePanel.create(getActivity());
                BaseView.install(rootLayout, currentView);

                boolean phoneShowInformation = AppPreferences.getInstance(null).getBoolean("SHOW_INFORMATION", false);
                // SHOW_INFORMATION defaults to true on large screens and to false elsewhere.
                boolean showInformation = isLargeScreen(getActivity())
                        ? AppPreferences.getInstance(null).getBoolean("SHOW_INFORMATION", true)
                        : phoneShowInformation;
                setPanelVisible(showInformation);

                AppState.setMeasureMagnify(AppPreferences.getInstance(null).getBoolean("MEASURE_MAGNIFY", false));
                BaseView.setInitialRr(AppPreferences.getInstance(null).getBoolean("INITIAL_RR", false));
            }
        }, 10);
    }

    /**
     * FLAG_KEEP_SCREEN_ON holds the display awake while this window is visible, until it is
     * cleared.
     */
    protected void setKeepScreenOn(boolean enable) {
        if (enable) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The file is named timestamp_patientId_name_orderedBy.mp4, with the timestamp in
     * yyyyMMddHHmmss form. Without patient info it is only the timestamp.
     */
    public void saveVideo(String reason) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String customName;
        if (patientInfo != null) {
            customName = sdf.format(new Date())
                    + "_" + patientInfo.getPatientId()
                    + "_" + patientInfo.getName()
                    + "_" + patientInfo.getOrderedBy() + ".mp4";
        } else {
            customName = sdf.format(new Date()) + ".mp4";
        }
        MediaSaver.save(MainActivity.this, reason, customName);
    }
}
