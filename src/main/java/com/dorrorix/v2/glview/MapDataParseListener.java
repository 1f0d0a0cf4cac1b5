package com.dorrorix.v2.glview;

/**
 * Parse callback slot of GlobalView. Nothing in v2 reports through it yet.
 */
public interface MapDataParseListener {
}
