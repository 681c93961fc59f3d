/*
 * Abstract Moxy MVP fragment base that passes the layout resource through.
 */
package ru.velrevik.boxprinter.application.base

import moxy.MvpAppCompatFragment

abstract class BaseFragment(contentLayoutId: Int) :
    MvpAppCompatFragment(contentLayoutId)
