/*
 * Sends Gemius audience pageview hits: init sets app info and, when configured, the script
 * identifier and hit collector host, while track sends a full pageview tagged with the activity's
 * screen id. Exceptions thrown inside either method are caught and dropped.
 */
package lv.inbox.mailapp.util;

import android.content.Context;

import com.gemius.sdk.Config;
import com.gemius.sdk.audience.AudienceConfig;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;

public class GemiusTracker {
	
	public static void init(Context context) { // configuring the audience tracker
		try {
			Config.setAppInfo("ee.mail.mailapp", "7.0.28");
			String key = context.getString(R.string.gemiusCode);
			String prefix = context.getString(R.string.gemiusPrefix);
			if(key != null && !key.isEmpty() && prefix != null && !prefix.isEmpty()) {
				AudienceConfig.getSingleton().setScriptIdentifier(key);
				AudienceConfig.getSingleton().setHitCollectorHost("https://" + prefix + ".hit.gemius.pl");
			}
		} catch(Exception e) {}
	}
	
	public static void track(AppStateFragmentActivity context) { // tracking page access
		try {
			Config.setLoggingEnabled(false);
			// Replaces the app name set in init on every call.
			Config.setAppInfo(context.getString(R.string.gemiusId), "7.0.28");
			String key = context.getString(R.string.gemiusCode);
			// With an empty code, no event is sent.
			if(key != null && !key.isEmpty()) {
				AudienceConfig.getSingleton().setScriptIdentifier(key);
				AudienceEvent event = new AudienceEvent(context);
				event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
				event.addExtraParameter("screen", context.gemiusId());
				event.sendEvent();
			}
		} catch(Exception e) {}
	}
}
