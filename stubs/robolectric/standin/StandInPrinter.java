package standin;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the network printer (not part of the app): one printer on this machine, used by
 * the print driver shadow (ShadowEpsonService) and the maintenance library shadow.
 * Its settings are system properties, read on every call so a test can change them:
 * <ul>
 * <li>standin.printer.name, .id, .serial, .ip (default 127.0.0.1): who it is</li>
 * <li>standin.printer.capability: its capability file (default stubs/printer/capability.txt)</li>
 * <li>standin.printer.output: folder the printed pages go to (default tmp/standin-printer)</li>
 * <li>standin.printer.error: printer error code (MediaInfo.ErrorTable, e.g. 7 paper out) it
 *     reports while printing, continuable; unset = none</li>
 * <li>standin.printer.offline=true: it answers nothing</li>
 * <li>standin.printer.pagetime: how long printing a page takes, in ms (default 200)</li>
 * </ul>
 */
public class StandInPrinter {
    public static final String NAME = "standin.printer.name";
    public static final String ID = "standin.printer.id";
    public static final String SERIAL = "standin.printer.serial";
    public static final String IP = "standin.printer.ip";
    public static final String CAPABILITY = "standin.printer.capability";
    public static final String OUTPUT = "standin.printer.output";
    public static final String ERROR = "standin.printer.error";
    public static final String OFFLINE = "standin.printer.offline";
    public static final String PAGETIME = "standin.printer.pagetime";

    /** One paper size and the media types the printer takes in it. */
    public static class Size {
        public int sizeId;
        public int width;
        public int height;
        public final List<int[]> types = new ArrayList<int[]>(); // {typeId, layout, quality, source, duplex}
    }

    public static String name() {
        return System.getProperty(NAME, "Stand-in Printer");
    }

    public static String id() {
        return System.getProperty(ID, "STANDIN0001");
    }

    public static String serial() {
        return System.getProperty(SERIAL, "SN0000001");
    }

    public static String ip() {
        return System.getProperty(IP, "127.0.0.1");
    }

    public static boolean isOffline() {
        return Boolean.parseBoolean(System.getProperty(OFFLINE, "false"));
    }

    public static long pageTime() {
        return Long.getLong(PAGETIME, 200);
    }

    /** The printer error to report while printing, or 0 for none. */
    public static int errorCode() {
        String error = System.getProperty(ERROR);
        return error == null || error.isEmpty() ? 0 : Integer.parseInt(error);
    }

    public static File outputDir() {
        File dir = new File(System.getProperty(OUTPUT,
                new File(System.getProperty("java.io.tmpdir"), "standin-printer").getPath()));
        dir.mkdirs();
        return dir;
    }

    /** "name||ip||id||serial", as the driver reports a found printer. */
    public static String record() {
        return name() + "||" + ip() + "||" + id() + "||" + serial();
    }

    /** True when this printer answers a probe for the given ID and/or IP (null = any). */
    public static boolean answers(String printerId, String printerIp) {
        if (isOffline()) {
            return false;
        }
        boolean idOk = printerId == null || printerId.isEmpty() || printerId.equals(id());
        boolean ipOk = printerIp == null || printerIp.isEmpty() || printerIp.equals(ip());
        return idOk && ipOk;
    }

    public static int lang() {
        int[] v = values("lang");
        return v.length > 0 ? v[0] : 1;
    }

    public static int[] colors() {
        return values("color");
    }

    /** {powerSource, chargeState, remain}. */
    public static int[] battery() {
        return values("battery");
    }

    public static String firmware() {
        List<String[]> lines = lines("firmware");
        return lines.isEmpty() ? "" : lines.get(0)[1];
    }

    /** {colorCode, percent} per ink. */
    public static List<int[]> inks() {
        return rows("ink");
    }

    /** {source, sizeId, typeId} per tray with paper in it. */
    public static List<int[]> trays() {
        return rows("tray");
    }

    public static int value(String key, int def) {
        int[] v = values(key);
        return v.length > 0 ? v[0] : def;
    }

