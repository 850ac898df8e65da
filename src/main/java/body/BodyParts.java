package body;

import java.util.Arrays;
import java.util.List;

/** The needle procedures the body-part list offers, and the code the needle library takes for each. */
public class BodyParts {
    private static final List<String> NAMES = Arrays.asList("Injection", "Anaesthesia", "Nerve_Biopsy",
            "Vein_Detained", "Needle_Knife1", "Needle_Knife2", "Needle_Knife3");

    /** The name's place in the list, or -1 for a name it does not hold. */
    public static int toCode(String name) {
        return NAMES.indexOf(name);
    }
}
