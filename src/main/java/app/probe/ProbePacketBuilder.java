/*
 * Turns pending setting changes on an ultrasound device into one byte stream of fixed-layout
 * control packets. fetchBytes hands off to buildAllPackets, which runs eight builders in a fixed
 * order and joins their outputs with concatBytes. Every builder except the mode one returns null
 * unless at least one of its settings is flagged enabled, and it reads current values from the
 * device before clearing flags with disable(). Every packet starts with the same four header
 * bytes, stores its own length in byte 4 and a per-builder value in byte 6, and is finished by
 * checksumPacket. The nested state objects keep the last values read between calls, and
 * notifyChange supplies the flip and line count used to mirror horizontal positions.
 */
package app.probe;

public class ProbePacketBuilder extends BytesHelper {
   BuildInState buildInState = new BuildInState();
   ColorModeState colorModeState = new ColorModeState();
   VgainCurveState vgainState = new VgainCurveState();
   ColorPowerState colorPowerState = new ColorPowerState();
   PowerWaveState powerWaveState = new PowerWaveState();
   /**
    * Set only by notifyChange. When flipped is true, the color window and the PW start line are
    * mirrored as lineCount - 1 - x. lineCount stays 0 until notifyChange runs, so mirroring before
    * that call yields negative values.
    */
   boolean flipped;
   int lineCount;

   @Override
   byte[] fetchBytes(UltrasoundDevice device, String messageType) {
      // Only the HEART_BEAT type string sets heartBeat. This forces the mode packet out even when
      // no hold count is running; every other type builds the same set of packets.
      boolean heartBeat = messageType.equals(MessageCodec.MessageType.HEART_BEAT.toString());
      return this.buildAllPackets(device, heartBeat);
   }

   @Override
   public void notifyChange(boolean flipped, int lineCount) {
      this.flipped = flipped;
      this.lineCount = lineCount;
   }

   // Byte 5 receives the value that makes the first `length` entries sum to zero modulo 256.
   byte[] checksumPacket(int[] packet, int length) {
      // The sum includes packet[5], so callers must leave it 0 before the call, or the stored byte
      // would not zero the total. Example: an AP packet with level 3 sums 85+170+255+16+130+3 =
      // 659. Then -659 & 255 = 109, and 659 + 109 = 768 = 3 × 256.
      int sum = 0;

      int value;
      for(int index = 0; index < length; sum += value) {
         value = packet[index];
         ++index;
      }

      int negated = 0 - sum;
      int checksum = negated & 255;
      // Writes into the caller's array before encoding, so the int array passed in is changed.
      packet[5] = checksum;
      return FrameCodec.encode(packet);
   }

   /**
    * Builds a 16-entry packet only while the AP setting is flagged. Calling disable() straight
    * away makes later calls return null until something flags the setting again.
    */
   byte[] buildApPacket(UltrasoundDevice device) {
      ApConfig apConfig = (ApConfig)device.getSetting(Setting.SettingKey.AP.toString());
      if (!apConfig.isEnabled()) {
         return null;
      } else {
         apConfig.disable();
         int[] packet = new int[16];
         packet[0] = 85;
         packet[1] = 170;
         packet[2] = 255;
         packet[3] = 0;
         packet[4] = 16;
         packet[5] = 0;
         packet[6] = 130;
         packet[7] = 0;
         int level = apConfig.getLevel();
         // Only the low 8 bits of the level reach byte 8.
         int maskedLevel = 255 & level;
         packet[8] = (byte)maskedLevel;
         packet[9] = 0;
         packet[10] = 0;
         packet[11] = 0;
         packet[12] = 0;
         packet[13] = 0;
         packet[14] = 0;
         packet[15] = 0;
         return this.checksumPacket(packet, 16);
      }
   }

