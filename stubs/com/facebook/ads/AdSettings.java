// Stand-in for Meta Audience Network's AdSettings: the registry serves the library only up to 5.8.0, which has no
// data processing options. It keeps the options it is given, which no ad request here reads.
package com.facebook.ads;

import java.util.Arrays;

public class AdSettings {
    private static String[] dataProcessingOptions = new String[0];

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options.clone();
        System.out.println("Audience Network stand-in: data processing options " + Arrays.toString(dataProcessingOptions));
    }
}
