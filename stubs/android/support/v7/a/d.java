// Stand-in for the support library's obfuscated activity base: it hands on to android.app.Activity.
package android.support.v7.a;

import android.app.Activity;
import android.app.ActionBar;
import android.support.v4.a.j;

public class d extends Activity
{
    /** The action bar, as g() gives it. */
    public static class ActionBarHandle
    {
        private final ActionBar actionBar;

        ActionBarHandle(ActionBar actionBar) { this.actionBar = actionBar; }

        /** Shows the Up button. */
        public void a(boolean showUp) { actionBar.setDisplayHomeAsUpEnabled(showUp); }
    }

    public ActionBarHandle g() { return new ActionBarHandle(getActionBar()); }

    public j getSupportFragmentManager() { return new j(getFragmentManager()); }
}
