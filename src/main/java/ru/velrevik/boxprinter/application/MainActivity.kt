/*
 * Hosts the app's fragment container, passes device-registration deep links to the presenter and
 * ties Cicerone navigation to the activity lifecycle. Fields are injected while the activity is
 * built. A fresh launch shows the status screen and checks the launch intent for a registration
 * link, and later intents arrive through onNewIntent. The navigator is attached only between
 * onResume and onPause.
 */
package ru.velrevik.boxprinter.application

import android.content.Intent
import android.os.Bundle
import com.github.terrakok.cicerone.NavigatorHolder
import com.github.terrakok.cicerone.Replace
import com.github.terrakok.cicerone.Screen
import com.github.terrakok.cicerone.androidx.AppNavigator
import com.google.android.gms.security.ProviderInstaller
import javax.inject.Inject
import org.slf4j.LoggerFactory
import ru.velrevik.boxprinter.R
import ru.velrevik.boxprinter.application.base.BaseActivity

class MainActivity : BaseActivity() {
    @Inject
    lateinit var navigationHolder: NavigatorHolder

    @Inject
    lateinit var presenter: MainPresenter

    private val navigator = AppNavigator(this, R.id.container)

    private val logger = LoggerFactory.getLogger(MainActivity::class.java.simpleName)

    init {
        logger.debug("BoxPrinter activity is starting")
        // Runs during construction, after navigator above is set, so the injected fields exist
        // before onCreate; it reads PackApp.instance, which the application sets before any
        // activity is built.
        getApp().appComponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Null only on a fresh launch; after recreation the fragment manager restores the shown
        // screen, so neither registration nor the first Replace is repeated.
        if (savedInstanceState == null) {
            installTlsUpdate()
            handleDeviceRegistration(intent)
            navigateToScreen(Screens.Status())
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleDeviceRegistration(intent)
    }

    private fun handleDeviceRegistration(intent: Intent?) {
        val uri = intent?.data ?: return

        val scheme = uri.scheme
        val address = uri.host
        val port = uri.port.takeIf { it != -1 }
        val token = uri.getQueryParameter("token")
        if (scheme == "dodo-labelprinter-mobile-app" && !address.isNullOrEmpty() && !token.isNullOrEmpty()) {
            presenter.handleDeviceRegistration(address, port, token)
        }
    }

    private fun installTlsUpdate() {
        ProviderInstaller.installIfNeededAsync(applicationContext, object : ProviderInstaller.ProviderInstallListener {
            override fun onProviderInstalled() {}
            override fun onProviderInstallFailed(errorCode: Int, intent: Intent?) {}
        })
    }

    private fun navigateToScreen(screen: Screen) {
        // Goes straight to the navigator rather than through the holder, since no navigator is set
        // on the holder until onResume.
        navigator.applyCommands(arrayOf(Replace(screen)))
    }

    override fun onResume() {
        super.onResume()
        navigationHolder.setNavigator(navigator)
    }

    override fun onPause() {
        navigationHolder.removeNavigator()
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        logger.info("BoxPrinter activity started")
    }

    override fun onStop() {
        logger.info("BoxPrinter activity stopped")
        super.onStop()
    }
}
