/*
 * Builds the app's dependency graph. The builder collects the modules, the constructor turns them
 * into two providers, and the two accessors return what those providers give. Both providers are
 * wrapped in DoubleCheck, so the first get() builds the object and every later call returns that
 * same object for the life of this component. The network state observer needs the event bus, so
 * its factory receives the bus provider rather than a bus. Nothing is created until bus() or
 * networkStateObserver() is first called.
 */
package ru.velrevik.gprinter.di;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.velrevik.gprinter.di.modules.AppModule;
import ru.velrevik.gprinter.di.modules.AppModule_ProvideNetworkStateObserverFactory;
import ru.velrevik.gprinter.di.modules.UtilsModule;
import ru.velrevik.gprinter.di.modules.UtilsModule_ProvideEventBusFactory;
import ru.velrevik.gprinter.infrastructure.EventBus;
import ru.velrevik.gprinter.infrastructure.NetworkStateObserver;

public final class DaggerPrinterComponent implements PrinterComponent {
    private Provider<EventBus> provideEventBusProvider;

    private Provider<NetworkStateObserver> provideNetworkStateObserverProvider;

    private DaggerPrinterComponent(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    private void initialize(final Builder builder) {
        // This must run before the next assignment. The observer factory captures the field's
        // current value, so swapping the two would give it a null provider that fails on its first
        // get().
        this.provideEventBusProvider = DoubleCheck
            .provider(UtilsModule_ProvideEventBusFactory.create(builder.utilsModule));
        this.provideNetworkStateObserverProvider = DoubleCheck.provider(AppModule_ProvideNetworkStateObserverFactory
            .create(builder.appModule, provideEventBusProvider));
    }

    @Override
    public EventBus bus() {
        return provideEventBusProvider.get();
    }

    @Override
    public NetworkStateObserver networkStateObserver() {
        return provideNetworkStateObserverProvider.get();
    }

    /**
     * AppModule must be supplied; UtilsModule is created with its no-argument constructor.
     */
    public static final class Builder {
        private AppModule appModule;

        private UtilsModule utilsModule;

        private Builder() {
        }

        public PrinterComponent build() {
            // A missing AppModule fails here, at build time, rather than later when an object is
            // first requested.
            if (appModule == null) {
                throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
            }
            if (utilsModule == null) {
                this.utilsModule = new UtilsModule();
            }
            return new DaggerPrinterComponent(this);
        }

        public Builder appModule(AppModule appModule) {
            this.appModule = Preconditions.checkNotNull(appModule);
            return this;
        }
    }
}
