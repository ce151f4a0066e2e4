package standin;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host's SD card and media provider (not part of the app). Under Robolectric
 * external storage reads as removed and no provider answers MediaStore. This mounts a card (one
 * fixed folder for the whole run, emptied for each test, so paths kept in static finals stay
 * valid) and registers a provider for the authority "media" that answers the image queries
 * (columns _id, _data, date_modified; the mini thumbnails table) from the image files that are
 * really on the card, like the media scanner would. Inserts and the scanner broadcast register a
 * file.
 */
public class MediaStoreStandIn {
    private static File sCardRoot;

    public static void install(Application app) {
        if (sCardRoot == null) {
            try {
                sCardRoot = Files.createTempDirectory("sdcard").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            final File root = sCardRoot;
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    deleteTree(root);
                }
            });
        }
        File[] old = sCardRoot.listFiles();
        if (old != null) {
            for (File f : old) {
                deleteTree(f);
            }
        }
        ShadowEnvironment.setExternalStorageDirectory(sCardRoot.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(sCardRoot.toPath());
        ShadowEnvironment.addExternalDir(sCardRoot.getAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        final MediaProvider provider = new MediaProvider(sCardRoot, new File(app.getCacheDir(), "media-thumbnails"));
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);

        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                provider.register(intent.getData().getPath());
            }
        }, filter);
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /** The media provider's images and thumbnails tables. */
    static class MediaProvider extends ContentProvider {
        private static final String[] IMAGE_COLUMNS = { "_id", "_data", "date_modified" };
        private static final String[] THUMB_COLUMNS = { "_id", "image_id", "kind", "_data", "width", "height" };
        private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*=\\s*(\\?|'[^']*'|-?\\d+)\\s*");
        /** mini thumbnails are at most 512 x 384 */
        private static final int MINI_W = 512;
        private static final int MINI_H = 384;

        private final File mRoot;
        private final File mThumbDir;
        private final Map<String, Long> mIds = new HashMap<String, Long>();
        private long mNextId = 1;

        MediaProvider(File root, File thumbDir) {
            mRoot = root;
            mThumbDir = thumbDir;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        synchronized long register(String path) {
            Long id = mIds.get(path);
            if (id == null) {
                id = mNextId++;
                mIds.put(path, id);
            }
            return id;
        }

        /** The images the media scanner would list: by extension, not in hidden or .nomedia folders. */
        private void scan(File dir, List<File> out) {
            if (new File(dir, ".nomedia").exists()) {
                return;
            }
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            for (File f : files) {
                if (f.getName().startsWith(".")) {
                    continue;
                }
                if (f.isDirectory()) {
                    scan(f, out);
                } else if (f.getName().toLowerCase(Locale.US).matches(".*\\.(jpe?g|png|bmp|gif|webp)")) {
                    out.add(f);
                }
            }
        }

        /** All image rows, by id: files on the card and inserted files that exist. */
        private synchronized TreeMap<Long, File> images() {
            List<File> files = new ArrayList<File>();
            scan(mRoot, files);
            Collections.sort(files);
            for (File f : files) {
                register(f.getPath());
            }
            TreeMap<Long, File> rows = new TreeMap<Long, File>();
            for (Map.Entry<String, Long> e : mIds.entrySet()) {
                File f = new File(e.getKey());
                if (f.isFile()) {
                    rows.put(e.getValue(), f);
                }
            }
            return rows;
        }

        private boolean isThumbnails(Uri uri) {
            return uri.getPathSegments().contains("thumbnails");
        }

        /**
         * Every URI of this authority is served from the card, so the internal volume lists the
         * same images as the external one. Only _id, _data and date_modified are known, or the six
         * thumbnail columns, and any other column of the platform provider throws
         * IllegalArgumentException here.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            boolean thumbs = isThumbnails(uri);
            String[] all = thumbs ? THUMB_COLUMNS : IMAGE_COLUMNS;
            String[] columns = projection == null ? all : projection;
            for (String c : columns) {
                if (indexOf(all, c) < 0) {
                    throw new IllegalArgumentException("no such column: " + c);
                }
            }
            List<Object[]> rows = new ArrayList<Object[]>();
            for (Map.Entry<Long, File> e : images().entrySet()) {
                File f = e.getValue();
                // Each image has exactly one MINI_KIND thumbnail row, made at query time, and its
                // _id is the image's id, while the platform's thumbnails table numbers its own
                // rows and also holds micro thumbnails.
                Object[] row = thumbs
                        ? new Object[] { e.getKey(), e.getKey(), MediaStore.Images.Thumbnails.MINI_KIND, null, 0, 0 }
                        : new Object[] { e.getKey(), f.getPath(), f.lastModified() / 1000 };
                if (uri.getPathSegments().size() > 3 && !uri.getLastPathSegment().equals(String.valueOf(e.getKey()))) {
                    continue;
                }
                if (matches(all, row, selection, selectionArgs)) {
                    if (thumbs && !makeThumbnail(e.getKey(), f, row)) {
                        continue;
                    }
                    rows.add(row);
                }
            }
            sort(all, rows, sortOrder);
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) {
                Object[] out = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    out[i] = row[indexOf(all, columns[i])];
                }
                cursor.addRow(out);
            }
            return cursor;
        }

        /** Writes the mini thumbnail file of the image and fills in its path and size. */
        private boolean makeThumbnail(long id, File image, Object[] row) {
            File thumb = new File(mThumbDir, id + "_" + image.lastModified() + ".jpg");
            if (!thumb.exists()) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(image.getPath(), o);
                if (o.outWidth <= 0 || o.outHeight <= 0) {
                    return false;
                }
                int sample = 1;
                while (o.outWidth / (sample * 2) >= MINI_W || o.outHeight / (sample * 2) >= MINI_H) {
                    sample *= 2;
                }
                o = new BitmapFactory.Options();
                o.inSampleSize = sample;
                Bitmap bitmap = BitmapFactory.decodeFile(image.getPath(), o);
                if (bitmap == null) {
                    return false;
                }
                mThumbDir.mkdirs();
                try (FileOutputStream out = new FileOutputStream(thumb)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                } catch (IOException e) {
                    return false;
                }
                bitmap.recycle();
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(thumb.getPath(), o);
            row[3] = thumb.getPath();
            row[4] = o.outWidth;
            row[5] = o.outHeight;
            return true;
        }

        /** Selections of the form "a = ? AND b = 5 AND c = 'x'". */
        private static boolean matches(String[] columns, Object[] row, String selection, String[] args) {
            // Only equality terms joined by AND are understood, with values compared as strings,
            // so _id = '5' matches too. Other SQL the platform provider accepts, such as OR, LIKE
            // or comparisons, throws IllegalArgumentException here.
            if (selection == null || selection.trim().isEmpty()) {
                return true;
            }
            int argIndex = 0;
            for (String term : selection.split("(?i)\\s+AND\\s+")) {
                Matcher m = TERM.matcher(term);
                if (!m.matches() || indexOf(columns, m.group(1)) < 0) {
                    throw new IllegalArgumentException("unsupported selection: " + selection);
                }
                String value = m.group(2);
                if (value.equals("?")) {
                    value = args[argIndex++];
                } else if (value.startsWith("'")) {
                    value = value.substring(1, value.length() - 1);
                }
                if (!value.equals(String.valueOf(row[indexOf(columns, m.group(1))]))) {
                    return false;
                }
            }
            return true;
        }

        /** Sort orders of the form "column [ASC|DESC]"; none sorts by _id. */
        private static void sort(String[] columns, List<Object[]> rows, String sortOrder) {
            // A sort order may name only one column, so orders of several columns or with
            // expressions, which the platform provider accepts, throw IllegalArgumentException
            // here.
            String order = sortOrder == null ? "_id" : sortOrder.trim();
            String[] parts = order.split("\\s+");
            final int index = indexOf(columns, parts[0]);
            if (index < 0 || parts.length > 2) {
                throw new IllegalArgumentException("unsupported sort order: " + sortOrder);
            }
            final boolean desc = parts.length == 2 && parts[1].equalsIgnoreCase("DESC");
            Collections.sort(rows, new Comparator<Object[]>() {
                @SuppressWarnings({ "unchecked", "rawtypes" })
                @Override
                public int compare(Object[] a, Object[] b) {
                    int c = ((Comparable) a[index]).compareTo(b[index]);
                    return desc ? -c : c;
                }
            });
        }

        private static int indexOf(String[] columns, String name) {
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].equals(name)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only the _data value is used and every other value is dropped, and thumbnail
            // inserts, which the platform provider stores, give null here.
            String path = values.getAsString(MediaStore.Images.Media.DATA);
            if (path == null || isThumbnails(uri)) {
                return null;
            }
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, register(path));
        }

        /**
         * This always returns null, while the platform provider reports a MIME type for its image
         * URIs.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * This removes nothing and reports 0 rows, while the platform provider deletes the
         * matching rows.
         */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        /**
         * This changes nothing and reports 0 rows, while the platform provider updates the
         * matching rows.
         */
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
