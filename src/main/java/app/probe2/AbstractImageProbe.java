/*
 * Builds an ImageScanMode snapshot with a FrameBuffer of scanParams.lineCount and a depth of half
 * that, e.g. 256 lines give 128.
 */
package app.probe2;

public abstract class AbstractImageProbe
  extends ProbeBase
{
  public AbstractImageProbe(String model)
  {
    super(model);
  }
  
  @Override
  public ScanMode buildSnapshot()
  {
    ImageScanMode scanMode = new ImageScanMode();
    scanMode.frameSize = new FrameBuffer(scanParams.lineCount, 0);
    scanMode.settings = this;
    scanMode.setDepth(scanParams.lineCount / 2);
    return scanMode;
  }
}
