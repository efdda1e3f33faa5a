// Stand-in for the Android support library's AppCompatActivity: a plain framework Activity
// that keeps the custom non-configuration-instance hook, fed from the framework's
// onRetainNonConfigurationInstance.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
