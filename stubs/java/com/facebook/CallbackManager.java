package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook SDK's callback manager (see FacebookSdk). The stand-in's sign-in
 * answers at once, so no activity result belongs to it.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
