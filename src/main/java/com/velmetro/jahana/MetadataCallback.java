/*
 * Receives the metadata a MetadataTask read, on the main thread.
 */
package com.velmetro.jahana;

interface MetadataCallback {
    void done(Metadata metadata);
}
