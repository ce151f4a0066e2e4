/*
 * Plain field holder; EPPrinterManager stores each field as a property and reads missing ones back
 * as null, and printerLocation as 0.
 */
package epson.print;

/**
 * A registered printer: an IP printer (keyed by printerID) or a remote printer (keyed by its
 * mail address). Stored by EPPrinterManager.
 */
public class EPPrinterInfo {
    public String userDefName;
    public String printerName;
    public String printerID;
    public String scannerID;
    public String printerIP;
    public String printerSerialNo;
    public String printerAccessKey;
    public int printerLocation;

    public EPPrinterInfo() {
    }
}
