/*
 * Boots MainActivity under Robolectric against whatever service help.server names and prints what
 * the screen holds: the install button's label, the row count, and each row's title and counter
 * line. It waits up to 3000 rounds of a 10 ms sleep and a main-looper idle, about 30 seconds, for
 * the first rows, then prints whatever the list has by then.
 */
package zalroria.ikara.help;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zalroria.ikara.help1.R;

/**
 * The start: runs the app in Robolectric, its host here, and prints the button's label and the
 * list's rows once the first rows arrive. Not a test: run it with -Dtest=Launch and -Dhelp.server.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = activity.findViewById(R.id.lvTut);
        for (int i = 0; i < 3000 && list.getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Every row the list holds, as the user scrolls through them.
        System.out.println("[" + ((Button) activity.findViewById(R.id.btnInstall)).getText() + "] " + list.getCount() + " rows");
        for (int i = 0; i < list.getCount(); i++) {
            // Passing no recycled view makes the adapter inflate a fresh row for every position,
            // laid out on screen or not.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.message)).getText());
            System.out.println("    " + ((TextView) row.findViewById(R.id.counter)).getText());
        }
    }
}
