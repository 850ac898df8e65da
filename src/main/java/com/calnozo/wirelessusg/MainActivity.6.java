package com.calnozo.wirelessusg;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import app.settings.Layout;
import app.settings.ResourceIds;
import com.calnozo.wirelessusg.usview.USBiopsyView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import app.probe2.AppPreferences;

/**
 * 主窗口
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	USButton cancelButton;

	private int screenMode;
	private float dragStartX, scaleFactor2;

	public static MainActivity instance;

	private View popupView;
	private PopupWindow popupWindow;
	private TextView titleText;
	PopupWindow dialogWindow;
	private View settingsView;
	private PopupWindow settingsWindow;
	private TextView statusText;
	private ConnectionCallback connectTask;
	ImageButton imageButton;
	private LinearLayout contentLayout;
	private EditText inputText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		setKeepScreenOn(false);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		WindowManager wm1 = this.getWindowManager();
		// Holds the default display's width; dragStartX below receives its height.
		scaleFactor2 = wm1.getDefaultDisplay().getWidth();
		dragStartX = wm1.getDefaultDisplay().getHeight();

		instance = this;
		com.sonoptek.measurekit.MeasureKit.init(this);
		com.sonoptek.measurekit.MeasureStyle.setFontSize(MyApplication.getDensity() * 14f);
		util.AppUtils.init(this);

		AppPreferences.getInstance(this);
		AppSettings.load();

		connectTask = new ConnectionCallback();

		// 短暂延时后在后台线程中初始化
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(5L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				initHandler();
			}
		}).start();

		// These run on messageHandler 10 ms later, with no ordering against the background
		// thread's initHandler, so neither step can assume the other has finished.
		messageHandler.postDelayed(new Runnable() {
			public void run() {
				bindViews();
				startPeriodicTick();
				USBiopsyView.init();
				clearOverlay();
			}
		}, 10);

		// The location permission check runs only on API 26 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			checkLocationPermission();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Skips the save when no keys were collected.
		if (seenKeys.size() > 0)
			AppSettings.saveKeys(seenKeys);

		stopSync();
		cancelPollTimer();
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

	boolean isPaused;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Seek bar moves change settings only while isPaused is true; otherwise they are dropped.
		if (!isPaused)
			return;

		int index;
		int id = seekBar.getId();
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
			// Seek bars other than the eight listed are ignored, so setSeekValue only ever
			// receives an index from 0 to 7.
			return;
		}
		AppSettings.setSeekValue(progress, index);
	}

	private List deviceList = new ArrayList();

	private boolean autoRefresh = false;
	// 退出时交给 AppSettings.saveKeys(Set)
	private final Set seenKeys = new HashSet();

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// An empty or null result array carries no decision, and only the first permission's
		// result is checked.
		if (grantResults != null && grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The request code selects which action resumes once the permission is granted;
				// other codes do nothing.
				if (requestCode == 10011) {
					saveSnapshot();
				} else if (requestCode == 10012) {
					captureScreen();
				}
			}
		}
	}


}
