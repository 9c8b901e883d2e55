package galdevex.com.chat;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Help and feedback screen, opened without extras from the login screen's "forgot" link and from
 * the tabs' feedback menu. It shows the page whose address the remote config holds under
 * forget_password.
 */
public class FeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        WebView webView = findViewById(R.id.feedback_web);
        // Keeps the page's own links and form posts inside this screen.
        webView.setWebViewClient(new WebViewClient());

        // Until the remote config has been fetched the field still holds its key, not an address.
        if (RemoteConfig.forgetPassword.startsWith("http")) {
            webView.loadUrl(RemoteConfig.forgetPassword);
        } else {
            webView.setVisibility(View.GONE);
            findViewById(R.id.feedback_status).setVisibility(View.VISIBLE);
        }
    }
}
