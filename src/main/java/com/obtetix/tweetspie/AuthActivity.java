/*
 * Runs Twitter OAuth sign-in inside this screen. The OAuthUser task animates the logos and the
 * authorize button, then gets a request token and an authorization URL in the background. The
 * activity fields mTwitter and mRequestToken carry that client and token to the OAuthUserCallback
 * task. The task starts once the WebView is sent to the callback URL. The callback task trades the
 * verifier for an access token, stores the token, secret, user id and "@" screen name in
 * preferences, and then shows LoadingFragment, or shows an alert if any step fails.
 */
package com.obtetix.tweetspie;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obtetix.tweetspie.fragments.LoadingFragment;
import com.obtetix.tweetspie.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

import static com.obtetix.tweetspie.utils.Const.PREF_KEY_OAUTH_SECRET;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_OAUTH_TOKEN;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_TWITTER_USER_ID;
import static com.obtetix.tweetspie.utils.Const.PREF_KEY_TWITTER_USER_NAME;
import static com.obtetix.tweetspie.utils.Const.TWITTER_CALLBACK_URL;

public class AuthActivity extends FragmentActivity {

    /**
     * Set by OAuthUser.doInBackground. It must be the same token whose verifier later comes back
     * in the callback URL, so it is handed unchanged to OAuthUserCallback.
     */
    private RequestToken mRequestToken;
    /**
     * Created and given the consumer credentials off the UI thread. The same instance later
     * receives the access token, so it then acts for the signed-in user.
     */
    private Twitter mTwitter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the task starts: execute() runs onPreExecute at once on this thread,
        // and that method looks up views from this layout.
        setContentView(R.layout.activity_auth);

