/*
 * Gives PermissionFlow its PermissionImplementation: the activity's PermissionFragment, found by
 * its tag or added when missing.
 */
package com.velrevik.permissions

import androidx.fragment.app.FragmentActivity

/**
 * Finds the activity's headless PermissionFragment, adding it on first use.
 */
internal class FragmentPermissionImplementationProvider(
    private val activity: FragmentActivity
) : PermissionImplementationProvider {

    override val implementation: PermissionImplementation
        get() {
            val fragmentManager = activity.supportFragmentManager
            return fragmentManager.findFragmentByTag(PermissionFragment.TAG) as PermissionFragment?
                ?: PermissionFragment().also {
                    // commitNow attaches the fragment before returning, so a later lookup by tag
                    // finds it rather than adding another.
                    fragmentManager.beginTransaction().add(it, PermissionFragment.TAG).commitNow()
                }
        }
}
