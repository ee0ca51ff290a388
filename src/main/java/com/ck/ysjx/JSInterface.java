/*
 * Declares callbacks for activity results and resume events.
 */
package com.ck.ysjx;

import android.content.Intent;

public interface JSInterface {
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onResume();
}
