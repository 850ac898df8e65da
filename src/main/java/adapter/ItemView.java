package adapter;

import android.view.View;
import android.widget.TextView;

/** The views of one list row, looked up by id. */
public class ItemView {

    private final View root;

    public ItemView(View root) {
        this.root = root;
    }

    public View getView(int id) {
        return root.findViewById(id);
    }

    public void setText(int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }
}
