/*
 * Holds one server instance's name, folder, chosen server software and build, and owns an
 * InstanceLogger built around the instance itself. Apart from the name, the fields are plain state
 * that callers fill in after construction: setPath gives the folder, setParentInstancePath makes
 * the instance temporary, and setServerBuildNumber and applyServerSoftware take back what a build
 * lookup resolved.
 */
package beldavex.rebase.instance;

import java.util.List;

/**
 * A server instance: its folder, the server software it runs and its log. An instance with a
 * parent instance path is temporary and reads its parent's logs.
 */
public class Instance {
    private final String name;
    /**
     * Null until setPath runs; code that calls Path.of(getPath()) throws NullPointerException
     * before then.
     */
    private String path;
    /**
     * Any non-null value makes isTemporary true.
     */
    private String parentInstancePath;
    private String mcJarsServerType;
    private String versionId;
    private String serverBuildNumber;
    /**
     * Empty lists, not null, until applyServerSoftware replaces them.
     */
    private List<String> serverCategories = List.of();
    private List<String> serverCompatibility = List.of();
    /**
     * transient keeps the logger out of serialized forms such as Gson's, which skips transient
     * fields by default.
     */
    private final transient InstanceLogger logger = new InstanceLogger(this);

    /** A null or "latest" build number means the latest build. */
    public Instance(String name, String mcJarsServerType, String versionId, String serverBuildNumber) {
        this.name = name;
        this.mcJarsServerType = mcJarsServerType;
        this.versionId = versionId;
        this.serverBuildNumber = serverBuildNumber;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isTemporary() {
        return parentInstancePath != null;
    }

    public String getParentInstancePath() {
        return parentInstancePath;
    }

    public void setParentInstancePath(String parentInstancePath) {
        this.parentInstancePath = parentInstancePath;
    }

    public String getMcJarsServerType() {
        return mcJarsServerType;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getServerBuildNumber() {
        return serverBuildNumber;
    }

    public void setServerBuildNumber(String serverBuildNumber) {
        this.serverBuildNumber = serverBuildNumber;
    }

    public List<String> getServerCategories() {
        return serverCategories;
    }

    public List<String> getServerCompatibility() {
        return serverCompatibility;
    }

    /**
     * Replaces the server type as well, so a lookup can swap an alias for its canonical type; the
     * lists are stored as given.
     */
    public void applyServerSoftware(String serverType, List<String> categories, List<String> compatibility) {
        this.mcJarsServerType = serverType;
        this.serverCategories = categories;
        this.serverCompatibility = compatibility;
    }

    public InstanceLogger getLogger() {
        return logger;
    }
}
