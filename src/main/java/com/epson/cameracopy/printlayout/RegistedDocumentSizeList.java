/*
 * Keeps one shared, ordered list of document sizes and a current selection, and persists both to
 * an app-private file with Java object serialization. getInstance builds the instance once and
 * loads the file. If loading fails for any reason it catches, reset rebuilds the list from the
 * parallel built-in tables and selects the first entry. add, update, delete and both select
 * methods rewrite the whole file after they change anything. In memory the selection is an object
 * reference, but in the file it is stored as a list position, so the save and restore steps must
 * agree on that order.
 */
package com.epson.cameracopy.printlayout;

import android.content.Context;

import com.epson.mobilephone.cameracopy.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class RegistedDocumentSizeList
{
    /**
     * Process-wide instance, created lazily by getInstance. The static getCurrentDocumentSize
     * reads it directly once it exists.
     */
    static RegistedDocumentSizeList sRegistedDocumentSizeList;
    private static final String REGISTED_DOCUMENTSIZE_LIST_FILENAME = "registed_documentsize.bin";
    /**
     * Written as the first object of the file. restoreData accepts only this value, and any other
     * value makes it rebuild the defaults.
     */
    private static final int CLASS_SAVE_VERSION = 1;
    /**
     * Number of rows reset reads from the tables below. Every table has exactly this many entries,
     * and the same index describes the same size in each.
     */
    private static int DEFAULT_PAPER_SIZE_COUNT = 17;
    /**
     * Used both for string lookup in reset and for every file open in saveData. It comes from the
     * first getInstance call only.
     */
    Context mContext;

    /**
     * String resource ids for the default names. Index 0 is the automatic entry that reset
     * selects.
     */
    private static final int PAPER_SIZE_NAME[] = {R.string.papersize_auto,
                                                  R.string.papersize_a3,//ISO A3
                                                  R.string.papersize_a4,//ISO A4
                                                  R.string.papersize_a5,//ISO A5
                                                  R.string.papersize_a6,//ISO A6
                                                  R.string.papersize_b4,//ISO B4
                                                  R.string.papersize_b5,//ISO B5
                                                  R.string.papersize_b6,//ISO B6
                                                  R.string.papersize_letter,//ANSI Letter
                                                  R.string.papersize_legal,//ANSI Legal
                                                  R.string.papersize_postcard,//JPN Postcard
                                                  R.string.papersize_10x15,//10x15
                                                  R.string.papersize_l,//L
                                                  R.string.papersize_2l,//2L
                                                  R.string.papersize_card,//カード
                                                  R.string.papersize_buzcard,//名刺
                                                  R.string.papersize_passport,//パスポート
                                                  };

    /**
     * Scale value stored with each default size. The two entries with 2 hold width and height in a
     * different unit from the rest, as the 8.50 by 11 and 8.50 by 14 values next to 210 by 297
     * show.
     */
    private static final int PAPER_SIZE_SCALE[] = {1,//自動
                                                   1,//ISO A3
                                                   1,//ISO A4
                                                   1,//ISO A5
                                                   1,//ISO A6
                                                   1,//ISO B4
                                                   1,//ISO B5
                                                   1,//ISO B6
                                                   2,//ANSI Letter
                                                   2,//ANSI Legal
                                                   1,//JPN Postcard
                                                   1,//10x15
                                                   1,//L
                                                   1,//2L
                                                   1,//カード
                                                   1,//名刺
                                                   1,//パスポート
                                                  };

    private static final double PAPER_SIZE_WIDTH[] = {210,// AUTO
                                                      297,//ISO A3
                                                      210,//ISO A4
                                                      148,//ISO A5
                                                      105,//ISO A6
                                                      257,//ISO B4
                                                      182,//ISO B5
                                                      128,//ISO B6
                                                      8.50,//ANSI Letter
                                                      8.50,//ANSI Legal
                                                      100,//JPN Postcard
                                                      102,//10x15
                                                      89,//L
                                                      127,//2L
                                                      54,//カード
                                                      55,//名刺
                                                      128,//パスポート
                                                      };
    private static final double PAPER_SIZE_HEIGHT[] = {297, // AUTO
                                                        420,//ISO A3
                                                        297,//ISO A4
                                                        210,//ISO A5
                                                        148,//ISO A6
                                                        364,//ISO B4
                                                        257,//ISO B5
                                                        182,//ISO B6
                                                        11,//ANSI Letter
                                                        14,//ANSI Legal
                                                        148,//JPN Postcard
                                                        152,//10x15
                                                        127,//L
                                                        178,//2L
                                                        86, //カード
                                                        91, //名刺
                                                        182,//パスポート
                                                      };

    /**
     * Paper id for each default row, copied unchanged by reset. The automatic entry is the only
     * one with -1.
     */
    private static final int PAPER_SIZE_ID[] = {-1,//AUTO
                                                62,
                                                0,
                                                3,
                                                4,
                                                63,
                                                5,
                                                46,
                                                1,
                                                2,
                                                16,
                                                10,
                                                15,
                                                28,
                                                35,
                                                36,
                                                46,
                                            };

    /**
     * Name ids 1 through 17, one per default row in table order.
     */
    private static final int DOCSIZE_NAME_ID[] = {1,
                                                  2,
                                                  3,
                                                  4,
                                                  5,
                                                  6,
                                                  7,
                                                  8,
                                                  9,
                                                  10,
                                                  11,
                                                  12,
                                                  13,
                                                  14,
                                                  15,
                                                  16,
                                                  17,
                                                };

    /**
     * Shared with the file. restoreData replaces this reference with the deserialized list, so
     * callers must not keep an old reference across a restore.
     */
    private LinkedList <DocumentSizeInfo> mDocumentSizeList;
    /**
     * Must be the same object as an entry in the list, not just an equal one, because
     * getCurrentDocumentSizePosition compares by reference.
     */
    DocumentSizeInfo mCurrentDocumentSize;

    /**
     * Goes through getInstance when no instance exists yet, so the first call may read the file or
     * build the defaults. A null context then raises a RuntimeException.
     */
    public static DocumentSizeInfo getCurrentDocumentSize(Context context){
        DocumentSizeInfo currentDocSize = null;
        if (sRegistedDocumentSizeList != null) {
            currentDocSize = sRegistedDocumentSizeList.getCurrentDocumentSize();
        }else{
            RegistedDocumentSizeList registedDocumentSizeList = RegistedDocumentSizeList.getInstance(context);
            currentDocSize = registedDocumentSizeList.getCurrentDocumentSize();
        }
        return currentDocSize;
    }

    /**
     * The first call creates and restores the instance. Later calls ignore their context and
     * return the same object, which keeps the first context.
     */
    public static RegistedDocumentSizeList getInstance(Context context) {
        if (context == null) {
            throw new RuntimeException("context == null");
        }
        if (sRegistedDocumentSizeList == null) {
            sRegistedDocumentSizeList = new RegistedDocumentSizeList(context);
            sRegistedDocumentSizeList.restoreData(context);
        }
        return sRegistedDocumentSizeList;
    }

    /**
     * package-private constructor.
     * Use getInstance() to get the shared instance.
     */
    RegistedDocumentSizeList(Context context){
        // initData below only clears fields. File loading is left to getInstance, so a bare
        // constructed instance starts empty with no selection.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        mDocumentSizeList = new LinkedList<DocumentSizeInfo>();
        mContext = context;

        initData();
    }

    /**
     * get registed document size list
     */
    public Collection<DocumentSizeInfo> getRegistedList() {
        // Returns the internal list itself, not a copy. Changes made through it reach this object
        // but are not written until storeData or another saving method runs.
        return mDocumentSizeList;
    }

    /**
     * get current document size
     */
    public DocumentSizeInfo getCurrentDocumentSize() {
        return mCurrentDocumentSize;
    }

    /**
     * add document size info
     * @param documentSizeInfo
     */
    public void add(DocumentSizeInfo documentSizeInfo){
        // A null argument is ignored and nothing is saved.
        if (documentSizeInfo != null) {
            mDocumentSizeList.add(documentSizeInfo);
            //add cursor is current list
            mCurrentDocumentSize = documentSizeInfo;
            saveData(mContext);
        }
    }

    /**
     * update document size info
     * @param documentSizeInfo
     * @param position
     */
    public void update(DocumentSizeInfo documentSizeInfo, int position){
        // LinkedList.get throws IndexOutOfBoundsException when position is outside the list. The
        // existing entry keeps its identity and takes its new values through update, so the
        // selection stays a reference into the list.
        DocumentSizeInfo dsInfo = mDocumentSizeList.get(position);
        if (dsInfo != null) {
            dsInfo.update(documentSizeInfo);
            mCurrentDocumentSize = mDocumentSizeList.get(position);
            saveData(mContext);
        }
    }

    /**
     * delete document size info
     * @param documentSizeInfo
     * @param position
     */
    public void delete(DocumentSizeInfo documentSizeInfo, int position){
        // position should be the index the item had before removal. When the removed item was
        // current, the entry just before it becomes current, or the new first entry when it was at
        // the head. The current size becomes null when the list is left empty.
        mDocumentSizeList.remove(documentSizeInfo);

        // Uses equals on the removed object, which remove already took out of the list. For
        // example, with [A, B, C], B current and position 1, the list becomes [A, C] and A becomes
        // current.
        if (mCurrentDocumentSize != null && mCurrentDocumentSize.equals(documentSizeInfo) == true){
            if (position > 0){
                mCurrentDocumentSize = mDocumentSizeList.get(position-1);
            }else{
                if (mDocumentSizeList.size() > 0){
                    mCurrentDocumentSize = mDocumentSizeList.get(0);
                }else{
                    mCurrentDocumentSize = null;
                }
            }
        }
        saveData(mContext);
    }

    /**
     * all delete document size info
     */
    public void deleteAll(){
        // Removing the list from itself empties it. Unlike the other changing methods this does
        // not write the file, so storeData is needed to persist the empty state.
        mDocumentSizeList.removeAll(mDocumentSizeList);
        mCurrentDocumentSize = null;
    }

    /**
     * reset document size info
     */
    public void reset(){
        // Clears the list and selection first so the defaults are not appended after old entries.
        initData();
        for (int i = 0; i < DEFAULT_PAPER_SIZE_COUNT; i++){
            DocumentSizeInfo dsInfo = new DocumentSizeInfo();
            dsInfo.setDocSizeName(mContext.getString(PAPER_SIZE_NAME[i]));
            dsInfo.setScaleId(PAPER_SIZE_SCALE[i]);
            dsInfo.setWidth(PAPER_SIZE_WIDTH[i]);
            dsInfo.setHeight(PAPER_SIZE_HEIGHT[i]);
            dsInfo.setPaperId(PAPER_SIZE_ID[i]);
            dsInfo.setDocSizeNameId(DOCSIZE_NAME_ID[i]);
            // Each add appends the entry, makes it current and writes the file, so the loop writes
            // the file 17 times.
            add(dsInfo);
        }
        //auto select.
        select(0);
    }

    public int size(){
        return mDocumentSizeList.size();
    }

    /**
     *
     * @param position
     * @return DocumentSizeInfo
     */
    public DocumentSizeInfo getItem(int position){
        DocumentSizeInfo dsInfo;
        // LinkedList.get walks the list and throws for positions outside 0 to size minus 1.
        dsInfo = mDocumentSizeList.get(position);
        return dsInfo;
    }

    /**
     *
     * @param docSizeName
     * @return DocumentSizeInfo
     */
    public DocumentSizeInfo getItem(String docSizeName){
        DocumentSizeInfo dsinfo = null;
        // Linear scan that returns the first entry whose name equals docSizeName, compared
        // case-sensitively.
        Iterator<DocumentSizeInfo> it = mDocumentSizeList.iterator();
        while(it.hasNext()){
            dsinfo = it.next();
            if (dsinfo.getDocSizeName().equals(docSizeName)){
                break;
            }
            // Cleared on each miss so that running off the end returns null rather than the last
            // entry checked.
            dsinfo = null;
        }
        return dsinfo;
    }

    /**
     * get exist document size name
     * @param docSizeName
     * @param position on editing position.(add is not on editing)
     * @return if exist document size is true.
     */
    public boolean isExistDocumentSizeName(String docSizeName, int position) {
        // Treats a match as a duplicate only when it sits somewhere other than the edited
        // position. Renaming the entry at index 2 to its own name finds index 2 and gives false.
        // Passing -1 when adding makes any match a duplicate, because a found entry never has
        // index -1.
        boolean isFind = false;
        DocumentSizeInfo info = getItem(docSizeName);
        if (info != null){
            int findPosition = mDocumentSizeList.indexOf(info);
            if (findPosition != position){
                //not exist on editing position.
                isFind = true;
            }
        }
        return isFind;
    }

    /**
     * save current data to file.
     */
    public void storeData() {
        saveData(mContext);
    }

    /**
     * Is document size selected
     * @param documentSizeInfo
     * @return selected.
     */
    public boolean isSelected(DocumentSizeInfo documentSizeInfo) {
        boolean isSelected = false;
        // A null selection selects nothing, even when the argument is also null.
        if (mCurrentDocumentSize == null){
            isSelected = false;
        }else{
            // equals-based, unlike getCurrentDocumentSizePosition, which needs the very same
            // object.
            isSelected = mCurrentDocumentSize.equals(documentSizeInfo);
        }
        return isSelected;
    }

    /**
     * set document size list position has selected.
     * @position position on list.
     */
    public void select(int position) {
        // Any negative position clears the selection without writing the file.
        if (position < 0){
            mCurrentDocumentSize = null;
        }else{
            // Rejects positions at or past the end with a message showing both numbers. For
            // example, position 17 on a 17-entry list throws.
            if (position >= mDocumentSizeList.size()){
                throw new IndexOutOfBoundsException(
                        String.format(Locale.US, "position <%d> learger than list size <%s>",
                                position, mDocumentSizeList.size()));
            }
            mCurrentDocumentSize = mDocumentSizeList.get(position);
            saveData(mContext);
        }
    }

    /**
     * set document size list position has selected.
     * @documentSizeInfo selected item
     */
    public void select(DocumentSizeInfo documentSizeInfo) {
        if (documentSizeInfo == null){
            throw new IllegalArgumentException("DocumentSizeInfo is null");
        }
        // When an equal entry already exists, the list's own instance becomes current instead of
        // the argument. This keeps the reference match that getCurrentDocumentSizePosition relies
        // on.
        int pos = mDocumentSizeList.indexOf(documentSizeInfo);
        if (pos>=0){
            mCurrentDocumentSize = mDocumentSizeList.get(pos);
        }else{
            // An entry not in the list is appended and selected, so selecting can also grow the
            // list.
            mDocumentSizeList.add(documentSizeInfo);
            mCurrentDocumentSize = documentSizeInfo;
        }
        saveData(mContext);
    }

    /**
     * get pointer on list document size.
     * @return int positio. -1 means not pointed.
     */
    public int getCurrentDocumentSizePosition() {
        int position = -1;
        int count = 0;
        // Compares references rather than equals, so an equal but distinct object reports -1.
        // saveData writes this value, so -1 reaches the file whenever nothing is selected or the
        // reference does not match.
        Iterator<DocumentSizeInfo> it = mDocumentSizeList.iterator();
        while(it.hasNext()){
            DocumentSizeInfo documentSizeInfo = it.next();
            if (documentSizeInfo == mCurrentDocumentSize){
                position = count;
                break;
            }

            ++count;
        }
        return position;
    }

    /**
     * get document size iterator object.
     * @return document size iterator object.
     */
    public Iterator<DocumentSizeInfo> getIterator() {
        // Iterates the live list. Removing through this iterator changes the list without saving
        // or updating the selection.
        return mDocumentSizeList.iterator();
    }

    /**
     * get index from DocumentSizeInfo.
     * @param documentSizeInfo get target.
     * @return index from DocumentSizeInfo. -1 means can not get.
     */
    public int indexOf(DocumentSizeInfo documentSizeInfo){
        int index = -1;
        // The null check only matters if restoreData read a null list. Otherwise this matches by
        // equals and gives -1 when absent.
        if (mDocumentSizeList != null) {
            index = mDocumentSizeList.indexOf(documentSizeInfo);
        }
        return index;
    }

    /**
     * clear data.
     */
    private void initData(){
        // Keeps the same list object and just empties it, so the constructor and reset share this
        // step.
        mDocumentSizeList.clear();
        mCurrentDocumentSize = null;
    }

    /**
     * save data to file.
     * @param context context
     */
    private void saveData(Context context){
        FileOutputStream ofs = null;
        ObjectOutputStream out = null;
        try {
            // MODE_PRIVATE replaces the whole file on each save rather than appending.
            ofs = context.openFileOutput(REGISTED_DOCUMENTSIZE_LIST_FILENAME, Context.MODE_PRIVATE);
            out = new ObjectOutputStream(ofs);
            // The three writes must stay in this order: version, list, position. restoreData reads
            // them back in the same sequence with matching casts.
            out.writeObject(CLASS_SAVE_VERSION);

            out.writeObject(mDocumentSizeList);
            // The selection is stored as an index rather than the object, so after restore it can
            // be taken from the restored list as the same instance.
            out.writeObject(getCurrentDocumentSizePosition());

        } catch (IOException e) {
            // save failure is ignored
        }finally{
            // Closing happens in finally so a failed write still releases both streams. Errors
            // while closing are dropped like save errors, and the in-memory state is left as
            // changed.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (ofs != null) {
                try {
                    ofs.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * restore file.
     * @param context context
     */
    private void restoreData(Context context) {
        FileInputStream ifs = null;
        ObjectInputStream in = null;
        try {
            // A missing file on first launch raises FileNotFoundException, an IOException, which
            // falls through to reset and the defaults.
            ifs = context.openFileInput(REGISTED_DOCUMENTSIZE_LIST_FILENAME);
            in = new ObjectInputStream(ifs);
            Integer version = (Integer)in.readObject();
            // The Integer is unboxed for the switch. Any version other than the known one is
            // turned into an IOException so it shares the reset path.
            switch(version){
            case CLASS_SAVE_VERSION:
                LinkedList <DocumentSizeInfo> docSizeList = (LinkedList <DocumentSizeInfo>)in.readObject();
                mDocumentSizeList = docSizeList;
                Integer currentPosition = (Integer)in.readObject();
                // Keeps the saved position only when it is non-null and below the list size. For
                // example, position 3 with a 2-entry list gives no selection.
                if (currentPosition != null && currentPosition < mDocumentSizeList.size()) {
                    // -1 is what saveData writes when nothing was current, so negative values
                    // restore as no selection.
                    if (currentPosition < 0) {
                        mCurrentDocumentSize = null;
                    }else {
                        mCurrentDocumentSize = mDocumentSizeList.get(currentPosition);
                    }
                }else {
                    mCurrentDocumentSize = null;
                }

                break;
            default:
                throw new IOException();//error
            }
        } catch (ClassNotFoundException e) {
            // Class lookup errors during deserialization also discard the file's contents and
            // rebuild the 17 defaults. reset then writes a fresh file, with the automatic entry
            // selected, through add and select.
            reset();
        } catch (IOException e) {
            reset();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            if (ifs != null) {
                try {
                    ifs.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