   /**
    * Any one of the five color settings being flagged sends all five. The current value of each is
    * read even if it was not flagged, and every flag is then cleared. Only the gain setting is
    * checked for null; the focus, PRF, WF and quadrangle settings must be present, or the enabled
    * check throws.
    */
   byte[] buildColorPacket(UltrasoundDevice device) {
      RangeSetting gainSetting = (RangeSetting)device.getSetting(Setting.ColorParam.COLOR_POWER_GAIN.toString());
      PowerFocusSetting focusSetting = (PowerFocusSetting)device.getSetting(Setting.ColorParam.COLOR_POWER_FOCUS.toString());
      PowerRangeSetting prfSetting = (PowerRangeSetting)device.getSetting(Setting.ColorParam.COLOR_POWER_PRF.toString());
      RangedIntSetting wfSetting = (RangedIntSetting)device.getSetting(Setting.ColorParam.COLOR_POWER_WF.toString());
      WindowStage quadrangle = (WindowStage)device.getSetting(Setting.ColorParam.COLOR_POWER_QUADRANGLE.toString());
      if (gainSetting == null) {
         return null;
      } else if (!gainSetting.isEnabled() && !focusSetting.isEnabled() && !prfSetting.isEnabled() && !wfSetting.isEnabled() && !quadrangle.isEnabled()) {
         return null;
      } else {
         int gainPower = gainSetting.getActiveValue();
         this.colorPowerState.gainPower = gainPower;
         if (gainSetting.isEnabled()) {
            gainSetting.disable();
         }

         int focusPower = focusSetting.getActiveGain();
         this.colorPowerState.focusPower = focusPower;
         if (focusSetting.isEnabled()) {
            focusSetting.disable();
         }

         int prfPower = prfSetting.getValue7();
         this.colorPowerState.prfPower = prfPower;
         if (prfSetting.isEnabled()) {
            prfSetting.disable();
         }

         int wfPower = wfSetting.getCurrentValue();
         this.colorPowerState.wfPower = wfPower;
         if (wfSetting.isEnabled()) {
            wfSetting.disable();
         }

         int hStart = quadrangle.getLeft();
         this.colorPowerState.hStart = hStart;
         int hEnd = quadrangle.getRight();
         this.colorPowerState.hEnd = hEnd;
         int rowStart = quadrangle.getTop();
         this.colorPowerState.rowStart = rowStart;
         int rowEnd = quadrangle.getBottom();
         // rowCount counts both ends of the window. Top 10 and bottom 49 give 49 - 9 = 40 rows,
         // and bytes 8 and 9 then carry 10 / 2 = 5 and 40 / 2 = 20. Integer halving drops an odd
         // remainder.
         int rowBefore = quadrangle.getTop() - 1;
         this.colorPowerState.rowCount = rowEnd - rowBefore;
         int sampleCount = quadrangle.getIndex();
         this.colorPowerState.sampleCount = sampleCount;
         if (quadrangle.isEnabled()) {
            quadrangle.disable();
         }

         String modeName = ((ModeSelectStage)device.getSetting(Setting.SettingKey.MODE.toString())).getMode();
         // A mode other than BC or BP leaves modeIndex at whatever it last held, which is 0 before
         // the first such mode is seen.
         ColorPowerState state;
         if (modeName.equals(Setting.ScanMode.MODE_BC.toString())) {
            state = this.colorPowerState;
            state.modeIndex = 0;
         } else if (modeName.equals(Setting.ScanMode.MODE_BP.toString())) {
            state = this.colorPowerState;
            state.modeIndex = 1;
         }

         int[] packet = new int[24];
         packet[0] = 85;
         packet[1] = 170;
         packet[2] = 255;
         packet[3] = 0;
         packet[4] = 24;
         packet[5] = 0;
         packet[6] = 32;
         packet[7] = 0;
         packet[8] = this.colorPowerState.rowStart / 2;
         packet[9] = this.colorPowerState.rowCount / 2;
         packet[10] = this.colorPowerState.focusPower;
         packet[11] = this.colorPowerState.sampleCount;
         packet[12] = this.colorPowerState.modeIndex;
         packet[13] = this.colorPowerState.gainPower;
         packet[14] = this.colorPowerState.prfPower;
         packet[15] = this.colorPowerState.wfPower;
         // When flipped, the window is mirrored and its ends are swapped, so byte 16 stays the
         // lower column. With lineCount 128, hStart 20 and hEnd 60, bytes 16 and 17 become 127 -
         // 60 = 67 and 127 - 20 = 107.
         if (this.flipped) {
            int lastLine = this.lineCount - 1;
            packet[16] = lastLine - this.colorPowerState.hEnd;
            packet[17] = lastLine - this.colorPowerState.hStart;
         } else {
            packet[16] = this.colorPowerState.hStart;
            packet[17] = this.colorPowerState.hEnd;
         }

         packet[18] = 0;
         packet[19] = 0;
         packet[20] = 0;
         packet[21] = 0;
         packet[22] = 0;
         packet[23] = 0;
         return this.checksumPacket(packet, 24);
      }
   }

