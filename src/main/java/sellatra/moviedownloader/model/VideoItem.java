/*
 * Holds the data for one listed video: its name, size text and file path, filled in by the list
 * fragment. The fields are public, and title has only a getter, so it can be set only through its
 * field.
 */
package sellatra.moviedownloader.model;

public class VideoItem {
    public String name;
    public String size;
    public String title;

    public String path;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return this.size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getTitle() {
        return this.title;
    }


    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }
}
