package dialog;

import android.app.Dialog;
import android.content.Context;

import app.settings.Layout;

/** A busy indicator that the user cannot dismiss; whoever shows it dismisses it when the work is done. */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        setContentView(Layout.busyDialog);
        setCancelable(false);
    }
}
