/*
 * Stand-in for the screens' obfuscated menu-item helper android.support.v4.view.g (the support library is not
 * served here): b(item) shows an indeterminate progress spinner in place of the refresh item, a(item) restores it.
 */
package android.support.v4.view;

import android.app.Application;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {

    /** Hides the progress spinner of the item; the item shows its icon or title again. */
    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }

    /** Shows a progress spinner in place of the item. */
    public static MenuItem b(MenuItem item) {
        return item.setActionView(new ProgressBar(application()));
    }

    // A menu item does not hand out its context; the spinner takes the running application's.
    private static Application application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
