/*
 * Stand-in for the GPU and its GL thread, for running the app under Robolectric (not part of the
 * app). GLSurfaceView's own thread needs native EGL and a real surface, which the JVM lacks. This
 * shadow runs the app's renderer on the calling thread instead: it creates the "surface" once the
 * view is attached and laid out (onSurfaceCreated, onSurfaceChanged with the view's size,
 * onDrawFrame), runs queued events at once, draws on requestRender, and drops the GL context on
 * onPause and recreates it on onResume, as a device does. GLES20 calls themselves are no-ops here.
 */
package standin;

import android.opengl.GLSurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class GLSurfaceViewStandIn extends ShadowGLSurfaceView {
  @RealObject private GLSurfaceView view;
  private GLSurfaceView.Renderer renderer;
  private boolean paused;
  private boolean hasContext;

  @Implementation
  protected void setRenderer(GLSurfaceView.Renderer renderer) {
    this.renderer = renderer;
    view.addOnLayoutChangeListener(
        (View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) -> {
          if (!hasContext) {
            createSurface();
          } else if (r - l != oldR - oldL || b - t != oldB - oldT) {
            renderer.onSurfaceChanged(null, r - l, b - t);
            renderer.onDrawFrame(null);
          }
        });
  }

  @Implementation
  protected void setRenderMode(int renderMode) {}

  @Implementation
  protected void queueEvent(Runnable event) {
    event.run();
  }

  @Implementation
  protected void requestRender() {
    if (hasContext) {
      renderer.onDrawFrame(null);
    }
  }

  @Override
  @Implementation
  protected void onPause() {
    paused = true;
    hasContext = false;
  }

  @Override
  @Implementation
  protected void onResume() {
    paused = false;
    createSurface();
  }

  private void createSurface() {
    if (renderer == null || paused || hasContext || !view.isAttachedToWindow()
        || view.getWidth() == 0 || view.getHeight() == 0) {
      return;
    }
    hasContext = true;
    renderer.onSurfaceCreated(null, null);
    renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
    renderer.onDrawFrame(null);
  }
}
