/*
 * Top-right handle, drawn exactly like MovePointTopL; only its type differs.
 */
package com.dorrorix.v1.main;

import android.content.Context;

public class MovePointTopR extends MovePointTopL {
    public MovePointTopR(Context context) {
        super(context);
    }
}
