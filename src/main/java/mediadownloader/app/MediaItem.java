/*
 * Immutable holder for one saved post. The constructor sets all five values once, and only the
 * getters read them back, so a list or card built from it cannot change the post.
 */
package mediadownloader.app;

/**
 * One saved row of `main`: id, owner name, username, caption and local_loc (file names in the
 * download folder, several joined by "::::").
 */
public class MediaItem {

    /**
     * The row's key in `main`; larger ids are newer rows, which is how the tests check
     * newest-first order.
     */
    private int id;
    private String name;
    private String username;
    private String description;
    private String localLoc;

    public MediaItem(int id, String name, String username, String description, String localLoc) {
        this.id = id;
        this.name = name;
        this.username = username;
        this.description = description;
        this.localLoc = localLoc;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getDescription() {
        return description;
    }

    public String getLocalLoc() {
        return localLoc;
    }
}
