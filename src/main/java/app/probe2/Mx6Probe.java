/*
 * Two-channel MX6 probe with A and B channels built from the model name. Each snapshot merges the
 * active channel's state into a PaScanConfig that points back to this probe.
 */
package app.probe2;

public class Mx6Probe
  extends DelegatingChannel
{
  public Mx6Probe(String model)
  {
    super(model);
    setTypeCode("MX6");
    // The model needs a space. A and B are inserted before the first space, e.g. "MX6 X" gives
    // "MX6A X" and "MX6B X".
    int i = modelCode.indexOf(" ");
    String nameA = model.substring(0, i) + "A" + model.substring(i);
    String nameB = model.substring(0, i) + "B" + model.substring(i);
    primary = new Mx6ChannelA(nameA);
    secondary = new Mx6ChannelB(nameB);
    selectChannel(0);
  }
  
  @Override
  public DeviceBase duplicate()
  {
    Mx6Probe copy = new Mx6Probe(modelCode);
    // The copy takes over this probe's selection, including the A channel's own selection.
    copy.selector = selector;
    ((Mx6ChannelA)copy.primary).selectChannel(((Mx6ChannelA)primary).selector);
    copy.selectChannel(selector);
    return copy;
  }
  
  @Override
  public boolean supportsFreeze()
  {
    return true;
  }
  
  @Override
  public boolean supportsDoppler()
  {
    return true;
  }
  
  @Override
  public ScanMode buildSnapshot()
  {
    PaScanConfig config = new PaScanConfig();
    DeviceState state = (DeviceState)active.buildSnapshot();
    config.frameSize = state.frameSize;
    config.filter = state.filter;
    config.combiner = state.combiner;
    config.enhancer = state.enhancer;
    config.setIndex(state.getIndex());
    config.settings = this;
    // Depth is half the active channel's line count, e.g. 256 lines give 128.
    config.setDepth(active.scanParams.lineCount / 2);
    return config;
  }
}
