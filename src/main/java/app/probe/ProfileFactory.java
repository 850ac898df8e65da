package app.probe;

/**
 * Makes the data pipe a model's session sends its settings and receives its frames through.
 */
public class ProfileFactory {

    public static ConfigHolder create() {
        return new ConfigHolder();
    }
}