   /**
    * Follows the same all-or-nothing pattern as the color packet, keyed on a non-null volume
    * setting; the steer, gain, PRF and range settings are not null-checked.
    */
   byte[] buildPwPacket(UltrasoundDevice device) {
      ChannelSetting volumeSetting = (ChannelSetting)device.getSetting(Setting.PwParam.PW_VOLUME.toString());
      ValueList steerSetting = (ValueList)device.getSetting(Setting.PwParam.PW_STEER.toString());
      GainConfig gainSetting = (GainConfig)device.getSetting(Setting.PwParam.PW_GAIN.toString());
      PwDopplerParam prfSetting = (PwDopplerParam)device.getSetting(Setting.PwParam.PW_PRF.toString());
      DynamicRangeSetting rangeSetting = (DynamicRangeSetting)device.getSetting(Setting.PwParam.PW_DYNAMIC_RANGE.toString());
      if (volumeSetting == null) {
         return null;
      } else if (!volumeSetting.isEnabled() && !steerSetting.isEnabled() && !gainSetting.isEnabled() && !prfSetting.isEnabled() && !rangeSetting.isEnabled()) {
         return null;
      } else {
         int startLine;
         PowerWaveState state;
         // Mirrored like the color window. With lineCount 128 and an alt value of 30, a flipped
         // probe sends 97 and an unflipped one sends 30.
         if (this.flipped) {
            state = this.powerWaveState;
            startLine = this.lineCount - 1;
            int altValue = volumeSetting.getAltValue();
            state.startLine = startLine - altValue;
         } else {
            state = this.powerWaveState;
            startLine = volumeSetting.getAltValue();
            state.startLine = startLine;
         }

         // The sample count is looked up from the volume setting's raw index through getLevel, not
         // read directly.
         this.powerWaveState.sampleCount = volumeSetting.getLevel(volumeSetting.getRawIndex());
         int volume = volumeSetting.getTarget();
         this.powerWaveState.volume = volume;
         if (volumeSetting.isEnabled()) {
            volumeSetting.disable();
         }

         int steer = steerSetting.getValue2();
         this.powerWaveState.steer = steer;
         if (steerSetting.isEnabled()) {
            steerSetting.disable();
         }

         int dynamicRange = rangeSetting.getValue8();
         this.powerWaveState.dynamicRange = dynamicRange;
         if (rangeSetting.isEnabled()) {
            rangeSetting.disable();
         }

         int gain = gainSetting.getGain();
         this.powerWaveState.gain = gain;
         if (gainSetting.isEnabled()) {
            gainSetting.disable();
         }

         int prf = prfSetting.getCurrentTag();
         this.powerWaveState.prf = prf;
         if (prfSetting.isEnabled()) {
            prfSetting.disable();
         }

         int[] packet = new int[24];
         packet[0] = 85;
         packet[1] = 170;
         packet[2] = 255;
         packet[3] = 0;
         packet[4] = 24;
         packet[5] = 0;
         packet[6] = 48;
         packet[7] = 0;
         packet[8] = this.powerWaveState.startLine;
         packet[9] = this.powerWaveState.steer;
         // Volume goes out halved, so a target of 41 becomes 20.
         packet[10] = this.powerWaveState.volume / 2;
         packet[11] = this.powerWaveState.sampleCount;
         packet[12] = this.powerWaveState.dynamicRange;
         packet[13] = this.powerWaveState.pwGain;
         packet[14] = this.powerWaveState.gain;
         packet[15] = this.powerWaveState.prf;
         packet[16] = 0;
         packet[17] = 0;
         packet[18] = 0;
         packet[19] = 0;
         packet[20] = 0;
         packet[21] = 0;
         packet[22] = 0;
         packet[23] = 0;
         return this.checksumPacket(packet, 24);
      }
   }

