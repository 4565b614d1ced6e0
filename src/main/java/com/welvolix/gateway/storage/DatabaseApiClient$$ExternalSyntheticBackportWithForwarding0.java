/*
 * An empty final class in this storage package; it declares no fields, constructors or methods.
 */
package com.welvolix.gateway.storage;

public final class DatabaseApiClient$$ExternalSyntheticBackportWithForwarding0 {
}
