/*
 * Reads the "purchase" flag from the package-named preferences file, giving false when that key
 * was never written.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PurchaseStore {
    public SharedPreferences prefs;

    public PurchaseStore(Context ctx) {
        prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);

    }

    public boolean isProductPurchase() {
        return prefs.getBoolean("purchase", false);
    }
}
