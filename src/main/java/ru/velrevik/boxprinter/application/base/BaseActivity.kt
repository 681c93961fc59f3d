/*
 * Abstract activity base giving subclasses Moxy MVP presenter support.
 */
package ru.velrevik.boxprinter.application.base

import moxy.MvpAppCompatActivity

abstract class BaseActivity : MvpAppCompatActivity()
