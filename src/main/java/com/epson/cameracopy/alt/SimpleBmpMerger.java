/*
 * Stacks a sequence of BMP files into one output by copying each file's pixel data in turn after a
 * single header built from the first file's width and bit depth. As each image is appended, its
 * height and byte count are added to running totals, which are written into the header at the end.
 */
package com.epson.cameracopy.alt;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class merge a bmp files.
 * All elements of Iterator<File> imgBmpFiles must
 * be same format.
 *
 */
public class SimpleBmpMerger {

    /**
     * Returns true only if every file parses, each later file has the first file's width, every
     * copy succeeds and the header update succeeds; on any failure it returns false and the output
     * keeps whatever was already written; bit depth of later files is not compared.
     */
    public static boolean margeBmpFile(String outFileName, Iterator<File> imgBmpFiles) {
        File inFile;
        BmpFileInfo dstBmpFinfo;
        if (!imgBmpFiles.hasNext()) {
            System.out.println("no bmp file");
            return false;
        }

        /*
         * 対象の出力先と、１枚目の入力を確保する。
         */
        inFile = imgBmpFiles.next();
        // The first file is handled before the loop because its width and depth define the output.
        BmpFileInfo inBmpFinfo = new BmpFileInfo();
        if (!inBmpFinfo.readParams(inFile.toString())) {
            System.out.println("<" + inFile.toString() + "> bmp format error");
            return false;
        }
        // create destination bmp 
        dstBmpFinfo = BmpFileInfo.createH0Instance(inBmpFinfo.getWidth(),
                inBmpFinfo.getBitPerPixel(), outFileName);
        if (!dstBmpFinfo.prepareAppendData()) {
            return false;
        }
        // translate the image.
        if (inBmpFinfo.transferImageData(dstBmpFinfo) != true) {
            // can't write data.
            dstBmpFinfo.closeWriteableChannel();
            return false;
        }

        try {

            /*
             * 残りのバッファを追加していく。
             */
            while (imgBmpFiles.hasNext()) {
                inFile = imgBmpFiles.next();

                inBmpFinfo = new BmpFileInfo();
                if (!inBmpFinfo.readParams(inFile.toString())) {
                    // bad bmp.
                    System.out.println("<" + inFile.toString() + "> bmp format error");
                    return false;
                }

                if (inBmpFinfo.getWidth() != dstBmpFinfo.getWidth()) {
                    System.out.println("width not correspond");
                    return false;
                }

                // After a successful copy the input is deleted; the first file, handled before the
                // loop, is never deleted here.
                if (inBmpFinfo.transferImageData(dstBmpFinfo) != true) {
                    return false;
                }

                // delete to save storage.
                inFile.delete();
            }

            // update bmp.
            if (!dstBmpFinfo.updateHeader()) {
                return false;
            }

            // done.
            System.out.println("convert done.");

        } finally {
            // updateHeader already closes the channel on its own path, so this close matters for
            // the early returns inside the loop.
            dstBmpFinfo.closeWriteableChannel();
        }

        return true;
    }

    /*
     * Test function, debug only.
     */
    public static void main(String[] args) {
        // addFirst puts each new file at the head, so files are merged in the reverse of the order
        // they are added.
        LinkedList<File> fs = new LinkedList<File>();
        fs.addFirst(new File("c:/tmp/bo0.bmp"));
        fs.addFirst(new File("c:/tmp/bo1.bmp"));
        fs.addFirst(new File("c:/tmp/bo2.bmp"));
        fs.addFirst(new File("c:/tmp/bo3.bmp"));
        fs.addFirst(new File("c:/tmp/bo4.bmp"));
        fs.addFirst(new File("c:/tmp/bo5.bmp"));
        fs.addFirst(new File("c:/tmp/bo6.bmp"));
        fs.addFirst(new File("c:/tmp/bo7.bmp"));
        fs.addFirst(new File("c:/tmp/bo8.bmp"));

        boolean r = margeBmpFile("c:/tmp/tbo-all.bmp", fs.iterator());
        
        if (r) {
            System.out.println("marge ok.");
        } else {
            System.out.println("marge failed");
        }

    }
}