   byte[] buildModePacket(UltrasoundDevice device, boolean heartBeat) {
      // Unless this is a heartbeat or some hold count is still above zero, the method returns null
      // before it reads any setting. A flag raised while every count is 0 therefore waits until
      // the next heartbeat to be picked up.
      int paHold = this.buildInState.paHoldCount;
      if (!heartBeat && paHold <= 0) {
         int liveHold = this.buildInState.liveHoldCount;
         if (liveHold <= 0) {
            int gainHold = this.buildInState.gainHoldCount;
            if (gainHold <= 0) {
               int zoomHold = this.buildInState.zoomHoldCount;
               if (zoomHold <= 0) {
                  int modeHold = this.buildInState.modeHoldCount;
                  if (modeHold <= 0) {
                     return null;
                  }
               }
            }
         }
      }

      // Each change is reported again in the following packets until its hold count runs out.
      ChainProcessor paSetting = (ChainProcessor)device.getSetting(Setting.SettingKey.BUILD_IN_PA.toString());
      // A flagged change sets its count to 8, and the same call decrements it. The packet
      // therefore carries 7, then 6, 5 and so on in later calls, down to 0 in the eighth packet;
      // after that, a non-heartbeat call with every count at 0 returns null.
      if (paSetting != null) {
         this.buildInState.paEnabled = paSetting.isSelected();
         if (paSetting.isEnabled()) {
            paSetting.disable();
            this.buildInState.paHoldCount = 8;
         }

         if (this.buildInState.paHoldCount > 0) {
            this.buildInState.paHoldCount = this.buildInState.paHoldCount - 1;
         }
      }

      // The mode and PA settings may be absent and are skipped when they are; the live, zoom and
      // gain settings below are assumed present.
      ModeSelectStage modeSetting = (ModeSelectStage)device.getSetting(Setting.SettingKey.MODE.toString());
      if (modeSetting != null) {
         if (modeSetting.isEnabled()) {
            modeSetting.disable();
            this.buildInState.modeHoldCount = 8;
         }

         if (this.buildInState.modeHoldCount > 0) {
            this.buildInState.modeHoldCount = this.buildInState.modeHoldCount - 1;
         }

         String modeKey = modeSetting.getMode();
         // B and BM both map to 0, BC to 1, BP to 2 and BD to 3. Any other mode string keeps the
         // previous value.
         if (modeKey.equals(Setting.ScanMode.MODE_B.toString())) {
            this.buildInState.mode = 0;
         } else if (modeKey.equals(Setting.ScanMode.MODE_BM.toString())) {
            this.buildInState.mode = 0;
         } else if (modeKey.equals(Setting.ScanMode.MODE_BC.toString())) {
            this.buildInState.mode = 1;
         } else if (modeKey.equals(Setting.ScanMode.MODE_BP.toString())) {
            this.buildInState.mode = 2;
         } else if (modeKey.equals(Setting.ScanMode.MODE_BD.toString())) {
            this.buildInState.mode = 3;
         }
      }

      LiveSwitch liveSetting = (LiveSwitch)device.getSetting(Setting.SettingKey.LIVE.toString());
      // Live, zoom and gain values are refreshed on every call that gets past the early return,
      // whether or not they are flagged.
      this.buildInState.live = liveSetting.getDefaultState();
      if (liveSetting.isEnabled()) {
         liveSetting.disable();
         this.buildInState.liveHoldCount = 8;
      }

      if (this.buildInState.liveHoldCount > 0) {
         this.buildInState.liveHoldCount = this.buildInState.liveHoldCount - 1;
      }

      ZoomCurve zoomSetting = (ZoomCurve)device.getSetting(Setting.SettingKey.ZOOM.toString());
      this.buildInState.zoom = zoomSetting.getDefaultIndex();
      if (zoomSetting.isEnabled()) {
         zoomSetting.disable();
         this.buildInState.zoomHoldCount = 8;
      }

      if (this.buildInState.zoomHoldCount > 0) {
         this.buildInState.zoomHoldCount = this.buildInState.zoomHoldCount - 1;
      }

      RangeControl gainSetting = (RangeControl)device.getSetting(Setting.SettingKey.GAIN.toString());
      this.buildInState.gain = gainSetting.getCurrent();
      if (gainSetting.isEnabled()) {
         gainSetting.disable();
         this.buildInState.gainHoldCount = 8;
      }

      if (this.buildInState.gainHoldCount > 0) {
         this.buildInState.gainHoldCount = this.buildInState.gainHoldCount - 1;
      }

      // Bytes 12 to 21 pair each control's remaining hold count with its current value, in the
      // order mode, live, gain, zoom, PA. Bytes 6 to 11 stay zero.
      int[] packet = new int[24];
      packet[0] = 85;
      packet[1] = 170;
      packet[2] = 255;
      packet[3] = 0;
      packet[4] = 24;
      packet[5] = 0;
      packet[6] = 0;
      packet[7] = 0;
      packet[8] = 0;
      packet[9] = 0;
      packet[10] = 0;
      packet[11] = 0;
      packet[12] = this.buildInState.modeHoldCount;
      packet[13] = this.buildInState.mode;
      packet[14] = this.buildInState.liveHoldCount;
      packet[15] = this.buildInState.live ? 1 : 0;
      packet[16] = this.buildInState.gainHoldCount;
      packet[17] = this.buildInState.gain;
      packet[18] = this.buildInState.zoomHoldCount;
      packet[19] = this.buildInState.zoom;
      packet[20] = this.buildInState.paHoldCount;
      packet[21] = this.buildInState.paEnabled ? 1 : 0;
      packet[22] = 0;
      packet[23] = 0;
      return this.checksumPacket(packet, 24);
   }

