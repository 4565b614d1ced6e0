/*
 * Holds an immutable description of one resource pack: where to load it from, its display name and
 * identity, its version, an optional manifest override, a content key, a subpack name and two
 * flags. Each shorter constructor supplies one default and passes down the chain to the
 * nine-argument constructor, which alone validates and normalizes. Its optional strings end up
 * trimmed or empty and never null, so callers test them with isEmpty() rather than null checks.
 */
package com.welvolix.gateway.model;

import java.util.UUID;

public final class ResourcePackConfig {
    private final String uri;
    private final String name;
    /**
     * When null is passed, the constructor substitutes a random UUID, so two configs built from
     * the same null input get different ids.
     */
    private final UUID packId;
    private final String version;
    private final String manifestJson;
    private final String contentKey;
    private final String subPackName;
    private final boolean serverPack;
    private final boolean enabled;

    /**
     * The constructor chain defaults manifestJson, contentKey and subPackName to empty, serverPack
     * to false and enabled to true, one default per step.
     */
    public ResourcePackConfig(String uri, String name, UUID packId, String version) {
        this(uri, name, packId, version, "");
    }

    public ResourcePackConfig(String uri, String name, UUID packId, String version, String manifestJson) {
        this(uri, name, packId, version, manifestJson, "");
    }

    public ResourcePackConfig(String uri, String name, UUID packId, String version, String manifestJson, String contentKey) {
        this(uri, name, packId, version, manifestJson, contentKey, "");
    }

    public ResourcePackConfig(String uri, String name, UUID packId, String version, String manifestJson, String contentKey, String subPackName) {
        this(uri, name, packId, version, manifestJson, contentKey, subPackName, false);
    }

    public ResourcePackConfig(
            String uri,
            String name,
            UUID packId,
            String version,
            String manifestJson,
            String contentKey,
            String subPackName,
            boolean serverPack
    ) {
        this(uri, name, packId, version, manifestJson, contentKey, subPackName, serverPack, true);
    }

    public ResourcePackConfig(
            String uri,
            String name,
            UUID packId,
            String version,
            String manifestJson,
            String contentKey,
            String subPackName,
            boolean serverPack,
            boolean enabled
    ) {
        // Blank values are rejected here, not defaulted, so a config always has a usable uri and
        // name; for example a uri of "  " throws "uri is required", and " pack " is stored as
        // "pack".
        this.uri = requireValue(uri, "uri");
        this.name = requireValue(name, "name");
        this.packId = packId == null ? UUID.randomUUID() : packId;
        this.version = sanitizeVersion(version);
        this.manifestJson = manifestJson == null ? "" : manifestJson.trim();
        this.contentKey = contentKey == null ? "" : contentKey.trim();
        this.subPackName = subPackName == null ? "" : subPackName.trim();
        this.serverPack = serverPack;
        this.enabled = enabled;
    }

    public String getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public UUID getPackId() {
        return packId;
    }

    public String getVersion() {
        return version;
    }

    public String getManifestJson() {
        return manifestJson;
    }

    public String getContentKey() {
        return contentKey;
    }

    public String getSubPackName() {
        return subPackName;
    }

    public boolean isServerPack() {
        return serverPack;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Checks the trimmed value but reports the caller's field label, so the message names which
     * argument was missing.
     */
    private static String requireValue(String value, String field) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(field + " is required");
        }
        return value.trim();
    }

    /**
     * For example " 2.1.0 " becomes "2.1.0", while null, "" or "   " all become "1.0.0".
     */
    private static String sanitizeVersion(String value) {
        String cleaned = value == null ? "" : value.trim();
        return cleaned.isEmpty() ? "1.0.0" : cleaned;
    }
}
