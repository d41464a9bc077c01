/*
 * Holds the download link and version string of the newest program build; both are set by the
 * constructor, and toString prints them for logging.
 */
package app.download;

/**
 * 最新版程序信息
 */
public class LatestVersionInfo {
    /**
     * 最新版本下载链接
     */
    public String downloadLink;

    /**
     * 最新版本号
     */
    public String version;

    public LatestVersionInfo(String downloadLink, String version) {
        this.downloadLink = downloadLink;
        this.version = version;
    }

    @Override
    public String toString() {
        return "DownloadResp{" +
                "downloadLink='" + downloadLink + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
