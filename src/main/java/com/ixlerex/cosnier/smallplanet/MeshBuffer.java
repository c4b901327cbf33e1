/*
 * Holds a mesh's vertex positions, optional per-vertex colors and short indices, copies them into
 * GL buffer objects, and draws them as indexed primitives. Callers fill the public arrays, counts
 * and attribute locations, call uploadBuffers with a current GL context, then call draw each frame
 * and releaseBuffers to free the GL objects. Each buffer id is -1 while it has no GL object, which
 * releaseBuffers relies on.
 */
package com.ixlerex.cosnier.smallplanet;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class MeshBuffer {
  private int modeTriangles = 0x00;
  private int modeLines = 0x01;
  private int modePoints = 0x02;

  /**
   * Compared against the three mode fields in draw: 0 triangles, 1 lines, 2 points.
   */
  private int drawMode = 0;

  /**
   * Number of vertices; each takes positionSize floats in vertices and colorSize floats in colors.
   */
  public int vertexCount = 0;
  public int positionSize = 0;
  public float[] vertices = null;

  private int unusedCount = 0;
  private float[] unusedValues = null;

  public int colorSize = 0;
  public float[] colors = null;

  public int indexCount = 0;
  public short[] indices = null;

  /**
   * Shader attribute locations; -1 means not set, and a negative colorLocation makes draw skip
   * colors.
   */
  public int positionLocation = -1;
  private int unusedLocation = -1;
  public int colorLocation = -1;

  private int[] vertexBufferHolder = null;
  private int[] unusedBufferHolder = null;
  private int[] colorBufferHolder = null;
  private int[] indexBufferHolder = null;
  
  private int vertexBufferId = -1;
  private int unusedBufferId = -1;
  private int colorBufferId = -1;
  private int indexBufferId = -1;

  public MeshBuffer() {}

  public final void uploadBuffers() {
    this.vertexBufferHolder = new int[1];
    GLES20.glGenBuffers(1, this.vertexBufferHolder, 0);
    this.vertexBufferId = this.vertexBufferHolder[0];
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBufferId);

    FloatBuffer vertexBuffer = FloatBuffer.wrap(this.vertices);
    // Size is in bytes, four per float: 100 vertices of 3 components upload 1200 bytes, so
    // vertices must hold at least that many floats.
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, this.vertexCount * this.positionSize * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);

    if (this.colors != null) {
      this.colorBufferHolder = new int[1];
      GLES20.glGenBuffers(1, this.colorBufferHolder, 0);
      this.colorBufferId = this.colorBufferHolder[0];
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.colorBufferId);

      FloatBuffer colorBuffer = FloatBuffer.wrap(this.colors);
      GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, this.vertexCount * this.colorSize * 4, colorBuffer, GLES20.GL_STATIC_DRAW);
    }

    this.indexBufferHolder = new int[1];
    GLES20.glGenBuffers(1, this.indexBufferHolder, 0);
    this.indexBufferId = this.indexBufferHolder[0];
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.indexBufferId);

    ShortBuffer indexBuffer = ShortBuffer.wrap(this.indices);
    // Two bytes per short index, so 300 indices upload 600 bytes.
    GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.indexCount * 2, indexBuffer, GLES20.GL_STATIC_DRAW);

    // Leaves no buffer bound, so later GL calls elsewhere do not touch this mesh's buffers.
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
  }

  /**
   * Deletes only objects that exist and resets ids to -1, so a second call does nothing and
   * uploadBuffers can run again.
   */
  public final void releaseBuffers() {
    if (this.vertexBufferId != -1) {
      GLES20.glDeleteBuffers(1, this.vertexBufferHolder, 0);
      this.vertexBufferId = -1;
      this.vertexBufferHolder = null;
    }
    if (this.unusedBufferId != -1) {
      GLES20.glDeleteBuffers(1, this.unusedBufferHolder, 0);
      this.unusedBufferId = -1;
      this.unusedBufferHolder = null;
    }
    if (this.colorBufferId != -1) {
      GLES20.glDeleteBuffers(1, this.colorBufferHolder, 0);
      this.colorBufferId = -1;
      this.colorBufferHolder = null;
    }
    if (this.indexBufferId != -1) {
      GLES20.glDeleteBuffers(1, this.indexBufferHolder, 0);
      this.indexBufferId = -1;
      this.indexBufferHolder = null;
    }
  }

  /**
   * Requires uploadBuffers first and positionLocation from the program currently in use.
   */
  public final void draw() {
    // Bind vertex buffer
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBufferId);
    // Stride and offset 0 read tightly packed positions from the start of the bound buffer.
    GLES20.glVertexAttribPointer(this.positionLocation, this.positionSize, GLES20.GL_FLOAT, false, 0, 0);
    GLES20.glEnableVertexAttribArray(this.positionLocation);

    // Bind color buffer if has colors
    if (this.colors != null && this.colorLocation >= 0) {
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.colorBufferId);
      GLES20.glVertexAttribPointer(this.colorLocation, this.colorSize, GLES20.GL_FLOAT, false, 0, 0);
      GLES20.glEnableVertexAttribArray(this.colorLocation);
    }

    // Draw
    int drawTarget = 0x00;
    // Any value other than 0, 1 or 2 falls back to points.
    if (this.drawMode == this.modeTriangles) {
      drawTarget = GLES20.GL_TRIANGLES;
    } else if (this.drawMode == this.modeLines) {
      drawTarget = GLES20.GL_LINES;
    } else if (this.drawMode == this.modePoints) {
      drawTarget = GLES20.GL_POINTS;
    } else {
      drawTarget = GLES20.GL_POINTS;
    }
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.indexBufferId);
    // GL reads the shorts as unsigned, so indices above 32767 must be stored as negative shorts
    // and at most 65536 vertices are reachable.
    GLES20.glDrawElements(drawTarget, this.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);

    // Unbind
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBufferId);
    // Disabling the arrays stops a later draw from reading this mesh's attribute state.
    GLES20.glDisableVertexAttribArray(this.positionLocation);

    if (this.colors != null && this.colorLocation >= 0) {
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.colorBufferId);
      GLES20.glDisableVertexAttribArray(this.colorLocation);
    }

    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
  }
}
