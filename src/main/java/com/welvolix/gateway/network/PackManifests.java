/*
 * Helpers for finding a manifest.json among archive entry names that may use backslashes or
 * leading slashes. Normalize each name first, use isBetter to keep the shallowest manifest, then
 * use isRoot or prefixOf to find its folder.
 */
package com.welvolix.gateway.network;

import java.util.Locale;

public final class PackManifests {
    private PackManifests() {
    }

    public static String normalize(String entryName) {
        String normalized = entryName == null ? "" : entryName.replace('\\', '/');
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        return normalized;
    }

    public static boolean isManifest(String normalizedName) {
        String name = normalizedName.toLowerCase(Locale.ROOT);
        return "manifest.json".equals(name) || name.endsWith("/manifest.json");
    }

    /**
     * Ties keep current. For example, "pack/manifest.json" (depth 1) replaces "a/b/manifest.json"
     * (depth 2).
     */
    public static boolean isBetter(String normalizedName, String current) {
        return isManifest(normalizedName)
                && (current == null || depth(normalizedName) < depth(current));
    }

    public static boolean isRoot(String normalizedManifest) {
        return "manifest.json".equalsIgnoreCase(normalizedManifest);
    }

    /**
     * Cuts the last 13 characters, so the input must be a name isManifest accepts.
     * "pack/manifest.json" yields "pack/".
     */
    public static String prefixOf(String normalizedManifest) {
        return normalizedManifest.substring(0, normalizedManifest.length() - "manifest.json".length());
    }

    private static int depth(String name) {
        int depth = 0;
        for (int index = 0; index < name.length(); index++) {
            if (name.charAt(index) == '/') {
                depth++;
            }
        }
        return depth;
    }
}
