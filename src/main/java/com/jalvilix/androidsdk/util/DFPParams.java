package com.jalvilix.androidsdk.util;

import java.util.HashSet;
import java.util.Set;

/**
 * The names of every DFP parameter set through DFPConfig.setParam.
 */
public class DFPParams {
    public static final Set<String> dfpParams = new HashSet<>();
}
