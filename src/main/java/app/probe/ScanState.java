/*
 * Session-side device state that turns result maps from the codec into setting updates and frame
 * handling. onResult reads a result's state, then its frame parameters, then its raw bytes, so a
 * result carrying both frame_param and raw uses the new parameters. Raw frames go to the
 * ProbeConfig2 picked by the frame's tag, and that config's profile handles them. frameParams
 * persists between results, so raw data arriving alone reuses the last parameters. Settings are
 * looked up in the ItemRegistry by key and unit tag, and getSetting uses getDefaultTag for the
 * tag.
 */
package app.probe;

import app.probe.Setting.ColorParam;
import app.probe.Setting.ImageFeature;
import app.probe.Setting.ProbeKey;
import app.probe.Setting.PwParam;
import app.probe.Setting.SettingKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanState extends UltrasoundDevice {
  public Map frameParams;
  /**
   * The unit tag lookups use when several units are selected.
   */
  public int defaultTag;
  public ScanState(MessageCodec gotoGear) {
    super(gotoGear);
  }

  /**
   * Uses the current channel's profile, which ProbeSetup builds as an ImageProcessor, and asks its
   * display helper for the bytes of the named setting.
   */
  @Override
  public byte[] loadData(String settingKey) {
    ImageProcessor rotationFilter =
        (ImageProcessor) selectChannel().profile;
    PreviewCommandBuilder renderSettings =
        rotationFilter.displayHelper;
    return renderSettings.fetchBytes(this, settingKey);
  }

  @Override
  public void onResult(Map result) {
    if (result.containsKey("state")) {
      Map state = (Map) result.get("state");
      if (state != null) applyState(state);
    }

    if (result.containsKey("frame_param")) {
      Map param = (Map) result.get("frame_param");
      if (param != null) frameParams = param;
    }

    if (result.containsKey("raw")) {
      byte[] raw = (byte[]) result.get("raw");
      // Until a frame_param has arrived, frameParams is null and sendRawData drops the frame.
      if (raw != null) sendRawData(raw, frameParams);
    }
  }

  @Override
  public Setting getSetting(String key) {
    return getIndexedSetting(key, getDefaultTag());
  }

  @Override
  protected String[] getSettingKeys() {
    return new String[] {
        // general
        SettingKey.BASE.toString(), SettingKey.LIVE.toString(), SettingKey.BUILD_IN_PA.toString(),
        SettingKey.MODE.toString(), SettingKey.ZOOM.toString(), SettingKey.GAIN.toString(),
        SettingKey.GRAY_MAP.toString(), SettingKey.IMAGEUNITCHECKER.toString(),
        ProbeKey.WIFI_CHANNEL.toString(),
        ProbeKey.PROBE_SN.toString(),

        // image features
        ImageFeature.IMAGE_ENHANCE.toString(), ImageFeature.DYNAMIC_RANGE.toString(),
        ImageFeature.HARMONIC.toString(), ImageFeature.FOCUS.toString(),
        ImageFeature.COMPOUND.toString(), ImageFeature.VGAIN.toString(),
        ImageFeature.BIOPSY_ENHANCE.toString(),

        // color params
        ColorParam.COLOR_POWER_GAIN.toString(), ColorParam.COLOR_POWER_FOCUS.toString(),
        ColorParam.COLOR_POWER_PRF.toString(), ColorParam.COLOR_POWER_WF.toString(),
        ColorParam.COLOR_POWER_QUADRANGLE.toString(),

        // pw doppler params
        PwParam.PW_VOLUME.toString(), PwParam.PW_STEER.toString(),
        PwParam.PW_GAIN.toString(),
        PwParam.PW_PRF.toString(), PwParam.PW_DYNAMIC_RANGE.toString(),
        PwParam.PW_FOCUS.toString()
    };
  }

  @Override
  public Setting getIndexedSetting(String key, int tag) {
    ItemRegistry sm = settingsManager;
    if (sm == null) return null;
    return sm.findItem(key, tag);
  }

  /**
   * A tag below the probe's node count picks that node's config, and a tag past it falls back to
   * selectChannel(). With two nodes, tag 2 gets selectChannel(). Only a node with more than one
   * config consults that tag's BUILD_IN_PA chain, taking the alt config when the chain is
   * selected.
   */
  @Override
  public ProbeConfig2 getChannelFor(int tag) {
    ProbeConfig2 newTrans;
    if (tag < getProbe().getNodeCount()) {
      // get the trans pair for the given ultrasound unit tag
      ProbeNode pair = getProbe().getNode(tag);
      // selection only allowed for dual channels setting
      if (pair.getConfigs().size() > 1) {
        ChainProcessor chain =
            (ChainProcessor) getIndexedSetting(SettingKey.BUILD_IN_PA.toString(), tag);
        if (chain != null && chain.isSelected() == true) {
          newTrans = (ProbeConfig2) pair.getAltConfig();
        } else {
          newTrans = (ProbeConfig2) pair.getDefaultConfig();
        }
      } else {
        newTrans = (ProbeConfig2) pair.getDefaultConfig();
      }
    } else {
      newTrans = selectChannel();
    }
    return newTrans;
  }

  @Override
  void sendRawData(byte[] rawData, Map frameParam) {
    if (rawData == null || frameParam == null) {
      return;
    }
    // Any failure in this block ends the call without passing the frame on. Examples are a missing
    // or non-integer tag, a null config or an error inside the handler.
    try {
      int tag = (int) frameParam.get("tag");
      ProbeConfig2 conn = getChannelFor(tag);
      ResponseHandler p2 = conn.profile;
      p2.handleResponse(rawData, frameParam, this);
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Reads live first, then walks iu_list twice. The first pass collects, in list order, the tags
   * whose checked value is above 0. The second pass pushes each unit's zoom and gain into that
   * unit's settings and forwards any notice to the listener. The checked tags reach the unit
   * checker's data listener only when at least one unit is checked.
   */
  @Override
  public void applyState(Map state) {

    // update live button
    boolean live = (boolean) state.get("live");
    LiveSwitch liveSwitch = (LiveSwitch)
        settingsManager.getItem(SettingKey.LIVE.toString());
    if (liveSwitch != null) {
      liveSwitch.setOn(live);
    }

    String[] keys = new String[] {
        // image
        SettingKey.ZOOM.toString(),
        SettingKey.GAIN.toString()
    };

    List frameChain = (List) state.get("iu_list");
    List<Integer> activeImageUnits = new ArrayList<Integer>();
    for (int i = 0; i < frameChain.size(); i++) {
      Map iu = (Map) frameChain.get(i);
      int tag = (int) iu.get("tag");
      int active = (int) iu.get("checked");
      if (active > 0) {
        activeImageUnits.add(tag);
      }
    }

    List iuList = new ArrayList<Integer>();
    for (int i = 0; i < frameChain.size(); i++) {
      Map iu = (Map) frameChain.get(i);
      int tag = (int) iu.get("tag");
      iuList.add(tag);

      Map probeSetup = getUnitMap(keys, tag);

      // update zoom control
      int zoom = (int) iu.get("zoom");
      ZoomCurve zoomControl =
          (ZoomCurve) probeSetup.get(SettingKey.ZOOM.toString());
      if (zoomControl != null) {
        zoomControl.setIndex(zoom);
      }

      // update gain control
      int gm = (int) iu.get("gain");
      RangeControl gainControl =
          (RangeControl) probeSetup.get(SettingKey.GAIN.toString());
      if (gainControl != null) {
        gainControl.setLevel(gm);
      }

      // if any attached notices
      if (iu.containsKey("notice")) {
        Map notice = (Map) iu.get("notice");
        if (notice != null && listener != null) {
          Map wrapped = new HashMap();
          wrapped.put("notice", notice);
          listener.onDataReceived(wrapped);
        }
      }
    }

    ImageUnitChecker taskSettings = (ImageUnitChecker)
        settingsManager.getItem
            (SettingKey.IMAGEUNITCHECKER.toString());
    // notify about the checked image units
    if (!activeImageUnits.isEmpty() && taskSettings != null) {
      ImageDataListener cb = taskSettings.getDataListener();
      if (cb != null) {
        cb.onImageData(activeImageUnits);
      }
    }
  }

  public Map getUnitMap(String[] keys, int tag) {
    return settingsManager.findItems(keys, tag);
  }

  /**
   * With exactly one selected unit, that unit's tag is returned, so a selection of [1] gives 1.
   * With no unit or several units selected, defaultTag is used, which is 0 unless it has been set.
   */
  public int getDefaultTag() {
    // for single iu, return the tag
    ImageUnitChecker t = (ImageUnitChecker) settingsManager.getItem(
        SettingKey.IMAGEUNITCHECKER.toString());
    if (t.getSelectedUnits().size() == 1) {
      return (Integer) t.getSelectedUnits().get(0);
    }
    // else, return the default tag
    return defaultTag;
  }
}
