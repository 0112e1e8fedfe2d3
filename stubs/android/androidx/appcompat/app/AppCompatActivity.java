// Stand-in for androidx AppCompat's AppCompatActivity (not served on Maven Central):
// a plain framework Activity, which is all that the app's screens call.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
