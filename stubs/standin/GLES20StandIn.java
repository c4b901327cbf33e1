/*
 * Stand-in for the GPU's answers, for running the app under Robolectric (not part of the app).
 * Robolectric's own GLES20 shadow hands out names and says "compiled" and "linked"; this one also
 * answers the size limits and the fragment shader precision a device reports.
 */
package standin;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class GLES20StandIn extends ShadowGLES20 {
  /** Largest texture and render buffer side. */
  public static final int MAX_SIZE = 4096;

  /** False plays a GPU without highp in fragment shaders and a 10-bit mediump. */
  public static boolean highPrecision = true;

  @Implementation
  protected static void glGetIntegerv(int pname, int[] params, int offset) {
    if (pname == GLES20.GL_MAX_TEXTURE_SIZE || pname == GLES20.GL_MAX_RENDERBUFFER_SIZE) {
      params[offset] = MAX_SIZE;
    }
  }

  @Implementation
  protected static void glGetShaderPrecisionFormat(
      int shaderType, int precisionType, int[] range, int rangeOffset, int[] precision,
      int precisionOffset) {
    boolean high = precisionType == GLES20.GL_HIGH_FLOAT;
    boolean available = highPrecision || !high || shaderType != GLES20.GL_FRAGMENT_SHADER;
    range[rangeOffset] = available ? 127 : 0;
    range[rangeOffset + 1] = available ? 127 : 0;
    precision[precisionOffset] = !available ? 0 : high || highPrecision ? 23 : 10;
  }
}
