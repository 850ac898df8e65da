package gallery;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** The reference-image picker's grid: one image per cell; a tap tells the listener which one. */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.Holder> {

    public interface Listener {
        void onPick(int index);
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(ImageView view) {
            super(view);
        }
    }

    private List<Bitmap> images = new ArrayList<>();
    private Listener listener;

    public void setImages(List<Bitmap> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Bitmap getBitmap(int index) {
        return images.get(index);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(parent.getContext());
        int size = (int) (160 * parent.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setPadding(4, 4, 4, 4);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        ((ImageView) holder.itemView).setImageBitmap(images.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                if (listener != null && index != RecyclerView.NO_POSITION)
                    listener.onPick(index);
            }
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }
}
