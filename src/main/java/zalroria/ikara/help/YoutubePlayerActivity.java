/*
 * Shows one tutorial video: it reads the TutorialVideo from the launching intent and loads the
 * YouTube embed URL built from its youtubeId into a WebView that fills the activity.
 */
package zalroria.ikara.help;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Plays the TutorialVideo passed as the "tutorialVideo" extra in YouTube's embed page.
 */
public class YoutubePlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must put this extra on the intent.
        TutorialVideo video = (TutorialVideo) getIntent().getSerializableExtra("tutorialVideo");
        WebView webView = new WebView(this);
        // The embed page's player runs on JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://www.youtube.com/embed/" + video.youtubeId);
        setContentView(webView);
    }
}
