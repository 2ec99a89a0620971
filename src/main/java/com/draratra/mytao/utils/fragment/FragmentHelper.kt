/*
 * Runs fragment transactions on a container. The public add and replace methods all go through
 * updateFragment, which can first empty the back stack. It then adds or replaces the fragment,
 * tagged with its class simple name, applying the fade and back-stack entry if requested. Other
 * helpers queue back-stack pops, return the first added fragment, or create a fragment from a
 * class name by reflection.
 */
package com.draratra.mytao.utils.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object FragmentHelper {

    /**
     * This is the only variant without the fade animation.
     */
    fun replaceFragmentNoAnim(fragmentManager: FragmentManager, fragment: Fragment, id: Int, clearBackstack: Boolean, withBackstack: Boolean) = updateFragment(false, fragmentManager, fragment, id, clearBackstack, withBackstack, false)
    fun replaceFragment(fragmentManager: FragmentManager, fragment: Fragment, id: Int, clearBackstack: Boolean, withBackstack: Boolean) = updateFragment(false, fragmentManager, fragment, id, clearBackstack, withBackstack, true)

    fun addFragment(fragmentManager: FragmentManager, fragment: Fragment, id: Int, clearBackStack : Boolean, withBackstack: Boolean) = updateFragment(true, fragmentManager, fragment, id,clearBackStack, withBackstack, true)

    fun clearBackStack(fragmentManager: FragmentManager) {
        val backStackCount = fragmentManager.backStackEntryCount
        // popBackStack only enqueues a pop, so the count is read once up front and that many pops
        // are queued.
        for (i in 0 until backStackCount) {
            fragmentManager.popBackStack()
        }
    }

    fun clearBackStackUntilLast(fragmentManager: FragmentManager) {
        val backStackCount = fragmentManager.backStackEntryCount
        // Starting at 1 queues one pop fewer than there are entries, which keeps the bottom entry.
        // With 0 or 1 entries nothing is popped.
        for (i in 1 until backStackCount) {
            fragmentManager.popBackStack()
        }
    }

    /**
     * Returns null when no fragment is added.
     */
    fun rootFragment(fragmentManager: FragmentManager) = fragmentManager.fragments.firstOrNull()

    fun fragmentByName(fragmentName: String): Fragment {
        var clazz: Class<*>? = null
        try {
            clazz = Class.forName(fragmentName)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }

        // An unknown name leaves clazz null, so !! throws here. newInstance needs a public
        // no-argument constructor.
        return clazz!!.newInstance() as Fragment
    }

    private fun updateFragment(add: Boolean, fragmentManager: FragmentManager, fragment: Fragment, id: Int, clearBackStack : Boolean, withBackstack: Boolean, withAnim: Boolean) {

        if (clearBackStack) {
            // The immediate pop is synchronous, so the count drops on each pass and the loop ends. A
            // pop that throws (e.g. once the host has saved its state) ends the loop as well.
            while (fragmentManager.backStackEntryCount > 0) {
                try {
                    fragmentManager.popBackStackImmediate()
                } catch (e: Exception) {
                    break
                }

            }
        }

        val transaction = fragmentManager.beginTransaction()
        if (withAnim) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        if(add) {
            transaction.add(id, fragment, fragment.javaClass.simpleName)
        } else {
            transaction.replace(id, fragment, fragment.javaClass.simpleName)
        }


        // The entry name equals the tag, so both can be looked up by class simple name.
        if (withBackstack) transaction.addToBackStack(fragment.javaClass.simpleName)
        try {
            transaction.commit()
        } catch (e: Exception) {
            // If commit throws, for example after the host saved its state, the fragment is
            // replaced without animation or back-stack entry, even when add was requested,
            // accepting state loss.
            val fallbackTransaction = fragmentManager.beginTransaction()
            fallbackTransaction.replace(id, fragment)
            fallbackTransaction.commitAllowingStateLoss()
        }

    }

}
