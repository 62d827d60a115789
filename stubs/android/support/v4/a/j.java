// Stand-in for the support library's obfuscated FragmentManager: it hands on to android.app.FragmentManager.
package android.support.v4.a;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class j
{
    /** A transaction: a(fragment, tag) adds, a() commits. */
    public static class Transaction
    {
        private final FragmentTransaction transaction;

        Transaction(FragmentTransaction transaction) { this.transaction = transaction; }

        public Transaction a(g fragment, String tag)
        {
            transaction.add(fragment, tag);
            return this;
        }

        public int a() { return transaction.commit(); }
    }

    private final FragmentManager manager;

    public j(FragmentManager manager) { this.manager = manager; }

    /** Finds a fragment by its tag, or null. */
    public g a(String tag) { return (g) manager.findFragmentByTag(tag); }

    /** Begins a transaction. */
    public Transaction a() { return new Transaction(manager.beginTransaction()); }
}
