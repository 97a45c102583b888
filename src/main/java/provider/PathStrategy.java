package provider;

import java.io.File;
import java.util.Map;

/** A content provider's authority and its configured roots, by name, each in canonical form. */
public final class PathStrategy {
    public final String authority;
    public final Map<String, File> roots;

    public PathStrategy(String authority, Map<String, File> roots) {
        this.authority = authority;
        this.roots = roots;
    }
}
