package beldavex.rebase.minecraft;

/**
 * One entry of a version manifest, as Gson reads it.
 */
public class GameVersion {
    private String id;
    private String type;
    private String releaseTime;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getReleaseTime() {
        return releaseTime;
    }
}
