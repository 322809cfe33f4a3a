/*
 * Holds one download's URL, name and path, each read and written through its own getter and setter
 * with no checks. All three fields stay null until set.
 */
package sellatra.moviedownloader.model;

public class DownloadInfo {
    private String url;
    private String name;
    private String path;



    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

}
