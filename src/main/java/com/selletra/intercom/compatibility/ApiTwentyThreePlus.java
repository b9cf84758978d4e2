/*
 * Forwards to the one-argument TextView.setTextAppearance added in API 23; @TargetApi only quiets
 * lint and adds no runtime version check.
 */
package com.selletra.intercom.compatibility;

import android.annotation.TargetApi;
import android.widget.TextView;

@TargetApi(23)
public class ApiTwentyThreePlus {
	public static void setTextAppearance(TextView textview, int res) {
		textview.setTextAppearance(res);
	}
}
