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

import model.PwData;
import model.LimitStage;
import model.DataSet;
import model.BandData;
import model.ChannelStore;
import model.RawData;
import model.ColorData;
import app.probe2.AppPreferences;

import common.CompositeData;
import common.ListItem;
import app.settings.Layout;
import app.settings.ResourceIds;
import app.settings.Drawable;
import app.settings.ResourceValues;
import app.settings.BitmapUtil;
import network.ConfigResult;
import network.Pinger;
import network.PrefKeys;
import cache.DataCache;
import cache.FrameBuffer;
import dialog.LoadingDialog;
import adapter.ListAdapter;

/*  MainActivity — Primary Activity  */
public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    // Waits 1.5 s, then switches back to PW unless cancelled
    private class DelayedCommandThread extends Thread {
        private boolean cancelled = false;

        public DelayedCommandThread() {
        }

        /**
         * This only sets a flag and never interrupts the sleep, so the thread always lives for the
         * full 1.5 s.
         */
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            super.run();
            try {
                // An interrupt only ends the wait early; the switch to PW still happens unless
                // cancel() was called first.
                sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The flag is only checked once, after the wait, so cancel() has an effect only if it
            // is called within the 1.5 s.
            if (!cancelled) {
                AppSettings.selectMode(AppSettings.ExamType.PW);
            }
        }
    }

    // ── Countdown timer (15 minutes) ──
    protected class TimeoutThread extends Thread {
        boolean running = true;

        public TimeoutThread() {
        }

        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            int seconds = 0;
            boolean stillRunning;
            // The loop counts whole seconds up to 900 (15 minutes), so cancel() is noticed within
            // about one second.
            while (true) {
                // The flag is copied before the test so that the check below tells a cancelled run
                // from one that reached 900 seconds.
                stillRunning = running;
                if (!stillRunning || seconds >= 900) {
                    break;
                }
                try {
                    // wait one second
                    sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                seconds++;
            }

            // Only a countdown that ran out posts 10007, which reports the connection as lost; a
            // cancelled one ends silently.
            if (stillRunning) {
                Message msg = new Message();
                msg.what = 10007;
                messageHandler.sendMessage(msg);
            }
        }
    }

    public static MainActivity instance;
    static ListItem currentRecord;
    static String selectedName;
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
    private MenuListAdapter menuAdapter;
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
    private DeviceScanCallback scanCallback;
    private EditText hospitalInput;
    ImageButton modeButton;
    private ConnectListener connectListener;
    private EditText doctorInput;
    ImageButton colorButton;
    private Channel activeChannel;
    private EditText departmentInput;
    ImageButton pwButton;
    private MenuListAdapter presetAdapter;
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
    Button deleteButton;
    private int selectedPreset;
    private TextView wifiStatusText;
    USButton playButton;
    private long lastClickTime;
    private LinearLayout wifiList;
    USButton pauseButton;
    private boolean exitPending;
    private Button scanButton;
    Button patientButton;
    private ListAdapter folderAdapter;
    private ImageView magnifierView;
    Button reportButton;
    private ListAdapter fileAdapter;
    private DelayedCommandThread autoPlayTask;
    Button browseButton;
    private TextView folderTitle;
    private float scaleFactor;
    Button shareButton;
    private TextView fileCountText;
    ImageView leftIndicator;
    Button clearButton;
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
    private PopupWindow loadingPopup;
    TextView velocityText;
    TextView doctorText;
    TextView heartRateText;
    TextView ageValueText;
    private Timer pingTimer;
    com.calnozo.wirelessusg.usview.BaseView currentView;
    TextView sinceText;
    private View resultView;
    private DataSet colorDataSet;
    TextView hintText2;
    private PopupWindow resultPopup;
    private PopupWindow searchPopup;
    ArrayList imageList = new ArrayList();
    int imageIndex = 0;
    ArrayList replayList = new ArrayList();    // full cine frame list
    int frameIndex = 0;
    PatientInfo patientInfo = new PatientInfo();
    boolean frozen = false;
    boolean connected = false;
    boolean cineRunning = false;
    boolean isPaused = false;
    boolean exporting = false;
    private List deviceList = new ArrayList();  // probe / device list
    private String currentPath = "";
    private List folderList = new ArrayList();
    private List fileList = new ArrayList();
    private boolean firstLaunch = true;
    private int pageIndex = 0;
    private int pageCount = 0;
    private boolean pinging = false;
    private boolean saving = false;
    private List wifiNetworks = new ArrayList();
    private final Set seenKeys = new HashSet();
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 8193: // previous frame
                    // Stepping stops at the first frame; frameIndex stays 0 and nothing is
                    // redrawn.
                    if (frameIndex <= 0) {
                        return;
                    }
                    frameIndex--;
                    showRecord((ListItem) replayList.get(frameIndex), replayList.size(), frameIndex + 1, true, 2);
                    break;
                case 8194: // next frame
                    // Stepping stops at the last frame, so an empty replay list never reaches
                    // get().
                    if (frameIndex >= replayList.size() - 1) {
                        return;
                    }
                    frameIndex++;
                    showRecord((ListItem) replayList.get(frameIndex), replayList.size(), frameIndex + 1, true, 2);
                    break;
                // Switches the info panel to scan mode 1. Frames captured in the other mode are
                // dropped, but only while cine is running and the mode actually changes.
                case 8196:
                    if (com.calnozo.wirelessusg.usview.BaseView.getCurrent()
                            == com.calnozo.wirelessusg.usview.InfoPanel.getInstance(null)) {
                        // The buffer that is cleared depends on the inner view: AnglePanel uses
                        // ChannelStore and FocusPanel uses FrameBuffer.
                        if (cineRunning && com.calnozo.wirelessusg.usview.InfoPanel.getInstance(null).getScanMode() != 1) {
                            replayList.clear();
                            if (com.calnozo.wirelessusg.usview.InfoPanel.getInstance(null).getInnerView()
                                    instanceof com.calnozo.wirelessusg.usview.AnglePanel) {
                                ChannelStore.getInstance().clear();
                            }
                            if (com.calnozo.wirelessusg.usview.InfoPanel.getInstance(null).getInnerView()
                                    instanceof com.calnozo.wirelessusg.usview.FocusPanel) {
                                FrameBuffer.getInstance().clear();
                            }
                        }
                        com.calnozo.wirelessusg.usview.InfoPanel.getInstance(null).setScanMode(1);
                    }
                    break;
                // This mirrors 8196 for scan mode 0.
                case 8197:
                    if (com.calnozo.wirelessusg.usview.BaseView.getCurrent()
                            == com.calnozo.wirelessusg.usview.InfoPanel.getInstance(null)) {
                        if (cineRunning && com.calnozo.wirelessusg.usview.InfoPanel.getInstance(null).getScanMode() != 0) {
                            replayList.clear();
                            if (com.calnozo.wirelessusg.usview.InfoPanel.getInstance(null).getInnerView()
                                    instanceof com.calnozo.wirelessusg.usview.AnglePanel) {
                                ChannelStore.getInstance().clear();
                            }
                            if (com.calnozo.wirelessusg.usview.InfoPanel.getInstance(null).getInnerView()
                                    instanceof com.calnozo.wirelessusg.usview.FocusPanel) {
                                FrameBuffer.getInstance().clear();
                            }
                        }
                        com.calnozo.wirelessusg.usview.InfoPanel.getInstance(null).setScanMode(0);
                    }
                    break;
                case 10002:
                    updateButtonStates();
                    break;
                case 10003: {
                    // msg.obj must be an Integer index into replayList; it is not range-checked
                    // here.
                    int index = (Integer) msg.obj;
                    showRecord((ListItem) replayList.get(index), replayList.size(), index + 1, true, 2);
                    break;
                }
                case 100030:
                    // Passing the list size as both index and end puts the view on the last frame.
                    currentView.setFrameIndex(replayList.size(), replayList.size());
                    currentView.setDisplayMode(0);
                    currentView.setLargeScreen(isLargeScreen(MainActivity.this));
                    break;
                case 10007:
                    onConnectionChanged(false);
                    break;
                case 10008: { // network settings saved
                    if (loadingPopup != null) {
                        loadingPopup.dismiss();
                        loadingPopup = null;
                    }
                    // code 0 means the save failed; any other value shows the returned address and
                    // detail.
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
                    // The typed address, subnet, gateway and DNS are stored whether or not the
                    // save succeeded.
                    saveNetworkConfig(addressInput.getText().toString(),
                            subnetInput.getText().toString(),
                            gatewayInput.getText().toString(),
                            dnsInput.getText().toString());
                    // Clearing the flag here allows a new save request once the result is on
                    // screen.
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
                    if (loadingPopup != null) {
                        loadingPopup.dismiss();
                        loadingPopup = null;
                    }
                    Pinger.Result result = (Pinger.Result) msg.obj;
                    // && binds tighter than ||. The host counts as reachable on exit code 0, or on
                    // non-empty output without "100% packet loss".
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
                        // Only a reachable host is remembered as the default ping target.
                        AppPreferences.getInstance(null).put(PrefKeys.pingHost, result.address);
                    } else {
                        icon.setImageResource(Drawable.ic_failed);
                        text.setText(getString(ResourceValues.ping_failed) + " " + result.address);
                    }
                    // Clearing the flag here allows a new ping once the result is on screen.
                    pinging = false;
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
                case 10010:
                    // The null check makes a repeated 10010 harmless, for example when two delayed
                    // closes overlap.
                    if (resultPopup != null) {
                        resultPopup.dismiss();
                        resultPopup = null;
                    }
                    break;
                case 10014:
                    if (loadingPopup != null) {
                        loadingPopup.dismiss();
                        loadingPopup = null;
                    }
                    // The file list is refreshed only after the loading popup is gone.
                    fileAdapter.notifyDataSetChanged();
                    break;
                case 10015:
                    if (loadingPopup != null) {
                        loadingPopup.dismiss();
                        loadingPopup = null;
                    }
                    break;
                case 10016: {
                    if (loadingPopup != null) {
                        loadingPopup.dismiss();
                        loadingPopup = null;
                    }
                    String text = (String) msg.obj;
                    Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 10017: { // show magnified area around the touch point
                    // The sender must put the touch point under the keys "HIT_X" and "HIT_Y"; a
                    // missing key reads as 0.
                    Bundle data = msg.getData();
                    float hitX = data.getFloat("HIT_X");
                    float hitY = data.getFloat("HIT_Y");
                    // The whole root layout is captured each time, so the magnifier shows overlays
                    // as well as the image.
                    Bitmap bitmap = BitmapUtil.enlarge(
                            BitmapUtil.cropAround(BitmapUtil.capture(rootLayout), hitX, hitY));
                    magnifierView.setVisibility(View.VISIBLE);
                    magnifierView.setImageBitmap(bitmap);
                    break;
                }
                case 10018:
                    magnifierView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };
    private int connectAttempts = 0;
    protected TimeoutThread countdownThread = null;
    final int initialMode;
    private List deviceEntries;

    public static boolean isLargeScreen(Context ctx) {
        // Masking keeps only the size bits, so both large and xlarge screens count as large.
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
        BandData b = (BandData) src.params.get("b_data"); // B-mode params
        ColorData color = (ColorData) src.params.get("color_data"); // color params
        LimitStage power = (LimitStage) src.params.get("power_data"); // power-Doppler params
        PwData pw = (PwData) src.params.get("pw_data"); // pulsed-wave params
        // The branches below are checked in order. The single-view setting wins over everything,
        // then RawData, then the composite setting, then PW, then color, then power, and plain
        // B-mode comes last.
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

            // In composite mode PW frames are cached only once the replay list holds more than 15
            // frames.
            if (src.params.containsKey("pw_data") && replayList.size() > 15) {
                DataCache.getInstance().setAppend(doPage);
                DataCache.getInstance().add(src);
            }

            mixed = new CompositeData(src);

            if (src instanceof CompositeData) {
                mixed = (CompositeData) src;
            } else {

                // colorDataSet and depthData keep their values across calls. A record with no
                // color or power data therefore reuses the last one seen, and color and power
                // replace each other.
                if (color != null) {
                    colorDataSet = src;
                    depthData = null;
                    // When color or power data is present, the PW params of this record are
                    // dropped from the composite.
                    pw = null;
                } else if (power != null) {
                    depthData = src;
                    colorDataSet = null;
                    pw = null;
                } else if (pw == null) {
                    pw = null;
                }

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
                AppSettings.selectMode(AppSettings.ExamType.Color);

                // Any pending switch back is cancelled first, so quick scale changes leave only
                // the newest 1.5 s delay running.
                if (autoPlayTask != null) {
                    autoPlayTask.cancel();
                    autoPlayTask = null;
                }

                autoPlayTask = new DelayedCommandThread();
                autoPlayTask.start();

                // Storing the new scale stops the same scale from triggering the switch again on
                // the next frame.
                scaleFactor = b.scale;
            }

            // measure panel
            currentView = com.calnozo.wirelessusg.usview.MeasurePanel.getInstance(MainActivity.this, false, false);
        } else if (pw != null) {

            DataCache.getInstance().setAppend(doPage);
            DataCache.getInstance().add(src);

            // In dual PW mode FocusPanel is used; otherwise ChartView is used.
            if (pw.dual) {
                currentView = com.calnozo.wirelessusg.usview.FocusPanel.getInstance(MainActivity.this, false, false);
            } else {
                currentView = com.calnozo.wirelessusg.usview.ChartView.getInstance(MainActivity.this, false, false);
            }
        } else if (color != null) {

            if (!color.dual) {
                currentView = com.calnozo.wirelessusg.usview.ColorPanel.getInstance(MainActivity.this, false, false);
                colorDataSet = src;
                depthData = null;
            } else {
                currentView = com.calnozo.wirelessusg.usview.DualProbeView.getInstance(MainActivity.this, false, false);
            }
        } else if (power == null) {

            // Reached only when there is no PW, color or power data. b_data must then be present.
            if (b.showDepth) {
                currentView = com.calnozo.wirelessusg.usview.DepthPanel.getInstance(MainActivity.this, false, false);
            } else {
                currentView = com.calnozo.wirelessusg.usview.GainPanel.getInstance(MainActivity.this, false, false);
            }
        } else if ( !power.dual ){

            currentView = com.calnozo.wirelessusg.usview.ColorPanel.getInstance(MainActivity.this, false, false);
            colorDataSet = null;
            depthData = src;

        } else {
            currentView = com.calnozo.wirelessusg.usview.DualProbeView.getInstance(MainActivity.this, false, false);
        }

        // apply DataSet to view
        if (currentView != null) {

            com.calnozo.wirelessusg.usview.BaseView.show(rootLayout, currentView);

            // set data
            if ( AppSettings.useCompositeView() )
            {
                // The record itself is replaced by the composite, so later redraws of this record
                // skip the rebuild.
                if ( mixed != null ) {
                    rec.data = mixed;
                }
            }

            currentView.setRecord(rec);
            currentView.setHandler(messageHandler);
            currentView.setInfo(rec.info);

            currentView.setFrameIndex(index, listEnd);
            currentView.setDisplayMode(mode);

            currentView.setLargeScreen(isLargeScreen(MainActivity.this));
        }

        // Changing panels drops the replay list, so frame stepping never crosses into data meant
        // for another view.
        if (previousView != currentView)
        {
            replayList.clear();

            updateButtonStates();
        }
    }

    private void captureScreen() {
        int versionCode = Build.VERSION.SDK_INT;
        // Up to API 28 writing the image needs storage permission. Without it, only the request
        // (code 10012) is made and nothing is captured on this call.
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

        // The capture control is disabled and the exporting flag is set before export starts,
        // which blocks a second capture while one is running.
        captureView.setEnabled(false);

        Bitmap bitmap = BitmapUtil.capture(imageFrame);
        badgeView.setImageBitmap(bitmap);
        badgeView.setVisibility(View.VISIBLE);

        exporting = true;
        updateButtonStates();

        // export
        ImageExporter ie = new ImageExporter();
        ImageSaver saver = ImageSaver.getInstance();
        saver.setListener(ie);

        // round the frame size to a multiple of 16
        int width = (imageFrame.getWidth() + 8) / 16 * 16;
        int height = (imageFrame.getHeight() + 8) / 16 * 16;

        int heartRate = computeHeartRate();
        saver.export(this, replayList.size(), width, height, heartRate);
    }

    private void clearOverlay() {
    }

    private void showDeviceInfo(PatientInfo patient) {
        deviceNameText.setText(getString(ResourceValues.label_name) + patient.getName());
        selectedName = patient.getName();
        deviceDescText.setText(getString(ResourceValues.label_id) + patient.getPatientId());

        // Any sex value other than 1 is shown as female.
        if (patient.getSex() == 1)
            doctorText.setText(getString(ResourceValues.label_gender) +
                    getString(ResourceValues.gender_male));
        else
            doctorText.setText(getString(ResourceValues.label_gender) +
                    getString(ResourceValues.gender_female));

        hintText2.setText(patient.hospital);


        // The device and probe lines are shown only when requested; this method never hides the
        // panel again.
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
        int year = calendar.get(Calendar.YEAR) - c0.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) - c0.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH) - c0.get(Calendar.DAY_OF_MONTH);
        // One year is subtracted when this year's birthday has not come yet. For example, a birth
        // month one later than the current month gives a year difference of 24, shown as age 23.
        if (month < 0 || (month == 0 && day < 0))
            year -= 1;

        ageValueText.setText(getString(ResourceValues.label_age) + year);

        if (patient.dirty) {
            Date due = patient.dob;
            // The millisecond difference is cut to whole days, so partial days are dropped.
            long diffDays = (now.getTime() - due.getTime()) / 1000 / 60 / 60 / 24;

            // elapsed time as weeks and days
            int days = (int) (diffDays / 7);
            int hours = (int) (diffDays % 7);

            sinceText.setVisibility(View.VISIBLE);
            sinceText.setText(getString(ResourceValues.label_gestation) +
                    days + "w" + hours + "d");
        }
    }


}
