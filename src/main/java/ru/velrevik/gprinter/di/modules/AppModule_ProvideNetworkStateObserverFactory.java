/*
 * Creates a network state observer from an AppModule and a bus provider. get() goes through
 * provideInstance, which pulls a bus from the provider and passes it to the module through the
 * proxy. Nothing is cached here, so each get() calls the module again. The single instance comes
 * from the DoubleCheck wrapper the component puts around this factory.
 */
package ru.velrevik.gprinter.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.velrevik.gprinter.infrastructure.EventBus;
import ru.velrevik.gprinter.infrastructure.NetworkStateObserver;

public final class AppModule_ProvideNetworkStateObserverFactory implements Factory<NetworkStateObserver> {
  private final AppModule module;

  private final Provider<EventBus> busProvider;

  public AppModule_ProvideNetworkStateObserverFactory(AppModule module,
      Provider<EventBus> busProvider) {
    this.module = module;
    this.busProvider = busProvider;
  }

  @Override
  public NetworkStateObserver get() {
    return provideInstance(module, busProvider);
  }

  public static NetworkStateObserver provideInstance(AppModule module,
      Provider<EventBus> busProvider) {
    return proxyProvideNetworkStateObserver(module, busProvider.get());
  }

  public static AppModule_ProvideNetworkStateObserverFactory create(AppModule module,
      Provider<EventBus> busProvider) {
    return new AppModule_ProvideNetworkStateObserverFactory(module, busProvider);
  }

  public static NetworkStateObserver proxyProvideNetworkStateObserver(AppModule instance,
      EventBus bus) {
    // If the module returns null, this throws NullPointerException with the message below, so the
    // null never enters the graph.
    return Preconditions.checkNotNull(
        instance.provideNetworkStateObserver(bus),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
