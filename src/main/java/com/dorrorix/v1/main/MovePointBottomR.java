/*
 * Bottom-right handle, drawn exactly like MovePointTopL; only its type differs.
 */
package com.dorrorix.v1.main;

import android.content.Context;

public class MovePointBottomR extends MovePointTopL {
    public MovePointBottomR(Context context) {
        super(context);
    }
}
