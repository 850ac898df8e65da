package app.probe;

public class TransducerResolver extends ParamSetter {

  /**
   * Ids 0 to 5 map to TRANS_A through TRANS_F. Any other id, negative ones included, yields
   * TRANS_DEFAULT.
   */
  public static String transducerName(int id) {
    String name = ChainSlot.TRANS_DEFAULT.toString();
    if (id == 0) {
      name = ChainSlot.TRANS_A.toString();
    } else if (id == 1) {
      name = ChainSlot.TRANS_B.toString();
    } else if (id == 2) {
      name = ChainSlot.TRANS_C.toString();
    } else if (id == 3) {
      name = ChainSlot.TRANS_D.toString();
    } else if (id == 4) {
      name = ChainSlot.TRANS_E.toString();
    } else if (id == 5) {
      name = ChainSlot.TRANS_F.toString();
    }
    return name;
  }

  @Override
  public NodeGraph resolve() {
    ImageUnitChecker imageUnitChecker = (ImageUnitChecker) this.findSetting(Setting.SettingKey.IMAGEUNITCHECKER.toString());

    // The one unit that images, else the first.
    int id = imageUnitChecker.getSelectedUnits().size() == 1 ? imageUnitChecker.getSelectedUnits().get(0) : 0;

    return graphFor(id);
  }

  /** Each unit's lookups read that unit's graph. */
  @Override
  public NodeGraph graphFor(int id) {
    // Fall back to the default transducer when no graph exists for the selected one
    NodeGraph graph = this.findGraph(transducerName(id));
    if (graph == null) {
      // The result is null when the default graph is also absent.
      graph = this.findGraph(ChainSlot.TRANS_DEFAULT.toString());
    }

    return graph;
  }
}
