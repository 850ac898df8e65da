package app.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import base.R;

/** Every layout the code inflates holds each view the code looks up in it, of the type it casts to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
    private static final Class<?> V = View.class, T = TextView.class, B = Button.class, IB = ImageButton.class,
            IV = ImageView.class, LL = LinearLayout.class, E = EditText.class, S = Switch.class;
    // MainActivity.3's bindViews (USButton views as ImageButton until that class exists), then the
    // onClick buttons that no bound view carries
    private static final Object[] MAIN = {V, R.id.f4, IV, R.id.T3, R.id.Q3, R.id.Z3, R.id.R3, R.id.S3, R.id.p3, R.id.b2, R.id.P3, R.id.a4,
            T, R.id.A7, R.id.C7, R.id.F4, R.id.G4, R.id.H4, R.id.K4, R.id.L4, R.id.a7, R.id.m5, R.id.h5, R.id.u5, R.id.a5, R.id.j5,
            R.id.c4, R.id.b4, R.id.d4, R.id.R4,
            IB, R.id.k0, R.id.P, R.id.Q, R.id.R, R.id.O, R.id.l0, R.id.N, R.id.S, R.id.T, R.id.E, R.id.H, R.id.Y, R.id.a0, R.id.U,
            R.id.B, R.id.I, R.id.e0, R.id.f0, R.id.G, R.id.b0, R.id.L, R.id.K,
            B, R.id.V, R.id.g0, R.id.W, R.id.i0, R.id.A, R.id.j0, R.id.c0, R.id.F, R.id.h0, R.id.M, R.id.z, R.id.X, R.id.Q4, R.id.u2, R.id.m0,
            LL, R.id.J4, R.id.I4, R.id.n2, R.id.O3, R.id.A5, R.id.x5, R.id.P4, FrameLayout.class, R.id.e4, ProgressBar.class, R.id.b7,
            V, ResourceIds.tgcButton, ResourceIds.wifiButton, ResourceIds.privacyButton, ResourceIds.worklistButton,
            ResourceIds.calibrateButton, ResourceIds.freezeButton, ResourceIds.freezeIcon, ResourceIds.dynamicRangeButton,
            ResourceIds.harmonicButton, ResourceIds.modeMenuButton, ResourceIds.toolMenuButton, ResourceIds.optionMenuButton,
            ResourceIds.persistenceButton, ResourceIds.colorGainButton, ResourceIds.prfButton, ResourceIds.sweepSpeedButton,
            ResourceIds.patientButton, ResourceIds.playButton, ResourceIds.snapshotButton, ResourceIds.settingsButton,
            ResourceIds.bModeButton, ResourceIds.bmModeButton, ResourceIds.colorModeButton, ResourceIds.pdiModeButton, ResourceIds.pwModeButton};
    private static final Object[] FREQ2 = {B, ResourceIds.lowFreq, ResourceIds.highFreq};
    private static final Object[] FREQ4 = {B, ResourceIds.lowFreq, ResourceIds.highFreq, ResourceIds.splitFreq, ResourceIds.smallFreq, ResourceIds.tinyFreq};
    private static final Object[][] LAYOUTS = {
            {Layout.mainPortrait, MAIN}, {Layout.mainLandscape, MAIN},
            {R.layout.s, E, R.id.r2, V, R.id.s2, R.id.q2},
            {Layout.tgcPopup, SeekBar.class, ResourceIds.tgcSeek1, ResourceIds.tgcSeek2, ResourceIds.tgcSeek3, ResourceIds.tgcSeek4,
                    ResourceIds.tgcSeek5, ResourceIds.tgcSeek6, ResourceIds.tgcSeek7, ResourceIds.tgcSeek8, B, ResourceIds.tgcResetButton},
            {Layout.worklistPopup, ListView.class, ResourceIds.worklistList, IV, ResourceIds.selectAllIcon, LL, ResourceIds.selectAllLayout,
                    ResourceIds.scheduleLayout, T, ResourceIds.worklistCloseButton, ResourceIds.dateLabel, ResourceIds.dateLabelTwo,
                    ResourceIds.refreshButton, ResourceIds.sendButton, ResourceIds.queryButton, ResourceIds.viewButton, ResourceIds.worklistTab,
                    ResourceIds.localTab, E, ResourceIds.passwordInput, ResourceIds.dataInput, ResourceIds.dateInput, ResourceIds.macInput,
                    ResourceIds.accessionInput},
            {Layout.busyDialog}, {Layout.calibratingDialog}, {Layout.calibratedDialog},
            {Layout.listPopup, ListView.class, ResourceIds.popupList},
            {Layout.listItemLarge, T, ResourceIds.recordText}, {Layout.listItemSmall, T, ResourceIds.recordText},
            {Layout.guidePopup, T, ResourceIds.guideSingle, ResourceIds.guideDouble, ResourceIds.guideMirror, ResourceIds.needleToggle,
                    ResourceIds.guideOff, ResourceIds.initialRrToggle, ResourceIds.numbersToggle},
            {Layout.settingsPopup, V, ResourceIds.settingsClose, ResourceIds.settingsApply, ResourceIds.channelLoop, ResourceIds.cineCountUp,
                    ResourceIds.cineCountDown, ResourceIds.unlockButton, ResourceIds.pacsButton, T, ResourceIds.cineCountText,
                    ResourceIds.resetConfigButton, S, ResourceIds.infoSwitch, ResourceIds.initialRrSwitch, ResourceIds.magnifySwitch,
                    ResourceIds.autoTraceSwitch, ResourceIds.overlaySwitch, ResourceIds.needleSwitch, LL, ResourceIds.needleLayout,
                    ResourceIds.lockedLayout, ResourceIds.channelLayout},
            {Layout.resetConfigPopup, T, ResourceIds.confirmOk, ResourceIds.confirmCancel},
            {Layout.unlockPopup, E, ResourceIds.unlockPassword, V, ResourceIds.unlockCancel, ResourceIds.unlockOk},
            {Layout.pacsPopup, V, ResourceIds.pacsClose, ResourceIds.storeTestButton, ResourceIds.worklistTestButton, T, ResourceIds.generalTab,
                    ResourceIds.storeTab, ResourceIds.worklistTab, LL, ResourceIds.generalLayout, ResourceIds.storeLayout, ResourceIds.worklistLayout,
                    E, ResourceIds.localAeTitle, ResourceIds.stationName, ResourceIds.institution, ResourceIds.department, ResourceIds.storeAeTitle,
                    ResourceIds.storeHost, ResourceIds.storePort, ResourceIds.worklistAeTitle, ResourceIds.worklistHost, ResourceIds.worklistPort,
                    S, ResourceIds.deleteAfterSendSwitch},
            {Layout.popupTwoHorizontal, FREQ2}, {Layout.popupTwoVertical, FREQ2},
            {Layout.popupFourHorizontal, FREQ4}, {Layout.popupFourVertical, FREQ4},
            {Layout.popup_image_picker, RecyclerView.class, ResourceIds.image_list},
            {Layout.popup_privacy, V, ResourceIds.privacy_link},
            {Layout.popup_worklist_detail, V, ResourceIds.worklist_cancel, ResourceIds.worklist_confirm, LL, ResourceIds.worklist_fields},
            {Layout.item_info_row, T, ResourceIds.row_key, ResourceIds.row_value},
            {Layout.popup_result, IV, ResourceIds.result_icon, T, ResourceIds.result_text},
            {Layout.menu_measure, T, ResourceIds.menu_delete, ResourceIds.menu_distance, ResourceIds.menu_ellipse, ResourceIds.menu_trace,
                    ResourceIds.menu_angle, ResourceIds.menu_area},
            {Layout.menu_doppler, T, ResourceIds.menu_doppler_velocity, ResourceIds.menu_doppler_time, ResourceIds.menu_doppler_slope,
                    ResourceIds.menu_doppler_heart_rate, ResourceIds.menu_doppler_cardiac},
            {Layout.menu_color, T, ResourceIds.menu_color_velocity, ResourceIds.menu_color_area, ResourceIds.menu_color_distance,
                    ResourceIds.menu_color_clear},
            {Layout.menu_obstetric, T, ResourceIds.menu_ob_bpd, ResourceIds.menu_ob_ac, ResourceIds.menu_ob_fl, ResourceIds.menu_ob_crl,
                    ResourceIds.menu_ob_hc, ResourceIds.menu_ob_afi, ResourceIds.menu_ob_efw, ResourceIds.menu_ob_gs, ResourceIds.menu_delete,
                    ResourceIds.menu_distance, ResourceIds.menu_ellipse, ResourceIds.menu_area},
    };

    @Test
    public void everyLayoutHoldsTheViewsTheCodeLooksUp() {
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), com.calnozo.wirelessusg.R.style.AppTheme));
        for (Object[] row : LAYOUTS) {
            View root = inflater.inflate((Integer) row[0], null, false);
            Object[] views = row.length == 2 && row[1] instanceof Object[] ? (Object[]) row[1] : row;
            Class<?> type = null;
            for (int i = views == row ? 1 : 0; i < views.length; i++) {
                if (views[i] instanceof Class) {
                    type = (Class<?>) views[i];
                    continue;
                }
                View view = root.findViewById((Integer) views[i]);
                String where = root.getResources().getResourceEntryName((Integer) row[0]) + "/"
                        + root.getResources().getResourceEntryName((Integer) views[i]);
                assertNotNull(where, view);
                assertTrue(where + " is a " + view.getClass().getSimpleName(), type.isInstance(view));
            }
        }
    }
}
