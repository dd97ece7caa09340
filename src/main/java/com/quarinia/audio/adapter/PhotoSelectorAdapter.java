/*
 * Supplies a RecyclerView with one image cell per photo name. Each name is resolved to a drawable
 * resource, and taps are reported back through a listener. The constructor copies the names into
 * the list that drives getItemCount and binding. onCreateViewHolder inflates a cell and gives it
 * the shared listener. onBindViewHolder passes the context and the name at that position to the
 * holder, which sets the image and a click handler carrying that name.
 */
package com.quarinia.audio.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quarinia.audio.util.AndroidUtils;
import com.quarinia.audio.R;

import java.util.ArrayList;
import java.util.Arrays;

public class PhotoSelectorAdapter extends RecyclerView.Adapter<PhotoSelectorAdapter.PhotoViewHolder>
{

  private Context context;
  private PhotoSelectedListener listener;
  private ArrayList<String> photoNames;

  public PhotoSelectorAdapter(Context context, String[] photoNames, PhotoSelectedListener listener)
  {
    this.context = context;
    this.listener = listener;

    // The ArrayList constructor copies the elements, so later writes to the caller's array do not
    // change what the adapter shows.
    this.photoNames = new ArrayList<String>(Arrays.asList(photoNames));
  }

  @Override
  public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    // create a new view
    View selectorView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_photo_selector, parent, false);

    return new PhotoViewHolder(selectorView, this.listener);
  }

  @Override
  public void onBindViewHolder(PhotoViewHolder holder, int position)
  {
    // get element from your dataset at this position
    // replace the contents of the view with that element
    holder.bindPhoto(this.context, this.photoNames.get(position));

  }

  @Override
  public int getItemCount()
  {
    return this.photoNames.size();
  }

  public interface PhotoSelectedListener
  {
    void onPhotoSelected(String photoName);
  }

  static class PhotoViewHolder extends RecyclerView.ViewHolder
  {
    private PhotoSelectedListener listener;

    public ImageView photoImage;

    public PhotoViewHolder(View selectorView, PhotoSelectedListener listener)
    {
      super(selectorView);
      this.listener = listener;
      this.photoImage = (ImageView)selectorView.findViewById(R.id.photo_selector_image);
    }

    public void bindPhoto(Context context, final String photoName)
    {
      // The name is turned into a resource id at bind time, so a recycled holder always shows the
      // drawable for its current name.
      int resId = AndroidUtils.getDrawableId(context, photoName);
      this.photoImage.setImageResource(resId);

      // A new click listener replaces the previous one on every bind, so a recycled cell reports
      // the name it shows now rather than an earlier one.
      this.photoImage.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // The constructor accepts a null listener; taps then do nothing.
          if (listener != null)
          {
            listener.onPhotoSelected(photoName);
          }
        }
      });
    }
  }
}
