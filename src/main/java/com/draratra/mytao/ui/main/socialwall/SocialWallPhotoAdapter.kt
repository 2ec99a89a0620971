/*
 * Fills the social wall feed, where each row is one SocialWallPhotoBundle with a required first
 * photo and optional second and third ones. getItemViewType picks one of three row layouts from
 * the position alone, and onCreateViewHolder inflates it. A single PhotoViewHolder class binds
 * every layout the same way: the image through Glide, the provider icon through getIconResId, the
 * description text, and a tap handler that reports the photo to the listener. New rows further
 * down than any bound before slide in from the bottom.
 */
package com.draratra.mytao.ui.main.socialwall

import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.draratra.mytao.R
import com.draratra.mytao.data.api.socialwall.model.SocialWallPhotoBundle
import com.draratra.mytao.data.api.socialwall.model.SocialWallPhotoModel
import com.draratra.mytao.ui.BaseAdapter

class SocialWallPhotoAdapter(val listener: (SocialWallPhotoModel) -> Unit) : BaseAdapter<SocialWallPhotoBundle, SocialWallPhotoAdapter.PhotoViewHolder>() {
    /**
     * These three values link getItemViewType to onCreateViewHolder and must stay distinct.
     */
    private var VIEW_TYPE_BIG_LEFT = 0
    private val VIEW_TYPE_BIG_RIGHT = 1
    private val VIEW_TYPE_SPLIT = 2

    companion object {
        val SOCIAL_INSTAGRAM = "Instagram"
        val SOCIAL_FACEBOOK = "Facebook"
        val SOCIAL_PINTEREST = "Pinterest"
        val SOCIAL_TAO = "TAO"

        /**
         * Matching ignores case, so "instagram" or "FACEBOOK" find their icon; any other provider,
         * "TAO" included, falls back to the social_wall_mytao icon.
         */
        fun getIconResId(provider: String): Int {
            return when {
                provider.equals(SOCIAL_INSTAGRAM, ignoreCase = true) -> R.drawable.social_wall_instagram
                provider.equals(SOCIAL_FACEBOOK, ignoreCase = true) -> R.drawable.social_wall_facebook
                provider.equals(SOCIAL_PINTEREST, ignoreCase = true) -> R.drawable.social_wall_pinterest
                else -> R.drawable.social_wall_mytao
            }
        }
    }

    /**
     * Position 6 is tested before parity because it is even. So 0 is big-left, 1 big-right, 6
     * split, 7 big-right and 8 big-left; only that one position ever gets the split layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position == 6 -> VIEW_TYPE_SPLIT
            (position % 2 == 0) -> VIEW_TYPE_BIG_LEFT
            else -> VIEW_TYPE_BIG_RIGHT
        }
    }

    /**
     * All three layouts feed the same holder, whose bind looks up every first, second and third
     * view id on each call, so each layout must contain all of them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = if (viewType == VIEW_TYPE_BIG_LEFT) PhotoViewHolder(itemView(parent, R.layout.social_wall_photo_item_big_left))
    else if (viewType == VIEW_TYPE_BIG_RIGHT) PhotoViewHolder(itemView(parent, R.layout.social_wall_photo_item_big_right))
    else PhotoViewHolder(itemView(parent, R.layout.social_wall_photo_item_split))

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        // isTop marks a row lower than any bound so far; only such rows animate, and lastPosition
        // keeps that high mark across binds.
        val isTop = position > lastPosition
        if (isTop) lastPosition = position
        holder.bind(items?.get(position), isTop, listener)
    }

    class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: SocialWallPhotoBundle?, animate: Boolean, listener: (SocialWallPhotoModel) -> Unit) {
            if (animate){
                val animation = AnimationUtils.loadAnimation(itemView.context, R.anim.slide_in_bottom)
                itemView.startAnimation(animation)
            }

            // The first photo is always bound, the second and third when present; when absent their
            // views are emptied, as a recycled row may still show another bundle's photos. A null
            // bundle throws.
            item!!.let { b ->
                Glide.with(itemView.context).load(b.first.imageUrl).into(itemView.findViewById<ImageView>(R.id.ivPhotoFirst))
                // Each bind replaces the listener, so a recycled view always reports the bundle it
                // now shows.
                itemView.findViewById<ImageView>(R.id.ivPhotoFirst).setOnClickListener {
                    listener.invoke(b.first)
                }

                itemView.findViewById<ImageView>(R.id.ivPhotoIconFirst).setImageResource(getIconResId(b.first.provider))
                itemView.findViewById<TextView>(R.id.tvPhotoDescriptionFirst).text = b.first.description

                b.second?.let { second ->
                Glide.with(itemView.context).load(second.imageUrl).into(itemView.findViewById<ImageView>(R.id.ivPhotoSecond))
                itemView.findViewById<ImageView>(R.id.ivPhotoSecond).setOnClickListener {
                    listener.invoke(second)
                }

                itemView.findViewById<ImageView>(R.id.ivPhotoIconSecond).setImageResource(getIconResId(second.provider))
                itemView.findViewById<TextView>(R.id.tvPhotoDescriptionSecond).text = second.description
                } ?: clearPhoto(R.id.ivPhotoSecond, R.id.ivPhotoIconSecond, R.id.tvPhotoDescriptionSecond)

                // The third photo is optional; when it is absent, the third views are emptied.
                if (b.third != null) {
                    b.third?.let { third ->
                        Glide.with(itemView.context).load(third.imageUrl).into(itemView.findViewById<ImageView>(R.id.ivPhotoThird))
                        itemView.findViewById<ImageView>(R.id.ivPhotoThird).setOnClickListener {
                            listener.invoke(third)
                        }

                        itemView.findViewById<ImageView>(R.id.ivPhotoIconThird).setImageResource(getIconResId(third.provider))
                        itemView.findViewById<TextView>(R.id.tvPhotoDescriptionThird).text = third.description
                    }
                } else {
                    clearPhoto(R.id.ivPhotoThird, R.id.ivPhotoIconThird, R.id.tvPhotoDescriptionThird)
                }
            }
        }

        /**
         * Clearing through Glide also cancels a load still running for an earlier bundle, which
         * could otherwise land in the slot later; the click listener is removed so the blank slot
         * reports nothing.
         */
        private fun clearPhoto(photoId: Int, iconId: Int, descriptionId: Int) {
            Glide.with(itemView.context).clear(itemView.findViewById<ImageView>(photoId))
            itemView.findViewById<ImageView>(photoId).setOnClickListener(null)
            itemView.findViewById<ImageView>(iconId).setImageDrawable(null)
            itemView.findViewById<TextView>(descriptionId).text = ""
        }
    }
}
