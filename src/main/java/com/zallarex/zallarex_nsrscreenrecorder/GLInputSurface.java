/*
 * Sets up an EGL display, a GLES 2 context and a window surface on a given Surface, so GL drawing
 * can be sent to that Surface with timestamps. Construct it, then call makeCurrent on the drawing
 * thread. For each frame, call setPresentationTime before swapBuffers, and call release at the
 * end. Each failed step in the constructor throws.
 */
package com.zallarex.zallarex_nsrscreenrecorder;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

final class GLInputSurface {
  private static final String TAG = "Silver Tau - NSR";
  private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
  private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
  private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

  GLInputSurface(Surface surface) {
    if (surface == null) throw new IllegalArgumentException("Input surface is null");
    eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    if (eglDisplay == EGL14.EGL_NO_DISPLAY) throw new RuntimeException("eglGetDisplay failed");
    int[] version = new int[2];
    if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) throw new RuntimeException("eglInitialize failed");
    // Requests RGBA 8-bit channels, ES2 rendering and EGL_RECORDABLE_ANDROID, which marks the
    // config as suitable for surfaces consumed by a video encoder.
    int[] attr = {
      EGL14.EGL_RED_SIZE, 8,
      EGL14.EGL_GREEN_SIZE, 8,
      EGL14.EGL_BLUE_SIZE, 8,
      EGL14.EGL_ALPHA_SIZE, 8,
      EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
      EGLExt.EGL_RECORDABLE_ANDROID, 1,
      EGL14.EGL_NONE
    };
    // Only one config slot is requested, so the first match is used.
    EGLConfig[] configs = new EGLConfig[1];
    int[] num = new int[1];
    if (!EGL14.eglChooseConfig(eglDisplay, attr, 0, configs, 0, configs.length, num, 0))
      throw new RuntimeException("eglChooseConfig failed");
    EGLConfig config = configs[0];
    int[] ctxAttr = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
    eglContext = EGL14.eglCreateContext(eglDisplay, config, EGL14.EGL_NO_CONTEXT, ctxAttr, 0);
    if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) throw new RuntimeException("eglCreateContext failed");
    int[] surfAttr = { EGL14.EGL_NONE };
    eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, config, surface, surfAttr, 0);
    if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) throw new RuntimeException("eglCreateWindowSurface failed");
  }

  void makeCurrent() {
    if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) throw new RuntimeException("eglMakeCurrent failed");
  }
  /**
   * The timestamp is in nanoseconds and applies to the frame submitted by the next swapBuffers.
   */
  void setPresentationTime(long nsecs) { EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs); }
  void swapBuffers() { EGL14.eglSwapBuffers(eglDisplay, eglSurface); }

  void release() {
    try {
      if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
        // Unbinds the context and surface from this thread first so they can be destroyed.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, eglSurface);
        if (eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(eglDisplay, eglContext);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(eglDisplay);
      }
    } catch (Throwable error) {
      Log.e(TAG, "GLInputSurface.release error", error);
    } finally {
      // Resetting in finally makes a later release call skip all EGL calls, even if teardown
      // threw.
      eglDisplay = EGL14.EGL_NO_DISPLAY;
      eglContext = EGL14.EGL_NO_CONTEXT;
      eglSurface = EGL14.EGL_NO_SURFACE;
    }
  }
}
