/*
 * Lists the user's own photos: each row loads one photo's image URL with Glide into a square image
 * view and hands a tap on that view to the listener given to the constructor. Only rows bound at a
 * position beyond lastPosition, the highest one bound so far, play the slide-in animation.
 */
package com.draratra.mytao.ui.main.socialwall

import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.draratra.mytao.R
import com.draratra.mytao.data.api.socialwall.model.SocialWallPhotoModel
import com.draratra.mytao.ui.BaseAdapter
import com.draratra.mytao.utils.view.SquareImageView

class SocialWallMyPhotoAdapter(val listener: (SocialWallPhotoModel) -> Unit) : BaseAdapter<SocialWallPhotoModel, SocialWallMyPhotoAdapter.PhotoViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PhotoViewHolder(itemView(parent, R.layout.social_wall_my_photo_item))

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        // E.g. after rows 0 to 5 are bound, lastPosition is 5; binding row 6 animates and raises
        // it to 6, while scrolling back to row 3 binds without animating.
        val isTop = position > lastPosition
        if (isTop) lastPosition = position
        holder.bind(items?.get(position), isTop, listener)
    }

    class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: SocialWallPhotoModel?, animate: Boolean, listener: (SocialWallPhotoModel) -> Unit) {
            if (animate){
                val animation = AnimationUtils.loadAnimation(itemView.context, R.anim.slide_in_bottom)
                itemView.startAnimation(animation)
            }

            // A null entry throws here.
            item!!.let { photo ->
                Glide.with(itemView.context).load(photo.imageUrl).into(itemView.findViewById<SquareImageView>(R.id.ivMyPhoto))

                itemView.findViewById<SquareImageView>(R.id.ivMyPhoto).setOnClickListener {
                    listener.invoke(photo)
                }
            }
        }
    }
}
