/*
 * Interface that returns the bytes fetched from a URL.
 */
package org.melneren.wow.toolbox;

public interface Downloader {
    public byte[] download(String url);
}
