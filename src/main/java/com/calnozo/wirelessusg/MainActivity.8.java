package com.calnozo.wirelessusg;

import android.graphics.Bitmap;
import android.os.Message;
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

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import org.json.JSONException;
import org.json.JSONObject;

import com.sonoptek.measurekit.Measurement;
import com.calnozo.wirelessusg.usview.BaseView;
import com.calnozo.wirelessusg.usview.ChartView;
import com.calnozo.wirelessusg.usview.InfoPanel;

import data.ChannelStore;
import data.DataSet;
import data.PwData;
import data.RawData;

import app.probe2.DeviceBase;
import app.probe2.DeviceState;
import app.probe2.ProbeBase;
import app.probe2.ProbeDevice;
import probe.ProbeListener;
import app.probe2.ProbeMessageHandler;
import app.probe2.ScanMode;
import probe.BaseSettings;
import common.ListItem;
import common.Icons;
import app.settings.BitmapUtil;
import scan.ChannelCache;
import scan.ScannerControl;
import preset.PresetStore;
import config.ConfigStore;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{

    private TextView statusText, hintText;
    private Button actionButton, cancelButton2;
    private PresetAdapter listAdapter;
    private List selectedItems = new ArrayList();
    private String currentMode = "";
    private LinearLayout bottomBar2;
    private List deviceList = new ArrayList();
    private PopupWindow loadingPopup;
    private PopupWindow busyPopup;
    private View dialogView;

    private ImageView checkIcon;

    private EditText macInput, dataInput;
    private DataSet colorEntry;
    private ConfigStore configStore;
    private DelayedCommandThread autoPlayTask;
    /** 当前显示的影像 */
    BaseView currentView;
    /** 正在显示的一段 cine 影像的暂存 */
    ArrayList cineFrames = new ArrayList();
    /** cines frames 索引 */
    int frameIndex = 0;
    /** 目前是否连接 */
    boolean connected = false;
    /** Run 键的旗标 */
    boolean frozen = false;
    /** Cine 播放的旗标 */
    boolean cineRunning = false;
    /** 最后一个影像资料讯息 */
    static ListItem lastFrame;
    /** 按菜单钮引起禁能运作的影像导出 */
    boolean exporting = false;
    LinearLayout infoPanel, filterPanel;
    FrameLayout imageFrame;
    ImageButton modeButton, contrastButton, cineButton;
    ImageButton backButton;
    Button clearButton;
    TextView gainText, depthText, ageText, ageValueText, deviceNameView;
    Timer cineTimer;
    ImageView snapshotView;
    PopupWindow activePopup;
    View overlayView;

    private boolean busyFlag = false;
    private int frameCount = 0;




    /**
     * Probe callbacks that keep the buttons, preset list, cine buffer and views in step with the
     * probe state.
     */
    public class DeviceCallback extends ProbeMessageHandler {

        /**
         * Inside this method the parameter frozen shadows the Run flag field and means
         * "connected"; the field itself is only reached as MainActivity.this.frozen, which is
         * cleared on disconnect.
         */
        @Override
        public void onFreeze(boolean frozen) {
            connected = frozen;

            // On disconnect the scanner and listener are released; the scanning flag is cleared in
            // both cases.
            if (!frozen) {
                ScannerControl.getInstance(null).release(true); //扫描器释放
                ProbeListener.getInstance(null).release();
            }
            ProbeListener.getInstance(null).setScanning(false);


            if (frozen) {
                ProbeBase probe = ProbeListener.getInstance(null).getProbe();

                // Probe types starting with SL-2C configure the channel cache with 16 and 8, all
                // others with 8 and 4.
                if(probe.getType().startsWith("SL-2C")){
                    ChannelCache.getInstance().configure(16, 8);
                }else{
                    ChannelCache.getInstance().configure(8, 4);
                }



                // Everything from the first "_PA" on is cut off, e.g. type "L10_PA" becomes "L10";
                // the full type is still used for preset lookups.
                currentMode = probe.getType();
                if (currentMode.contains("_PA")) {
                    currentMode = currentMode.substring(0, currentMode.indexOf("_PA"));
                }


                AppSettings.setProbeType(currentMode);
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
                // Presets are shown only when both the list and a default mode exist; otherwise
                // the mode button is disabled and hidden.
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


                // A ProbeDevice locks the back button while connected; the disconnect branch
                // unlocks it again.
                if (probe instanceof ProbeDevice) {
                    backButton.setImageResource(Icons.lockedIcon);
                    backButton.setEnabled(false);
                }

            } else {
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
            // Counted before the export check, so frames dropped while exporting still raise
            // frameCount.
            frameCount++;

            if (exporting) {
                return; // not handle any message
            }

            // A live frame stops cine playback, so the timer never replays old frames over new
            // ones.
            if (cineRunning) {
                cineRunning = false;
                cineTimer.cancel();
                cineTimer = null;
            }


            // On SW-1C and SA-1C probes at limit level 3 the frame is reported and dropped before
            // it reaches the cine buffer.
            if ((AppSettings.getProbeName().startsWith("SW-1C") || AppSettings.getProbeName().startsWith("SA-1C"))&&AppSettings.isLimited()&& AppSettings.getLimitLevel()==3 ) {
                AppSettings.reportUnsupported();
                return;
            }
            // put in the cine buffer
            ListItem frame = new ListItem(fd);
            cineFrames.add(frame);
            // The buffer is capped at cineBufferSize by dropping the oldest frame; with a cap of
            // 100, the 101st frame removes index 0 and frameIndex stays on the newest frame.
            if (cineFrames.size() > AppSettings.cineBufferSize) {
                cineFrames.remove(0);
                boolean isRaw = fd instanceof RawData;
            }

            frameIndex = cineFrames.size() - 1;
            lastFrame = frame;

            BaseView oldView = currentView;


            // The pw_data attribute must hold a PwData; the cache index is set before collect so
            // the samples go to that channel.
            if (fd.attributes.containsKey("pw_data")) {
                PwData pwd = (PwData) fd.attributes.get("pw_data");
                ChannelCache.getInstance().setIndex(pwd.index);
                frame.pwTrace = ChannelCache.getInstance().collect(pwd.samples);
            }

            showRecord(frame, cineFrames.size(), cineFrames.size(), true, 1);

            // When showRecord replaced the view, the whole cine buffer is emptied, including the
            // frame just added, so the buffer never mixes frames from two views.
            if (oldView != currentView) {
                updateButtonStates();
                cineFrames.clear();
            }


            // When the new view cannot steer and the probe supports both steering and dual mode,
            // steering is switched off with zero values.
            if (!currentView.allowsSteer()) {
                ProbeBase mProbe = ProbeListener.getInstance(null).getProbe();
                if (mProbe.supportsSteer() && mProbe.supportsDualMode()) {
                    ((BaseSettings) ProbeListener.getInstance(null).getScanMode()).setSteer(false, 0.0f, 0);
                }
            }

            // Captured after showRecord, so the snapshot shows the frame just drawn.
            if (AppSettings.isSnapshotEnabled()) {
                Bitmap bmp = BitmapUtil.capture(imageFrame);
                snapshotView.setImageBitmap(bmp);
            }
        }

        @Override
        public void onRun(boolean r) {
            if (exporting) {
                return; // not handle any message
            }

            // frameCount restarts at every run start and the screen is kept on; the countdown runs
            // only while stopped.
            if (r) {
                frameCount = 0;
                setKeepScreenOn(true);
                setCountdownEnabled(false);
            } else {
                setCountdownEnabled(true);
            }

            frozen = r;

            //Run/Freeze键，触发了按钮的enable状态变更
            if (BaseView.current() != null) {

                // Entering run releases the cine buffer and clears the channel store and cache
                // used by the current view, so no stale frames are replayed.
                if (frozen) {

                    BaseView.current().setRunState(1);
                    // release the cine buffer
                    cineFrames.clear();
                    if (currentView.usesChannelStore()) {
                        ChannelStore.getInstance().clear();
                    }
                    if (currentView.writesChannelCache() || currentView.readsChannelCache()) {
                        ChannelCache.getInstance().reset();
                    }

                    //如果是vessel flow，调整他的PRF high
                    ProbeBase mProbe = ProbeListener.getInstance(null).getProbe();
                    if (mProbe.supportsZoomArea()) {
                        DeviceState pSetting = (DeviceState) ProbeListener.getInstance(null).getScanMode();
                        // The PRF high override applies only in mode 7 with more than four boards
                        // and a VesselFlow default mode.
                        if (pSetting != null && pSetting.getMode() == 7) {
                            if (((DeviceBase) ProbeListener.getInstance(null).getProbe()).params.boardCount > 4) {
                                String type = PresetStore.getInstance(null).getDefaultMode(mProbe.getType());
                                if (type.equals("VesselFlow"))  //VesselFlow 时用配置里的 bd_PRF 作为 PRF high，读取失败用 3
                                {
                                    // A chart view shown directly and one wrapped in an InfoPanel
                                    // get the same handling: automatic PRF is turned off first,
                                    // then PRF high comes from the config.
                                    if (BaseView.current() instanceof ChartView) {
                                        AppSettings.setPrfAuto(false);
                                        JSONObject json_data = PresetStore.getInstance(null).getModeConfig(mProbe.getType(), type);
                                        try {
                                            pSetting.setPrfHigh(Integer.parseInt(json_data.getString("bd_PRF")));
                                        } catch (JSONException e) {
                                            e.printStackTrace();

                                            pSetting.setPrfHigh(3);
                                        }

                                    } else if (BaseView.current() instanceof InfoPanel && (((InfoPanel) BaseView.current()).getInnerView() instanceof ChartView)) {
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
                        // Any pending task is cancelled before a new one starts, so repeated Run
                        // presses leave only the latest 1.5 second switch to PW active.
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
                        if (pScanMode.getMode() == 7) {
                            // The model code must start with "UL-1E " including the trailing
                            // space.
                            if ((pModel.params.boardCount > 4) || ((pModel.modelCode.startsWith("UL-1E "))))
                            {
                                // A fresh Measurement is added when the run stops, to the view
                                // itself or to the inner view of an InfoPanel.
                                Measurement pView = new Measurement();
                                if (BaseView.current().acceptsMeasure()) {
                                    if (BaseView.current() instanceof com.calnozo.wirelessusg.usview.MeasurePanel || BaseView.current() instanceof ChartView || BaseView.current() instanceof com.calnozo.wirelessusg.usview.FocusPanel)
                                        currentView.addMeasure(pView);
                                    else if (BaseView.current() instanceof InfoPanel)
                                        ((InfoPanel) currentView).getInnerView().addMeasure(pView);
                                }
                            }
                        }
                    }

                    BaseView.current().setRunState(0);
                }
            }
            updateButtonStates();
        }



        @Override
        public void onStop2() {
            // The base handler runs first, then the view is refreshed and the presets are reloaded
            // as on connect.
            super.onStop2();
            BaseView.current().refresh();

            ProbeBase probe = ProbeListener.getInstance(null).getProbe();
            currentMode = probe.getType();
            if (currentMode.contains("_PA")) {
                currentMode = currentMode.substring(0, currentMode.indexOf("_PA"));
            }

            AppSettings.setProbeType(currentMode);

            List lst = PresetStore.getInstance(null).getPresets(probe.getType());

            // Only the preset list is checked here; the default mode is looked up inside the
            // branch.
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




    // 1.5 秒后切换到 PW，除非已被取消
    private class DelayedCommandThread extends Thread {
        /**
         * The flag is checked only after the 1500 ms sleep; an interrupt cuts the wait short but
         * does not cancel the switch to PW.
         */
        private boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            super.run();

            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!cancelled) {
                AppSettings.setExamType(AppSettings.ExamType.PW);
            }
        }
    }

    // 900 秒后仍在运行则通知主线程
    protected class TimeoutThread extends Thread {
        boolean running = true;

        public void halt() {
            running = false;
        }

        @Override
        public void run() {
            int i = 0;
            boolean stillRunning;
            while (true) {
                stillRunning = running;
                // The flag is read once per pass and kept in stillRunning, so a halt at any point,
                // even during the last sleep, means no message is sent.
                if (!stillRunning || i >= 900) {
                    break;
                }
                try {
                    sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                i++;
            }
            // The message 10007 is sent only after 900 one-second sleeps without a halt; an
            // interrupted sleep still counts as a full second.
            if (stillRunning) {
                Message message = new Message();
                message.what = 10007;
                messageHandler.sendMessage(message);
            }
        }
    }

}