   byte[] buildAllPackets(UltrasoundDevice device, boolean heartBeat) {
      // The packets appear in the output in the order of these calls. A builder with nothing to
      // send contributes a null, which is passed to concatBytes as is.
      byte[] modePacket = this.buildModePacket(device, heartBeat);
      byte[] dynamicPacket = this.buildDynamicPacket(device);
      byte[] joined = this.concatBytes(modePacket, dynamicPacket);
      byte[] vgainPacket = this.buildVgainPacket(device);
      joined = this.concatBytes(joined, vgainPacket);
      byte[] transducerPacket = this.buildTransducerPacket(device);
      joined = this.concatBytes(joined, transducerPacket);
      byte[] colorPacket = this.buildColorPacket(device);
      joined = this.concatBytes(joined, colorPacket);
      byte[] pwPacket = this.buildPwPacket(device);
      joined = this.concatBytes(joined, pwPacket);
      byte[] wifiPacket = this.buildWifiPacket(device);
      joined = this.concatBytes(joined, wifiPacket);
      byte[] apPacket = this.buildApPacket(device);
      return this.concatBytes(joined, apPacket);
   }

   /**
    * Takes a Channel rather than the device; buildAllPackets passes the device here. As with the
    * color packet, one flagged setting sends all four current values, and none of the four
    * settings is null-checked.
    */
   byte[] buildDynamicPacket(Channel channel) {
      BoundedSetting rangeSetting = (BoundedSetting)channel.getSetting(Setting.ImageFeature.DYNAMIC_RANGE.toString());
      CompressorStage harmonicSetting = (CompressorStage)channel.getSetting(Setting.ImageFeature.HARMONIC.toString());
      HarmonicStage focusSetting = (HarmonicStage)channel.getSetting(Setting.ImageFeature.FOCUS.toString());
      CompoundScanItem compoundSetting = (CompoundScanItem)channel.getSetting(Setting.ImageFeature.COMPOUND.toString());
      if (!rangeSetting.isEnabled() && !harmonicSetting.isEnabled() && !focusSetting.isEnabled() && !compoundSetting.isEnabled()) {
         return null;
      } else {
         int dynamicRange = rangeSetting.getPrimaryValue();
         this.colorModeState.dynamicRange = dynamicRange;
         if (rangeSetting.isEnabled()) {
            rangeSetting.disable();
         }

         boolean harmonic = harmonicSetting.isActive();
         this.colorModeState.harmonic = harmonic;
         if (harmonicSetting.isEnabled()) {
            harmonicSetting.disable();
         }

         int focus = focusSetting.getIndex();
         this.colorModeState.focus = focus;
         if (focusSetting.isEnabled()) {
            focusSetting.disable();
         }

         boolean compound = compoundSetting.isStoredFlag();
         this.colorModeState.compound = compound;
         if (compoundSetting.isEnabled()) {
            compoundSetting.disable();
         }

         int[] packet = new int[24];
         packet[0] = 85;
         packet[1] = 170;
         packet[2] = 255;
         packet[3] = 0;
         packet[4] = 24;
         packet[5] = 0;
         packet[6] = 16;
         packet[7] = 0;
         packet[8] = this.colorModeState.dynamicRange;
         // The two boolean settings are sent as 0 or 1 in bytes 9 and 11.
         packet[9] = this.colorModeState.compound ? 1 : 0;
         packet[10] = this.colorModeState.focus;
         packet[11] = this.colorModeState.harmonic ? 1 : 0;
         packet[12] = 0;
         packet[13] = 0;
         packet[14] = 0;
         packet[15] = 0;
         packet[16] = 0;
         packet[17] = 0;
         packet[18] = 0;
         packet[19] = 0;
         packet[20] = 0;
         packet[21] = 0;
         packet[22] = 0;
         packet[23] = 0;
         return this.checksumPacket(packet, 24);
      }
   }

