/*
 * Stand-in: a small replacement for AndroidX's FileProvider, which no registry here serves. It
 * holds only the two static helpers that MainActivity calls: removeTrailingSlash trims a path,
 * getPathStrategy reads the provider's configured roots.
 */
package androidx.core.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import provider.PathStrategy;

public final class FileProvider {
    private FileProvider() {
    }

    /** Drops one trailing "/". */
    public static String removeTrailingSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /**
     * Reads the roots of the manifest's provider of this authority from the paths XML that its
     * meta-data android.support.FILE_PROVIDER_PATHS names, or from resourceId when it isn't 0.
     */
    public static PathStrategy getPathStrategy(Context context, String authority, int resourceId) {
        PackageManager packageManager = context.getPackageManager();
        ProviderInfo info = packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        XmlResourceParser parser = resourceId != 0
                ? context.getResources().getXml(resourceId)
                : info.loadXmlMetaData(packageManager, "android.support.FILE_PROVIDER_PATHS");
        if (parser == null) {
            throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
        }
        Map<String, File> roots = new HashMap<>();
        try {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "external-files-path".equals(parser.getName())) {
                    File base = context.getExternalFilesDir(null);
                    String path = parser.getAttributeValue(null, "path");
                    if (base != null) {
                        roots.put(parser.getAttributeValue(null, "name"),
                                new File(base, path == null ? "" : path).getCanonicalFile());
                    }
                }
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
        } finally {
            parser.close();
        }
        return new PathStrategy(authority, roots);
    }
}
