/*
 * Bottom-left handle, drawn exactly like MovePointTopL; only its type differs.
 */
package com.dorrorix.v1.main;

import android.content.Context;

public class MovePointBottomL extends MovePointTopL {
    public MovePointBottomL(Context context) {
        super(context);
    }
}
