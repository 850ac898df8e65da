package com.calnozo.wirelessusg;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import app.probe.Channel;

import app.data.PwData;
import app.data.PowerData;
import app.data.DataSet;
import app.data.BModeData;
import app.channel.ChannelStore;
import app.data.RawData;
import app.data.ColorData;
import app.probe2.AppPreferences;

import common.CompositeData;
import common.ListItem;
import app.settings.Layout;
import app.settings.ResourceIds;
import app.settings.Drawable;
import app.settings.ResourceValues;
import app.settings.BitmapUtil;
import network.ConfigResult;
import dicom.Pinger;
import network.PrefKeys;
import cache.DataCache;
import cache.ChannelCache;
import dialog.LoadingDialog;
import adapter.ListAdapter;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.view.MotionEvent;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import adapter.FileItem;
import adapter.DicomItem;
import com.sonoptek.magneticpositiondemo.jni.Needle;
import com.calnozo.wirelessusg.usview.BaseView;
import com.calnozo.wirelessusg.usview.GroupView;
import core.FileUtils;
import gallery.ImageAdapter;
import geometry.Line;
import geometry.SampleFilter;
import geometry.Vector3;
import imaging.ImageTransform;
import app.probe.BeamSteering;
import app.probe.Setting;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import android.app.Activity;
import android.view.WindowManager;
import base.R;
import com.calnozo.wirelessusg.usview.AnglePanel;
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
import device.DeviceBus;
import device.DeviceRegistry;
import display.DisplayController;
import preset.PresetStore;
import probe.ChannelControl;
import app.probe2.FrameRecorder;
import app.probe2.PaScanConfig;
import app.probe2.PaScanSettings;
import app.probe2.ProbeBase;
import probe.ProbeListener;
import app.probe2.ScanMode;
import app.probe2.StatusFrameProvider;
import app.probe.ScanManager;
import app.usb.UsbAccess;
import java.util.Arrays;
import java.util.Collections;
import org.json.JSONException;
import org.json.JSONObject;
import android.Manifest;
import com.calnozo.wirelessusg.usview.DualProbeView;
import dicom.DicomExporter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import com.sonoptek.jni.VesselFlow;
import com.sonoptek.measurekit.AccelerationMeasure;
import com.sonoptek.measurekit.AngleMeasure;
import com.sonoptek.measurekit.AreaMeasure;
import com.sonoptek.measurekit.CardiacOutputMeasure;
import com.sonoptek.measurekit.CircumferenceMeasure;
import com.sonoptek.measurekit.CycleTimeMeasure;
import com.sonoptek.measurekit.DepthMeasure;
import com.sonoptek.measurekit.DistanceMeasure;
import com.sonoptek.measurekit.EllipseMeasure;
import com.sonoptek.measurekit.HeartRateMeasure;
import com.sonoptek.measurekit.HipAngleMeasure;
import com.sonoptek.measurekit.LineMeasure;
import com.sonoptek.measurekit.PulsatilityMeasure;
import com.sonoptek.measurekit.PwCurveMeasure;
import com.sonoptek.measurekit.PwTraceMeasure;
import com.sonoptek.measurekit.RatioMeasure;
import com.sonoptek.measurekit.ResistanceIndexMeasure;
import com.sonoptek.measurekit.SlopeMeasure;
import com.sonoptek.measurekit.StenosisMeasure;
import com.sonoptek.measurekit.TimeMeasure;
import com.sonoptek.measurekit.TraceMeasure;
import com.sonoptek.measurekit.VelocityMeasure;
import com.sonoptek.measurekit.VolumeMeasure;
import com.calnozo.wirelessusg.usview.BiopsyGuideView;
import com.calnozo.wirelessusg.usview.USBiopsyView;
import java.util.AbstractList;
import adapter.ItemView;
import body.BodyParts;
import cine.GuideOverlay;
import common.CurveFilter;
import common.LoopListener;
import common.Permissions;
import common.ResourceColors;
import app.settings.StudyConfig;
import dicom.DicomClient;
import dicom.DicomListener;
import dicom.UploadResult;
import probe.RawDataFrame;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import java.util.Locale;
import res.IconRes;
import com.sonoptek.measurekit.Measurement;
import app.probe2.DeviceBase;
import app.probe2.DeviceState;
import app.probe2.ProbeDevice;
import app.probe2.ProbeMessageHandler;
import probe.BaseSettings;
import common.Icons;
import scan.ScannerControl;
import android.graphics.Matrix;
import com.sonoptek.measurekit.MeasureResult;
import com.calnozo.wirelessusg.usview.MeasurePanel;
import java.util.Map;
import app.probe.LiveSwitch;
import app.probe.LabeledSource;
import app.probe.RouteInfo;
import app.probe.ToggleSetting;
import app.probe.ToggleSetting2;
import cache.ChannelHolder;

/*  MainActivity — Primary Activity  */
/**
 * 主窗口
 *
 * Main screen. It acts as the click and seek-bar listener for its own controls.
 *
 * Main screen. It handles its own view clicks and seek-bar changes, and on every resume it picks
 * the toolbar icon images for the current system language.
 */
