/*
 * Builds the LabelPrinterService from a ConnectionProvider, a LabelListener, an EventBus and a
 * Context via the module. provideInstance resolves all four providers on each get() and passes
 * them to proxyProvideLabelPrinterService, which calls the module and throws NullPointerException
 * if it returns null. The LabelListener input itself depends on a ConnectionProvider and an
 * EventBus, and this service is an input to the DeviceRegistrationService factory. One
 * registration lookup can therefore reach this factory and the listener factory in turn.
 */
package ru.velrevik.boxprinter.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.velrevik.boxprinter.domain.LabelListener;
import ru.velrevik.boxprinter.domain.LabelPrinterService;
import ru.velrevik.boxprinter.infrastructure.api.ConnectionProvider;
import ru.velrevik.gprinter.infrastructure.EventBus;

public final class StatusModule_ProvideLabelPrinterServiceFactory implements Factory<LabelPrinterService> {
  private final StatusModule module;

  private final Provider<ConnectionProvider> connectionProvider;

  /**
   * Resolved on every get(); whether the listener is shared with other users depends on the
   * provider passed to create(), since this class keeps no instance.
   */
  private final Provider<LabelListener> labelListenerProvider;

  private final Provider<EventBus> busProvider;

  private final Provider<Context> contextProvider;

  public StatusModule_ProvideLabelPrinterServiceFactory(StatusModule module,
      Provider<ConnectionProvider> connectionProvider, Provider<LabelListener> labelListenerProvider,
      Provider<EventBus> busProvider, Provider<Context> contextProvider) {
    this.module = module;
    this.connectionProvider = connectionProvider;
    this.labelListenerProvider = labelListenerProvider;
    this.busProvider = busProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public LabelPrinterService get() {
    return provideInstance(module, connectionProvider, labelListenerProvider, busProvider, contextProvider);
  }

  public static LabelPrinterService provideInstance(StatusModule module,
      Provider<ConnectionProvider> connectionProvider, Provider<LabelListener> labelListenerProvider,
      Provider<EventBus> busProvider, Provider<Context> contextProvider) {
    // Arguments are resolved left to right: connection, listener, bus, context. A failure in an
    // earlier provider skips the later ones.
    return proxyProvideLabelPrinterService(module, connectionProvider.get(), labelListenerProvider.get(), busProvider.get(), contextProvider.get());
  }

  public static StatusModule_ProvideLabelPrinterServiceFactory create(StatusModule module,
      Provider<ConnectionProvider> connectionProvider, Provider<LabelListener> labelListenerProvider,
      Provider<EventBus> busProvider, Provider<Context> contextProvider) {
    return new StatusModule_ProvideLabelPrinterServiceFactory(module, connectionProvider, labelListenerProvider, busProvider, contextProvider);
  }

  public static LabelPrinterService proxyProvideLabelPrinterService(StatusModule instance,
      ConnectionProvider connectionProvider, LabelListener labelListener, EventBus bus,
      Context appContext) {
    return Preconditions.checkNotNull(
        instance.provideLabelPrinterService(connectionProvider, labelListener, bus, appContext),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
