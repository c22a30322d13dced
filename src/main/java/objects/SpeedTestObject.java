package objects;

/**
 * One speed test run, as saved in the internet_speed_test table. Every value is kept as text, and
 * a value the run never got stays empty.
 */
public class SpeedTestObject {
    public long id;
    public String sid = "";
    public String linkSpeed = "";
    public String type = "";
    public String ping = "";
    public String download = "";
    public String upload = "";
    public String createdAt = "";

    public void setPing(String ping) {
        this.ping = ping;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public void setUpload(String upload) {
        this.upload = upload;
    }
}
