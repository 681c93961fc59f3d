/*
 * Builds a ConnectionProvider from SharedPreferences via the module. ConnectionProvider is the
 * type that the version checker, authentication, registration, label listener and label printer
 * factories in this package ask for.
 */
package ru.velrevik.boxprinter.di.modules;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.velrevik.boxprinter.infrastructure.api.ConnectionProvider;

public final class StatusModule_ProvideConnectionProviderFactory implements Factory<ConnectionProvider> {
  private final StatusModule module;

  private final Provider<SharedPreferences> prefsProvider;

  public StatusModule_ProvideConnectionProviderFactory(StatusModule module,
      Provider<SharedPreferences> prefsProvider) {
    this.module = module;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public ConnectionProvider get() {
    return provideInstance(module, prefsProvider);
  }

  public static ConnectionProvider provideInstance(StatusModule module,
      Provider<SharedPreferences> prefsProvider) {
    // SharedPreferences is resolved on each call and passed straight to the module; a null from
    // provideConnectionProvider stops the chain with a NullPointerException instead of reaching
    // those dependents.
    return proxyProvideConnectionProvider(module, prefsProvider.get());
  }

  public static StatusModule_ProvideConnectionProviderFactory create(StatusModule module,
      Provider<SharedPreferences> prefsProvider) {
    return new StatusModule_ProvideConnectionProviderFactory(module, prefsProvider);
  }

  public static ConnectionProvider proxyProvideConnectionProvider(StatusModule instance,
      SharedPreferences prefs) {
    return Preconditions.checkNotNull(
        instance.provideConnectionProvider(prefs),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
