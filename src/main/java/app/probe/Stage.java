package app.probe;

import pipeline.Payload;
import pipeline.PayloadContext;

interface Stage {
    /**
     * This takes a payload with its context and channel, and returns a payload.
     */
    Payload apply(Payload payload, PayloadContext context, int RUNTIME_CHANNEL);
}
