/*
 * Builds the application's object graph. The Builder collects module instances, and the private
 * constructor wires a provider for every binding, wrapping most in DoubleCheck so each object is
 * created once per component and then reused. Accessor methods return those providers' values, and
 * the two inject methods fill fields on MainActivity and NotificationRunnerService through their
 * member injectors' static helpers. Objects are created lazily, on the first get() that reaches
 * them, not while the providers are wired.
 */
package ru.velrevik.boxprinter.di;

import com.github.terrakok.cicerone.Cicerone;
import com.github.terrakok.cicerone.NavigatorHolder;
import com.github.terrakok.cicerone.Router;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.velrevik.boxprinter.application.MainActivity;
import ru.velrevik.boxprinter.application.MainActivity_MembersInjector;
import ru.velrevik.boxprinter.application.MainPresenter;
import ru.velrevik.boxprinter.application.NotificationRunnerService;
import ru.velrevik.boxprinter.application.NotificationRunnerService_MembersInjector;
import ru.velrevik.boxprinter.application.status.StatusPresenter;
import ru.velrevik.boxprinter.di.modules.ContextModule;
import ru.velrevik.boxprinter.di.modules.ContextModule_ProvideContextFactory;
import ru.velrevik.boxprinter.di.modules.ContextModule_ProvidePrefsFactory;
import ru.velrevik.boxprinter.di.modules.InfrastructureModule;
import ru.velrevik.boxprinter.di.modules.InfrastructureModule_ProvideAppInstanceIdProviderFactory;
import ru.velrevik.boxprinter.di.modules.NavigationModule;
import ru.velrevik.boxprinter.di.modules.NavigationModule_ProvideCiceroneFactory;
import ru.velrevik.boxprinter.di.modules.NavigationModule_ProvideNavigatorHolderFactory;
import ru.velrevik.boxprinter.di.modules.PrinterModule;
import ru.velrevik.boxprinter.di.modules.PrinterModule_ProvidePrinterComponentFactory;
import ru.velrevik.boxprinter.di.modules.StatusModule;
import ru.velrevik.boxprinter.di.modules.StatusModule_ProvideAppVersionCheckerFactory;
import ru.velrevik.boxprinter.di.modules.StatusModule_ProvideAuthenticationServiceFactory;
import ru.velrevik.boxprinter.di.modules.StatusModule_ProvideConnectionProviderFactory;
import ru.velrevik.boxprinter.di.modules.StatusModule_ProvideDeviceRegistrationServiceFactory;
import ru.velrevik.boxprinter.di.modules.StatusModule_ProvideLabelListenerFactory;
import ru.velrevik.boxprinter.di.modules.StatusModule_ProvideLabelPrinterServiceFactory;
import ru.velrevik.boxprinter.di.modules.StatusModule_ProvideMainPresenterFactory;
import ru.velrevik.boxprinter.di.modules.StatusModule_ProvideStatusInteractorFactory;
import ru.velrevik.boxprinter.di.modules.StatusModule_ProvideStatusPresenterFactory;
import ru.velrevik.boxprinter.domain.LabelListener;
import ru.velrevik.boxprinter.domain.LabelPrinterService;
import ru.velrevik.boxprinter.domain.auth.AuthenticationService;
import ru.velrevik.boxprinter.domain.auth.DeviceRegistrationService;
import ru.velrevik.boxprinter.infrastructure.AppInstanceIdProvider;
import ru.velrevik.boxprinter.infrastructure.api.ConnectionProvider;
import ru.velrevik.boxprinter.infrastructure.api.HttpAppVersionChecker;
import ru.velrevik.gprinter.di.PrinterComponent;
import ru.velrevik.gprinter.di.modules.UtilsModule;
import ru.velrevik.gprinter.di.modules.UtilsModule_ProvideEventBusFactory;
import ru.velrevik.gprinter.infrastructure.EventBus;

public final class DaggerAppComponent implements AppComponent {
    private Provider<Cicerone<Router>> provideCiceroneProvider;

    private Provider<NavigatorHolder> provideNavigatorHolderProvider;

    private Provider<MainPresenter> provideMainPresenterProvider;

    /**
     * Held as the concrete factory type because it is not wrapped in DoubleCheck, so each get()
     * calls the context module again.
     */
    private ContextModule_ProvideContextFactory provideContextProvider;

    private Provider<AppInstanceIdProvider> provideAppInstanceIdProvider;

    /**
     * Also unwrapped, so every consumer that asks for prefs triggers a fresh call to the context
     * module.
     */
    private ContextModule_ProvidePrefsFactory providePrefsProvider;

