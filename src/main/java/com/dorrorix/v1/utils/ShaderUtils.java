/*
 * Compiles a vertex shader and a fragment shader from raw resources, then links them into a
 * program. Each failed step logs the GL info log and returns 0, which PathMap checks before
 * drawing. readRaw returns an empty string on error, so the compile step fails and logs rather
 * than throwing. All of this needs a current GL context.
 */
package com.dorrorix.v1.utils;

import android.content.res.Resources;
import android.opengl.GLES20;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Builds a GL program from two raw shader resources. Returns 0 and logs when a step fails.
 */
public class ShaderUtils {
    private static final String TAG = "ShaderUtils";

    public static int createProgram(Resources res, int vertexRawId, int fragmentRawId) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, readRaw(res, vertexRawId));
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, readRaw(res, fragmentRawId));
        if (vertex == 0 || fragment == 0) return 0;
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            LogUtils.e(TAG, "link : " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A zero status means compilation failed. The shader is deleted and 0 is returned, which
        // createProgram checks before linking.
        if (status[0] == 0) {
            LogUtils.e(TAG, "compile " + type + " : " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static String readRaw(Resources res, int id) {
        try (InputStream in = res.openRawResource(id); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes next return the whole stream as one token. An empty resource
            // has no token and yields an empty string.
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        } catch (Exception e) {
            LogUtils.e(TAG, "readRaw : " + e);
            return "";
        }
    }
}
