// Stand-in for the support library's obfuscated Fragment: it hands on to android.app.Fragment.
package android.support.v4.a;

import android.app.Fragment;
import android.os.Bundle;

public class g extends Fragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        d(savedInstanceState);
    }

    /** The fragment's onCreate. */
    public void d(Bundle savedInstanceState) {}

    /** setRetainInstance. */
    public void b(boolean retain) { setRetainInstance(retain); }
}
