/*
 * Shows one social wall photo full size, with a header that reflects whether a user is signed in.
 * newInstance stores the photo in the fragment arguments. onViewCreated closes the drawer, sets
 * the red toolbar title and then calls init, which fills the header and reads the photo back to
 * show its image, provider icon and description. The header either shows the user's name with a
 * logout button, or, through showLoginHeader, a login prompt whose button opens the account
 * screen.
 */
package com.draratra.mytao.ui.main.socialwall

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import com.bumptech.glide.Glide
import com.draratra.mytao.R
import com.draratra.mytao.data.api.socialwall.model.SocialWallPhotoModel
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.utils.Constants
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.MelvarelUtils
import com.draratra.mytao.utils.view.SquareImageView

class SocialWallPhotoDetailFragment: MainActivityBaseFragment() {
    private var photoModel: SocialWallPhotoModel? = null
    companion object {
        /**
         * init reads this argument back with !!, so a fragment built without the PHOTO extra fails
         * as soon as its view is created.
         */
        fun newInstance(photoModel: SocialWallPhotoModel): SocialWallPhotoDetailFragment {
            val frag = SocialWallPhotoDetailFragment()
            val args = Bundle()
            args.putParcelable(Constants.EXTRA.PHOTO, photoModel)
            frag.arguments = args
            return frag
        }
    }

    override fun initTitle() {
        redToolbar()
        setTitle(R.string.menu_social_wall_string)
    }

    /**
     * init runs here rather than in onCreate because it looks up every widget through view!!,
     * which is only set once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeDrawer()
        tagAnalytics()
        initTitle()
        init()
    }

    override fun tagAnalytics() {

    }

    private fun init() {

        // Not logged in: show the login header, otherwise the user's name and a logout button
        if(AppPrefs.userV2 == null && AppPrefs.getOAuthLoggedInAuthToken?.access_token == null) {
            showLoginHeader()
        }
        else {
            val tvUserName: TextView = view!!.findViewById(R.id.tvSocialWallDetailUserName)
            // Each missing part becomes empty: first "Ana" with no last name gives "Ana ". A user
            // signed in only by OAuth token, with userV2 null, sees a single space.
            tvUserName.text = "${AppPrefs.userV2?.firstName.orEmpty()} ${AppPrefs.userV2?.lastName.orEmpty()}"
            val tvPhotoCount: TextView = view!!.findViewById(R.id.tvSocialWallDetailPhotoCount)
            tvPhotoCount.text = getString(R.string.original_kids_welcome_string)

            val ibLogin: AppCompatImageButton = view!!.findViewById(R.id.ibSocialWallDetailLogin)
            ibLogin.setImageResource(R.drawable.social_wall_logout)
            // Logout reports the uid and email to MelvarelUtils and clears stored user data
            // through context!!. It then redraws the header as signed out without leaving the
            // screen.
            ibLogin.setOnClickListener {
                MelvarelUtils.notifyLogout(
                    AppPrefs.userV2?.originalUid.orEmpty(),
                    AppPrefs.loginEmail
                )
                AppPrefs.clearUserData(context!!, true)
                showLoginHeader()
            }
        }

        // If the argument is missing, photoModel stays null and the !! below throws.
        photoModel = arguments!!.getParcelable(Constants.EXTRA.PHOTO)

        Glide.with(context!!)
            .load(photoModel!!.imageUrl)
            .into(view!!.findViewById<SquareImageView>(R.id.ivSocialWallPhotoDetail))

        view!!.findViewById<ImageView>(R.id.ivSocialWallPhotoDetailIcon)
            .setImageResource(
                SocialWallPhotoAdapter.getIconResId(
                    photoModel!!.provider
                )
            )

        view!!.findViewById<TextView>(R.id.tvSocialWallPhotoDetailDescription).text = photoModel!!.description
    }

    /**
     * This replaces the header texts and the button's click listener, so after a logout the old
     * logout handler no longer runs.
     */
    fun showLoginHeader() {
        val tvUserName: TextView = view!!.findViewById(R.id.tvSocialWallDetailUserName)
        tvUserName.text = getString(R.string.original_kids_header_username_string)
        val tvPhotoCount: TextView = view!!.findViewById(R.id.tvSocialWallDetailPhotoCount)
        tvPhotoCount.text = getString(R.string.original_kids_header_number_photo_string)

        val ibLogin: AppCompatImageButton = view!!.findViewById(R.id.ibSocialWallDetailLogin)
        ibLogin.setImageResource(R.drawable.social_wall_login)
        ibLogin.setOnClickListener {
            NavigationManager.goToAccount(fragmentManager!!, null)
        }
    }

    override fun getLayout(): Int {
        return R.layout.social_wall_photo_detail_fragment
    }
}
