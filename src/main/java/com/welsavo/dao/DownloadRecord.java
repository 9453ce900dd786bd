package com.welsavo.dao;

/**
 * One previous download: its title and the URL it can be fetched from again.
 */
public final class DownloadRecord {
    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
