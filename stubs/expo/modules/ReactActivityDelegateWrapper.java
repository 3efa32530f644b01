/* Stand-in for Expo's ReactActivityDelegateWrapper: it hands the activity's calls to the delegate it wraps. */
package expo.modules;

import android.os.Bundle;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  public ReactActivityDelegateWrapper(ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, null);
    this.delegate = delegate;
  }

  @Override
  public String getMainComponentName() {
    return delegate.getMainComponentName();
  }

  @Override
  public boolean isFabricEnabled() {
    return delegate.isFabricEnabled();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This stub only forwards; Expo's wrapper also passes onCreate to each package's activity
    // lifecycle listeners.
    delegate.onCreate(savedInstanceState);
  }
}
