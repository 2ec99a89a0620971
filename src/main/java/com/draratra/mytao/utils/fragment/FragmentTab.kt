/*
 * Pairs a page title with its fragment for GenericFragmentAdapter.
 */
package com.draratra.mytao.utils.fragment

import androidx.fragment.app.Fragment

class FragmentTab(val title: String, val fragment: Fragment)
