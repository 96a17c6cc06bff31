/*
 * Stand-in for the media pack's full-frame renderer (the pack is not served by any registry, and
 * its renderer is not rebuilt): draw copies the texture over the viewport of the framebuffer that
 * is bound, through a second framebuffer that the texture is attached to (OpenGL ES 3 blit).
 */
package org.m4m.android.graphics;

import android.opengl.GLES20;
import android.opengl.GLES30;

public class FullFrameTexture {
    private int readBuffer = 0;

    public void draw(int textureId) {
        int[] viewport = new int[4];
        int[] target = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, target, 0);
        if (readBuffer == 0) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            readBuffer = ids[0];
        }
        GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, readBuffer);
        GLES20.glFramebufferTexture2D(GLES30.GL_READ_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
        GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, target[0]);
        int x0 = viewport[0], y0 = viewport[1], x1 = x0 + viewport[2], y1 = y0 + viewport[3];
        GLES30.glBlitFramebuffer(x0, y0, x1, y1, x0, y0, x1, y1, GLES20.GL_COLOR_BUFFER_BIT, GLES20.GL_LINEAR);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target[0]);
    }
}
