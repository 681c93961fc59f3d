/*
 * Produces the navigation Router by passing a Cicerone to the module. provideInstance resolves the
 * Cicerone provider on each call and hands it to proxyProvideRouter, which invokes the module and
 * rejects a null result with a NullPointerException.
 */
package ru.velrevik.boxprinter.di.modules;

import com.github.terrakok.cicerone.Cicerone;
import com.github.terrakok.cicerone.Router;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NavigationModule_ProvideRouterFactory implements Factory<Router> {
  private final NavigationModule module;

  private final Provider<Cicerone<Router>> ciceroneProvider;

  public NavigationModule_ProvideRouterFactory(NavigationModule module,
      Provider<Cicerone<Router>> ciceroneProvider) {
    this.module = module;
    this.ciceroneProvider = ciceroneProvider;
  }

  @Override
  public Router get() {
    return provideInstance(module, ciceroneProvider);
  }

  public static Router provideInstance(NavigationModule module,
      Provider<Cicerone<Router>> ciceroneProvider) {
    // The Router and the NavigatorHolder share one Cicerone only if this provider returns the same
    // instance to both factories; this class passes on whatever it receives.
    return proxyProvideRouter(module, ciceroneProvider.get());
  }

  public static NavigationModule_ProvideRouterFactory create(NavigationModule module,
      Provider<Cicerone<Router>> ciceroneProvider) {
    return new NavigationModule_ProvideRouterFactory(module, ciceroneProvider);
  }

  public static Router proxyProvideRouter(NavigationModule instance, Cicerone<Router> cicerone) {
    return Preconditions.checkNotNull(
        instance.provideRouter(cicerone),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
