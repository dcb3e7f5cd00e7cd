package video;

import android.os.Bundle;

import com.google.android.exoplayer2.Bundleable;

/** Video size. */
public final class VideoSize implements Bundleable {

  /**
   * The default size.
   *
   * <p>It has zero width and height, no rotation and a pixel width height ratio of 1.
   */
  public static final VideoSize DEFAULT = new VideoSize(/* width= */ 0, /* height= */ 0);

  /** Creates an instance with no rotation and a pixel width height ratio of 1. */
  public VideoSize(int width, int height) {
    this(width, height, /* unappliedRotationDegrees= */ 0, /* pixelWidthHeightRatio= */ 1);
  }

  /**
   * Creates an instance.
   *
   * @param width The width in pixels of the video.
   * @param height The height in pixels of the video.
   * @param unappliedRotationDegrees The clockwise rotation in degrees that the application should
   *     apply for the video.
   * @param pixelWidthHeightRatio The width to height ratio of each pixel.
   */
  public VideoSize(
      int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    this.width = width;
    this.height = height;
    this.unappliedRotationDegrees = unappliedRotationDegrees;
    this.pixelWidthHeightRatio = pixelWidthHeightRatio;
  }

  public final int width;
  public final int height;
  public final int unappliedRotationDegrees;
  public final float pixelWidthHeightRatio;

  /**
   * Keys are the field index in base 36, so fields 0 to 3 become "0" to "3". Bundles written
   * earlier depend on these indices, and renumbering breaks restoring them.
   */
  private static String fieldKey(int field) {
    return Integer.toString(field, Character.MAX_RADIX);
  }

  /** Object that can restore {@code VideoSize} from a {@link Bundle}. */
  public static final Bundleable.Creator<VideoSize> CREATOR = bundle -> {
    int width = bundle.getInt(fieldKey(0), 0);
    int height = bundle.getInt(fieldKey(1), 0);
    int unappliedRotationDegrees = bundle.getInt(fieldKey(2), 0);
    float pixelWidthHeightRatio = bundle.getFloat(fieldKey(3), 1f);
    return new VideoSize(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
  };

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj instanceof VideoSize) {
      VideoSize other = (VideoSize) obj;
      return width == other.width
          && height == other.height
          && unappliedRotationDegrees == other.unappliedRotationDegrees
          && pixelWidthHeightRatio == other.pixelWidthHeightRatio;
    }

    return false;
  }

  /**
   * Combines the same four fields that equals compares; keep the two in step when adding a field.
   */
  @Override
  public int hashCode() {
    int result = 7;
    result = 31 * result + width;
    result = 31 * result + height;
    result = 31 * result + unappliedRotationDegrees;
    result = 31 * result + Float.floatToRawIntBits(pixelWidthHeightRatio);
    return result;
  }

  @Override
  public Bundle toBundle() {
    Bundle bundle = new Bundle();
    // Keys must match those CREATOR reads, field index for field index.
    bundle.putInt(fieldKey(0), width);
    bundle.putInt(fieldKey(1), height);
    bundle.putInt(fieldKey(2), unappliedRotationDegrees);
    bundle.putFloat(fieldKey(3), pixelWidthHeightRatio);
    return bundle;
  }
}
