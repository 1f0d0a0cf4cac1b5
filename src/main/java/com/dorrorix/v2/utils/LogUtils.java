package com.dorrorix.v2.utils;

/**
 * The same static Log wrappers as v1's LogUtils, for the v2 map library and its callers.
 */
public class LogUtils extends com.dorrorix.v1.utils.LogUtils {
}
