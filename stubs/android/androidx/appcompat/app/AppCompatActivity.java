// Stand-in for androidx AppCompat's AppCompatActivity (an AAR, which Maven puts on no class path):
// a plain framework Activity, which is all that the app's screens call.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
