/*
 * Abstract hook that receives response bytes, a value map and the controlling Channel.
 */
package app.probe;

import java.util.Map;

abstract class ResponseHandler {
    abstract void handleResponse(byte[] data, Map values, Channel controller);
}
