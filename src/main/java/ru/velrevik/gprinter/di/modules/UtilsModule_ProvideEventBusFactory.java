/*
 * Returns the event bus by calling UtilsModule.provideEventBus on each get(), which hands back the
 * shared RxEventBus.BUS. Caching is left to the component's wrapper.
 */
package ru.velrevik.gprinter.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.velrevik.gprinter.infrastructure.EventBus;

public final class UtilsModule_ProvideEventBusFactory implements Factory<EventBus> {
  private final UtilsModule module;

  public UtilsModule_ProvideEventBusFactory(UtilsModule module) {
    this.module = module;
  }

  @Override
  public EventBus get() {
    return provideInstance(module);
  }

  public static EventBus provideInstance(UtilsModule module) {
    return proxyProvideEventBus(module);
  }

  public static UtilsModule_ProvideEventBusFactory create(UtilsModule module) {
    return new UtilsModule_ProvideEventBusFactory(module);
  }

  public static EventBus proxyProvideEventBus(UtilsModule instance) {
    // A null bus raises NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideEventBus(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
