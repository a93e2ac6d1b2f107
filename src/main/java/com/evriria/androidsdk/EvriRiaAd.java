/*
 * Shared debug-feedback helpers. While the global sendFeedback flag is on, debug appends
 * timestamped entries to a caller-owned buffer and logs them, and sendFeedback posts that buffer
 * on a background thread. The flag is set by EvriRiaInterstitial.setSendFeedback and affects every
 * ad.
 */
package com.evriria.androidsdk;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class EvriRiaAd {

	static boolean sendFeedback = false;
	static final String AER_SERV_FEEDBACK_BASE_URL = "http://debug.adsdk.example/?class=";
	static final String NO_PADDING_NO_MARGIN_CENTER_JS = "javascript:var style = document.createElement('style'); style.innerHTML = 'body{padding:0; margin:0; text-align:center; }'; document.body.insertBefore(style, document.body.firstChild);";
	
	static final String BASE_URL = "http://ads.adsdk.example/as/?key=2";

	static final String VERSION = "1.0.15";

	static boolean isSendFeedback() {
		return sendFeedback;
	}

	static void debug(String me, String message, StringBuffer feedbackMessage,
			String canonicalClassName) {
		if (isSendFeedback()) {
			// Each entry reads timestamp : class : method : message and ends with the <<>>
			// separator. Entries are only appended, so the buffer holds everything logged so far.
			feedbackMessage.append(
					new SimpleDateFormat("dd-MM-yyyy kk:mm:ss")
							.format(new Date())).append(" : ");
			feedbackMessage.append(canonicalClassName).append(" : ")
					.append(me).append(" : ").append(message).append(" <<>> ");
			Log.d(canonicalClassName, me + " - " + message);
		}
	}

	static void sendFeedback(String feedbackMessage, String canonicalClassName) {
		if (sendFeedback) {
			new Thread(new FeedbackSender(feedbackMessage, canonicalClassName))
					.start();
		}
	}

	private static class FeedbackSender implements Runnable {

		String feedbackMessage;
		String canonicalClassName;

		public FeedbackSender(String feedbackMessage, String canonicalClassName) {
			this.feedbackMessage = feedbackMessage;
			this.canonicalClassName = canonicalClassName;
		}

		@Override
		public void run() {
			try {
				// The whole accumulated buffer is URL-encoded into the query string, with the
				// class name as a separate parameter.
				URL url = new URL(AER_SERV_FEEDBACK_BASE_URL
						+ canonicalClassName + "&data="
						+ URLEncoder.encode(feedbackMessage, "UTF-8"));
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Opening and closing the input stream is what sends the request. The response and
				// any error are ignored.
				conn.getInputStream().close();
			} catch (Exception e) {
			}
		}

	}

}
