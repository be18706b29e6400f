/*
 * Maps marriage-status codes to display labels and back; a code is the label's position in a fixed
 * list whose first entry is an empty label.
 */
package com.garvevex.tcmclinic.patient;

import java.util.ArrayList;
import java.util.Arrays;

public class MaritalStatus {

    private static final ArrayList<String> options = new ArrayList<>(
            Arrays.asList("", "Single", "Married"));

    /**
     * Any label not in the list, including null, falls back to 0, the empty option.
     */
    static int findOptionIndex(String status) {
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).equals(status)) {
                return i;
            }
        }
        return 0;
    }

    static ArrayList<String> getOptions() {
        return options;
    }

    /**
     * Codes outside 0 to 2 throw IndexOutOfBoundsException.
     */
    static String getOption(int marriageStatus) {
        return options.get(marriageStatus);
    }

}
