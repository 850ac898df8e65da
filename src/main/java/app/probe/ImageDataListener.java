/*
 * Callback interface through which a list of image data is delivered.
 */
package app.probe;

import java.util.List;

public interface ImageDataListener {
    void onImageData(List stack);
}