    public static List<Size> sizes() {
        List<Size> sizes = new ArrayList<Size>();
        for (String[] line : lines(null)) {
            if (line[0].equals("size")) {
                Size size = new Size();
                size.sizeId = Integer.parseInt(line[1]);
                size.width = Integer.parseInt(line[2]);
                size.height = Integer.parseInt(line[3]);
                sizes.add(size);
            } else if (line[0].equals("type")) {
                int sizeId = Integer.parseInt(line[1]);
                for (Size size : sizes) {
                    if (size.sizeId == sizeId) {
                        size.types.add(new int[] {Integer.parseInt(line[2]), Integer.parseInt(line[3]),
                                Integer.parseInt(line[4]), Integer.parseInt(line[5]), Integer.parseInt(line[6])});
                    }
                }
            }
        }
        return sizes;
    }

    /** Margins {top, left, bottom, right} in dots: layout 1 borderless, other layouts borders. */
    public static int[] margins(int layout) {
        return layout == 1 ? new int[] {-42, -36, -70, -36} : new int[] {42, 42, 42, 42};
    }

    /** {width, height} in dots the printer prints on for that size and layout. */
    public static int[] printableArea(int sizeId, int layout) {
        for (Size size : sizes()) {
            if (size.sizeId == sizeId) {
                int[] m = margins(layout);
                return new int[] {size.width - m[1] - m[3], size.height - m[0] - m[2]};
            }
        }
        return new int[] {0, 0};
    }

    /**
     * Writes the supported-media file the app reads (LE int32: jpegSizeLimit, nSizes; per size
     * {sizeId, nTypes, nTypes x {typeId, layout, quality, source, duplex}}; resolution, 1).
     */
    public static void writeSupportedMedia(File file) throws IOException {
        List<Integer> v = new ArrayList<Integer>();
        List<Size> sizes = sizes();
        v.add(value("jpegsizelimit", 0));
        v.add(sizes.size());
        for (Size size : sizes) {
            v.add(size.sizeId);
            v.add(size.types.size());
            for (int[] type : size.types) {
                for (int x : type) {
                    v.add(x);
                }
            }
        }
        v.add(value("resolution", 360));
        v.add(1);
        writeInts(file, v);
    }

    /**
     * Writes the printable-area file the app reads (LE int32: nPapers; per paper {sizeId, width,
     * height, nAreas, nAreas x {layout, top, left, bottom, right}}).
     */
    public static void writeAreaInfo(File file) throws IOException {
        List<Integer> v = new ArrayList<Integer>();
        List<Size> sizes = sizes();
        v.add(sizes.size());
        for (Size size : sizes) {
            v.add(size.sizeId);
            v.add(size.width);
            v.add(size.height);
            v.add(2);
            for (int layout = 1; layout <= 2; layout++) {
                v.add(layout);
                for (int m : margins(layout)) {
                    v.add(m);
                }
            }
        }
        writeInts(file, v);
    }

    private static void writeInts(File file, List<Integer> values) throws IOException {
        file.getParentFile().mkdirs();
        ByteBuffer bb = ByteBuffer.allocate(values.size() * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int x : values) {
            bb.putInt(x);
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.write(bb.array());
        } finally {
            out.close();
        }
    }

    private static int[] values(String key) {
        List<String[]> lines = lines(key);
        if (lines.isEmpty()) {
            return new int[0];
        }
        String[] line = lines.get(0);
        int[] v = new int[line.length - 1];
        for (int i = 1; i < line.length; i++) {
            v[i - 1] = Integer.parseInt(line[i]);
        }
        return v;
    }

    private static List<int[]> rows(String key) {
        List<int[]> rows = new ArrayList<int[]>();
        for (String[] line : lines(key)) {
            int[] v = new int[line.length - 1];
            for (int i = 1; i < line.length; i++) {
                v[i - 1] = Integer.parseInt(line[i]);
            }
            rows.add(v);
        }
        return rows;
    }

    /** The capability file's lines (split on blanks, comments dropped) starting with key (null = all). */
    private static List<String[]> lines(String key) {
        List<String[]> lines = new ArrayList<String[]>();
        String path = System.getProperty(CAPABILITY, "stubs/printer/capability.txt");
        try {
            BufferedReader in = new BufferedReader(new FileReader(path));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    int hash = line.indexOf('#');
                    if (hash >= 0) {
                        line = line.substring(0, hash);
                    }
                    line = line.trim();
                    if (line.isEmpty()) {
                        continue;
                    }
                    String[] parts = line.split("\\s+");
                    if (key == null || parts[0].equals(key)) {
                        lines.add(parts);
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("stand-in printer: cannot read " + path, e);
        }
        return lines;
    }
}