        // Do the Twitter OAuth
        new OAuthUser().execute();
    }

    @Override
    protected void onPause() {
        // Sets the slide animation for leaving this screen.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Zero resources mean no animation when this screen appears.
        overridePendingTransition(0, 0);
        // Sends one screen-view hit on every resume, not just the first.
        Tracker t = ((MainApp)getApplication()).getTracker(MainApp.TrackerName.GLOBAL_TRACKER);
        t.setScreenName("com.obtetix.tweetspie.AuthActivity");
        t.send(new HitBuilders.AppViewBuilder().build());
        super.onResume();
    }

    /**
     * Exchanges the verifier in the callback URI for an access token and persists the login. Both
     * setters must be called before execute(). A missing client or token throws inside
     * doInBackground, is caught there, and yields false.
     */
    private class OAuthUserCallback extends AsyncTask<Uri, Void, Boolean> {

        private RequestToken requestToken;
        private Twitter twitter;

        public void setTwitter(Twitter tw) {
            twitter = tw;
        }

        public void setRequestToken(RequestToken rt) {
            requestToken = rt;
        }

        @Override
        protected Boolean doInBackground(final Uri... params) {
            boolean result = true;
            try {
                // The verifier comes from the "oauth_verifier" query parameter of the callback URI
                // passed as the single argument.
                String oauthVerifier = params[0].getQueryParameter("oauth_verifier");
                AccessToken accessToken = twitter.getOAuthAccessToken(
                        requestToken,
                        oauthVerifier);
                // Installed on the client so the getId and getScreenName calls below run as the
                // newly authorized user.
                twitter.setOAuthAccessToken(accessToken);

                // Store the access token, access token secret, user id and username
                Utils.setStringToPrefs(AuthActivity.this, PREF_KEY_OAUTH_TOKEN,
                        accessToken.getToken());
                // The writes run one after another, so an exception part way leaves the earlier
                // keys already stored.
                Utils.setStringToPrefs(AuthActivity.this, PREF_KEY_OAUTH_SECRET,
                        accessToken.getTokenSecret());
                Utils.setLongToPrefs(AuthActivity.this, PREF_KEY_TWITTER_USER_ID, twitter.getId());
                // Stored with a leading "@", for example screen name "alice" becomes "@alice".
                Utils.setStringToPrefs(AuthActivity.this, PREF_KEY_TWITTER_USER_NAME,
                        "@" + twitter.getScreenName());
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from the exchange or the preference writes ends up here as false.
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // True only when the token exchange and all four preference writes succeeded.
            if (result) {
                try {
                    // Swaps the auth layout's contents for LoadingFragment. commit() throws
                    // IllegalStateException if the activity state is already saved, and that is
                    // caught below.
                    getSupportFragmentManager().beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .replace(R.id.layout_auth, new LoadingFragment()).commit();
                } catch (IllegalStateException e) {
                    // activity is not in a state to perform a fragment transaction
                    e.printStackTrace();
                }
            } else {
                Crouton.makeText(AuthActivity.this, R.string.toast_authentification_error,
                        Style.ALERT).show();
            }
        }
    }

    /**
     * Prepares the sign-in screen on the UI thread, fetches the authorization URL in the
     * background, then loads it into the WebView. It sets mTwitter and mRequestToken for the
     * callback task.
     */
    private class OAuthUser extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            // Kept final because the click handler reads its position to work out where the button
            // should stop.
            final ImageView imgLogo = (ImageView) findViewById(R.id.img_logo_1);
            Animation bounce = AnimationUtils.loadAnimation(AuthActivity.this, R.anim.bounce_1);
            imgLogo.startAnimation(bounce);

            bounce = AnimationUtils.loadAnimation(AuthActivity.this, R.anim.bounce_2);
            findViewById(R.id.img_logo_2).startAnimation(bounce);

            bounce = AnimationUtils.loadAnimation(AuthActivity.this, R.anim.bounce_3);
            findViewById(R.id.img_logo_3).startAnimation(bounce);

            final TextView btnAuthorize = (TextView) findViewById(R.id.btn_authorize);
            Animation slideInBottomAnim = AnimationUtils.loadAnimation(AuthActivity.this,
                    R.anim.slide_in_bottom);
            btnAuthorize.startAnimation(slideInBottomAnim);

            // Connectivity is checked only once, when the task starts. Without a network the
            // button gets no click handler.
            if (Utils.isNetworkAvailable(AuthActivity.this)) {
                btnAuthorize.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    public void onClick(final View v) {
                        // make sure the authorize button won't work again
                        v.setOnClickListener(null);
                        // animate it
                        final Animation slideOutTopAnim = AnimationUtils.loadAnimation(
                                AuthActivity.this, R.anim.slide_out_top);
                        // The WebView is made visible as the panel starts sliding away, and the
                        // panel is removed once it ends, so the WebView sits underneath and shows
                        // through.
                        slideOutTopAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                findViewById(R.id.webview_auth).setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {findViewById(R.id.relative_auth)
                                    .setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        // Below Honeycomb there is no setY or ValueAnimator, so the button move is
                        // skipped and only the panel slides out.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            findViewById(R.id.webview_auth).setVisibility(View.VISIBLE);
                            findViewById(R.id.relative_auth).startAnimation(slideOutTopAnim);
                        } else {
                            // The button travels from its current top to two thirds of the logo's
                            // height above the logo's top. For example, logo y 300 and height 150
                            // give 300 - 100 = 200.
                            final float startVal = btnAuthorize.getY();
                            final float endVal = (float) (imgLogo.getY() - imgLogo.getHeight() / 1.5);
                            // Animates a 0..1 fraction over 500 ms with deceleration. The update
                            // listener maps that fraction onto the button's y.
                            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                            animator.setInterpolator(new DecelerateInterpolator());
                            animator.setDuration(500);
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    final float fraction = (Float) animation.getAnimatedValue();
                                    // At fraction 1 the button sits at endVal. For example, from
                                    // 800 it moves up to 100.
                                    btnAuthorize.setY(startVal + (endVal - startVal) * fraction);
                                }
                            });
                            animator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The panel slide starts only when the button has arrived, so
                                    // the two motions run one after the other.
                                    findViewById(R.id.relative_auth).startAnimation(slideOutTopAnim);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                            animator.start();
                        }
                    }
                });
            } else {
                // The button keeps no click handler, so tapping it does nothing.
                btnAuthorize.setText("No Internet Connection");
            }

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(final Void... params) {
            // Runs on the background thread because fetching the request token is a network call.
            mTwitter = new TwitterFactory().getInstance();
            mTwitter.setOAuthConsumer("YOUR_CONSUMER_KEY",
                    "YOUR_CONSUMER_SECRET");
            String authUrl;
            try {
                // The callback URL is sent with the request, so that after approval the provider
                // redirects to it, where shouldOverrideUrlLoading catches it.
                mRequestToken = mTwitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
                authUrl = mRequestToken.getAuthorizationURL();
            } catch (TwitterException | IllegalStateException e) {
                e.printStackTrace();
                // Null tells onPostExecute that the token or URL could not be obtained.
                authUrl = null;
            }
            return authUrl;
        }

        @Override
        protected void onPostExecute(String authUrl) {
            super.onPostExecute(authUrl);
            if (authUrl != null) {
                final WebView webView = (WebView) findViewById(R.id.webview_auth);
                // The WebView stores neither form entries nor passwords typed on the login page.
                webView.getSettings().setSaveFormData(false);
                webView.getSettings().setSavePassword(false);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                        boolean result;
                        // A substring match on the callback URL. Returning true keeps the WebView
                        // from loading that URL itself. Each match starts a new callback task with
                        // the current mTwitter and mRequestToken.
                        if (url.contains(TWITTER_CALLBACK_URL)) {
                            result = true;
                            Uri uri = Uri.parse(url);
                            OAuthUserCallback task = new OAuthUserCallback();
                            task.setTwitter(mTwitter);
                            task.setRequestToken(mRequestToken);
                            task.execute(uri);
                        } else {
                            result = false;
                        }
                        return result;
                    }
                });
                // App cache, cached pages and form data are cleared before loading, so the
                // authorization page is fetched fresh.
                webView.getSettings().setAppCacheEnabled(false);
                webView.clearCache(true);
                webView.clearFormData();
                webView.loadUrl(authUrl);
            } else {
                // Shown when doInBackground returned null.
                Crouton.showText(AuthActivity.this, "There seems to be a problem with Twitter :/",
                        Style.ALERT);
            }
        }
    }

}