   /**
    * Byte 8 is fixed at 1 and byte 9 carries the selected index. At 12 entries, this is the
    * shortest packet built here.
    */
   byte[] buildTransducerPacket(UltrasoundDevice device) {
      BeamformerFrontEnd transducer = (BeamformerFrontEnd)device.getSetting(Setting.SettingKey.TRANSDUCER.toString());
      if (!transducer.isEnabled()) {
         return null;
      } else {
         int transducerId = transducer.getSelectedIndex();
         transducer.disable();
         int[] packet = new int[]{85, 170, 255, 0, 12, 0, 1, 0, 1, transducerId, 0, 0};
         return this.checksumPacket(packet, 12);
      }
   }

   byte[] buildVgainPacket(Channel channel) {
      SteerChannel vgainSetting = (SteerChannel)channel.getSetting(Setting.ImageFeature.VGAIN.toString());
      if (!vgainSetting.isEnabled()) {
         return null;
      } else {
         // Bytes 8 to 15 take the first eight curve entries, so getData() must return at least
         // eight values or an index exception is thrown.
         int[] curve = vgainSetting.getData();
         int[] packet = new int[]{85, 170, 255, 0, 24, 0, 17, 0, curve[0], curve[1], curve[2], curve[3], curve[4], curve[5], curve[6], curve[7], 0, 0,
                 0, 0, 0, 0, 0, 0};
         return this.checksumPacket(packet, 24);
      }
   }

   byte[] buildWifiPacket(UltrasoundDevice device) {
      ChannelSet channelSet = (ChannelSet)device.getSetting(Setting.ProbeKey.WIFI_CHANNEL.toString());
      if (!channelSet.isEnabled()) {
         return null;
      } else {
         // The channel value from getValue3 goes into byte 8, and the flag is cleared so the
         // packet is sent once per change.
         int channel = channelSet.getValue3();
         channelSet.disable();
         int[] packet = new int[]{85, 170, 255, 0, 16, 0, 129, 0, channel, 0, 0, 0, 0, 0, 0, 0};
         return this.checksumPacket(packet, 16);
      }
   }

   /**
    * Holds the last value and the remaining hold count for each of the five controls in the mode
    * packet. The counts run from 8 down to 0 and persist between calls.
    */
   static class BuildInState {
      int zoom;
      int zoomHoldCount;
      int gain;
      int gainHoldCount;
      int mode;
      int modeHoldCount;
      boolean live;
      int liveHoldCount;
      boolean paEnabled;
      int paHoldCount;
   }

   /**
    * Values read by buildDynamicPacket, kept between calls and written to bytes 8 to 11.
    */
   static class ColorModeState {
      int dynamicRange;
      boolean compound;
      int focus;
      boolean harmonic;
   }

   static class VgainCurveState {
      int[] vgainCurve = new int[8];
   }

   /**
    * Window, mode and power values read by buildColorPacket. modeIndex carries over when the mode
    * is neither BC nor BP.
    */
   static class ColorPowerState {
      int rowStart;
      int rowCount;
      int focusPower;
      int sampleCount;
      int modeIndex;
      int gainPower;
      int hStart;
      int hEnd;
      int prfPower;
      int wfPower;
   }

   /**
    * Values read by buildPwPacket; startLine is stored already mirrored when the probe is flipped.
    */
   static class PowerWaveState {
      int startLine;
      int steer;
      int volume;
      int sampleCount;
      int dynamicRange;
      int pwGain;
      int gain;
      int prf;
   }
}
