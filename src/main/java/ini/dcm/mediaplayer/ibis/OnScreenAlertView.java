package ini.dcm.mediaplayer.ibis;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import ini.dcm.mediaplayer.plugin.NativePlugin;

/**
 * The QoE alert overlay MediaPlayer puts over the video: a plug-in's alert message shown for a
 * while, then hidden again. Used on the main thread only.
 */
public class OnScreenAlertView extends TextView {
  private final Runnable hide = new Runnable() {
    @Override
    public void run() {
      clearAlert();
    }
  };

  public OnScreenAlertView(Context context) {
    super(context);
    setGravity(Gravity.CENTER);
    setTextColor(Color.WHITE);
    setBackgroundColor(0x99000000);
  }

  /** Shows message for durationMs; a later alert replaces it and restarts the time. */
  public void showAlert(NativePlugin.QOEHighlyCriticalInfo alertInfo, NativePlugin.QOEViewInfo viewInfo, String message, int durationMs) {
    removeCallbacks(hide);
    setText(message);
    setVisibility(View.VISIBLE);
    postDelayed(hide, durationMs);
  }

  public void clearAlert() {
    removeCallbacks(hide);
    setText("");
    setVisibility(View.INVISIBLE);
  }
}
