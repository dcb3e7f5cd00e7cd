/* Stand-in for the Flutter embedding (io.flutter), which is not served: only the members this app calls. */
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
