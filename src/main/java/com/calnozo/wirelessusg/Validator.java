package com.calnozo.wirelessusg;

/** Checks the server addresses typed into the PACS settings. */
public class Validator {

    /** True for an IPv4 address: four dot-separated numbers from 0 to 255, e.g. "192.168.1.20". */
    public static boolean isValid(String address) {
        String[] parts = address.trim().split("\\.", -1);
        if (parts.length != 4)
            return false;
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255)
                return false;
        }
        return true;
    }
}
