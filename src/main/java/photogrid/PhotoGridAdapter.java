/*
 * Shows a list of ListingPhoto as centre-cropped web images in a RecyclerView. Each cell is a bare
 * WebImage used as the holder's item view. A tap calls the PhotoClickListener with the photo bound
 * to that cell and the cell's current adapter position.
 */
package photogrid;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.search.ListingPhoto;
import com.aldevex.widgets.WebImage;

import java.util.List;

/**
 * The listing's photos as grid cells; a tapped cell reports its photo and position.
 */
public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.PhotoHolder> {

    public interface PhotoClickListener {
        void onPhotoClick(ListingPhoto photo, int index);
    }

    /**
     * Held by reference, not copied, so changes to the caller's list need the usual adapter notify
     * calls.
     */
    private final List<ListingPhoto> photos;
    private final PhotoClickListener listener;

    public PhotoGridAdapter(List<ListingPhoto> photos, PhotoClickListener listener) {
        this.photos = photos;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PhotoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The WebImage is the whole cell, so the holder keeps no fields and onBindViewHolder casts
        // itemView back.
        WebImage image = new WebImage(parent.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // cells are as tall as a third of the grid's width
        image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getWidth() / 3));
        return new PhotoHolder(image);
    }

    @Override
    public void onBindViewHolder(@NonNull final PhotoHolder holder, int position) {
        final ListingPhoto photo = photos.get(position);
        ((WebImage) holder.itemView).setImageUrl(photo.getUrl());
        // The position is read at tap time, so it follows moves made since binding. The listener
        // is called without a null check.
        holder.itemView.setOnClickListener(v -> listener.onPhotoClick(photo, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    static class PhotoHolder extends RecyclerView.ViewHolder {
        PhotoHolder(WebImage image) {
            super(image);
        }
    }
}
