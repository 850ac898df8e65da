package com.calnozo.wirelessusg;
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

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import data.DataSet;
import app.probe.Channel;
import res.IconRes;
import tools.Toolkit;

/**
 * Main screen. It handles its own view clicks and seek-bar changes, and on every resume it picks
 * the toolbar icon images for the current system language.
 */
public class MainActivity extends AppCompatActivity implements
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    private DataSet secondaryData;
    TextView labelDetailText;
    private EditText inputPopupField;
    View mainView;
    TextView labelExtraText;
    LinearLayout mainLayout;
    LinearLayout labelLayout;
    private int selectedIndex;
    Timer timer;
    View popupView;
    private View listPopupView;
    TimerTask timerTask;
    PopupWindow popupWindow;
    private PopupWindow listPopup;
    boolean popupShown;
    private TextView listTitleText;
    FrameLayout frameContainer;
    private LinearLayout listLayout;
    private LinearLayout listFooterLayout;
    PopupWindow extraPopup;
    TextView statusText;
    View confirmView;
    private View formView;
    ImageView statusIcon;
    PopupWindow confirmPopup;
    private PopupWindow formPopup;
    ImageButton headerButton;
    View alertView;
    private LinearLayout formTopLayout;
    ImageView headerImage;
    PopupWindow alertPopup;
    private LinearLayout formMiddleLayout;
    ImageButton firstToolButton;
    View dialogView;
    private LinearLayout formBottomLayout;
    USButton secondToolButton;
    PopupWindow dialogPopup;
    private TextView formTitleText;
    USButton thirdToolButton;
    Timer progressTimer;
    private TextView formLabelText;
    ImageButton fourthToolButton;
    ImageView progressImage;
    private TextView formHintText;
    ImageButton fifthToolButton;
    ProgressBar progressBar;
    private EditText formFirstInput;
    ImageButton sixthToolButton;
    TextView progressText;
    private EditText formSecondInput;
    ImageButton seventhToolButton;
    private MenuListAdapter listAdapter;
    private EditText formThirdInput;
    ImageButton eighthToolButton;
    private EditText formFourthInput;
    ImageButton ninthToolButton;
    private Button actionButton;
    private EditText formFifthInput;
    ImageButton tenthToolButton;
    private View choiceView;
    ImageButton eleventhToolButton;
    private PopupWindow choicePopup;
    ImageButton twelfthToolButton;
    private ProbeListener probeListener;
    private EditText editFirstInput;
    ImageButton thirteenthToolButton;
    private ConnectionCallback connectionCallback;
    private EditText editSecondInput;
    ImageButton fourteenthToolButton;
    private Channel channel;
    private EditText editThirdInput;
    ImageButton fifteenthToolButton;
    private MenuListAdapter bodyAdapter;
    ImageButton sixteenthToolButton;
    ImageButton seventeenthToolButton;
    private PopupWindow menuPopup;
    private PopupWindow editPopup;
    ImageButton eighteenthToolButton;
    private Button editFirstButton;
    ImageButton nineteenthToolButton;
    private Button editSecondButton;
    Button firstOptionButton;
    private Button editThirdButton;
    Button secondOptionButton;
    private TextView editTitleText;
    USButton firstSwitchButton;
    private LinearLayout editLayout;
    USButton secondSwitchButton;
    private Button editExtraButton;
    Button thirdOptionButton;
    private ImageView editImage;
    Button fourthOptionButton;
    private Toolkit toolkit;
    private WorkerThread workerThread;
    Button fifthOptionButton;
    private TextView detailTitleText;
    private float touchOffset;
    Button sixthOptionButton;
    private TextView detailLabelText;
    ImageView firstIndicator;
    Button seventhOptionButton;
    private LinearLayout detailLayout;
    ImageView secondIndicator;
    Button eighthOptionButton;
    private EditText detailFirstInput;
    ImageView thirdIndicator;
    Button ninthOptionButton;
    private EditText detailSecondInput;
    Button tenthOptionButton;
    private EditText detailThirdInput;
    private EditText detailFourthInput;
    private float dragStartX;
    private EditText detailFifthInput;
    private View detailView;
    private PopupWindow detailPopup;
    TextView firstValueText;
    TextView secondValueText;
    TextView labelText;
    private Timer refreshTimer;
    com.calnozo.wirelessusg.usview.BaseView currentView;
    private View loadingView;
    private DataSet primaryData;
    private PopupWindow loadingPopup;
    private PopupWindow inputPopup;
    ArrayList items = new ArrayList<>();
    int itemIndex = 0;
    ArrayList entries = new ArrayList<>();
    int entryIndex = 0;
    PatientInfo patientInfo = new PatientInfo();
    /**
     * All the state flags start cleared, and only autoRefresh below starts true.
     */
    boolean connected = false;
    boolean frozen = false;
    boolean cineRunning = false;
    boolean exporting = false;
    boolean busyFlag = false;
    private List deviceList = new ArrayList<>();
    private String selectedName = "";
    private List channelList = new ArrayList<>();
    private List bodyPartNames = new ArrayList<>();
    private boolean autoRefresh = true;
    private int dragStartIndex = 0;
    private int dragEndIndex = 0;
    private boolean enabled = false;
    private boolean active = false;
    private List selectedItems = new ArrayList<>();
    /**
     * The reference is final, but the set's contents can still change.
     */
    private final Set pendingItems = new HashSet<>();

    //—— 生命周期方法 —— B
    @Override
    protected void onStart() {
        // This only delegates. If an override of onStart skips super, the framework throws
        // SuperNotCalledException.
        super.onStart();
    }

    @Override
    protected void onResume() {
        // The base class must finish resuming first. Icon selection is then posted with a 10 ms
        // delay, so it runs after onResume returns. It reads the locale again on each resume, so a
        // language change made while the activity was stopped is picked up when it comes back.
        super.onResume();
        // 按系统语言设置按钮图标
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The locale comes from this activity's resource configuration, which is read when
                // the runnable runs, not when it is posted. The runnable calls methods on every
                // button directly, so each button must already be non-null by then, or it throws a
                // NullPointerException.
                Locale currentLocale = getResources().getConfiguration().locale;
                String language = currentLocale.getLanguage();
                String country = currentLocale.getCountry();
                // Matching uses the prefix of the language code, so "zh" and any longer code
                // starting with it take this branch. A language that matches no branch changes
                // nothing, and the buttons keep the images they already show, including ones set
                // on an earlier resume.
                if (language.startsWith("zh")) {
                    // Only a country code containing "TW" gets the traditional set. Every other
                    // Chinese country, and an empty country, falls through to the simplified set
                    // below.
                    if (country.contains("TW")) {
                        //繁体中文TW
                        firstToolButton.setImageResource(IconRes.first_tool_zh_tw);
                        // The TW set has its own images only for some buttons. The second to
                        // fifth, eighth, ninth and fifteenth tool buttons and both switch buttons
                        // reuse the plain Chinese images also used by the simplified branch.
                        secondToolButton.setImageResource(IconRes.second_tool_zh);
                        thirdToolButton.setImageResource(IconRes.third_tool_zh);
                        fourthToolButton.setImageResource(IconRes.fourth_tool_zh);
                        fifthToolButton.setImageResource(IconRes.fifth_tool_zh);
                        sixthToolButton.setImageResource(IconRes.sixth_tool_zh_tw);
                        seventhToolButton.setImageResource(IconRes.seventh_tool_zh_tw);
                        eighthToolButton.setImageResource(IconRes.eighth_tool_zh);
                        ninthToolButton.setImageResource(IconRes.ninth_tool_zh);
                        // The tenth tool button has no Chinese image. Chinese, Spanish and Italian
                        // all use the shared default image for it.
                        tenthToolButton.setImageResource(IconRes.tenth_tool_default);
                        eleventhToolButton.setImageResource(IconRes.eleventh_tool_zh_tw);
                        twelfthToolButton.setImageResource(IconRes.twelfth_tool_zh_tw);

                        thirteenthToolButton.setImageResource(IconRes.thirteenth_tool_zh_tw);
                        fourteenthToolButton.setImageResource(IconRes.fourteenth_tool_zh_tw);
                        fifteenthToolButton.setImageResource(IconRes.fifteenth_tool_zh);
                        sixteenthToolButton.setImageResource(IconRes.sixteenth_tool_zh_tw);
                        seventeenthToolButton.setImageResource(IconRes.seventeenth_tool_zh_tw);
                        eighteenthToolButton.setImageResource(IconRes.eighteenth_tool_zh_tw);
                        nineteenthToolButton.setImageResource(IconRes.nineteenth_tool_zh_tw);

                        // Both Chinese branches show the same switch images.
                        firstSwitchButton.setImageResource(IconRes.first_switch_zh);
                        secondSwitchButton.setImageResource(IconRes.second_switch_zh);

                        // The option buttons change their background, not an image, so whatever
                        // the button draws on top of its background is left as it is. Every branch
                        // except Portuguese uses the same background.
                        thirdOptionButton.setBackgroundResource(IconRes.button_background);
                        fourthOptionButton.setBackgroundResource(IconRes.button_background);
                        fifthOptionButton.setBackgroundResource(IconRes.button_background);
                        sixthOptionButton.setBackgroundResource(IconRes.button_background);
                        seventhOptionButton.setBackgroundResource(IconRes.button_background);
                        eighthOptionButton.setBackgroundResource(IconRes.button_background);
                        ninthOptionButton.setBackgroundResource(IconRes.button_background);
                        firstOptionButton.setBackgroundResource(IconRes.button_background);
                        secondOptionButton.setBackgroundResource(IconRes.button_background);
                    } else {
                        //简体中文CN
                        firstToolButton.setImageResource(IconRes.first_tool_zh);
                        secondToolButton.setImageResource(IconRes.second_tool_zh);
                        thirdToolButton.setImageResource(IconRes.third_tool_zh);
                        fourthToolButton.setImageResource(IconRes.fourth_tool_zh);
                        fifthToolButton.setImageResource(IconRes.fifth_tool_zh);
                        sixthToolButton.setImageResource(IconRes.sixth_tool_zh);
                        seventhToolButton.setImageResource(IconRes.seventh_tool_zh);
                        eighthToolButton.setImageResource(IconRes.eighth_tool_zh);
                        ninthToolButton.setImageResource(IconRes.ninth_tool_zh);
                        // This is the same default image as in the TW branch. Only the Russian,
                        // German, French, Japanese and Portuguese branches have their own tenth
                        // tool image.
                        tenthToolButton.setImageResource(IconRes.tenth_tool_default);
                        eleventhToolButton.setImageResource(IconRes.eleventh_tool_zh);
                        twelfthToolButton.setImageResource(IconRes.twelfth_tool_zh);

                        thirteenthToolButton.setImageResource(IconRes.thirteenth_tool_zh);
                        fourteenthToolButton.setImageResource(IconRes.fourteenth_tool_zh);
                        fifteenthToolButton.setImageResource(IconRes.fifteenth_tool_zh);
                        sixteenthToolButton.setImageResource(IconRes.sixteenth_tool_zh);
                        seventeenthToolButton.setImageResource(IconRes.seventeenth_tool_zh);
                        eighteenthToolButton.setImageResource(IconRes.eighteenth_tool_zh);
                        nineteenthToolButton.setImageResource(IconRes.nineteenth_tool_zh);

                        firstSwitchButton.setImageResource(IconRes.first_switch_zh);
                        secondSwitchButton.setImageResource(IconRes.second_switch_zh);

                        thirdOptionButton.setBackgroundResource(IconRes.button_background);
                        fourthOptionButton.setBackgroundResource(IconRes.button_background);
                        fifthOptionButton.setBackgroundResource(IconRes.button_background);
                        sixthOptionButton.setBackgroundResource(IconRes.button_background);
                        seventhOptionButton.setBackgroundResource(IconRes.button_background);
                        eighthOptionButton.setBackgroundResource(IconRes.button_background);
                        ninthOptionButton.setBackgroundResource(IconRes.button_background);
                        firstOptionButton.setBackgroundResource(IconRes.button_background);
                        secondOptionButton.setBackgroundResource(IconRes.button_background);
                    }
                } else if (language.startsWith("ru")) {
                    //俄语
                    firstToolButton.setImageResource(IconRes.first_tool_ru);
                    secondToolButton.setImageResource(IconRes.second_tool_ru);
                    thirdToolButton.setImageResource(IconRes.third_tool_ru);
                    fourthToolButton.setImageResource(IconRes.fourth_tool_ru);
                    fifthToolButton.setImageResource(IconRes.fifth_tool_ru);
                    sixthToolButton.setImageResource(IconRes.sixth_tool_ru);
                    seventhToolButton.setImageResource(IconRes.seventh_tool_ru);
                    eighthToolButton.setImageResource(IconRes.eighth_tool_ru);
                    ninthToolButton.setImageResource(IconRes.ninth_tool_ru);
                    tenthToolButton.setImageResource(IconRes.tenth_tool_ru);
                    eleventhToolButton.setImageResource(IconRes.eleventh_tool_ru);

                    twelfthToolButton.setImageResource(IconRes.twelfth_tool_ru);
                    thirteenthToolButton.setImageResource(IconRes.thirteenth_tool_ru);
                    fourteenthToolButton.setImageResource(IconRes.fourteenth_tool_ru);
                    fifteenthToolButton.setImageResource(IconRes.fifteenth_tool_ru);
                    sixteenthToolButton.setImageResource(IconRes.sixteenth_tool_ru);
                    seventeenthToolButton.setImageResource(IconRes.seventeenth_tool_ru);
                    eighteenthToolButton.setImageResource(IconRes.eighteenth_tool_ru);
                    nineteenthToolButton.setImageResource(IconRes.nineteenth_tool_ru);

                    // Russian has its own switch images, while some other languages share theirs.
                    firstSwitchButton.setImageResource(IconRes.first_switch_ru);
                    secondSwitchButton.setImageResource(IconRes.second_switch_ru);

                    // This option-background list also covers the tenth option button.
                    thirdOptionButton.setBackgroundResource(IconRes.button_background);
                    fourthOptionButton.setBackgroundResource(IconRes.button_background);
                    fifthOptionButton.setBackgroundResource(IconRes.button_background);
                    sixthOptionButton.setBackgroundResource(IconRes.button_background);
                    seventhOptionButton.setBackgroundResource(IconRes.button_background);
                    eighthOptionButton.setBackgroundResource(IconRes.button_background);
                    ninthOptionButton.setBackgroundResource(IconRes.button_background);
                    firstOptionButton.setBackgroundResource(IconRes.button_background);
                    tenthOptionButton.setBackgroundResource(IconRes.button_background);
                    secondOptionButton.setBackgroundResource(IconRes.button_background);
                } else if (language.startsWith("es")) {
                    //西班牙语
                    firstToolButton.setImageResource(IconRes.first_tool_es);
                    secondToolButton.setImageResource(IconRes.second_tool_es);
                    thirdToolButton.setImageResource(IconRes.third_tool_es);
                    fourthToolButton.setImageResource(IconRes.fourth_tool_es);
                    fifthToolButton.setImageResource(IconRes.fifth_tool_es);
                    sixthToolButton.setImageResource(IconRes.sixth_tool_es);
                    seventhToolButton.setImageResource(IconRes.seventh_tool_es);
                    eighthToolButton.setImageResource(IconRes.eighth_tool_es);
                    ninthToolButton.setImageResource(IconRes.ninth_tool_es);
                    tenthToolButton.setImageResource(IconRes.tenth_tool_default);
                    eleventhToolButton.setImageResource(IconRes.eleventh_tool_es);
                    twelfthToolButton.setImageResource(IconRes.twelfth_tool_es);

                    thirteenthToolButton.setImageResource(IconRes.thirteenth_tool_es);
                    fourteenthToolButton.setImageResource(IconRes.fourteenth_tool_es);
                    fifteenthToolButton.setImageResource(IconRes.fifteenth_tool_es);
                    sixteenthToolButton.setImageResource(IconRes.sixteenth_tool_es);
                    seventeenthToolButton.setImageResource(IconRes.seventeenth_tool_es);
                    eighteenthToolButton.setImageResource(IconRes.eighteenth_tool_es);
                    nineteenthToolButton.setImageResource(IconRes.nineteenth_tool_es);

                    // Spanish and Italian share one pair of switch images. Changing the shared
                    // resource changes both languages.
                    firstSwitchButton.setImageResource(IconRes.first_switch_es_it);
                    secondSwitchButton.setImageResource(IconRes.second_switch_es_it);

                    thirdOptionButton.setBackgroundResource(IconRes.button_background);
                    fourthOptionButton.setBackgroundResource(IconRes.button_background);
                    fifthOptionButton.setBackgroundResource(IconRes.button_background);
                    sixthOptionButton.setBackgroundResource(IconRes.button_background);
                    seventhOptionButton.setBackgroundResource(IconRes.button_background);
                    eighthOptionButton.setBackgroundResource(IconRes.button_background);
                    ninthOptionButton.setBackgroundResource(IconRes.button_background);
                    firstOptionButton.setBackgroundResource(IconRes.button_background);
                    tenthOptionButton.setBackgroundResource(IconRes.button_background);
                    secondOptionButton.setBackgroundResource(IconRes.button_background);
                } else if (language.startsWith("it")) {
                    //意大利语
                    firstToolButton.setImageResource(IconRes.first_tool_it);
                    secondToolButton.setImageResource(IconRes.second_tool_it);
                    thirdToolButton.setImageResource(IconRes.third_tool_it);
                    fourthToolButton.setImageResource(IconRes.fourth_tool_it);
                    fifthToolButton.setImageResource(IconRes.fifth_tool_it);
                    sixthToolButton.setImageResource(IconRes.sixth_tool_it);
                    seventhToolButton.setImageResource(IconRes.seventh_tool_it);
                    eighthToolButton.setImageResource(IconRes.eighth_tool_it);
                    // Italian also uses the default image for the tenth tool button.
                    tenthToolButton.setImageResource(IconRes.tenth_tool_default);
                    eleventhToolButton.setImageResource(IconRes.eleventh_tool_it);
                    twelfthToolButton.setImageResource(IconRes.twelfth_tool_it);

                    thirteenthToolButton.setImageResource(IconRes.thirteenth_tool_it);
                    fourteenthToolButton.setImageResource(IconRes.fourteenth_tool_it);
                    fifteenthToolButton.setImageResource(IconRes.fifteenth_tool_it);
                    sixteenthToolButton.setImageResource(IconRes.sixteenth_tool_it);
                    seventeenthToolButton.setImageResource(IconRes.seventeenth_tool_it);
                    eighteenthToolButton.setImageResource(IconRes.eighteenth_tool_it);
                    nineteenthToolButton.setImageResource(IconRes.nineteenth_tool_it);

                    // These are the same switch images as in the Spanish branch.
                    firstSwitchButton.setImageResource(IconRes.first_switch_es_it);
                    secondSwitchButton.setImageResource(IconRes.second_switch_es_it);

                    thirdOptionButton.setBackgroundResource(IconRes.button_background);
                    fourthOptionButton.setBackgroundResource(IconRes.button_background);
                    fifthOptionButton.setBackgroundResource(IconRes.button_background);
                    sixthOptionButton.setBackgroundResource(IconRes.button_background);
                    seventhOptionButton.setBackgroundResource(IconRes.button_background);
                    eighthOptionButton.setBackgroundResource(IconRes.button_background);
                    ninthOptionButton.setBackgroundResource(IconRes.button_background);
                    firstOptionButton.setBackgroundResource(IconRes.button_background);
                    tenthOptionButton.setBackgroundResource(IconRes.button_background);
                    secondOptionButton.setBackgroundResource(IconRes.button_background);
                } else if (language.startsWith("de")) {
                    //德语
                    firstToolButton.setImageResource(IconRes.first_tool_de);
                    secondToolButton.setImageResource(IconRes.second_tool_de);
                    thirdToolButton.setImageResource(IconRes.third_tool_de);
                    fourthToolButton.setImageResource(IconRes.fourth_tool_de);
                    fifthToolButton.setImageResource(IconRes.fifth_tool_de);
                    sixthToolButton.setImageResource(IconRes.sixth_tool_de);
                    seventhToolButton.setImageResource(IconRes.seventh_tool_de);
                    eighthToolButton.setImageResource(IconRes.eighth_tool_de);
                    ninthToolButton.setImageResource(IconRes.ninth_tool_de);
                    tenthToolButton.setImageResource(IconRes.tenth_tool_de);
                    eleventhToolButton.setImageResource(IconRes.eleventh_tool_de);
                    twelfthToolButton.setImageResource(IconRes.twelfth_tool_de);

                    thirteenthToolButton.setImageResource(IconRes.thirteenth_tool_de);
                    fourteenthToolButton.setImageResource(IconRes.fourteenth_tool_de);
                    fifteenthToolButton.setImageResource(IconRes.fifteenth_tool_de);
                    sixteenthToolButton.setImageResource(IconRes.sixteenth_tool_de);
                    seventeenthToolButton.setImageResource(IconRes.seventeenth_tool_de);
                    eighteenthToolButton.setImageResource(IconRes.eighteenth_tool_de);
                    nineteenthToolButton.setImageResource(IconRes.nineteenth_tool_de);

                    // German has its own switch images. This branch sets no option button
                    // backgrounds, so those buttons keep the backgrounds they already have.
                    firstSwitchButton.setImageResource(IconRes.first_switch_de);
                    secondSwitchButton.setImageResource(IconRes.second_switch_de);
                } else if (language.startsWith("fr")) {
                    //法语
                    firstToolButton.setImageResource(IconRes.first_tool_fr);
                    secondToolButton.setImageResource(IconRes.second_tool_fr);
                    thirdToolButton.setImageResource(IconRes.third_tool_fr);
                    // Each call sets a different button, so the order of the calls in this branch
                    // does not change the result.
                    ninthToolButton.setImageResource(IconRes.ninth_tool_fr);
                    fourthToolButton.setImageResource(IconRes.fourth_tool_fr);
                    fifthToolButton.setImageResource(IconRes.fifth_tool_fr);
                    sixthToolButton.setImageResource(IconRes.sixth_tool_fr);
                    seventhToolButton.setImageResource(IconRes.seventh_tool_fr);
                    eighthToolButton.setImageResource(IconRes.eighth_tool_fr);
                    tenthToolButton.setImageResource(IconRes.tenth_tool_fr);
                    eleventhToolButton.setImageResource(IconRes.eleventh_tool_fr);
                    twelfthToolButton.setImageResource(IconRes.twelfth_tool_fr);

                    thirteenthToolButton.setImageResource(IconRes.thirteenth_tool_fr);
                    fourteenthToolButton.setImageResource(IconRes.fourteenth_tool_fr);
                    fifteenthToolButton.setImageResource(IconRes.fifteenth_tool_fr);
                    sixteenthToolButton.setImageResource(IconRes.sixteenth_tool_fr);
                    seventeenthToolButton.setImageResource(IconRes.seventeenth_tool_fr);
                    eighteenthToolButton.setImageResource(IconRes.eighteenth_tool_fr);
                    nineteenthToolButton.setImageResource(IconRes.nineteenth_tool_fr);

                    // French and Japanese share one pair of switch images.
                    firstSwitchButton.setImageResource(IconRes.first_switch_fr_ja);
                    secondSwitchButton.setImageResource(IconRes.second_switch_fr_ja);

                    thirdOptionButton.setBackgroundResource(IconRes.button_background);
                    fourthOptionButton.setBackgroundResource(IconRes.button_background);
                    fifthOptionButton.setBackgroundResource(IconRes.button_background);
                    sixthOptionButton.setBackgroundResource(IconRes.button_background);
                    seventhOptionButton.setBackgroundResource(IconRes.button_background);
                    eighthOptionButton.setBackgroundResource(IconRes.button_background);
                    ninthOptionButton.setBackgroundResource(IconRes.button_background);
                    firstOptionButton.setBackgroundResource(IconRes.button_background);
                    tenthOptionButton.setBackgroundResource(IconRes.button_background);
                    secondOptionButton.setBackgroundResource(IconRes.button_background);
                } else if (language.startsWith("ja")) {
                    //日语
                    firstToolButton.setImageResource(IconRes.first_tool_ja);
                    secondToolButton.setImageResource(IconRes.second_tool_ja);
                    thirdToolButton.setImageResource(IconRes.third_tool_ja);
                    // As in the French branch, the order of these calls does not matter because
                    // each targets a separate button.
                    ninthToolButton.setImageResource(IconRes.ninth_tool_ja);
                    fourthToolButton.setImageResource(IconRes.fourth_tool_ja);
                    fifthToolButton.setImageResource(IconRes.fifth_tool_ja);
                    sixthToolButton.setImageResource(IconRes.sixth_tool_ja);
                    seventhToolButton.setImageResource(IconRes.seventh_tool_ja);
                    eighthToolButton.setImageResource(IconRes.eighth_tool_ja);
                    tenthToolButton.setImageResource(IconRes.tenth_tool_ja);
                    eleventhToolButton.setImageResource(IconRes.eleventh_tool_ja);
                    twelfthToolButton.setImageResource(IconRes.twelfth_tool_ja);

                    thirteenthToolButton.setImageResource(IconRes.thirteenth_tool_ja);
                    fourteenthToolButton.setImageResource(IconRes.fourteenth_tool_ja);
                    fifteenthToolButton.setImageResource(IconRes.fifteenth_tool_ja);
                    sixteenthToolButton.setImageResource(IconRes.sixteenth_tool_ja);
                    seventeenthToolButton.setImageResource(IconRes.seventeenth_tool_ja);
                    eighteenthToolButton.setImageResource(IconRes.eighteenth_tool_ja);
                    nineteenthToolButton.setImageResource(IconRes.nineteenth_tool_ja);

                    // These are the same switch images as in the French branch. Like German,
                    // Japanese sets no option button backgrounds.
                    firstSwitchButton.setImageResource(IconRes.first_switch_fr_ja);
                    secondSwitchButton.setImageResource(IconRes.second_switch_fr_ja);
                } else if (language.startsWith("pt")) {
                    //葡萄牙语
                    firstToolButton.setImageResource(IconRes.first_tool_pt);
                    secondToolButton.setImageResource(IconRes.second_tool_pt);
                    thirdToolButton.setImageResource(IconRes.third_tool_pt);
                    ninthToolButton.setImageResource(IconRes.ninth_tool_pt);
                    fourthToolButton.setImageResource(IconRes.fourth_tool_pt);
                    fifthToolButton.setImageResource(IconRes.fifth_tool_pt);
                    sixthToolButton.setImageResource(IconRes.sixth_tool_pt);
                    seventhToolButton.setImageResource(IconRes.seventh_tool_pt);
                    eighthToolButton.setImageResource(IconRes.eighth_tool_pt);
                    ninthToolButton.setBackground(getResources().getDrawable(IconRes.ninth_tool_pt));
                    tenthToolButton.setImageResource(IconRes.tenth_tool_pt);
                    eleventhToolButton.setImageResource(IconRes.eleventh_tool_pt);
                    twelfthToolButton.setImageResource(IconRes.twelfth_tool_pt);

                    thirteenthToolButton.setImageResource(IconRes.thirteenth_tool_pt);
                    fourteenthToolButton.setImageResource(IconRes.fourteenth_tool_pt);
                    fifteenthToolButton.setImageResource(IconRes.fifteenth_tool_pt);
                    sixteenthToolButton.setImageResource(IconRes.sixteenth_tool_pt);
                    seventeenthToolButton.setImageResource(IconRes.seventeenth_tool_pt);
                    eighteenthToolButton.setImageResource(IconRes.eighteenth_tool_pt);
                    nineteenthToolButton.setImageResource(IconRes.nineteenth_tool_pt);

                    // Portuguese has its own switch images.
                    firstSwitchButton.setImageResource(IconRes.first_switch_pt);
                    secondSwitchButton.setImageResource(IconRes.second_switch_pt);

                    // Portuguese is the only language with its own option button background. All
                    // other branches that set one use the shared background.
                    thirdOptionButton.setBackgroundResource(IconRes.button_background_pt);
                    fourthOptionButton.setBackgroundResource(IconRes.button_background_pt);
                    fifthOptionButton.setBackgroundResource(IconRes.button_background_pt);
                    sixthOptionButton.setBackgroundResource(IconRes.button_background_pt);
                    seventhOptionButton.setBackgroundResource(IconRes.button_background_pt);
                    eighthOptionButton.setBackgroundResource(IconRes.button_background_pt);
                    ninthOptionButton.setBackgroundResource(IconRes.button_background_pt);
                    firstOptionButton.setBackgroundResource(IconRes.button_background_pt);
                    tenthOptionButton.setBackgroundResource(IconRes.button_background_pt);
                    secondOptionButton.setBackgroundResource(IconRes.button_background_pt);
                }
            }
        }, 10L);

    }

    @Override
    protected void onStop() {
        // This only delegates and is subject to the same super-call rule as onStart.
        super.onStop();
    }

    /**
     * The seek-bar listener requires this method, but touch start has no effect here.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Touch end is also ignored, so only progress changes are handled.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