public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    // Waits 1.5 s, then switches back to PW unless cancelled
    private class DelayedCommandThread extends Thread {
        /**
         * Read only once, after the sleep, so a cancel() has effect only if it lands during the
         * 1.5 s wait; after that the exam type has already been switched.
         */
        private boolean cancelled = false;

        public DelayedCommandThread() {
        }

        /**
         * Marks the pending switch as unwanted. The thread is not interrupted: it still sleeps out
         * its time and then exits without touching the exam type.
         */
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // The body is a single sleep followed by a single check; nothing loops, so each
            // instance performs at most one switch to PW.
            super.run();
            try {
                // An interrupt is only printed and execution falls through to the check below, so
                // an interrupt shortens the wait instead of cancelling it.
                sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // showRecord, onRun and onEnabled each cancel the previous instance before they start
            // a new one, so only the most recently started thread can still switch the exam type
            // to PW.
            if (!cancelled) {
                AppSettings.setExamType(AppSettings.ExamType.PW);
            }
        }
    }

    // ── Countdown timer (15 minutes) ──
    protected class TimeoutThread extends Thread {
        /**
         * Set to false by cancel() from another thread; the run loop samples it once per second.
         */
        boolean running = true;

        public TimeoutThread() {
        }

        /**
         * Stops the countdown at its next one-second check, and the thread then ends without
         * posting anything.
         */
        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            // Counts whole seconds slept. The loop ends at 900 ticks, which is 15 minutes of
            // one-second sleeps, or earlier when running turns false.
            int seconds = 0;
            boolean stillRunning;
            while (true) {
                // The flag is copied so that, after the loop, the code can tell why it ended: a
                // false copy means cancel() was called, and a true copy means the 900-second limit
                // was reached.
                stillRunning = running;
                if (!stillRunning || seconds >= 900) {
                    break;
                }
                // A failed sleep is printed and the counter still advances, so an interrupted
                // thread reaches 900 sooner than 15 minutes.
                try {
                    // wait one second
                    sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                seconds++;
            }

            // Only a countdown that ran out posts message 10007, which the handler turns into
            // onConnectionChanged(false). A cancel() that arrives during the final sleep is not
            // seen here, because the flag was last sampled before that sleep.
            if (stillRunning) {
                Message msg = new Message();
                msg.what = 10007;
                messageHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Set in onCreate. saveSnapshot passes it to DicomExporter, and the preset popup and the
     * information switch call through it, so it must not be used before onCreate has run.
     */
    public static MainActivity instance;
    static ListItem currentRecord;
    /**
     * Set by showDeviceInfo to the name of the patient it last displayed.
     */
    static String selectedName;
    /**
     * Used only in the composite-view path of showRecord. It holds the last power-Doppler frame
     * and is cleared whenever a color frame arrives, so at most one of depthData and colorDataSet
     * is non-null after a frame.
     */
    private DataSet depthData;
    TextView dateText;
    private EditText searchInput;
    View captureView;
    TextView elapsedText;
    LinearLayout toolbarLayout;
    LinearLayout infoPanel;
    private int selectedIndex;
    Timer refreshTimer;
    View menuView;
    private View settingsView;
    TimerTask refreshTask;
    PopupWindow menuPopup;
    private PopupWindow settingsPopup;
    boolean menuShown;
    private TextView settingsTitle;
    FrameLayout imageFrame;
    private LinearLayout settingsList;
    LinearLayout rootLayout;
    private LinearLayout settingsContent;
    private PopupWindow confirmPopup;
    ImageView logoView;
    PopupWindow infoPopup;
    TextView titleText;
    View patientView;
    private View networkView;
    private LoadingDialog loadingDialog;
    ImageView statusIcon;
    PopupWindow patientPopup;
    private PopupWindow networkPopup;
    private ImageView indicatorView;
    ImageButton backButton;
    View exportView;
    private LinearLayout networkLayout;
    ImageView signalIcon;
    PopupWindow exportPopup;
    private LinearLayout wifiLayout;
    ImageButton menuButton;
    View aboutView;
    private LinearLayout pingLayout;
    USButton freezeButton;
    PopupWindow aboutPopup;
    private TextView versionText;
    USButton saveButton;
    Timer statusTimer;
    private TextView buildText;
    ImageButton zoomInButton;
    ImageView badgeView;
    private TextView deviceText;
    ImageButton zoomOutButton;
    ProgressBar exportProgress;
    private EditText ssidInput;
    ImageButton gainUpButton;
    TextView progressText;
    private RecordViewer menuAdapter;
    private EditText passwordInput;
    ImageButton gainDownButton;
    ImageButton depthUpButton;
    private Button okButton;
    private EditText portInput;
    ImageButton depthDownButton;
    private View dialogView;
    private EditText hostInput;
    ImageButton focusUpButton;
    private PopupWindow dialogPopup;
    private EditText userInput;
    ImageButton focusDownButton;
    private EditText hospitalInput;
    ImageButton modeButton;
    private DeviceCallback connectListener;
    private EditText doctorInput;
    ImageButton colorButton;
    private Channel activeChannel;
    private EditText departmentInput;
    ImageButton pwButton;
    private RecordViewer presetAdapter;
    ImageButton powerButton;
    private View presetView;
    ImageButton measureButton;
    private PopupWindow presetPopup;
    private PopupWindow wifiPopup;
    ImageButton noteButton;
    private Button connectButton;
    ImageButton cineButton;
    private Button disconnectButton;
    ImageButton settingsButton;
    private Button refreshButton;
    Button exportButton;
    private int selectedPreset;
    private TextView wifiStatusText;
    USButton playButton;
    /**
     * Time of the last tap on a worklist row. A second tap on the same row less than 500 ms later
     * opens that entry's details instead of toggling its selection.
     */
    private long lastClickTime;
    private LinearLayout wifiList;
    USButton pauseButton;
    private boolean exitPending;
    private Button scanButton;
    Button patientButton;
    private ListAdapter folderAdapter;
    private ImageView checkIcon;
    Button reportButton;
    /**
     * The single pending Color-to-PW switch. Each place that starts a new one first cancels and
     * drops this one.
     */
    private DelayedCommandThread autoPlayTask;
    Button browseButton;
    private TextView folderTitle;
    /**
     * The B-mode scale seen on the previous composite frame. It starts at 0, so the first
     * composite frame with a non-zero scale counts as a change and triggers the Color-then-PW
     * switch.
     */
    private float scaleFactor;
    Button shareButton;
    private TextView fileCountText;
    ImageView leftIndicator;
    private LinearLayout fileLayout;
    ImageView rightIndicator;
    Button undoButton;
    private EditText gatewayInput;
    ImageView centerIndicator;
    Button textButton;
    private EditText subnetInput;
    LinearLayout measurePanel;
    Button arrowButton;
    private EditText addressInput;
    LinearLayout resultPanel;
    private float touchStartX;
    TextView patientNameText;
    private EditText pingInput;
    TextView distanceText;
    private float touchStartY;
    LinearLayout patientPanel;
    private EditText dnsInput;
    TextView areaText;
    TextView deviceDescText;
    private View loadingView;
    TextView angleText;
    TextView deviceNameText;
    private PopupWindow busyPopup;
    TextView velocityText;
    TextView doctorText;
    TextView heartRateText;
    TextView ageValueText;
    private Timer pingTimer;
    /** 当前显示的影像 */
    com.calnozo.wirelessusg.usview.BaseView currentView;
    TextView sinceText;
    private View resultView;
    /**
     * Last color-flow frame remembered in the composite path and by the single-probe color branch
     * of showRecord; the composite path merges it into later frames that carry only B data.
     */
    private DataSet colorDataSet;
    private PopupWindow resultPopup;
    private PopupWindow searchPopup;
    ArrayList imageList = new ArrayList();
    int imageIndex = 0;
    /** cines frames 索引 */
    int frameIndex = 0;
    /**
     * Patient details shown in the bottom panel. bindViews loads them from storage,
     * PatientActivity returns a replacement (result 10004), and a confirmed worklist entry
     * overwrites its fields.
     */
    Device patientInfo = new Device();
    /** Run 键的旗标 */
    boolean frozen = false;
    /** 目前是否连接 */
    boolean connected = false;
    /** Cine 播放的旗标 */
    boolean cineRunning = false;
    /**
     * Gate for onProgressChanged, which ignores slider moves while this is false. The TGC popup
     * sets it false while it loads the probe's values into the sliders and true afterwards, so
     * those programmatic moves are not written back; once true it is not reset anywhere.
     */
    boolean isPaused = false;
    /** 按菜单钮引起禁能运作的影像导出 */
    boolean exporting = false;
    /**
     * Despite the comment, this holds one FileItem per .dcm file listed by filterDcmFiles. The
     * local-files tab, select-all and the send button all read it.
     */
    private List deviceList = new ArrayList();  // probe / device list
    private String currentPath = "";
    private List folderList = new ArrayList();
    private List fileList = new ArrayList();
    private boolean firstLaunch = true;
    private int pageIndex = 0;
    private int pageCount = 0;
    /**
     * Set while a ping is running. The ping test buttons and the send button return at once while
     * it is set, so only one ping runs at a time.
     */
    private boolean busyFlag = false;
    /**
     * Set when the store loop starts sending files, and cleared by message 10008 when the upload
     * result arrives; while it is set the send button does nothing.
     */
    private boolean saving = false;
    private List wifiNetworks = new ArrayList();
    // 退出时交给 AppSettings.saveKeys(Set)
    private final Set seenKeys = new HashSet();
    /**
     * The Handler is constructed on the thread that builds the activity, which is the main thread,
     * so every case below runs there. Background threads and timers send numbered messages here
     * instead of touching views themselves.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Steps one frame back through the cine buffer and stops at frame 0; mode 2 is the
                // display mode also used for cine playback frames.
                case BaseView.PREVIOUS_FRAME:
                    if (frameIndex <= 0) {
                        return;
                    }
                    frameIndex--;
                    showRecord((ListItem) cineFrames.get(frameIndex), cineFrames.size(), frameIndex + 1, true, 2);
                    break;
                case BaseView.NEXT_FRAME:
                    // Stops at the last buffered frame. For a buffer of 10 frames, frameIndex 9 is
                    // the end and the message is ignored.
                    if (frameIndex >= cineFrames.size() - 1) {
                        return;
                    }
                    frameIndex++;
                    showRecord((ListItem) cineFrames.get(frameIndex), cineFrames.size(), frameIndex + 1, true, 2);
                    break;
                // Acts only when the InfoPanel is the installed view, and switches its scan mode
                // to 1. If cine was playing in a different mode, the buffer and whichever per-view
                // cache the inner panel uses are cleared first, so that frames from the other mode
                // are not replayed.
                case 8196:
                    if (com.calnozo.wirelessusg.usview.BaseView.getCurrent()
                            == com.calnozo.wirelessusg.usview.InfoPanel.getInstance(null)) {
                        if (cineRunning && com.calnozo.wirelessusg.usview.InfoPanel.getInstance(null).getScanMode() != 1) {
                            cineFrames.clear();
                            if (com.calnozo.wirelessusg.usview.InfoPanel.getInstance(null).getInnerView()
                                    instanceof com.calnozo.wirelessusg.usview.AnglePanel) {
                                ChannelStore.getInstance().reset();
                            }
                            if (com.calnozo.wirelessusg.usview.InfoPanel.getInstance(null).getInnerView()
                                    instanceof com.calnozo.wirelessusg.usview.FocusPanel) {
                                ChannelCache.getInstance().clear();
                            }
                        }
                        com.calnozo.wirelessusg.usview.InfoPanel.getInstance(null).setScanMode(1);
                    }
                    break;
                // The same as the case above, but for scan mode 0.
                case 8197:
                    if (com.calnozo.wirelessusg.usview.BaseView.getCurrent()
                            == com.calnozo.wirelessusg.usview.InfoPanel.getInstance(null)) {
                        if (cineRunning && com.calnozo.wirelessusg.usview.InfoPanel.getInstance(null).getScanMode() != 0) {
                            cineFrames.clear();
                            if (com.calnozo.wirelessusg.usview.InfoPanel.getInstance(null).getInnerView()
                                    instanceof com.calnozo.wirelessusg.usview.AnglePanel) {
                                ChannelStore.getInstance().reset();
                            }
                            if (com.calnozo.wirelessusg.usview.InfoPanel.getInstance(null).getInnerView()
                                    instanceof com.calnozo.wirelessusg.usview.FocusPanel) {
                                ChannelCache.getInstance().clear();
                            }
                        }
                        com.calnozo.wirelessusg.usview.InfoPanel.getInstance(null).setScanMode(0);
                    }
                    break;
                // Sent once a second by the timer from startPeriodicTick, so the button states
                // catch up with flags changed on other threads.
                case 10002:
                    updateButtonStates();
                    break;
                case 10003: {
                    // The cine timer passes the frame index as msg.obj; frame numbers shown to the
                    // user are one-based, hence index + 1.
                    int index = (Integer) msg.obj;
                    showRecord((ListItem) cineFrames.get(index), cineFrames.size(), index + 1, true, 2);
                    break;
                }
                // Posted when cine playback reaches the end. The view is told it sits on the last
                // frame of the buffer and switches back to display mode 0.
                case 100030:
                    currentView.setFrameIndex(cineFrames.size(), cineFrames.size());
                    currentView.setDisplayMode(0);
                    currentView.setLargeScreen(isLargeScreen(MainActivity.this));
                    break;
                // Posted only by TimeoutThread when its 15 minutes run out.
                case 10007:
                    onConnectionChanged(false);
                    break;
                case 10008: { // network settings saved, or DICOM files sent (UploadResult)
                    // The busy popup is closed first, whichever result the message carries.
                    if (busyPopup != null) {
                        busyPopup.dismiss();
                        busyPopup = null;
                    }
                    // A DICOM send shows only a toast such as "4/5 sent" and releases the saving
                    // guard; the network-settings result popup below is skipped.
                    if (msg.obj instanceof UploadResult) {
                        UploadResult upload = (UploadResult) msg.obj;
                        Toast.makeText(MainActivity.this, upload.succeeded + "/" + upload.total + " sent", Toast.LENGTH_LONG).show();
                        saving = false;
                        break;
                    }
                    // Otherwise msg.obj must be a ConfigResult. Code 0 shows the failure icon and
                    // text, and any other code shows the address and detail returned.
                    ConfigResult result = (ConfigResult) msg.obj;
                    resultView = View.inflate(MainActivity.this, Layout.popup_result, null);
                    resultPopup = new PopupWindow(resultView,
                            (int) (MyApplication.getDensity() * 200.0F),
                            ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    resultPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
                    ImageView icon = (ImageView) resultView.findViewById(ResourceIds.result_icon);
                    TextView text = (TextView) resultView.findViewById(ResourceIds.result_text);
                    String message;
                    if (result.code == 0) {
                        icon.setImageResource(Drawable.ic_failed);
                        message = getString(ResourceValues.save_failed);
                    } else {
                        icon.setImageResource(Drawable.ic_saved);
                        message = getString(ResourceValues.label_address)
                                + " " + result.address + " "
                                + getString(ResourceValues.label_detail)
                                + " " + result.detail;
                    }
                    text.setText(message);
                    // The four typed network values are stored whether the result was a success or
                    // a failure.
                    saveNetworkConfig(addressInput.getText().toString(),
                            subnetInput.getText().toString(),
                            gatewayInput.getText().toString(),
                            dnsInput.getText().toString());
                    saving = false;
                    // close the result popup after two seconds
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message m = new Message();
                            m.what = 10010;
                            messageHandler.sendMessage(m);
                        }
                    }.start();
                    break;
                }
                case 10009: { // ping finished
                    if (busyPopup != null) {
                        busyPopup.dismiss();
                        busyPopup = null;
                    }
                    Pinger.Result result = (Pinger.Result) msg.obj;
                    // Java evaluates this as exitCode == 0 || (output non-empty && no "100% packet
                    // loss"). So exit code 1 with a reply summary still counts as reachable, while
                    // exit code 1 with empty output does not.
                    boolean reachable = result.exitCode == 0 || !result.output.isEmpty()
                            && result.output.indexOf("100% packet loss") == -1;
                    resultView = View.inflate(MainActivity.this, Layout.popup_result, null);
                    resultPopup = new PopupWindow(resultView,
                            (int) (MyApplication.getDensity() * 200.0F),
                            ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    resultPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
                    ImageView icon = (ImageView) resultView.findViewById(ResourceIds.result_icon);
                    TextView text = (TextView) resultView.findViewById(ResourceIds.result_text);
                    if (reachable) {
                        icon.setImageResource(Drawable.ic_success);
                        String output = result.output;
                        // show the ping summary after the "---" line
                        text.setText(output.substring(output.lastIndexOf("---") + 3));
                        // Only a reachable host is remembered as the last pinged host.
                        AppPreferences.getInstance(null).putString(PrefKeys.pingHost, result.address);
                    } else {
                        icon.setImageResource(Drawable.ic_failed);
                        text.setText(getString(ResourceValues.ping_failed) + " " + result.address);
                    }
                    // Releases the ping guard so another test or send can start.
                    busyFlag = false;
                    // close the result popup after two seconds
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message m = new Message();
                            m.what = 10010;
                            messageHandler.sendMessage(m);
                        }
                    }.start();
                    break;
                }
                // Closes the result popup posted by the two-second timers; when the popup is
                // already gone, nothing happens.
                case 10010:
                    if (resultPopup != null) {
                        resultPopup.dismiss();
                        resultPopup = null;
                    }
                    break;
                // Sent after each worklist result, or after a null one; the result list is redrawn
                // from channelListExtra.
                case 10014:
                    if (busyPopup != null) {
                        busyPopup.dismiss();
                        busyPopup = null;
                    }
                    configStore.notifyDataSetChanged();
                    break;
                // Sent by the six-second watchdog threads of the ping tests, so the busy popup
                // closes even if the ping itself has not yet answered.
                case 10015:
                    if (busyPopup != null) {
                        busyPopup.dismiss();
                        busyPopup = null;
                    }
                    break;
                // msg.obj is a worklist error text; DicomReceiverListener.onError never sends null
                // here.
                case 10016: {
                    if (busyPopup != null) {
                        busyPopup.dismiss();
                        busyPopup = null;
                    }
                    String text = (String) msg.obj;
                    Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show();
                    break;
                }
                case BaseView.MAGNIFY: { // show magnified area around the touch point
                    // Draws a magnified copy of the screen around the touch point into checkIcon:
                    // capture rootLayout, crop around the hit point, then enlarge.
                    Bundle data = msg.getData();
                    float hitX = data.getFloat("HIT_X");
                    float hitY = data.getFloat("HIT_Y");
                    Bitmap bitmap = BitmapUtil.enlarge(
                            BitmapUtil.cropAround(BitmapUtil.capture(rootLayout), hitX, hitY));
                    checkIcon.setVisibility(View.VISIBLE);
                    checkIcon.setImageBitmap(bitmap);
                    break;
                }
                case BaseView.MAGNIFY_END:
                    // Hides the magnifier when the view reports that the touch ended.
                    checkIcon.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };
    private int connectAttempts = 0;
    /**
     * The running 15-minute countdown, or null. setTimeoutEnabled replaces or cancels it.
     */
    protected TimeoutThread countdownThread = null;
    /**
     * Set to 111 in the constructor, the same code that checkLocationPermission passes when it
     * requests location permissions.
     */
    final int requestCode;
    /**
     * Created in the constructor and refilled by each showImagePicker call, so the picker always
     * shows only the current preset's images.
     */
    private List bitmapList;

    public static boolean isLargeScreen(Context ctx) {
        // Masks out the size bits of screenLayout; large and extra-large screens return true. This
        // chooses the landscape layout in onCreate and the wider popup geometry throughout the
        // class.
        return (ctx.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // Shows a record in the view that matches its data
    private void showRecord(ListItem rec, int listEnd, int index, boolean doPage, int mode) {

        // previous main panel
        com.calnozo.wirelessusg.usview.BaseView previousView = currentView;
        // source frame data
        DataSet src = rec.data;
        // Each of the four typed payloads may be missing. The if/else chain below picks a view
        // from the first condition that matches, in this order: single-view setting, raw data,
        // composite setting, PW, color, B only, power.
        BModeData b = (BModeData) src.data.get("b_data"); // B-mode params
        ColorData color = (ColorData) src.data.get("color_data"); // color params
        PowerData power = (PowerData) src.data.get("power_data"); // power-Doppler params
        PwData pw = (PwData) src.data.get("pw_data"); // pulsed-wave params
        // With the single-view setting every frame goes to the InfoPanel, whatever data it
        // carries.
        boolean explicitMode = AppSettings.useSingleView();

        CompositeData mixed = null;
        if ( explicitMode )
        {
            currentView = com.calnozo.wirelessusg.usview.InfoPanel.getInstance(MainActivity.this);
        }
        else if ( src instanceof RawData)
        {
            currentView = com.calnozo.wirelessusg.usview.AnglePanel.getInstance(MainActivity.this, false, false);
        }
        else if ( AppSettings.useCompositeView() ) {

            // PW frames are added to DataCache here only once more than 15 frames are buffered;
            // doPage tells DataCache whether to append.
            if (src.data.containsKey("pw_data") && cineFrames.size() > 15) {
                DataCache.getInstance().setAppend(doPage);
                DataCache.getInstance().add(src);
            }

            // A fresh composite wraps the frame, unless the frame already is a composite, in which
            // case it is used as is.
            mixed = new CompositeData(src);

            if (src instanceof CompositeData) {
                mixed = (CompositeData) src;
            } else {

                // Color and power frames replace each other in the remembered slots, so a later
                // frame that carries only B data is merged with whichever of the two arrived last.
                if (color != null) {
                    colorDataSet = src;
                    depthData = null;
                    pw = null;
                } else if (power != null) {
                    depthData = src;
                    colorDataSet = null;
                    pw = null;
                } else if (pw == null) {
                    pw = null;
                }

                // Color takes precedence: when both slots are set, only the color data is merged.
                if (colorDataSet != null) {
                    mixed.setColorData(colorDataSet);
                } else if (depthData != null) {
                    mixed.setPowerData(depthData);
                }

                if (pw != null) {
                    mixed.setPwData(pw);
                }

            }

            // scale changed: switch to Color now, back to PW after a delay
            if (scaleFactor != b.scale) {
                AppSettings.setExamType(AppSettings.ExamType.Color);

                // Cancelling before starting keeps a single pending switch, so repeated scale
                // changes restart the 1.5 s wait.
                if (autoPlayTask != null) {
                    autoPlayTask.cancel();
                    autoPlayTask = null;
                }

                autoPlayTask = new DelayedCommandThread();
                autoPlayTask.start();

                // Remember the new scale so the switch fires only when the scale changes again.
                scaleFactor = b.scale;
            }

            // measure panel
            currentView = com.calnozo.wirelessusg.usview.MeasurePanel.getInstance(MainActivity.this, false, false);
        } else if (pw != null) {

            // Every PW frame outside the composite path is added to DataCache.
            DataCache.getInstance().setAppend(doPage);
            DataCache.getInstance().add(src);

            // Dual PW frames use the FocusPanel, and single ones the ChartView.
            if (pw.dual) {
                currentView = com.calnozo.wirelessusg.usview.FocusPanel.getInstance(MainActivity.this, false, false);
            } else {
                currentView = com.calnozo.wirelessusg.usview.ChartView.getInstance(MainActivity.this, false, false);
            }
        } else if (color != null) {

            // Single-probe color frames also become the remembered color set, and any remembered
            // power frame is dropped.
            if (!color.dual) {
                currentView = com.calnozo.wirelessusg.usview.ColorPanel.getInstance(MainActivity.this, false, false);
                colorDataSet = src;
                depthData = null;
            } else {
                currentView = com.calnozo.wirelessusg.usview.DualProbeView.getInstance(MainActivity.this, false, false);
            }
        } else if (power == null) {

            // B-only frames: the frame's showDepth flag picks the DepthPanel over the GainPanel.
            if (b.showDepth) {
                currentView = com.calnozo.wirelessusg.usview.DepthPanel.getInstance(MainActivity.this, false, false);
            } else {
                currentView = com.calnozo.wirelessusg.usview.GainPanel.getInstance(MainActivity.this, false, false);
            }
        } else if ( !power.dual ){

            // A single-probe power frame reuses the ColorPanel and is remembered in depthData in
            // place of color data.
            currentView = com.calnozo.wirelessusg.usview.ColorPanel.getInstance(MainActivity.this, false, false);
            colorDataSet = null;
            depthData = src;

        } else {
            currentView = com.calnozo.wirelessusg.usview.DualProbeView.getInstance(MainActivity.this, false, false);
        }

        // apply DataSet to view
        if (currentView != null) {

            // The chosen view is installed into rootLayout before it receives the record.
            com.calnozo.wirelessusg.usview.BaseView.install(rootLayout, currentView);

            // set data
            if ( AppSettings.useCompositeView() )
            {
                // The merged composite replaces the record's own data, so replaying this record
                // later shows the merged image without merging again.
                if ( mixed != null ) {
                    rec.data = mixed;
                }
            }

            // The record, the handler for frame and magnify messages, and the info are set before
            // the frame index and mode, which the view shows with them.
            currentView.setRecord(rec);
            currentView.setHandler(messageHandler);
            currentView.setInfo(rec.info);

            currentView.setFrameIndex(index, listEnd);
            currentView.setDisplayMode(mode);

            currentView.setLargeScreen(isLargeScreen(MainActivity.this));
        }

        // Switching views drops the whole cine buffer, including the frame just added, because
        // frames from the previous view no longer match the new one.
        if (previousView != currentView)
        {
            cineFrames.clear();
            // A view shown for the first time learns whether the probe runs (onEnabled/onRun told only the old one).
            currentView.setRunState(frozen ? 1 : 0);

            // The set of buttons depends on the view's predicates (isScanning, isMeasuring and so
            // on), so they are recomputed for the new view.
            updateButtonStates();
        }
    }

    private void captureScreen() {
        // On Android 9 (API 28) and below, writing the export needs storage permission. Without it
        // the method requests it with code 10012 and returns; onRequestPermissionsResult calls it
        // again once the permission is granted.
        int versionCode = Build.VERSION.SDK_INT;
        if ( versionCode <= 28 && ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {

            String[] permission = new String[]{
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
            };

            ActivityCompat.requestPermissions(this, permission, 10012);

            return;
        }

        // An export needs at least two buffered frames; calculateFrameRate also needs at least one
        // interval between frames.
        if (cineFrames.size() < 2)
            return;

        // The capture control is disabled until showExportDone enables it again.
        captureView.setEnabled(false);

        // A snapshot of the image area is shown in badgeView for as long as the export runs.
        Bitmap bitmap = BitmapUtil.capture(imageFrame);
        badgeView.setImageBitmap(bitmap);
        badgeView.setVisibility(View.VISIBLE);

        // While exporting is set, onFrame, onRun and onEnabled ignore the probe, and
        // updateButtonStates greys out the review controls.
        exporting = true;
        updateButtonStates();

        // export
        ImageExporter ie = new ImageExporter();
        ImageSaver saver = ImageSaver.getInstance();
        saver.setListener(ie);

        // round the frame size to a multiple of 16
        int width = (imageFrame.getWidth() + 8) / 16 * 16;
        int height = (imageFrame.getHeight() + 8) / 16 * 16;

        // The value passed is the cine frame rate in frames per second, from the median frame
        // interval.
        int heartRate = calculateFrameRate();
        saver.export(this, cineFrames.size(), width, height, heartRate);
    }

    private void clearOverlay() {
    }

    private void showDeviceInfo(Device patient) {
        // Each label is a localized prefix followed by the patient's value.
        deviceNameText.setText(getString(ResourceValues.label_name) + patient.getName());
        selectedName = patient.getName();
        deviceDescText.setText(getString(ResourceValues.label_id) + patient.getPatientId());

        // Sex code 1 is shown as male; every other code, including unset, is shown as female.
        if (patient.getSex() == 1)
            doctorText.setText(getString(ResourceValues.label_gender) +
                    getString(ResourceValues.gender_male));
        else
            doctorText.setText(getString(ResourceValues.label_gender) +
                    getString(ResourceValues.gender_female));

        hintText.setText(patient.hospital);


        // The device and probe lines are filled and shown only when showDevice is set; this method
        // does not hide them otherwise.
        if (patient.showDevice) {

            infoPanel.setVisibility(View.VISIBLE);
            dateText.setText(getString(ResourceValues.label_device) + patient.device);
            elapsedText.setText(getString(ResourceValues.label_probe) + patient.probe);

        }


        Date now = new Date(); // current date/time
        Date birth = patient.getDob();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        Calendar c0 = Calendar.getInstance();
        c0.setTime(birth);
        // Age in whole years: the year difference, minus one when the birthday has not yet come
        // this year. For example, 30 years apart in the year, same month, but today's day 10
        // against a birth day of 20 gives month 0 and day −10, so 29.
        int year = calendar.get(Calendar.YEAR) - c0.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) - c0.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH) - c0.get(Calendar.DAY_OF_MONTH);
        if (month < 0 || (month == 0 && day < 0))
            year -= 1;

        ageValueText.setText(getString(ResourceValues.label_age) + year);

        // When dirty is set (applyProbeMode sets it for the obstetric mode), the dob field is
        // treated as the start date and the elapsed time is shown as gestation.
        if (patient.dirty) {
            Date due = patient.dob;
            // Whole days elapsed, truncated. For example, 45 days gives 45/7 = 6 weeks and 45%7 =
            // 3 days, shown as "6w3d".
            long diffDays = (now.getTime() - due.getTime()) / 1000 / 60 / 60 / 24;

            // elapsed time as weeks and days
            int days = (int) (diffDays / 7);
            int hours = (int) (diffDays % 7);

            sinceText.setVisibility(View.VISIBLE);
            sinceText.setText(getString(ResourceValues.label_gestation) +
                    days + "w" + hours + "d");
        }
    }

    // Message 10007: the countdown ran out, and the connection counts as lost: the probe's link closes
    // as when the probe goes away, and its listener (onRunning, DeviceCallback.onFreeze) shows it.
    private void onConnectionChanged(boolean isConnected) {
        // true only records the flag and refreshes the buttons; false also stops scanning and
        // drops the probe link.
        connected = isConnected;
        if (!isConnected) {
            ScanManager.getInstance(null).stop();
            ProbeListener.getInstance(null).disconnect();
        }
        updateButtonStates();
    }

    // Message 10008 stores the typed network settings.
    private void saveNetworkConfig(String address, String subnet, String gateway, String dns) {
        // Each value goes under its own PrefKeys entry; message 10008 passes in the address,
        // subnet, gateway and DNS field texts.
        AppPreferences.getInstance(null).putString(PrefKeys.address, address);
        AppPreferences.getInstance(null).putString(PrefKeys.subnet, subnet);
        AppPreferences.getInstance(null).putString(PrefKeys.gateway, gateway);
        AppPreferences.getInstance(null).putString(PrefKeys.dns, dns);
    }

    Timer pollTimer;
    TimerTask pollTask;
    private PopupWindow bitmapPopup;
    private ImageAdapter bitmapSource;
    View dividerView;
    PopupWindow activePopup;
    private LinearLayout bodyPanel;
    private TextView countText;
    private TextView valueText;
    private EditText commandInput;
    private Button actionButton;
    ImageButton angleButton;
    ImageButton contrastButton;
    private View bannerView2;
    ImageButton actionButton2;
    private PopupWindow detailPopup;
    private Button applyButton;
    private LinearLayout contentLayout;
    private Button applyButton2;
    private ListAdapter fileListAdapter;
    private EditText dataInput;
    private EditText macInput;
    private EditText accessionEdit;
    private EditText colorInput;
    private EditText dateEdit;
    private View cursorView;
    private Timer retryTimer;
    int count = 0;
    private List filteredList = new ArrayList<>();
    private List addressList = new ArrayList<>();

    // view image button
    private void showImagePicker(String prefix) {
        // Looks up an array resource named after the preset, for example prefix "cardiac" gives
        // "cardiac_images". getIdentifier returns 0 when no such array exists, and then no picker
        // opens.
        int resId = getResources().getIdentifier(prefix + "_images", "array", getPackageName());
        if (resId == 0) return;

        // The shared list is cleared before it is refilled, so images from an earlier preset never
        // remain.
        bitmapList.clear();
        TypedArray ta = getResources().obtainTypedArray(resId);
        for (int i = 0, n = ta.length(); i < n; i++) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), ta.getResourceId(i, 0));
            bitmapList.add(bmp);
        }
        bitmapSource.setImages(bitmapList);

        View popupView = View.inflate(this, Layout.popup_image_picker, null);

        // The picker is as tall as the main layout and is placed just below the preset button.
        bitmapPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, rootLayout.getHeight(), true);
        int[] loc = new int[2];
        actionButton.getLocationOnScreen(loc);
        bitmapPopup.showAtLocation(rootLayout, 0, loc[0], loc[1] + actionButton.getHeight());

        RecyclerView rv = (RecyclerView) popupView.findViewById(ResourceIds.image_list);
        // More than 10 images are laid out in two columns, otherwise in one.
        if (bitmapList.size()>10)
            rv.setLayoutManager(new GridLayoutManager(this, 2));
        else
            rv.setLayoutManager(new GridLayoutManager(this, 1));
        rv.setAdapter(bitmapSource);
    }

    private void showPrivacyPopup() {
        View view = View.inflate(this, Layout.popup_privacy, null);
        // The popup is 350 dp wide and centred on the main layout.
        final PopupWindow privacypopup = new PopupWindow(view,
                (int) (MyApplication.getDensity() * 350), LinearLayout.LayoutParams.WRAP_CONTENT, true);

        privacypopup.showAtLocation(rootLayout,
                Gravity.CENTER, 0, 0);

        View tvClick = view.findViewById(ResourceIds.privacy_link);
        tvClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link opens PrivacyActivity only while the popup is still showing, and then
                // closes the popup.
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
        // The timer and its task are cancelled separately and both set to null, so calling this
        // twice, or before any poll started, does nothing.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }

        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
    }

    private void filterDcmFiles(String minName ,String maxName, String date, String desc) {
        // The same dcm folder that saveSnapshot writes into and that the send loop deletes from.
        File dir  = new File(getExternalFilesDir(null), "dcm");
        List paths = FileUtils.listFiles(dir, ".dcm");
        deviceList.clear();
        for (String s : (List<String>) paths) {
            int idx = s.lastIndexOf("/");
            String filename = s.substring(idx + 1);
            // File names are split on underscores into four parts. Each non-empty filter text must
            // be a prefix of its part: the first filter tests part 0, and so on. For example,
            // "x1_y2_z3_w4.dcm" passes the filters "x", "", "", "w" but not "q", "", "", "". The
            // last part still holds the ".dcm" extension.
            String[] strAry = filename.split("_");
            // names that do not have four parts are always listed
            if (strAry != null && strAry.length == 4
                    && !((minName.isEmpty() || strAry[0].startsWith(minName))
                    && (maxName.isEmpty() || strAry[1].startsWith(maxName))
                    && (date.isEmpty() || strAry[2].startsWith(date))
                    && (desc.isEmpty() || strAry[3].startsWith(desc)))) {
                continue;
            }
            FileItem p = new FileItem();
            p.path = s;
            p.selected = false;
            deviceList.add(p);
        }
        // The list is rebuilt in place, so the adapter that already holds deviceList only needs a
        // refresh.
        fileListAdapter.notifyDataSetChanged();
    }

    private boolean checkLocationPermission() {
        String permission1 = null;
        String permission2 = null;
        // Fine and coarse location are checked separately, and only the missing ones are
        // requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            permission1 = "android.permission.ACCESS_FINE_LOCATION";
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            permission2 = "android.permission.ACCESS_COARSE_LOCATION";
        }
        if (permission1 != null || permission2 != null) {
            List<String> missing = new ArrayList<>();
            if (permission1 != null) missing.add(permission1);
            if (permission2 != null) missing.add(permission2);
            // The request code 111 has no branch in onRequestPermissionsResult, so the Wi-Fi
            // button must be tapped again once permission is granted.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 111);
            return false;
        }
        return true;
    }

    //exam patient dialog
    private void showDicomDetail(DicomItem detail) {
        View view = View.inflate(this, Layout.popup_worklist_detail, null);
        // The details popup takes the size of the worklist popup's content view, so it covers it
        // exactly.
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
                // Confirming copies the entry into patientInfo. Only the first item of the
                // scheduled procedure step sequence is read.
                Attributes attrs = detail.attributes;
                String studyUid = attrs.getString(Tag.StudyInstanceUID, "");
                String patientName = attrs.getString(Tag.PatientName);
                String genderStr = attrs.getString(Tag.PatientSex, "");
                String id = attrs.getString(Tag.PatientID);
                String birth = attrs.getString(Tag.PatientBirthDate, "");
                Sequence seq = attrs.getSequence(Tag.ScheduledProcedureStepSequence);
                Attributes attr0 = seq.get(0);
                String accessNo = attrs.getString(Tag.AccessionNumber);
                String physician = attrs.getString(Tag.ReferringPhysicianName);
                String modality = attr0.getString(Tag.Modality);
                // The birth date is parsed as an eight-digit year-month-day string; if parsing
                // fails, the date stays at today's date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                Date birthDate = new Date();
                try {
                    birthDate = sdf.parse(birth);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                patientInfo.setName(patientName);
                patientInfo.setPatientId(id);
                // The study UID is stored in Device's static field only when the entry carries
                // one; otherwise the previous value is kept.
                if (!studyUid.isEmpty())
                    Device.studyUid = studyUid;
                // Any PatientSex value starting with "M" gives code 1; everything else gives 0.
                if (genderStr.startsWith("M")) {
                    patientInfo.setSex(1);
                }else{
                    patientInfo.setSex(0);
                }
                patientInfo.setDob(birthDate);
                patientInfo.setOrderedBy(physician);
                patientInfo.setArea(modality);
                patientInfo.setWorkOrder(accessNo);

                // Fires angleButton's click handler as if the user had tapped it, right after the
                // patient fields are filled.
                angleButton.performClick();

                // Both the details popup and the worklist popup behind it are closed.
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
        // An empty row separates the patient fields from the scheduled step fields below.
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
        // A null key or value leaves that text view with the layout's own text.
        View rv = View.inflate(this, Layout.item_info_row, null);
        TextView t1 = rv.findViewById(ResourceIds.row_key);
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

        // Despite the variable name, this is the probe's default mode name; it decides the cardiac
        // and obstetric menus below.
        final String probeName = PresetStore.getInstance(null).getDefaultMode(AppSettings.getProbeName());
        int[] loc = new int[2];
        // Every menu variant is anchored above contrastButton. On large screens it is two buttons
        // wide and shifted half a button left; otherwise it is three buttons wide and shifted one
        // button left.
        contrastButton.getLocationOnScreen(loc);
        // A group view with a selected item gets a one-row menu that offers only delete; the other
        // measure entries are hidden.
        if (currentView instanceof GroupView
            && view.hasSelection()) {
            dividerView = getLayoutInflater().inflate(Layout.menu_measure, null, false);
            if (isLargeScreen(this)) {
                activePopup = new PopupWindow(dividerView, contrastButton.getWidth() * 2, contrastButton.getHeight(), true);
                activePopup.showAtLocation(contrastButton, 0, loc[0] - contrastButton.getWidth() / 2, loc[1] - contrastButton.getHeight());
            } else {
                activePopup = new PopupWindow(dividerView, contrastButton.getWidth() * 3, contrastButton.getHeight(), true);
                activePopup.showAtLocation(contrastButton, 0, loc[0] - contrastButton.getWidth(), loc[1] - contrastButton.getHeight());
            }

            TextView t = (TextView) dividerView.findViewById(ResourceIds.menu_delete);
            t.setOnClickListener(this);
            dividerView.findViewById(ResourceIds.menu_distance).setVisibility(View.GONE);
            dividerView.findViewById(ResourceIds.menu_ellipse).setVisibility(View.GONE);
            dividerView.findViewById(ResourceIds.menu_trace).setVisibility(View.GONE);
            dividerView.findViewById(ResourceIds.menu_angle).setVisibility(View.GONE);
            dividerView.findViewById(ResourceIds.menu_area).setVisibility(View.GONE);
        }
        else if (currentView.isDopplerMode() || currentView.isMMode()) {
            dividerView = getLayoutInflater().inflate(Layout.menu_doppler, null, false);
            if (isLargeScreen(this)) {
                activePopup = new PopupWindow(dividerView, contrastButton.getWidth() * 2, contrastButton.getHeight() * 3, true);
                // The y offset equals the popup height, so the menu sits directly above the
                // button. For example, with a 100×80 button at (500, 900) on a phone, a three-row
                // menu is 300×240 at (400, 660).
                activePopup.showAtLocation(contrastButton, 0, loc[0] - contrastButton.getWidth() / 2, loc[1] - contrastButton.getHeight() * 3);
            } else {
                activePopup = new PopupWindow(dividerView, contrastButton.getWidth() * 3, contrastButton.getHeight() * 3, true);
                activePopup.showAtLocation(contrastButton, 0, loc[0] - contrastButton.getWidth(), loc[1] - contrastButton.getHeight() * 3);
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
            if ((AppSettings.isPhasedArray() || AppSettings.getProbeName().startsWith("PA-")) && "cardiac".equals(probeName)) {
                t.setVisibility(View.VISIBLE);
                t.setOnClickListener(this);
            }
        }
        else if (currentView.isColorMode()) {
            dividerView = getLayoutInflater().inflate(Layout.menu_color, null, false);
            if (isLargeScreen(this)) {
                activePopup = new PopupWindow(dividerView, contrastButton.getWidth() * 2, contrastButton.getHeight() * 3, true);
                activePopup.showAtLocation(contrastButton, 0, loc[0] - contrastButton.getWidth() / 2, loc[1] - contrastButton.getHeight() * 3);
            } else {
                activePopup = new PopupWindow(dividerView, contrastButton.getWidth() * 3, contrastButton.getHeight() * 3, true);
                activePopup.showAtLocation(contrastButton, 0, loc[0] - contrastButton.getWidth(), loc[1] - contrastButton.getHeight() * 3);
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
                // The obstetric menu is eight buttons tall to fit its item list.
                activePopup = new PopupWindow(dividerView, contrastButton.getWidth() * 2, contrastButton.getHeight() * 8, true);
                activePopup.showAtLocation(contrastButton, 0, loc[0] - contrastButton.getWidth() / 2, loc[1] - contrastButton.getHeight() * 8);
            } else {
                activePopup = new PopupWindow(dividerView, contrastButton.getWidth() * 3, contrastButton.getHeight() * 8, true);
                activePopup.showAtLocation(contrastButton, 0, loc[0] - contrastButton.getWidth(), loc[1] - contrastButton.getHeight() * 8);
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
                // The default measure menu is five buttons tall.
                activePopup = new PopupWindow(dividerView, contrastButton.getWidth() * 2, contrastButton.getHeight() * 5, true);
                activePopup.showAtLocation(contrastButton, 0, loc[0] - contrastButton.getWidth() / 2, loc[1] - contrastButton.getHeight() * 5);
            } else {
                activePopup = new PopupWindow(dividerView, contrastButton.getWidth() * 3, contrastButton.getHeight() * 5, true);
                activePopup.showAtLocation(contrastButton, 0, loc[0] - contrastButton.getWidth(), loc[1] - contrastButton.getHeight() * 5);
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

        // Touches that no menu item handles reach this listener and close the menu. Returning
        // false leaves the event unconsumed.
        dividerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (activePopup != null && activePopup.isShowing()) {
                    activePopup.dismiss();
                    activePopup = null;
                }
                return false;
            }

        });
    }

    private void startSync() {
        // Stopping first ensures only one retry timer exists, even when the connected state is
        // reported twice.
        stopSync();

        TimerTask retryTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread every second, after a 1 s delay. Pending keys are sent
                // only when no send is in progress, and under the same lock that onDevices uses to
                // add keys.
                if (!AppSettings.isSending() &&seenKeys.size()>0) {
                    synchronized(seenKeys) {
                        AppSettings.sendPending(seenKeys);
                    }
                }
            }
        };
        retryTimer = new Timer();
        retryTimer.schedule(retryTask, 1000, 1000);
    }

    private void stopSync() {
        // Cancelling the timer also drops its scheduled task; called on reconnect and from
        // onDestroy.
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    private void handleNeedleFrame(byte[] reply) {
        // A null reply is ignored; otherwise at least 192 bytes are read.
        if (reply == null) return;

        ArrayList data = new ArrayList();
        // 48 little-endian 32-bit samples, each in quarter units
        for (int i = 0; i < 192; i += 4) {
            long val = (long) ((reply[i+3] & 0xff) << 24 | (reply[i+2] & 0xff) << 16 | (reply[i+1] & 0xff) << 8 | (reply[i] & 0xff));
            // Each 32-bit value is divided by 4.0; for example, the bytes 0x10, 0, 0, 0 give 16,
            // stored as 4.0.
            data.add(Double.valueOf(val / 4.0));
        }
        // The 48 samples are filtered and then passed to needle detection; the result, even if
        // null, is handed to the current view.
        Needle.Result tp =  Needle.detect(SampleFilter.filter(data));
        BaseView.getCurrent().setNeedle(tp);

        BeamSteering harmonic = (BeamSteering) activeProbeInfo.getSetting(Setting.ImageFeature.BIOPSY_ENHANCE.toString());
        // The steering angle is updated only when biopsy enhancement is on and a needle start
        // point was found.
        if (harmonic.isEnabled() && tp != null && tp.start != null) {
            ImageTransform transform = BaseView.getCurrent().getTransform();
            float scale = transform.getScale();
            PointF orig = transform.mapPoint(new PointF(0.f, 0.f));
            Vector3 tpStart = tp.start;
            Vector3 tpEnd = tp.end;
            // Detection coordinates (x across, z down) are divided by the transform's scale and
            // offset by the screen position of the image origin, giving screen points for both
            // needle ends.
            PointF pS = new PointF((float) (orig.x + tpStart.x / (double) scale), (float) (orig.y + tpStart.z / (double) scale));
            PointF pE = new PointF((float) (orig.x + tpEnd.x / (double) scale), (float) (orig.y + tpEnd.z / (double) scale));

            Line line = new Line(pS, pE);
            // The screen x where the needle line crosses y = 0, relative to the origin, is
            // multiplied by the scale to return to detection units and then shifted by a fixed
            // 19.2.
            float x = (line.getXAtY(0.f) - transform.mapPoint(new PointF(0.f, 0.f)).x) * scale;
            x -= 19.2f;

            // fold the needle angle into the 0..90 degree range
            float deg = (float) (Math.atan2(pE.y-pS.y, pE.x-pS.x) * 180 / Math.PI);
            // Examples of the folding: 120° becomes 30°, and −30° becomes 60°.
            if (deg > 90.f)
                deg -= 90.f;
            if (deg < 0.f)
                deg += 90.f;

            // The angle is applied only when angle and offset have the same sign and neither is
            // zero.
            if (deg*x > 0)
                harmonic.updateAngle(true, deg, x);
        }
    }
    /** 最后一个影像资料讯息 */
    static ListItem lastFrame;
    private DataSet closestChild;
    LinearLayout bottomBar;
    private int tickCount;
    View overlayView;
    private View progressPanel;
    boolean paused;
    private TextView statusText;
    private LinearLayout listLayout;
    ImageView previewImage;
    ImageView iconView;
    private ImageView overlayImage;
    private LinearLayout bottomBar2;
    ImageView helpIcon;
    private LinearLayout bottomBar3;
    private LinearLayout bottomBar4;
    USButton firstButton;
    USButton cancelButton;
    ImageButton zoomButton;
    ImageButton resetButton;
    ProgressBar loadingBar;
    ImageButton gainButton;
    TextView exportPercent;
    ImageButton depthButton;
    private RecordViewer listAdapter;
    ImageButton focusButton;
    ImageButton frequencyButton;
    ImageButton flipButton;
    private PopupWindow dropdownPopup;
    ImageButton deleteButton;
    private DeviceCallback connectTask;
    private ScanListener channelListener;
    private EditText addressInput2;
    ImageButton brightnessUpButton;
    private RecordViewer bodyAdapter;
    ImageButton brightnessDownButton;
    ImageButton cineButton2;
    private Button cancelButton2;
    ImageButton fifteenthButton;
    Button actionOneButton;
    private Button actionTwoButton;
    Button actionThreeButton;
    private TextView channelTitle;
    USButton leftButton;
    USButton rightButton;
    Button clearButton;
    Button bodyMarkButton;
    Button calcButton;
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
    TextView depthText;
    LinearLayout bottomPanel;
    TextView gainText;
    TextView ageText;
    private PopupWindow loadingPopup;
    TextView channelText;
    TextView headerText;
    private DataSet displayModel;
    /**
     * The hospital line in the main screen's patient panel, filled by showDeviceInfo.
     */
    TextView hintText;
    /** The PACS popup's Store tab (hintText is the main screen's hospital line). */
    private TextView storeTabText;
    /** 正在显示的一段 cine 影像的暂存 */
    ArrayList cineFrames = new ArrayList<>();
    /**
     * Preset names shown in the preset dropdown. bindViews seeds it with one placeholder string,
     * and each probe connection replaces it with that probe's presets.
     */
    private List selectedItems = new ArrayList<>();
    /**
     * The probe type with any "_PA" suffix removed; applyProbeMode compares it with model
     * prefixes.
     */
    private String currentMode = "";
    /**
     * true while the worklist tab of the worklist popup is shown, false on the local-files tab. It
     * picks the row click behaviour and decides whether the dismiss handler saves the query fields
     * or the local fields.
     */
    private boolean autoRefresh = true;
    /**
     * Count of selected files tried in the current send; frameIndexB below counts those stored
     * successfully.
     */
    private int frameIndexA = 0;
    private int frameIndexB = 0;
    private boolean enabled = false;
    /**
     * Names used both as string resource names and as BodyParts codes by the body part popup.
     */
    private List bodyPartNames = new ArrayList<>();

    private void applyProbeMode(String mode) {
        String probeType = null;
        // The preset is looked up by device name and mode. Offline, it is applied straight to
        // AppSettings and nothing else in this method runs.
        JSONObject preset = PresetStore.getInstance(null).getModeConfig(AppSettings.getDeviceName(), mode);
        if (AppSettings.isOffline()) {
            AppSettings.applyPreset(preset);
            return;
        }
        ProbeBase probe = ProbeListener.getInstance(null).getProbe();
        ScanMode scanMode = ProbeListener.getInstance(null).getScanMode();
        // The preset and scan mode are captured now and applied on a separate thread after one
        // second; an interrupt there becomes a RuntimeException on that thread only.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                scanMode.applySettings(preset);
            }
        }).start();

        // Obstetric mode marks the patient so showDeviceInfo shows the gestation line, and makes
        // that line visible.
        if (mode.equals("obstetric")) {
            patientInfo.dirty = true;
            patientInfo.ready = false;
            sinceText.setVisibility(View.VISIBLE);
            if (!mode.equals("obstetric"))
                sinceText.setText(getString(R.string.r));
        } else {
            // Gynecology mode sets the patient to female and resets the date to today; every other
            // mode also resets the date and hides the gestation line.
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

        // For models other than "KX-1CT" and "UX-1C", the mode only turns the scan mode's PA or
        // cardiac flag on for "cardiac" and off otherwise, and only when the probe supports
        // freeze. The method then returns.
        if (!currentMode.startsWith("KX-1CT") && !currentMode.startsWith("UX-1C")) {
            if (mode.equals("cardiac")) {
                if (probe.supportsFreeze()) {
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

        // FrameRecorder scan modes are used through ChannelControl. A "Line" probeType selects
        // channel 1, no probeType selects channel 0, and any other probeType leaves the channel
        // unchanged.
        if (scanMode instanceof FrameRecorder) {
            ChannelControl channelControl = (ChannelControl) scanMode;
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

        // From here on the scan mode must implement both StatusFrameProvider and PaScanConfig; any
        // other type throws ClassCastException.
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
        // Lets the anonymous runnables in bindViews reach the activity without spelling
        // MainActivity.this.
        return this;
    }

    public static ListItem getCore() {
        // The frame most recently added by onFrame or onRawImage; it is null before the first
        // frame arrives.
        return lastFrame;
    }

    private String getAppVersion() throws PackageManager.NameNotFoundException {
        // The version name shown as "V <version>" in the title by bindViews.
        return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }

    // Frames per second from the median interval over the middle half of the recorded frames.
    private int calculateFrameRate() {
        List list = new ArrayList<>();
        int next;
        // Only the middle half of the buffer is used, so noisy frames at both ends are left out.
        // With 8 frames, i runs from 2 to 5 and gives four intervals. With 2 frames it gives one
        // interval; with fewer than 2 the list is empty and list.get throws, which is why callers
        // first require two frames.
        for (int i = cineFrames.size() / 4; i < cineFrames.size() * 3 / 4; i = next) {
            next = i + 1;
            list.add(Integer.valueOf((int) (((ListItem) cineFrames.get(next)).header.timestamp.getTime()
                    - ((ListItem) cineFrames.get(i)).header.timestamp.getTime())));
        }
        // Sorting and taking the middle gives the median. For example, [30, 32, 33, 40] ms
        // averages 32 and 33 into 32 with integer division, and 1000/32 gives 31 fps.
        int middle = list.size() / 2;
        Collections.sort(list);
        int interval;
        if (list.size() % 2 == 0) {
            interval = ((Integer) list.get(middle) + (Integer) list.get(middle - 1)) / 2;
        } else {
            interval = (Integer) list.get(middle);
        }
        return 1000 / interval;
    }

    protected void setTimeoutEnabled(boolean enable) {
        // Enabling always starts a fresh 15-minute countdown from zero, cancelling any that was
        // running. onRun and onEnabled disable it while the probe runs and enable it when it
        // stops.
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

    void startPeriodicTick() {
        // The timer is stored in the field that onDestroy cancels. The first tick comes one second
        // after start-up, by which time the panels have been installed.
        timer = new Timer();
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
        // Runs on the background thread that onCreate starts, so nothing here may touch views
        // directly.
        DeviceRegistry.register(this);
        channelListener = new ScanListener();

        // Five USB requests with the same vendor id and different product ids. Only the first
        // UsbAccess.get call passes a context; the later ones pass null.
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

        // Both device lists come from AppSettings' static arrays; the secondary list is also the
        // one polled once the bus reports state 2.
        DeviceBus.getInstance(this).setRegistered(Arrays.asList(AppSettings.primaryDevices));
        DeviceBus.getInstance(null).setAllowed(Arrays.asList(AppSettings.secondaryDevices));

        DeviceBus.getInstance(null).setStateListener(new DeviceBus.StateListener() {
            @Override
            public void onStateChange(int state) {
                // State 2 starts the display, registers channelListener for probe data, starts
                // polling, clears old data and starts the key retry timer.
                if (state == 2) {
                    AppSettings.setConnected(true);
                    DisplayController.getInstance().attach(MainActivity.this);
                    DisplayController.getInstance().setActive(true);
                    ScanManager.getInstance(MainActivity.this).addListener(channelListener);
                    ScanManager.getInstance(null).startPolling(AppSettings.secondaryDevices);

                    DataCleaner.clear(MainActivity.this);
                    startSync();
                } else {
                    // Any other state resets settings, drops the probe link, and hands connectTask
                    // to ProbeListener with auto-connect, so probe events then arrive through
                    // DeviceCallback.
                    AppSettings.setConnected(false);
                    ProbeBase.registerCallback(new PresetStore.ChangeCallback());

                    AppSettings.reset(MainActivity.this);
                    ProbeListener.getInstance(null).disconnect();

                    ProbeListener.getInstance(null).setCallback(connectTask);
                    ProbeListener.getInstance(null).setAutoConnect(true);
                }
            }
        });
        DeviceBus.getInstance(null).start(true);
    }

    void bindViews() {
        // Runs on the main thread 10 ms after onCreate. Every field bound here is null before
        // then, and the handler cases, the tick and the probe callbacks all assume it has run.
        captureView = findViewById(R.id.f4);

        previewImage = findViewById(R.id.T3);
        previewImage.setOnClickListener(this);
        titleText = findViewById(R.id.A7);
        // A missing package entry is only printed, and the title keeps the layout's own text.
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

        // On phones, the text buttons use a 15 sp font so they fit.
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
        actionButton.setEnabled(false);

        // A placeholder entry shown until a probe's presets replace the list.
        selectedItems.add(getResources().getString(R.string.k));

        listAdapter = new RecordViewer(this, selectedItems, new RecordViewer.ItemActionListener() {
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
                // A tap saves the chosen preset as the default mode, reloads the overlay images
                // when the overlay is on, applies the mode to the probe, and shows the item's
                // label on the preset button.
                PresetStore.getInstance(null).savePreset(AppSettings.getDeviceName(), value);

                if (AppSettings.isOverlayShown()) {
                    overlayImage.setImageBitmap(null);
                    showImagePicker(value);
                }
                applyProbeMode(value);

                actionButton.setText(id);

                // If the views have not been initialized yet, the current view is made visible
                // now.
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
        bitmapSource = new ImageAdapter();
        bitmapSource.setListener(new ImageAdapter.Listener() {
            @Override
            public void onPick(int index) {
                // Picking an image shows it as the overlay and closes the picker.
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

        // The stored patient is loaded before it is shown, so the panel starts with the last saved
        // values.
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
        bodyAdapter = new RecordViewer(MainActivity.this, bodyPartNames, null);

        // Installed another 10 ms later. Every panel is attached to the activity, and ModePanel
        // becomes the first current view.
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ModePanel.getInstance(getActivity()).attach(getActivity());
                GainPanel.getInstance(getActivity(), false, false).attach(getActivity());
                DepthPanel.getInstance(getActivity(), false, false).attach(getActivity());
                FrequencyPanel.getInstance(getActivity(), false, false).attach(getActivity());
                FlipPanel.getInstance(getActivity(), false, false).attach(getActivity());
                AnglePanel.getInstance(getActivity(), false, false).attach(getActivity());
                FocusPanel.getInstance(getActivity(), false, false).attach(getActivity());
                ColorPanel.getInstance(getActivity(), false, false).attach(getActivity());
                ChartView.getInstance(getActivity(), false, false).attach(getActivity());
                InfoPanel.getInstance(getActivity());
                currentView = ModePanel.getInstance(getActivity());
                BaseView.install(rootLayout, currentView);

                // On large screens the information panel defaults to shown and on phones to
                // hidden, unless SHOW_INFORMATION has been saved.
                boolean phoneShowInformation = AppPreferences.getInstance(null).getBoolean("SHOW_INFORMATION", false);
                boolean showInformation = isLargeScreen(getActivity())
                        ? AppPreferences.getInstance(null).getBoolean("SHOW_INFORMATION", true)
                        : phoneShowInformation;
                setPanelVisible(showInformation);

                // The magnifier and initial-RR settings are restored from preferences, both off by
                // default.
                AppSettings.setMeasureMagnify(AppPreferences.getInstance(null).getBoolean("MEASURE_MAGNIFY", false));
                BaseView.setInitialRr(AppPreferences.getInstance(null).getBoolean("INITIAL_RR", false));
            }
        }, 10);
    }

    protected void setKeepScreenOn(boolean enable) {
        // Adds or clears the window flag that keeps the display on; onRun and onEnabled turn it on
        // when the probe starts running.
        if (enable) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void saveVideo(String reason) {
        // The name is fourteen digits of local time followed by the patient id, name and ordering
        // doctor, joined by underscores, with ".mp4" at the end.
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
    PopupWindow helpPopup;
    View popupView;
    private LinearLayout menuLayout;

    public MainActivity() {
        // 111 is the same code that checkLocationPermission uses for its request.
        requestCode = 111;
        bitmapList = new ArrayList<>();
    }

    public void saveSnapshot() {
        // On Android 9 and below, saving needs storage permission. Without it, the method requests
        // it with code 10011 and returns; once the permission is granted,
        // onRequestPermissionsResult calls saveSnapshot again.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10011);
        } else {
            Bitmap bitmap = BitmapUtil.captureView(imageFrame);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String name = null;
            if (patientInfo != null) {
                name = sdf.format(new Date()) + "_" + patientInfo.getPatientId() + "_" + patientInfo.getName() + "_" + patientInfo.getOrderedBy() + ".jpg";
            } else {
                name = sdf.format(new Date()) + ".jpg";
            }
            // The JPEG is saved through MediaSaver, and a DICOM copy of the same bitmap goes into
            // the app's dcm folder, the same folder the local-files tab lists.
            MediaSaver.saveImage(this, bitmap, name);
            File dirFile = new File(this.getExternalFilesDir(null), "dcm");
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            // Same base name as the JPEG, with the DICOM extension
            File dcmFile = new File(dirFile, name.substring(0, name.lastIndexOf(".")) + ".dcm");

            // The current view's zoom is passed along with the patient details to the DICOM
            // export.
            float zoom = BaseView.getCurrent().getZoom();
            DicomExporter.export(instance, bitmap, dcmFile.getPath(), patientInfo, zoom);

            Toast toast = Toast.makeText(this, getString(ResourceValues.imageSaved), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public void setPanelVisible(boolean isVisible) {
        // Showing restores the device line only when the patient record asks for it; hiding hides
        // both panels.
        if (isVisible) {
            bottomPanel.setVisibility(View.VISIBLE);
            if (patientInfo.showDevice) {
                infoPanel.setVisibility(View.VISIBLE);
            }
        } else {
            bottomPanel.setVisibility(View.GONE);
            infoPanel.setVisibility(View.GONE);
        }

        // The current view is told as well, so it can change its own layout.
        currentView.setPanelActive(isVisible, true);
    }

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

        // Live imaging: capture, zoom and frequency are enabled, and the current view's
        // predicates, tested in a fixed order, decide the mode buttons.
        if (frozen) {
            firstButton.setAlpha(1.0F);
            firstButton.setEnabled(true);
            cancelButton.setAlpha(1.0F);
            cancelButton.setEnabled(true);
            zoomButton.setAlpha(1.0F);
            zoomButton.setEnabled(true);
            frequencyButton.setAlpha(1.0F);
            frequencyButton.setEnabled(true);
            if (AppSettings.isChannelEnabled()) {
                channelLayout.setVisibility(View.VISIBLE);
            } else {
                channelLayout.setVisibility(View.GONE);
            }

            // The needle body panel and the biopsy button appear only while scanning with steering
            // enabled.
            if (AppSettings.isSteeringEnabled() && currentView.isScanning()) {
                bodyPanel.setVisibility(View.VISIBLE);
                applyButton2.setVisibility(View.VISIBLE);
            } else {
                bodyPanel.setVisibility(View.GONE);
                applyButton2.setVisibility(View.GONE);
            }

            if (AppSettings.isRangeAdjustable()) {
                resetButton.setAlpha(1.0F);
                resetButton.setEnabled(true);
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

            // The first predicate that matches wins, in this order: blank, preview, scanning,
            // syncing, annotating, measuring, locked.
            if (currentView.isBlank()) { // Blank View
                cineButton2.setAlpha(0.5F);
                cineButton2.setEnabled(false);
                actionOneButton.setVisibility(View.INVISIBLE);

                flipButton.setVisibility(View.VISIBLE);
                actionThreeButton.setVisibility(View.INVISIBLE);

                leftButton.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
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

                leftButton.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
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

                resetButton.setAlpha(1.0F);
                resetButton.setEnabled(true);
                gainButton.setAlpha(1.0F);
                gainButton.setEnabled(true);
                depthButton.setAlpha(1.0F);
                depthButton.setEnabled(true);
                focusButton.setAlpha(1.0F);
                focusButton.setEnabled(true);

                actionOneButton.setVisibility(View.INVISIBLE);

                flipButton.setVisibility(View.INVISIBLE);

                actionThreeButton.setVisibility(View.INVISIBLE);

                leftButton.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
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

                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.VISIBLE);

                // In sync mode the current view, or the InfoPanel's inner view, must be a
                // DualProbeView; its color state picks the label.
                clearButton.setText(getString((((DualProbeView) (currentView instanceof InfoPanel ? ((InfoPanel) currentView).getInnerView() : currentView)).isColorEnabled()) ? ResourceValues.colorEnabledLabel : ResourceValues.colorDisabledLabel));

                if (AppSettings.isMarkEnabled()) {
                    actionThreeButton.setVisibility(View.VISIBLE);
                }

                if (!AppSettings.isDepthAdjustable()) {
                    depthButton.setAlpha(0.5F);
                    depthButton.setEnabled(false);
                }

                resetButton.setAlpha(0.5F);
                resetButton.setEnabled(false);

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

                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);

                arrowButton.setVisibility(View.VISIBLE);
                circleButton.setVisibility(View.VISIBLE);

                clearButton.setVisibility(View.VISIBLE);

                // In annotation mode the current view, or the inner view, must be a ColorPanel.
                clearButton.setText(getString((((ColorPanel) (currentView instanceof InfoPanel ? ((InfoPanel) currentView).getInnerView() : currentView)).isColorEnabled()) ? ResourceValues.colorEnabledLabel : ResourceValues.colorDisabledLabel));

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

                resetButton.setAlpha(0.5F);
                resetButton.setEnabled(false);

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

                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);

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

                resetButton.setAlpha(0.5F);
                resetButton.setEnabled(false);

                if ((AppSettings.getProbeCount() > 1) || AppSettings.getProbeName().startsWith("SA-1C ") || AppSettings.getProbeName().startsWith("UX-1C ")) {
                    actionThreeButton.setVisibility(View.VISIBLE);
                } else {
                    actionThreeButton.setVisibility(View.INVISIBLE);
                }

                String protocol = PresetStore.getInstance(null).getDefaultMode(AppSettings.getProbeName());

                // The level button appears only with a depth limit above 4 and the "VesselFlow"
                // default mode; it shows on when dual mode is active at a level above 0.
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

                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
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

                resetButton.setAlpha(0.5F);
                resetButton.setEnabled(false);

                addButton.setVisibility(View.INVISIBLE);
            }

            // While live, the review controls are all disabled whatever the mode.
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
            // Not live: the imaging controls are disabled, and the review controls depend on
            // whether any frames are buffered.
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
            resetButton.setAlpha(0.5F);
            resetButton.setEnabled(false);
            gainButton.setAlpha(0.5F);
            gainButton.setEnabled(false);
            depthButton.setAlpha(0.5F);
            depthButton.setEnabled(false);
            focusButton.setAlpha(0.5F);
            focusButton.setEnabled(false);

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
            // After the branch, fifteenthButton and angleButton are enabled whether or not frames
            // are buffered.
            fifteenthButton.setAlpha(1.0F);
            fifteenthButton.setEnabled(true);
            angleButton.setAlpha(1.0F);
            angleButton.setEnabled(true);

            bottomBar.setEnabled(false);

            actionOneButton.setVisibility(View.INVISIBLE);
            actionThreeButton.setVisibility(View.INVISIBLE);
            leftButton.setVisibility(View.INVISIBLE);
            rightButton.setVisibility(View.INVISIBLE);

            bodyMarkButton.setVisibility(View.INVISIBLE);
            clearButton.setVisibility(View.INVISIBLE);
            calcButton.setVisibility(View.INVISIBLE);
            arrowButton.setVisibility(View.INVISIBLE);
            circleButton.setVisibility(View.INVISIBLE);
            lineButton.setVisibility(View.INVISIBLE);

            downButton.setVisibility(View.INVISIBLE);

            addButton.setVisibility(View.INVISIBLE);
        }

        // Cine playback disables the review controls. This runs after the frozen branch, so it
        // overrides it.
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

        // Export runs last and overrides everything above, including the cine button.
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

    public void createPopupWindow(View view) {
        // Outside the extended and compact modes the popup holds two frequency items; otherwise it
        // holds four.
        if (!AppSettings.isExtendedMode() && !AppSettings.isCompactMode()) {
            if (isLargeScreen(this)) {
                popupView = getLayoutInflater().inflate(Layout.popupTwoHorizontal, null, false);
                activePopup = new PopupWindow(popupView, this.frequencyButton.getWidth() * 2, this.frequencyButton.getHeight(), true);
            } else {
                popupView = getLayoutInflater().inflate(Layout.popupTwoVertical, null, false);
                activePopup = new PopupWindow(popupView, this.frequencyButton.getWidth(), this.frequencyButton.getHeight() * 2, true);
            }

            // On large screens the popup opens to the right of the frequency button; on phones it
            // opens directly above. For example, a 120×90 button at (40, 800) on a phone gives a
            // 120×180 popup at (40, 620).
            int[] location = new int[2];
            this.frequencyButton.getLocationOnScreen(location);
            int x, y;

            if (isLargeScreen(this)) {
                x = location[0] + this.frequencyButton.getWidth() + 1;
                y = location[1];
            } else {
                x = location[0];
                y = location[1] - this.frequencyButton.getHeight() * 2;
            }

            activePopup.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
            // The mode items close the popup they are in through modePopup.
            modePopup = activePopup;
            // Touches that no item handles close the popup; returning false leaves the event
            // unconsumed.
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

            // The high item is disabled while the InfoPanel is the current view.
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
                // Four items on a phone stack four button heights above the button.
                y = location[1] - this.frequencyButton.getHeight() * 4;
            }

            activePopup.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
            // The mode items close the popup they are in through modePopup.
            modePopup = activePopup;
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

            Button splitFreq = (Button) popupView.findViewById(ResourceIds.splitFreq);
            splitFreq.setOnClickListener(this);

            Button small = (Button) popupView.findViewById(ResourceIds.smallFreq);
            small.setOnClickListener(this);
            Button tiny = (Button) popupView.findViewById(ResourceIds.tinyFreq);
            tiny.setOnClickListener(this);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the worklist popup is showing, every touch event sent to the activity is consumed
        // here, so the screen behind it does not react.
        if (detailPopup != null && detailPopup.isShowing()) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 10001: {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The channel comes from the "channel" extra and defaults to 1. The
                        // message says whether it changed, and the channel is applied only while
                        // connected.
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

                        if (connected) {
                            AppSettings.setChannel(index);
                        }
                    }
                }
                break;
            }
            case 10004: {
                if (resultCode == RESULT_OK && data != null) {
                    // The patient returned by PatientActivity replaces the current one, is saved,
                    // and is displayed; a null extra changes nothing.
                    patientInfo = (Device) data.getSerializableExtra("Patient");

                    if (patientInfo != null) {
                        patientInfo.save();
                        showDeviceInfo(patientInfo);
                    }
                }
                break;
            }
        }
    }
    private Channel spareConnection;
    private EditText passwordEdit;
    View topBar;
    LinearLayout toolLayout;
    private int screenMode;
    private LinearLayout bodyLayout2;
    TextView modeText;
    private View contentView;
    ImageView batteryIcon;
    PopupWindow modePopup;
    View modeView;
    private LinearLayout lineLayout;
    ImageView wifiIcon;
    private LinearLayout bodyLayout3;
    View guideView;
    private LinearLayout bodyLayout4;
    PopupWindow guidePopup;
    Timer cineTimer;
    ImageView recordIcon;
    private TextView channelTitle2;
    ImageButton prevButton;
    ProgressBar progressBar;
    ImageButton nextButton;
    private EditText passwordInput2;
    private EditText channelInput;
    private EditText ipInput;
    private EditText fourthInput;
    private View dropdownView;
    private EditText emailInput;
    private EditText ipInput2;
    private EditText macInput2;
    private PopupWindow channelPopup;
    ImageButton recordButton;
    Button dynamicRangeButton;
    Button harmonicButton;
    /**
     * Index of the last tapped worklist row, used with lastClickTime to detect a double tap.
     */
    private int currentMode2;
    private boolean isRecording;
    private ImageView logoImage;
    Button steerButton;
    private ListAdapter configStore;
    Button prfButton;
    private TextView dateLabel;
    private float touchX;
    Button baselineButton;
    private TextView dateLabelTwo;
    private LinearLayout bodyLayout;
    TextView frequencyText;
    TextView probeText;
    private View busyView;
    TextView batteryText;
    private View alertView;
    private Channel probeConnection;
    private PopupWindow alertPopup;
    private PopupWindow contextPopup;
    ArrayList savedImages = new ArrayList<>();
    boolean measuring = false;
    private List probeList = new ArrayList<>();
    private String probeName = "";
    private List channelListExtra = new ArrayList<>();
    private final Set pendingIds = new HashSet<>();

    // Receives worklist query results and passes them to the handler
    private class DicomReceiverListener implements DicomListener {

        @Override
        public void onResult(Attributes dicom) {
            if (dicom != null) {
                DicomItem dicomItem = new DicomItem();
                dicomItem.selected = false;
                dicomItem.attributes = dicom;
                // Results may arrive on another thread, so the new item is added through the
                // handler. It is posted before the 10014 message below, so the list already holds
                // it when the adapter redraws.
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        channelListExtra.add(dicomItem);
                    }
                });
            }
            // 10014 is sent even for a null result, which still closes the busy popup and redraws
            // the list.
            Message msg = messageHandler.obtainMessage();
            msg.what = 10014;
            messageHandler.sendMessage(msg);
        }

        @Override
        public void onError(Exception ex) {
            // msg.obj carries the exception's localized message, or its name when it has none (the toast
            // takes no null: a PACS that hangs up gives an EOFException without a message).
            Message msg = messageHandler.obtainMessage();
            msg.what = 10016;
            msg.obj = ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString();
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // The auto-optimize button toggles the setting and its icon; turning it off also resets
        // the InfoPanel.
        if (viewId == ResourceIds.autoOptimizeButton) {
            AppSettings.setAutoOptimize(!AppSettings.isAutoOptimize());
            if (AppSettings.isAutoOptimize()) {
                previewImage.setBackgroundResource(Drawable.autoOptimizeOn);
            } else {
                InfoPanel.getInstance(null).reset();
                previewImage.setBackgroundResource(Drawable.autoOptimizeOff);
            }
        } else if (viewId == ResourceIds.tgcButton) {
            // The TGC popup is a right-hand strip as tall as the main layout, 20% of its width on
            // large screens and 30% on phones.
            dialogView = getLayoutInflater().inflate(Layout.tgcPopup, null, false);
            if (isLargeScreen(this)) {
                menuPopup = new PopupWindow(dialogView, (int) (rootLayout.getWidth() * 0.2f), rootLayout.getHeight(), true);
            } else {
                menuPopup = new PopupWindow(dialogView, (int) (rootLayout.getWidth() * 0.3f), rootLayout.getHeight(), true);
            }

            int[] location = new int[2];
            rootLayout.getLocationOnScreen(location);
            menuPopup.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 0, location[1]);

            dialogView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // a touch outside the popup closes it
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        float x = event.getX();
                        float y = event.getY();
                        // A touch counts as outside when it falls beyond the popup's own width or
                        // height.
                        if (x < 0 || y < 0 || x > menuPopup.getWidth() || y > menuPopup.getHeight()) {
                            if (menuPopup != null && menuPopup.isShowing()) {
                                menuPopup.dismiss();
                                menuPopup = null;
                            }
                        }
                    }
                    return false;
                }
            });

            // eight TGC sliders
            final SeekBar brightnessSeek = dialogView.findViewById(ResourceIds.tgcSeek1);
            // Each slider ranges from 0 to 255, and onProgressChanged forwards every move to
            // AppSettings by slider index.
            brightnessSeek.setMax(255);
            brightnessSeek.setOnSeekBarChangeListener(this);
            final SeekBar contrastSeek = dialogView.findViewById(ResourceIds.tgcSeek2);
            contrastSeek.setMax(255);
            contrastSeek.setOnSeekBarChangeListener(this);

            final SeekBar satSeek = dialogView.findViewById(ResourceIds.tgcSeek3);
            satSeek.setMax(255);
            satSeek.setOnSeekBarChangeListener(this);
            final SeekBar hueSeek = dialogView.findViewById(ResourceIds.tgcSeek4);
            hueSeek.setMax(255);
            hueSeek.setOnSeekBarChangeListener(this);
            final SeekBar crSeek = dialogView.findViewById(ResourceIds.tgcSeek5);
            crSeek.setMax(255);
            crSeek.setOnSeekBarChangeListener(this);
            final SeekBar cbSeek = dialogView.findViewById(ResourceIds.tgcSeek6);
            cbSeek.setMax(255);
            cbSeek.setOnSeekBarChangeListener(this);
            final SeekBar clearnessSeek = dialogView.findViewById(ResourceIds.tgcSeek7);
            clearnessSeek.setMax(255);
            clearnessSeek.setOnSeekBarChangeListener(this);
            final SeekBar hemoSeek = dialogView.findViewById(ResourceIds.tgcSeek8);
            hemoSeek.setMax(255);
            hemoSeek.setOnSeekBarChangeListener(this);
            // With a probe connected, the sliders are loaded from the probe's TGC values with
            // forwarding switched off, then forwarding is turned on. Without a probe the sliders
            // keep their default position.
            if (AppSettings.isProbeConnected())
            {
                isPaused = false;
                brightnessSeek.setProgress(AppSettings.getTgc(0));
                contrastSeek.setProgress(AppSettings.getTgc(1));

                satSeek.setProgress(AppSettings.getTgc(2));
                hueSeek.setProgress(AppSettings.getTgc(3));
                crSeek.setProgress(AppSettings.getTgc(4));
                cbSeek.setProgress(AppSettings.getTgc(5));
                clearnessSeek.setProgress(AppSettings.getTgc(6));
                hemoSeek.setProgress(AppSettings.getTgc(7));
                isPaused=true;
            }
            Button reset = dialogView.findViewById(ResourceIds.tgcResetButton);
            reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset moves every slider to 127; each move is forwarded like a user move.
                    brightnessSeek.setProgress(127);
                    contrastSeek.setProgress(127);

                    satSeek.setProgress(127);
                    hueSeek.setProgress(127);
                    crSeek.setProgress(127);
                    cbSeek.setProgress(127);
                    clearnessSeek.setProgress(127);
                    hemoSeek.setProgress(127);
                }
            });
        }else if(viewId == ResourceIds.wifiButton) {
            Intent intent;
            // From Android 8 on, the Wi-Fi settings screen opens only once location permission is
            // held; otherwise the permission is requested and nothing opens.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (!checkLocationPermission())
                    return;
                intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            } else
                intent = new Intent(Settings.ACTION_WIFI_SETTINGS);

            startActivity(intent);
        }else if(viewId == ResourceIds.privacyButton){
            showPrivacyPopup();
        }else if (viewId == ResourceIds.worklistButton) {
            // On Android 9 and below, the worklist popup needs storage permission. Code 10013 has
            // no branch in the result handler, so the button must be tapped again.
            if ((Build.VERSION.SDK_INT <= 28) && !Permissions.has(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE})) {
                Permissions.request(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10013);
                return;
            }
            bannerView2 = View.inflate(this, Layout.worklistPopup, null);
            detailPopup = new PopupWindow(bannerView2, (int)(350.0f* MyApplication.getDensity()), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            detailPopup.setTouchable(true);
            detailPopup.setBackgroundDrawable(new BitmapDrawable());
            detailPopup.setOutsideTouchable(true);
            // A touch outside the content is consumed, and hides the keyboard if it is up, so the
            // popup stays open; only the close button dismisses it.
            detailPopup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int[] location = new int[2];
                    bannerView2.getLocationInWindow(location);
                    if (event.getX() < location[0] || event.getX() > location[0] + bannerView2.getWidth() || event.getY() < location[1] || event.getY() > location[1] + bannerView2.getHeight() ) {
                        if(StudyConfig.isKeyboardShown(MainActivity.this, bannerView2))
                            StudyConfig.hideKeyboard(passwordInput, MainActivity.this);
                        return true;
                    }
                    return false;
                }
            });

            detailPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

            final ListView list = bannerView2.findViewById(ResourceIds.worklistList);
            final ImageView recordingButton = bannerView2.findViewById(ResourceIds.selectAllIcon);
            final LinearLayout recordingTextView = bannerView2.findViewById(ResourceIds.selectAllLayout);

            // select or deselect all local files
            recordingTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isRecording = !isRecording;
                    for (int k = 0; k < deviceList.size(); k++)
                        ((FileItem)deviceList.get(k)).selected = isRecording;
                    fileListAdapter.notifyDataSetChanged();
                    if (isRecording)
                        recordingButton.setBackgroundResource(Drawable.checkOn);
                    else
                        recordingButton.setBackgroundResource(Drawable.checkOff);
                }
            });

            // The popup opens on the worklist tab, so the select-all row starts hidden and
            // unchecked.
            isRecording = false;

            recordingTextView.setVisibility(View.GONE);
            recordingButton.setBackgroundResource(Drawable.checkOff);

            TextView closeText = bannerView2.findViewById(ResourceIds.worklistCloseButton);
            closeText.setOnClickListener(this);

            bodyLayout = bannerView2.findViewById(ResourceIds.scheduleLayout);
            dateLabel = bannerView2.findViewById(ResourceIds.dateLabel);
            dateLabelTwo = bannerView2.findViewById(ResourceIds.dateLabelTwo);

            passwordInput = bannerView2.findViewById(ResourceIds.passwordInput);
            dataInput = bannerView2.findViewById(ResourceIds.dataInput);
            dateEdit = bannerView2.findViewById(ResourceIds.dateInput);
            macInput = bannerView2.findViewById(ResourceIds.macInput);
            accessionEdit = bannerView2.findViewById(ResourceIds.accessionInput);

            // The query fields are refilled from the saved worklist query.
            passwordInput.setText(StudyConfig.getQueryPassword());
            dataInput.setText(StudyConfig.getQueryData());
            dateEdit.setText(StudyConfig.getQueryDate());
            macInput.setText(StudyConfig.getQueryMac());
            accessionEdit.setText(StudyConfig.getQueryAccession());

            final TextView deleteButton = bannerView2.findViewById(ResourceIds.refreshButton);
            deleteButton.setOnClickListener(this);
            final TextView pdiStoreButton = bannerView2.findViewById(ResourceIds.sendButton);
            pdiStoreButton.setOnClickListener(this);
            final TextView connectStoreButton = bannerView2.findViewById(ResourceIds.queryButton);

            // worklist query
            connectStoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each query starts from an empty result list.
                    channelListExtra.clear();
                    final String password = passwordInput.getText().toString();
                    final String dataInput1 = dataInput.getText().toString();
                    final String date = dateEdit.getText().toString();
                    final String mac = macInput.getText().toString();
                    final String accession = accessionEdit.getText().toString();

                    // Without a worklist host nothing is sent, and a toast asks for an address.
                    if(StudyConfig.getWorklistHost().isEmpty())
                    {
                        Toast.makeText(MainActivity.this,getResources().getString(ResourceValues.addressEmpty), Toast.LENGTH_LONG).show();
                        return;
                    }

                    busyView = View.inflate(MainActivity.this, Layout.busyDialog, null);
                    busyPopup = new PopupWindow(busyView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
                    busyPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

                    int connectPort_ = 0;
                    try {
                        // An empty or non-numeric port becomes 0.
                        connectPort_ = Integer.parseInt(StudyConfig.getWorklistPort());
                    } catch (Exception ex) {
                    }
                    final int connectPort = connectPort_;
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            busyFlag = true;
                            Pinger.Result extra = Pinger.ping(StudyConfig.getWorklistHost());
                            // unreachable only when the ping failed and got no reply
                            int ret = (extra.exitCode != 0 && (extra.output.isEmpty() || extra.output.indexOf("100% packet loss") != -1)) ? 0 : 1;
                            busyFlag = false;
                            // An unreachable host gets a 10009 message that shows the failure
                            // popup, and the query is skipped.
                            if (ret == 0) {
                                Message msg = new Message();
                                msg.what = 10009;
                                msg.obj = extra;
                                messageHandler.sendMessage(msg);
                                return;
                            }
                            // The query runs on this same thread; results and errors come back
                            // through DicomReceiverListener.
                            DicomClient.queryWorklist(MainActivity.this, StudyConfig.getWorklistHost(), connectPort, StudyConfig.getWorklistAeTitle(), StudyConfig.getLocalAeTitle(), password, dataInput1, date, mac, accession, new DicomReceiverListener());
                        }
                    }.start();
                }
            });

            final TextView compTextView = bannerView2.findViewById(ResourceIds.viewButton);
            compTextView.setOnClickListener(this);
            final TextView externalText = bannerView2.findViewById(ResourceIds.worklistTab);
            final TextView poText = bannerView2.findViewById(ResourceIds.localTab);

            externalText.setOnClickListener(new View.OnClickListener() { // worklist
                @Override
                public void onClick(View view) {
                    // The worklist tab shows the query controls, restores the saved query and
                    // clears every selection before switching the list to worklist results.
                    autoRefresh = true;
                    externalText.setBackgroundResource(Drawable.tabSelected);
                    poText.setBackgroundResource(Drawable.tabNormal);
                    deleteButton.setVisibility(View.GONE);
                    pdiStoreButton.setVisibility(View.GONE);
                    connectStoreButton.setVisibility(View.VISIBLE);
                    compTextView.setVisibility(View.VISIBLE);
                    recordingTextView.setVisibility(View.GONE);
                    dateLabel.setText("Date Scheduled");
                    bodyLayout.setVisibility(View.VISIBLE);
                    dateLabelTwo.setVisibility(View.VISIBLE);
                    dateEdit.setText(StudyConfig.getQueryDate());
                    macInput.setText(StudyConfig.getQueryMac());
                    dataInput.setText(StudyConfig.getQueryData());
                    passwordInput.setText(StudyConfig.getQueryPassword());
                    accessionEdit.setText(StudyConfig.getQueryAccession());
                    for(int i = 0; i < channelListExtra.size(); i++)
                    {
                        ((DicomItem) channelListExtra.get(i)).selected = false;
                    }
                    list.setAdapter(configStore);
                    configStore.notifyDataSetChanged();
                }
            });
            poText.setOnClickListener(new View.OnClickListener() { // local files
                @Override
                public void onClick(View view) {
                    // The local tab shows the send and refresh controls and reloads the saved
                    // local filters before listing the files.
                    autoRefresh = false;
                    externalText.setBackgroundResource(Drawable.tabNormal);
                    poText.setBackgroundResource(Drawable.tabSelected);
                    deleteButton.setVisibility(View.VISIBLE);
                    pdiStoreButton.setVisibility(View.VISIBLE);
                    connectStoreButton.setVisibility(View.GONE);
                    compTextView.setVisibility(View.GONE);
                    isRecording=false;
                    recordingTextView.setVisibility(View.VISIBLE);
                    recordingButton.setBackgroundResource(Drawable.checkOff);
                    dateLabel.setText("Study Date");
                    bodyLayout.setVisibility(View.INVISIBLE);
                    dateLabelTwo.setVisibility(View.INVISIBLE);
                    dateEdit.setText(StudyConfig.getLocalDate());
                    dataInput.setText(StudyConfig.getLocalData());
                    passwordInput.setText(StudyConfig.getLocalPassword());
                    accessionEdit.setText(StudyConfig.getLocalAccession());

                    // The first filter field tests the first part of each file name, and so on.
                    filterDcmFiles(dateEdit.getText().toString(), dataInput.getText().toString(), passwordInput.getText().toString(), accessionEdit.getText().toString());
                    list.setAdapter(fileListAdapter);
                    fileListAdapter.notifyDataSetChanged();
                }
            });
            fileListAdapter = new ListAdapter(this) {
                @Override
                public void convert(ItemView itemView, Object item) {
                    // Rows show only the file name, without its folder.
                    bind(itemView, (FileItem) item);
                }

                public void bind(ItemView itemView, FileItem deviceItem) {
                    String path = deviceItem.path;
                    if (path != null) {
                        String name = path.substring(path.lastIndexOf("/") + 1);
                        itemView.setText(ResourceIds.itemTitle, name);
                        itemView.setText(ResourceIds.itemSubtitle, "");
                    }
                    View checkIcon = itemView.getView(ResourceIds.itemCheck);
                    checkIcon.setVisibility(deviceItem.selected ? View.VISIBLE : View.INVISIBLE);
                }
            };
            fileListAdapter.setData(deviceList);

            configStore = new ListAdapter(this){
                @Override
                public void convert(ItemView itemView, Object item) {
                    bind(itemView, (DicomItem) item);
                }

                public void bind(ItemView itemView, DicomItem dicomItem) {
                    if (dicomItem != null) {
                        Attributes attributes = dicomItem.attributes;
                        if (attributes != null) {
                            // The row title joins the first scheduled step's start date, patient
                            // id, patient name and performing physician with underscores.
                            AbstractList datasetList = attributes.getSequence(Tag.ScheduledProcedureStepSequence);
                            String startDate = ((Attributes) datasetList.get(0)).getString(Tag.ScheduledProcedureStepStartDate);
                            String patientID = attributes.getString(Tag.PatientID);
                            String patientName = attributes.getString(Tag.PatientName);
                            String physician = ((Attributes) datasetList.get(0)).getString(Tag.ScheduledPerformingPhysicianName);
                            itemView.setText(ResourceIds.itemTitle, startDate + "_" + patientID + "_" + patientName + "_" + physician);
                        }
                    }

                    if (dicomItem != null && dicomItem.selected)
                        itemView.getView(ResourceIds.itemCheck).setVisibility(View.VISIBLE);
                    else
                        itemView.getView(ResourceIds.itemCheck).setVisibility(View.INVISIBLE);
                }
            };
            configStore.setData(channelListExtra);

            autoRefresh = true;
            // The popup opens on the worklist results.
            list.setAdapter(configStore);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (autoRefresh) { // worklist entries
                        if (i > channelListExtra.size())
                            return;
                        // A second tap on the same row within 500 ms opens the entry's details.
                        if (currentMode2 == i && System.currentTimeMillis() - lastClickTime < 500L) {
                            // double click opens the entry
                            showDicomDetail((DicomItem) channelListExtra.get(i));
                            return;
                        }
                        currentMode2 = i;
                        DicomItem clicked = (DicomItem) channelListExtra.get(i);
                        // A tap toggles the row, and when the row carries attributes every other
                        // row is deselected, so at most one entry is selected.
                        clicked.selected = !clicked.selected;
                        if (clicked.attributes != null){
                            for (int k = 0; k < channelListExtra.size(); k++ ){
                                if (k != i)
                                    ((DicomItem) channelListExtra.get(k)).selected = false;
                            }
                        }
                        lastClickTime = System.currentTimeMillis();
                        configStore.notifyDataSetChanged();
                    } else { // local files
                        if (i > deviceList.size())
                            return;
                        FileItem clicked = (FileItem) deviceList.get(i);
                        clicked.selected = !clicked.selected;
                        fileListAdapter.notifyDataSetChanged();
                        // If select-all was on, any tap turns it off. Otherwise the loop walks
                        // from the top, stops at the first unselected file, and turns select-all
                        // on only when it reaches the last file: three files all selected gives
                        // on, a gap anywhere gives off.
                        if (isRecording) {
                            isRecording = false;
                            recordingButton.setBackgroundResource(Drawable.checkOff);
                        } else {
                            int k = 0;
                            while (k < deviceList.size()) {
                                if (((FileItem) deviceList.get(k)).selected) {
                                    if (k == deviceList.size() - 1) {
                                        isRecording = true;
                                        recordingButton.setBackgroundResource(Drawable.checkOn);
                                    }
                                } else
                                    break;
                                k++;
                            }
                        }
                    }
                }
            });

            detailPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Closing the popup stores the five fields under the worklist query or the
                    // local filters, depending on the tab last shown, and closes any busy popup
                    // left open.
                    final String date1 = dateEdit.getText().toString();
                    final String accession = macInput.getText().toString();
                    final String data = dataInput.getText().toString();
                    final String password1 = passwordInput.getText().toString();
                    final String mac = accessionEdit.getText().toString();
                    if (autoRefresh) {
                        StudyConfig.setQueryDate(date1);
                        StudyConfig.setQueryMac(accession);
                        StudyConfig.setQueryData(data);
                        StudyConfig.setQueryPassword(password1);
                        StudyConfig.setQueryAccession(mac);
                    }else {
                        StudyConfig.setLocalDate(date1);
                        StudyConfig.setLocalData(data);
                        StudyConfig.setLocalPassword(password1);
                        StudyConfig.setLocalAccession(mac);
                    }
                    if (busyPopup != null) {
                        busyPopup.dismiss();
                        busyPopup = null;
                    }
                }
            });
        }else if(viewId == ResourceIds.storeTestButton) { // ping the store host
            // Ignored while another ping is running.
            if (busyFlag)
                return;
            final String addr = emailInput.getText().toString();
            if (addr.isEmpty()) {
                Toast.makeText(MainActivity.this,getResources().getString(ResourceValues.addressEmpty), Toast.LENGTH_LONG).show();
                return;
            }
            // The guard is set before the thread starts, and the 10009 handler clears it.
            busyFlag = true;
            busyView = View.inflate(MainActivity.this, Layout.busyDialog, null);
            busyPopup = new PopupWindow(busyView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            busyPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // A watchdog thread closes the busy popup after six seconds even if the ping
                    // has not returned.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(6000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message msg = new Message();
                            msg.what = 10015;
                            messageHandler.sendMessage(msg);
                        }
                    }).start();
                    Pinger.Result result = Pinger.ping(addr);
                    Message msg = new Message();
                    msg.what = 10009;
                    msg.obj = result;
                    messageHandler.sendMessage(msg);
                }
            }.start();
        }else if(viewId == ResourceIds.worklistTestButton) { // ping the worklist host
            if (busyFlag)
                return;
            // The same ping test, against the worklist host field of the PACS popup.
            final String addr = macInput2.getText().toString();
            if (addr.isEmpty()) {
                Toast.makeText(MainActivity.this,getResources().getString(ResourceValues.addressEmpty), Toast.LENGTH_LONG).show();
                return;
            }
            busyFlag = true;
            busyView = View.inflate(MainActivity.this, Layout.busyDialog, null);
            busyPopup = new PopupWindow(busyView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            busyPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

            new Thread() {
                @Override
                public void run() {
                    super.run();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(6000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message msg = new Message();
                            msg.what = 10015;
                            messageHandler.sendMessage(msg);
                        }
                    }).start();
                    Pinger.Result result = Pinger.ping(addr);
                    Message msg = new Message();
                    msg.what = 10009;
                    msg.obj = result;
                    messageHandler.sendMessage(msg);
                }
            }.start();
        }else if(viewId == ResourceIds.worklistCloseButton) {
            if (detailPopup != null) {
                detailPopup.dismiss();
                detailPopup = null;
            }
        }else if(viewId == ResourceIds.refreshButton) {
            // Re-reads the dcm folder with the current filters.
            deviceList.clear();
            fileListAdapter.notifyDataSetChanged();
            filterDcmFiles(dateEdit.getText().toString(), dataInput.getText().toString(), passwordInput.getText().toString(), accessionEdit.getText().toString());
        }else if(viewId == ResourceIds.sendButton) { // send the selected files to the store host
            // Ignored while a ping runs or a send is in progress.
            if (busyFlag)
                return;
            if (saving)
                return;
            final String call = StudyConfig.getStoreHost();
            final String aeCall = StudyConfig.getStorePort();
            final String macStr = StudyConfig.getLocalAeTitle();
            final String id = StudyConfig.getStoreAeTitle();
            // The send proceeds whenever the store host is set; an empty or non-numeric port
            // becomes 0.
            if (!call.isEmpty() && !aeCall.isEmpty() || !call.isEmpty()) {
                busyView = View.inflate(MainActivity.this, Layout.busyDialog, null);
                busyPopup = new PopupWindow(busyView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
                busyPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

                int callPort_ = 0;
                try {
                    callPort_ = Integer.parseInt(aeCall);
                } catch (Exception ex) {
                }
                final int callPort = callPort_;

                frameIndexA = 0;
                frameIndexB = 0;
                new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        Message msg;
                        // busyFlag covers only the ping. Once the host answers, the store loop
                        // runs with busyFlag already cleared, and saving is the guard that
                        // holds back a second send.
                        busyFlag = true;
                        Pinger.Result extra = Pinger.ping(call);
                        Object obj = extra;
                        // The same reachable test as the 10009 handler uses; an unreachable host
                        // goes there as a failure popup.
                        int ret = (extra.exitCode == 0 || (!extra.output.isEmpty()) && extra.output.indexOf("100% packet loss") == -1) ? 1 : 0;
                        busyFlag = false;
                        if (ret == 0) {
                            msg = new Message();
                            msg.what = 10009;
                        } else {
                            saving = true;
                            // Every selected file is passed by name only, counted, and, when the
                            // delete option is on, removed from the dcm folder after a successful
                            // store. Five selected with four stored gives "4/5 sent".
                            for (int i = 0; i < deviceList.size(); i++) {
                                FileItem deviceItem = (FileItem) deviceList.get(i);
                                if (deviceItem.selected) {
                                    frameIndexA++;
                                    String fname = deviceItem.path.substring(deviceItem.path.lastIndexOf("/") + 1);
                                    if (DicomClient.store(MainActivity.this, call, callPort, id, macStr, fname)) {
                                        if (StudyConfig.isDeleteAfterSend()) {
                                            File directory = new File(MainActivity.this.getExternalFilesDir(null), "dcm");
                                            File deleteFile = new File(directory, fname);
                                            deleteFile.delete();
                                        }
                                        frameIndexB++;
                                    }
                                }
                            }
                            UploadResult uploadResult = new UploadResult();
                            obj = uploadResult;
                            uploadResult.total = frameIndexA;
                            uploadResult.succeeded = frameIndexB;
                            uploadResult.failed = frameIndexA - frameIndexB;
                            msg = new Message();
                            msg.what = 10008;
                        }
                        msg.obj = obj;
                        messageHandler.sendMessage(msg);
                    }
                }.start();
                return;
            }
            Toast.makeText(MainActivity.this,getResources().getString(ResourceValues.addressEmpty), Toast.LENGTH_LONG).show();
        }else if(viewId == ResourceIds.viewButton) {
            // With no results, or none selected, a toast is shown; otherwise the first selected
            // entry opens.
            if(channelListExtra.size()<1){
                Toast toast = Toast.makeText(this, getResources().getString(ResourceValues.noSelection), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            for(int i = 0; i < channelListExtra.size(); i++)
            {
                if(((DicomItem) channelListExtra.get(i)).selected)
                {
                    DicomItem dicomItem = (DicomItem) channelListExtra.get(i);
                    showDicomDetail(dicomItem);
                    break;
                }else if (i == channelListExtra.size() - 1) { // nothing selected
                    Toast toast = Toast.makeText(this, getResources().getString(ResourceValues.noSelection), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
            }
        }else if(viewId == ResourceIds.presetButton) {
            dropdownView = View.inflate(instance, Layout.listPopup, null);
            PopupWindow popupWindow;
            int[] location = new int[2];
            actionButton.getLocationOnScreen(location);
            if (isLargeScreen(instance)) {
                // The preset dropdown is 250 dp tall below the preset button. On phones it is 1.6
                // times the button's width and shifted left by 0.3 widths, so a 200 px button
                // gives 320 px shifted 60 px.
                popupWindow = new PopupWindow(dropdownView, actionButton.getWidth(), (int) (250.0f * MyApplication.getDensity()), true);
                dropdownPopup = popupWindow;
                popupWindow.showAtLocation(actionButton, Gravity.TOP | Gravity.LEFT, location[0], location[1] + actionButton.getHeight());
            } else {
                popupWindow = new PopupWindow(dropdownView, (int) (1.6f * actionButton.getWidth()), (int) (250.0f * MyApplication.getDensity()), true);
                dropdownPopup = popupWindow;
                popupWindow.showAtLocation(actionButton, Gravity.TOP | Gravity.LEFT, (int) (location[0] - 0.3f * actionButton.getWidth()), location[1] + actionButton.getHeight());
            }

            dropdownView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (dropdownPopup != null && dropdownPopup.isShowing()) {
                        dropdownPopup.dismiss();
                        dropdownPopup = null;
                    }
                    return false;
                }
            });

            ListView channels = dropdownView.findViewById(ResourceIds.popupList);
            channels.setAdapter(listAdapter);
        }else if(viewId == ResourceIds.bodyPartButton) {
            View listView = View.inflate(this, Layout.listPopup, null);
            channelPopup = new PopupWindow(listView, (int)(250.0f* MyApplication.getDensity()), (int)(200.0f* MyApplication.getDensity()), true);

            int[] location = new int[2];
            cancelButton2.getLocationOnScreen(location);
            // The body part list opens to the right of its button, centred on it vertically by
            // half of its own 200 dp height.
            channelPopup.showAtLocation(cancelButton2, Gravity.NO_GRAVITY, location[0] + cancelButton2.getWidth(), location[1] - channelPopup.getHeight() / 2);
            ListView channels = listView.findViewById(ResourceIds.popupList);
            channels.setAdapter(bodyAdapter);
            channels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String bodyPartCode = (String)bodyPartNames.get(position);
                    // The chosen name is converted to a needle body-part code, and its label comes
                    // from the string resource of the same name.
                    Needle.setBodyPart(BodyParts.toCode(bodyPartCode));
                    int imgId = getResources().getIdentifier(bodyPartCode, "string", getPackageName());
                    String body = getResources().getString(imgId);
                    channelTitle.setText(body);
                    if (channelPopup != null)
                        channelPopup.dismiss();
                }
            });
        }else if(viewId == ResourceIds.calibrateButton) {
            View view2 = View.inflate(this, Layout.calibratingDialog, null);
            // A non-cancelable dialog shows while calibration runs. The callback moves to the UI
            // thread, replaces it with a confirmation and closes that after 500 ms.
            final Dialog dialog = new AlertDialog.Builder(this).setView(view2).create();
            dialog.show();
            dialog.setCancelable(false);
            dialog.getWindow().setLayout((int)(MyApplication.getDensity() * 150.0f), (int)(MyApplication.getDensity() * 120.0f));

            Needle.calibrate(new Needle.CalibrationListener() {
                @Override
                public void onCalibrated() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(dialog != null)
                                dialog.dismiss();
                            View view3 = View.inflate(MainActivity.this, Layout.calibratedDialog, null);
                            final Dialog dialog1 = new AlertDialog.Builder(MainActivity.this).setView(view3).create();
                            dialog1.show();
                            dialog1.getWindow().setLayout((int)(MyApplication.getDensity() * 150.0f), (int)(MyApplication.getDensity() * 120.0f));

                            messageHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog1.dismiss();
                                }
                            }, 500L);
                        }
                    });
                }
            });
            // When frozen is false, the freeze state is toggled once calibration has started.
            if(frozen) {
                return;
            }
            AppSettings.toggleFreeze();
        }else if(viewId == ResourceIds.biopsyEnhanceButton || viewId == ResourceIds.biopsyEnhanceItem) {
            BeamSteering beam = (BeamSteering)activeProbeInfo.getSetting(Setting.ImageFeature.BIOPSY_ENHANCE.toString());
            // Each press flips the inverted flag, with fixed values for the angle and offset, and
            // the label shows the new state.
            beam.updateAngle(!beam.isInverted(), 20.0f, 5.0f);

            if(!beam.isInverted())
                applyButton2.setText(getResources().getString(ResourceValues.biopsyEnhance) + " " + getResources().getString(ResourceValues.off));
            else
                applyButton2.setText(getResources().getString(ResourceValues.biopsyEnhance) + " " + getResources().getString(ResourceValues.on));
        }else if(viewId == ResourceIds.freezeButton || viewId == ResourceIds.freezeIcon) {
            // stop cine playback before toggling freeze
            if (cineRunning) {
                // Cine playback is stopped before the freeze toggles, so the timer cannot keep
                // showing old frames.
                cineRunning = false;
                cineTimer.cancel();
            }
            updateButtonStates();
            AppSettings.toggleFreeze();
        } else if(viewId == ResourceIds.sideBarButton) {
            // The side bar shows the latest-frame thumbnail and its background; onFrame and
            // onRawImage update the thumbnail only while it is shown.
            AppSettings.setSideBarShown(!AppSettings.isSideBarShown());
            if (AppSettings.isSideBarShown()) {
                snapshotView.setVisibility(View.VISIBLE);
                bgImage.setVisibility(View.VISIBLE);
                arrowView.setBackgroundResource(Drawable.sideBarShown);
            } else {
                snapshotView.setVisibility(View.GONE);
                bgImage.setVisibility(View.GONE);
                arrowView.setBackgroundResource(Drawable.sideBarHidden);
            }
        } else if(viewId == ResourceIds.flipButton) {
            // The settings buttons below follow one pattern: change a value in AppSettings, then
            // redraw the current view unless the information overlay is showing.
            AppSettings.nextMapping();
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.resetButton) {
            AppSettings.resetImage();
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.focusButton) {
            if (AppSettings.getProbeName().startsWith("SW-1C") || AppSettings.getProbeName().startsWith("SA-1C")) {
                int oldValue = AppSettings.getFocus();
                // Focus cycles 0, 1, 2, 3, 0. For these two probe lines with harmonic on, 3 is
                // replaced by 2, so from 2 the focus stays at 2.
                int newValue = (oldValue + 1 + 4) % 4;
                if (AppSettings.isHarmonic())
                    AppSettings.setFocus(newValue != 3 ? newValue : 2);
                else
                    AppSettings.setFocus(newValue);
                if (currentView instanceof AnglePanel) {
                    // The AnglePanel's buffered data are dropped because they belong to the old
                    // focus.
                    cineFrames.clear();
                    ChannelStore.getInstance().reset();
                }
            } else {
                AppSettings.setFocus((AppSettings.getFocus() + 1 + 4) % 4);
                if (currentView instanceof AnglePanel) {
                    cineFrames.clear();
                    ChannelStore.getInstance().reset();
                }
            }
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.zoomButton) {
            // Zoom cycles 0, 1, 2, 3 and back to 0.
            AppSettings.setZoom((AppSettings.getZoom() + 1) > 3 ? 0 : (AppSettings.getZoom() + 1));
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.dynamicRangeButton) {
            // Dynamic range steps by 10 from 40 up to 110, then wraps back to 40.
            AppSettings.setDynamicRange((AppSettings.getDynamicRange() + 10) > 110 ? 40 : (AppSettings.getDynamicRange() + 10));
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.harmonicButton) {
            if (AppSettings.isHarmonic())
                AppSettings.setHarmonic(false);
            else
                AppSettings.setHarmonic(true);
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.frequencyButton) {
            // Frequency only increases here, and no limit is applied in this method.
            AppSettings.setFrequency(AppSettings.getFrequency() + 1);
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.modeMenuButton || viewId == ResourceIds.toolMenuButton || viewId == ResourceIds.optionMenuButton) {
            createPopupWindow(view);
        }  else if(viewId == ResourceIds.gainButton) {
            // In PW mode the gain button raises the PW gain; in every other mode it raises the B
            // gain.
            if (AppSettings.getMode() == AppSettings.AppEvent.PW)
                AppSettings.setPwGain(AppSettings.getPwGain() + 1);
            else
                AppSettings.setGain(AppSettings.getGain() + 1);

            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);

        } else if(viewId == ResourceIds.depthUpButton) {
            // Depth steps by 2; in PW mode the PW scale moves instead.
            if (AppSettings.getMode() == AppSettings.AppEvent.PW)
                AppSettings.setPwScale(AppSettings.getPwScale() + 2);
            else
                AppSettings.setDepth(AppSettings.getDepth() + 2);
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.depthDownButton) {
            if (AppSettings.getMode() == AppSettings.AppEvent.PW)
                AppSettings.setPwScale(AppSettings.getPwScale() - 2);
            else
                AppSettings.setDepth(AppSettings.getDepth() - 2);
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.invertButton) {
            // Compare mode toggles on a dual view, else on a color view, with the view taken from
            // inside the InfoPanel when present; any other view does nothing.
            if(currentView.isDualProbe()){
                DualProbeView dualPanel = currentView instanceof InfoPanel ? (DualProbeView) ((InfoPanel) currentView).getInnerView() : (DualProbeView)currentView;
                if(!dualPanel.isCompare()) {
                    dualPanel.setCompare(true);
                    clearButton.setText(getString(ResourceValues.compareExit));
                }else{
                    dualPanel.setCompare(false);
                    clearButton.setText(getString(ResourceValues.compare));
                }
            }else if(currentView.isColorMode()){
                ColorPanel colorPanel = currentView instanceof InfoPanel ? (ColorPanel)((InfoPanel)currentView).getInnerView() : (ColorPanel)currentView;
                if(!colorPanel.isCompare()) {
                    colorPanel.setCompare(true);
                    clearButton.setText(getString(ResourceValues.compareExit));
                }else{
                    colorPanel.setCompare(false);
                    clearButton.setText(getString(ResourceValues.compare));
                }
            }else{
                return;
            }
        } else if(viewId == ResourceIds.persistenceButton) {
            AppSettings.setPersistence(AppSettings.getPersistence() + 1);
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.angleButton) {
            // Each press adds 5 to the steering angle.
            AppSettings.setSteerAngle(AppSettings.getSteerAngle() + 5);
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.colorGainButton) {
            AppSettings.setColorGain(AppSettings.getColorGain() + 1);
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.prfButton) {
            if(currentView.isColorMode())
                AppSettings.setColorPrf(AppSettings.getColorPrf() + 1);
            else if (currentView.isPwMode()) {
                int value = AppSettings.getPrf() + 1;
                AppSettings.setPrf(value);
                // For "PA-3C" probes, a PW PRF above 3 resets the steering angle to 0.
                if (AppSettings.getProbeName().startsWith("PA-3C") && value > 3)
                    AppSettings.setSteerAngle(0);
            }
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.sweepSpeedButton) {
            // Sweep speed cycles 0 to 4.
            int index = (BaseView.getCurrent().getSweepSpeed() + 1) % 5;
            BaseView.getCurrent().setSweepSpeed(index);
        } else if(viewId == ResourceIds.vesselFlowButton) {
            if (connected) {
                boolean panelChanged;
                String frequency = PresetStore.getInstance(null).getDefaultMode(AppSettings.getProbeName());
                // With the "VesselFlow" default mode and 8 PRF steps, a PRF below 4 switches
                // vessel flow on, using the preset's "bd_PRF_flow" (6 if missing) and harmonic on.
                // Otherwise it switches it off and takes "bd_PRF" capped at 3, so "5" gives 3.
                if (frequency.equals("VesselFlow")) {
                    if (AppSettings.getPrfCount() == 8) {
                        if (AppSettings.getPrf() < 4) {
                            AppSettings.setVesselFlow(true);
                            if (BaseView.getCurrent() instanceof ChartView) {
                                ((ChartView) BaseView.getCurrent()).startFlow();
                            } else if (BaseView.getCurrent() instanceof InfoPanel) {
                                InfoPanel panel = (InfoPanel) BaseView.getCurrent();
                                if (panel.getInnerView() instanceof ChartView) {
                                    ((ChartView) panel.getInnerView()).startFlow();
                                }
                            }
                            JSONObject jsonObject = PresetStore.getInstance(null).getModeConfig(AppSettings.getProbeName(), frequency);
                            try {
                                AppSettings.setPrf(Integer.parseInt(jsonObject.getString("bd_PRF_flow")));
                                AppSettings.setHarmonic(true);
                            } catch (JSONException e) {
                                AppSettings.setPrf(6);
                                AppSettings.setHarmonic(true);
                                e.printStackTrace();
                            }
                            panelChanged = true;
                        } else {
                            AppSettings.setVesselFlow(false);
                            int freqIdx;
                            JSONObject jsonObject = PresetStore.getInstance(null).getModeConfig(AppSettings.getProbeName(), frequency);
                            try {
                                freqIdx = Integer.parseInt(jsonObject.getString("bd_PRF"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                freqIdx = 3;
                            }
                            AppSettings.setPrf((freqIdx <= 3) ? freqIdx : 3);
                            panelChanged = false;
                        }
                    } else {
                        // Without 8 PRF steps, or outside VesselFlow, the button only raises the
                        // PRF and shows vessel flow as off.
                        AppSettings.setPrf(AppSettings.getPrf() + 1);
                        panelChanged = false;
                    }
                } else {
                    AppSettings.setPrf(AppSettings.getPrf() + 1);
                    panelChanged = false;
                }
                String text = getResources().getString(ResourceValues.vesselFlow) + ": " + getResources().getString(panelChanged ? ResourceValues.on : ResourceValues.off);
                downButton.setText(text);
            }
        } else if(viewId == ResourceIds.colorInvertButton) {
            // enable holds the old value, so the label shows the state after the toggle.
            boolean enable = AppSettings.isColorInvert();
            AppSettings.setColorInvert(!enable);
            String strOut = getResources().getString(ResourceValues.on);
            if(enable)
                strOut = getResources().getString(ResourceValues.off);
            addButton.setText(getResources().getString(ResourceValues.colorInvert) + strOut);
        } else if(viewId == ResourceIds.patientButton) {
            Intent intent = new Intent(this, PatientActivity.class);
            intent.putExtra("Patient", patientInfo);
            // The result comes back under 10004 and replaces patientInfo.
            startActivityForResult(intent, 10004);
        } else if(viewId == R.id.reportButton) {
            startActivity(new Intent(this, ReportActivity.class));
        } else if(viewId == ResourceIds.playButton) {
            // A second press stops playback and keeps the current frame.
            if(cineRunning){
                cineRunning=false;
                cineTimer.cancel();

                updateButtonStates();
            } else{
                if(cineFrames.size() < 2)
                    return;
                // Starting at the last frame rewinds to 0; fewer than two frames cannot play.
                if (frameIndex >= cineFrames.size() - 1) {
                    frameIndex = 0;
                }
                cineRunning=true;

                // Live scanning is marked off while cine plays.
                ProbeListener.getInstance(null).setScanning(false);

                // The timer thread only posts frame indexes; the handler does the drawing on the
                // main thread.
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        if (frameIndex >= cineFrames.size()){
                            // end of the loop: stop and stay on the last frame
                            cineTimer.cancel();
                            cineTimer = null;
                            cineRunning=false;
                            frameIndex = cineFrames.size() - 1;
                            GuideOverlay.getInstance().setRunning(false);

                            Message msg2 = new Message();
                            msg2.what = 100030;
                            msg2.obj = frameIndex;
                            messageHandler.sendMessage(msg2);
                            return;
                        }
                        Message msg = new Message();
                        msg.what = 10003;
                        msg.obj = frameIndex;
                        messageHandler.sendMessage(msg);
                        frameIndex++;
                    }
                };

                // One frame per median interval: at 31 fps the period is 1000/31 = 32 ms.
                int interval = 1000/calculateFrameRate();
                cineTimer = new Timer();
                cineTimer.schedule(task, 10L, interval);
            }
        } else if(viewId == ResourceIds.contextMenuButton) {
            showContextMenu(currentView);
        } else if(viewId == ResourceIds.distanceItem
                // the obstetric lengths (biparietal diameter, femur, crown-rump, gestational sac, fluid pocket) are distances
                || viewId == ResourceIds.menu_ob_bpd || viewId == ResourceIds.menu_ob_fl || viewId == ResourceIds.menu_ob_crl
                || viewId == ResourceIds.menu_ob_gs || viewId == ResourceIds.menu_ob_afi) {
            // Adds a distance measurement to the current view and closes the menu.
            currentView.addMeasure(new DistanceMeasure());
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.pwTraceItem) {
            PwTraceMeasure calculation = new PwTraceMeasure();
            int[] peak = null;
            // The trace curve is built only when the last frame carries PW data; otherwise the
            // curve stays null.
            if (lastFrame.header.extras.containsKey("pw_data")) {
                byte[] raw = lastFrame.pwTrace;
                int length = raw.length;
                int[] data = new int[length];
                // mirror each 128-sample line half by half
                for (int k = 0; k < raw.length / 128; k++) {
                    for (int i = 0; i <= 63; i++)
                        data[k * 128 + i] = raw[k * 128 + 63 - i];
                    for (int i = 64; i <= 127; i++)
                        data[k * 128 + i] = raw[k * 128 + (127 - (i - 64))];
                }
                int depth = BaseView.getCurrent().getSweepSpeed();
                // The data are filtered only at sweep speeds other than 2.
                if (depth != 2)
                    data = CurveFilter.a(data, length, depth);
                // The curve width is the sweep speed times 32, so speeds 0 to 4 give 0, 32, 64, 96
                // and 127 (128 is lowered to 127).
                int diff = depth * 32;
                diff = (diff != 128) ? diff : 127;
                int[] raw2 = VesselFlow.GenCurve(data, data.length, diff);
                if (raw2 != null) {
                    peak = new int[raw2.length];
                    System.arraycopy(raw2, 0, peak, 0, raw2.length);
                }
            }
            calculation.setCurve(peak);
            // Peak and deviation are read from VesselFlow right after GenCurve, so they belong to
            // this curve.
            calculation.setPeak(VesselFlow.findPeak());
            calculation.setDeviation(VesselFlow.findSD());
            currentView.addMeasure(calculation);
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.pwCurveItem) {
            // The same curve as the trace, without the peak and deviation.
            PwCurveMeasure calculation = new PwCurveMeasure();
            int[] peak = null;
            if (lastFrame.header.extras.containsKey("pw_data")) {
                byte[] raw = lastFrame.pwTrace;
                int length = raw.length;
                int[] data = new int[length];
                for (int k = 0; k < raw.length / 128; k++) {
                    for (int i = 0; i <= 63; i++)
                        data[k * 128 + i] = raw[k * 128 + 63 - i];
                    for (int i = 64; i <= 127; i++)
                        data[k * 128 + i] = raw[k * 128 + (127 - (i - 64))];
                }
                int depth = BaseView.getCurrent().getSweepSpeed();
                if (depth != 2)
                    data = CurveFilter.a(data, length, depth);
                int diff = depth * 32;
                diff = (diff != 128) ? diff : 127;
                int[] raw2 = VesselFlow.GenCurve(data, data.length, diff);
                if (raw2 != null) {
                    peak = new int[raw2.length];
                    System.arraycopy(raw2, 0, peak, 0, raw2.length);
                }
            }
            calculation.setCurve(peak);
            currentView.addMeasure(calculation);
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.velocityItem) {
            currentView.addMeasure(new VelocityMeasure());
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.areaItem) {
            currentView.addMeasure(new AreaMeasure());
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.angleItem) {
            currentView.addMeasure(new AngleMeasure());
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.heartRateItem) {
            // Heart rate needs a raw-data frame; with any other frame the menu only closes.
            if (!(lastFrame.header instanceof RawDataFrame)) {
                activePopup.dismiss();
                activePopup = null;
            } else {
                HeartRateMeasure calculation = new HeartRateMeasure();
                // Every item's time is added, so the measurement receives all beats in the frame.
                ArrayList rawDataItems = ((RawDataFrame) lastFrame.header).items.toList();
                for (int i = 0; i < rawDataItems.size(); i++) {
                    calculation.addTime(((RawDataFrame.RawDataItem) rawDataItems.get(i)).getTime());
                }
                currentView.addMeasure(calculation);
                activePopup.dismiss();
                activePopup=null;
            }
        } else if(viewId == ResourceIds.cycleTimeItem) {
            if (!(lastFrame.header instanceof RawDataFrame)) {
                activePopup.dismiss();
                activePopup = null;
            } else {
                CycleTimeMeasure calculation = new CycleTimeMeasure();
                ArrayList rawDataItems = ((RawDataFrame) lastFrame.header).items.toList();
                for (int i = 0; i < rawDataItems.size(); i++) {
                    calculation.addTime(((RawDataFrame.RawDataItem) rawDataItems.get(i)).getTime());
                }
                currentView.addMeasure(calculation);
                activePopup.dismiss();
                activePopup=null;
            }
        } else if(viewId == ResourceIds.slopeItem) {
            // Slope also needs a raw-data frame.
            if (!(lastFrame.header instanceof RawDataFrame)) {
                activePopup.dismiss();
                activePopup = null;
            } else {
                SlopeMeasure calculation = new SlopeMeasure();
                RawDataFrame acqData = (RawDataFrame) lastFrame.header;
                currentView.addMeasure(calculation);
                activePopup.dismiss();
                activePopup=null;
            }
        } else if(viewId == ResourceIds.volumeItem) {
            currentView.addMeasure(new VolumeMeasure());
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.ellipseItem) {
            currentView.addMeasure(new EllipseMeasure());
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.traceItem) {
            currentView.addMeasure(new TraceMeasure());
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.ratioItem) {
            currentView.addMeasure(new RatioMeasure());
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.resistanceItem) {
            currentView.addMeasure(new ResistanceIndexMeasure());
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.pulsatilityItem) {
            currentView.addMeasure(new PulsatilityMeasure());
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.stenosisItem) {
            currentView.addMeasure(new StenosisMeasure());
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.circumferenceItem
                // head and abdominal circumference
                || viewId == ResourceIds.menu_ob_hc || viewId == ResourceIds.menu_ob_ac) {
            currentView.addMeasure(new CircumferenceMeasure());
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.timeItem) {
            currentView.addMeasure(new TimeMeasure());
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.areaTraceItem) {
            currentView.addMeasure(new AreaMeasure());
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.accelerationItem) {
            currentView.addMeasure(new AccelerationMeasure());
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.depthItem) {
            currentView.addMeasure(new DepthMeasure());
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.hipAngleItem) {
            currentView.addMeasure(new HipAngleMeasure());
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.cardiacOutputItem) {
            currentView.addMeasure(new CardiacOutputMeasure());
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.lineButton) {
            // The line tool is added only to a frozen view.
            if(currentView.isFrozen()){
                LineMeasure calculation = new LineMeasure();
                currentView.addMeasure(calculation);
            }
        } else if(viewId == ResourceIds.clearMeasureButton) {
            currentView.clearMeasures();
        } else if(viewId == ResourceIds.snapshotButton) {
            saveSnapshot();
        } else if(viewId == ResourceIds.captureButton) {
            captureScreen();
        } else if(viewId == ResourceIds.guideButton) {
            guideView = getLayoutInflater().inflate(Layout.guidePopup, null, false);
            // The guide menu is 1.5 buttons wide and 3 buttons tall, opened above cineButton2 and
            // shifted a quarter button left; with an 80 px button that is 120 px wide, shifted 20
            // px.
            guidePopup = new PopupWindow(guideView, (int) (cineButton2.getWidth() * 1.5f), cineButton2.getHeight() * 3, true);
            int[] location = new int[2];
            cineButton2.getLocationOnScreen(location);
            guidePopup.showAtLocation(cineButton2, Gravity.NO_GRAVITY, location[0] - cineButton2.getWidth() / 2 / 2, location[1] - cineButton2.getHeight() * 3);
            guideView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (guidePopup != null && guidePopup.isShowing()) {
                        guidePopup.dismiss();
                        guidePopup = null;
                    }
                    return false;
                }
            });
            ((TextView) guideView.findViewById(ResourceIds.guideSingle)).setOnClickListener(this);
            ((TextView) guideView.findViewById(ResourceIds.guideDouble)).setOnClickListener(this);
            guideView.findViewById(ResourceIds.guideMirror).setOnClickListener(this);
            TextView needleText = guideView.findViewById(ResourceIds.needleToggle);
            needleText.setOnClickListener(this);
            // The needle item is usable only with a connected probe that supports biopsy and a
            // biopsy view in mode 1.
            if (AppSettings.isProbeConnected() && AppSettings.isBiopsySupported() && USBiopsyView.mode == 1) {
                needleText.setEnabled(true);
                needleText.setAlpha(1.0f);
            } else {
                needleText.setEnabled(false);
                needleText.setAlpha(0.5f);
            }
            ((TextView) guideView.findViewById(ResourceIds.guideOff)).setOnClickListener(this);
            ((TextView) guideView.findViewById(ResourceIds.initialRrToggle)).setOnClickListener(this);
            ((TextView) guideView.findViewById(ResourceIds.numbersToggle)).setOnClickListener(this);
        } else if(viewId == ResourceIds.guideSingle) {
            // Guide types are set only on a frozen view.
            if(currentView.isFrozen()){
                currentView.setGuideType(1);
            }
            guidePopup.dismiss();
            guidePopup = null;
        } else if(viewId == ResourceIds.guideDouble) {
            if(currentView.isFrozen()){
                currentView.setGuideType(2);
            }
            if (AppSettings.isProbeConnected() && AppSettings.isBiopsySupported())
            {
                ((BiopsyGuideView) currentView).setNeedleShown(false);
            }
            guidePopup.dismiss();
            guidePopup = null;
        } else if(viewId == ResourceIds.guideMirror) {
            if(currentView.isFrozen()) {
                boolean DraftMode = currentView.isGuideMirrored();
                currentView.setGuideMirrored(!DraftMode);
            }
            guidePopup.dismiss();
            guidePopup = null;
        } else if(viewId == ResourceIds.needleToggle) {
            if (AppSettings.isProbeConnected() && AppSettings.isBiopsySupported()) {
                // Needle state 0 means hidden, so the item shows it; any other state hides it.
                if (AppSettings.getNeedleState() == 0)
                    currentView.setNeedleShown(true);
                else
                    currentView.setNeedleShown(false);
            }
            guidePopup.dismiss();
            guidePopup = null;
        } else if(viewId == ResourceIds.guideOff) {
            if(currentView.isFrozen()) {
                currentView.setGuideType(0);
            }
            if (AppSettings.isProbeConnected() && AppSettings.isBiopsySupported()) {
                currentView.setNeedleShown(false);
            }
            guidePopup.dismiss();
            guidePopup = null;
        } else if(viewId == ResourceIds.initialRrToggle) {
            BaseView.setInitialRr(!BaseView.isInitialRr());
            guidePopup.dismiss();
            guidePopup = null;
        } else if(viewId == ResourceIds.numbersToggle) {
            BaseView.setNumbersShown(!BaseView.areNumbersShown());
            guidePopup.dismiss();
            guidePopup = null;
        } else if(viewId == ResourceIds.settingsButton) {
            settingsView = View.inflate(this, Layout.settingsPopup, null);
            settingsPopup = new PopupWindow(settingsView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            settingsPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

            settingsView.findViewById(ResourceIds.settingsClose).setOnClickListener(this);
            settingsView.findViewById(ResourceIds.settingsApply).setOnClickListener(this);
            LoopView loopView = settingsView.findViewById(ResourceIds.channelLoop);
            statusText = settingsView.findViewById(ResourceIds.cineCountText);
            settingsView.findViewById(ResourceIds.cineCountUp).setOnClickListener(this);
            settingsView.findViewById(ResourceIds.cineCountDown).setOnClickListener(this);
            // The cine loop count shown here is the one the up and down buttons change.
            statusText.setText("" + AppSettings.cineLoopCount);

            Switch informationSwitch = settingsView.findViewById(ResourceIds.infoSwitch);
            informationSwitch.setChecked(BaseView.infoShown);
            informationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Each switch applies its setting at once; the information, initial-RR and
                // magnifier switches are also saved to preferences.
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    instance.setPanelVisible(isChecked);
                    AppPreferences.getInstance(null).putBoolean("SHOW_INFORMATION", isChecked);
                }
            });
            Switch initialRRSwitch = settingsView.findViewById(ResourceIds.initialRrSwitch);
            initialRRSwitch.setChecked(BaseView.isInitialRr());
            initialRRSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    BaseView.setInitialRr(isChecked);
                    AppPreferences.getInstance(null).putBoolean("INITIAL_RR", isChecked);
                }
            });
            Switch cineMagnify = settingsView.findViewById(ResourceIds.magnifySwitch);
            cineMagnify.setChecked(AppSettings.isMeasureMagnify());
            cineMagnify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    AppSettings.setMeasureMagnify(isChecked);
                    AppPreferences.getInstance(null).putBoolean("MEASURE_MAGNIFY", isChecked);
                }
            });
            Switch spectrogram = settingsView.findViewById(ResourceIds.autoTraceSwitch);
            spectrogram.setChecked(AppSettings.isAutoTrace());
            spectrogram.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    AppSettings.setAutoTrace(isChecked);
                }
            });
            Switch mapping = settingsView.findViewById(ResourceIds.overlaySwitch);
            mapping.setChecked(AppSettings.isOverlayShown());
            mapping.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                    AppSettings.setOverlayShown(isChecked);
                    overlayImage.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });
            ((TextView) settingsView.findViewById(ResourceIds.resetConfigButton)).setOnClickListener(this);

            LinearLayout switchLayout = settingsView.findViewById(ResourceIds.needleLayout);

            // the needle option only exists for these probes
            if(AppSettings.getProbeName().startsWith("SL-5P")
                    || AppSettings.getProbeName().startsWith("SL-6P")){
                switchLayout.setVisibility(View.VISIBLE);
            }else{
                switchLayout.setVisibility(View.GONE);
            }
            Switch modifyBodyPart = settingsView.findViewById(ResourceIds.needleSwitch);
            modifyBodyPart.setChecked(AppSettings.isNeedleEnabled());
            modifyBodyPart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    AppSettings.setNeedleEnabled(isChecked);
                    // Toggling the needle option starts a calibration without a listener and shows
                    // or hides the body panel.
                    Needle.calibrate(null);
                    bodyPanel.setVisibility(AppSettings.isNeedleEnabled() ? View.VISIBLE : View.GONE);
                }
            });

            settingsView.findViewById(ResourceIds.unlockButton).setOnClickListener(this);
            settingsView.findViewById(ResourceIds.pacsButton).setOnClickListener(this);

            listLayout = settingsView.findViewById(ResourceIds.lockedLayout);
            bodyLayout2 = settingsView.findViewById(ResourceIds.channelLayout);

            if (connected) {
                int activeChannel = AppSettings.getWifiChannel();
                final List<String> wifi_5g = new ArrayList<>();
                boolean dualBand = AppSettings.isDualBand();
                // The channel wheel lists 5 GHz channel 36 if the probe has it, the eight others
                // if it is dual band, then 2.4 GHz channels 1 to 13.
                if (AppSettings.hasChannel36()) {
                    wifi_5g.add(new String("5G CHANNEL 36"));
                }
                if(dualBand) {
                    wifi_5g.add(new String("5G CHANNEL 40"));
                    wifi_5g.add(new String("5G CHANNEL 44"));
                    wifi_5g.add(new String("5G CHANNEL 48"));

                    wifi_5g.add(new String("5G CHANNEL 149"));
                    wifi_5g.add(new String("5G CHANNEL 153"));
                    wifi_5g.add(new String("5G CHANNEL 157"));
                    wifi_5g.add(new String("5G CHANNEL 161"));
                    wifi_5g.add(new String("5G CHANNEL 165"));
                }

                for(int dis = 1; dis <= 13; ++dis) {
                    String text = "2.4G CHANNEL " + dis;
                    wifi_5g.add(new String(text));
                }

                // turn the channel number into its position in the list
                if(dualBand) {
                    for (int i = 0; i < wifi_5g.size(); i++) {
                        String text = wifi_5g.get(i);
                        String channel = text.substring(text.lastIndexOf(" ") + 1);
                        if (channel.equals("" + activeChannel)) {
                            activeChannel = i + 1;
                            break;
                        }
                    }
                }

                loopView.setListener(new LoopListener() {
                    @Override
                    public void onItemSelected(int index) {
                        String text = wifi_5g.get(index);
                        // The number after "CHANNEL " (8 characters) becomes the channel to apply.
                        String channel = text.substring(text.indexOf("CHANNEL ") + 8);
                        screenMode = Integer.parseInt(channel);
                    }
                });

                loopView.setItems(wifi_5g);
                loopView.setTextSize(18f);
                loopView.refresh();
                loopView.markChannel(dualBand, activeChannel);
                // The wheel starts on the current channel; positions are one-based.
                loopView.setInitPosition(activeChannel - 1);
            }
        } else if(viewId == ResourceIds.resetConfigButton) {
            // The settings popup closes before the reset confirmation opens.
            settingsPopup.dismiss();
            settingsPopup = null;

            View resetView = View.inflate(this, Layout.resetConfigPopup, null);
            helpPopup = new PopupWindow(resetView, (int)(MyApplication.getDensity() * 300.0f), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            helpPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
            resetView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (helpPopup != null && helpPopup.isShowing()) {
                        helpPopup.dismiss();
                        helpPopup = null;
                    }
                    return false;
                }
            });

            TextView btnOK = resetView.findViewById(ResourceIds.confirmOk);
            btnOK.setOnClickListener(this);
            TextView btnCancel = resetView.findViewById(ResourceIds.confirmCancel);
            btnCancel.setOnClickListener(this);
        } else if(viewId == ResourceIds.confirmOk) {
            // OK resets the stored presets; cancel only closes the popup.
            PresetStore.getInstance(null).reset();
            if (helpPopup != null && helpPopup.isShowing()) {
                helpPopup.dismiss();
                helpPopup = null;
            }
        } else if(viewId == ResourceIds.confirmCancel) {
            if (helpPopup != null && helpPopup.isShowing()) {
                helpPopup.dismiss();
                helpPopup = null;
            }
        } else if(viewId == ResourceIds.settingsClose) {
            if (settingsPopup != null) {
                settingsPopup.dismiss();
                settingsPopup = null;
            }
        } else if(viewId == ResourceIds.unlockButton) {
            View unlockView = View.inflate(this, Layout.unlockPopup, null);
            contextPopup = new PopupWindow(unlockView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            contextPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
            passwordEdit = unlockView.findViewById(ResourceIds.unlockPassword);
            unlockView.findViewById(ResourceIds.unlockCancel).setOnClickListener(this);
            unlockView.findViewById(ResourceIds.unlockOk).setOnClickListener(this);
        } else if(viewId == ResourceIds.unlockOk) {
            // The typed text must equal the constant before the channel settings are revealed.
            if (!passwordEdit.getText().toString().equals("123456")) {
                Toast.makeText(this, getResources().getString(ResourceValues.passwordError), Toast.LENGTH_SHORT).show();
                return;
            }
            // Unlocking swaps the locked layout for the channel layout.
            bodyLayout2.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
            if (contextPopup == null)
                return;
            contextPopup.dismiss();
            contextPopup = null;
        } else if(viewId == ResourceIds.unlockCancel) {
            if (contextPopup == null)
                return;
            contextPopup.dismiss();
            contextPopup = null;
        } else if(viewId == ResourceIds.pacsButton) {
            // PACS settings
            if (settingsPopup != null) {
                settingsPopup.dismiss();
                settingsPopup = null;
            }
            contentView = View.inflate(this, Layout.pacsPopup, null);
            confirmPopup = new PopupWindow(contentView, (int)(MyApplication.getDensity() * 300.0f), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // The popup pans above the keyboard instead of resizing.
            confirmPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            confirmPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

            // a touch outside the popup hides the keyboard instead of closing it
            confirmPopup.setTouchable(true);
            confirmPopup.setBackgroundDrawable(new BitmapDrawable());
            confirmPopup.setOutsideTouchable(true);
            confirmPopup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int[] location = new int[2];
                    contentView.getLocationInWindow(location);
                    if (event.getX() < location[0] || event.getX() > location[0] + contentView.getWidth() || event.getY() < location[1] || event.getY() > location[1] + contentView.getHeight() ) {
                        if(StudyConfig.isKeyboardShown(MainActivity.this, contentView))
                            StudyConfig.hideKeyboard(colorInput, MainActivity.this);
                        return true;
                    }
                    return false;
                }
            });
            confirmPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
            confirmPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Closing saves all ten fields. The store port comes from dnsInput and the
                    // worklist port from addressInput.
                    StudyConfig.setLocalAeTitle(colorInput.getText().toString());
                    StudyConfig.setStationName(passwordInput2.getText().toString());
                    StudyConfig.setInstitution(channelInput.getText().toString());
                    StudyConfig.setDepartment(ipInput.getText().toString());
                    StudyConfig.setStoreAeTitle(fourthInput.getText().toString());
                    StudyConfig.setStoreHost(emailInput.getText().toString());
                    StudyConfig.setStorePort(dnsInput.getText().toString());
                    StudyConfig.setWorklistAeTitle(ipInput2.getText().toString());
                    StudyConfig.setWorklistHost(macInput2.getText().toString());
                    StudyConfig.setWorklistPort(addressInput.getText().toString());
                }
            });
            contentView.findViewById(ResourceIds.pacsClose).setOnClickListener(this);
            valueText = contentView.findViewById(ResourceIds.generalTab);
            valueText.setOnClickListener(this);

            storeTabText = contentView.findViewById(ResourceIds.storeTab);
            storeTabText.setOnClickListener(this);

            channelTitle2 = contentView.findViewById(ResourceIds.worklistTab);
            channelTitle2.setOnClickListener(this);

            lineLayout = contentView.findViewById(ResourceIds.generalLayout);
            bodyLayout3 = contentView.findViewById(ResourceIds.storeLayout);
            bodyLayout4 = contentView.findViewById(ResourceIds.worklistLayout);

            colorInput = contentView.findViewById(ResourceIds.localAeTitle);
            passwordInput2 = contentView.findViewById(ResourceIds.stationName);
            channelInput = contentView.findViewById(ResourceIds.institution);
            ipInput = contentView.findViewById(ResourceIds.department);
            colorInput.setText(StudyConfig.getLocalAeTitle());
            passwordInput2.setText(StudyConfig.getStationName());
            channelInput.setText(StudyConfig.getInstitution());
            ipInput.setText(StudyConfig.getDepartment());

            fourthInput = contentView.findViewById(ResourceIds.storeAeTitle);
            emailInput = contentView.findViewById(ResourceIds.storeHost);
            emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // flag an invalid address for two seconds when focus leaves
                    if (!hasFocus && !Validator.isValid(emailInput.getText().toString())) {
                        emailInput.setBackgroundResource(Drawable.inputError);
                        messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                emailInput.setBackgroundResource(Drawable.inputNormal);
                            }
                        }, 2000L);
                    }
                }
            });
            // dnsInput is reassigned here to the store port field.
            dnsInput = contentView.findViewById(ResourceIds.storePort);

            fourthInput.setText(StudyConfig.getStoreAeTitle());
            emailInput.setText(StudyConfig.getStoreHost());
            dnsInput.setText(StudyConfig.getStorePort());

            Switch echoSwitch = contentView.findViewById(ResourceIds.deleteAfterSendSwitch);
            echoSwitch.setChecked(StudyConfig.isDeleteAfterSend());
            echoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    StudyConfig.setDeleteAfterSend(isChecked);
                }
            });

            ipInput2 = contentView.findViewById(ResourceIds.worklistAeTitle);
            macInput2 = contentView.findViewById(ResourceIds.worklistHost);
            // addressInput is reassigned here to the worklist port field.
            addressInput = contentView.findViewById(ResourceIds.worklistPort);
            ipInput2.setText(StudyConfig.getWorklistAeTitle());
            macInput2.setText(StudyConfig.getWorklistHost());
            macInput2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus && !Validator.isValid(macInput2.getText().toString())) {
                        macInput2.setBackgroundResource(Drawable.inputError);
                        messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                macInput2.setBackgroundResource(Drawable.inputNormal);
                            }
                        }, 2000L);
                    }
                }
            });
            addressInput.setText(StudyConfig.getWorklistPort());

            contentView.findViewById(ResourceIds.storeTestButton).setOnClickListener(this);
            contentView.findViewById(ResourceIds.worklistTestButton).setOnClickListener(this);
        } else if(viewId == ResourceIds.generalTab) {
            // Each tab shows its own layout and highlights its label; the other two are hidden and
            // plain.
            lineLayout.setVisibility(View.VISIBLE);
            bodyLayout3.setVisibility(View.GONE);
            bodyLayout4.setVisibility(View.GONE);

            valueText.setBackgroundResource(ResourceColors.accent);
            storeTabText.setBackground(null);
            channelTitle2.setBackground(null);

            valueText.setTextColor(getResources().getColor(ResourceColors.textSelected));
            storeTabText.setTextColor(getResources().getColor(ResourceColors.accent));
            channelTitle2.setTextColor(getResources().getColor(ResourceColors.accent));
        } else if(viewId == ResourceIds.storeTab) {
            lineLayout.setVisibility(View.GONE);
            bodyLayout3.setVisibility(View.VISIBLE);
            bodyLayout4.setVisibility(View.GONE);

            valueText.setBackground(null);
            storeTabText.setBackgroundResource(ResourceColors.accent);
            channelTitle2.setBackground(null);

            valueText.setTextColor(getResources().getColor(ResourceColors.accent));
            storeTabText.setTextColor(getResources().getColor(ResourceColors.textSelected));
            channelTitle2.setTextColor(getResources().getColor(ResourceColors.accent));
        } else if(viewId == ResourceIds.worklistTab) {
            lineLayout.setVisibility(View.GONE);
            bodyLayout3.setVisibility(View.GONE);
            bodyLayout4.setVisibility(View.VISIBLE);

            valueText.setBackground(null);
            storeTabText.setBackground(null);
            channelTitle2.setBackgroundResource(ResourceColors.accent);

            valueText.setTextColor(getResources().getColor(ResourceColors.accent));
            storeTabText.setTextColor(getResources().getColor(ResourceColors.accent));
            channelTitle2.setTextColor(getResources().getColor(ResourceColors.textSelected));
        } else if(viewId == ResourceIds.pacsClose) {
            if (confirmPopup != null) {
                confirmPopup.dismiss();
                confirmPopup = null;
            }
        } else if(viewId == ResourceIds.cineCountUp) {
            int value = AppSettings.cineLoopCount;
            // The count steps through 100, 200, 500, 1000; any other value, including 1000, stays.
            // It is saved as "cine_loop_count", and onFrame trims the buffer to it.
            if(value == 100)
                AppSettings.cineLoopCount = 200;
            else if(value == 200)
                AppSettings.cineLoopCount = 500;
            else if(value == 500)
                AppSettings.cineLoopCount = 1000;
            AppPreferences.getInstance(null).putInt("cine_loop_count", AppSettings.cineLoopCount);
            statusText.setText("" + AppSettings.cineLoopCount);
        } else if(viewId == ResourceIds.cineCountDown) {
            int value = AppSettings.cineLoopCount;
            // The same steps downward, with 100 as the floor.
            if(value == 1000)
                AppSettings.cineLoopCount = 500;
            else if(value == 500)
                AppSettings.cineLoopCount = 200;
            else if(value == 200)
                AppSettings.cineLoopCount = 100;
            AppPreferences.getInstance(null).putInt("cine_loop_count", AppSettings.cineLoopCount);
            statusText.setText("" + AppSettings.cineLoopCount);
        } else if(viewId == ResourceIds.settingsApply) {
            Toast tt;
            if(connected) {
                // screenMode holds the channel picked on the wheel; it is applied only when it
                // differs from the current channel and a probe is connected.
                if (AppSettings.getWifiChannel() != screenMode) {
                    tt = Toast.makeText(this, getString(ResourceValues.channelChanged), Toast.LENGTH_LONG);
                    AppSettings.setWifiChannel(screenMode);
                }
                else {
                    tt = Toast.makeText(this, getString(ResourceValues.channelUnchanged), Toast.LENGTH_LONG);
                }
            }
            else {
                tt = Toast.makeText(this, getString(ResourceValues.probeNotConnected), Toast.LENGTH_LONG);
            }
            tt.setGravity(Gravity.CENTER, 0, 0);

            tt.show();
            if (settingsPopup != null) {
                settingsPopup.dismiss();
                settingsPopup = null;
            }
        } else if(viewId == ResourceIds.bModeButton || viewId == ResourceIds.bModeItem) {
            AppSettings.setMode(AppSettings.AppEvent.B);
            // B, Color and PDI place the info panel at the bottom of the image frame; BM and PW
            // place it at 65% of the frame height. A 1000 px frame with a 120 px panel gives 880
            // and 650.
            infoPanel.setY(imageFrame.getHeight() - infoPanel.getHeight());
            // Every mode except PW turns triplex off.
            AppSettings.setTriplex(false);
            if (modePopup != null) {
                modePopup.dismiss();
                modePopup = null;
            }
        } else if(viewId == ResourceIds.bmModeButton || viewId == ResourceIds.bmModeItem) {
            AppSettings.setMode(AppSettings.AppEvent.BM);
            infoPanel.setY(imageFrame.getHeight() * 0.65f);
            AppSettings.setTriplex(false);
            if (modePopup != null) {
                modePopup.dismiss();
                modePopup = null;
            }
        } else if(viewId == ResourceIds.colorModeButton || viewId == ResourceIds.colorModeItem) {
            AppSettings.setMode(AppSettings.AppEvent.Color);
            infoPanel.setY(imageFrame.getHeight() - infoPanel.getHeight());
            AppSettings.setTriplex(false);
            if (modePopup != null) {
                modePopup.dismiss();
                modePopup = null;
            }
        } else if(viewId == ResourceIds.pdiModeButton || viewId == ResourceIds.pdiModeItem) {
            AppSettings.setMode(AppSettings.AppEvent.PDI);
            infoPanel.setY(imageFrame.getHeight() - infoPanel.getHeight());
            AppSettings.setTriplex(false);
            if (modePopup != null) {
                modePopup.dismiss();
                modePopup = null;
            }
        } else if(viewId == ResourceIds.pwModeButton || viewId == ResourceIds.pwModeItem) {
            // switching from color to PW keeps color on where supported
            if (AppSettings.isTriplexSupported() && AppSettings.getMode() == AppSettings.AppEvent.Color)
                AppSettings.setTriplex(true);
            AppSettings.setMode(AppSettings.AppEvent.PW);
            infoPanel.setY(imageFrame.getHeight() * 0.65f);
            if (modePopup != null) {
                modePopup.dismiss();
                modePopup = null;
            }
        }
    }
	/**
	 * onCreate stores the display width in scaleFactor2 and the height in dragStartX.
	 */
	private float dragStartX, scaleFactor2;
	private PopupWindow popupWindow;
	PopupWindow dialogWindow;
	private PopupWindow settingsWindow;
	ImageButton imageButton;
	private EditText inputText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Large screens use the landscape layout and phones the portrait one; the orientation is
		// locked to match.
		if (isLargeScreen(this)) {
			setContentView(Layout.mainLandscape);
			// 大屏幕使用横屏显示
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else {
			setContentView(Layout.mainPortrait);
			// 小屏幕使用竖屏显示
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		// The screen is not kept on until the probe starts running.
		setKeepScreenOn(false);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		WindowManager wm1 = this.getWindowManager();
		scaleFactor2 = wm1.getDefaultDisplay().getWidth();
		dragStartX = wm1.getDefaultDisplay().getHeight();

		// Set before any other start-up work, because later steps read it.
		instance = this;
		com.sonoptek.measurekit.MeasureKit.init(this);
		com.sonoptek.measurekit.MeasureStyle.setFontSize(MyApplication.getDensity() * 14f);
		util.AppUtils.init(this);

		// The only place that passes a context; every later AppPreferences call passes null.
		AppPreferences.getInstance(this);
		AppSettings.load();
		// the PACS settings saved by the PACS popup
		StudyConfig.load(this);

		// Created before initSdk runs, so the disconnected state can hand it to ProbeListener.
		connectTask = new DeviceCallback();

		// 短暂延时后在后台线程中初始化
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(5L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// USB and bus set-up runs off the main thread.
				initSdk();
			}
		}).start();

		messageHandler.postDelayed(new Runnable() {
			public void run() {
				// Binding and the one-second tick run together, so the first tick already sees
				// bound views.
				bindViews();
				startPeriodicTick();
				USBiopsyView.init();
				clearOverlay();
			}
		}, 10);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android 8 on, location permission is requested at start-up.
			checkLocationPermission();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pending keys are saved so they are not lost with the retry timer.
		if (seenKeys.size() > 0)
			AppSettings.saveKeys(seenKeys);

		// All three timers are stopped so they no longer post to the handler.
		stopSync();
		cancelPollTimer();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// The keep-screen-on flag is cleared.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			// 返回键时退到后台，保持运行
			moveTaskToBack(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Slider moves before the TGC popup loads its values are ignored.
		if (!isPaused)
			return;

		int index;
		int id = seekBar.getId();
		// Slider ids map to TGC indexes 0 to 7; any other slider is ignored.
		if (id == ResourceIds.seekBar0) {
			index = 0;
		} else if (id == ResourceIds.seekBar1) {
			index = 1;
		} else if (id == ResourceIds.seekBar2) {
			index = 2;
		} else if (id == ResourceIds.seekBar3) {
			index = 3;
		} else if (id == ResourceIds.seekBar4) {
			index = 4;
		} else if (id == ResourceIds.seekBar5) {
			index = 5;
		} else if (id == ResourceIds.seekBar6) {
			index = 6;
		} else if (id == ResourceIds.seekBar7) {
			index = 7;
		} else {
			return;
		}
		AppSettings.setSeekValue(progress, index);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the first permission's result is checked; 10011 repeats the snapshot and 10012 the
		// export, and all other codes do nothing.
		if (grantResults != null && grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (requestCode == 10011) {
					saveSnapshot();
				} else if (requestCode == 10012) {
					captureScreen();
				}
			}
		}
	}

    private DataSet secondaryData;
    TextView labelDetailText;
    private EditText inputPopupField;
    View mainView;
    TextView labelExtraText;
    LinearLayout mainLayout;
    LinearLayout labelLayout;
    /**
     * The one-second tick timer from startPeriodicTick, cancelled in onDestroy.
     */
    Timer timer;
    private View listPopupView;
    TimerTask timerTask;
    private PopupWindow listPopup;
    boolean popupShown;
    private TextView listTitleText;
    FrameLayout frameContainer;
    private LinearLayout listFooterLayout;
    PopupWindow extraPopup;
    View confirmView;
    private View formView;
    private PopupWindow formPopup;
    ImageButton headerButton;
    private LinearLayout formTopLayout;
    ImageView headerImage;
    private LinearLayout formMiddleLayout;
    private LinearLayout formBottomLayout;
    private TextView formTitleText;
    Timer progressTimer;
    private TextView formLabelText;
    ImageView progressImage;
    private TextView formHintText;
    private EditText formFirstInput;
    private EditText formSecondInput;
    private EditText formThirdInput;
    private EditText formFourthInput;
    private EditText formFifthInput;
    private View choiceView;
    private PopupWindow choicePopup;
    private ProbeListener probeListener;
    private EditText editFirstInput;
    private DeviceCallback connectionCallback;
    private EditText editSecondInput;
    private Channel channel;
    private EditText editThirdInput;
    private PopupWindow editPopup;
    private Button editFirstButton;
    private Button editSecondButton;
    private Button editThirdButton;
    private TextView editTitleText;
    private LinearLayout editLayout;
    private Button editExtraButton;
    private ImageView editImage;
    private TextView detailTitleText;
    private float touchOffset;
    private TextView detailLabelText;
    ImageView firstIndicator;
    private LinearLayout detailLayout;
    ImageView secondIndicator;
    private EditText detailFirstInput;
    ImageView thirdIndicator;
    private EditText detailSecondInput;
    private EditText detailThirdInput;
    private EditText detailFourthInput;
    private EditText detailFifthInput;
    private View detailView;
    TextView firstValueText;
    TextView secondValueText;
    TextView labelText;
    private DataSet primaryData;
    private PopupWindow inputPopup;
    ArrayList items = new ArrayList<>();
    int itemIndex = 0;
    ArrayList entries = new ArrayList<>();
    int entryIndex = 0;
    private List channelList = new ArrayList<>();
    private int dragStartIndex = 0;
    private int dragEndIndex = 0;
    private boolean active = false;
    private final Set pendingItems = new HashSet<>();

    //—— 生命周期方法 —— B
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 按系统语言设置按钮图标
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted 10 ms after onCreate's own 10 ms runnable, so on first start every button
                // it changes is already bound.
                Locale currentLocale = getResources().getConfiguration().locale;
                String language = currentLocale.getLanguage();
                String country = currentLocale.getCountry();
                if (language.startsWith("zh")) {
                    // Chinese with country TW gets the TW images; any other Chinese country gets
                    // the simplified set.
                    if (country.contains("TW")) {
                        //繁体中文TW
                        cineButton.setImageResource(IconRes.first_tool_zh_tw);
                        firstButton.setImageResource(IconRes.second_tool_zh);
                        cancelButton.setImageResource(IconRes.third_tool_zh);
                        zoomButton.setImageResource(IconRes.fourth_tool_zh);
                        resetButton.setImageResource(IconRes.fifth_tool_zh);
                        gainButton.setImageResource(IconRes.sixth_tool_zh_tw);
                        depthButton.setImageResource(IconRes.seventh_tool_zh_tw);
                        focusButton.setImageResource(IconRes.eighth_tool_zh);
                        frequencyButton.setImageResource(IconRes.ninth_tool_zh);
                        flipButton.setImageResource(IconRes.tenth_tool_default);
                        angleButton.setImageResource(IconRes.eleventh_tool_zh_tw);
                        deleteButton.setImageResource(IconRes.twelfth_tool_zh_tw);

                        actionButton2.setImageResource(IconRes.thirteenth_tool_zh_tw);
                        colorButton.setImageResource(IconRes.fourteenth_tool_zh_tw);
                        brightnessUpButton.setImageResource(IconRes.fifteenth_tool_zh);
                        brightnessDownButton.setImageResource(IconRes.sixteenth_tool_zh_tw);
                        contrastButton.setImageResource(IconRes.seventeenth_tool_zh_tw);
                        cineButton2.setImageResource(IconRes.eighteenth_tool_zh_tw);
                        fifteenthButton.setImageResource(IconRes.nineteenth_tool_zh_tw);

                        leftButton.setImageResource(IconRes.first_switch_zh);
                        rightButton.setImageResource(IconRes.second_switch_zh);

                        // The text buttons share one background; the de and ja branches below
                        // leave theirs unchanged.
                        clearButton.setBackgroundResource(IconRes.button_background);
                        bodyMarkButton.setBackgroundResource(IconRes.button_background);
                        calcButton.setBackgroundResource(IconRes.button_background);
                        arrowButton.setBackgroundResource(IconRes.button_background);
                        circleButton.setBackgroundResource(IconRes.button_background);
                        lineButton.setBackgroundResource(IconRes.button_background);
                        downButton.setBackgroundResource(IconRes.button_background);
                        actionOneButton.setBackgroundResource(IconRes.button_background);
                        actionThreeButton.setBackgroundResource(IconRes.button_background);
                    } else {
                        //简体中文CN
                        cineButton.setImageResource(IconRes.first_tool_zh);
                        firstButton.setImageResource(IconRes.second_tool_zh);
                        cancelButton.setImageResource(IconRes.third_tool_zh);
                        zoomButton.setImageResource(IconRes.fourth_tool_zh);
                        resetButton.setImageResource(IconRes.fifth_tool_zh);
                        gainButton.setImageResource(IconRes.sixth_tool_zh);
                        depthButton.setImageResource(IconRes.seventh_tool_zh);
                        focusButton.setImageResource(IconRes.eighth_tool_zh);
                        frequencyButton.setImageResource(IconRes.ninth_tool_zh);
                        flipButton.setImageResource(IconRes.tenth_tool_default);
                        angleButton.setImageResource(IconRes.eleventh_tool_zh);
                        deleteButton.setImageResource(IconRes.twelfth_tool_zh);

                        actionButton2.setImageResource(IconRes.thirteenth_tool_zh);
                        colorButton.setImageResource(IconRes.fourteenth_tool_zh);
                        brightnessUpButton.setImageResource(IconRes.fifteenth_tool_zh);
                        brightnessDownButton.setImageResource(IconRes.sixteenth_tool_zh);
                        contrastButton.setImageResource(IconRes.seventeenth_tool_zh);
                        cineButton2.setImageResource(IconRes.eighteenth_tool_zh);
                        fifteenthButton.setImageResource(IconRes.nineteenth_tool_zh);

                        leftButton.setImageResource(IconRes.first_switch_zh);
                        rightButton.setImageResource(IconRes.second_switch_zh);

                        clearButton.setBackgroundResource(IconRes.button_background);
                        bodyMarkButton.setBackgroundResource(IconRes.button_background);
                        calcButton.setBackgroundResource(IconRes.button_background);
                        arrowButton.setBackgroundResource(IconRes.button_background);
                        circleButton.setBackgroundResource(IconRes.button_background);
                        lineButton.setBackgroundResource(IconRes.button_background);
                        downButton.setBackgroundResource(IconRes.button_background);
                        actionOneButton.setBackgroundResource(IconRes.button_background);
                        actionThreeButton.setBackgroundResource(IconRes.button_background);
                    }
                } else if (language.startsWith("ru")) {
                    //俄语
                    cineButton.setImageResource(IconRes.first_tool_ru);
                    firstButton.setImageResource(IconRes.second_tool_ru);
                    cancelButton.setImageResource(IconRes.third_tool_ru);
                    zoomButton.setImageResource(IconRes.fourth_tool_ru);
                    resetButton.setImageResource(IconRes.fifth_tool_ru);
                    gainButton.setImageResource(IconRes.sixth_tool_ru);
                    depthButton.setImageResource(IconRes.seventh_tool_ru);
                    focusButton.setImageResource(IconRes.eighth_tool_ru);
                    frequencyButton.setImageResource(IconRes.ninth_tool_ru);
                    flipButton.setImageResource(IconRes.tenth_tool_ru);
                    angleButton.setImageResource(IconRes.eleventh_tool_ru);

                    deleteButton.setImageResource(IconRes.twelfth_tool_ru);
                    actionButton2.setImageResource(IconRes.thirteenth_tool_ru);
                    colorButton.setImageResource(IconRes.fourteenth_tool_ru);
                    brightnessUpButton.setImageResource(IconRes.fifteenth_tool_ru);
                    brightnessDownButton.setImageResource(IconRes.sixteenth_tool_ru);
                    contrastButton.setImageResource(IconRes.seventeenth_tool_ru);
                    cineButton2.setImageResource(IconRes.eighteenth_tool_ru);
                    fifteenthButton.setImageResource(IconRes.nineteenth_tool_ru);

                    leftButton.setImageResource(IconRes.first_switch_ru);
                    rightButton.setImageResource(IconRes.second_switch_ru);

                    clearButton.setBackgroundResource(IconRes.button_background);
                    bodyMarkButton.setBackgroundResource(IconRes.button_background);
                    calcButton.setBackgroundResource(IconRes.button_background);
                    arrowButton.setBackgroundResource(IconRes.button_background);
                    circleButton.setBackgroundResource(IconRes.button_background);
                    lineButton.setBackgroundResource(IconRes.button_background);
                    downButton.setBackgroundResource(IconRes.button_background);
                    actionOneButton.setBackgroundResource(IconRes.button_background);
                    addButton.setBackgroundResource(IconRes.button_background);
                    actionThreeButton.setBackgroundResource(IconRes.button_background);
                } else if (language.startsWith("es")) {
                    //西班牙语
                    cineButton.setImageResource(IconRes.first_tool_es);
                    firstButton.setImageResource(IconRes.second_tool_es);
                    cancelButton.setImageResource(IconRes.third_tool_es);
                    zoomButton.setImageResource(IconRes.fourth_tool_es);
                    resetButton.setImageResource(IconRes.fifth_tool_es);
                    gainButton.setImageResource(IconRes.sixth_tool_es);
                    depthButton.setImageResource(IconRes.seventh_tool_es);
                    focusButton.setImageResource(IconRes.eighth_tool_es);
                    frequencyButton.setImageResource(IconRes.ninth_tool_es);
                    flipButton.setImageResource(IconRes.tenth_tool_default);
                    angleButton.setImageResource(IconRes.eleventh_tool_es);
                    deleteButton.setImageResource(IconRes.twelfth_tool_es);

                    actionButton2.setImageResource(IconRes.thirteenth_tool_es);
                    colorButton.setImageResource(IconRes.fourteenth_tool_es);
                    brightnessUpButton.setImageResource(IconRes.fifteenth_tool_es);
                    brightnessDownButton.setImageResource(IconRes.sixteenth_tool_es);
                    contrastButton.setImageResource(IconRes.seventeenth_tool_es);
                    cineButton2.setImageResource(IconRes.eighteenth_tool_es);
                    fifteenthButton.setImageResource(IconRes.nineteenth_tool_es);

                    leftButton.setImageResource(IconRes.first_switch_es_it);
                    rightButton.setImageResource(IconRes.second_switch_es_it);

                    clearButton.setBackgroundResource(IconRes.button_background);
                    bodyMarkButton.setBackgroundResource(IconRes.button_background);
                    calcButton.setBackgroundResource(IconRes.button_background);
                    arrowButton.setBackgroundResource(IconRes.button_background);
                    circleButton.setBackgroundResource(IconRes.button_background);
                    lineButton.setBackgroundResource(IconRes.button_background);
                    downButton.setBackgroundResource(IconRes.button_background);
                    actionOneButton.setBackgroundResource(IconRes.button_background);
                    addButton.setBackgroundResource(IconRes.button_background);
                    actionThreeButton.setBackgroundResource(IconRes.button_background);
                } else if (language.startsWith("it")) {
                    //意大利语
                    cineButton.setImageResource(IconRes.first_tool_it);
                    firstButton.setImageResource(IconRes.second_tool_it);
                    cancelButton.setImageResource(IconRes.third_tool_it);
                    zoomButton.setImageResource(IconRes.fourth_tool_it);
                    resetButton.setImageResource(IconRes.fifth_tool_it);
                    gainButton.setImageResource(IconRes.sixth_tool_it);
                    depthButton.setImageResource(IconRes.seventh_tool_it);
                    focusButton.setImageResource(IconRes.eighth_tool_it);
                    flipButton.setImageResource(IconRes.tenth_tool_default);
                    angleButton.setImageResource(IconRes.eleventh_tool_it);
                    deleteButton.setImageResource(IconRes.twelfth_tool_it);

                    actionButton2.setImageResource(IconRes.thirteenth_tool_it);
                    colorButton.setImageResource(IconRes.fourteenth_tool_it);
                    brightnessUpButton.setImageResource(IconRes.fifteenth_tool_it);
                    brightnessDownButton.setImageResource(IconRes.sixteenth_tool_it);
                    contrastButton.setImageResource(IconRes.seventeenth_tool_it);
                    cineButton2.setImageResource(IconRes.eighteenth_tool_it);
                    fifteenthButton.setImageResource(IconRes.nineteenth_tool_it);

                    leftButton.setImageResource(IconRes.first_switch_es_it);
                    rightButton.setImageResource(IconRes.second_switch_es_it);

                    clearButton.setBackgroundResource(IconRes.button_background);
                    bodyMarkButton.setBackgroundResource(IconRes.button_background);
                    calcButton.setBackgroundResource(IconRes.button_background);
                    arrowButton.setBackgroundResource(IconRes.button_background);
                    circleButton.setBackgroundResource(IconRes.button_background);
                    lineButton.setBackgroundResource(IconRes.button_background);
                    downButton.setBackgroundResource(IconRes.button_background);
                    actionOneButton.setBackgroundResource(IconRes.button_background);
                    addButton.setBackgroundResource(IconRes.button_background);
                    actionThreeButton.setBackgroundResource(IconRes.button_background);
                } else if (language.startsWith("de")) {
                    //德语
                    cineButton.setImageResource(IconRes.first_tool_de);
                    firstButton.setImageResource(IconRes.second_tool_de);
                    cancelButton.setImageResource(IconRes.third_tool_de);
                    zoomButton.setImageResource(IconRes.fourth_tool_de);
                    resetButton.setImageResource(IconRes.fifth_tool_de);
                    gainButton.setImageResource(IconRes.sixth_tool_de);
                    depthButton.setImageResource(IconRes.seventh_tool_de);
                    focusButton.setImageResource(IconRes.eighth_tool_de);
                    frequencyButton.setImageResource(IconRes.ninth_tool_de);
                    flipButton.setImageResource(IconRes.tenth_tool_de);
                    angleButton.setImageResource(IconRes.eleventh_tool_de);
                    deleteButton.setImageResource(IconRes.twelfth_tool_de);

                    actionButton2.setImageResource(IconRes.thirteenth_tool_de);
                    colorButton.setImageResource(IconRes.fourteenth_tool_de);
                    brightnessUpButton.setImageResource(IconRes.fifteenth_tool_de);
                    brightnessDownButton.setImageResource(IconRes.sixteenth_tool_de);
                    contrastButton.setImageResource(IconRes.seventeenth_tool_de);
                    cineButton2.setImageResource(IconRes.eighteenth_tool_de);
                    fifteenthButton.setImageResource(IconRes.nineteenth_tool_de);

                    leftButton.setImageResource(IconRes.first_switch_de);
                    rightButton.setImageResource(IconRes.second_switch_de);
                } else if (language.startsWith("fr")) {
                    //法语
                    cineButton.setImageResource(IconRes.first_tool_fr);
                    firstButton.setImageResource(IconRes.second_tool_fr);
                    cancelButton.setImageResource(IconRes.third_tool_fr);
                    frequencyButton.setImageResource(IconRes.ninth_tool_fr);
                    zoomButton.setImageResource(IconRes.fourth_tool_fr);
                    resetButton.setImageResource(IconRes.fifth_tool_fr);
                    gainButton.setImageResource(IconRes.sixth_tool_fr);
                    depthButton.setImageResource(IconRes.seventh_tool_fr);
                    focusButton.setImageResource(IconRes.eighth_tool_fr);
                    flipButton.setImageResource(IconRes.tenth_tool_fr);
                    angleButton.setImageResource(IconRes.eleventh_tool_fr);
                    deleteButton.setImageResource(IconRes.twelfth_tool_fr);

                    actionButton2.setImageResource(IconRes.thirteenth_tool_fr);
                    colorButton.setImageResource(IconRes.fourteenth_tool_fr);
                    brightnessUpButton.setImageResource(IconRes.fifteenth_tool_fr);
                    brightnessDownButton.setImageResource(IconRes.sixteenth_tool_fr);
                    contrastButton.setImageResource(IconRes.seventeenth_tool_fr);
                    cineButton2.setImageResource(IconRes.eighteenth_tool_fr);
                    fifteenthButton.setImageResource(IconRes.nineteenth_tool_fr);

                    leftButton.setImageResource(IconRes.first_switch_fr_ja);
                    rightButton.setImageResource(IconRes.second_switch_fr_ja);

                    clearButton.setBackgroundResource(IconRes.button_background);
                    bodyMarkButton.setBackgroundResource(IconRes.button_background);
                    calcButton.setBackgroundResource(IconRes.button_background);
                    arrowButton.setBackgroundResource(IconRes.button_background);
                    circleButton.setBackgroundResource(IconRes.button_background);
                    lineButton.setBackgroundResource(IconRes.button_background);
                    downButton.setBackgroundResource(IconRes.button_background);
                    actionOneButton.setBackgroundResource(IconRes.button_background);
                    addButton.setBackgroundResource(IconRes.button_background);
                    actionThreeButton.setBackgroundResource(IconRes.button_background);
                } else if (language.startsWith("ja")) {
                    //日语
                    cineButton.setImageResource(IconRes.first_tool_ja);
                    firstButton.setImageResource(IconRes.second_tool_ja);
                    cancelButton.setImageResource(IconRes.third_tool_ja);
                    frequencyButton.setImageResource(IconRes.ninth_tool_ja);
                    zoomButton.setImageResource(IconRes.fourth_tool_ja);
                    resetButton.setImageResource(IconRes.fifth_tool_ja);
                    gainButton.setImageResource(IconRes.sixth_tool_ja);
                    depthButton.setImageResource(IconRes.seventh_tool_ja);
                    focusButton.setImageResource(IconRes.eighth_tool_ja);
                    flipButton.setImageResource(IconRes.tenth_tool_ja);
                    angleButton.setImageResource(IconRes.eleventh_tool_ja);
                    deleteButton.setImageResource(IconRes.twelfth_tool_ja);

                    actionButton2.setImageResource(IconRes.thirteenth_tool_ja);
                    colorButton.setImageResource(IconRes.fourteenth_tool_ja);
                    brightnessUpButton.setImageResource(IconRes.fifteenth_tool_ja);
                    brightnessDownButton.setImageResource(IconRes.sixteenth_tool_ja);
                    contrastButton.setImageResource(IconRes.seventeenth_tool_ja);
                    cineButton2.setImageResource(IconRes.eighteenth_tool_ja);
                    fifteenthButton.setImageResource(IconRes.nineteenth_tool_ja);

                    leftButton.setImageResource(IconRes.first_switch_fr_ja);
                    rightButton.setImageResource(IconRes.second_switch_fr_ja);
                } else if (language.startsWith("pt")) {
                    //葡萄牙语
                    cineButton.setImageResource(IconRes.first_tool_pt);
                    firstButton.setImageResource(IconRes.second_tool_pt);
                    cancelButton.setImageResource(IconRes.third_tool_pt);
                    frequencyButton.setImageResource(IconRes.ninth_tool_pt);
                    zoomButton.setImageResource(IconRes.fourth_tool_pt);
                    resetButton.setImageResource(IconRes.fifth_tool_pt);
                    gainButton.setImageResource(IconRes.sixth_tool_pt);
                    depthButton.setImageResource(IconRes.seventh_tool_pt);
                    focusButton.setImageResource(IconRes.eighth_tool_pt);
                    // For Portuguese the frequency image is also set as the button's background.
                    frequencyButton.setBackground(getResources().getDrawable(IconRes.ninth_tool_pt));
                    flipButton.setImageResource(IconRes.tenth_tool_pt);
                    angleButton.setImageResource(IconRes.eleventh_tool_pt);
                    deleteButton.setImageResource(IconRes.twelfth_tool_pt);

                    actionButton2.setImageResource(IconRes.thirteenth_tool_pt);
                    colorButton.setImageResource(IconRes.fourteenth_tool_pt);
                    brightnessUpButton.setImageResource(IconRes.fifteenth_tool_pt);
                    brightnessDownButton.setImageResource(IconRes.sixteenth_tool_pt);
                    contrastButton.setImageResource(IconRes.seventeenth_tool_pt);
                    cineButton2.setImageResource(IconRes.eighteenth_tool_pt);
                    fifteenthButton.setImageResource(IconRes.nineteenth_tool_pt);

                    leftButton.setImageResource(IconRes.first_switch_pt);
                    rightButton.setImageResource(IconRes.second_switch_pt);

                    clearButton.setBackgroundResource(IconRes.button_background_pt);
                    bodyMarkButton.setBackgroundResource(IconRes.button_background_pt);
                    calcButton.setBackgroundResource(IconRes.button_background_pt);
                    arrowButton.setBackgroundResource(IconRes.button_background_pt);
                    circleButton.setBackgroundResource(IconRes.button_background_pt);
                    lineButton.setBackgroundResource(IconRes.button_background_pt);
                    downButton.setBackgroundResource(IconRes.button_background_pt);
                    actionOneButton.setBackgroundResource(IconRes.button_background_pt);
                    addButton.setBackgroundResource(IconRes.button_background_pt);
                    actionThreeButton.setBackgroundResource(IconRes.button_background_pt);
                }
            }
        }, 10L);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
    private DataSet colorEntry;
    /**
     * Counts frames from onFrame; reset when the probe starts running.
     */
    private int frameCount = 0;




    /**
     * Given to ProbeListener as its callback in initSdk's disconnected state; each method ends by
     * refreshing the buttons or names.
     */
    public class DeviceCallback extends ProbeMessageHandler {

        @Override
        public void onFreeze(boolean frozen) {
            // The argument is used as the connection state.
            connected = frozen;

            if (!frozen) {
                // On disconnect the scanner and probe listener are released before scanning is
                // marked off.
                ScannerControl.getInstance(null).release(true); //扫描器释放
                ProbeListener.getInstance(null).release();
            }
            ProbeListener.getInstance(null).setScanning(false);


            if (frozen) {
                ProbeBase probe = ProbeListener.getInstance(null).getProbe();

                if(probe.getType().startsWith("SL-2C")){
                    // "SL-2C" probes get a 16/8 channel cache, and all others 8/4.
                    ChannelCache.getInstance().configure(16, 8);
                }else{
                    ChannelCache.getInstance().configure(8, 4);
                }



                currentMode = probe.getType();
                // Any "_PA" suffix is cut: "T1_PA" becomes "T1".
                if (currentMode.contains("_PA")) {
                    currentMode = currentMode.substring(0, currentMode.indexOf("_PA"));
                }


                AppSettings.setProbeName(currentMode);
                // The filter panel is shown only for probes with zoom area or tissue support.
                if (!probe.supportsZoomArea() && !probe.supportsTissue()) {
                    filterPanel.setVisibility(View.GONE);
                } else {
                    filterPanel.setVisibility(View.VISIBLE);
                }

                // info panel 贴在影像框底部
                infoPanel.setY(imageFrame.getHeight() - infoPanel.getHeight());

                ProbeListener.getInstance(null).getScanMode();
                // 取该探头的预设列表与默认模式
                List lst = PresetStore.getInstance(null).getPresets(probe.getType());
                String sModeName = PresetStore.getInstance(null).getDefaultMode(probe.getType());
                // The preset button appears only when the probe has presets and a default mode;
                // that mode is then applied.
                if (lst != null && sModeName != null) {
                    selectedItems.clear();
                    selectedItems.addAll(lst);
                    listAdapter.notifyDataSetChanged();
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setEnabled(true);
                    String modeName = listAdapter.getLocalizedString(sModeName);

                    actionButton.setText(modeName);
                    applyProbeMode(sModeName);
                } else {
                    actionButton.setEnabled(false);
                    actionButton.setVisibility(View.INVISIBLE);
                }

                deviceNameView.setText(probe.modelCode);
                if (probe.supportsMMode()) {
                    BaseView.setMModeEnabled(true);
                } else {
                    BaseView.setMModeEnabled(false);
                }


                // ProbeDevice probes lock the back button.
                if (probe instanceof ProbeDevice) {
                    backButton.setImageResource(Icons.lockedIcon);
                    backButton.setEnabled(false);
                }

            } else {
                // Disconnect clears the name, unlocks back, resets the flags and empties the
                // presets.
                deviceNameView.setText("");
                backButton.setImageResource(Icons.normalIcon);
                backButton.setEnabled(true);
                connected = false;
                MainActivity.this.frozen = false;

                selectedItems.clear();
                listAdapter.notifyDataSetChanged();

                actionButton.setEnabled(false);
                actionButton.setVisibility(View.INVISIBLE);
            }

            updateButtonStates();
        }

        @Override
        public void onImage(ProbeBase probe) {
            if (probe==null){
                deviceNameView.setText("");
            }else {
                deviceNameView.setText(probe.modelCode);
                currentMode = probe.getType();
                if (currentMode.contains("_PA")) {
                    currentMode = currentMode.substring(0, currentMode.indexOf("_PA"));
                }
            }

        }

        @Override
        public void onFrame(DataSet fd) {
            frameCount++;

            // During export, frames are dropped so the exported cine stays fixed.
            if (exporting) {
                return; // not handle any message
            }

            // A new frame stops cine playback.
            if (cineRunning) {
                cineRunning = false;
                cineTimer.cancel();
                cineTimer = null;
            }


            // Limited SW-1C and SA-1C probes at level 3 are reported and their frames are not
            // buffered.
            if ((AppSettings.getProbeName().startsWith("SW-1C") || AppSettings.getProbeName().startsWith("SA-1C"))&&AppSettings.isLimited()&& AppSettings.getLimitLevel()==3 ) {
                AppSettings.reportUnsupported();
                return;
            }
            // put in the cine buffer
            ListItem frame = new ListItem(fd);
            cineFrames.add(frame);
            // Beyond the loop count the oldest frame is dropped, so a count of 100 keeps the
            // newest 100.
            if (cineFrames.size() > AppSettings.cineLoopCount) {
                cineFrames.remove(0);
                boolean isRaw = fd instanceof RawData;
            }

            frameIndex = cineFrames.size() - 1;
            lastFrame = frame;

            BaseView oldView = currentView;


            // A PW frame's trace is collected from the shared channel cache, with the cache index
            // set first.
            if (fd.data.containsKey("pw_data")) {
                PwData pwd = (PwData) fd.data.get("pw_data");
                ChannelCache.getInstance().setIndex(pwd.index);
                frame.pwTrace = ChannelCache.getInstance().collect(pwd.dataBlocks);
            }

            showRecord(frame, cineFrames.size(), cineFrames.size(), true, 1);

            // A view change drops the buffer, this frame included.
            if (oldView != currentView) {
                updateButtonStates();
                cineFrames.clear();
            }


            // Views that do not allow steering turn it off on probes that support both steering
            // and dual mode.
            if (!currentView.allowsSteer()) {
                ProbeBase mProbe = ProbeListener.getInstance(null).getProbe();
                if (mProbe.supportsSteer() && mProbe.supportsDualMode()) {
                    ((BaseSettings) ProbeListener.getInstance(null).getScanMode()).setSteer(false, 0.0f, 0);
                }
            }

            // The side-bar thumbnail is redrawn after each frame.
            if (AppSettings.isSideBarShown()) {
                Bitmap bmp = BitmapUtil.capture(imageFrame);
                snapshotView.setImageBitmap(bmp);
            }
        }

        @Override
        public void onRun(boolean r) {
            if (exporting) {
                return; // not handle any message
            }

            // Running keeps the screen on and stops the countdown; stopping starts it.
            if (r) {
                frameCount = 0;
                setKeepScreenOn(true);
                setTimeoutEnabled(false);
            } else {
                setTimeoutEnabled(true);
            }

            frozen = r;

            //Run/Freeze键，触发了按钮的enable状态变更
            if (BaseView.getCurrent() != null) {

                if (frozen) {

                    // Running clears the cine buffer and the caches this view uses.
                    BaseView.getCurrent().setRunState(1);
                    // release the cine buffer
                    cineFrames.clear();
                    if (currentView.usesChannelStore()) {
                        ChannelStore.getInstance().reset();
                    }
                    if (currentView.writesChannelCache() || currentView.readsChannelCache()) {
                        ChannelCache.getInstance().clear();
                    }

                    //如果是vessel flow，调整他的PRF high
                    ProbeBase mProbe = ProbeListener.getInstance(null).getProbe();
                    // Zoom-area probes in scan mode 7 with more than four boards and a VesselFlow
                    // default mode set the high PRF from the preset on a ChartView, or on one
                    // inside the InfoPanel.
                    if (mProbe.supportsZoomArea()) {
                        DeviceState pSetting = (DeviceState) ProbeListener.getInstance(null).getScanMode();
                        if (pSetting != null && pSetting.getMode() == 7) {
                            if (((DeviceBase) ProbeListener.getInstance(null).getProbe()).params.boardCount > 4) {
                                String type = PresetStore.getInstance(null).getDefaultMode(mProbe.getType());
                                if (type.equals("VesselFlow"))  //VesselFlow 时用配置里的 bd_PRF 作为 PRF high，读取失败用 3
                                {
                                    if (BaseView.getCurrent() instanceof ChartView) {
                                        AppSettings.setPrfAuto(false);
                                        JSONObject json_data = PresetStore.getInstance(null).getModeConfig(mProbe.getType(), type);
                                        try {
                                            pSetting.setPrfHigh(Integer.parseInt(json_data.getString("bd_PRF")));
                                        } catch (JSONException e) {
                                            e.printStackTrace();

                                            pSetting.setPrfHigh(3);
                                        }

                                    } else if (BaseView.getCurrent() instanceof InfoPanel && (((InfoPanel) BaseView.getCurrent()).getInnerView() instanceof ChartView)) {
                                        AppSettings.setPrfAuto(false);
                                        JSONObject json_data = PresetStore.getInstance(null).getModeConfig(mProbe.getType(), type);
                                        try {
                                            pSetting.setPrfHigh(Integer.parseInt(json_data.getString("bd_PRF")));
                                        } catch (JSONException e) {
                                            e.printStackTrace();

                                            pSetting.setPrfHigh(3);
                                        }

                                    }
                                }
                            }
                        }
                    }


                    // 先切到 Color，稍后由 DelayedCommandThread 切到 PW
                    if (AppSettings.isAutoPwEnabled()) {
                        AppSettings.setExamType(AppSettings.ExamType.Color);
                        if (autoPlayTask != null) {
                            autoPlayTask.cancel();
                            autoPlayTask = null;
                        }
                        autoPlayTask = new DelayedCommandThread();
                        autoPlayTask.start();
                    }


                } else {

                    //运行方式：enable

                    ProbeBase mProbe = ProbeListener.getInstance(null).getProbe();
                    ScanMode pScanMode = ProbeListener.getInstance(null).getScanMode();
                    if (mProbe.supportsZoomArea()) {
                        DeviceBase pModel = (DeviceBase) mProbe;
                        // Stopping in scan mode 7, on boards above four or "UL-1E " models, adds a
                        // measurement to views that accept one.
                        if (pScanMode.getMode() == 7) {
                            if ((pModel.params.boardCount > 4) || ((pModel.modelCode.startsWith("UL-1E "))))
                            {
                                Measurement pView = new Measurement();
                                if (BaseView.getCurrent().acceptsMeasure()) {
                                    if (BaseView.getCurrent() instanceof com.calnozo.wirelessusg.usview.MeasurePanel || BaseView.getCurrent() instanceof ChartView || BaseView.getCurrent() instanceof com.calnozo.wirelessusg.usview.FocusPanel)
                                        currentView.addMeasure(pView);
                                    else if (BaseView.getCurrent() instanceof InfoPanel)
                                        ((InfoPanel) currentView).getInnerView().addMeasure(pView);
                                }
                            }
                        }
                    }

                    // The view is told the probe stopped.
                    BaseView.getCurrent().setRunState(0);
                }
            }
            updateButtonStates();
        }



        @Override
        public void onStop2() {
            super.onStop2();
            // The view is redrawn, then the probe's presets and default mode are reloaded as on
            // connect.
            BaseView.getCurrent().refresh();

            ProbeBase probe = ProbeListener.getInstance(null).getProbe();
            currentMode = probe.getType();
            if (currentMode.contains("_PA")) {
                currentMode = currentMode.substring(0, currentMode.indexOf("_PA"));
            }

            AppSettings.setProbeName(currentMode);

            List lst = PresetStore.getInstance(null).getPresets(probe.getType());

            if (lst != null) {

                selectedItems.clear();
                selectedItems.addAll(lst);

                String sModeName = PresetStore.getInstance(null).getDefaultMode(probe.getType());
                listAdapter.notifyDataSetChanged();

                actionButton.setVisibility(View.VISIBLE);
                actionButton.setEnabled(true);
                String modeName = listAdapter.getLocalizedString(sModeName);
                actionButton.setText(modeName);
                applyProbeMode(sModeName);
            } else {
                actionButton.setEnabled(false);
                actionButton.setVisibility(View.INVISIBLE);
            }

        }
    }
    private TextView titleText2;
    private Channel activeProbeInfo;
    ImageButton cineButton3;
    Button optionButton;
    private EditText edipText;

    /**
     * Registered with ScanManager when the bus reports state 2.
     */
    private class ScanListener implements ScanManager.ScanListener {

        @Override
        public void onNotice(Map map) {
            byte[] netData = (byte[]) map.get(Setting.SettingKey.MAGNETIC_CALIBRATION.toString());
            // The first 4 bytes of the calibration data are dropped and the rest go to Needle; the
            // key must be present with at least 4 bytes.
            byte[] dataS = new byte[netData.length - 4];
            System.arraycopy(netData, 4, dataS, 0, dataS.length);
            Needle.v(dataS);
        }

        @Override
        public void onDevices(List devices) {
            // A transducer change resets settings and reloads the presets on the UI thread.
            if (devices.contains(Setting.SettingKey.TRANSDUCER.toString())) {
                AppSettings.reset();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String prf0;
                        String modeName = AppSettings.getDeviceName();
                        List ms = PresetStore.getInstance(null).getPresets(modeName);
                        if (ms != null) {
                            selectedItems.clear();
                            selectedItems.addAll(ms);
                            prf0 = PresetStore.getInstance(null).getDefaultMode(modeName);
                            //刷新模式
                            listAdapter.notifyDataSetChanged();
                            actionButton.setVisibility(View.VISIBLE);
                            actionButton.setEnabled(true);
                            String str = listAdapter.getLocalizedString(prf0);
                            actionButton.setText(str);

                            applyProbeMode(prf0);
                        } else {
                            actionButton.setEnabled(false);
                            actionButton.setVisibility(View.INVISIBLE);
                        }
                        String probeName = modeName;
                        if (probeName.contains("_PA")) {
                            int index = probeName.indexOf("_PA");
                            probeName = probeName.substring(0, index);
                        }
                        AppSettings.setProbeName(probeName);
                        updateButtonStates();
                    }
                });
            }
            String modeNew = (String) devices.get(0);
            // The first key, unless "live", "mode" or "pw_focus", is kept for the retry timer; the
            // list must not be empty.
            if (!modeNew.equals("live") && !modeNew.equals("mode") && !modeNew.equals("pw_focus")) {
                synchronized (seenKeys) {
                    seenKeys.add((String) devices.get(0));
                }
            }
        }

        @Override
        public void onRawImage(DataSet dataSet) {
            // Needle data are handled on the calling thread, before the frame is posted.
            if (AppSettings.isNeedleEnabled()) {
                Map miscs = (Map) dataSet.data.get("miscs");
                if (miscs != null && miscs.containsKey("needle_data")) {
                    byte[] needleData = (byte[]) miscs.get("needle_data");
                    handleNeedleFrame(needleData);
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ListItem frame = new ListItem(dataSet);
                    // The oldest frame is dropped before adding, so the buffer holds at most the
                    // loop count.
                    if (cineFrames.size() >= AppSettings.cineLoopCount) {
                        cineFrames.remove(0);
                    }
                    // KW-1C split view in layout 3 is set to layout 2 and this frame is skipped.
                    if (AppSettings.getDeviceName().startsWith("KW-1C") && AppSettings.isSplitView()
                            && AppSettings.getLayoutMode() == 3) {
                        AppSettings.setLayoutMode(2);
                        return;
                    }
                    cineFrames.add(frame);
                    lastFrame = frame;
                    frameIndex = cineFrames.size() - 1;
                    if (dataSet.data.containsKey("pw_data")) {
                        PwData pwData = (PwData) dataSet.data.get("pw_data");
                        // The cache is updated with pwData.index before pwData.dataBlocks is collected, so
                        // the spectrum includes this frame's samples.
                        ChannelCache.getInstance().setIndex(pwData.index);
                        frame.pwTrace = ChannelCache.getInstance().collect(pwData.dataBlocks);
                    }
                    showRecord(frame, cineFrames.size(), cineFrames.size(), true, 1);
                    if (AppSettings.isSideBarShown()) {
                        Bitmap bitmap = BitmapUtil.capture(imageFrame);
                        snapshotView.setImageBitmap(bitmap);
                    }
                }
            });
        }

        @Override
        public void onEnabled(boolean enabled) {
            // The flag is set before the export check, so it tracks the probe even during export.
            frozen = enabled;
            if (exporting) {
                return;
            }

            final boolean freezeB = enabled;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (freezeB) {
                        setKeepScreenOn(true);
                        setTimeoutEnabled(false);
                    } else {
                        setTimeoutEnabled(true);
                    }
                    if (BaseView.getCurrent() != null) {
                        if (freezeB) {
                            BaseView.getCurrent().setRunState(1);
                            cineFrames.clear();
                            if (BaseView.getCurrent() instanceof AnglePanel) {
                                ChannelStore.getInstance().reset();
                            }
                            // Both checks are evaluated; the ChartView and the FocusPanel use the
                            // channel cache.
                            if ((BaseView.getCurrent() instanceof ChartView) | (BaseView.getCurrent() instanceof FocusPanel)) {
                                ChannelCache.getInstance().clear();
                            }
                            if (AppSettings.isExamActive()) {
                                // In PW with depth above 4 and a VesselFlow default mode, the PRF
                                // comes from "bd_PRF", falling back to 2 on a ChartView or 3
                                // inside the InfoPanel.
                                if (AppSettings.getExamType() == AppSettings.ExamType.PW && (AppSettings.getDepth() > 4)) {        //脉冲多普勒时
                                    String prf0 = PresetStore.getInstance(null).getDefaultMode(AppSettings.getDeviceName());
                                    if (!prf0.equals("VesselFlow")) {
                                        //只有血管流速测量中才执行自动PRF
                                    } else if (BaseView.getCurrent() instanceof ChartView) {
                                        AppSettings.setAutoMeasure(false);
                                        JSONObject jobj = PresetStore.getInstance(null).getModeConfig(AppSettings.getDeviceName(), prf0);
                                        int prf = 2;
                                        try {
                                            String sprf = jobj.getString("bd_PRF");
                                            prf = Integer.parseInt(sprf);

                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                        AppSettings.setPrf(prf);
                                    } else if (BaseView.getCurrent() instanceof InfoPanel) {
                                        if (((InfoPanel) BaseView.getCurrent()).getInnerView() instanceof ChartView) {
                                            AppSettings.setAutoMeasure(false);
                                            final JSONObject jobj = PresetStore.getInstance(null).getModeConfig(AppSettings.getDeviceName(), prf0);
                                            int prf = 3;
                                            try {
                                                String sprf = jobj.getString("bd_PRF");
                                                prf = Integer.parseInt(sprf);

                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                            AppSettings.setPrf(prf);
                                        }
                                    }
                                }
                                // Color active: Color now, PW 1.5 s later.
                                if (AppSettings.isColorActive()) {
                                    AppSettings.setExamType(AppSettings.ExamType.Color);
                                    if (autoPlayTask != null) {
                                        autoPlayTask.cancel();
                                        autoPlayTask = null;
                                    }
                                    autoPlayTask = new DelayedCommandThread();
                                    autoPlayTask.start();
                                }
                            }
                        } else {
                            if (AppSettings.isExamActive()) {
                                // Stopping in PW with depth above 4, or on "UL-1E" devices, adds a
                                // measure result.
                                if (AppSettings.getExamType() == AppSettings.ExamType.PW && (AppSettings.getDepth() > 4 || AppSettings.getDeviceName().startsWith("UL-1E"))) {
                                    MeasureResult measureResult = new MeasureResult();
                                    if (BaseView.getCurrent().acceptsMeasure()) {
                                        if (BaseView.getCurrent() instanceof MeasurePanel
                                                || BaseView.getCurrent() instanceof ChartView
                                                || BaseView.getCurrent() instanceof FocusPanel) {
                                            BaseView.getCurrent().addMeasure(measureResult);
                                        } else if (BaseView.getCurrent() instanceof InfoPanel) {
                                            InfoPanel panel = (InfoPanel) BaseView.getCurrent();
                                            BaseView child = panel.getInnerView();
                                            child.addMeasure(measureResult);
                                        }
                                    }
                                }
                            }
                            BaseView.getCurrent().setRunState(0);
                        }
                    }
                    updateButtonStates();
                }
            });

        }

        @Override
        public void onState(RouteInfo routeInfo) {

        }

        @Override
        public void onRunning(boolean running, Channel channel) {
            // The running flag is taken as the connection state, and settings are reset either
            // way.
            connected = running;
            AppSettings.reset();
            if (!running) {
                ChannelHolder.getInstance(null).setActive(true);
                AppSettings.setChannel(null);
            } else {
                activeProbeInfo = channel;
                AppSettings.setChannel(channel);
                ChannelCache.getInstance().configure(8, 4);
                LabeledSource ls = channel.getInfo();
                // "SL-6P" and "SL-5P" probes turn on magnetic reading and pass its value to
                // Needle.
                if (ls.getLabel().startsWith("SL-6P") || ls.getLabel().startsWith("SL-5P")) {
                    ToggleSetting2 ts = (ToggleSetting2) activeProbeInfo.getSetting(Setting.SettingKey.MAGNETIC_READ.toString());
                    ts.setValue(true);
                    Needle.z = ts.getValue4();
                }
            }
            // Polling stops once a probe reports.
            ScanManager.getInstance(null).stopPolling();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (running) {
                        LabeledSource ls = channel.getInfo();
                        filterPanel.setVisibility(View.VISIBLE);
                        infoPanel.setY(imageFrame.getHeight() - infoPanel.getHeight());
                        if (ls == null) {
                            deviceNameView.setText("");
                        } else {
                            List ms = PresetStore.getInstance(null).getPresets(AppSettings.getDeviceName());
                            String prf0 = PresetStore.getInstance(null).getDefaultMode(AppSettings.getDeviceName());
                            if (ms == null || prf0 == null) {
                                actionButton.setEnabled(false);
                                actionButton.setVisibility(View.INVISIBLE);
                            } else {
                                selectedItems.clear();
                                selectedItems.addAll(ms);
                                //刷新第2级模式
                                listAdapter.notifyDataSetChanged();
                                actionButton.setVisibility(View.VISIBLE);
                                actionButton.setEnabled(true);
                                String str = listAdapter.getLocalizedString(prf0);
                                actionButton.setText(str);

                                applyProbeMode(prf0);

                            }
                            deviceNameView.setText(ls.getLabel());
                            currentMode = AppSettings.getDeviceName();
                            if (currentMode.contains("_PA")) {
                                int index = currentMode.indexOf("_PA");
                                currentMode = currentMode.substring(0, index);
                            }
                            AppSettings.setProbeName(currentMode);
                        }

                        // A LIVE setting of ToggleSetting type locks the back button.
                        LiveSwitch isLive = (LiveSwitch) channel.getSetting(Setting.SettingKey.LIVE.toString());
                        if (isLive instanceof ToggleSetting) {
                            backButton.setImageResource(Icons.lockedIcon);
                            backButton.setEnabled(false);
                        }
                    } else {
                        deviceNameView.setText("");
                        backButton.setImageResource(Icons.normalIcon);
                        backButton.setEnabled(true);
                        connected = false;
                        frozen = false;

                        selectedItems.clear();
                        listAdapter.notifyDataSetChanged();
                        actionButton.setEnabled(false);
                        actionButton.setVisibility(View.INVISIBLE);
                        AppSettings.setProbeName("");
                    }
                    updateButtonStates();
                }
            });
        }

    }

    public class ImageExporter {

        public Bitmap captureScaledFrame(int startingFrame, int newWidth, int newHeight) {
            int frame = startingFrame;
            // An out-of-range frame returns null; otherwise the frame is shown without paging.
            if (frame >= 0 && frame < cineFrames.size()) {
                int sum = cineFrames.size();
                ListItem li = (ListItem) cineFrames.get(frame);
                int number = frame + 1;
                showRecord(li, cineFrames.size(), number, false, 1);
                Bitmap bitmap = BitmapUtil.capture(imageFrame);
                Matrix matrix = new Matrix();
                // The capture is scaled to the export size: 1000×700 to 1008×704.
                matrix.setScale((float) newWidth / imageFrame.getWidth(), (float) newHeight / imageFrame.getHeight());
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, imageFrame.getWidth(), imageFrame.getHeight(), matrix, false);
                exportPercent.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
                // Progress is one-based: frame 49 of 200 shows 25%.
                exportPercent.setText(number * 100 / sum + "%");
                return bitmap;
            }
            return null;
        }

        public void showExportDone(String mp4name) {
            // Export end returns the view to run state 0 and shows the current frame.
            currentView.setRunState(0);

            currentView.setFrameIndex(frameIndex + 1, cineFrames.size());
            badgeView.setVisibility(View.INVISIBLE);
            // Clearing the flag lets probe events through again.
            exporting = false;

            updateButtonStates();
            captureView.setEnabled(true);

            loadingBar.setVisibility(View.INVISIBLE);
            exportPercent.setVisibility(View.INVISIBLE);

            Context context = MainActivity.this;
            Toast t = Toast.makeText(context, context.getString(ResourceValues.EXPORT_DONE), Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }

    }
}
