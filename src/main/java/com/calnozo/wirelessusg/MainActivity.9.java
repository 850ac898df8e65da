package com.calnozo.wirelessusg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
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
import com.sonoptek.magneticpositiondemo.jni.Needle;
import com.sonoptek.measurekit.MeasureResult;
import com.calnozo.wirelessusg.usview.AnglePanel;
import com.calnozo.wirelessusg.usview.BaseView;
import com.calnozo.wirelessusg.usview.ChartView;
import com.calnozo.wirelessusg.usview.FocusPanel;
import com.calnozo.wirelessusg.usview.InfoPanel;
import com.calnozo.wirelessusg.usview.MeasurePanel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.json.JSONException;
import org.json.JSONObject;

import probe.Champ;
import app.probe.Channel;
import app.probe.LabeledSource;
import app.probe.RouteInfo;
import app.probe.ScanManager;
import app.probe.Setting;
import app.probe.ToggleSetting;
import app.probe.ToggleSetting2;

import imaging.ChannelStore;
import imaging.DataSet;
import imaging.PwData;

import cache.ChannelCache;
import cache.ChannelHolder;
import app.settings.BitmapUtil;
import common.IconRes;
import common.ListItem;
import app.settings.ResourceValues;
import config.ConfigTable;
import dicom.DicomCallback;
import study.FakeImageRecord;
import study.ListAdapter;

