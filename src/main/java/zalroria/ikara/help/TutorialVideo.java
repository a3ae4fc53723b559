/*
 * One listed video; being Serializable lets HelpAdapter put it into an intent Bundle for the
 * player screen.
 */
package zalroria.ikara.help;

import java.io.Serializable;
import java.util.Date;

public class TutorialVideo implements Serializable {
    public String youtubeId;
    public Date addTime;
    public Long duration;
    public String thumbnail;
    public String title;
    public String description;
    public Long viewCounter;
    public String playlist;
}
