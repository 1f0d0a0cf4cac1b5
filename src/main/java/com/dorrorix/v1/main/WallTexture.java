package com.dorrorix.v1.main;

import android.content.Context;
import android.graphics.Color;

/**
 * Translucent red fill of a virtual wall (no-go rectangle).
 */
public class WallTexture extends AreaTexture {
    public WallTexture(Context context) {
        super(context, Color.argb(60, 229, 57, 53), Color.argb(120, 229, 57, 53));
    }
}
