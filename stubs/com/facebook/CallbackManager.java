// Stand-in for the Facebook SDK's CallbackManager (sign-in service, not available here):
// the object a screen registers its login callback on and forwards onActivityResult to.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * Returns true when the result belonged to a Facebook login; the stand-in never starts a
     * login activity, so it always returns false.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