    private Provider<ConnectionProvider> provideConnectionProvider;

    /**
     * One event bus instance from the printer library's utils module, shared by the label
     * listener, label printer service and device registration service.
     */
    private Provider<EventBus> provideEventBusProvider;

    private Provider<LabelListener> provideLabelListenerProvider;

    private Provider<LabelPrinterService> provideLabelPrinterServiceProvider;

    private Provider<HttpAppVersionChecker> provideAppVersionCheckerProvider;

    private Provider<AuthenticationService> provideAuthenticationServiceProvider;

    private Provider<DeviceRegistrationService> provideDeviceRegistrationServiceProvider;

    /**
     * Unwrapped like the context factories, so the interactor is not cached by this component.
     */
    private StatusModule_ProvideStatusInteractorFactory provideStatusInteractorProvider;

    private Provider<StatusPresenter> provideStatusPresenterProvider;

    private Provider<PrinterComponent> providePrinterComponentProvider;

    /**
     * Only Builder.build() reaches this, after it has checked the required modules and filled
     * defaults for the rest.
     */
    private DaggerAppComponent(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Assigns every provider field in an order where each is set before any factory that takes it
     * as an argument. The factories capture the field's current value, so moving a line above its
     * dependencies would hand them null.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final Builder builder) {
        this.providePrefsProvider = ContextModule_ProvidePrefsFactory.create(builder.contextModule);
        // Cached per component; the instance id provider is built from prefs on the first get().
        this.provideAppInstanceIdProvider = DoubleCheck.provider(InfrastructureModule_ProvideAppInstanceIdProviderFactory
            .create(builder.infrastructureModule, providePrefsProvider));
        // The single connection provider, also built from prefs, is shared by the listener,
        // printer service, version checker, authentication, device registration and status
        // interactor.
        this.provideConnectionProvider = DoubleCheck.provider(StatusModule_ProvideConnectionProviderFactory
            .create(builder.statusModule, providePrefsProvider));
        // Needs only the printer module, which build() requires to be set explicitly.
        this.providePrinterComponentProvider = DoubleCheck.provider(PrinterModule_ProvidePrinterComponentFactory
            .create(builder.printerModule));
        this.provideContextProvider = ContextModule_ProvideContextFactory.create(builder.contextModule);
        this.provideEventBusProvider = DoubleCheck
            .provider(UtilsModule_ProvideEventBusFactory.create(builder.utilsModule));
        this.provideLabelListenerProvider = DoubleCheck.provider(StatusModule_ProvideLabelListenerFactory
            .create(builder.statusModule, provideConnectionProvider, provideEventBusProvider));
        // Depends on the connection provider, label listener, event bus and context, so all four
        // are assigned above.
        this.provideLabelPrinterServiceProvider = DoubleCheck.provider(StatusModule_ProvideLabelPrinterServiceFactory
            .create(builder.statusModule, provideConnectionProvider, provideLabelListenerProvider, provideEventBusProvider, provideContextProvider));
        this.provideAppVersionCheckerProvider = DoubleCheck.provider(StatusModule_ProvideAppVersionCheckerFactory
            .create(builder.statusModule, provideConnectionProvider));
        this.provideAuthenticationServiceProvider = DoubleCheck.provider(StatusModule_ProvideAuthenticationServiceFactory
            .create(builder.statusModule, provideConnectionProvider));
        // Needs the label printer service and authentication service, so both must already be
        // assigned.
        this.provideDeviceRegistrationServiceProvider = DoubleCheck.provider(StatusModule_ProvideDeviceRegistrationServiceFactory
            .create(builder.statusModule, provideEventBusProvider, provideConnectionProvider, provideLabelPrinterServiceProvider, provideAuthenticationServiceProvider));
        // Each get() calls the module method again. Because the status and main presenters are
        // cached, each asks once and can hold its own interactor unless the module returns a
        // shared object.
        this.provideStatusInteractorProvider = StatusModule_ProvideStatusInteractorFactory
            .create(builder.statusModule, provideContextProvider, providePrinterComponentProvider, provideLabelPrinterServiceProvider, provideAppInstanceIdProvider, provideConnectionProvider, provideAppVersionCheckerProvider, provideDeviceRegistrationServiceProvider);
        // Cached, so repeated statusPresenter() calls on one component return the same presenter.
        this.provideStatusPresenterProvider = DoubleCheck.provider(StatusModule_ProvideStatusPresenterFactory
            .create(builder.statusModule, providePrinterComponentProvider, provideStatusInteractorProvider));
        // Cached so the navigator holder below is always derived from one Cicerone.
        this.provideCiceroneProvider = DoubleCheck
            .provider(NavigationModule_ProvideCiceroneFactory.create(builder.navigationModule));
        this.provideNavigatorHolderProvider = DoubleCheck.provider(NavigationModule_ProvideNavigatorHolderFactory
            .create(builder.navigationModule, provideCiceroneProvider));
        // Cached, so every MainActivity injected by this component, including a recreated one,
        // gets the same presenter.
        this.provideMainPresenterProvider = DoubleCheck.provider(StatusModule_ProvideMainPresenterFactory
            .create(builder.statusModule, provideStatusInteractorProvider));
    }

