/*
 * ZoomCurve whose setDefaultIndex moves both the default and the current index and enables the
 * curve only while visible, yet notifies observers and any listener on every call.
 */
package app.probe;

public class RangeAdjuster extends ZoomCurve {
    public RangeAdjuster(int maxQuantity, float[] properties, int[] referenceCurves, float[] customCurve, boolean isUniform, boolean isDefalutFlag, int index) {
        super(maxQuantity, properties, referenceCurves, customCurve, isUniform, isDefalutFlag, index);
    }

    @Override
    public void setDefaultIndex(int index) {
        if (this.visible) {
            this.defaultIndex = index;
            this.currentIndex = index;
            enable();
        }
        notifyObservers();
        ParamChangeListener listener = this.listener;
        if (listener != null) {
            listener.onSettingChanged(this);
        }
    }
}
