/*
 * Hands out the module's Cicerone<Router> through the Factory interface; get(), provideInstance
 * and proxyProvideCicerone form a straight chain that ends in the module call and a non-null
 * check.
 */
package ru.velrevik.boxprinter.di.modules;

import com.github.terrakok.cicerone.Cicerone;
import com.github.terrakok.cicerone.Router;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NavigationModule_ProvideCiceroneFactory implements Factory<Cicerone<Router>> {
  private final NavigationModule module;

  public NavigationModule_ProvideCiceroneFactory(NavigationModule module) {
    this.module = module;
  }

  @Override
  public Cicerone<Router> get() {
    return provideInstance(module);
  }

  public static Cicerone<Router> provideInstance(NavigationModule module) {
    return proxyProvideCicerone(module);
  }

  public static NavigationModule_ProvideCiceroneFactory create(NavigationModule module) {
    return new NavigationModule_ProvideCiceroneFactory(module);
  }

  public static Cicerone<Router> proxyProvideCicerone(NavigationModule instance) {
    // Each call invokes provideCicerone() again; the router and navigator holder factories that
    // take a Cicerone provider share one Cicerone only if the same instance reaches both of them.
    return Preconditions.checkNotNull(instance.provideCicerone(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
