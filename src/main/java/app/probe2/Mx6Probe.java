package app.probe2;

public class Mx6Probe
  extends DelegatingChannel
{
  public Mx6Probe(String paramString)
  {
    super(paramString);
    setTypeCode("MX6");
    // The model code must contain a space. The channel letter goes right before it, e.g. "X 1"
    // gives "XA 1" and "XB 1".
    int i = modelCode.indexOf(" ");
    String str1 = paramString.substring(0, i) + "A" + paramString.substring(i);
    String str2 = paramString.substring(0, i) + "B" + paramString.substring(i);
    primary = new Mx6ChannelA(str1);
    secondary = new Mx6ChannelB(str2);
    selectChannel(0);
  }
  
  @Override
  public DeviceBase duplicate()
  {
    // Both selector levels are copied so the duplicate shows the same channel and sub-channel.
    Mx6Probe localMx6Probe = new Mx6Probe(modelCode);
    localMx6Probe.selector = selector;
    ((Mx6ChannelA)localMx6Probe.primary).selectChannel(((Mx6ChannelA)primary).selector);
    localMx6Probe.selectChannel(selector);
    return localMx6Probe;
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
    PaScanConfig localPaScanConfig = new PaScanConfig();
    DeviceState localDeviceState = (DeviceState)active.buildSnapshot();
    localPaScanConfig.frameSize = localDeviceState.frameSize;
    localPaScanConfig.filter = localDeviceState.filter;
    localPaScanConfig.combiner = localDeviceState.combiner;
    localPaScanConfig.enhancer = localDeviceState.enhancer;
    localPaScanConfig.setIndex(localDeviceState.getIndex());
    localPaScanConfig.settings = this;
    // Depth is half the active channel's size, e.g. 512 gives 256.
    localPaScanConfig.setDepth(active.scanParams.lineCount / 2);
    return localPaScanConfig;
  }
}
