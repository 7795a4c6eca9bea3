/*
 * Rewrites only Twitter API and TwitPic URLs to the loopback server before each connection opens.
 */
package twitter4j.internal.http;

import java.io.IOException;
import java.net.HttpURLConnection;

import standin.TwitterStandIn;

/**
 * Stand-in for runs and tests, named by the system property twitter4j.http.httpClient: twitter4j's
 * own HTTP client, with Twitter's and TwitPic's fixed addresses sent to the TwitterStandIn server
 * on this machine.
 */
public class StandInHttpClient extends HttpClientImpl {

	public StandInHttpClient(HttpClientConfiguration conf) {
		super(conf);
	}

	@Override
	protected HttpURLConnection getConnection(String url) throws IOException {
		return super.getConnection(toStandIn(url));
	}

	public static String toStandIn(String url) throws IOException {
		String server = TwitterStandIn.get().address();
		return url.replaceFirst("^https?://api\\.twitter\\.com/", server)
				.replaceFirst("^https?://twitpic\\.com/", server + "twitpic/");
	}
}
