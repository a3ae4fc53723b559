/*
 * One page of videos plus the cursor used to ask for the following page.
 */
package zalroria.ikara.help;

import java.util.ArrayList;

public class GetTutorialVideosResponse {
    public ArrayList<TutorialVideo> videos;
    public String cursor;
}
