package com.zallarex.zallarex_nsrscreenrecorder;

import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws RGBA frames over the whole encoder input surface with GLES 2. Every call must come from
 * the one thread that ran init().
 */
final class GLRenderer2D {
  private static final String VERTEX_SHADER =
      "attribute vec2 aPos;\n"
      + "uniform float uFlipV;\n"
      + "varying vec2 vTex;\n"
      + "void main() {\n"
      + "  vec2 t = aPos * 0.5 + 0.5;\n"
      + "  vTex = vec2(t.x, mix(t.y, 1.0 - t.y, uFlipV));\n"
      + "  gl_Position = vec4(aPos, 0.0, 1.0);\n"
      + "}\n";
  private static final String FRAGMENT_SHADER =
      "precision mediump float;\n"
      + "varying vec2 vTex;\n"
      + "uniform sampler2D uTex;\n"
      + "void main() { gl_FragColor = texture2D(uTex, vTex); }\n";
  // Two triangles as a strip covering the surface.
  private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

  private final Surface surface;
  private final int width, height;
  private GLInputSurface inputSurface;
  private int program, texture, posAttrib, flipUniform;
  private int texWidth, texHeight;
  private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
      .order(ByteOrder.nativeOrder()).asFloatBuffer();

  GLRenderer2D(Surface surface, int width, int height) {
    this.surface = surface;
    this.width = width;
    this.height = height;
    quad.put(QUAD).position(0);
  }

  void init() {
    inputSurface = new GLInputSurface(surface);
    inputSurface.makeCurrent();
    program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
    GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
    GLES20.glLinkProgram(program);
    int[] linked = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
    if (linked[0] == 0) throw new RuntimeException("program link failed: " + GLES20.glGetProgramInfoLog(program));
    posAttrib = GLES20.glGetAttribLocation(program, "aPos");
    flipUniform = GLES20.glGetUniformLocation(program, "uFlipV");

    int[] ids = new int[1];
    GLES20.glGenTextures(1, ids, 0);
    texture = ids[0];
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
  }

  private static int compile(int type, String source) {
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    int[] compiled = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
    if (compiled[0] == 0) throw new RuntimeException("shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
    return shader;
  }

  /**
   * Uploads the w x h frame, draws it over the surface (mirrored top to bottom when flipV), and
   * hands it to the encoder with the presentation time in nanoseconds.
   */
  void drawRGBA(ByteBuffer rgba, int w, int h, boolean flipV, long ptsNs) {
    rgba.position(0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
    if (w != texWidth || h != texHeight) {
      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
      texWidth = w;
      texHeight = h;
    } else {
      GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
    }
    GLES20.glViewport(0, 0, width, height);
    GLES20.glUseProgram(program);
    GLES20.glUniform1f(flipUniform, flipV ? 1f : 0f);
    GLES20.glEnableVertexAttribArray(posAttrib);
    GLES20.glVertexAttribPointer(posAttrib, 2, GLES20.GL_FLOAT, false, 0, quad);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    GLES20.glDisableVertexAttribArray(posAttrib);
    int error = GLES20.glGetError();
    if (error != GLES20.GL_NO_ERROR) throw new RuntimeException("GL error " + error);
    inputSurface.setPresentationTime(ptsNs);
    inputSurface.swapBuffers();
  }

  void release() {
    if (texture != 0) GLES20.glDeleteTextures(1, new int[]{texture}, 0);
    if (program != 0) GLES20.glDeleteProgram(program);
    texture = program = 0;
    if (inputSurface != null) inputSurface.release();
    inputSurface = null;
  }
}