public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    static ListItem lastFrame;
    View captureView;
    LinearLayout infoPanel;
    View overlayView;
    private TextView statusText;
    FrameLayout imageFrame;
    private LinearLayout bottomBar2;
    TextView titleText;
    ImageView iconView;
    PopupWindow busyPopup;
    ImageButton clearButton;
    ImageView helpIcon;
    ImageButton backButton;
    ImageView badgeView;
    private TextView titleText2;
    ImageButton cineButton;
    ProgressBar loadingBar;
    ImageButton gainButton;
    TextView exportPercent;
    private MenuListAdapter listAdapter;
    private Button actionButton;
    private ConnectionCallback connectTask;
    private Channel activeProbeInfo;
    private MenuListAdapter bodyAdapter;
    ImageButton contrastButton;
    ImageButton cineButton3;
    Button optionButton;
    private int currentMode2;
    private LinearLayout bodyPanel;
    Button actionThreeButton;
    private ListAdapter configStore;
    private DelayedCommandThread autoPlayTask;
    ImageView snapshotView;
    LinearLayout filterPanel;
    TextView deviceNameView;
    private EditText edipText;
    TextView gainText;
    TextView ageText;
    private View cursorView;
    TextView ageValueText;
    private PopupWindow activePopup;
    TextView depthText;
    BaseView currentView;
    private DataSet colorEntry;
    int count = 0;
    ArrayList cineFrames = new ArrayList<>();
    int frameIndex = 0;
    boolean connected = false;
    boolean frozen = false;
    boolean exporting = false;
    private List selectedItems = new ArrayList<>();
    private String currentMode = "";
    private List deviceList = new ArrayList<>();
    private List channelList = new ArrayList<>();
    private int frameIndexB = 0;
    private boolean busyFlag = false;
    private final Set seenKeys = new HashSet<>();

    private class ProbeListener implements ScanManager.ScanListener {

        @Override
        public void onNotice(Map map) {
            // The first 4 bytes of the calibration payload are dropped before it reaches Needle.v.
            // A missing entry or a payload shorter than 4 bytes throws here.
            byte[] netData = (byte[]) map.get(Setting.SettingKey.MAGNETIC_CALIBRATION.toString());
            // Payload length minus the 4-byte prefix, e.g. 36 bytes in gives 32 bytes to Needle.v.
            byte[] dataS = new byte[netData.length - 4];
            System.arraycopy(netData, 4, dataS, 0, dataS.length);
            Needle.v(dataS);
        }

        @Override
        public void onDevices(List devices) {
            if (devices.contains(Setting.SettingKey.TRANSDUCER.toString())) {
                AppSettings.reset();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String prf0;
                        String modeName = AppSettings.getDeviceName();
                        List ms = ConfigTable.getInstance(null).getPresets(modeName);
                        if (ms != null) {
                            selectedItems.clear();
                            selectedItems.addAll(ms);
                            prf0 = ConfigTable.getInstance(null).getDefaultPreset(modeName);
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
            // The first entry decides whether the key is remembered, so an empty list throws here.
            // The keys live, mode and pw_focus are never added to seenKeys.
            String modeNew = (String) devices.get(0);
            if (!modeNew.equals("live") && !modeNew.equals("mode") && !modeNew.equals("pw_focus")) {
                // seenKeys is a plain HashSet filled from the scan callback thread, so every
                // access locks on the set itself.
                synchronized (seenKeys) {
                    seenKeys.add((String) devices.get(0));
                }
            }
        }

        @Override
        public void onFrame(DataSet dataSet) {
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
                    // The cine buffer keeps at most maxFrames entries and evicts the oldest first.
                    if (cineFrames.size() >= AppSettings.maxFrames) {
                        cineFrames.remove(0);
                    }
                    // On KW-1C split view, layout 3 is switched to 2 and this frame is not shown
                    // or stored.
                    if (AppSettings.getDeviceName().startsWith("KW-1C") && AppSettings.isSplitView()
                            && AppSettings.getLayoutMode() == 3) {
                        AppSettings.setLayoutMode(2);
                        return;
                    }
                    cineFrames.add(frame);
                    lastFrame = frame;
                    // New frames always become the current position, so the view follows the
                    // newest frame while live.
                    frameIndex = cineFrames.size() - 1;
                    if (dataSet.data.containsKey("pw_data")) {
                        PwData pwData = (PwData) dataSet.data.get("pw_data");
                        // The cache is updated with pwData.i before pwData.q is rendered, so the
                        // spectrum includes this frame's samples.
                        ChannelCache.getInstance().update(pwData.i);
                        frame.spectrum = ChannelCache.getInstance().render(pwData.q);
                    }
                    showRecord(frame, cineFrames.size(), cineFrames.size(), true, 1);
                    if (AppSettings.isPreviewEnabled()) {
                        Bitmap bitmap = BitmapUtil.capture(imageFrame);
                        snapshotView.setImageBitmap(bitmap);
                    }
                }
            });
        }

        @Override
        public void onEnabled(boolean enabled) {
            // frozen is recorded even during an export; only the UI work below is skipped until
            // showExportDone clears exporting.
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
                        setCountdownEnabled(false);
                    } else {
                        setCountdownEnabled(true);
                    }
                    if (BaseView.current() != null) {
                        if (freezeB) {
                            BaseView.current().setState(1);
                            // When enabled is true the cine buffer is emptied, along with the
                            // per-view caches below, so the next run starts without old frames.
                            cineFrames.clear();
                            if (BaseView.current() instanceof AnglePanel) {
                                ChannelStore.getInstance().reset();
                            }
                            if ((BaseView.current() instanceof ChartView) | (BaseView.current() instanceof FocusPanel)) {
                                ChannelCache.getInstance().clear();
                            }
                            if (AppSettings.isExamActive()) {
                                if (AppSettings.getExamType() == AppSettings.ExamType.PW && (AppSettings.getDepth() > 4)) {        //脉冲多普勒时
                                    String prf0 = ConfigTable.getInstance(null).getDefaultPreset(AppSettings.getDeviceName());
                                    // Automatic PRF runs only when the default preset is
                                    // VesselFlow; other presets keep their PRF.
                                    if (!prf0.equals("VesselFlow")) {
                                        //只有血管流速测量中才执行自动PRF
                                    } else if (BaseView.current() instanceof ChartView) {
                                        AppSettings.setAutoMeasure(false);
                                        JSONObject jobj = ConfigTable.getInstance(null).getPrfConfig(AppSettings.getDeviceName(), prf0);
                                        // The fallback of 2 is used only when bd_PRF is missing,
                                        // because only JSONException is caught.
                                        int prf = 2;
                                        try {
                                            String sprf = jobj.getString("bd_PRF");
                                            prf = Integer.parseInt(sprf);

                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                        AppSettings.setPrf(prf);
                                    } else if (BaseView.current() instanceof InfoPanel) {
                                        if (((InfoPanel) BaseView.current()).getChild() instanceof ChartView) {
                                            AppSettings.setAutoMeasure(false);
                                            final JSONObject jobj = ConfigTable.getInstance(null).getPrfConfig(AppSettings.getDeviceName(), prf0);
                                            // The same lookup for a chart inside an InfoPanel
                                            // falls back to 3 instead of 2.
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
                                // Color mode is applied now, and DelayedCommandThread switches
                                // back to PW 1.5 s later. Any earlier pending task is cancelled
                                // first, so only the latest one reverts the exam type.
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
                                // When enabled is false, PW exams with depth above 4, or any UL-1E
                                // device, get an empty measurement. It goes on the view itself, or
                                // on the child of an InfoPanel.
                                if (AppSettings.getExamType() == AppSettings.ExamType.PW && (AppSettings.getDepth() > 4 || AppSettings.getDeviceName().startsWith("UL-1E"))) {
                                    MeasureResult measureResult = new MeasureResult();
                                    if (BaseView.current().canMeasure()) {
                                        if (BaseView.current() instanceof MeasurePanel
                                                || BaseView.current() instanceof ChartView
                                                || BaseView.current() instanceof FocusPanel) {
                                            BaseView.current().addMeasure(measureResult);
                                        } else if (BaseView.current() instanceof InfoPanel) {
                                            InfoPanel panel = (InfoPanel) BaseView.current();
                                            BaseView child = panel.getChild();
                                            child.addMeasure(measureResult);
                                        }
                                    }
                                }
                            }
                            BaseView.current().setState(0);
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
            connected = running;
            AppSettings.reset();
            if (!running) {
                // The running flag and the channel are set on the callback thread before the UI
                // update is posted. Polling stops in both the running and stopped cases.
                ChannelHolder.getInstance(null).setActive(true);
            } else {
                activeProbeInfo = channel;
                AppSettings.setChannel(channel);
                ChannelCache.getInstance().setSize(8, 4);
                filterPanel.setVisibility(View.VISIBLE);
                LabeledSource ls = channel.getSource();
                // SL-6P and SL-5P probes turn on magnetic reading and pass its value to Needle.z.
                // The setting is assumed to be a ToggleSetting2.
                if (ls.getLabel().startsWith("SL-6P") || ls.getLabel().startsWith("SL-5P")) {
                    ToggleSetting2 ts = (ToggleSetting2) activeProbeInfo.getSetting(Setting.SettingKey.MAGNETIC_READ.toString());
                    ts.setValue(true);
                    Needle.z = ts.getValue4();
                }
            }
            ScanManager.getInstance(null).stopPolling();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (running) {
                        LabeledSource ls = channel.getSource();
                        // Pins infoPanel to the bottom of imageFrame, e.g. a frame 800 high with a
                        // panel 120 high gives y = 680.
                        infoPanel.setY(imageFrame.getHeight() - infoPanel.getHeight());
                        if (ls == null) {
                            deviceNameView.setText("");
                        } else {
                            List ms = ConfigTable.getInstance(null).getPresets(AppSettings.getDeviceName());
                            String prf0 = ConfigTable.getInstance(null).getDefaultPreset(AppSettings.getDeviceName());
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
                            // Everything from _PA on is dropped, e.g. ABC_PA1 becomes ABC. This
                            // matches the probe-name handling in onDevices.
                            if (currentMode.contains("_PA")) {
                                int index = currentMode.indexOf("_PA");
                                currentMode = currentMode.substring(0, index);
                            }
                            AppSettings.setProbeName(currentMode);
                        }

                        // A live setting of type ToggleSetting shows the pause icon with the
                        // button disabled. Other types leave the button as it was.
                        Champ isLive = (Champ) channel.getSetting(Setting.SettingKey.LIVE.toString());
                        if (isLive instanceof ToggleSetting) {
                            clearButton.setImageResource(IconRes.PAUSE_ICON);
                            clearButton.setEnabled(false);
                        }
                    } else {
                        deviceNameView.setText("");
                        clearButton.setImageResource(IconRes.PLAY_ICON);
                        clearButton.setEnabled(true);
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

    /**
     * Restores the PW exam type after a fixed 1.5 s delay unless cancel is called first.
     */
    private class DelayedCommandThread extends Thread {
        private boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            super.run();
            try {
                // An interrupt ends the wait early, but the cancelled check still decides whether
                // PW is set.
                Thread.sleep(1500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!cancelled) {
                AppSettings.setExamType(AppSettings.ExamType.PW);
            }
        }
    }

    /**
     * Waits up to 900 one-second ticks, about 15 minutes. Message 10007 is sent only if cancel was
     * not called, and a cancel is noticed within about a second.
     */
    protected class TimeoutThread extends Thread {
        boolean running = true;

        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            int count = 0;
            while (running && count < 900) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                count++;
            }
            if (running) {
                Message m = new Message();
                m.what = 10007;
                messageHandler.sendMessage(m);
            }
        }
    }

    public class ImageExporter {

        /**
         * Renders frame startingFrame, a 0-based index, into imageFrame and returns it scaled. Any
         * index outside 0..size-1 returns null. This touches views, so it must run on the UI
         * thread.
         */
        public Bitmap captureScaledFrame(int startingFrame, int newWidth, int newHeight) {
            int frame = startingFrame;
            if (frame >= 0 && frame < cineFrames.size()) {
                int sum = cineFrames.size();
                ListItem li = (ListItem) cineFrames.get(frame);
                // Position shown to the user is 1-based.
                int number = frame + 1;
                showRecord(li, cineFrames.size(), number, false, 1);
                Bitmap bitmap = BitmapUtil.capture(imageFrame);
                Matrix matrix = new Matrix();
                // Scale factors per axis, e.g. a 1080x720 frame exported at 540x360 uses 0.5 on
                // both axes.
                matrix.setScale((float) newWidth / imageFrame.getWidth(), (float) newHeight / imageFrame.getHeight());
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, imageFrame.getWidth(), imageFrame.getHeight(), matrix, false);
                exportPercent.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
                // Integer percentage of frames done, e.g. frame 3 of 8 shows 37%.
                exportPercent.setText(number * 100 / sum + "%");
                return bitmap;
            }
            return null;
        }

        /**
         * Returns the view to the state before export and points progress back at frameIndex.
         * Clearing exporting lets onEnabled update the UI again.
         */
        public void showExportDone(String mp4name) {
            currentView.setState(0);

            currentView.setProgress(frameIndex + 1, cineFrames.size());
            badgeView.setVisibility(View.INVISIBLE);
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

    private class DicomReceiverListener implements DicomCallback {
        @Override
        public void onReceived(Attributes attributes) {
            // A null result adds nothing to the list, but message 10014 is still sent.
            if (attributes != null) {
                FakeImageRecord file = new FakeImageRecord();
                file.pending = false;
                file.attributes = attributes;
                channelList.add(file);
            }
            Message message = messageHandler.obtainMessage();
            message.what = 10014;
            messageHandler.sendMessage(message);
        }

        @Override
        public void onError(Exception e) {
            Message message = messageHandler.obtainMessage();
            message.what = 10016;
            // Message 10016 carries the exception's localized message text as obj.
            message.obj = e.getLocalizedMessage();
            messageHandler.sendMessage(message);
        }
    }
}
