// A stand-in for the StickyListHeadersAdapter interface of the StickyListHeaders library
// (se.emilsjolander:stickylistheaders, published only as an AAR): a list adapter that also
// gives each row a header view and a header id; rows with the same id share one header.
package se.emilsjolander.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {

    View getHeaderView(int position, View convertView, ViewGroup parent);

    long getHeaderId(int position);
}
