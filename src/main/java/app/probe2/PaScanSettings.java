/*
 * Scan snapshot that adds a PA on/off switch. The switch is written into each outgoing PA frame.
 * When it changes, the image processor, frame filter and output stage are rebuilt from the
 * PaDeviceBase held in settings.
 */
package app.probe2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Snapshot of all current scan parameters.
 */
public class PaScanSettings extends DeviceState
{

    protected boolean paEnabled;

    // Number of times an unchanged value is still applied
    int paOverrideCount = 1;

    @Override
    protected byte[] buildPaFrame(int count)
    {
        byte[] buffer = super.buildPaFrame(count);
        if (buffer != null)
        {
            byte val = buffer[2];

            // Long frames carry the flag in bytes 20 and 21, so the checksum in byte 5 must be
            // redone. Short frames carry it in bit 0x40 of byte 2.
            if (usesLongFrames())
            {
                buffer[20] = 1;
                if (paEnabled)
                    buffer[21] = 1;
                else
                    buffer[21] = 0;

                buffer[5] = 0;
                int sum = 0;

                for (int j = 0; j < 24; j++)
                    sum += buffer[j];

                buffer[5] = (byte) (0-sum);
            }
            else
            {
                val = (byte) (paEnabled ? val | 0x40 : val & ~0x40);
            }
            buffer[2] = val;
        }

        return buffer;
    }

    @Override
    public void applyPaConfig(JSONObject json)
    {
        if (json == null)
            return;

        // An enablePA value of 0 turns PA off and any other integer turns it on. A parse error is
        // printed, and the base configuration still runs.
        try
        {
            if (!json.isNull("enablePA"))
            {
                int modeval = json.getInt("enablePA");
                if (modeval == 0)
                    setPaEnabled(false);
                else
                    setPaEnabled(true);
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        super.applyPaConfig(json);

    }


    public void setPaEnabled(boolean val)
    {
        // paOverrideCount starts at 1, so the first call with an unchanged value still rebuilds
        // the pipeline and later unchanged calls return at once. A changed value always rebuilds.
        if (val == paEnabled)
        {
            if (paOverrideCount <= 0)
                return;
            paOverrideCount--;
        }

        paEnabled = val;
        // settings must be a PaDeviceBase, otherwise this throws ClassCastException.
        PaDeviceBase pd = (PaDeviceBase) settings;
        pd.setPaOn(val);
        frameSize = pd.createImageProcessor();
        filter = pd.createFrameFilter();
        combiner = pd.createOutputStage();
        setDepth(pd.scanParams.lineCount / 2);
        setIndex(pd.getDefaultRange());
    }

}
