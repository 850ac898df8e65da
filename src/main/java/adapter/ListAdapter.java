package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import com.calnozo.wirelessusg.R;

/**
 * A ListView adapter over a list the caller owns and changes; each row (layout item_dcm_file: itemTitle,
 * itemSubtitle, itemCheck) is filled by convert.
 */
public abstract class ListAdapter extends BaseAdapter {

    private final Context context;
    private List data = new ArrayList<>();

    public ListAdapter(Context context) {
        this.context = context;
    }

    public abstract void convert(ItemView itemView, Object item);

    public void setData(List data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_dcm_file, null);
            convertView.setTag(new ItemView(convertView));
        }
        convert((ItemView) convertView.getTag(), data.get(position));
        return convertView;
    }
}