    @Override
    public AppInstanceIdProvider appInstanceIdProvider() {
        // The first call builds prefs and the id provider; later calls return the cached object.
        return provideAppInstanceIdProvider.get();
    }

    @Override
    public ConnectionProvider connectionProvider() {
        return provideConnectionProvider.get();
    }

    @Override
    public StatusPresenter statusPresenter() {
        return provideStatusPresenterProvider.get();
    }

    @Override
    public void inject(MainActivity mainActivity) {
        // Delegates to a helper that returns the instance; the returned value is not used here.
        injectMainActivity(mainActivity);
    }

    @Override
    public void inject(NotificationRunnerService service) {
        injectNotificationRunnerService(service);
    }

    private MainActivity injectMainActivity(MainActivity instance) {
        // Sets the holder before the presenter. Both values come from DoubleCheck providers, so
        // they are shared across all injected activities.
        MainActivity_MembersInjector.injectNavigationHolder(instance, provideNavigatorHolderProvider.get());
        MainActivity_MembersInjector.injectPresenter(instance, provideMainPresenterProvider.get());
        return instance;
    }

    private NotificationRunnerService injectNotificationRunnerService(NotificationRunnerService instance) {
        // Receives the same label printer service that device registration and the status
        // interactor use.
        NotificationRunnerService_MembersInjector.injectService(instance, provideLabelPrinterServiceProvider.get());
        return instance;
    }

    /**
     * Collects module instances before the component is created; setters can be chained because
     * each returns this.
     */
    public static final class Builder {
        private ContextModule contextModule;

        private InfrastructureModule infrastructureModule;

        private StatusModule statusModule;

        private NavigationModule navigationModule;

        private PrinterModule printerModule;

        private UtilsModule utilsModule;

        private Builder() {
        }

        /**
         * The context and printer modules are mandatory, and build() throws IllegalStateException
         * naming the missing class. The other modules are default-constructed and kept in the
         * Builder, so a second build() reuses the same module objects.
         */
        public AppComponent build() {
            if (contextModule == null) {
                throw new IllegalStateException(ContextModule.class.getCanonicalName() + " must be set");
            }
            if (infrastructureModule == null) {
                this.infrastructureModule = new InfrastructureModule();
            }
            if (statusModule == null) {
                this.statusModule = new StatusModule();
            }
            if (printerModule == null) {
                throw new IllegalStateException(PrinterModule.class.getCanonicalName() + " must be set");
            }
            if (utilsModule == null) {
                this.utilsModule = new UtilsModule();
            }
            if (navigationModule == null) {
                this.navigationModule = new NavigationModule();
            }
            return new DaggerAppComponent(this);
        }

        public Builder contextModule(ContextModule contextModule) {
            // checkNotNull rejects null immediately with NullPointerException, so a null never
            // reaches build(); calling a setter again replaces the earlier module.
            this.contextModule = Preconditions.checkNotNull(contextModule);
            return this;
        }

        public Builder infrastructureModule(InfrastructureModule infrastructureModule) {
            this.infrastructureModule = Preconditions.checkNotNull(infrastructureModule);
            return this;
        }

        public Builder statusModule(StatusModule statusModule) {
            this.statusModule = Preconditions.checkNotNull(statusModule);
            return this;
        }

        public Builder printerModule(PrinterModule printerModule) {
            this.printerModule = Preconditions.checkNotNull(printerModule);
            return this;
        }

        public Builder navigationModule(NavigationModule navigationModule) {
            this.navigationModule = Preconditions.checkNotNull(navigationModule);
            return this;
        }

        public Builder utilsModule(UtilsModule utilsModule) {
            this.utilsModule = Preconditions.checkNotNull(utilsModule);
            return this;
        }
    }
}
