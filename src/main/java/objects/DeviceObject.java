package objects;

/**
 * A device on the local network, as NetworkInfoHelper describes it. deviceType is 0 for a phone,
 * 1 for a tablet, 2 for a TV and 3 for the router.
 */
public class DeviceObject {
    public boolean isMyDevice;
    public String ipAddress = "";
    public String subnetMask = "";
    public String gateway = "";
    public String dns1 = "";
    public String dns2 = "";
    public int deviceType;
    public String model = "";
    public String macAddress = "";
}
