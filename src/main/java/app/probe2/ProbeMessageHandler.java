/*
 * Android Handler base that turns messages into typed callbacks. The what code picks the callback,
 * and obj or arg1 carries its argument. Subclasses must implement the image, freeze, frame and run
 * callbacks, while the level, error, status and onStop2 callbacks do nothing by default.
 */
package app.probe2;

import android.os.Handler;
import android.os.Message;

import app.data.DataSet;

public abstract class ProbeMessageHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // A what value outside 8001 to 8008 falls through with no callback. obj is cast without a
        // check, so a payload of the wrong type throws ClassCastException.
        switch(msg.what) {
            case 8001:
                onImage((ProbeBase)msg.obj);
                break;
            case 8004:
                onLevel(msg.arg1);
                break;
            case 8005:
                onError((String)msg.obj);
                break;
            case 8002:
                // Any positive arg1 means true; zero or a negative value means false.
                onFreeze(msg.arg1 > 0 ? true : false);
                break;
            case 8006:
                onFrame((DataSet)msg.obj);
                break;
            case 8003:
                onRun(msg.arg1 > 0 ? true : false);
                break;
            case 8008:
                onStatus((String)msg.obj);
                break;
            case 8007:
                onStop2();
                break;
        }
    }
    public abstract void onImage(ProbeBase probe);
    public void onLevel(int level) {
    }
    public void onError(String error) {
    }
    public abstract void onFreeze(boolean flag);
    public abstract void onFrame(DataSet dataset);
    public abstract void onRun(boolean flag);
    public void onStatus(String status) {
    }
    public void onStop2() {
    }

}
