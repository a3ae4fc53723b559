/*
 * Plain holder for one tutorial-list request; HelpFragment fills it and Gson turns it into JSON,
 * with cursor left null on the first page.
 */
package zalroria.ikara.help;

public class GetTutorialVideosRequest {
    public String userId;
    public String platform;
    public String language;
    public String packageName;
    public String version;
    public String device;
    public String model;
    public String product;
    public String brand;
    public String buildId;
    public String manufacturer;
    public String versionSdk;
    public String versionRelease;
    public String versionIncremental;
    public String cursor;
}
