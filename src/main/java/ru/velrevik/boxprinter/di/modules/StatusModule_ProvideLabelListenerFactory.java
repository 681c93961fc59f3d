/*
 * Builds the LabelListener from a ConnectionProvider and an EventBus via the module. Both
 * providers are kept from construction and resolved, in that order, inside provideInstance on
 * every get(). proxyProvideLabelListener then calls the module and throws NullPointerException if
 * the listener is null. The LabelPrinterService factory in this package takes a LabelListener, so
 * this factory's output can be one of its inputs.
 */
package ru.velrevik.boxprinter.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.velrevik.boxprinter.domain.LabelListener;
import ru.velrevik.boxprinter.infrastructure.api.ConnectionProvider;
import ru.velrevik.gprinter.infrastructure.EventBus;

public final class StatusModule_ProvideLabelListenerFactory implements Factory<LabelListener> {
  private final StatusModule module;

  private final Provider<ConnectionProvider> connectionProvider;

  private final Provider<EventBus> busProvider;

  public StatusModule_ProvideLabelListenerFactory(StatusModule module,
      Provider<ConnectionProvider> connectionProvider, Provider<EventBus> busProvider) {
    this.module = module;
    this.connectionProvider = connectionProvider;
    this.busProvider = busProvider;
  }

  @Override
  public LabelListener get() {
    return provideInstance(module, connectionProvider, busProvider);
  }

  public static LabelListener provideInstance(StatusModule module,
      Provider<ConnectionProvider> connectionProvider, Provider<EventBus> busProvider) {
    // The connection provider is asked before the bus here, while the registration factory
    // resolves the bus first; an exception from the connection provider means the bus is never
    // requested.
    return proxyProvideLabelListener(module, connectionProvider.get(), busProvider.get());
  }

  public static StatusModule_ProvideLabelListenerFactory create(StatusModule module,
      Provider<ConnectionProvider> connectionProvider, Provider<EventBus> busProvider) {
    return new StatusModule_ProvideLabelListenerFactory(module, connectionProvider, busProvider);
  }

  public static LabelListener proxyProvideLabelListener(StatusModule instance,
      ConnectionProvider connectionProvider, EventBus bus) {
    return Preconditions.checkNotNull(
        instance.provideLabelListener(connectionProvider, bus),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
