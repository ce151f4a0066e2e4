/*
 * Shows one print setting's possible values as list rows, marking the row whose value equals the
 * one given through setResource. addPrinterInfo adds rows and notifies the adapter, so build must
 * have run before it. refresh clears the rows through buildData.
 */
package epson.print.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.TextView;

import com.epson.mobilephone.cameracopy.R;

import java.util.Vector;

/**
 * Lists the values of one print setting; the row of the current value shows the active icon.
 */
public class PrinterInfoDetailBuilder extends AbstractListBuilder {
    /**
     * Positions in the row's child-view Vector; they match the order buildViewHolderContent adds
     * the views.
     */
    private static final int NAME = 0;
    private static final int ACTIVE = 1;

    /**
     * Null until setResource is called, and while null no row is marked.
     */
    private Integer curValue = null;

    public PrinterInfoDetailBuilder(Context context, ViewGroup parent) {
        super(context, parent);
    }

    /**
     * Adds one row per value, with the text the lookup table gives for it.
     */
    public void addPrinterInfo(int[] values, MediaInfo.AbstractInfo lookup) {
        for (int value : values) {
            // Appends to any rows already present. The lookup maps each value to a string resource
            // id, which is resolved to text now.
            mData.add(new CommonDataKinds.PrinterInfo(value, mContext.getString(lookup.getStringId(value))));
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void buildData() {
        mData.clear();
    }

    @Override
    public AlphabetIndexer getIndexer() {
        return null;
    }

    @Override
    public View buildViewHolder() {
        return mLayoutInflater.inflate(R.layout.printer_info_detail_item, null);
    }

    @Override
    public Vector<View> buildViewHolderContent(View base) {
        Vector<View> views = new Vector<View>();
        views.add(base.findViewById(R.id.name));
        views.add(base.findViewById(R.id.active_icon));
        return views;
    }

    @Override
    public void buildViewHolderContentData(int position, Vector<View> views, Vector<Object> data) {
        CommonDataKinds.PrinterInfo info = (CommonDataKinds.PrinterInfo) data.elementAt(position);
        ((TextView) views.elementAt(NAME)).setText(info.getText());
        // Compared as int values, so any Integer equal in value marks the row, not only the same
        // object.
        boolean active = curValue != null && curValue.intValue() == info.getValue();
        views.elementAt(ACTIVE).setVisibility(active ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void notifyDataChange() {
    }

    @Override
    public void setResource(Object res) {
        // A non-Integer argument throws ClassCastException. The new mark appears only when the
        // rows are next bound.
        curValue = (Integer) res;
    }

    @Override
    public void addPrinter(String[] rst) {
    }
}
