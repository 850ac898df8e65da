/*
 * Pairs a name with a config graph and a response handler stored in profile; ScanMode gives each
 * mode the lowercase string used when building config keys.
 */
package app.probe;

public class ProbeConfig2 extends ChannelBase {
  public String name;
  public ResponseHandler profile;
  public NodeGraph config;

  public ProbeConfig2(String name, NodeGraph config) {
    this.name = name;
    this.config = config;
  }

  public String getName() {
    return name;
  }
  public static enum ScanMode {
    DEFAULT("default"),
    BUILD_IN_PA("build_in_pa");

    private String v;
    ScanMode(String v) {
      this.v = v;
    }

    @Override
    public String toString() {
      return this.v;
    }
  }
}
