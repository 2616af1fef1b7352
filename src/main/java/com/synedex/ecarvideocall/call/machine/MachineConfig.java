/*
 * Two public mutable static fields hold the maker and device, and a lazily created singleton's
 * isBigScreen reads the system configuration on every call.
 */
package com.synedex.ecarvideocall.call.machine;

import android.content.res.Resources;

/**
 * The machine the SDK runs on: its maker and model (from ecar.conf) and whether its screen is a big
 * one (at least 600 dp on its shorter side), which picks the "dpj" big-screen layouts and icons.
 */
public class MachineConfig {

    /**
     * Stays NONE, the phone case, until a maker is assigned.
     */
    public static Manufactors MANUFACTORS = Manufactors.NONE;
    public static String device;

    private static MachineConfig instance;

    private MachineConfig() {
    }

    public static synchronized MachineConfig getInstance() {
        if (instance == null) {
            instance = new MachineConfig();
        }
        return instance;
    }

    public boolean isBigScreen() {
        // Reads the system resources rather than an app Context. For example, a 720 dp tablet
        // counts as big and a 411 dp phone does not.
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
