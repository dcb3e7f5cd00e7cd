package cameramotion;

/**
 * A listener for camera motion.
 */
public interface CameraMotionListener {

  /**
   * Called when a camera orientation is parsed out.
   *
   * @param timeUs The presentation time in microseconds.
   * @param rotation The camera orientation in xyz-axis.
   */
  void onCameraMotion(long timeUs, float[] rotation);

  /**
   * Called when the camera motion is reset, on a position reset or when the renderer is disabled.
   */
  void onCameraMotionReset();
}
