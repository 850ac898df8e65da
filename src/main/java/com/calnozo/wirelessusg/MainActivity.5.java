package com.calnozo.wirelessusg;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sonoptek.jni.VesselFlow;
import com.sonoptek.magneticpositiondemo.jni.Needle;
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
import com.calnozo.wirelessusg.usview.AnglePanel;
import com.calnozo.wirelessusg.usview.BaseView;
import com.calnozo.wirelessusg.usview.BiopsyGuideView;
import com.calnozo.wirelessusg.usview.ChartView;
import com.calnozo.wirelessusg.usview.ColorPanel;
import com.calnozo.wirelessusg.usview.DualProbeView;
import com.calnozo.wirelessusg.usview.InfoPanel;
import com.calnozo.wirelessusg.usview.USBiopsyView;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.DicomItem;
import adapter.FileItem;
import adapter.ItemView;
import adapter.ListAdapter;
import body.BodyParts;
import cine.GuideOverlay;
import com.calnozo.wirelessusg.ProbeListener;
import common.CurveFilter;
import app.settings.Drawable;
import common.FrameData;
import app.settings.Layout;
import common.LoopListener;
import common.Permissions;
import common.ResourceColors;
import app.settings.ResourceIds;
import app.settings.ResourceValues;
import app.settings.StudyConfig;
import config.ProbeConfig;
import dicom.DicomClient;
import dicom.DicomListener;
import dicom.Pinger;
import dicom.UploadResult;
import app.probe.BeamSteering;
import param.ParamNames;
import param.ParamSet;
import probe.ChannelStore;
import probe.ProbeConnection;
import probe.RawDataFrame;
import app.probe2.AppPreferences;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public static MainActivity instance;
    static FrameData lastFrame;
    private ProbeConnection spareConnection;
    TextView depthText;
    private EditText passwordEdit;
    View topBar;
    TextView gainText;
    LinearLayout toolLayout;
    LinearLayout controlPanel;
    private int screenMode;
    View dialogView;
    private View settingsView;
    PopupWindow menuPopup;
    private PopupWindow settingsPopup;
    boolean isPaused;
    private TextView statusText;
    FrameLayout imageFrame;
    private LinearLayout listLayout;
    LinearLayout rootLayout;
    private LinearLayout bodyLayout2;
    ImageView previewImage;
    PopupWindow helpPopup;
    TextView modeText;
    View bottomBar;
    private View contentView;
    ImageView batteryIcon;
    PopupWindow modePopup;
    private PopupWindow confirmPopup;
    private ImageView overlayImage;
    ImageButton freezeButton;
    View modeView;
    private LinearLayout lineLayout;
    ImageView wifiIcon;
    PopupWindow activePopup;
    private LinearLayout bodyLayout3;
    ImageButton saveButton;
    View guideView;
    private LinearLayout bodyLayout4;
    USButton gainUpButton;
    PopupWindow guidePopup;
    private TextView valueText;
    USButton gainDownButton;
    Timer cineTimer;
    private TextView hintText;
    ImageButton playButton;
    ImageView recordIcon;
    private TextView channelTitle2;
    ImageButton prevButton;
    ProgressBar progressBar;
    private EditText colorInput;
    ImageButton nextButton;
    private EditText passwordInput2;
    ImageButton measureButton;
    private TextListAdapter listAdapter;
    private EditText channelInput;
    ImageButton clearButton;
    private EditText ipInput;
    ImageButton patientButton;
    private Button actionButton;
    private EditText fourthInput;
    ImageButton settingsButton;
    private View dropdownView;
    private EditText emailInput;
    ImageButton modeButton;
    private PopupWindow dropdownPopup;
    private EditText dnsInput;
    ImageButton gainButton;
    private MainReceiver mainReceiver;
    private EditText ipInput2;
    ImageButton depthButton;
    private EditText macInput2;
    ImageButton focusButton;
    private ParamSet activeProbeInfo;
    private EditText addressInput;
    ImageButton zoomButton;
    private TextListAdapter bodyAdapter;
    ImageButton colorButton;
    private View bannerView2;
    ImageButton pwButton;
    private PopupWindow detailPopup;
    private PopupWindow channelPopup;
    ImageButton guideButton;
    private Button fifteenthButton;
    ImageButton recordButton;
    private Button connectButton;
    Button dynamicRangeButton;
    private Button disconnectButton;
    Button harmonicButton;
    private int currentMode2;
    private TextView channelTitle;
    USButton depthUpButton;
    private long lastClickTime;
    private LinearLayout bodyPanel;
    USButton depthDownButton;
    private boolean isRecording;
    private Button oText;
    Button compareButton;
    private ListAdapter fileListAdapter;
    private ImageView logoImage;
    Button steerButton;
    private ListAdapter configStore;
    private CommandThread commandThread;
    Button prfButton;
    private TextView dateLabel;
    private float touchX;
    Button baselineButton;
    private TextView dateLabelTwo;
    ImageView arrowView;
    private LinearLayout bodyLayout;
    ImageView sideImage;
    private EditText passwordInput;
    ImageView snapshotView;
    Button downButton;
    private EditText dataInput;
    Button nText;
    private EditText dateEdit;
    private EditText macInput;
    TextView frequencyText;
    private float scaleFactor;
    private EditText accessionEdit;
    TextView probeText;
    private View busyView;
    TextView batteryText;
    private PopupWindow busyPopup;
    private Timer refreshTimer;
    BaseView currentView;
    private View alertView;
    private ProbeConnection probeConnection;
    private PopupWindow alertPopup;
    private PopupWindow contextPopup;
    ArrayList savedImages = new ArrayList<>();
    int imageIndex = 0;
    ArrayList cineFrames = new ArrayList<>();
    int frameIndex = 0;
    PatientInfo patientInfo = new PatientInfo();
    boolean saving = false;
    boolean connected = false;
    boolean frozen = false;
    boolean cineRunning = false;
    boolean measuring = false;
    private List probeList = new ArrayList<>();
    private String probeName = "";
    private List deviceList = new ArrayList<>();
    private List channelListExtra = new ArrayList<>();
    private boolean autoRefresh = true;
    private int frameIndexA = 0;
    private int frameIndexB = 0;
    private boolean busyFlag = false;
    private boolean exporting = false;
    private List bodyPartNames = new ArrayList<>();
    private final Set pendingIds = new HashSet<>();

    // Receives worklist query results and passes them to the handler
    private class DicomReceiverListener implements DicomListener {

        /**
         * Called with each worklist match and possibly with null. A null still posts 10014, so the
         * handler refreshes even when there are no results.
         */
        @Override
        public void onResult(Attributes dicom) {
            if (dicom != null) {
                DicomItem dicomItem = new DicomItem();
                dicomItem.selected = false;
                dicomItem.attributes = dicom;
                channelListExtra.add(dicomItem);
            }
            Message msg = messageHandler.obtainMessage();
            msg.what = 10014;
            messageHandler.sendMessage(msg);
        }

        @Override
        public void onError(Exception ex) {
            // msg.obj carries the exception's localized message, which may be null.
            Message msg = messageHandler.obtainMessage();
            msg.what = 10016;
            msg.obj = ex.getLocalizedMessage();
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == ResourceIds.autoOptimizeButton) {
            AppState.setAutoOptimize(!AppState.isAutoOptimize());
            if (AppState.isAutoOptimize()) {
                previewImage.setBackgroundResource(Drawable.autoOptimizeOn);
            } else {
                InfoPanel.getInstance(null).reset();
                previewImage.setBackgroundResource(Drawable.autoOptimizeOff);
            }
        } else if (viewId == ResourceIds.tgcButton) {
            dialogView = getLayoutInflater().inflate(Layout.tgcPopup, null, false);
            if (isLargeScreen(this)) {
                // The TGC panel takes 20% of the root width on large screens and 30% otherwise, at
                // full root height. A 1000 px wide root gives 200 or 300 px.
                menuPopup = new PopupWindow(dialogView, (int) (rootLayout.getWidth() * 0.2f), rootLayout.getHeight(), true);
            } else {
                menuPopup = new PopupWindow(dialogView, (int) (rootLayout.getWidth() * 0.3f), rootLayout.getHeight(), true);
            }

            int[] location = new int[2];
            rootLayout.getLocationOnScreen(location);
            // The y offset is the root's top on screen, so the panel starts where the root starts
            // rather than under any bar above it.
            menuPopup.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 0, location[1]);

            dialogView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // a touch outside the popup closes it
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        float x = event.getX();
                        float y = event.getY();
                        // x and y are relative to dialogView, so anything below 0 or past the
                        // popup size is outside it. Returning false lets the sliders still receive
                        // the touch.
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
            // Each slider runs 0 to 255; the reset button puts all eight at 127.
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
            // setProgress calls onProgressChanged on this activity for every slider. isPaused is
            // false while the stored TGC values load and true once they are in. Without a
            // connected probe the sliders keep their default progress.
            if (AppState.isProbeConnected())
            {
                isPaused = false;
                brightnessSeek.setProgress(AppState.getTgc(0));
                contrastSeek.setProgress(AppState.getTgc(1));

                satSeek.setProgress(AppState.getTgc(2));
                hueSeek.setProgress(AppState.getTgc(3));
                crSeek.setProgress(AppState.getTgc(4));
                cbSeek.setProgress(AppState.getTgc(5));
                clearnessSeek.setProgress(AppState.getTgc(6));
                hemoSeek.setProgress(AppState.getTgc(7));
                isPaused=true;
            }
            Button reset = dialogView.findViewById(ResourceIds.tgcResetButton);
            reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each setProgress here also reaches onProgressChanged, one slider at a time
                    // in this order.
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
            // Both branches open the Wi-Fi settings. From Android O on, the location permission is
            // checked first, and a refusal returns without opening anything.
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
            // Up to API 28, reading study files needs storage permission. The request asks for
            // read and write with code 10013 and returns, so this click does not open the popup.
            if ((Build.VERSION.SDK_INT <= 28) && !Permissions.has(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE})) {
                Permissions.request(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10013);
                return;
            }
            bannerView2 = View.inflate(this, Layout.worklistPopup, null);
            detailPopup = new PopupWindow(bannerView2, (int)(350.0f* MyApplication.getDensity()), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            detailPopup.setTouchable(true);
            // A background drawable plus outside-touchable lets the popup see outside touches. The
            // interceptor consumes them (returns true), so an outside tap only hides the keyboard
            // and the popup stays open.
            detailPopup.setBackgroundDrawable(new BitmapDrawable());
            detailPopup.setOutsideTouchable(true);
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
                    // For local files isRecording is the select-all state. Toggling it selects or
                    // deselects every file at once.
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

            // Every time the popup opens, select-all starts off and its row stays hidden until the
            // local tab is chosen.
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
                    // Results from the previous query are dropped first. New entries are appended
                    // by DicomReceiverListener as they arrive.
                    channelListExtra.clear();
                    final String password = passwordInput.getText().toString();
                    final String dataInput1 = dataInput.getText().toString();
                    final String date = dateEdit.getText().toString();
                    final String mac = macInput.getText().toString();
                    final String accession = accessionEdit.getText().toString();

                    // An empty worklist host stops here, before the busy popup is shown, so no
                    // busy popup is left behind.
                    if(StudyConfig.worklistHost.isEmpty())
                    {
                        Toast.makeText(MainActivity.this,getResources().getString(ResourceValues.addressEmpty), Toast.LENGTH_LONG).show();
                        return;
                    }

                    busyView = View.inflate(MainActivity.this, Layout.busyDialog, null);
                    busyPopup = new PopupWindow(busyView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
                    busyPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

                    // A port that does not parse, including an empty one, is passed as 0.
                    int connectPort_ = 0;
                    try {
                        connectPort_ = Integer.parseInt(StudyConfig.worklistPort);
                    } catch (Exception ex) {
                    }
                    final int connectPort = connectPort_;
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            // busyFlag stays set while the ping runs, so the ping test buttons
                            // return early during that time.
                            busyFlag = true;
                            Pinger.Result extra = Pinger.ping(StudyConfig.worklistHost);
                            // unreachable only when the ping failed and got no reply
                            int ret = (extra.exitCode != 0 && (extra.output.isEmpty() || extra.output.indexOf("100% packet loss") != -1)) ? 0 : 1;
                            busyFlag = false;
                            // An unreachable host posts 10009 with the ping result and sends no
                            // query; the busy popup stays until the handler acts.
                            if (ret == 0) {
                                Message msg = new Message();
                                msg.what = 10009;
                                msg.obj = extra;
                                messageHandler.sendMessage(msg);
                                return;
                            }
                            DicomClient.queryWorklist(MainActivity.this, StudyConfig.worklistHost, connectPort, StudyConfig.worklistAeTitle, StudyConfig.getLocalAeTitle(), password, dataInput1, date, mac, accession, new DicomReceiverListener());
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
                    // autoRefresh true marks the worklist tab. The item click handler and the
                    // dismiss listener both branch on it. Switching back clears every worklist
                    // selection.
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
                    // The local tab rebuilds the file list from the saved local filter each time
                    // it is shown.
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

                    filterDcmFiles(dateEdit.getText().toString(), dataInput.getText().toString(), passwordInput.getText().toString(), accessionEdit.getText().toString());
                    list.setAdapter(fileListAdapter);
                    fileListAdapter.notifyDataSetChanged();
                }
            });
            fileListAdapter = new ListAdapter(this) {
                @Override
                public void convert(ItemView itemView, Object item) {
                    bind(itemView, (FileItem) item);
                }

                public void bind(ItemView itemView, FileItem deviceItem) {
                    String path = deviceItem.path;
                    // A null path leaves the title and subtitle as they were in the recycled row.
                    // Only the check icon is always updated.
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
                            AbstractList datasetList = attributes.getSequence(Tag.ScheduledProcedureStepSequence);
                            // Each entry must carry a ScheduledProcedureStepSequence with at least
                            // one item. Only its first item supplies the start date and the
                            // physician.
                            String startDate = ((Attributes) datasetList.get(0)).getString(Tag.ScheduledProcedureStepStartDate);
                            String patientID = attributes.getString(Tag.PatientID);
                            String patientName = attributes.getString(Tag.PatientName);
                            String physician = ((Attributes) datasetList.get(0)).getString(Tag.ScheduledPerformingPhysicianName);
                            // The four values are joined with "_". A missing attribute appears as
                            // the text null, because of string concatenation.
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
            list.setAdapter(configStore);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (autoRefresh) { // worklist entries
                        if (i > channelListExtra.size())
                            return;
                        // A second click on the same position within 500 ms opens the entry. It
                        // returns before toggling, so the first click's selection state is kept.
                        if (currentMode2 == i && System.currentTimeMillis() - lastClickTime < 500L) {
                            // double click opens the entry
                            showDicomDetail((DicomItem) channelListExtra.get(i));
                            return;
                        }
                        currentMode2 = i;
                        DicomItem clicked = (DicomItem) channelListExtra.get(i);
                        clicked.selected = !clicked.selected;
                        // Entries that carry attributes are single-select: every other entry is
                        // cleared. Together with the view button taking the first selected entry,
                        // at most one worklist entry is opened.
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
                        // While select-all is on, every item is selected, so this click just
                        // deselected one. Select-all is therefore turned off without rescanning.
                        if (isRecording) {
                            isRecording = false;
                            recordingButton.setBackgroundResource(Drawable.checkOff);
                        } else {
                            // Select-all turns on only when every file is selected. The scan stops
                            // at the first unselected item, and reaching the last index while all
                            // are selected sets the flag. With 3 files all selected, k reaches 2
                            // and the check icon turns on. An empty list leaves it off.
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
                    // The local names accession and mac are swapped relative to their fields. Each
                    // setter still gets the field it was loaded from: macInput goes to the query
                    // MAC and accessionEdit to the query accession. The local branch has no MAC
                    // setter, because the local tab never loads macInput.
                    final String date1 = dateEdit.getText().toString();
                    final String accession = macInput.getText().toString();
                    final String data = dataInput.getText().toString();
                    final String password1 = passwordInput.getText().toString();
                    final String mac = accessionEdit.getText().toString();
                    // autoRefresh records which tab was last shown. The field values are stored
                    // under the worklist query keys or the local filter keys accordingly, so each
                    // tab reloads its own values next time.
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
                    // Closing the worklist popup also removes a busy popup left by a query still
                    // in flight.
                    if (busyPopup != null) {
                        busyPopup.dismiss();
                        busyPopup = null;
                    }
                }
            });
        }else if(viewId == ResourceIds.storeTestButton) { // ping the store host
            if (busyFlag)
                return;
            final String addr = emailInput.getText().toString();
            if (addr.isEmpty()) {
                Toast.makeText(MainActivity.this,getResources().getString(ResourceValues.addressEmpty), Toast.LENGTH_LONG).show();
                return;
            }
            // busyFlag is set before the threads start, and nothing in this branch clears it.
            // Further test clicks return at the guard above until it is reset elsewhere.
            busyFlag = true;
            busyView = View.inflate(MainActivity.this, Layout.busyDialog, null);
            busyPopup = new PopupWindow(busyView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            busyPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Two messages reach the handler for one test. One is 10015, posted six
                    // seconds after the start whatever the ping does. The other is 10009 with the
                    // ping result, posted whenever the ping returns. Their order depends on how
                    // long the ping takes.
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
            // Refresh empties the list and notifies the adapter before filtering, so the old
            // entries disappear even if the scan finds nothing.
            deviceList.clear();
            fileListAdapter.notifyDataSetChanged();
            filterDcmFiles(dateEdit.getText().toString(), dataInput.getText().toString(), passwordInput.getText().toString(), accessionEdit.getText().toString());
        }else if(viewId == ResourceIds.sendButton) { // send the selected files to the store host
            if (busyFlag)
                return;
            if (exporting)
                return;
            final String call = StudyConfig.getStoreHost();
            final String aeCall = StudyConfig.getStorePort();
            final String macStr = StudyConfig.getLocalAeTitle();
            final String id = StudyConfig.getStoreAeTitle();
            // The port is optional: the condition reduces to a non-empty host. An empty or
            // non-numeric port fails Integer.parseInt and is passed as 0.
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
                        // runs with busyFlag already cleared, and exporting is the guard that
                        // holds back a second send.
                        busyFlag = true;
                        Pinger.Result extra = Pinger.ping(call);
                        Object obj = extra;
                        // This is the same reachability test as the worklist query, written the
                        // other way round. && binds tighter than ||, so it reads exitCode == 0 ||
                        // (output non-empty && no "100% packet loss"). 1 means reachable.
                        int ret = (extra.exitCode == 0 || (!extra.output.isEmpty()) && extra.output.indexOf("100% packet loss") == -1) ? 1 : 0;
                        busyFlag = false;
                        if (ret == 0) {
                            msg = new Message();
                            msg.what = 10009;
                        } else {
                            exporting = true;
                            // frameIndexA counts selected files and frameIndexB counts successful
                            // stores, so failed = total - succeeded. 5 selected with 3 stored
                            // reports 3 succeeded and 2 failed. A file is deleted only after its
                            // own store succeeded.
                            for (int i = 0; i < deviceList.size(); i++) {
                                FileItem deviceItem = (FileItem) deviceList.get(i);
                                if (deviceItem.selected) {
                                    frameIndexA++;
                                    String fname = deviceItem.path.substring(deviceItem.path.lastIndexOf("/") + 1);
                                    if (DicomClient.store(MainActivity.this, call, callPort, id, macStr, fname)) {
                                        if (StudyConfig.deleteAfterSend) {
                                            // DicomClient.store receives only the file name.
                                            // Deletion resolves that same name under the "dcm"
                                            // folder in the app's external files directory.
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
            // With an empty list the toast appears at once. Otherwise the first selected entry is
            // opened. If none is selected, the toast appears when the loop reaches the last index.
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
                popupWindow = new PopupWindow(dropdownView, actionButton.getWidth(), (int) (250.0f * MyApplication.getDensity()), true);
                dropdownPopup = popupWindow;
                popupWindow.showAtLocation(actionButton, Gravity.TOP | Gravity.LEFT, location[0], location[1] + actionButton.getHeight());
            } else {
                // On small screens the list is 1.6 times the button width and shifted left by 0.3
                // of it, so it stays centred. For a 100 px button at x = 200 the popup is 160 px
                // wide at x = 170, and both centres are at 250. Height is 250 dp on both screen
                // sizes.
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
            fifteenthButton.getLocationOnScreen(location);
            // The popup opens to the right of the button. Its top is half the popup height above
            // the button's top edge, which centres it on that edge.
            channelPopup.showAtLocation(fifteenthButton, Gravity.NO_GRAVITY, location[0] + fifteenthButton.getWidth(), location[1] - channelPopup.getHeight() / 2);
            ListView channels = listView.findViewById(ResourceIds.popupList);
            channels.setAdapter(bodyAdapter);
            channels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each entry of bodyPartNames doubles as a string resource name. getIdentifier
                    // returns 0 for an unknown name, and getString(0) then throws
                    // Resources.NotFoundException.
                    String bodyPartCode = (String)bodyPartNames.get(position);
                    // The code sent to Needle comes from BodyParts.toCode. Only the resource
                    // lookup below uses the raw name.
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
            // The progress dialog cannot be cancelled. It closes only in onCalibrated, which is
            // moved to the UI thread. The confirmation dialog after it closes itself after 500 ms.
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
            // Freeze is toggled right after calibration starts and only when frozen is false. An
            // image that is already frozen is left as it is.
            if(frozen) {
                return;
            }
            AppState.toggleFreeze();
        }else if(viewId == ResourceIds.biopsyEnhanceButton || viewId == ResourceIds.biopsyEnhanceItem) {
            BeamSteering beam = (BeamSteering)activeProbeInfo.getSetting(ParamNames.HarmonicParam.BIOPSY_ENHANCE.toString());
            beam.updateAngle(!beam.isInverted(), 20.0f, 5.0f);

            // The label reads the state after updateAngle. Not inverted shows off, inverted shows
            // on.
            if(!beam.isInverted())
                oText.setText(getResources().getString(ResourceValues.biopsyEnhance) + " " + getResources().getString(ResourceValues.off));
            else
                oText.setText(getResources().getString(ResourceValues.biopsyEnhance) + " " + getResources().getString(ResourceValues.on));
        }else if(viewId == ResourceIds.freezeButton || viewId == ResourceIds.freezeIcon) {
            // stop cine playback before toggling freeze
            if (cineRunning) {
                cineRunning = false;
                cineTimer.cancel();
            }
            // Playback is stopped and the buttons updated before the freeze state flips.
            updateButtonStates();
            AppState.toggleFreeze();
        } else if(viewId == ResourceIds.sideBarButton) {
            AppState.setSideBarShown(!AppState.isSideBarShown());
            if (AppState.isSideBarShown()) {
                snapshotView.setVisibility(View.VISIBLE);
                sideImage.setVisibility(View.VISIBLE);
                arrowView.setBackgroundResource(Drawable.sideBarShown);
            } else {
                snapshotView.setVisibility(View.GONE);
                sideImage.setVisibility(View.GONE);
                arrowView.setBackgroundResource(Drawable.sideBarHidden);
            }
        } else if(viewId == ResourceIds.flipButton) {
            AppState.nextMapping();
            // The new setting is stored in AppState either way. The view is redrawn only while the
            // info panel is hidden. The branches below follow the same rule.
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.resetButton) {
            AppState.resetImage();
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.focusButton) {
            if (AppState.getProbeModel().startsWith("SW-1C") || AppState.getProbeModel().startsWith("SA-1C")) {
                int oldValue = AppState.getFocus();
                // Focus cycles 0 to 3: (3 + 1 + 4) % 4 = 0. For SW-1C and SA-1C in harmonic mode,
                // a computed 3 is stored as 2.
                int newValue = (oldValue + 1 + 4) % 4;
                if (AppState.isHarmonic())
                    AppState.setFocus(newValue != 3 ? newValue : 2);
                else
                    AppState.setFocus(newValue);
                // In the angle panel a focus change drops the recorded cine frames and the
                // ChannelStore contents. This keeps frames from the old focus out of the loop.
                if (currentView instanceof AnglePanel) {
                    cineFrames.clear();
                    ChannelStore.getInstance().clear();
                }
            } else {
                AppState.setFocus((AppState.getFocus() + 1 + 4) % 4);
                if (currentView instanceof AnglePanel) {
                    cineFrames.clear();
                    ChannelStore.getInstance().clear();
                }
            }
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.zoomButton) {
            // Zoom cycles 0, 1, 2, 3, then back to 0.
            AppState.setZoom((AppState.getZoom() + 1) > 3 ? 0 : (AppState.getZoom() + 1));
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.dynamicRangeButton) {
            // Dynamic range steps by 10 from 40 to 110, then wraps to 40: 100 goes to 110, and 110
            // goes to 40.
            AppState.setDynamicRange((AppState.getDynamicRange() + 10) > 110 ? 40 : (AppState.getDynamicRange() + 10));
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.harmonicButton) {
            if (AppState.isHarmonic())
                AppState.setHarmonic(false);
            else
                AppState.setHarmonic(true);
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.frequencyButton) {
            AppState.setFrequency(AppState.getFrequency() + 1);
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.modeMenuButton || viewId == ResourceIds.toolMenuButton || viewId == ResourceIds.optionMenuButton) {
            createPopupWindow(view);
        }  else if(viewId == ResourceIds.gainButton) {
            // In PW mode gain and depth steps act on PW gain and PW scale instead of B-mode gain
            // and depth.
            if (AppState.getMode() == AppState.AppEvent.PW)
                AppState.setPwGain(AppState.getPwGain() + 1);
            else
                AppState.setGain(AppState.getGain() + 1);

            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);

        } else if(viewId == ResourceIds.depthUpButton) {
            if (AppState.getMode() == AppState.AppEvent.PW)
                AppState.setPwScale(AppState.getPwScale() + 2);
            else
                AppState.setDepth(AppState.getDepth() + 2);
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.depthDownButton) {
            if (AppState.getMode() == AppState.AppEvent.PW)
                AppState.setPwScale(AppState.getPwScale() - 2);
            else
                AppState.setDepth(AppState.getDepth() - 2);
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.invertButton) {
            if(currentView.isDualProbe()){
                // An InfoPanel wraps the real view, so compare mode is set on its inner view. Dual
                // probe is checked before colour mode, and in any other mode the button does
                // nothing.
                DualProbeView dualPanel = currentView instanceof InfoPanel ? (DualProbeView) ((InfoPanel) currentView).getInner() : (DualProbeView)currentView;
                if(!dualPanel.isCompare()) {
                    dualPanel.setCompare(true);
                    compareButton.setText(getString(ResourceValues.compareExit));
                }else{
                    dualPanel.setCompare(false);
                    compareButton.setText(getString(ResourceValues.compare));
                }
            }else if(currentView.isColorMode()){
                ColorPanel colorPanel = currentView instanceof InfoPanel ? (ColorPanel)((InfoPanel)currentView).getInner() : (ColorPanel)currentView;
                if(!colorPanel.isCompare()) {
                    colorPanel.setCompare(true);
                    compareButton.setText(getString(ResourceValues.compareExit));
                }else{
                    colorPanel.setCompare(false);
                    compareButton.setText(getString(ResourceValues.compare));
                }
            }else{
                return;
            }
        } else if(viewId == ResourceIds.persistenceButton) {
            AppState.setPersistence(AppState.getPersistence() + 1);
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.angleButton) {
            AppState.setSteerAngle(AppState.getSteerAngle() + 5);
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.colorGainButton) {
            AppState.setColorGain(AppState.getColorGain() + 1);
            if (BaseView.infoShown)
                return;
            currentView.refresh(true, false);
        } else if(viewId == ResourceIds.prfButton) {
            if(currentView.isColorMode())
                AppState.setColorPrf(AppState.getColorPrf() + 1);
            else if (currentView.isPwMode()) {
                int value = AppState.getPrf() + 1;
                AppState.setPrf(value);
                // For PA-3C, a PW PRF index above 3 resets the steer angle to 0.
                if (AppState.getProbeModel().startsWith("PA-3C") && value > 3)
                    AppState.setSteerAngle(0);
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
                String frequency = ProbeConfig.getInstance(null).getProbeType(AppState.getProbeModel());
                if (frequency.equals("VesselFlow")) {
                    // Only a VesselFlow probe with 8 PRF steps toggles vessel flow. A PRF index
                    // below 4 counts as off and is switched on using "bd_PRF_flow" (6 if missing).
                    // An index of 4 or more is switched off using "bd_PRF", capped at 3 (3 if
                    // missing). That keeps the two states on either side of 4. Other probes just
                    // step the PRF.
                    if (AppState.getPrfCount() == 8) {
                        if (AppState.getPrf() < 4) {
                            AppState.setVesselFlow(true);
                            if (BaseView.getCurrent() instanceof ChartView) {
                                ((ChartView) BaseView.getCurrent()).startFlow();
                            } else if (BaseView.getCurrent() instanceof InfoPanel) {
                                InfoPanel panel = (InfoPanel) BaseView.getCurrent();
                                if (panel.getInner() instanceof ChartView) {
                                    ((ChartView) panel.getInner()).startFlow();
                                }
                            }
                            // Harmonic is forced on whenever vessel flow starts, whether or not
                            // the JSON lookup succeeds.
                            JSONObject jsonObject = ProbeConfig.getInstance(null).getParams(AppState.getProbeModel(), frequency);
                            try {
                                AppState.setPrf(Integer.parseInt(jsonObject.getString("bd_PRF_flow")));
                                AppState.setHarmonic(true);
                            } catch (JSONException e) {
                                AppState.setPrf(6);
                                AppState.setHarmonic(true);
                                e.printStackTrace();
                            }
                            panelChanged = true;
                        } else {
                            AppState.setVesselFlow(false);
                            int freqIdx;
                            JSONObject jsonObject = ProbeConfig.getInstance(null).getParams(AppState.getProbeModel(), frequency);
                            try {
                                freqIdx = Integer.parseInt(jsonObject.getString("bd_PRF"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                freqIdx = 3;
                            }
                            AppState.setPrf((freqIdx <= 3) ? freqIdx : 3);
                            panelChanged = false;
                        }
                    } else {
                        AppState.setPrf(AppState.getPrf() + 1);
                        panelChanged = false;
                    }
                } else {
                    AppState.setPrf(AppState.getPrf() + 1);
                    panelChanged = false;
                }
                // The label follows panelChanged, which is true only on the branch that just
                // enabled vessel flow.
                String text = getResources().getString(ResourceValues.vesselFlow) + ": " + getResources().getString(panelChanged ? ResourceValues.on : ResourceValues.off);
                downButton.setText(text);
            }
        } else if(viewId == ResourceIds.colorInvertButton) {
            // enable holds the value before the flip, so true means it was on and the label now
            // reads off.
            boolean enable = AppState.isColorInvert();
            AppState.setColorInvert(!enable);
            String strOut = getResources().getString(ResourceValues.on);
            if(enable)
                strOut = getResources().getString(ResourceValues.off);
            nText.setText(getResources().getString(ResourceValues.colorInvert) + strOut);
        } else if(viewId == ResourceIds.patientButton) {
            Intent intent = new Intent(this, PatientActivity.class);
            intent.putExtra("Patient", patientInfo);
            // The result comes back with request code 10004.
            startActivityForResult(intent, 10004);
        } else if(viewId == ResourceIds.playButton) {
            if(cineRunning){
                cineRunning=false;
                cineTimer.cancel();

                updateButtonStates();
            } else{
                if(cineFrames.size() < 1)
                    return;
                // A finished loop restarts from the start. With 50 frames, an index of 49 or more
                // resets to 0; any earlier index resumes where playback stopped.
                if (frameIndex >= cineFrames.size() - 1) {
                    frameIndex = 0;
                }
                cineRunning=true;

                ProbeListener.getInstance().pause();

                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // End of the loop. cineRunning is cleared in the same step that nulls
                        // cineTimer. The freeze and play branches cancel the timer only while
                        // cineRunning is true. Message 100030 is distinct from the per-frame
                        // 10003.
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

                // The period in ms is 1000 divided by computeHeartRate. A rate of 25 gives 40 ms
                // per frame. The rate must be at least 1, because 0 throws ArithmeticException. It
                // must also be at most 1000, because a result of 0 makes Timer.schedule throw
                // IllegalArgumentException.
                int interval = 1000/computeHeartRate();
                cineTimer = new Timer();
                // Frames are shown after a 10 ms delay. Each tick runs on the timer thread, so it
                // only posts the index to messageHandler (what 10003); it never touches views.
                cineTimer.schedule(task, 10L, interval);
            }
        } else if(viewId == ResourceIds.contextMenuButton) {
            showContextMenu(currentView);
        } else if(viewId == ResourceIds.distanceItem) {
            currentView.addMeasure(new DistanceMeasure());
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.pwTraceItem) {
            PwTraceMeasure calculation = new PwTraceMeasure();
            int[] peak = null;
            if (lastFrame.header.extras.containsKey("pw_data")) {
                byte[] raw = lastFrame.data;
                int length = raw.length;
                int[] data = new int[length];
                // mirror each 128-sample line half by half
                for (int k = 0; k < raw.length / 128; k++) {
                    for (int i = 0; i <= 63; i++)
                        data[k * 128 + i] = raw[k * 128 + 63 - i];
                    for (int i = 64; i <= 127; i++)
                        data[k * 128 + i] = raw[k * 128 + (127 - (i - 64))];
                }
                // The sweep speed index (0 to 4) drives both the filter and the curve call. Index
                // 2 skips CurveFilter.a. The value passed to GenCurve is index times 32, with 128
                // held to 127, so indexes 0 to 4 give 0, 32, 64, 96 and 127.
                int depth = BaseView.getCurrent().getSweepSpeed();
                if (depth != 2)
                    data = CurveFilter.a(data, length, depth);
                int diff = depth * 32;
                diff = (diff != 128) ? diff : 127;
                // The returned curve is copied into a new array before it is given to the measure.
                // When the frame has no pw_data, the curve stays null.
                int[] raw2 = VesselFlow.GenCurve(data, data.length, diff);
                if (raw2 != null) {
                    peak = new int[raw2.length];
                    System.arraycopy(raw2, 0, peak, 0, raw2.length);
                }
            }
            calculation.setCurve(peak);
            calculation.setPeak(VesselFlow.findPeak());
            calculation.setDeviation(VesselFlow.findSD());
            currentView.addMeasure(calculation);
            activePopup.dismiss();
            activePopup=null;
        } else if(viewId == ResourceIds.pwCurveItem) {
            PwCurveMeasure calculation = new PwCurveMeasure();
            int[] peak = null;
            if (lastFrame.header.extras.containsKey("pw_data")) {
                byte[] raw = lastFrame.data;
                int length = raw.length;
                int[] data = new int[length];
                for (int k = 0; k < raw.length / 128; k++) {
                    for (int i = 0; i <= 63; i++)
                        data[k * 128 + i] = raw[k * 128 + 63 - i];
                    for (int i = 64; i <= 127; i++)
                        data[k * 128 + i] = raw[k * 128 + (127 - (i - 64))];
                }
                // Same mirroring and sweep-speed mapping as the PW trace item. Index 4 gives 127
                // rather than 128, and index 2 skips the filter.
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
            // Heart rate, cycle time and slope need a RawDataFrame header. With any other header
            // the menu just closes without adding a measure.
            if (!(lastFrame.header instanceof RawDataFrame)) {
                activePopup.dismiss();
                activePopup = null;
            } else {
                HeartRateMeasure calculation = new HeartRateMeasure();
                ArrayList rawDataItems = ((RawDataFrame) lastFrame.header).items.toList();
                // Every item time of the frame is passed in list order.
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
        } else if(viewId == ResourceIds.circumferenceItem) {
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
            // A line measure is added only on a frozen image.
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
            // The guide popup is focusable, so the entries below close it through this activity's
            // onClick.
            guidePopup = new PopupWindow(guideView, (int) (guideButton.getWidth() * 1.5f), guideButton.getHeight() * 3, true);
            int[] location = new int[2];
            guideButton.getLocationOnScreen(location);
            // The popup is 1.5 button widths by 3 button heights and sits directly above the
            // button. For an 80 x 60 button at (400, 900) it is 120 x 180 at (380, 720): its
            // bottom edge meets the button top and both centres are at x = 440.
            guidePopup.showAtLocation(guideButton, Gravity.NO_GRAVITY, location[0] - guideButton.getWidth() / 2 / 2, location[1] - guideButton.getHeight() * 3);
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
            // The needle entry is usable only with a connected probe that supports biopsy while
            // USBiopsyView.mode is 1. Otherwise it is disabled and drawn at half opacity.
            if (AppState.isProbeConnected() && AppState.isBiopsySupported() && USBiopsyView.mode == 1) {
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
            // Guide changes apply only to a frozen image, but the guide popup is always closed.
            if(currentView.isFrozen()){
                currentView.setGuideType(1);
            }
            guidePopup.dismiss();
            guidePopup = null;
        } else if(viewId == ResourceIds.guideDouble) {
            if(currentView.isFrozen()){
                currentView.setGuideType(2);
            }
            // With biopsy support, currentView must be a BiopsyGuideView, because of the cast
            // here.
            if (AppState.isProbeConnected() && AppState.isBiopsySupported())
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
            if (AppState.isProbeConnected() && AppState.isBiopsySupported()) {
                // A needle state of 0 shows the needle; any other value hides it.
                if (AppState.getNeedleState() == 0)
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
            if (AppState.isProbeConnected() && AppState.isBiopsySupported()) {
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
            // This popup and the popups it opens route their buttons back into this same onClick.
            settingsView = View.inflate(this, Layout.settingsPopup, null);
            settingsPopup = new PopupWindow(settingsView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            settingsPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

            settingsView.findViewById(ResourceIds.settingsClose).setOnClickListener(this);
            settingsView.findViewById(ResourceIds.settingsApply).setOnClickListener(this);
            LoopView loopView = settingsView.findViewById(ResourceIds.channelLoop);
            statusText = settingsView.findViewById(ResourceIds.cineCountText);
            settingsView.findViewById(ResourceIds.cineCountUp).setOnClickListener(this);
            settingsView.findViewById(ResourceIds.cineCountDown).setOnClickListener(this);
            statusText.setText("" + AppState.cineLoopCount);

            Switch informationSwitch = settingsView.findViewById(ResourceIds.infoSwitch);
            informationSwitch.setChecked(BaseView.infoShown);
            informationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Info panel, initial RR and magnify changes are persisted in AppPreferences.
                    // Auto trace and overlay changes are only kept in AppState.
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
            cineMagnify.setChecked(AppState.isMeasureMagnify());
            cineMagnify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    AppState.setMeasureMagnify(isChecked);
                    AppPreferences.getInstance(null).putBoolean("MEASURE_MAGNIFY", isChecked);
                }
            });
            Switch spectrogram = settingsView.findViewById(ResourceIds.autoTraceSwitch);
            spectrogram.setChecked(AppState.isAutoTrace());
            spectrogram.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    AppState.setAutoTrace(isChecked);
                }
            });
            Switch mapping = settingsView.findViewById(ResourceIds.overlaySwitch);
            mapping.setChecked(AppState.isOverlayShown());
            mapping.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                    AppState.setOverlayShown(isChecked);
                    overlayImage.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });
            ((TextView) settingsView.findViewById(ResourceIds.resetConfigButton)).setOnClickListener(this);

            LinearLayout switchLayout = settingsView.findViewById(ResourceIds.needleLayout);

            // the needle option only exists for these probes
            if(AppState.getProbeModel().startsWith("SL-5P")
                    || AppState.getProbeModel().startsWith("SL-6P")){
                switchLayout.setVisibility(View.VISIBLE);
            }else{
                switchLayout.setVisibility(View.GONE);
            }
            Switch modifyBodyPart = settingsView.findViewById(ResourceIds.needleSwitch);
            modifyBodyPart.setChecked(AppState.isNeedleEnabled());
            modifyBodyPart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Turning the needle switch on or off restarts calibration with no listener.
                    // The body part panel follows the new state.
                    AppState.setNeedleEnabled(isChecked);
                    Needle.calibrate(null);
                    bodyPanel.setVisibility(AppState.isNeedleEnabled() ? View.VISIBLE : View.GONE);
                }
            });

            settingsView.findViewById(ResourceIds.unlockButton).setOnClickListener(this);
            settingsView.findViewById(ResourceIds.pacsButton).setOnClickListener(this);

            listLayout = settingsView.findViewById(ResourceIds.lockedLayout);
            bodyLayout2 = settingsView.findViewById(ResourceIds.channelLayout);

            // The channel wheel is filled only while a probe is connected; otherwise it stays
            // empty.
            if (connected) {
                int activeChannel = AppState.getWifiChannel();
                final List<String> wifi_5g = new ArrayList<>();
                boolean dualBand = AppState.isDualBand();
                if (AppState.hasChannel36()) {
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

                // Without dual band the raw channel number is kept as the position. That matches
                // only while the list holds just the thirteen 2.4G entries, where channel n is at
                // index n - 1.
                for(int dis = 1; dis <= 13; ++dis) {
                    String text = "2.4G CHANNEL " + dis;
                    wifi_5g.add(new String(text));
                }

                // turn the channel number into its position in the list
                if(dualBand) {
                    // The saved channel is a channel number, but the wheel needs a 1-based
                    // position in wifi_5g. With dual band and channel 36 the list is 36, 40, 44,
                    // 48, 149, 153, 157, 161, 165 (positions 1 to 9), then 2.4G 1 to 13 (positions
                    // 10 to 22). Channel 6 sits at index 14, so activeChannel becomes 15 and
                    // setInitPosition gets 14.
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
                        // "CHANNEL " is 8 characters, so the text after it is the bare number: "5G
                        // CHANNEL 149" gives 149 and "2.4G CHANNEL 6" gives 6. screenMode holds
                        // the channel number, not the list index. The apply button compares it
                        // with the current channel.
                        String channel = text.substring(text.indexOf("CHANNEL ") + 8);
                        screenMode = Integer.parseInt(channel);
                    }
                });

                loopView.setItems(wifi_5g);
                loopView.setTextSize(18f);
                loopView.refresh();
                loopView.markChannel(dualBand, activeChannel);
                loopView.setInitPosition(activeChannel - 1);
            }
        } else if(viewId == ResourceIds.resetConfigButton) {
            // The settings popup is closed first. The reset itself waits for the confirm button.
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
            ProbeConfig.getInstance(null).reset();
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
            // The locked layout opens only when the text equals the fixed password. Any other text
            // keeps the popup open and shows an error toast.
            if (!passwordEdit.getText().toString().equals("123456")) {
                Toast.makeText(this, getResources().getString(ResourceValues.passwordError), Toast.LENGTH_SHORT).show();
                return;
            }
            // A correct password shows the channel layout and hides the locked one, even if
            // contextPopup is already gone.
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
            // ADJUST_PAN shifts the popup so the keyboard does not cover the field being edited.
            confirmPopup = new PopupWindow(contentView, (int)(MyApplication.getDensity() * 300.0f), ViewGroup.LayoutParams.WRAP_CONTENT, true);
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
            // All ten PACS fields are saved whenever the popup closes, by the close button or
            // otherwise. The ping tests and sends read these saved values.
            confirmPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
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

            hintText = contentView.findViewById(ResourceIds.storeTab);
            hintText.setOnClickListener(this);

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
            // Only one of the three PACS layouts is visible at a time. The matching tab gets the
            // accent background and the selected text colour.
            lineLayout.setVisibility(View.VISIBLE);
            bodyLayout3.setVisibility(View.GONE);
            bodyLayout4.setVisibility(View.GONE);

            valueText.setBackgroundResource(ResourceColors.accent);
            hintText.setBackground(null);
            channelTitle2.setBackground(null);

            valueText.setTextColor(getResources().getColor(ResourceColors.textSelected));
            hintText.setTextColor(getResources().getColor(ResourceColors.accent));
            channelTitle2.setTextColor(getResources().getColor(ResourceColors.accent));
        } else if(viewId == ResourceIds.storeTab) {
            lineLayout.setVisibility(View.GONE);
            bodyLayout3.setVisibility(View.VISIBLE);
            bodyLayout4.setVisibility(View.GONE);

            valueText.setBackground(null);
            hintText.setBackgroundResource(ResourceColors.accent);
            channelTitle2.setBackground(null);

            valueText.setTextColor(getResources().getColor(ResourceColors.accent));
            hintText.setTextColor(getResources().getColor(ResourceColors.textSelected));
            channelTitle2.setTextColor(getResources().getColor(ResourceColors.accent));
        } else if(viewId == ResourceIds.worklistTab) {
            lineLayout.setVisibility(View.GONE);
            bodyLayout3.setVisibility(View.GONE);
            bodyLayout4.setVisibility(View.VISIBLE);

            valueText.setBackground(null);
            hintText.setBackground(null);
            channelTitle2.setBackgroundResource(ResourceColors.accent);

            valueText.setTextColor(getResources().getColor(ResourceColors.accent));
            hintText.setTextColor(getResources().getColor(ResourceColors.accent));
            channelTitle2.setTextColor(getResources().getColor(ResourceColors.textSelected));
        } else if(viewId == ResourceIds.pacsClose) {
            if (confirmPopup != null) {
                confirmPopup.dismiss();
                confirmPopup = null;
            }
        } else if(viewId == ResourceIds.cineCountUp) {
            // The loop count moves only through 100, 200, 500 and 1000. 1000 is the top here and
            // 100 the bottom in the down branch. Any other stored value is left unchanged and
            // still written back.
            int value = AppState.cineLoopCount;
            if(value == 100)
                AppState.cineLoopCount = 200;
            else if(value == 200)
                AppState.cineLoopCount = 500;
            else if(value == 500)
                AppState.cineLoopCount = 1000;
            AppPreferences.getInstance(null).putInt("cine_loop_count", AppState.cineLoopCount);
            statusText.setText("" + AppState.cineLoopCount);
        } else if(viewId == ResourceIds.cineCountDown) {
            int value = AppState.cineLoopCount;
            if(value == 1000)
                AppState.cineLoopCount = 500;
            else if(value == 500)
                AppState.cineLoopCount = 200;
            else if(value == 200)
                AppState.cineLoopCount = 100;
            AppPreferences.getInstance(null).putInt("cine_loop_count", AppState.cineLoopCount);
            statusText.setText("" + AppState.cineLoopCount);
        } else if(viewId == ResourceIds.settingsApply) {
            Toast tt;
            if(connected) {
                // The channel is written only when a probe is connected and the chosen number
                // differs from the current one. Either way the settings popup closes after the
                // toast.
                if (AppState.getWifiChannel() != screenMode) {
                    tt = Toast.makeText(this, getString(ResourceValues.channelChanged), Toast.LENGTH_LONG);
                    AppState.setWifiChannel(screenMode);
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
            AppState.setMode(AppState.AppEvent.B);
            // B, Color and PDI pin the control panel to the bottom of the image frame. BM and PW
            // place its top at 65% of the frame height, so a 1000 px frame puts it at y = 650.
            controlPanel.setY(imageFrame.getHeight() - controlPanel.getHeight());
            AppState.setTriplex(false);
            if (modePopup != null) {
                modePopup.dismiss();
                modePopup = null;
            }
        } else if(viewId == ResourceIds.bmModeButton || viewId == ResourceIds.bmModeItem) {
            AppState.setMode(AppState.AppEvent.BM);
            controlPanel.setY(imageFrame.getHeight() * 0.65f);
            AppState.setTriplex(false);
            if (modePopup != null) {
                modePopup.dismiss();
                modePopup = null;
            }
        } else if(viewId == ResourceIds.colorModeButton || viewId == ResourceIds.colorModeItem) {
            AppState.setMode(AppState.AppEvent.Color);
            controlPanel.setY(imageFrame.getHeight() - controlPanel.getHeight());
            AppState.setTriplex(false);
            if (modePopup != null) {
                modePopup.dismiss();
                modePopup = null;
            }
        } else if(viewId == ResourceIds.pdiModeButton || viewId == ResourceIds.pdiModeItem) {
            AppState.setMode(AppState.AppEvent.PDI);
            controlPanel.setY(imageFrame.getHeight() - controlPanel.getHeight());
            AppState.setTriplex(false);
            if (modePopup != null) {
                modePopup.dismiss();
                modePopup = null;
            }
        } else if(viewId == ResourceIds.pwModeButton || viewId == ResourceIds.pwModeItem) {
            // switching from color to PW keeps color on where supported
            if (AppState.isTriplexSupported() && AppState.getMode() == AppState.AppEvent.Color)
                AppState.setTriplex(true);
            AppState.setMode(AppState.AppEvent.PW);
            controlPanel.setY(imageFrame.getHeight() * 0.65f);
            if (modePopup != null) {
                modePopup.dismiss();
                modePopup = null;
            }
        }
    }
}
