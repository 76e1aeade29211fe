package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the push service's client (not rebuilt). It makes a registration id once and keeps it on the
 * device; a tapped notification is MainActivity started with the EXTRA_ keys below in its extras.
 */
public class JPushInterface {
	public static final String EXTRA_NOTIFICATION_TITLE = "push.notification_title";
	public static final String EXTRA_ALERT = "push.alert";
	public static final String EXTRA_EXTRA = "push.extra";

	private static SharedPreferences store(Context context) {
		return context.getSharedPreferences("push", Context.MODE_PRIVATE);
	}

	public static void init(Context context) {
		if (store(context).getString("registrationId", null) == null) {
			store(context).edit().putString("registrationId", UUID.randomUUID().toString().replace("-", "")).commit();
		}
	}

	public static String getRegistrationID(Context context) {
		return store(context).getString("registrationId", "");
	}
}
