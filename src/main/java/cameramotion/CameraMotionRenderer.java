/*
 * Reads samples whose MIME type is "application/x-camera-motion" a little ahead of playback and
 * decodes each into three floats. It passes them, with times relative to the current stream, to
 * the listener set through handleMessage. render drives reading and parseOrientation decodes each
 * payload. A position reset or disabling the renderer tells the listener to reset.
 */
package cameramotion;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

import java.nio.ByteBuffer;

public final class CameraMotionRenderer extends BaseRenderer {

  // How far ahead of the playback position samples are read, in microseconds.
  private static final long DEFAULT_OFFSET_US = 100000L;

  private final DecoderInputBuffer buffer;
  private final ParsableByteArray scratch;
  private long streamOffsetUs;
  private CameraMotionListener listener;
  /**
   * Timestamp of the last sample read. It is set to Long.MIN_VALUE on a position reset, so the
   * next render reads from the new position.
   */
  private long lastTimestampUs;

  public CameraMotionRenderer() {
    super(6);
    buffer = new DecoderInputBuffer(1);
    scratch = new ParsableByteArray();
  }

  @Override
  public String getName() {
    return "CameraMotionRenderer";
  }

  @Override
  public int supportsFormat(Format format) {
    return "application/x-camera-motion".equals(format.sampleMimeType)
        ? RendererCapabilities.create(4)
        : RendererCapabilities.create(0);
  }

  @Override
  public boolean isEnded() {
    return hasReadStreamToEnd();
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    if (messageType == 8) {
      listener = (CameraMotionListener) message;
    } else {
      super.handleMessage(messageType, message);
    }
  }

  @Override
  protected void onPositionReset(long positionUs, boolean joining) {
    lastTimestampUs = Long.MIN_VALUE;
    resetListener();
  }

  @Override
  protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs) {
    streamOffsetUs = offsetUs;
  }

  @Override
  public void render(long positionUs, long elapsedRealtimeUs) {

    // Reads until a sample at least 100 ms past playback has been read. For example, at positionUs
    // 1,000,000 reading stops once lastTimestampUs reaches 1,100,000.
    while (!hasReadStreamToEnd() && lastTimestampUs < positionUs + DEFAULT_OFFSET_US) {
      buffer.clear();
      // Any other read result, or an end-of-stream buffer, ends this call; reading resumes on the
      // next render.
      if (readSource(getFormatHolder(), buffer, 0) != -4
          || buffer.isEndOfStream()) {
        return;
      }
      lastTimestampUs = buffer.timeUs;
      // Decode-only samples still advance lastTimestampUs but are not reported.
      if (listener != null && !buffer.isDecodeOnly()) {
        // Flipping sets the position to 0 and the limit to the end of the written bytes, so
        // remaining() is the payload size that parseOrientation checks.
        buffer.flip();
        ByteBuffer rotationBuffer = Util.castNonNull(buffer.data);
        float[] rotation = parseOrientation(rotationBuffer);
        if (rotation != null) {
          Util.castNonNull(listener).onCameraMotion(lastTimestampUs - streamOffsetUs, rotation);
        }
      }
    }
  }

  @Override
  protected void onDisabled() {
    resetListener();
  }

  private void resetListener() {
    CameraMotionListener listener = this.listener;
    if (listener != null) {
      listener.onCameraMotionReset();
    }
  }

  private float[] parseOrientation(ByteBuffer data) {
    // Only a 16-byte payload is decoded: four reserved bytes, then three little-endian 4-byte
    // floats. Any other size is dropped.
    if (data.remaining() != 16) {
      return null;
    }

    scratch.reset(data.array(), data.limit());
    // Discard the first four bytes, which is reserved.
    scratch.setPosition(data.arrayOffset() + 4);
    float[] result = new float[3];
    for (int i = 0; i < 3; i++) {
      result[i] = Float.intBitsToFloat(scratch.readLittleEndianInt());
    }

    return result;
  }
}
