/*
 * Holds no state and does nothing; its constructor ignores the Context.
 */
package app.ekyc;

import android.content.Context;

public class ClientHelper {

    public ClientHelper(Context context) {
    }
}
