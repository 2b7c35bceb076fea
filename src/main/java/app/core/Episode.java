package app.core;

/**
 * One episode of a series as IptvApiClient lists it: the label shown in the episode list, the
 * panel's episode id and the container extension used to build its stream URL.
 */
public final class Episode {
    private final String title;
    private final String id;
    private final String extension;

    public Episode(String title, String id, String extension) {
        this.title = title;
        this.id = id;
        this.extension = extension;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getId() {
        return this.id;
    }

    public final String getExtension() {
        return this.extension;
    }
}
