/*
 * Template for lists that show a Vector of items in the ListView with id android.R.id.list under a
 * parent layout. build creates an adapter that reads mData directly and connects the subclass
 * hooks to view recycling. refresh lets the subclass rebuild mData and then redraws. build must
 * run first for data changes to reach the screen, since refresh only notifies an adapter that
 * already exists.
 */
package epson.print.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Vector;

/**
 * Fills the ListView (android.R.id.list) inside a parent layout from a Vector of items. A
 * subclass builds the items (buildData), the row view (buildViewHolder), the row's child views
 * (buildViewHolderContent) and puts one item into them (buildViewHolderContentData).
 */
public abstract class AbstractListBuilder {
    protected Context mContext;
    protected ViewGroup mParent;
    protected LayoutInflater mLayoutInflater;
    /**
     * Shared item store read directly by the adapter. Any change to it must be followed by
     * notifyDataSetChanged to show on screen.
     */
    protected Vector<Object> mData = new Vector<Object>();
    protected BaseAdapter mAdapter;

    public AbstractListBuilder(Context context, ViewGroup parent) {
        mContext = context;
        mParent = parent;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Sets the adapter on the list of the parent layout.
     */
    public void build() {
        // Each call to build makes a new adapter over the same mData and sets it on the list.
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mData.size();
            }

            @Override
            public Object getItem(int position) {
                return mData.elementAt(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @SuppressWarnings("unchecked")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                Vector<View> views;
                // A new row has its child views looked up once and stored as its tag. A recycled
                // row reuses that Vector, so buildViewHolderContent runs once per row view.
                if (row == null) {
                    row = buildViewHolder();
                    views = buildViewHolderContent(row);
                    row.setTag(views);
                } else {
                    views = (Vector<View>) row.getTag();
                }
                // Runs on every bind, so it must set every child view, or values from the row's
                // earlier item remain.
                buildViewHolderContentData(position, views, mData);
                return row;
            }
        };
        ((ListView) mParent.findViewById(android.R.id.list)).setAdapter(mAdapter);
    }

    /**
     * Builds the items again and redraws the list.
     */
    public void refresh() {
        // The subclass refills mData and hears of the change before the adapter redraws.
        buildData();
        notifyDataChange();
        // Before build has run, refresh only rebuilds the data.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public Vector<Object> getData() {
        return mData;
    }

    public void destructor() {
        // Empties the items without notifying the adapter.
        mData.clear();
    }

    protected abstract void buildData();

    public abstract AlphabetIndexer getIndexer();

    public abstract View buildViewHolder();

    public abstract Vector<View> buildViewHolderContent(View base);

    public abstract void buildViewHolderContentData(int position, Vector<View> views, Vector<Object> data);

    protected abstract void notifyDataChange();

    public abstract void setResource(Object res);

    public abstract void addPrinter(String[] rst);
}
