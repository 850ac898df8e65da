package app.probe2;

public abstract class AbstractImageProbe
  extends ProbeBase
{
  public AbstractImageProbe(String paramString)
  {
    super(paramString);
  }
  
  @Override
  public ScanMode buildSnapshot()
  {
    ImageScanMode localImageScanMode = new ImageScanMode();
    localImageScanMode.frameSize = new FrameBuffer(scanParams.lineCount, 0);
    localImageScanMode.settings = this;
    // Depth is half the scan size, e.g. size 600 gives depth 300.
    localImageScanMode.setDepth(scanParams.lineCount / 2);
    return localImageScanMode;
  }
}
