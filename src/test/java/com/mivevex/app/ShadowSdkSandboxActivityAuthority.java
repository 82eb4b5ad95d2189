package com.mivevex.app;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host fix-up: lets LocalActivityManager start the tabs' activities under Robolectric on SDK 35. */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// No intent counts as a sandbox activity intent, so every tab intent takes the normal
		// start path.
		return false;
	}
}
