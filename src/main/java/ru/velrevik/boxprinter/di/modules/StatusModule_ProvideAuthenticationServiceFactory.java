/*
 * Builds the AuthenticationService from a ConnectionProvider via the module. get() hands the
 * stored references to provideInstance, which resolves the ConnectionProvider and calls
 * proxyProvideAuthenticationService; that invokes the module and throws NullPointerException if it
 * returns null.
 */
package ru.velrevik.boxprinter.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.velrevik.boxprinter.domain.auth.AuthenticationService;
import ru.velrevik.boxprinter.infrastructure.api.ConnectionProvider;

public final class StatusModule_ProvideAuthenticationServiceFactory implements Factory<AuthenticationService> {
  private final StatusModule module;

  private final Provider<ConnectionProvider> connectionProvider;

  public StatusModule_ProvideAuthenticationServiceFactory(StatusModule module,
      Provider<ConnectionProvider> connectionProvider) {
    this.module = module;
    this.connectionProvider = connectionProvider;
  }

  @Override
  public AuthenticationService get() {
    return provideInstance(module, connectionProvider);
  }

  public static AuthenticationService provideInstance(StatusModule module,
      Provider<ConnectionProvider> connectionProvider) {
    // The ConnectionProvider is fetched here on each call; whether it is the same object that the
    // version checker, label listener and printer service factories use depends on the provider
    // passed to create().
    return proxyProvideAuthenticationService(module, connectionProvider.get());
  }

  public static StatusModule_ProvideAuthenticationServiceFactory create(StatusModule module,
      Provider<ConnectionProvider> connectionProvider) {
    return new StatusModule_ProvideAuthenticationServiceFactory(module, connectionProvider);
  }

  public static AuthenticationService proxyProvideAuthenticationService(StatusModule instance,
      ConnectionProvider connectionProvider) {
    return Preconditions.checkNotNull(
        instance.provideAuthenticationService(connectionProvider),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
