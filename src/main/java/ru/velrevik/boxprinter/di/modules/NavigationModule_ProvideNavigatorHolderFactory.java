/*
 * Produces the NavigatorHolder by passing a Cicerone to the module. get() forwards the stored
 * module and Cicerone provider to provideInstance, which resolves the Cicerone and calls
 * proxyProvideNavigatorHolder; that invokes the module and throws NullPointerException on a null
 * result.
 */
package ru.velrevik.boxprinter.di.modules;

import com.github.terrakok.cicerone.Cicerone;
import com.github.terrakok.cicerone.NavigatorHolder;
import com.github.terrakok.cicerone.Router;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NavigationModule_ProvideNavigatorHolderFactory implements Factory<NavigatorHolder> {
  private final NavigationModule module;

  /**
   * Resolved on every get(); if it yields a different Cicerone from the one that feeds the Router
   * factory, the holder and the router belong to separate Cicerone instances.
   */
  private final Provider<Cicerone<Router>> ciceroneProvider;

  public NavigationModule_ProvideNavigatorHolderFactory(NavigationModule module,
      Provider<Cicerone<Router>> ciceroneProvider) {
    this.module = module;
    this.ciceroneProvider = ciceroneProvider;
  }

  @Override
  public NavigatorHolder get() {
    return provideInstance(module, ciceroneProvider);
  }

  public static NavigatorHolder provideInstance(NavigationModule module,
      Provider<Cicerone<Router>> ciceroneProvider) {
    return proxyProvideNavigatorHolder(module, ciceroneProvider.get());
  }

  public static NavigationModule_ProvideNavigatorHolderFactory create(NavigationModule module,
      Provider<Cicerone<Router>> ciceroneProvider) {
    return new NavigationModule_ProvideNavigatorHolderFactory(module, ciceroneProvider);
  }

  public static NavigatorHolder proxyProvideNavigatorHolder(NavigationModule instance,
      Cicerone<Router> cicerone) {
    return Preconditions.checkNotNull(
        instance.provideNavigatorHolder(cicerone),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
