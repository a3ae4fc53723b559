/*
 * Fills the screen with a single HelpFragment, added to android.R.id.content on first creation, so
 * it is the fragment manager's only fragment when tests look it up by index 0.
 */
package zalroria.ikara.help;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The launcher activity: shows HelpFragment over the whole screen.
 */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new HelpFragment())
                    .commit();
        }
    }
}
